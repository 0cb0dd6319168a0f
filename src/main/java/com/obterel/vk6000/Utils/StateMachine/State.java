package com.obterel.vk6000.Utils.StateMachine;

import android.os.Message;

/**
 * A state of a StateMachine. Subclasses override the callbacks they need; a message that a state
 * does not handle is reported as not handled.
 */
public class State implements IState {

    protected State() {
    }

    @Override
    public void enter() {
    }

    @Override
    public void exit() {
    }

    @Override
    public boolean processMessage(Message msg) {
        return NOT_HANDLED;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }
}
