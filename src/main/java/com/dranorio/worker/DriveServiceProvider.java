package com.dranorio.worker;

import android.content.Context;

import com.google.api.services.drive.Drive;

/*
 * Holds a shared Drive service instance so it can be reused.
 */
public class DriveServiceProvider {

    /**
     * Static, so it lasts as long as the process. It is null until setDriveService is called,
     * including after a process restart.
     */
    private static Drive driveService;

    // Stores the shared instance
    public static void setDriveService(Drive service) {
        driveService = service;
    }

    // Returns the shared instance, or null if none was set
    public static Drive getDriveService(Context context) {
        return driveService;
    }
}
