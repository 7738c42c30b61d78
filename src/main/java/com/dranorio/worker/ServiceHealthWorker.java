/*
 * Watchdog that checks every 15 minutes whether MyService is running and, if not, calls
 * RestartAppFeature.startFeatures to bring it back. schedule registers one unique periodic job. On
 * each run, doWork asks isServiceRunning, which scans the services ActivityManager reports for a
 * matching class name. A failed check or restart returns retry; otherwise the run succeeds whether
 * or not a restart was needed.
 */
package com.dranorio.worker;

import android.app.ActivityManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dranorio.manager.RestartAppFeature;
import com.dranorio.services.MyService;
import com.dranorio.utils.Log;

import java.util.concurrent.TimeUnit;

/**
 * WorkManager worker that monitors MyService health.
 * If MyService is detected as dead, it attempts to restart it.
 * This acts as a watchdog for critical service persistence.
 */
public class ServiceHealthWorker extends Worker {
    
    private static final String TAG = "ServiceHealthWorker";
    private static final String UNIQUE_WORK_NAME = "service_health_check";
    
    public ServiceHealthWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }
    
    @NonNull
    @Override
    public Result doWork() {
        try {
            Context context = getApplicationContext();
            // The match is on the fully qualified class name, so a service of another class never
            // counts.
            boolean serviceAlive = isServiceRunning(context, MyService.class);
            
            if (!serviceAlive) {
                Log.i(TAG, "MyService is not running. Restarting...");
                // Restart MyService
                RestartAppFeature.startFeatures(context);
            } else {
                Log.i(TAG, "MyService is running. No action needed.");
            }
            
            // Success is returned after a restart attempt too, because startFeatures throwing is
            // the only failure this run detects.
            return Result.success();
        } catch (Exception e) {
            Log.logException(TAG, e);
            // Retry if something went wrong
            return Result.retry();
        }
    }
    
    /**
     * Check if a service is currently running.
     */
    private boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Integer.MAX_VALUE asks for every service the system reports; on newer Android
            // versions that list holds only this app's own services, which still covers MyService.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Schedule the health check to run periodically.
     */
    public static void schedule(Context context) {
        // 15 minutes is the shortest interval WorkManager allows for periodic work.
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(
                ServiceHealthWorker.class,
                15L, TimeUnit.MINUTES)
                .addTag(UNIQUE_WORK_NAME)
                .build();
        
        // The unique name means repeated calls to schedule never stack duplicate periodic jobs.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,  // Keep existing schedule if already exists
                workRequest);
        
        Log.i(TAG, "Service health check scheduled every 15 minutes");
    }
}
