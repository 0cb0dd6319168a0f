/*
 * Manages one connection to a video extension device. start() logs in through the HTTP API, builds
 * an initial device snapshot and opens a websocket that streams images, and the websocket and the
 * polling helper report back through the Listener and Delegate callbacks. Every callback except
 * the polling state fetch posts its work onto the single-thread task queue, so the state, the
 * snapshot and the listener are handled on that queue in order. The State enum gates each step:
 * images and polled snapshots are used only while Started, and a close ends in Stopped after
 * stop() or in Error otherwise. State never returns to Init, so an instance goes through a single
 * start and stop.
 */
package com.obterel.vk6000.NetworkModule.VE8962Client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obterel.vk6000.NetworkModule.common.AppObjectState;
import com.obterel.vk6000.NetworkModule.common.PollingHelper;
import com.obterel.vk6000.NetworkModule.common.SessionListener;
import com.obterel.vk6000.NetworkModule.common.TokenErrorException;
import com.obterel.vk6000.NetworkModule.common.taskQueue.SingleThreadTaskQueue;
import com.obterel.vk6000.NetworkModule.common.taskQueue.TaskQueue;

import java.util.List;

public class VE8962Session implements VE8962WebSocket.Listener, PollingHelper.Delegate<VE8962SessionState> {
    enum State {
        Init,       // 尚未初使
        Starting,   // 正在建立 session
        Started,    // 已成功建立 session
        Stopping,   // 正在停用 session
        Stopped,    // 已成功停用 session
        Error,      // 出錯，停用 session
    }

    static final String TAG = "VE8962Session";
    private TaskQueue taskQueue;    // 這東西只做兩件事，一是提供執行緒給其它功能使用，
                                    // 二是自行維護一道循序式的執行緒，讓其它功能的實作上，專心於內部功能在單一執行緒的執行即可，
                                    // 不必考量與同步 (Synchronize) 或互斥 (Mutex) 相關的執行緒控制，降低實作難度。
    private VE8962WebSocket.Factory webSocketFactory;
    private VE8962API.Factory apiFactory;
    /**
     * Set only by stop(). websocketOnClosed reads it to choose between onSessionClosed and
     * onSessionError.
     */
    private boolean stoppedByUser = false;
    private VE8962WebSocket wsSession_;
    private List<VE8962Config> configs_;
    private PollingHelper<VE8962SessionState> pollingHelper;
    /**
     * Current device snapshot. It is replaced each time a polled snapshot is accepted, and image
     * routing and the open notification read it.
     */
    VE8962SessionState ve8962SessionState;
    private String ip_;
    private String token_;
    VE8962Config masterConfig_;
    private State state = State.Init;
    SessionListener listener;
    private VE8962API ve8962Api;

    /**
     * Private so that every instance goes through create(), which wires the collaborators
     * together.
     */
    private VE8962Session() {}

    /**
     * Production wiring, where the session and the polling helper each get their own
     * SingleThreadTaskQueue instance.
     */
    public static VE8962Session create() {
        return create(
                new SingleThreadTaskQueue(),
                new VE8962WebSocketImpl.Factory(),
                new VE8962APIImpl.Factory(),
                new PollingHelper<>(new SingleThreadTaskQueue()));
    }

    /**
     * Overload that takes its collaborators as parameters. It points pollingHelper.delegate at the
     * new session, so polled snapshots and errors come back here. The API instance made here
     * serves the token and snapshot calls, while websocketOnClosed creates a separate one to
     * delete the token.
     */
    static VE8962Session create(
            TaskQueue taskQueue,
            VE8962WebSocket.Factory webSocketFactory,
            VE8962API.Factory apiFactory,
            PollingHelper<VE8962SessionState> pollingHelper) {
        VE8962Session session = new VE8962Session();
        session.taskQueue = taskQueue;
        session.webSocketFactory = webSocketFactory;
        session.apiFactory = apiFactory;
        session.pollingHelper = pollingHelper;
        session.ve8962Api = apiFactory.create();
        pollingHelper.delegate = session;
        return session;
    }

    void start(List<VE8962Config> configs, VE8962Config masterConfig) {
        android.util.Log.d(TAG, "start()");
        // The queue is started before the task is appended, so the start task runs on its thread.
        taskQueue.start();
        // Inside the anonymous Runnable, `this` means the Runnable, so the session is captured
        // here to register as the websocket listener.
        VE8962Session self = this;
        taskQueue.appendTask(new Runnable() {
            @Override
            public void run() {
                // Only the first call acts. A repeated start, or a start after stop or an error,
                // finds a later state and does nothing.
                if(state == State.Init) {
                    state = State.Starting;

                    // 儲存參數
                    configs_ = configs;
                    masterConfig_ = masterConfig;
                    wsSession_ = webSocketFactory.create();
                    wsSession_.setListener(self);
                    try {
                        ip_ = masterConfig.ip;
                        token_ = ve8962Api.getToken(masterConfig);     // token 不代表 ws 連線已經建立，
                                                                    // token 只代表登入的動作，
                                                                    // 至於連線在下面 wsSession_.start() 會體現出來
                        ve8962SessionState = createSessionState();
                        // createSessionState returns null on any API failure, including a token
                        // error. Throwing here sends that case down the same error path as a
                        // failed getToken.
                        if(ve8962SessionState == null) {
                            throw new Exception("failed to create session state");
                        }

                        android.util.Log.d(TAG, "will start ws session");
                        VE8962WebSocketConfig config = VE8962WebSocketConfig.create(
                                ip_,
                                token_,
                                ve8962SessionState);
                        wsSession_.start(config);
                    }
                    catch (Exception e) {
                        android.util.Log.d(TAG, "start() catch, " + e.getLocalizedMessage());

                        state = State.Error;
                        if(listener != null) {
                            listener.onSessionError();
                            // The listener is cleared after the error report, so this session
                            // sends it no further callbacks.
                            listener = null;
                        }
                        taskQueue.destroy();
                    }
                }
            }
        });
    }

    /**
     * Reads the video extensions and video connections using masterConfig_.ip and token_, so it
     * needs start() to have set both first. Every exception becomes a null result, and a
     * TokenErrorException is dropped without being logged.
     */
    VE8962SessionState createSessionState() {
        VE8962SessionState state = null;
        try {
            List<VE8962API.VideoExt> videos = ve8962Api.getVideoExts(masterConfig_.ip, token_);
            List<VE8962API.VideoConnection> videoConnectionList = ve8962Api.getVideoConnections(masterConfig_.ip, token_);
            state = VE8962SessionState.create(configs_, videos, videoConnectionList);
        }
        catch(TokenErrorException e) {
        }
        catch(Exception e) {
            android.util.Log.d(TAG, e.getLocalizedMessage());
        }
        return state;
    }

    void stop() {
        taskQueue.appendTask(new Runnable() {
            @Override
            public void run() {
                // A stop is only acted on while Starting or Started. It marks stoppedByUser so the
                // coming close is reported as normal, and the move to Stopped waits for
                // websocketOnClosed.
                if(state == State.Started || state == State.Starting) {
                    state = State.Stopping;
                    stoppedByUser = true;
                    if(wsSession_ != null) {
                        wsSession_.stop();
                    }
                }
            }
        });
    }

    @Override
    public void websocketOnImage(String internalTxId, byte[] bytes) {
         taskQueue.appendTask(new Runnable() {
            @Override
            public void run() {
                // Images are dropped unless the session is Started and has a listener.
                // getAppObjectIds maps the device tx id to every app object showing that source,
                // and the bytes are decoded only when at least one id matches, giving one Bitmap
                // for all of them.
                if(state == State.Started) {
                    if(listener != null) {
                        List<String> appObjectIds = ve8962SessionState.getAppObjectIds(internalTxId);
                        if(!appObjectIds.isEmpty()) {
                            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            listener.onImage(appObjectIds, bmp);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void websocketOnOpen() {
        taskQueue.appendTask(new Runnable() {
            @Override
            public void run() {
                // Polling starts only once the websocket is open. The listener then gets
                // onSessionOpen followed by the initial state of each config; ids that the
                // snapshot does not know return null and are skipped.
                if(state == State.Starting) {
                    state = State.Started;

                    pollingHelper.start();

                    if(listener != null) {
                        listener.onSessionOpen();
                        for(VE8962Config config : configs_) {
                            AppObjectState appObjectState = ve8962SessionState.getObjectState(config.appObjectId);
                            if(appObjectState != null) {
                                listener.onViewerObjectStateChanged(config.appObjectId, appObjectState);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void websocketOnClosed() {
        android.util.Log.d(TAG, "websocketOnClosed");
        taskQueue.appendTask(new Runnable() {
            @Override
            public void run() {
                // Closes are handled from Starting, Started or Stopping, so a socket that fails
                // while starting still cleans up. Deleting the token uses a fresh API instance,
                // and a failure there is only logged.
                if(state == State.Starting || state == State.Started || state == State.Stopping) {
                    if(ip_ != null && token_ != null) {
                        try {
                            VE8962API api = apiFactory.create();
                            api.deleteToken(ip_, token_);
                        }
                        catch(Exception e) {
                            android.util.Log.d(VE8962Session.TAG, "failed to delete token, " + e.getLocalizedMessage());
                        }
                    }

                    if(stoppedByUser) {
                        state = State.Stopped;
                        if(listener != null) {
                            listener.onSessionClosed();
                        }
                    }
                    else {
                        state = State.Error;
                        if(listener != null) {
                            listener.onSessionError();
                        }
                    }
                    // After either outcome, polling stops and the session's queue is destroyed.
                    pollingHelper.stop();
                    taskQueue.destroy();
                }
            }
        });
    }

    @Override
    public VE8962SessionState pollingHelperDelegateGetState() {
        return createSessionState();
    }

    @Override
    public void pollingHelperDelegateOnState(VE8962SessionState newState) {
        taskQueue.appendTask(new Runnable() {
            @Override
            public void run() {
                if(state == State.Started) {
                    // 比較目前的 diff state 與最新的狀態有沒有差異
                    ve8962SessionState.compare(newState, new VE8962SessionState.CompareListener() {
                        @Override
                        public void onTxChanged(VE8962SessionState.TxInfo info) {
                            if(listener != null) {
                                listener.onViewerObjectStateChanged(info.appObjectId, info.appObjectState);
                            }
                        }

                        @Override
                        public void onRxChanged(VE8962SessionState.RxInfo info) {
                            if(listener != null) {
                                listener.onViewerObjectStateChanged(info.appObjectId, info.appObjectState);
                            }
                        }
                    });

                    // 更新新的狀態為 current state
                    ve8962SessionState = newState;

                    // 產生新的 websocket 影像請求 config，並且下給 websocket service，來更新對於影像的抓取需求
                    VE8962WebSocketConfig wsConfig = VE8962WebSocketConfig.create(
                            wsSession_.getConfig().ip,
                            wsSession_.getConfig().token,
                            newState);
                    wsSession_.updateWebSocketConfig(wsConfig);
                }
            }
        });
    }

    @Override
    public void pollingHelperDelegateOnError(Exception e) {
        taskQueue.appendTask(new Runnable() {
            @Override
            public void run() {
                // A polling error only stops the socket and leaves stoppedByUser false, so the
                // resulting close reports onSessionError.
                if(state == State.Started) {
                    state = State.Stopping;
                    if(wsSession_ != null) {
                        wsSession_.stop();
                    }
                }
            }
        });
    }
}
