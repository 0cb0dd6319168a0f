/*
 * Receives tag-discovered broadcasts and hands the tag's UID to whichever identity dialog is open.
 * For each of the two identity dialogs held in MainApplication that is showing, it sends that
 * dialog's data as a scan identification through RBSCmdHandler and then dismisses the dialog.
 */
package com.obterel.vk6000.Utils.RBSUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;

import java.lang.ref.WeakReference;

public class RFIDReceiver extends BroadcastReceiver {
    public static final String ACTION_TAG_DISCOVERED = "action.TAG_DISCOVERED";

    public static final String PROPERTY = "persist.sys.set_ct_tag_type";

    public static final String TYPE_TYPE1 = "Type1";
    public static final String TYPE_14443A = "14443A";
    public static final String TYPE_14443B = "14443B";
    public static final String TYPE_ALL = "ALL";
    public static final String TYPE_15693 = "15693";

    /**
     * A weak reference, so the receiver does not keep the activity alive; it stays null when the
     * no-argument constructor or a null activity is used.
     */
    private WeakReference<ViewerActivity> viewerActivityWeakReference;

    /**
     * The system needs a public no-argument constructor to create a receiver declared in the
     * manifest.
     */
    public RFIDReceiver() {}

    public RFIDReceiver(ViewerActivity viewerActivity) {
        if (viewerActivity != null) {
            viewerActivityWeakReference = new WeakReference<ViewerActivity>(viewerActivity);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION_TAG_DISCOVERED)) {
            // The two dialogs are checked independently, so if both are showing, the same UID is
            // sent twice, once with each dialog's data. The UID is null if the broadcast carries
            // no such extra.
            if(MainApplication.m_rbsIdentityAllDialog != null
                && MainApplication.m_rbsIdentityAllDialog.isShowing()) {
                RBSCmdHandler.sendRBSCommand(MainApplication.m_rbsIdentityAllDialog.getData(), RBSValueDefine.IDENTIFICATION_SCAN, intent.getStringExtra("UID"));
                MainApplication.m_rbsIdentityAllDialog.dismiss();
            }

            if(MainApplication.m_rbsIdentityCardDialog != null
            && MainApplication.m_rbsIdentityCardDialog.isShowing()) {
                RBSCmdHandler.sendRBSCommand(MainApplication.m_rbsIdentityCardDialog.getData(), RBSValueDefine.IDENTIFICATION_SCAN, intent.getStringExtra("UID"));
                MainApplication.m_rbsIdentityCardDialog.dismiss();
            }
        }
    }
}
