// Stand-in for CommonsWare's WakefulIntentService: an IntentService that keeps a
// partial wake lock from sendWakefulWork() until doWakefulWork() has returned.
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {
    private static final String LOCK_NAME = "hu.selvavel:WakefulIntentService";
    private static PowerManager.WakeLock lock;

    public WakefulIntentService(String name) {
        super(name);
    }

    protected abstract void doWakefulWork(Intent intent);

    private static synchronized PowerManager.WakeLock getLock(Context ctxt) {
        if (lock == null) {
            PowerManager pm = (PowerManager) ctxt.getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
            lock.setReferenceCounted(true);
        }
        return lock;
    }

    public static void sendWakefulWork(Context ctxt, Intent i) {
        getLock(ctxt).acquire();
        // the platform delivers a copy: later changes to i by the caller do not reach the service
        ctxt.startService(new Intent(i));
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            PowerManager.WakeLock l = getLock(this);
            synchronized (WakefulIntentService.class) {
                if (l.isHeld()) {
                    l.release();
                }
            }
        }
    }
}
