/*
 * Defines a state-machine state: enter and exit hooks, plus a message handler that reports whether
 * it handled the message.
 */
package com.obterel.vk6000.Utils.StateMachine;

import android.os.Message;

public interface IState {
    /**
     * Constants for processMessage's boolean result.
     */
    public static final boolean HANDLED = true;
    public static final boolean NOT_HANDLED = false;
    void enter();
    void exit();
    /**
     * Process the message.
     */
    boolean processMessage(Message msg);

    /**
     * Name of the state.
     */
    String getName();
}
