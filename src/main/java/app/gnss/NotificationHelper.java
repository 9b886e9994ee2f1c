/*
 * Wraps calls that need API 26 (Android O) behind @RequiresApi, so callers must check the SDK
 * level first. The calls create a high-importance notification channel, turn on its vibration, and
 * clip a rectangle out of a canvas.
 */
package app.gnss;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

public abstract class NotificationHelper {

    @RequiresApi(api = Build.VERSION_CODES.O)
    @NonNull public static NotificationChannel createChannel(@NonNull String id, @NonNull String name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void enableVibration(@NonNull NotificationChannel channel) {
        channel.enableVibration(true);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void clipCanvasOut(@NonNull Canvas canvas, @NonNull RectF holder) {
        // Later drawing on this canvas leaves the area of holder untouched.
        canvas.clipOutRect(holder);
    }

}
