package com.sytedor.tbg.wjapp;

import app.tasks.ShutdownTask;

import app.foreground.DlnaSettings;
import app.foreground.ReceiverDispatch;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import p3.f_2;

import q3.b_2;
import q3.d_2;
import q3.e_2;

/**
 * Bound service exposing the DLNA browser. The binder exists from construction, and the browser
 * from onCreate.
 */
public final class XhtDlnaBrowserService extends Service {
    public final e_2 binder = new e_2(this);
    public d_2 dlnaBrowser;

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        d_2 browser = new d_2(this, new DlnaSettings());
        this.dlnaBrowser = browser;
    }

    @Override
    public final void onDestroy() {
        f_2 browserBase = this.dlnaBrowser;
        // The network receiver is unregistered once and nulled. Shutdown runs on a new thread so
        // onDestroy does not wait for it.
        synchronized (browserBase) {
            b_2 networkRouter = browserBase.e;
            ReceiverDispatch receiverDispatch = networkRouter.q;
            if (receiverDispatch != null) {
                networkRouter.l.unregisterReceiver(receiverDispatch);
                networkRouter.q = null;
            }
            ShutdownTask shutdownTask = new ShutdownTask(15, browserBase);
            Thread t = new Thread(shutdownTask);
            t.start();
        }
        super.onDestroy();
    }
}
