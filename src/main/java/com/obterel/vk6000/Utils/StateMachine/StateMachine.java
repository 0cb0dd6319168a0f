package com.obterel.vk6000.Utils.StateMachine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a set of states on a thread of its own. Messages are handled one at a time by the current
 * state; a state asks for a transition with transitionTo, and the machine then leaves the current
 * state (exit) and enters the new one (enter) once the message has been handled. Messages sent
 * from enter() or exit() queue up behind the one being handled. After quit() the thread ends and
 * later messages are dropped.
 */
public class StateMachine {
    private static final Object QUIT = new Object();

    private final String name;
    private final List<State> states = new ArrayList<State>();
    private State initialState = null;
    private State currentState = null;
    private State destState = null;
    private HandlerThread thread;
    private volatile Handler handler;

    protected StateMachine(String name) {
        this.name = name;
        thread = new HandlerThread(name);
        thread.start();
        handler = new SmHandler(thread.getLooper());
    }

    public final String getName() {
        return name;
    }

    public final void addState(State state) {
        if (!states.contains(state))
            states.add(state);
    }

    public final void setInitialState(State state) {
        initialState = state;
    }

    /**
     * Enters the initial state on the machine's thread; messages sent afterwards are handled in
     * that state.
     */
    public void start() {
        Handler h = handler;
        if (h == null)
            return;
        h.post(new Runnable() {
            @Override
            public void run() {
                destState = initialState;
                performTransitions();
            }
        });
    }

    public final void transitionTo(IState state) {
        destState = (State) state;
    }

    public final Handler getHandler() {
        return handler;
    }

    public void sendMessage(int what) {
        Handler h = handler;
        if (h != null)
            h.sendMessage(h.obtainMessage(what));
    }

    /**
     * Stops the machine after the messages already queued: the current state is exited and the
     * thread ends.
     */
    public final void quit() {
        Handler h = handler;
        if (h != null)
            h.sendMessage(h.obtainMessage(0, QUIT));
    }

    /**
     * Called for a message that the current state did not handle.
     */
    protected void unhandledMessage(Message msg) {
        Log.e(name, " - unhandledMessage: msg.what=" + msg.what);
    }

    private void performTransitions() {
        while (destState != null) {
            State next = destState;
            destState = null;
            if (currentState != null)
                currentState.exit();
            currentState = next;
            currentState.enter();
        }
    }

    private class SmHandler extends Handler {
        SmHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (handler == null)
                return;
            if (msg.obj == QUIT) {
                if (currentState != null)
                    currentState.exit();
                currentState = null;
                handler = null;
                thread.quitSafely();
                return;
            }
            if (currentState == null || !currentState.processMessage(msg))
                unhandledMessage(msg);
            performTransitions();
        }
    }
}
