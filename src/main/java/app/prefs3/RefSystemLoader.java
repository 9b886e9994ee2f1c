/*
 * Loads reference systems through RefSystemMgr from owner.m_AppModel.refSysPath and fills the
 * owner's country list and per-country system map. The manager's native side is released before
 * the load error, or null, is returned.
 */
package app.prefs3;

import de.eltarix.lib.core.errors.ErrorInfo;
import de.eltarix.lib.core.trs.RefSystemMgr;
import de.eltarix.lib.utils.data.Int2Any;
import de.eltarix.lib.utils.data.Int2AnyList;

import java.util.AbstractCollection;

import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

/**
 * Fills owner with reference systems. It puts the country entries into owner.m_Countries and, in
 * owner.m_Systems, each country's system list keyed by country name.
 */
public final class RefSystemLoader
{
  // Instance fields
  public final RefSystemDialog owner;
  public final Ref.ObjectRef<String> countryHolder;

  public RefSystemLoader(
    final RefSystemDialog owner,
    final Ref.ObjectRef<String> countryHolder)
  {
    this.owner = owner;
    this.countryHolder = countryHolder;
  }

  public final ErrorInfo invoke()
  {
    final RefSystemMgr mgr = new RefSystemMgr();
    final ErrorInfo error = mgr.loadSystems(owner.m_AppModel.refSysPath);

    if (error == null) {
      // Entry 0 is reserved and keeps the value DE unless a country named Deutschland or Germany,
      // in any case, replaces it and is recorded in countryHolder. Other countries follow with ids
      // from 1 in load order. Example: Austria, Germany, France give 0 Germany, 1 Austria, 2
      // France.
      owner.m_Countries.add(new Int2Any(0, "DE"));
      String[] country = mgr.getAllCountries();
      if (country != null) {
        int firstCountryId = 1;
        for (String countryName : country) {
          String[] systems = mgr.getSystemsOfCountry(countryName);
          // A country without a system list is skipped entirely and gets no id and no map entry.
          if (systems != null) {
            int i;
            if ((StringsKt.compareTo(countryName, "Deutschland", true) != 0)
              && (StringsKt.compareTo(countryName, "Germany", true) != 0)) {
              owner.m_Countries
                .add(new Int2Any(firstCountryId, countryName));
              ++firstCountryId;
            } else {
              owner.m_Countries.get(0).setValue(countryName);
              countryHolder.element = countryName;
            }

            // System ids restart at 0 for each country and follow the order returned by the
            // manager.
            AbstractCollection<Int2Any> systemList = new Int2AnyList();
            i = 0;
            for (String systemName : systems) {
              systemList.add(new Int2Any(i, systemName));
              ++i;
            }

            owner.m_Systems
              .put(countryName, (Int2AnyList) systemList);
          }
        }
      }
    }

    // Runs after both a successful load and a load error, so the native resources are released
    // before returning.
    mgr.destroyJNI();
    return error;
  }
}
