package app.prefs3;

import android.app.Dialog;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import app.databinding.DlgRefSystemBinding;
import app.gnss.AppModel;
import app.gnss.AppModels;
import de.eltarix.lib.base.adapter.SimpleListInt2AnyViewAdapter;
import de.eltarix.lib.utils.data.Int2AnyList;

/**
 * State of the reference-system dialog: the countries of the reference-system file, the systems
 * of each country and the list that shows the systems of the chosen country.
 */
public final class RefSystemDialog {
    public WeakReference<TransformPrefsFragment> m_Parent;
    public DlgRefSystemBinding m_Binding;
    public Dialog m_Dialog;
    /** The systems of each country, by country name */
    public final Map<String, Int2AnyList> m_Systems = new LinkedHashMap<>();
    /** The countries, Germany first */
    public final Int2AnyList m_Countries = new Int2AnyList();
    public SimpleListInt2AnyViewAdapter m_RefSysAdapter;
    public final AppModel m_AppModel = AppModels.getAppModel();

    /** Shows the systems of the country in the list. */
    public static void showCountry(RefSystemDialog owner, String country) {
        Int2AnyList systems = owner.m_Systems.get(country);
        owner.m_RefSysAdapter.clear();
        if (systems != null) {
            owner.m_RefSysAdapter.addAll(systems);
        }
    }
}
