/*
 * Carries out the steps of a button click and reports each outcome as a ButtonStateMachine message
 * code, either returned or sent to the button's state machine. checkButtonStatus acts as the gate:
 * it captures the ViewerActivity instance, refuses disabled or already selected buttons, and
 * caches the action to run. That action comes from the release property when the button is checked
 * and from the press property otherwise, and holds the dialog, message, jump targets and script
 * path. The later steps read those cached fields to show a dialog or message, ask for a password,
 * run the script over TCP or another task, edit a dial label or change page. Most of these steps
 * dereference the cached activity, so checkButtonStatus must succeed first, and view changes are
 * posted with runOnUiThread.
 */
package com.obterel.vk6000.Module;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.UIButton;
import com.obterel.vk6000.Model.ObjectBook.UIDialog;
import com.obterel.vk6000.Model.ObjectBook.UIGroup;
import com.obterel.vk6000.Model.ObjectBook.UIMessage;
import com.obterel.vk6000.Model.ObjectBook.UIStatic;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Task.RunProgTCPTask;
import com.obterel.vk6000.Task.RunProgTask;
import com.obterel.vk6000.Utils.StringTransformer;

public class ButtonAction {

    /**
     * Dialog and message cached by checkButtonStatus; a null value makes decidedDialog or
     * decidedMessageShow return MSG_NOTSHOW.
     */
    private UIDialog m_dialogData = null;
    private UIMessage m_messageData = null;
    private UIButton m_button;
    /**
     * Assigned only in checkButtonStatus, so it stays null until that method has found a live
     * ViewerActivity.
     */
    private ViewerActivity viewerActivity = null;
    /**
     * Jump targets cached by checkButtonStatus; jumpPage and jumpSubPage skip the jump when the
     * relevant id is "00000000".
     */
    private String m_jumpId = "";
    private String m_jumpSubPageId = "";
    private String m_jumpIFrameId = "";
    /**
     * Built as the viewer name without "_GUI", then "_Action/Script/", then the action file name;
     * for example, viewer "Home_GUI" with file "run.sh" gives "Home_Action/Script/run.sh".
     */
    private String m_scriptPath = "";
    /**
     * Used only by dialButtonCheck to convert the label text for mode "00000009".
     */
    StringTransformer stringTransformer = new StringTransformer();

    public ButtonAction(UIButton m_button) {
        this.m_button = m_button;
    }

    /**
     * Re-enables the radio group that statusChange disabled, for mode "00000006" only. It runs on
     * the calling thread rather than being posted, and it needs viewerActivity to be set already.
     */
    public void errorEncounterRecover() {
        if (m_button.getButtonProperties().getMode().equalsIgnoreCase("00000006")) {//local radio button
            UIGroup m_group = viewerActivity.objectBook.lookupUIGroup(m_button.getGroupId());
            if (m_group != null) {
                m_group.setGroupEnable(true);
            }
        }

    }

    /**
     * Undoes a click on the UI thread. It clears the all-programs-done flag and inverts the
     * checked state for every mode except "00000001". For mode "00000006" it also restores the
     * group selection that statusChange saved with setPreviousCheckBtn, then re-enables the group.
     * It does nothing when checkButtonStatus has not yet cached the activity.
     */
    public void doUIRecover() {
        if (viewerActivity != null) {
            viewerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_button.setAllProgDoneFlag(false);
                    if (!m_button.getButtonProperties().getMode().equalsIgnoreCase("00000001"))
                        m_button.setChecked(!m_button.isChecked());
                    if (m_button.getButtonProperties().getMode().equalsIgnoreCase("00000006")) {//local radio button
                        UIGroup m_group = viewerActivity.objectBook.lookupUIGroup(m_button.getGroupId());
                        if (m_group != null) {
                            String checkBtnId = m_group.getPreviousCheckBtn();
                            // An empty previous id means no button was selected before, so nothing
                            // is restored; the group is still re-enabled.
                            if (checkBtnId.compareToIgnoreCase("") != 0)
                                m_group.refreshCheckedState(checkBtnId);//recover
                            m_group.setGroupEnable(true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns the button to an idle state on the UI thread. Unlike doUIRecover, it keeps the
     * group's current selection rather than the previous one, and it clears the done flag last.
     */
    public void returnDefaultState() {
        if (viewerActivity != null) {
            viewerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (m_button.getButtonProperties().getMode() != "0000000e")
                        m_button.setChecked(m_button.isChecked());//default state
                    m_button.setEnable(true);
                    if (m_button.getButtonProperties().getMode().equalsIgnoreCase("00000006")) {//local radio button
                        UIGroup m_group = viewerActivity.objectBook.lookupUIGroup(m_button.getGroupId());
                        if (m_group != null) {
                            // The current checked id is the one statusChange just set, so the new
                            // radio choice is kept rather than rolled back.
                            String checkBtnId = m_group.getCheckedBtnId();
                            if (checkBtnId.compareToIgnoreCase("") != 0)
                                m_group.refreshCheckedState(checkBtnId);//recover
                            m_group.setGroupEnable(true);
                        }
                    }
                    m_button.setAllProgDoneFlag(false);

                }
            });
        }
    }

    /**
     * Decides whether a click may proceed. It returns MSG_DISABLE when there is no ViewerActivity,
     * when the enable type is 1, or when a radio button is refused. In every other case it returns
     * MSG_ENABLE, after loading the press or release action for modes other than the three dial
     * modes listed below.
     */
    public int checkButtonStatus() {
        if (ViewerActivity.getInstance() != null) {
            // Caches the activity here; every later step that uses viewerActivity depends on this
            // assignment.
            viewerActivity = ViewerActivity.getInstance();
        } else {
            return ButtonStateMachine.MSG_DISABLE;
        }
        if (m_button.getButtonProperties().getEnableType() == 1) {//disable btn
            return ButtonStateMachine.MSG_DISABLE;
        } else if (m_button.getButtonProperties().getMode().equals("00000008")//dial button
                || m_button.getButtonProperties().getMode().equals("0000000b")
                || m_button.getButtonProperties().getMode().equals("0000000c")) {
            // Returns before the action fields are loaded, so for these modes they keep whatever
            // an earlier call stored, which is null or empty on a new instance.
            return ButtonStateMachine.MSG_ENABLE;
        } else if (m_button.getButtonProperties().getMode().equals("00000006")) {//local radio button
            UIGroup m_group = viewerActivity.objectBook.lookupUIGroup(m_button.getGroupId());
            // A radio button passes only when it is unchecked and its group is enabled. Clicking
            // the selected button, or any member while statusChange has disabled the group, is
            // refused.
            if (!m_button.isChecked() && m_group.isGroupEnable()) {

            } else {//第二次以上點選
                return ButtonStateMachine.MSG_DISABLE;
            }
        }
        Log.e("btn check", "" + m_button.isEnable() + m_button.getEnableCount());

        // With four or more run-program requests counted, the busy spinner is shown and a
        // background thread dismisses it after about one second. The method still goes on and
        // returns MSG_ENABLE, so the click is not blocked.
        if (MainApplication.getRunProgRequestCount() >= 4) {
            String warnMsg = MainApplication.getContext().getResources().getString(R.string.IDALERT_SYSTEM_BUSY);
            ViewerActivity.getInstance().mSpinner.setMessage(warnMsg);
            ViewerActivity.getInstance().mSpinner.setCanceledOnTouchOutside(false);
            ViewerActivity.getInstance().mSpinner.setCancelable(false);
            ViewerActivity.getInstance().mSpinner.show();

            new Thread(new Runnable() {
                public void run() {
                    try {
                        //sleep 1 second
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Placed in finally so the spinner is dismissed even if the sleep is
                        // interrupted.
                        if (ViewerActivity.getInstance().mSpinner != null && ViewerActivity.getInstance().mSpinner.isShowing()) {
                            ViewerActivity.getInstance().mSpinner.dismiss();
                        }
                    }
                }
            }).start();
        }
        String viewerName = viewerActivity.getCurrentViewerInfo().getViewerName();
        viewerName = viewerName.replace("_GUI", "");
        // A checked button takes its action from the release property and an unchecked one from
        // the press property; enterPwd picks the password setting by the same rule.
        if (m_button.isChecked()) {
            m_dialogData = m_button.getReleaseProperty().getDialog();
            m_messageData = m_button.getReleaseProperty().getMessage();
            m_jumpId = m_button.getReleaseProperty().getJumpPageId();
            m_jumpSubPageId = m_button.getReleaseProperty().getJumpSubPageId();
            m_jumpIFrameId = m_button.getReleaseProperty().getJumpIFrameId();
            m_scriptPath = viewerName + "_Action/Script/" + m_button.getReleaseProperty().getFileName();

        } else {
            m_dialogData = m_button.getPressProperty().getDialog();
            m_messageData = m_button.getPressProperty().getMessage();
            m_jumpId = m_button.getPressProperty().getJumpPageId();
            m_jumpSubPageId = m_button.getPressProperty().getJumpSubPageId();
            m_jumpIFrameId = m_button.getPressProperty().getJumpIFrameId();
            m_scriptPath = viewerName + "_Action/Script/" + m_button.getPressProperty().getFileName();
        }
        return ButtonStateMachine.MSG_ENABLE;
    }

    /**
     * Shows the dialog only when its showWindow value equals "1". It first hands the dialog to the
     * activity through setNewDialog, so that showDialog can start it later. Any other value, or no
     * dialog at all, gives MSG_NOTSHOW.
     */
    public int decidedDialog() {
        if (m_dialogData != null) {
            if (m_dialogData.getShowWindow().equals(String.valueOf(1))) {
                viewerActivity.setNewDialog(m_dialogData);
                return ButtonStateMachine.MSG_SHOW;
            } else {
                return ButtonStateMachine.MSG_NOTSHOW;
            }
        } else {
            return ButtonStateMachine.MSG_NOTSHOW;
        }
    }

    /**
     * Starts the dialog only if setNewDialog left one as the activity's current dialog.
     */
    public void showDialog() {
        if (viewerActivity.getCurrentDialog() != null) {
            viewerActivity.startCurrentDialog();
        }

    }

    public void dismissDialog() {
        viewerActivity.endCurrentDialog();
    }

    /**
     * Posts a spinner that cannot be cancelled, with a password-verification message; nothing here
     * dismisses it. The method returns 9 whether or not a spinner exists.
     */
    public int showWaitDialog() {
        if (ViewerActivity.getInstance().mSpinner != null) {
            ViewerActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String warnMsg = "Waiting for password verification...";
                    ViewerActivity.getInstance().mSpinner.setMessage(warnMsg);
                    ViewerActivity.getInstance().mSpinner.setCanceledOnTouchOutside(false);
                    ViewerActivity.getInstance().mSpinner.setCancelable(false);
                    ViewerActivity.getInstance().mSpinner.show();
                }
            });
        }
        return 9;
    }

    /**
     * Applies the visible state change of a click. For mode "00000006" it checks the button, saves
     * the group's current choice as the previous one for doUIRecover, and disables the group,
     * which makes checkButtonStatus refuse the other members until recovery. For mode "00000002"
     * it toggles the checked state.
     */
    public void statusChange() {
        if (m_button.getButtonProperties().getMode().equals("00000006")) {//local radio button
            viewerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_button.setChecked(true);
                    UIGroup m_group = viewerActivity.objectBook.lookupUIGroup(m_button.getGroupId());
                    if (m_group != null) {
                        String checkBtnId = m_group.getCheckedBtnId();
                        // The previous id must be read before refreshCheckedState moves the
                        // selection to this button, otherwise the old choice would be lost.
                        m_group.setPreviousCheckBtn(checkBtnId);
                        m_group.setGroupEnable(false);//disableGroup
                        m_group.refreshCheckedState(m_button.getObjId());
                    }
                }
            });
        } else if (m_button.getButtonProperties().getMode().equals("00000002")) {// status
            viewerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean check = m_button.isChecked();
                    m_button.setChecked(!check);
                }
            });
        }

        // The changes above are only posted, so this log and setClicked can run before they are
        // applied and may show the old checked state.
        Log.e("status chk", "" + m_button.isChecked());

        m_button.setClicked(true);
    }

    /**
     * Chooses the password setting from the release or press property, following the checked
     * state. If that setting is protected, it builds and shows a password dialog that cannot be
     * cancelled and stores it in the activity's passwordDialog; otherwise it sends MSG_ENABLE at
     * once. bSendCGI decides whether confirming the password runs the script.
     */
    public void enterPwd(final boolean bSendCGI) {
        if (m_button.isChecked()) {
            if (m_button.getReleaseProperty().getPwdProperty() != null
                    && m_button.getReleaseProperty().getPwdProperty().isProtect()) {
                ViewerActivity.getInstance().passwordDialog = createButtonAccessKeyDialog(
                        MainApplication.getContext().getString(R.string.IDS_ENTER_BTN_PWD)
                        , m_button, bSendCGI, 0);
                ViewerActivity.getInstance().passwordDialog.setCanceledOnTouchOutside(false);
                ViewerActivity.getInstance().passwordDialog.setCancelable(false);
                ViewerActivity.getInstance().passwordDialog.show();
            } else {
                m_button.getStateMachine().sendMessage(ButtonStateMachine.MSG_ENABLE);
            }
        } else {
            if (m_button.getPressProperty().getPwdProperty() != null
                    && m_button.getPressProperty().getPwdProperty().isProtect()) {
                ViewerActivity.getInstance().passwordDialog = createButtonAccessKeyDialog(
                        MainApplication.getContext().getString(R.string.IDS_ENTER_BTN_PWD)
                        , m_button, bSendCGI, 1);
                ViewerActivity.getInstance().passwordDialog.setCanceledOnTouchOutside(false);
                ViewerActivity.getInstance().passwordDialog.setCancelable(false);
                ViewerActivity.getInstance().passwordDialog.show();
            } else {
                m_button.getStateMachine().sendMessage(ButtonStateMachine.MSG_ENABLE);
            }
        }
    }

    /**
     * Builds the password prompt from the dialog_access_key layout. The field is limited to
     * button_access_key_length characters of letters, digits and spaces. On OK with bSendCGI set,
     * it sends MSG_WAIT_PWD_AUTH, applies statusChange, then runs the script with the typed key
     * and flag "1"; without bSendCGI it sends MSG_ENABLE. Cancel re-enables the button and sends
     * MSG_DISABLE.
     */
    private AlertDialog createButtonAccessKeyDialog(String message, final UIButton thisBtn, final boolean bSendCGI, final int buttonState) {
        AlertDialog.Builder builder   = new AlertDialog.Builder(ViewerActivity.getInstance());
        LayoutInflater      inflater  = (LayoutInflater)ViewerActivity.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View          v         = (View)inflater.inflate(R.layout.dialog_access_key, null);
        final TextView      exceedLenMsg = (TextView) v.findViewById(R.id.accessKeyOutOfRangeHint);
        final int maxLength = ViewerActivity.getInstance().getResources().getInteger(R.integer.button_access_key_length);

        StringBuffer        sbLoginMsg = new StringBuffer().append(message.toString());
        TextView            tv = (TextView) v.findViewById(R.id.accessKeyMsg);
        tv.setText(sbLoginMsg.toString());

        final EditText etAccessKey = (EditText) v.findViewById(R.id.accessKeyField);
        etAccessKey.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        etAccessKey.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The text is measured before the edit, so the hint appears once a change is
                // attempted on a field already at the limit, for example a ninth keystroke when
                // the limit is 8.
                int inputLen = s.length();
                if (inputLen >= maxLength) {
                    exceedLenMsg.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // setFilters replaces the whole filter array, so the length limit is repeated here next to
        // the character filter.
        etAccessKey.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength), new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // An empty source is a deletion, and returning it lets the deletion through.
                if(source.equals("")) return source;
                // A chunk with any other character is dropped whole; for example, pasting "ab-c"
                // inserts nothing while "ab c" is kept.
                if(source.toString().matches("[a-zA-Z0-9 ]+")){
                    return source;
                }
                return "";
            }
        }});

        builder.setView(v)
                // Add action buttons
                .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        TextView accessKeyView = (TextView)v.findViewById(R.id.accessKeyField);
                        dialog.dismiss();
                        if (bSendCGI) {
                            thisBtn.getStateMachine().sendMessage(ButtonStateMachine.MSG_WAIT_PWD_AUTH);
                            statusChange();
                            sendCGI(accessKeyView.getText().toString(), "1");
                        } else {
                            thisBtn.getStateMachine().sendMessage(ButtonStateMachine.MSG_ENABLE);
                        }
                    }
                })
                .setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // m_button and thisBtn are the same object, because enterPwd passes
                        // m_button in.
                        m_button.setEnable(true);
                        thisBtn.getStateMachine().sendMessage(ButtonStateMachine.MSG_DISABLE);
                    }
                });

        return builder.create();
    }

    /**
     * Disables the button and records the connection queue size as its enable count, then runs the
     * script at m_scriptPath. In quick-command mode it uses RunProgTCPTask with the activity's TCP
     * client, password and flag; otherwise it uses RunProgTask, which gets neither of those. Both
     * tasks receive the activity's message handler as the first of three handlers, with the other
     * two null.
     */
    public void sendCGI(String pwd, String flag) {
        m_button.setEnable(false);
        m_button.setEnableCount(viewerActivity.getConnectQ().size());
        Log.e("bsm", "sendCGI");
        if (MainApplication.isQuickCmd())
            new RunProgTCPTask(viewerActivity.tcpClient, viewerActivity.getConnectQ(), m_scriptPath, flag, m_button, pwd)
                    .execute(new Handler[]{viewerActivity.getMyMessageHandler(), null, null});
        else {
            new RunProgTask(viewerActivity.getConnectQ(), m_scriptPath, viewerActivity.objectBook)
                    .execute(new Handler[]{viewerActivity.getMyMessageHandler(), null, null});
        }
    }

    /**
     * Returns "1" when the button has no dial info, its dial id is empty or "00000000", or its
     * mode is not one of the four dial modes handled here. Otherwise it returns "", except for
     * mode "00000009", which returns the label text converted by convertIntToAsciiHexString. A
     * missing label also gives "". Label edits are posted, so the method returns before the label
     * changes.
     */
    public String dialButtonCheck() {
        if (m_button.getDialInfo() != null) {
            if (!m_button.getDialInfo().getDialID().equals("") && !m_button.getDialInfo().getDialID().equals("00000000")) {
                String mode = m_button.getButtonProperties().getMode();
                if (mode.equals("00000008")) {//number button
                    UIStatic dialStatic = viewerActivity.objectBook.lookupDialUIStatic(m_button.getDialInfo().getConnectLabelID());
                    if (dialStatic == null)
                        return "";
                    final TextView staicTextView = dialStatic.getTextView();//需要相對應的label

                    viewerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Appends only while the label is shorter than 128 characters, so a
                            // multi-character send string can go past the cap once; for example,
                            // 127 characters plus "12" gives 129.
                            if (staicTextView.getText().length() < 128) {
                                staicTextView.append(m_button.getDialInfo().getSendString());
                            }
                        }
                    });
                    return "";
                } else if (mode.equals("00000009")) {
                    UIStatic dialStatic = viewerActivity.objectBook.lookupDialUIStatic(m_button.getDialInfo().getConnectLabelID());
                    if (dialStatic == null)
                        return "";
                    final TextView staicTextView = dialStatic.getTextView();
                    return stringTransformer.convertIntToAsciiHexString(staicTextView.getText().toString());//放入sendstring
                } else if (mode.equals("0000000b")) {//backspace
                    UIStatic dialStatic = viewerActivity.objectBook.lookupDialUIStatic(m_button.getDialInfo().getConnectLabelID());
                    if (dialStatic == null)
                        return "";
                    final TextView staicTextView = dialStatic.getTextView();

                    viewerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (staicTextView.getText().length() > 0) {
                                // Drops the last character, so "1234" becomes "123"; an empty
                                // label is left as it is.
                                staicTextView.setText((staicTextView.getText().toString().substring(0, staicTextView.getText().length() - 1)));//刪除最後
                            }
                        }
                    });
                    return "";
                } else if (mode.equals("0000000c")) {//clearAll button
                    UIStatic dialStatic = viewerActivity.objectBook.lookupDialUIStatic(m_button.getDialInfo().getConnectLabelID());
                    if (dialStatic == null)
                        return "";
                    final TextView staicTextView = dialStatic.getTextView();
                    viewerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            staicTextView.setText("");//全部清除
                        }
                    });
                    return "";
                }

            }
        }
        return "1";
    }

    /**
     * Skips the jump when there is no current page or the target matches the current page id,
     * ignoring case. Inside the posted task it also skips the target "00000000".
     */
    public void jumpPage() {
        //chang page
        if (MainApplication.getCurrentPage() != null) {
            if (!MainApplication.getCurrentPage().getObjId().equalsIgnoreCase(m_jumpId)) {
                viewerActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!"00000000".equalsIgnoreCase(m_jumpId))
                            viewerActivity.jumpPage(m_jumpId);
                    }
                });
            }
        }
    }

    /**
     * Unlike jumpPage, there is no check against the current page. Only the iframe id is tested
     * for "00000000", and the sub-page id is passed on unchecked.
     */
    public void jumpSubPage() {
        viewerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!"00000000".equalsIgnoreCase(m_jumpIFrameId))
                    viewerActivity.jumpSubPage(m_jumpSubPageId, m_jumpIFrameId);
            }
        });
    }

    /**
     * Follows the same rule as decidedDialog: setNewMessage is called and MSG_SHOW returned only
     * when showWindow equals "1".
     */
    public int decidedMessageShow() {
        if (m_messageData != null) {
            if (m_messageData.getShowWindow().equals(String.valueOf(1))) {
                viewerActivity.setNewMessage(m_messageData);
                return ButtonStateMachine.MSG_SHOW;
            } else {
                return ButtonStateMachine.MSG_NOTSHOW;
            }
        } else {
            return ButtonStateMachine.MSG_NOTSHOW;
        }
    }

    /**
     * If a message is already showing, its maximum progress is set to the remaining percentage;
     * for example, current progress 40 gives a maximum of 60. Otherwise the current message is
     * started with the button's state machine. If all programs have already finished, MSG_HALTING
     * is sent so the bar ends at once.
     */
    public void showMessage() {
        //剩餘百分比從這裡帶入
        if (viewerActivity.getCurrentMessage() != null && viewerActivity.getCurrentMessage().isShowing()) {
            Log.e("showMsg 2, remain", "" + (100.0 - ViewerActivity.getInstance().getCurrentMessage().getCurrentProgress()));
            viewerActivity.getCurrentMessage().setMaxProgress(100.0 - viewerActivity.getCurrentMessage().getCurrentProgress());
        } else {
            Log.e("showMsg", "first");
            if (viewerActivity.getCurrentMessage() != null) {
                viewerActivity.startCurrentMessage(m_button.getStateMachine());
            }
        }
        if (m_button.isAllProgDoneFlag()) {
            m_button.getStateMachine().sendMessage(ButtonStateMachine.MSG_HALTING);// 已經執行完畢，顯示bar直接結束
        }
    }

    public UIButton get_mButton() {
        return m_button;
    }

    /**
     * Swaps the button without clearing the fields cached by checkButtonStatus, so that method
     * must run again before the other steps.
     */
    public void set_mButton(UIButton m_button) {
        this.m_button = m_button;
    }
}
