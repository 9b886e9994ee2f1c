package app.settings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import de.eltarix.lib.tracelog.Logger;

/**
 * Drawer listener of the status screen (kind 1): logs when the drawer menu opens and closes.
 */
public final class DrawerCallback extends DrawerLayout.SimpleDrawerListener {
    public final Object binding;
    public final int kind;

    public DrawerCallback(Object binding, int kind) {
        this.binding = binding;
        this.kind = kind;
    }

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
        Logger.INSTANCE.d("drawer opened");
    }

    @Override
    public void onDrawerClosed(@NonNull View drawerView) {
        Logger.INSTANCE.d("drawer closed");
    }
}
