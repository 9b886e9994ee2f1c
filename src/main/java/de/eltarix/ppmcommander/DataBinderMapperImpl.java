/*
 * Picks the generated data-binding class for an inflated view from its layout resource id. A
 * static table maps each app layout id to a local code from 1 to 14. getDataBinder switches on
 * that code, then compares the view's tag, which names the resource-folder variant that was
 * inflated, to choose the binding class. Ids missing from the table yield null.
 * collectDependencies lists two further mappers, the AndroidX base adapters and a library module,
 * for layouts this table lacks.
 */
package de.eltarix.ppmcommander;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.databinding.BluetoothDeviceItemBinding;
import app.databinding.CasterItemBinding;
import app.databinding.CountryItemBinding;
import app.databinding.FragStatusMainBinding;
import app.databinding.FragStatusMainLandBinding;
import app.databinding.GpsStatusBinding;
import app.databinding.MountpointItemBinding;
import app.databinding.NmeaLogBinding;
import app.databinding.NtripCardBinding;
import app.databinding.PositionBinding;
import app.databinding.SatelliteItemBinding;
import app.databinding.SatelliteListBinding;
import app.databinding.ServerItemBinding;
import app.databinding.SingleTextBinding;
import app.databinding.StatusBindingImpl;
import app.databinding.TiltCardBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * Local codes start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 can only
     * mean "not one of this module's layouts"; a code of 0 here would make that layout
     * unreachable.
     */
    private static final int LAYOUT_FRAGSTATUSMAIN = 1;
    private static final int LAYOUT_FRAGSTATUSMAINGNSS = 2;
    private static final int LAYOUT_FRAGSTATUSMAINNTRIP = 3;
    private static final int LAYOUT_FRAGSTATUSMAINPPM = 4;
    private static final int LAYOUT_FRAGSTATUSPOSITION = 5;
    private static final int LAYOUT_FRAGSTATUSSATS = 6;
    private static final int LAYOUT_FRAGSTATUSTERMINAL = 7;
    private static final int LAYOUT_NTRIPCASTERCOUNTRY = 8;
    private static final int LAYOUT_NTRIPCASTERITEM = 9;
    private static final int LAYOUT_NTRIPMOUNTPOINTITEM = 10;
    private static final int LAYOUT_NTRIPPROFILEITEM = 11;
    private static final int LAYOUT_SATLISTITEM = 12;
    private static final int LAYOUT_SCANBLEITEM = 13;
    private static final int LAYOUT_TERMINALITEM = 14;

    /**
     * Key is the R.layout id and value the local code. The capacity of 14 matches the fourteen
     * entries put below, and the table is filled once when the class loads.
     */
    public static final SparseIntArray layoutIds;
    static {
        layoutIds = new SparseIntArray(14);
        layoutIds.put( de.eltarix.ppmcommander.R.layout.frag_status_main, LAYOUT_FRAGSTATUSMAIN);
        layoutIds.put( de.eltarix.ppmcommander.R.layout.frag_status_main_gnss, LAYOUT_FRAGSTATUSMAINGNSS);
        layoutIds.put( de.eltarix.ppmcommander.R.layout.frag_status_main_ntrip, LAYOUT_FRAGSTATUSMAINNTRIP);
        layoutIds.put( de.eltarix.ppmcommander.R.layout.frag_status_main_ppm, LAYOUT_FRAGSTATUSMAINPPM);
        layoutIds.put( de.eltarix.ppmcommander.R.layout.frag_status_position, LAYOUT_FRAGSTATUSPOSITION);
        layoutIds.put( de.eltarix.ppmcommander.R.layout.frag_status_sats, LAYOUT_FRAGSTATUSSATS);
        layoutIds.put( de.eltarix.ppmcommander.R.layout.frag_status_terminal, LAYOUT_FRAGSTATUSTERMINAL);
        layoutIds.put( de.eltarix.ppmcommander.R.layout.ntrip_caster_country, LAYOUT_NTRIPCASTERCOUNTRY);
        layoutIds.put( de.eltarix.ppmcommander.R.layout.ntrip_caster_item, LAYOUT_NTRIPCASTERITEM);
        layoutIds.put( de.eltarix.ppmcommander.R.layout.ntrip_mountpoint_item, LAYOUT_NTRIPMOUNTPOINTITEM);
        layoutIds.put( de.eltarix.ppmcommander.R.layout.ntrip_profile_item, LAYOUT_NTRIPPROFILEITEM);
        layoutIds.put( de.eltarix.ppmcommander.R.layout.satlist_item, LAYOUT_SATLISTITEM);
        layoutIds.put( de.eltarix.ppmcommander.R.layout.scanble_item, LAYOUT_SCANBLEITEM);
        layoutIds.put( de.eltarix.ppmcommander.R.layout.terminal_item, LAYOUT_TERMINALITEM);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // Capacity 2 fits the two mappers added; they cover layouts from the AndroidX base
        // adapters and from the de.eltarix.lib.base module, not from this one.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        result.add(new de.eltarix.lib.base.DataBinderMapperImpl());
        return result;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // For example, a layout id never put into layoutIds comes back as 0, the check fails and
        // the method falls through to return null without reading the tag.
        int localizedLayoutId = layoutIds.get(layoutId);
        if(localizedLayoutId > 0) {
            // The root tag has the form "<folder>/<layout>_0", for example
            // "layout/frag_status_main_0", and is the only way to tell which folder variant was
            // inflated, so a view without a tag cannot be bound and throws.
            final Object tag = view.getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
                // frag_status_main has two variants. The "layout-sw600dp-land" tag (smallest width
                // 600dp, landscape) gets FragStatusMainLandBinding, and the default "layout" tag
                // gets FragStatusMainBinding. Any other tag throws instead of returning null, so a
                // renamed or added variant must be added here.
                case  LAYOUT_FRAGSTATUSMAIN: {
                    if("layout-sw600dp-land/frag_status_main_0".equals(tag)) {
                        return new FragStatusMainLandBinding(view);
                    }
                    if("layout/frag_status_main_0".equals(tag)) {
                        return new FragStatusMainBinding(view);
                    }
                    throw new IllegalArgumentException("The tag for frag_status_main is invalid. Received: " + tag);
                }
                // Same two-variant pattern: the sw600dp-land tag builds StatusBindingImpl and the
                // default tag builds GpsStatusBinding.
                case  LAYOUT_FRAGSTATUSMAINGNSS: {
                    if("layout-sw600dp-land/frag_status_main_gnss_0".equals(tag)) {
                        return new StatusBindingImpl(view);
                    }
                    if("layout/frag_status_main_gnss_0".equals(tag)) {
                        return new GpsStatusBinding(view);
                    }
                    throw new IllegalArgumentException("The tag for frag_status_main_gnss is invalid. Received: " + tag);
                }
                // From here on each layout has only the default folder, so only the exact
                // "layout/<name>_0" tag is accepted and anything else throws.
                case  LAYOUT_FRAGSTATUSMAINNTRIP: {
                    if("layout/frag_status_main_ntrip_0".equals(tag)) {
                        return new NtripCardBinding(view);
                    }
                    throw new IllegalArgumentException("The tag for frag_status_main_ntrip is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGSTATUSMAINPPM: {
                    if("layout/frag_status_main_ppm_0".equals(tag)) {
                        return new TiltCardBinding(view);
                    }
                    throw new IllegalArgumentException("The tag for frag_status_main_ppm is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGSTATUSPOSITION: {
                    if("layout/frag_status_position_0".equals(tag)) {
                        return new PositionBinding(view);
                    }
                    throw new IllegalArgumentException("The tag for frag_status_position is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGSTATUSSATS: {
                    if("layout/frag_status_sats_0".equals(tag)) {
                        return new SatelliteListBinding(view);
                    }
                    throw new IllegalArgumentException("The tag for frag_status_sats is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGSTATUSTERMINAL: {
                    if("layout/frag_status_terminal_0".equals(tag)) {
                        return new NmeaLogBinding(view);
                    }
                    throw new IllegalArgumentException("The tag for frag_status_terminal is invalid. Received: " + tag);
                }
                // The binding classes here are not named after their layouts, for example
                // ntrip_caster_country builds CountryItemBinding, so check this switch, not the
                // class name, when tracing a layout.
                case  LAYOUT_NTRIPCASTERCOUNTRY: {
                    if("layout/ntrip_caster_country_0".equals(tag)) {
                        return new CountryItemBinding(view);
                    }
                    throw new IllegalArgumentException("The tag for ntrip_caster_country is invalid. Received: " + tag);
                }
                case  LAYOUT_NTRIPCASTERITEM: {
                    if("layout/ntrip_caster_item_0".equals(tag)) {
                        return new ServerItemBinding(view);
                    }
                    throw new IllegalArgumentException("The tag for ntrip_caster_item is invalid. Received: " + tag);
                }
                case  LAYOUT_NTRIPMOUNTPOINTITEM: {
                    if("layout/ntrip_mountpoint_item_0".equals(tag)) {
                        return new MountpointItemBinding(view);
                    }
                    throw new IllegalArgumentException("The tag for ntrip_mountpoint_item is invalid. Received: " + tag);
                }
                case  LAYOUT_NTRIPPROFILEITEM: {
                    if("layout/ntrip_profile_item_0".equals(tag)) {
                        return new CasterItemBinding(view);
                    }
                    throw new IllegalArgumentException("The tag for ntrip_profile_item is invalid. Received: " + tag);
                }
                // satlist_item, scanble_item and terminal_item follow the same single-variant rule
                // and build SatelliteItemBinding, BluetoothDeviceItemBinding and
                // SingleTextBinding.
                case  LAYOUT_SATLISTITEM: {
                    if("layout/satlist_item_0".equals(tag)) {
                        return new SatelliteItemBinding(view);
                    }
                    throw new IllegalArgumentException("The tag for satlist_item is invalid. Received: " + tag);
                }
                case  LAYOUT_SCANBLEITEM: {
                    if("layout/scanble_item_0".equals(tag)) {
                        return new BluetoothDeviceItemBinding(view);
                    }
                    throw new IllegalArgumentException("The tag for scanble_item is invalid. Received: " + tag);
                }
                case  LAYOUT_TERMINALITEM: {
                    if("layout/terminal_item_0".equals(tag)) {
                        return new SingleTextBinding(view);
                    }
                    throw new IllegalArgumentException("The tag for terminal_item is invalid. Received: " + tag);
                }
            }
        }
        // Reached only for ids absent from layoutIds. Every table value lies in 1 to 14 and each
        // of those cases either returns or throws.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Array form for several root views: an empty array returns null before any lookup, and
        // otherwise only the first view's tag is examined.
        if(views.length == 0) {
            return null;
        }
        int localizedLayoutId = layoutIds.get(layoutId);
        // For a known layout this only checks that the first view has a tag. No case builds a
        // binding from several views, so a tagged known layout still returns null.
        if(localizedLayoutId > 0) {
            final Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }
}
