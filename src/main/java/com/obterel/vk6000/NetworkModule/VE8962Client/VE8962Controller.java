/*
 * Keeps a VE8962Session running for the configs a Delegate supplies, using a RestartController to
 * start and restart it. maybeStart stores the delegate and enables the controller, which then
 * calls shouldStart to build a session from the delegate's configs and master config. Session
 * open, close and error events are fed back as Started, Stopped and Error. Image and state
 * callbacks are forwarded to the delegate, and on close or error every configured app object is
 * reported Off.
 */
package com.obterel.vk6000.NetworkModule.VE8962Client;

import android.graphics.Bitmap;
import android.util.Log;

import com.obterel.vk6000.NetworkModule.common.AppObjectState;
import com.obterel.vk6000.NetworkModule.common.RestartController;
import com.obterel.vk6000.NetworkModule.common.SessionListener;

import java.util.List;

public class VE8962Controller implements SessionListener, RestartController.Delegate {

    public interface Delegate {
        VE8962Config getMasterConfig();
        List<VE8962Config> getVE8962Configs();
        void onViewerObjectStateChanged(final String appObjectId, final AppObjectState appObjectState);
        void onImage(final List<String> videoOutputIds, final Bitmap bitmap);
    }

    static final String TAG = "VE8962Controller";
    /**
     * Every access to delegate, and each delegate callback, runs under this lock. So stop() and
     * destroy() wait for a callback in progress, and no callback reaches the delegate after they
     * return.
     */
    private Object delegateLock = new Object();

    private Delegate delegate;
    private RestartController restartController;

    public VE8962Controller() {
        restartController = RestartController.create(this, 100, 6000);
    }

    public VE8962Controller(RestartController restartController) {
        this.restartController = restartController;
    }

    @Override
    public void onImage(final List<String> videoOutputIds, final Bitmap bitmap) {
        synchronized (delegateLock) {
            if (delegate != null) {
                delegate.onImage(videoOutputIds, bitmap);
            }
        }
    }

    @Override
    public void onViewerObjectStateChanged(final String appObjectId, final AppObjectState appObjectState) {
        Log.d(TAG, "onViewerObjectStateChanged");
        synchronized (delegateLock) {
            if (delegate != null) {
                delegate.onViewerObjectStateChanged(appObjectId, appObjectState);
            }
        }
    }

    @Override
    public void onSessionOpen() {
        Log.d(TAG, "onSessionOpen");
        restartController.handleTargetEvent(RestartController.TargetEvent.Started);
    }

    @Override
    public void onSessionClosed() {
        Log.d(TAG, "onSessionClosed");
        setAllAppObjectsOff();
        restartController.handleTargetEvent(RestartController.TargetEvent.Stopped);
    }

    @Override
    public void onSessionError() {
        Log.d(TAG, "onSessionError");
        setAllAppObjectsOff();
        restartController.handleTargetEvent(RestartController.TargetEvent.Error);
    }


    public void maybeStart(Delegate delegate) {
        Log.d(TAG, "maybeStart()");
        synchronized (delegateLock) {
            this.delegate = delegate;
            // The delegate is stored even when it has no configs, but the RestartController is
            // enabled only when at least one config exists.
            if (!delegate.getVE8962Configs().isEmpty()) {
                restartController.enable();
            }
        }
    }

    public void stop() {
        Log.d(TAG, "stop()");
        synchronized (delegateLock) {
            // Clearing the delegate makes later session callbacks do nothing.
            delegate = null;
            restartController.disable();
        }
    }

    public void destroy() {
        Log.d(TAG, "destroy()");
        synchronized (delegateLock) {
            delegate = null;
            restartController.destroy();
        }
    }

    private void setAllAppObjectsOff() {
        Log.d(TAG, "setAllAppObjectsOff()");
        synchronized (delegateLock) {
            if (delegate != null) {
                // Reports Off for every config's appObjectId, so the delegate sees no object left
                // on after a session ends.
                for (final VE8962Config config : delegate.getVE8962Configs()) {
                    delegate.onViewerObjectStateChanged(config.appObjectId, AppObjectState.Off);
                }
            }
        }
    }

    /*
     * RestartController.Delegate
     */
    private VE8962Session session_;

    @Override
    public void shouldStart() {
        Log.d(TAG, "shouldStart()");
        synchronized (delegateLock) {
            if (delegate != null) {
                final VE8962Config masterConfig = delegate.getMasterConfig();
                // Without a master config no session is built, and Error is reported to the
                // RestartController instead.
                if (masterConfig == null) {
                    Log.d(TAG, "failed to create master config, will try to start later");
                    restartController.handleTargetEvent(RestartController.TargetEvent.Error);
                } else {
                    // Each start builds a fresh session with this controller as its listener and
                    // overwrites session_, which shouldStop later stops.
                    VE8962Session session = VE8962Session.create();
                    session.listener = this;
                    session_ = session;
                    session.start(delegate.getVE8962Configs(), masterConfig);
                }
            } else {
                // With no delegate, as after stop or destroy, there is nothing to start from, so
                // Error is reported here as well.
                restartController.handleTargetEvent(RestartController.TargetEvent.Error);
            }
        }
    }

    @Override
    public void shouldStop() {
        Log.d(TAG, "shouldStop()");
        // Runs without delegateLock and does nothing if no session has been built yet.
        if (session_ != null) {
            session_.stop();
        }
    }
}
