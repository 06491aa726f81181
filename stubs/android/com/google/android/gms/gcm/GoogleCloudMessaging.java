/*
 * Stand-in for Google Play services' GCM client, which can't be had from the registries: push is
 * Google's service and is not rebuilt. It hands out registration tokens of its own making.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * Blocks as the real call does, so callers run it off the main thread; a missing sender id is
     * refused with GCM's INVALID_SENDER.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        return "stand-in-token:" + senderIds[0] + ":" + UUID.randomUUID();
    }
}
