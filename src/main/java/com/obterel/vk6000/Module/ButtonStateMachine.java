/*
 * Drives one UI button press through a chain of states, each of which calls the ButtonAction
 * helper on entry and then routes a message code to the next state. A click in the default state
 * leads to a status check, an optional confirm dialog, a password step, a status change and then
 * the button behavior, with an optional result message after success. Several states post their
 * own ButtonAction result back to the machine with sendMessage, so their processMessage picks the
 * next state. In most states MSG_HALTING returns to the default state. The states share the outer
 * currentState, previousState and isUsed fields, and DefaultState uses them to quit the machine a
 * second after a used run ends, unless a message was shown.
 */
package com.obterel.vk6000.Module;

import android.os.Message;
import android.util.Log;

import com.obterel.vk6000.Model.ObjectBook.UIButton;
import com.obterel.vk6000.Utils.StateMachine.StateMachine;

/**
 * One instance is built per button, and the constructor starts it, so it is live in the default
 * state as soon as construction returns.
 */
public class ButtonStateMachine extends StateMachine {
    /**
     * Built from the UIButton given to the constructor; every state hands its real work (checks,
     * dialogs, CGI sends, navigation, recovery) to it.
     */
    public ButtonAction buttonAction;
    /**
     * False until DefaultState has been entered once; the first entry only sets it, and later
     * entries may schedule quit().
     */
    boolean isUsed = false;
    /**
     * Set only in ShowMessageState.exit; DefaultState.enter reads it to decide whether to skip the
     * delayed quit.
     */
    private com.obterel.vk6000.Utils.StateMachine.State previousState = null;
    /**
     * Written at the top of every state's enter, so it names the state whose enter ran last.
     */
    private com.obterel.vk6000.Utils.StateMachine.State currentState = null;
    /**
     * Each state object is created once and reused; transitionTo is given these same instances, so
     * they must be the ones registered in the constructor.
     */
    private com.obterel.vk6000.Utils.StateMachine.State m_defaultState = new DefaultState();
    private com.obterel.vk6000.Utils.StateMachine.State m_checkButtonState = new CheckButtonState();
    private com.obterel.vk6000.Utils.StateMachine.State m_checkPasswordState = new CheckPasswordState();
    private com.obterel.vk6000.Utils.StateMachine.State m_waitPasswordState = new WaitPasswordState();
    private com.obterel.vk6000.Utils.StateMachine.State m_statusChangeState = new StatusChangeState();
    private com.obterel.vk6000.Utils.StateMachine.State m_decidedDialogState = new DecidedDialogState();
    private com.obterel.vk6000.Utils.StateMachine.State m_dialogState = new ShowDialogState();
    private com.obterel.vk6000.Utils.StateMachine.State m_decidedMessageState = new DecidedMessageState();
    private com.obterel.vk6000.Utils.StateMachine.State m_messageState = new ShowMessageState();
    private com.obterel.vk6000.Utils.StateMachine.State m_doButtonBehaviorState = new DoButtonBehaviorState();
    private com.obterel.vk6000.Utils.StateMachine.State m_errorRecoverState = new ErrorRecoverState();
    private com.obterel.vk6000.Utils.StateMachine.State m_uiRecoverState = new UIRecoverState();
    /**
     * Message codes carried in Message.what; MSG_CLICK, MSG_OK and MSG_CANCEL are never sent
     * inside this class, so they must come from callers.
     */
    public final static int MSG_CLICK = 0;
    public final static int MSG_OK = 1;
    public final static int MSG_CANCEL = 2;
    public final static int MSG_HALTING = 3;
    public final static int MSG_SUCCESS = 4;
    public final static int MSG_SHOW = 5;
    public final static int MSG_NOTSHOW = 6;
    public final static int MSG_NOTSUCCESS = 7;
    public final static int MSG_ENABLE = 8;
    public final static int MSG_DONE = 9;
    public final static int MSG_COUNT_FINISHED = 10;
    public final static int MSG_DISABLE = 11;
    public final static int MSG_ENCOUNTERERROR = 12;
    public final static int MSG_WAIT_PWD_AUTH = 13;
    /**
     * Shares the value 13 with MSG_WAIT_PWD_AUTH, so code 13 means wait for authentication in
     * CheckPasswordState and a password error in WaitPasswordState.
     */
    public final static int MSG_PWD_ERROR = 13;
    public final static int MSG_EXPIRE = 14;
    public final static int MSG_MESSAGE_END = 15;
    /**
     * Package-private; registers every state, makes DefaultState the initial one and calls
     * start(), so DefaultState is entered with isUsed still false and does not schedule a quit.
     */
    ButtonStateMachine(String name, UIButton uiButton) {
        super(name);
        buttonAction = new ButtonAction(uiButton);
        addState(m_defaultState);
        addState(m_checkButtonState);
        addState(m_statusChangeState);
        addState(m_checkPasswordState);
        addState(m_waitPasswordState);
        addState(m_decidedDialogState);
        addState(m_dialogState);
        addState(m_decidedMessageState);
        addState(m_messageState);
        addState(m_doButtonBehaviorState);
        addState(m_errorRecoverState);
        addState(m_uiRecoverState);
        setInitialState(m_defaultState);
        start();
    }

    /**
     * Returns false while currentState is still null, before any state has been entered.
     */
    public boolean isDefaultState() {
        if (currentState instanceof DefaultState) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Idle state: waits for a click, and on every entry resets the button and may stop the
     * machine.
     */
    private class DefaultState extends com.obterel.vk6000.Utils.StateMachine.State {

        @Override
        public void enter() {
            currentState = this;
            Log.e("DefaultState", "enter DefaultState");
            // Restores the button's default look each time a run ends, whatever path led back
            // here.
            buttonAction.returnDefaultState();
            // For example, the entry made by start() only sets isUsed; a later entry after a
            // declined click posts quit() with a 1000 ms delay, while an entry with previousState
            // holding a ShowMessageState posts nothing.
            if (isUsed && !(previousState instanceof ShowMessageState)) {
                Log.e("VK", "quit");
                getHandler().postDelayed(() -> quit(), 1000);
            }
            isUsed = true;
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case MSG_CLICK:
                    transitionTo(m_checkButtonState);
                    return true;
                // Halting while idle re-enters this state, which reruns the reset and the quit
                // check.
                case MSG_HALTING:
                    transitionTo(m_defaultState);
                    return true;
            }
            return false;
        }

        @Override
        public void exit() {
            Log.e("DefaultState", "exit DefaultState");
        }
    }

    /**
     * Checks the button's status and posts the returned code to this machine; MSG_ENABLE goes on
     * to the dialog decision, while MSG_DISABLE or MSG_HALTING end at default.
     */
    private class CheckButtonState extends com.obterel.vk6000.Utils.StateMachine.State {

        @Override
        public void enter() {
            currentState = this;
            Log.e("CheckButtonState", "enter CheckButtonState");
            sendMessage(buttonAction.checkButtonStatus());
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case MSG_HALTING:
                    transitionTo(m_defaultState);
                    return true;
                case MSG_ENABLE:
                    transitionTo(m_decidedDialogState);
                    return true;
                case MSG_DISABLE:
                    transitionTo(m_defaultState);
                    return true;
            }
            // Any other code returns false and leaves the machine in this state.
            return false;
        }

        @Override
        public void exit() {
            Log.e("CheckButtonState", "exit CheckButtonState");
        }
    }

    /**
     * enterPwd(true) starts the password step; its outcome arrives as a message: MSG_ENABLE goes
     * to the status change, code 13 waits for authentication, and errors or disable return to
     * default.
     */
    private class CheckPasswordState extends com.obterel.vk6000.Utils.StateMachine.State {

        @Override
        public void enter() {
            currentState = this;
            Log.e("CheckPasswordState", "enter CheckPasswordState");
            buttonAction.enterPwd(true);
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case MSG_HALTING:
                    transitionTo(m_defaultState);
                    return true;
                case MSG_ENCOUNTERERROR:
                    transitionTo(m_defaultState);
                    return true;
                case MSG_ENABLE:
                    transitionTo(m_statusChangeState);
                    return true;
                case MSG_DISABLE:
                    transitionTo(m_defaultState);
                    return true;
                case MSG_WAIT_PWD_AUTH:
                    transitionTo(m_waitPasswordState);
                    return true;
            }
            return false;
        }

        @Override
        public void exit() {
            Log.e("CheckPasswordState", "exit CheckPasswordState");
        }
    }

    /**
     * Shows a wait dialog and stays until a result arrives: success goes to the message decision,
     * expiry or a password error goes to UI recovery, and failure or an error returns to default.
     */
    private class WaitPasswordState extends com.obterel.vk6000.Utils.StateMachine.State {

        @Override
        public void enter() {
            currentState = this;
            Log.e("WaitPasswordState", "enter WaitPasswordState");
            buttonAction.showWaitDialog();
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case MSG_HALTING:
                    transitionTo(m_defaultState);
                    return true;
                case MSG_NOTSUCCESS:
                    transitionTo(m_defaultState);
                    return true;
                case MSG_EXPIRE:
                    transitionTo(m_uiRecoverState);
                    return true;
                case MSG_ENCOUNTERERROR:
                    transitionTo(m_defaultState);
                    return true;
                case MSG_SUCCESS:
                    transitionTo(m_decidedMessageState);
                    return true;
                case MSG_PWD_ERROR:
                    transitionTo(m_uiRecoverState);
                    return true;
            }
            return false;
        }

        @Override
        public void exit() {
            Log.e("WaitPasswordState", "exit WaitPasswordState");
        }
    }

    /**
     * Performs the status change at once in enter, then posts MSG_DONE to itself, which
     * processMessage turns into the move to DoButtonBehaviorState.
     */
    private class StatusChangeState extends com.obterel.vk6000.Utils.StateMachine.State {

        @Override
        public void enter() {
            currentState = this;
            Log.e("StatusChangeState", "enter StatusChangeState");
            buttonAction.statusChange();
            sendMessage(MSG_DONE);
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case MSG_HALTING:
                    transitionTo(m_defaultState);
                    return true;
                case MSG_DONE:
                    transitionTo(m_doButtonBehaviorState);
                    return true;
            }
            return false;
        }

        @Override
        public void exit() {
            Log.e("StatusChangeState", "exit StatusChangeState");
        }
    }

    /**
     * decidedDialog supplies the code posted here: MSG_SHOW opens the confirm dialog and
     * MSG_NOTSHOW skips straight to the password check.
     */
    private class DecidedDialogState extends com.obterel.vk6000.Utils.StateMachine.State {

        @Override
        public void enter() {
            currentState = this;
            Log.e("decidedDialogState", "enter decidedDialogState");
            sendMessage(buttonAction.decidedDialog());
            Log.e("decidedDialogState", buttonAction.decidedDialog() + "");
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case MSG_HALTING:
                    transitionTo(m_defaultState);
                    return true;
                case MSG_SHOW:
                    transitionTo(m_dialogState);
                    return true;
                case MSG_NOTSHOW:
                    transitionTo(m_checkPasswordState);
                    return true;
            }
            return false;
        }

        @Override
        public void exit() {
            Log.e("decidedDialogState", "exit decidedDialogState");
        }
    }

    private class ShowDialogState extends com.obterel.vk6000.Utils.StateMachine.State {

        @Override
        public void enter() {
            currentState = this;
            Log.e("showDialogState", "enter showDialogState");
            // With no button object there is nothing to show, so MSG_HALTING is posted and the run
            // ends at default instead of opening a dialog.
            if (buttonAction.get_mButton() != null)
                buttonAction.showDialog();
            else
                sendMessage(MSG_HALTING);
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case MSG_HALTING:
                    transitionTo(m_defaultState);
                    return true;
                // Confirming the dialog continues to the same password check that MSG_NOTSHOW
                // reaches directly.
                case MSG_OK:
                    transitionTo(m_checkPasswordState);
                    return true;
                case MSG_CANCEL:
                    Log.e("showDialogState", "cancel");
                    transitionTo(m_defaultState);
                    return true;
            }
            return false;
        }

        @Override
        public void exit() {
            Log.e("showDialogState", "showDialogState dialog");
            // Dismissing in exit closes the dialog on every way out, whether by OK, cancel or
            // halting.
            buttonAction.dismissDialog();
        }
    }

    /**
     * decidedMessageShow chooses whether a result message is shown; MSG_NOTSHOW ends the run at
     * default without one.
     */
    private class DecidedMessageState extends com.obterel.vk6000.Utils.StateMachine.State {

        @Override
        public void enter() {
            currentState = this;
            Log.e("decidedMessageState", "enter decidedMessageState");
            sendMessage(buttonAction.decidedMessageShow());

        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case MSG_HALTING:
                    transitionTo(m_defaultState);
                    return true;
                case MSG_SHOW:
                    transitionTo(m_messageState);
                    return true;
                case MSG_NOTSHOW:
                    transitionTo(m_defaultState);
                    return true;
            }
            return false;
        }

        @Override
        public void exit() {
            Log.e("decidedMessageState", "exit decidedMessageState");

        }
    }

    /**
     * Shows the message and waits for MSG_MESSAGE_END or halting to return to default; MSG_SUCCESS
     * transitions to this same state.
     */
    private class ShowMessageState extends com.obterel.vk6000.Utils.StateMachine.State {

        @Override
        public void enter() {
            currentState = this;
            Log.e("showMessageState", "enter MessageState");
            buttonAction.showMessage();

        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case MSG_HALTING:
                    transitionTo(m_defaultState);
                    return true;
                case MSG_SUCCESS:
                    transitionTo(m_messageState);
                    return true;
                case MSG_MESSAGE_END:
                    transitionTo(m_defaultState);
                    return false;
            }
            return false;
        }

        @Override
        public void exit() {
            Log.e("showMessageState", "exit MessageState");
            // Recording this state lets the following DefaultState.enter skip its delayed quit.
            previousState = this;

        }
    }

    private class DoButtonBehaviorState extends com.obterel.vk6000.Utils.StateMachine.State {
        /**
         * Holds the result of dialButtonCheck from the latest entry, passed as the second argument
         * to sendCGI.
         */
        String dialRet = "";

        @Override
        public void enter() {
            currentState = this;
            Log.e("DoButtonBehaviorState", "enter DoButtonBehaviorState");
            dialRet = buttonAction.dialButtonCheck();
            String mode = buttonAction.get_mButton().getButtonProperties().getMode();
            // For these three mode strings no CGI request or navigation happens: MSG_DONE is
            // posted to self and the run returns to default. Any other mode sends the CGI request
            // with "-1" and dialRet, jumps page and sub-page, and waits here for a result message.
            if (mode.equals("00000008") || mode.equals("0000000b") || mode.equals("0000000c")) {
                sendMessage(MSG_DONE);
            } else {
                buttonAction.sendCGI("-1", dialRet);
                buttonAction.jumpPage();
                buttonAction.jumpSubPage();
            }
        }

        @Override
        public boolean processMessage(Message msg) {
            // This state reacts only to these five codes; MSG_HALTING is not among them.
            switch (msg.what) {
                case MSG_DONE:
                    transitionTo(m_defaultState);
                    return true;
                case MSG_NOTSUCCESS:
                    transitionTo(m_defaultState);
                    return true;
                // Success leads to the message decision, the same path WaitPasswordState takes on
                // success.
                case MSG_SUCCESS:
                    transitionTo(m_decidedMessageState);
                    return true;
                case MSG_ENCOUNTERERROR:
                    transitionTo(m_defaultState);
                    return true;
                // Expiry goes to UI recovery, which restores the interface before returning to
                // default.
                case MSG_EXPIRE:
                    transitionTo(m_uiRecoverState);
                    return true;
            }
            return false;
        }

        @Override
        public void exit() {
            Log.e("DoButtonBehaviorState", "exit DoButtonBehaviorState");
        }
    }

    /**
     * Runs the error recovery, then posts MSG_HALTING to itself, so it passes straight on to
     * DefaultState.
     */
    private class ErrorRecoverState extends com.obterel.vk6000.Utils.StateMachine.State {

        @Override
        public void enter() {
            currentState = this;
            Log.e("ErrorRecoverState", "enter ErrorRecoverState");
            buttonAction.errorEncounterRecover();
            sendMessage(MSG_HALTING);
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case MSG_HALTING:
                    transitionTo(m_defaultState);
                    return true;
            }
            return false;
        }

        @Override
        public void exit() {
            Log.e("ErrorRecoverState", "exit ErrorRecoverState");
        }
    }

    /**
     * Reached on expiry or a password error; calls doUIRecover, then posts MSG_HALTING to itself
     * so it moves on to DefaultState.
     */
    private class UIRecoverState extends com.obterel.vk6000.Utils.StateMachine.State {
        @Override
        public void enter() {
            currentState = this;
            Log.e("UIRecoverState", "enter UIRecoverState");
            buttonAction.doUIRecover();
            sendMessage(MSG_HALTING);
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case MSG_HALTING:
                    transitionTo(m_defaultState);
                    return true;
            }
            return false;
        }

        @Override
        public void exit() {
            Log.e("UIRecoverState", "exit UIRecoverState");
        }
    }
}
