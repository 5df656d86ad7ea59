/*
 * Bound service that hosts a Cling UPnP service for DLNA browsing. onCreate builds a
 * UpnpServiceImpl from DlnaSettings, with an AndroidRouter whose connectivity receiver is a
 * ReceiverDispatch. Clients that bind get the Binder, which reads dlnaBrowser on each call to
 * return the service, configuration, registry and control point. onDestroy unregisters the
 * router's receiver and shuts the UPnP service down on a new thread.
 */
package com.sytedor.tbg.wjapp;

import app.tasks.ShutdownTask;

import app.foreground.DlnaSettings;
import app.foreground.ReceiverDispatch;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.IBinder;

import org.fourthline.cling.UpnpServiceImpl;

import org.fourthline.cling.android.AndroidRouter;
import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.transport.Router;

public final class XhtDlnaBrowserService extends Service {
    /**
     * One instance is created with the service and returned to every bind.
     */
    public final Binder binder = new Binder();
    public UpnpServiceImpl dlnaBrowser;

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // The anonymous subclass exists only to supply a router with its own connectivity
        // receiver.
        UpnpServiceImpl browser = new UpnpServiceImpl(new DlnaSettings()) {
            @Override
            protected Router createRouter(ProtocolFactory protocolFactory, Registry registry) {
                // The router listens for connectivity changes with ReceiverDispatch's router kind.
                return new AndroidRouter(getConfiguration(), protocolFactory, XhtDlnaBrowserService.this) {
                    @Override
                    protected BroadcastReceiver createConnectivityBroadcastReceiver() {
                        return new ReceiverDispatch(6, this);
                    }
                };
            }
        };
        this.dlnaBrowser = browser;
    }

    @Override
    public final void onDestroy() {
        UpnpServiceImpl browserBase = this.dlnaBrowser;
        // Under the service object's lock, the connectivity receiver is unregistered and nulled so
        // it cannot be unregistered twice. Shutdown runs on a new thread, so onDestroy returns
        // without waiting for it.
        synchronized (browserBase) {
            AndroidRouter networkRouter = (AndroidRouter) browserBase.getRouter();
            BroadcastReceiver receiverDispatch = networkRouter.broadcastReceiver;
            if (receiverDispatch != null) {
                networkRouter.context.unregisterReceiver(receiverDispatch);
                networkRouter.broadcastReceiver = null;
            }
            ShutdownTask shutdownTask = new ShutdownTask(15, browserBase);
            Thread t = new Thread(shutdownTask);
            t.start();
        }
        super.onDestroy();
    }

    /** What bound clients get: the UPnP service with its control point and registry. */
    public final class Binder extends android.os.Binder implements AndroidUpnpService {
        @Override
        public UpnpService get() {
            return dlnaBrowser;
        }

        @Override
        public UpnpServiceConfiguration getConfiguration() {
            return dlnaBrowser.getConfiguration();
        }

        @Override
        public Registry getRegistry() {
            return dlnaBrowser.getRegistry();
        }

        @Override
        public ControlPoint getControlPoint() {
            return dlnaBrowser.getControlPoint();
        }
    }
}
