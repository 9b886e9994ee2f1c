package mainframe;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigationrail.NavigationRailView;

/**
 * Views of the main frame of activity_main (actMainFrame): the toolbar, the page container and
 * the page navigation, a bottom bar or a rail (either may be missing, then it is null).
 */
public final class MainFrameBinding {
    public final ConstraintLayout root;
    public final Toolbar appBar;
    public final BottomNavigationView bottomNav;
    public final FragmentContainerView fragContainer;
    public final NavigationRailView navRail;

    public MainFrameBinding(ConstraintLayout root, Toolbar appBar, BottomNavigationView bottomNav,
            FragmentContainerView fragContainer, NavigationRailView navRail) {
        this.root = root;
        this.appBar = appBar;
        this.bottomNav = bottomNav;
        this.fragContainer = fragContainer;
        this.navRail = navRail;
    }
}
