/*
 * Keeps one java.util.Timer for each active transmitter and fetches a preview image for it
 * repeatedly, passing each image to the listener. update makes the timer map match the snapshot's
 * active transmitter ids. Each fetch callback schedules the next fetch 5000 ms later, but only
 * while that id still has an entry in the map, so removing the entry ends its loop. Methods that
 * read or change the map lock this instance. start must come before update, because fetches use
 * the stored client and config.
 */
package com.obterel.vk6000.NetworkModule.KE9970Client;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;

public class KE9970SessionPreviewManager {

    private static String TAG = KE9970SessionPreviewManager.class.getSimpleName();

    interface Listener {

        void onImage(String internalTxId, Bitmap image);
    }

    private Listener listener;
    private OkHttpClient client;
    private CCKMConfig cckmConfig;
    private KE9970API.Factory apiFactory;

    // timers of internal transmitter ids
    private HashMap<String, Timer> timers = new HashMap<>();

    public KE9970SessionPreviewManager(Listener listener, KE9970API.Factory apiFactory) {

        this.listener = listener;
        this.apiFactory = apiFactory;
    }

    public void start(OkHttpClient client, CCKMConfig cckmConfig, KE9970SessionState sessionState) {

        this.client = client;
        this.cckmConfig = cckmConfig;

        update(sessionState);
    }

    /**
     * Clearing the listener stops in-flight callbacks from delivering images. Cancelling and
     * removing the timers makes those callbacks find no timer, so they stop rescheduling.
     */
    public synchronized void stop() {

        listener = null;

        for (Timer t : timers.values()) {

            t.cancel();
        }

        timers.clear();
    }

    /**
     * Example: timers {A,B} with active ids [B,C] cancel and remove A, leave B's loop as it is,
     * and add C with an immediate fetch.
     */
    public synchronized void update(KE9970SessionState sessionState) {

        // remove timers not in list
        List<String> internalTxIds = sessionState.getActiveTxIds();

        ArrayList<String> toRemove = new ArrayList<>();

        for (String id : timers.keySet()) {

            if (!internalTxIds.contains(id)) {

                toRemove.add(id);
            }
        }

        for (String id : toRemove) {

            Timer timer = timers.get(id);
            if (timer != null) {

                timer.cancel();
            }

            timers.remove(id);
        }

        // add timers start schedule tasks
        for (String id : internalTxIds) {

            if (!timers.containsKey(id)) {

                timers.put(id, new Timer());
                // The first fetch is sent immediately; the Timer only provides the 5000 ms delay
                // between later fetches.
                scheduleGetTxPreview(id);
            }
        }
    }

    /**
     * Callbacks may arrive on another thread, so they take this instance's lock. They check the
     * captured internalTxId, not the txId the callback passes.
     */
    private void scheduleGetTxPreview(final String internalTxId) {

        KE9970API api = apiFactory.create(client);
        api.getTxPreview(cckmConfig, internalTxId, new KE9970API.GetTxPreviewCallback() {
            @Override
            public void onImage(String txId, Bitmap image) {

                synchronized (KE9970SessionPreviewManager.this) {

                    Timer timer = timers.get(internalTxId);
                    if (timer != null) {

                        if (listener != null) {

                            listener.onImage(txId, image);
                        }

                        // Both success and failure reschedule, so a transmitter that keeps failing
                        // is retried every 5 seconds until it is removed from the map.
                        scheduleNextFetch(timer, internalTxId);
                    }
                }
            }

            @Override
            public void onFailure(String txId) {

                synchronized (KE9970SessionPreviewManager.this) {

                    Timer timer = timers.get(internalTxId);
                    if (timer != null) {

                        scheduleNextFetch(timer, internalTxId);
                    }
                }
            }
        });
    }

    private void scheduleNextFetch(Timer timer, final String internalTxId) {

        // Timers are only cancelled while they are being removed under the same lock, so a timer
        // found in the map is not cancelled and can still accept a schedule. The task checks again
        // when it runs because the id may have been removed during the 5 second wait.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                if (isTxValid(internalTxId)) {

                    scheduleGetTxPreview(internalTxId);
                }
            }
        }, 5000);
    }

    private synchronized boolean isTxValid(String internalTxId) {

        Set<String> s = this.timers.keySet();

        return s.contains(internalTxId);
    }
}
