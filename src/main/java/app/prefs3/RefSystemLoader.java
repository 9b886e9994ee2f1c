package app.prefs3;

import androidx.appcompat.widget.l4_2;

import app.gnss.AppModel;
import de.eltarix.lib.core.errors.ErrorInfo;
import de.eltarix.lib.core.trs.RefSystemMgr;
import de.eltarix.lib.utils.data.Int2Any;
import de.eltarix.lib.utils.data.Int2AnyList;
import m6.p_2;

import java.util.AbstractCollection;
import java.util.Map;

/**
 * Coroutine body that fills owner with reference systems. It puts the country entries into owner.e
 * and, in owner.d, each country's system list keyed by country name.
 */
public final class RefSystemLoader extends f6.f_2 implements l6.p_2
{
  // Instance fields
  public final l4_2 owner;
  public final p_2 countryHolder;

  public RefSystemLoader(
    final l4_2 owner,
    final p_2 countryHolder,
    final d6.d_2 create)
  {
    super(2, create);
    this.owner = owner;
    this.countryHolder = countryHolder;
  }

  @Override
  public final d6.d_2 c(
    final Object value,
    final d6.d_2 completion)
  {
    // Each completion gets a fresh loader with the same owner and country holder.
    return new RefSystemLoader(owner, countryHolder, completion);
  }

  @Override
  public final Object f(
    final Object t1,
    final Object t2)
  {
    return ((RefSystemLoader) this.c((u6.v_2) t1, (d6.d_2) t2))
      .i(b6.i_2.a);
  }

  @Override
  public final Object i(final Object $result)
  {
    e6.a_2 coroutineSuspended = e6.a_2.COROUTINE_SUSPENDED;
    p4.m0_2.v($result);
    // destroyJNI is reached both after a successful load and after a load error.
    final RefSystemMgr mgr = new RefSystemMgr();
    final ErrorInfo error = mgr.loadSystems(((AppModel) owner.g).note);

    if (error == null) {
      ((Int2AnyList) owner.e).add(new Int2Any(0, "DE"));
      String[] country = mgr.getAllCountries();
      if (country != null) {
        int firstCountryId = 1;
        for (String countryName : country) {
          String[] systems = mgr.getSystemsOfCountry(countryName);
          // A country with a null system list is skipped and is not listed at all.
          if (systems != null) {
            int i;
            if ((s6.h_2.B(countryName, "Deutschland") != 0)
              && (s6.h_2.B(countryName, "Germany") != 0)) {
              ((Int2AnyList) owner.e)
                .add(new Int2Any(firstCountryId, countryName));
              ++firstCountryId;
            } else {
              ((Int2AnyList) owner.e).get(0).setValue(countryName);
              countryHolder.l = countryName;
            }

            // Systems are numbered from 0 in manager order.
            AbstractCollection<Int2Any> systemList = new Int2AnyList();
            i = 0;
            for (String systemName : systems) {
              systemList.add(new Int2Any(i, systemName));
              ++i;
            }

            ((Map) owner.d)
              .put(countryName, systemList);
          }
        }
      }
    }

    mgr.destroyJNI();
    // Null on success. Otherwise this returns the ErrorInfo from loadSystems, and no lists are
    // filled.
    return error;
  }
}
