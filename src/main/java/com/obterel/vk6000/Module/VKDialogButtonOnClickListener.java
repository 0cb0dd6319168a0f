/*
 * Routes a dialog button's click to its parent button's state machine: response type 1 sends
 * message 1, type 2 sends message 2, and other types do nothing. While the background connection
 * is reconnecting, it shows the disconnect alert and sends nothing.
 */
package com.obterel.vk6000.Module;

import android.view.View;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.Model.ObjectBook.UIButton;
import com.obterel.vk6000.R;

public class VKDialogButtonOnClickListener implements View.OnClickListener{

    private UIButton mButton;
    /**
     * Owns the state machine that receives the message; mButton only supplies the response type.
     */
    private UIButton mParentButton;

    public VKDialogButtonOnClickListener(UIButton button, UIButton parentButton){

        mButton = button;
        mParentButton = parentButton;
    }

    @Override
    public void onClick(View v)
    {
        if( ViewerActivity.getInstance().isBgReconnecting() )
        {
            ViewerActivity.getInstance().showAlert( ViewerActivity.getInstance().getResources().getString(R.string.IDS_INFORMATION), ViewerActivity.getInstance().getResources().getString(R.string.IDALERT_BOX_DISCONNECT), "", false );
            return;
        }

        switch (mButton.getResponseType() )
        {
            case 1:
            {
                mParentButton.getStateMachine().sendMessage( 1 );
            }break;
            case 2:
            {
                mParentButton.getStateMachine().sendMessage( 2 );
            }break;
        }
    }

}
