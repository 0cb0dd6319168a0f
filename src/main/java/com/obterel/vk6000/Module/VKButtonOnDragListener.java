/*
 * Lets a drag over a button act like a tap: the button shows a border drawable as foreground while
 * a drag hovers over it, loses it on exit or drop, and a drop triggers the view's click handling.
 */
package com.obterel.vk6000.Module;

import android.annotation.SuppressLint;
import android.view.DragEvent;
import android.view.View;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.OperationProperties;
import com.obterel.vk6000.Model.ObjectBook.UIButton;
import com.obterel.vk6000.R;

@SuppressLint("NewApi")
public class VKButtonOnDragListener implements View.OnDragListener {
    UIButton uiButton;

    private OperationProperties pressProperties;
    private OperationProperties releaseProperties;

    public VKButtonOnDragListener(UIButton uiButton) {
        this.uiButton = uiButton;
    }
    @Override
    public boolean onDrag(View v, DragEvent event) {

        final int action = event.getAction();

        switch(action) {

            case DragEvent.ACTION_DROP:

                if(uiButton.getButton()!=null){
                    uiButton.getButton().setForeground(null);
                }
                // performClick invokes whatever OnClickListener the view has.
                v.performClick();
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                if(uiButton.getButton()!=null) {
                    // Context.getDrawable needs API level 21; the class-level NewApi suppression
                    // silences lint for this call.
                    uiButton.getButton().setForeground(MainApplication.getContext().getDrawable(R.drawable.border));
                }
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                if(uiButton.getButton()!=null) {
                    uiButton.getButton().setForeground(null);
                }
                break;
        }

        // Returning true for every action, ACTION_DRAG_STARTED included, keeps this view receiving
        // the drag's later events.
        return(true);
    }
}
