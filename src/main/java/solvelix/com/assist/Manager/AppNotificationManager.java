/*
 * Builds an auto-cancelling notification from a title and text and posts it under a fresh id. The
 * id counter is static, so ids keep rising across instances within one process.
 */
package solvelix.com.assist.Manager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import solvelix.com.R;

/**
 * Shows the app's notifications, each under its own id, on one notification channel.
 */
public class AppNotificationManager {
    static final String CHANNEL_ID = "solvelix";
    static int next_id = 1;

    Context context;
    NotificationManager notificationManager;

    public AppNotificationManager(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Creating one that already exists keeps its
        // current user settings.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public void sendNotification(String title, String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_default_user)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true);
        // Each call gets a new id, so each notification is shown beside the earlier ones instead
        // of replacing them.
        notificationManager.notify(next_id++, builder.build());
    }
}
