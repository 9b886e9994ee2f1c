/*
 * Holds the views of the settings screen layout: the root linear layout, its toolbar and the
 * container that hosts the settings fragment, stored as given by the constructor.
 */
package de.eltarix.ppmcommander.databinding;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentContainerView;

/**
 * View binding of the layout activity_prefs.
 */
public final class ActivityPrefsBinding {
    public final LinearLayoutCompat root;
    public final Toolbar appBar;
    public final FragmentContainerView fragContainer;

    public ActivityPrefsBinding(LinearLayoutCompat root, Toolbar appBar, FragmentContainerView fragContainer) {
        this.root = root;
        this.appBar = appBar;
        this.fragContainer = fragContainer;
    }
}
