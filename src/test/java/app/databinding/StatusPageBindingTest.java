/*
 * Checks under Robolectric that the status layout's generated binding copies a changed view-model
 * value into its text view only when pending bindings run, and that the binder mapper refuses a
 * root view whose tag belongs to another layout. The inflater is themed with the app theme so the
 * layouts can resolve their theme attributes. Each binding gets a resumed lifecycle owner before
 * its view model is set, because the binding follows the view model's observed values through that
 * owner.
 */
package app.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.status.StatusMainViewModel;
import de.eltarix.ppmcommander.DataBinderMapperImpl;
import de.eltarix.ppmcommander.R;

@RunWith(RobolectricTestRunner.class)
public class StatusPageBindingTest {

    private final LayoutInflater inflater = LayoutInflater.from(
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));

    /** A started owner, as a fragment's view lifecycle is while its page shows. */
    private static LifecycleOwner startedOwner() {
        // The registry is built with the owner itself, so it reports states for this owner;
        // setting it to RESUMED covers the started state that observed values need before they
        // reach the binding.
        LifecycleOwner owner = new LifecycleOwner() {
            final LifecycleRegistry registry = new LifecycleRegistry(this);

            @Override
            public Lifecycle getLifecycle() {
                return registry;
            }
        };
        ((LifecycleRegistry) owner.getLifecycle()).setCurrentState(Lifecycle.State.RESUMED);
        return owner;
    }

    @Test
    public void statusPageShowsTheViewModelsChangedValue() {
        // Inflated with no parent and not attached: a detached view is enough, since the test
        // reads the text views directly.
        StatusFragmentBinding binding = DataBindingUtil.inflate(inflater, R.layout.frag_status_main, null, false);
        binding.setLifecycleOwner(startedOwner());
        StatusMainViewModel vm = new StatusMainViewModel();
        binding.setViewModel(vm);
        // The first run of the bindings fills the views from the fresh view model, so the checks
        // below see only the later change.
        binding.executePendingBindings();

        vm.gpsInfo.pdopText.setValue("1.7");
        // Setting the value only schedules a rebind, so before executePendingBindings the text
        // view must still hold its old text.
        assertNotEquals("1.7", binding.details.txvPdop.getText().toString());
        binding.executePendingBindings();
        assertEquals("1.7", binding.details.txvPdop.getText().toString());

        // This value is shown through the included status part of the layout, so a second nested
        // binding is covered too.
        vm.ntripInfo.casterText.setValue("caster.example:2101");
        binding.executePendingBindings();
        assertEquals("caster.example:2101", binding.status.txvValueN.getText().toString());
    }

    @Test
    public void mapperRejectsARootWhoseTagNamesNoVariant() {
        DataBinderMapperImpl mapper = new DataBinderMapperImpl();
        View view = inflater.inflate(R.layout.frag_status_position, null, false);
        // The tag names another layout's variant, so the mapper cannot match this root to
        // frag_status_position and throws IllegalArgumentException; with the tag removed it still
        // fails, checked here only as a RuntimeException.
        view.setTag("layout/frag_status_sats_0");
        assertThrows(IllegalArgumentException.class, () -> mapper.getDataBinder(null, view, R.layout.frag_status_position));
        view.setTag(null);
        assertThrows(RuntimeException.class, () -> mapper.getDataBinder(null, view, R.layout.frag_status_position));
    }
}
