package com.dranorio.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.dranorio.HomeActivity;
import com.dranorio.R;
import com.dranorio.models.tblRules;
import com.dranorio.utils.Common;
import com.dranorio.utils.DatabaseManagerRealm;
import com.dranorio.utils.Log;
import com.dranorio.utils.MessageObserver;

import java.util.ArrayList;

/**
 * Long-running foreground service that keeps an SMS content observer registered and holds a
 * partial wake lock for its whole lifetime.
 */
public class MyService extends Service {
    private static final String lsCHANNEL_ID = "DranoRio_Channel_v2";
    DatabaseManagerRealm moDatabaseManagerRealm;
    private String TAG = "MyService";
    MessageObserver moMessageObserver;
    private PowerManager.WakeLock moWakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("Service", "onStartCommand");

        // Goes foreground before the observer and wake lock are set up, so the service runs as
        // foreground while it listens.
        showNotification();
        acquireWakeLock();
        registerMessageObserver();

        // Service will restart if killed
        return START_STICKY;
    }

    /**
     * The null check keeps repeated start requests from acquiring a second lock.
     */
    private void acquireWakeLock() {
        if (moWakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                moWakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "DranoRio::ServiceWakeLock");
                moWakeLock.acquire(); // no timeout, stays held until released
                Log.i(TAG, "WakeLock acquired");
            }
        }
    }

    /**
     * The lock is only released and cleared while it is held.
     */
    private void releaseWakeLock() {
        if (moWakeLock != null && moWakeLock.isHeld()) {
            moWakeLock.release();
            moWakeLock = null;
            Log.i(TAG, "WakeLock released");
        }
    }

    /**
     * Builds the ongoing notification showing how many rules are stored, then promotes the service
     * to foreground.
     */
    private void showNotification() {
        String msgBody = "";
        ArrayList<tblRules> loDataList = new ArrayList<>();
        moDatabaseManagerRealm = new DatabaseManagerRealm(this);
        // This counts every stored rule, not only the active ones.
        loDataList = moDatabaseManagerRealm.getAllDetail();   // bring all rules

        // how many forwarding rules exist?
        int totalActiveRules = 0;
        if (loDataList != null && loDataList.size() > 0) {
            totalActiveRules = loDataList.size();   // just count all
        }

        // compose notification message
        if (totalActiveRules > 1) {
            msgBody = String.valueOf(String.format(
                    getString(R.string.ACTIVE_NOTIFICATION_DESC),
                    String.valueOf(totalActiveRules), "rules"));
        } else {
            msgBody = String.valueOf(String.format(
                    getString(R.string.ACTIVE_NOTIFICATION_DESC),
                    String.valueOf(totalActiveRules), "rule"));
        }

        // Below this version check, no notification is shown and startForeground is never called.
        if (Common.isAboveMarshMallow()) {
            NotificationCompat.Builder builder;
            if (Common.isAboveOreo()) {
                int notifyPriority = NotificationManager.IMPORTANCE_LOW;

                NotificationChannel notificationChannel = new NotificationChannel(
                        lsCHANNEL_ID,
                        lsCHANNEL_ID,
                        notifyPriority);
                // Creating the channel again on each start refreshes its description with the
                // current rule count.
                notificationChannel.setDescription(msgBody);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);
                builder = new NotificationCompat.Builder(this, lsCHANNEL_ID);
            } else {
                builder = new NotificationCompat.Builder(this, lsCHANNEL_ID);
            }

            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, 0, intent, 0);

            Bitmap icon = BitmapFactory.decodeResource(
                    this.getResources(),
                    R.mipmap.ic_launcher);

            builder.setContentTitle(getString(R.string.app_name))
                    .setContentText(msgBody)
                    .setSmallIcon(getNotificationIcon())
                    .setLargeIcon(icon)
                    .setAutoCancel(false)
                    .setLocalOnly(true)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true);   // avoid alert spam on rebuilds

            // Priority only affects versions before Oreo. From Oreo on, the channel importance
            // (low) decides.
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setCategory(Notification.CATEGORY_TRANSPORT);

            builder.setContentIntent(pendingIntent);
            // The ID must be non-zero. Reusing 1 updates the same notification on each start.
            startForeground(1, builder.build());
        }
    }


    /**
     * When the user swipes the app away, a one-shot alarm restarts this service about one second
     * later.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartIntent = new Intent(getApplicationContext(), this.getClass());
        restartIntent.setPackage(getPackageName());

        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_ONE_SHOT;

        PendingIntent restartServicePI = PendingIntent.getService(
                getApplicationContext(), 1, restartIntent, flags);

        AlarmManager alarmService = (AlarmManager) getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);

        if (alarmService != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // This alarm can fire even while the device is in Doze.
                alarmService.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + 1000, // 1 sec later
                        restartServicePI
                );
            } else {
                alarmService.set(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + 1000, // 1 sec later
                        restartServicePI
                );
            }
        }

        Log.i("Service", "onTaskRemoved called");
        super.onTaskRemoved(rootIntent);
    }

    private int getNotificationIcon() {
        int useWhiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.mipmap.ic_launcher : R.mipmap.ic_launcher;
        return useWhiteIcon;
    }

    public void registerMessageObserver() {
        Log.i(TAG, "registerMessageObserver");
        // A repeated start request keeps the observer already registered.
        if (moMessageObserver != null) return;
        // Observer callbacks are delivered on the main thread.
        moMessageObserver = new MessageObserver(new Handler(Looper.getMainLooper()), this);
        Uri uriSms = Uri.parse("content://sms");
        getApplicationContext().getContentResolver().registerContentObserver(uriSms, true, moMessageObserver);
    }

    public void unRegisterMessageObserver() {
        Log.i(TAG, "unRegisterMessageObserver");
        if (moMessageObserver != null) {
            getApplicationContext().getContentResolver().unregisterContentObserver(moMessageObserver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // The observer is unregistered before the wake lock is released.
        unRegisterMessageObserver();
        releaseWakeLock();
    }
}
