/*
 * Wraps an AppService in a Binder, so a client that binds the service in the same process can call
 * getService and use the instance directly.
 */
package com.welrarel.sip;

import android.os.Binder;

import com.welrarel.services.AppService;

/**
 * The binder CallDialog2 receives when it binds AppService.
 */
public class AppServiceBinder {

    public static class LocalServiceBinder extends Binder {
        private final AppService service;

        public LocalServiceBinder(AppService service) {
            this.service = service;
        }

        public AppService getService() {
            return service;
        }
    }
}
