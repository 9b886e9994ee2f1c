package binding;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import mainframe.MainFrameBinding;

/**
 * Views of activity_main: the drawer layout at its root, the main frame and the drawer menu.
 */
public final class StatusBinding {
    public final DrawerLayout root;
    public final MainFrameBinding frame;
    public final DrawerLayout drawer;
    public final NavigationView navDrawer;

    public StatusBinding(DrawerLayout root, MainFrameBinding frame, DrawerLayout drawer, NavigationView navDrawer) {
        this.root = root;
        this.frame = frame;
        this.drawer = drawer;
        this.navDrawer = navDrawer;
    }
}
