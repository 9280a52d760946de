/*
 * Application class; startup runs entirely through AppState's onCreate.
 */
package com.welrarel.androiddialer;

import com.welrarel.core.AppState;

public class MyApplication extends AppState {

    @Override
    public void onCreate() {
        super.onCreate(); // do not remove!

    }
}
