/*
 * Drives one button press through a chain of states. On enter, each state calls a ButtonAction
 * step and then picks the next state from the message code that step yields. A click in
 * DefaultState leads to the enable check, the confirm-dialog decision, an optional dialog, the
 * password check, the status change, the page jump, the sub-page jump and the message decision.
 * Halting or negative codes return to DefaultState. Each state records itself in currentState on
 * enter, which isDefaultState reads, while previousState and isUsed decide in DefaultState whether
 * the machine quits.
 */
package com.obterel.vk6000.Module;

import android.os.Message;
import android.util.Log;

import com.obterel.vk6000.Model.ObjectBook.UIButton;
import com.obterel.vk6000.Utils.StateMachine.State;
import com.obterel.vk6000.Utils.StateMachine.StateMachine;

public class DemoStateMachine extends StateMachine {
    /**
     * Written only by ShowMessageState.exit and never cleared. Once a message has been shown,
     * every later return to DefaultState skips the delayed quit.
     */
    private State previousState = null;
    /**
     * Set at the start of each state's enter. It is null until the first state is entered, and in
     * that case isDefaultState returns false.
     */
    private State currentState = null;
    private State m_defaultState = new DefaultState();
    private State m_checkButtonState = new CheckButtonState();
    private State m_jumpPageState = new JumpPageState();
    private State m_jumpSubPageState = new JumpSubPageState();
    private State m_statusChangeState = new StatusChangeState();
    private State m_checkPasswordState = new CheckPasswordState();
    private State m_decidedDialogState = new DecidedDialogState();
    private State m_dialogState = new ShowDialogState();
    private State m_decidedMessageState = new DecidedMessageState();
    private State m_messageState = new ShowMessageState();

    /**
     * Message codes passed between states. ButtonAction's check and decide methods return one of
     * them, and enter hands it straight to sendMessage. CheckPasswordState also reacts to
     * MSG_DISABLE and MSG_ENCOUNTERERROR from ButtonStateMachine, so those codes are read from the
     * same what field.
     */
    public static final int MSG_CLICK = 0;
    public static final int MSG_OK = 1;
    public static final int MSG_CANCEL = 2;
    public static final int MSG_HALTING = 3;
    public static final int MSG_SUCCESS = 4;
    public static final int MSG_SHOW = 5;
    public static final int MSG_NOTSHOW = 6;
    public static final int MSG_NOTSUCCESS = 7;
    public static final int MSG_ENABLE = 8;
    public static final int MSG_DONE = 9;
    public static final int MSG_COUNT_FINISHED = 10;

    ButtonAction buttonAction = null;
    /**
     * False until DefaultState is entered once. The first entry only sets it, and each later entry
     * may schedule quit.
     */
    boolean isUsed = false;

    /**
     * Registers all ten states and starts in DefaultState. The button is wrapped once in
     * ButtonAction, which every state uses for its side effects.
     */
    DemoStateMachine(String name, UIButton mButton) {
        super(name);
        buttonAction = new ButtonAction(mButton);

        addState(m_defaultState);
        addState(m_checkButtonState);
        addState(m_jumpPageState);
        addState(m_jumpSubPageState);
        addState(m_statusChangeState);
        addState(m_decidedDialogState);
        addState(m_dialogState);
        addState(m_decidedMessageState);
        addState(m_messageState);
        addState(m_checkPasswordState);

        setInitialState(m_defaultState);
        start();
    }

    public boolean isUsed() {
        return this.isUsed;
    }

    public boolean isDefaultState(){
        if(this.currentState instanceof  DefaultState){
            return true;
        }
        return false;
    }

    private class DefaultState extends State {
        @Override
        public void enter() {
            currentState = this;
            Log.e("DefaultState", "enter DefaultState");
            buttonAction.returnDefaultState();
            // Example: on the initial entry isUsed is false, so nothing is scheduled. After a
            // cancel from ShowDialogState, isUsed is true and previousState is not
            // ShowMessageState, so quit runs one second later on the machine's handler.
            if (isUsed && !(previousState instanceof ShowMessageState)) {
                Log.e("VK", "quit");
                getHandler().postDelayed(() -> quit(), 1000);
            }
            isUsed = true;
        }

        @Override
        public boolean processMessage(Message message) {
            switch (message.what) {
                // Only a click leaves the idle state; every other code is returned as unhandled.
                case MSG_CLICK:
                    transitionTo(m_checkButtonState);
                    return true;
            }
            return false;
        }

        @Override
        public void exit() {
            Log.e("DefaultState", "exit DefaultState");
        }
    }

    private class CheckButtonState extends State {
        @Override
        public void enter() {
            currentState = this;
            Log.e("CheckButtonState", "enter CheckButtonState");
            // checkButtonStatus must yield MSG_ENABLE or MSG_HALTING to leave this state. Any
            // other code is left unhandled and the machine stays here.
            sendMessage(buttonAction.checkButtonStatus());
        }

        @Override
        public boolean processMessage(Message message) {
            switch (message.what) {
                case MSG_ENABLE:
                    transitionTo(m_decidedDialogState);
                    return true;
                case MSG_HALTING:
                    transitionTo(m_defaultState);
                    return true;
            }
            return false;
        }

        @Override
        public void exit() {
            Log.e("CheckButtonState", "exit CheckButtonState");
        }
    }

    private class JumpPageState extends State {
        @Override
        public void enter() {
            currentState = this;
            Log.e("JumpPageState", "enter JumpPageState");
            String mode = buttonAction.get_mButton().getButtonProperties().getMode();
            // Three mode values take the dial-check path instead of a page jump. Both paths then
            // send MSG_DONE, so the sub-page step follows either way.
            if ((mode.equals("00000008") || mode.equals("0000000b") || mode.equals("0000000c"))) {
                buttonAction.dialButtonCheck();
                sendMessage(MSG_DONE);
            } else {
                buttonAction.jumpPage();
                sendMessage(MSG_DONE);
            }
        }

        @Override
        public boolean processMessage(Message message) {
            switch (message.what) {
                case MSG_DONE:
                    transitionTo(m_jumpSubPageState);
                    return true;
                case MSG_NOTSUCCESS:
                    transitionTo(m_defaultState);
            }
            return false;
        }

        @Override
        public void exit() {
            Log.e("JumpPageState", "exit JumpPageState");
        }
    }

    private class JumpSubPageState extends State {
        @Override
        public void enter() {
            currentState = this;
            Log.e("JumpPageState", "enter JumpPageState");
            // Runs after JumpPageState and then sends MSG_DONE, which leads on to the message
            // decision.
            buttonAction.jumpSubPage();
            sendMessage(MSG_DONE);
        }

        @Override
        public boolean processMessage(Message message) {
            switch (message.what) {
                case MSG_DONE:
                    transitionTo(m_decidedMessageState);
                    return true;
                case MSG_NOTSUCCESS:
                    transitionTo(m_defaultState);
            }
            return false;
        }

        @Override
        public void exit() {
            Log.e("JumpPageState", "exit JumpPageState");
        }
    }

    private class StatusChangeState extends State {
        @Override
        public void enter() {
            currentState = this;
            Log.e("StatusChangeState", "enter StatusChangeState");
            // Reached only after the password step reports MSG_ENABLE; completion moves on to the
            // page jump.
            buttonAction.statusChange();
            sendMessage(MSG_DONE);
        }

        @Override
        public boolean processMessage(Message message) {
            switch (message.what) {
                case MSG_DONE:
                    transitionTo(m_jumpPageState);
                    return true;
                case MSG_HALTING:
                    transitionTo(m_defaultState);
                    return true;
            }
            return false;
        }

        @Override
        public void exit() {
            Log.e("StatusChangeState", "exit StatusChangeState");
        }
    }

    private class CheckPasswordState extends State {
        @Override
        public void enter() {
            currentState = this;
            Log.e("CheckPasswordState", "enter CheckPasswordState");
            // Unlike the other action states, this one sends nothing itself. It waits for an
            // enable, disable, halting or error code to arrive from outside.
            buttonAction.enterPwd(false);
        }

        @Override
        public boolean processMessage(Message message) {
            switch (message.what) {
                case MSG_ENABLE:
                    transitionTo(m_statusChangeState);
                    return true;
                case ButtonStateMachine.MSG_DISABLE:
                    transitionTo(m_defaultState);
                    return true;
                case MSG_HALTING:
                case ButtonStateMachine.MSG_ENCOUNTERERROR:
                    transitionTo(m_defaultState);
                    return true;
            }
            return false;
        }

        @Override
        public void exit() {
            Log.e("CheckPasswordState", "exit CheckPasswordState");
        }
    }

    private class DecidedDialogState extends State {
        @Override
        public void enter() {
            currentState = this;
            Log.e("decidedDialogState", "enter decidedDialogState");
            // decidedDialog yields MSG_SHOW to ask for confirmation, MSG_NOTSHOW to go straight to
            // the password check, or MSG_HALTING to abort.
            sendMessage(buttonAction.decidedDialog());
            Log.e("decidedDialogState", String.valueOf(buttonAction.decidedDialog()));
        }

        @Override
        public boolean processMessage(Message message) {
            switch (message.what) {
                case MSG_HALTING:
                    transitionTo(m_defaultState);
                    break;
                case MSG_SHOW:
                    transitionTo(m_dialogState);
                    break;
                case MSG_NOTSHOW:
                    transitionTo(m_checkPasswordState);
                    break;
                default:
                    return false;
            }
            return true;
        }

        @Override
        public void exit() {
            Log.e("decidedDialogState", "exit decidedDialogState");
        }
    }

    private class ShowDialogState extends State {
        @Override
        public void enter() {
            currentState = this;
            Log.e("showDialogState", "enter showDialogState");
            // Without a button there is nothing to show, so the state halts back to DefaultState
            // instead of waiting for OK or CANCEL.
            if (buttonAction.get_mButton() != null) {
                buttonAction.showDialog();
            } else {
                sendMessage(MSG_HALTING);
            }
        }

        @Override
        public boolean processMessage(Message message) {
            switch (message.what) {
                case MSG_OK:
                    transitionTo(m_checkPasswordState);
                    break;
                case MSG_CANCEL:
                    transitionTo(m_defaultState);
                    break;
                case MSG_HALTING:
                    transitionTo(m_defaultState);
                    break;
                default:
                    return false;
            }
            return true;
        }

        @Override
        public void exit() {
            Log.e("showDialogState", "showDialogState dialog");
            // Runs on every way out of this state, including the halting path where no dialog was
            // shown.
            buttonAction.dismissDialog();
        }
    }

    private class DecidedMessageState extends State {
        @Override
        public void enter() {
            currentState = this;
            Log.e("decidedMessageState", "enter decidedMessageState");
            // MSG_NOTSHOW ends the press in DefaultState with previousState unchanged, so that
            // return can trigger the quit.
            sendMessage(buttonAction.decidedMessageShow());
        }

        @Override
        public boolean processMessage(Message message) {
            switch (message.what) {
                case MSG_HALTING:
                    transitionTo(m_defaultState);
                    break;
                case MSG_SHOW:
                    transitionTo(m_messageState);
                    break;
                case MSG_NOTSHOW:
                    transitionTo(m_defaultState);
                    break;
                default:
                    return false;
            }
            return true;
        }

        @Override
        public void exit() {
            Log.e("decidedMessageState", "exit decidedMessageState");
        }
    }

    private class ShowMessageState extends State {
        @Override
        public void enter() {
            currentState = this;
            buttonAction.showMessage();
            Log.e("showMessageState", "enter MessageState");
            // The message is shown and the state leaves at once on its own MSG_SUCCESS.
            sendMessage(MSG_SUCCESS);
        }

        @Override
        public boolean processMessage(Message message) {
            switch (message.what) {
                case MSG_SUCCESS:
                    transitionTo(m_defaultState);
                    break;
                case MSG_HALTING:
                    transitionTo(m_defaultState);
                    break;
                default:
                    return false;
            }
            return true;
        }

        @Override
        public void exit() {
            // Lets DefaultState.enter see that the press ended with a shown message and keep the
            // machine running.
            previousState = this;
            Log.e("showMessageState", "exit MessageState");
        }
    }
}
