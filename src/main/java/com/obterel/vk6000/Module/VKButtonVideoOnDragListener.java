/*
 * Marks the view this listener is attached to with the border drawable while a drag hovers over
 * it, and turns a drop into a click on that view. The drag data, such as the object id set by the
 * touch listeners, is not read here, so any drop triggers the click.
 */
package com.obterel.vk6000.Module;

import android.view.DragEvent;
import android.view.View;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.OperationProperties;
import com.obterel.vk6000.Model.ObjectBook.UIButtonVideo;
import com.obterel.vk6000.R;

public class VKButtonVideoOnDragListener implements View.OnDragListener {
    UIButtonVideo buttonVideo;
    private OperationProperties pressProperties;
    private OperationProperties releaseProperties;

    public VKButtonVideoOnDragListener(UIButtonVideo btn){
        this.buttonVideo = btn;
    }


    @Override
    public boolean onDrag(View v, DragEvent event) {
        // Handles each of the expected events
        switch (event.getAction()) {
            // Returning true here is what lets the view receive the later enter, exit and drop
            // events of this drag.
            case DragEvent.ACTION_DRAG_STARTED:

                return true;

            case DragEvent.ACTION_DRAG_ENTERED:

                // With no button view the highlight is skipped, but the event is still accepted.
                if(buttonVideo.getButton() != null)
                buttonVideo.getButton().setForeground(MainApplication.getContext().getDrawable(R.drawable.border));

                return true;

            case DragEvent.ACTION_DRAG_EXITED:
                if(buttonVideo.getButton() != null)
                buttonVideo.getButton().setForeground(null);

                return true;

            case DragEvent.ACTION_DROP:

                // The border is removed before the click, so a drop does not leave the highlight
                // behind.
                if(buttonVideo.getButton() != null)
                buttonVideo.getButton().setForeground(null);
                v.performClick();
                return true;

            default:
                break;

        }

        return true;
    }
}
