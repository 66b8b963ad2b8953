/*
 * Handles push messaging callbacks: each new token is stored in the default shared preferences,
 * and a message that carries a notification is shown as a short toast. saveToken and getSavedToken
 * are static, so other code can store or read the token with any context. getSavedToken reports
 * DISABLED_NOTIF while the system has notifications turned off for the app.
 */
package ru.teltezo.clientuts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class UTSFirebaseService extends FirebaseMessagingService {

    private static final String PS_TOKEN = "SAVED_TOKEN";

    /**
     * Stored or returned in place of a token when the token is null or absent, or when
     * notifications are off.
     */
    private static final String DISABLED_NOTIF = "D";

    @Override
    public final void onNewToken (String token) {
        super.onNewToken(token);
        // Stores every refreshed token so getSavedToken can return it later.
        saveToken(getBaseContext(), token);
    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        // Messaging service callbacks run off the main thread, so the toast is posted to the main
        // looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable(){
            public void run(){
                // сообщение может не содержать уведомления (только данные)
                RemoteMessage.Notification notification = remoteMessage.getNotification();
                if (notification == null) return;
                Toast.makeText(getBaseContext(), notification.getBody(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // сохраняем токен
    public static void saveToken(Context context, String value) {
        // значение может быть пустым
        if (value == null) value = DISABLED_NOTIF;
        SharedPreferences ps = PreferenceManager.getDefaultSharedPreferences(context);
        // Writes only when the value changed. With nothing stored and a null token, the value and
        // the default are both DISABLED_NOTIF, so nothing is written.
        if (!value.equals(ps.getString(PS_TOKEN, DISABLED_NOTIF))) {
            ps.edit().putString(PS_TOKEN, value).apply();
        }
    }

    public static String getSavedToken(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Checked on every call, so a stored token is withheld while notifications are disabled
        // and returned again once they are enabled.
        if (!notificationManager.areNotificationsEnabled()) return DISABLED_NOTIF;
        SharedPreferences ps = PreferenceManager.getDefaultSharedPreferences(context);
        return ps.getString(PS_TOKEN, DISABLED_NOTIF);
    }

}
