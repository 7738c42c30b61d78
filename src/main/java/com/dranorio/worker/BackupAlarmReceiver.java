package com.dranorio.worker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.Calendar;

/**
 * One-shot exact alarms fire here, so each firing runs a backup right away and then re-arms the
 * alarms for their next occurrence.
 */
public class BackupAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Trigger the daily backup work immediately
        WorkRequest request = new OneTimeWorkRequest.Builder(DailyBackupWorker.class).build();
        WorkManager.getInstance(context).enqueue(request);

        // Schedule the 1 AM and 1 PM alarms
        DailyScheduler.scheduleDailyBackupEvery12Hours(context);

        // Reschedule the alarm for the current hour
        Calendar now = Calendar.getInstance();
        int currentHour = now.get(Calendar.HOUR_OF_DAY);
        // The request code is the hour, so at 1 or 13 this re-arms the same alarm set just above
        // rather than adding another. At minute 0 the time has passed, so it lands tomorrow.
        DailyScheduler.scheduleNextForHour(context, currentHour);
    }
}
