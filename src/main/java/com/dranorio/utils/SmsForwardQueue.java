/*
 * Runs queued tasks one at a time, in submission order, on one shared background thread that is
 * never shut down.
 */
package com.dranorio.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmsForwardQueue {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void enqueue(Runnable runnable) {
        executor.execute(runnable);
    }
}
