package com.dranorio.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dranorio.services.MyService;
import com.dranorio.utils.Common;

/**
 * Starts the forwarding service again, as after a reboot.
 */
public class RestartAppFeature {

    public static void startFeatures(Context context) {
        if (Common.checkStringValidOrNot(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 a background start needs startForegroundService, and the service
                // must call startForeground within a few seconds or the system stops it.
                context.startForegroundService(new Intent(context, MyService.class));
            } else {
                context.startService(new Intent(context, MyService.class));
            }
        }
    }
}
