package com.dranorio.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dranorio.manager.RestartAppFeature;
import com.dranorio.utils.Log;
import com.dranorio.worker.DailyScheduler;
import com.dranorio.worker.ServiceHealthWorker;

/**
 * Restores forwarding and periodic work after the device restarts.
 */
public class StartBoot extends BroadcastReceiver {

    private String TAG = "StartBoot";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i(TAG, "onReceive");

        Log.i("StartBoot", "Boot event received");
        // Any other action is only logged. Features are restarted before the health check and
        // backup work are scheduled.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Restart your services / tasks
            RestartAppFeature.startFeatures(context);
            ServiceHealthWorker.schedule(context);
            DailyScheduler.scheduleDailyBackupEvery12Hours(context);
            Log.i("StartBoot", "Service health check and daily backup scheduled after reboot");
        }
    }
}
