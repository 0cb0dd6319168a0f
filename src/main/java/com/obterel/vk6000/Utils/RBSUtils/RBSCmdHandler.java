/*
 * Sends an RBS action to the server by building an UpdateRBSStatusTask from ViewerActivity's
 * connection and viewer id, the fields of the action data, the identification type and the PIN;
 * results come back to ViewerActivity's message handler.
 */
package com.obterel.vk6000.Utils.RBSUtils;

import android.os.Handler;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.Task.UpdateRBSStatusTask;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.RBSActionData;

public class RBSCmdHandler
{
    public static void sendRBSCommand(RBSActionData data, int type, String pinCode) {
        // A dialog that never got setData passes null here, and then nothing is sent.
        if (data == null) {
            return;
        }
        new UpdateRBSStatusTask(ViewerActivity.getInstance().tcpClient, ViewerActivity.getInstance().getConnectQ(),
                ViewerActivity.getInstance().objectBook.getViewerId(),
                data.getActionType(), data.getDuration(),
                data.getCmsIndex(), data.getRoomId(),
                data.getMeetingId(), type, pinCode
        ).execute(new Handler[]{ViewerActivity.getInstance().getMyMessageHandler(), null, null});

    }
}
