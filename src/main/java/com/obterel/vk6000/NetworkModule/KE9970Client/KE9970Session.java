/*
 * Runs a remote session against a KE9970 API endpoint: it logs in, takes a first snapshot of
 * devices and connections, and turns each later snapshot into per-app-object state changes and
 * preview images for a SessionListener. Login, snapshot diffing, image delivery and teardown all
 * run as tasks appended to taskQueue, and each task first checks the started flag, so work that
 * arrives after teardown is dropped. The polling helper fetches snapshots through
 * pollingHelperDelegateGetState and hands results back through pollingHelperDelegateOnState. start
 * must run before stop, and doStop tears down in a fixed order: previews, polling, logout, then
 * the queue.
 */
package com.obterel.vk6000.NetworkModule.KE9970Client;

import android.graphics.Bitmap;
import android.util.Log;

import com.obterel.vk6000.NetworkModule.common.AppObjectState;
import com.obterel.vk6000.NetworkModule.common.CustomOkHttpClient;
import com.obterel.vk6000.NetworkModule.common.PollingHelper;
import com.obterel.vk6000.NetworkModule.common.SessionListener;
import com.obterel.vk6000.NetworkModule.common.taskQueue.SingleThreadTaskQueue;
import com.obterel.vk6000.NetworkModule.common.taskQueue.TaskQueue;

import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * Listens for the preview manager's images and acts as the polling helper's delegate, so both
 * sources report back through this class's task queue.
 */
public class KE9970Session implements KE9970SessionPreviewManager.Listener, PollingHelper.Delegate<KE9970SessionState> {

    private static String TAG = KE9970Session.class.getSimpleName();
    /**
     * Set by the caller. It is cleared after onSessionClosed or onSessionError, so the terminal
     * callback is the last one a listener receives.
     */
    public SessionListener listener;

    /**
     * True only from the start task's entry until doStop runs. Every queued task checks it, so a
     * second start and any late callback after teardown do nothing.
     */
    private boolean started = false;
    private KE9970SessionPreviewManager previewManager;
    private PollingHelper<KE9970SessionState> pollingHelper;

    private TaskQueue taskQueue;

    private KE9970API.Factory apiFactory;

    private String sessionId;
    private OkHttpClient client;
    private CCKMConfig cckmConfig;

    private List<KE9970Config> keConfigs;
    private KE9970SessionState sessionState;

    private KE9970Session() {

    }

    /**
     * The default wiring uses two separate single-thread queues, one for session tasks and one
     * inside the polling helper.
     */
    public static KE9970Session create() {
        return create(
                new KE9970APIImpl.Factory(),
                new SingleThreadTaskQueue(),
                new PollingHelper<>(new SingleThreadTaskQueue())
        );
    }

    /**
     * The caller supplies the API factory and queues. The session registers itself as the polling
     * delegate before returning, which is required before pollingHelper.start() is reached in the
     * start task.
     */
    public static KE9970Session create(
            KE9970API.Factory apiFactory,
            TaskQueue taskQueue,
            PollingHelper<KE9970SessionState> pollingHelper
    ) {

        // init
        final KE9970Session session = new KE9970Session();

        session.apiFactory = apiFactory;

        session.previewManager = new KE9970SessionPreviewManager(session, apiFactory);

        session.taskQueue = taskQueue;

        session.pollingHelper = pollingHelper;
        session.pollingHelper.delegate = session;

        return session;
    }

    /**
     * Returns at once; login and setup happen on the task queue. Any failure there produces
     * onSessionError instead of onSessionOpen.
     */
    void start(final CCKMConfig cckmConfig, final List<KE9970Config> keConfigs) {

        Log.d(TAG, "start()");

        // The queue is started before the task is appended so that the login task can run.
        taskQueue.start();

        final KE9970Session self = this;
        taskQueue.appendTask(new Runnable() {
            @Override
            public void run() {

                if (started) {

                    return;
                }

                started = true;

                // session states
                self.cckmConfig = cckmConfig;
                self.keConfigs = keConfigs;

                try {

                    // login
                    client = CustomOkHttpClient.create();
                    KE9970API api = apiFactory.create(client);
                    sessionId = api.login(cckmConfig);

                    // init session state
                    sessionState = pollingHelperDelegateGetState();
                    if (sessionState == null) {

                        throw new Exception("failed to get session state");
                    }

                    // The preview manager needs the client and config before its first update,
                    // because that update immediately fetches a preview for every active
                    // transmitter.
                    previewManager.start(client, cckmConfig, sessionState);

                    // notify object state
                    Map<String, AppObjectState> appObjectStates = sessionState.getAppObjectStates();
                    // The full state is reported once at login; after this, only objects whose
                    // state changed are reported.
                    for (String appObjectId : appObjectStates.keySet()) {

                        if (listener != null) {

                            listener.onViewerObjectStateChanged(appObjectId, appObjectStates.get(appObjectId));
                        }
                    }

                    Log.d(TAG, "login ok, sessionId: " + sessionId);

                    if (listener != null) {

                        listener.onSessionOpen();
                    }

                    // start polling
                    pollingHelper.start();
                } catch (Exception e) {

                    Log.d(TAG, "start() catch, " + e.getLocalizedMessage());

                    if (listener != null) {

                        listener.onSessionError();
                        // The listener is dropped after the error, so a later stop() call cannot
                        // also send onSessionClosed.
                        listener = null;
                    }

                    // started is already true here, so teardown runs in full, including a logout
                    // attempt.
                    doStop();
                }
            }
        });
    }

    void stop() {

        Log.d(TAG, "stop()");

        taskQueue.appendTask(new Runnable() {
            @Override
            public void run() {

                if (!started) {

                    return;
                }

                doStop();

                if (listener != null) {

                    listener.onSessionClosed();
                    listener = null;
                }
            }
        });
    }

    /*
        private func
     */

    private void doStop() {

        if (!started) {

            return;
        }

        started = false;

        previewManager.stop();
        pollingHelper.stop();

        try {

            apiFactory.create(client).logout(cckmConfig);
            Log.d(TAG, "stop() logout ok");
        } catch (Exception e) {

            Log.d(TAG, "stop() catch: " + e.getLocalizedMessage());
        }

        taskQueue.destroy();
    }

    /*
        delegate of KE9970SessionPreviewManager.Listener
     */

    @Override
    public void onImage(final String internalTxId, final Bitmap image) {

        taskQueue.appendTask(new Runnable() {
            @Override
            public void run() {

                if (!started) {

                    return;
                }

                if (listener != null && sessionState != null) {

                    List<String> appObjectIds = sessionState.getAppObjectIds(internalTxId);
                    listener.onImage(appObjectIds, image);
                }
            }
        });
    }

    /*
        delegate of PollingHelper
     */

    @Override
    public KE9970SessionState pollingHelperDelegateGetState() {

        try {

            KE9970API api = apiFactory.create(client);
            KE9970API.ManagedDevices managedDevices = api.getManagedDevices(cckmConfig);
            List<KE9970API.Connection> connections = api.getConnections(cckmConfig);

            return KE9970SessionState.create(keConfigs, managedDevices, connections);
        } catch (Exception e) {

            Log.d(TAG, "pollingHelperDelegateGetState catch:", e);
        }

        return null;
    }

    @Override
    public void pollingHelperDelegateOnState(final KE9970SessionState newState) {

        // update polling state
        taskQueue.appendTask(new Runnable() {
            @Override
            public void run() {

                if (!started) {

                    return;
                }

                Map<String, AppObjectState> result = sessionState.compare(newState);
                for (String appObjectId : result.keySet()) {

                    if (listener != null) {

                        listener.onViewerObjectStateChanged(appObjectId, result.get(appObjectId));
                    }
                }

                previewManager.update(newState);
                sessionState = newState;
            }
        });
    }

    @Override
    public void pollingHelperDelegateOnError(Exception e) {

        Log.d(TAG, "pollingHelperDelegateOnError, ", e);

        taskQueue.appendTask(new Runnable() {
            @Override
            public void run() {

                if (!started) {

                    return;
                }

                doStop();

                if (listener != null) {

                    listener.onSessionError();
                    listener = null;
                }
            }
        });
    }
}
