/*
 * Keeps a KE9970 session running while a delegate is attached, using a RestartController to decide
 * when to start and stop it. maybeStart attaches the delegate and enables restarts only if it has
 * KE9970 configs; stop and destroy detach it. When asked to start, the controller reads the CCKM
 * and KE9970 configs from the delegate and opens a new session that reports back to this object.
 * Session open, close and error become target events for the restart controller. Image and
 * object-state callbacks are forwarded to the delegate under delegateLock, so they are dropped
 * once it is detached.
 */
package com.obterel.vk6000.NetworkModule.KE9970Client;

import android.graphics.Bitmap;
import android.util.Log;

import com.obterel.vk6000.NetworkModule.common.AppObjectState;
import com.obterel.vk6000.NetworkModule.common.RestartController;
import com.obterel.vk6000.NetworkModule.common.SessionListener;

import java.util.List;

public class KE9970Controller implements SessionListener, RestartController.Delegate {
    public interface Delegate {
        CCKMConfig getCCKMConfig();
        List<KE9970Config> getKE9970Configs();
        void onImage(List<String> appObjectIds, Bitmap image);
        void onViewerObjectStateChanged(String appObjectId, AppObjectState state);
    }

    private static String TAG = "KE9970Controller";

    /**
     * Guards delegate, which stop() and destroy() clear while callbacks may still arrive on other
     * threads.
     */
    private Object delegateLock = new Object();
    private Delegate delegate;
    private KE9970Session session;
    private RestartController restartController;

    public KE9970Controller() {
        restartController = RestartController.create(
            this, 100L,
            6000L);
    }

    public KE9970Controller(RestartController controller) {
        restartController = controller;
    }

    /**
     * The delegate is kept even when it has no KE9970 configs; restarts are then simply not
     * enabled.
     */
    public void maybeStart(Delegate delegate) {
        Log.d(TAG, "maybeStart()");
        synchronized (delegateLock) {
            this.delegate = delegate;
            if (!this.delegate.getKE9970Configs().isEmpty()) {
                restartController.enable();
            }
        }
    }

    public void stop() {
        Log.d(TAG, "stop()");
        synchronized (delegateLock) {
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

    @Override
    public void onImage(List<String> appObjectIds, Bitmap image) {
        Log.d(TAG, "onImage()");
        synchronized (delegateLock) {
            if (delegate != null) {
                delegate.onImage(appObjectIds, image);
            }
        }
    }

    @Override
    public void onViewerObjectStateChanged(String appObjectId, AppObjectState state) {
        Log.d(TAG, "onViewerObjectStateChanged()");
        synchronized (delegateLock) {
            if (delegate != null) {
                delegate.onViewerObjectStateChanged(appObjectId, state);
            }
        }
    }

    @Override
    public void onSessionOpen() {
        Log.d(TAG, "onSessionOpen()");
        restartController.handleTargetEvent(RestartController.TargetEvent.Started);
    }

    @Override
    public void onSessionClosed() {
        Log.d(TAG, "onSessionClosed()");
        // Every configured app object is reported Off before the restart controller is told, since
        // the session no longer feeds them.
        setAllAppObjectsOff();
        restartController.handleTargetEvent(RestartController.TargetEvent.Stopped);
    }

    @Override
    public void onSessionError() {
        Log.d(TAG, "onSessionError()");
        setAllAppObjectsOff();
        restartController.handleTargetEvent(RestartController.TargetEvent.Error);
    }

    private void setAllAppObjectsOff() {
        Log.d(TAG, "setAllAppObjectsOff()");
        synchronized (delegateLock) {
            if (delegate != null) {
                for (KE9970Config config : delegate.getKE9970Configs()) {
                    delegate.onViewerObjectStateChanged(config.appObjectId, AppObjectState.Off);
                }
            }
        }
    }

    @Override
    public void shouldStart() {
        Log.d(TAG, "shouldStart()");
        CCKMConfig cckmConfig = null;
        List<KE9970Config> ke9970Configs = null;

        synchronized (delegateLock) {
            if (delegate != null) {
                cckmConfig = delegate.getCCKMConfig();
                ke9970Configs = delegate.getKE9970Configs();
            }
        }

        // A detached delegate leaves the config null. Reporting Error lets the restart controller
        // schedule another attempt instead of starting a session.
        if (cckmConfig == null) {
            Log.d(TAG, "failed to get cckm config, will try to restart later");
            restartController.handleTargetEvent(RestartController.TargetEvent.Error);
        } else {
            Log.d(TAG, "cckmConfig: " + cckmConfig.debugMessage());
            // Each start creates a new session that replaces the field; session.start runs outside
            // delegateLock.
            session = KE9970Session.create();
            session.listener = this;
            // The KE9970 configs were read under the lock together with the CCKM config.
            session.start(cckmConfig, ke9970Configs);
        }
    }

    @Override
    public void shouldStop() {
        Log.d(TAG, "shouldStop()");
        // Assumes shouldStart has already assigned session.
        session.stop();
    }
}
