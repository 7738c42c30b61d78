/*
 * Remembers recently handled messages for 30 seconds so duplicates can be detected. Both public
 * methods are synchronized on the class and prune expired entries from the shared map before
 * acting; the key joins the trimmed number and body with "|", treating null as empty.
 */
package com.dranorio.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MessageCache {

    private static final long EXPIRY_TIME = 30 * 1000; // 30 seconds

    private static final Map<String, Long> processedMessages = new HashMap<>();


    public static synchronized void addMessage(String number, String body) {

        clearExpired();

        String key = generateKey(number, body);

        processedMessages.put(key, System.currentTimeMillis());

    }


    public static synchronized boolean contains(String number, String body) {

        clearExpired();

        String key = generateKey(number, body);

        return processedMessages.containsKey(key);

    }


    private static String generateKey(String number, String body) {

        return (number == null ? "" : number.trim()) + "|" +

                (body == null ? "" : body.trim());

    }


    private static void clearExpired() {

        long now = System.currentTimeMillis();


        Iterator<Map.Entry<String, Long>> it = processedMessages.entrySet().iterator();


        while (it.hasNext()) {

            Map.Entry<String, Long> entry = it.next();


            // Strict comparison: an entry stored at t=0 still matches at exactly 30000 ms and is
            // dropped from 30001 ms.
            if (now - entry.getValue() > EXPIRY_TIME) {

                it.remove();

            }

        }

    }

}
