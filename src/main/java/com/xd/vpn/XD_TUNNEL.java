/*
 * An unbound started service that stores itself in a static field on a "start" action and passes
 * the which_vpn extra to the activity's permission request. stopTunnel clears that field and stops
 * the service.
 */
package com.xd.vpn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The tunnel service: on start it hands over to the engine that which_vpn names.
 */
public class XD_TUNNEL extends Service {

    private static XD_TUNNEL instance;

    public static XD_TUNNEL getInstance() {
        return instance;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "start".equals(intent.getStringExtra("action"))) {
            instance = this;
            MainActivity.getInstance().requestVpnPermissionOnUi(intent.getStringExtra("which_vpn"));
        }
        // After killing the service, the system does not recreate it unless new start requests are
        // pending.
        return START_NOT_STICKY;
    }

    public void stopTunnel() {
        instance = null;
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
