package com.dranorio.worker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

/**
 * Arms one-shot exact alarms that deliver to BackupAlarmReceiver, which re-arms them each time one
 * fires.
 */
public class DailyScheduler {

    /**
     * Schedule a single-time daily exact alarm for a specific hour.
     *
     * @param context    Application or activity context
     * @param hourOfDay  Hour of the day (0-23)
     */
    public static void scheduleNextForHour(Context context, int hourOfDay) {
        scheduleAlarm(context, hourOfDay);
    }

    /**
     * Schedules two exact daily backups every 12 hours (at 1 AM and 1 PM).
     *
     * @param context Application or activity context
     */
    public static void scheduleDailyBackupEvery12Hours(Context context) {
        scheduleAlarm(context, 1);   // 1 AM
        scheduleAlarm(context, 13);  // 1 PM
    }

    /**
     * Internal helper to schedule an exact alarm for a given hour.
     *
     * @param context   Application or activity context
     * @param hourOfDay Hour of day (0-23)
     */
    private static void scheduleAlarm(Context context, int hourOfDay) {
        Intent intent = new Intent(context, BackupAlarmReceiver.class);
        // The request code is the hour, so each hour has its own PendingIntent. Arming the same
        // hour again replaces that alarm instead of adding one, giving at most 24 distinct alarms.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                hourOfDay,                               // unique ID per hour
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Calendar calendar = Calendar.getInstance();
        // Calendar uses the device's default time zone, so hours are local wall-clock time.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // If the time is already passed today, schedule for tomorrow
        if (calendar.before(Calendar.getInstance())) {
            // Example: called at 13:00:05 for hour 13, today's 13:00:00 is already before now, so
            // the alarm goes to 13:00 tomorrow. add rolls over month and year ends.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Below API 19 neither branch runs and no alarm is armed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // API 23+ supports exact alarms in idle
                alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        calendar.getTimeInMillis(),
                        pendingIntent
                );
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // API 19+ supports exact alarms
                alarmManager.setExact(
                        AlarmManager.RTC_WAKEUP,
                        calendar.getTimeInMillis(),
                        pendingIntent
                );
            }
        }
    }
}
