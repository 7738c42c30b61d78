package com.dranorio.services;

/**
 * Holds only a log tag; it extends no service class.
 */
public class SMSFirebaseMessagingService {
    private static final String TAG = "FCM Service";
}
