/*
 * Initializes Firebase at process start, before other components run.
 */
package com.telroro.phone;

import android.app.Application;

public class Tfn888App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Tfn888Firebase.initialize(this);
    }
}
