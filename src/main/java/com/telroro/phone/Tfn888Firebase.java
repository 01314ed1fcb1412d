/*
 * Registers the default FirebaseApp from the fixed option constants, at most once per process.
 * initialize is synchronized and sets the static flag, so repeated calls from Tfn888App and
 * Tfn888MessagingService return early. If some FirebaseApp already exists, it only marks itself
 * done.
 */
package com.telroro.phone;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

public final class Tfn888Firebase {
    private static final String PROJECT_ID = "YOUR_FIREBASE_PROJECT_ID";
    private static final String APPLICATION_ID = "YOUR_FIREBASE_APPLICATION_ID";
    private static final String API_KEY = "YOUR_FIREBASE_API_KEY";
    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Guarded by the class lock through the synchronized initialize.
     */
    private static boolean initialized = false;

    private Tfn888Firebase() {}

    public static synchronized void initialize(Context context) {
        if (initialized) {
            return;
        }

        // FirebaseApp.initializeApp throws if a default app is already registered, so an existing
        // app is accepted as is.
        if (!FirebaseApp.getApps(context).isEmpty()) {
            initialized = true;
            return;
        }

        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId(APPLICATION_ID)
                .setApiKey(API_KEY)
                .setProjectId(PROJECT_ID)
                .setGcmSenderId(GCM_SENDER_ID)
                .build();

        FirebaseApp.initializeApp(context, options);
        initialized = true;
    }
}
