/*
 * Owns at most one AtenDeviceCoAPServer and controls its lifecycle. init tears down any existing
 * server by stopping and then destroying it, then builds, binds and starts a new one. start reuses
 * an existing server. notifyViewerChanged creates a server on demand before forwarding the data.
 * destroy drops the reference, so the next start or notify builds a new server.
 */
package com.obterel.vk6000.NetworkModule.COAP;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CoapModule {

    private String TAG = CoapModule.class.getSimpleName();
    private AtenDeviceCoAPServer coapServer = null;
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    public CoapModule() {}

    public void init()
    {
        Log.e(TAG, "init");

        if (coapServer != null)
        {
            Log.d(getName(),"coapServer destroy (init)");
            coapServer.stop();
            coapServer.destroy();
            coapServer = null;
        }
        // addEndpoints must come before start so the new server listens on the local IPv4 address.
        coapServer = new AtenDeviceCoAPServer();
        coapServer.addEndpoints();
        coapServer.start();
    }

    public void start()
    {
        if (coapServer == null)
            init();
        else
            coapServer.start();
    }

    public void stop()
    {
        if (coapServer != null)
            coapServer.stop();
    }

    public void destroy()
    {
        Log.e(TAG, "destroy");

        if (coapServer != null)
        {
            Log.d(getName(),"coapServer destroy");
            coapServer.stop();
            coapServer.destroy();
            coapServer = null;
        }
        else
            Log.d(getName(),"coapServer == null! (destroy)");
    }

    /**
     * Call only after init or start; with no server, this dereferences null and throws
     * NullPointerException.
     */
    public ArrayList<ObserverInfo> getObserverList(){
        return coapServer.getObserverList();
    }

    public void notifyViewerChanged(final String data)
    {
        if(coapServer == null)
            init();
        coapServer.notifyViewerChange(data);
    }

    public String getName()
    {
        return "CoapModule";
    }
}
