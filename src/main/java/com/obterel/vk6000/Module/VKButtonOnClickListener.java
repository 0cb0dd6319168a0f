/*
 * Handles taps on one UIButton: reads the demo-mode and button-sound preferences, plays the click
 * sound when enabled, then starts a fresh state machine for the button and sends it a click
 * message, choosing DemoStateMachine in demo mode and ButtonStateMachine otherwise. The static
 * helpers switch clickability on or off for a whole view tree.
 */
package com.obterel.vk6000.Module;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.UIButton;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;
import com.obterel.vk6000.Utils.RBSUtils.RBSValueDefine;
import com.obterel.vk6000.Utils.SoundManager;

public class VKButtonOnClickListener implements View.OnClickListener {

    private UIButton mButton;

    public VKButtonOnClickListener(UIButton mButton) {
        this.mButton = mButton;
    }


    @Override
    public void onClick(View v) {

        VKPreferenceManager preferenceManager = VKPreferenceManager.getInstance();
        boolean isEnableSound = false;
        boolean isDemo = false;
        try {
            String isDemoStr = preferenceManager.getPreference(VKPreferenceManager.DEMO_MODE_IDX);
            // Boolean.valueOf yields true only for "true" in any letter case, so an empty or any
            // other value means false.
            isDemo = isDemoStr == "" ? false : Boolean.valueOf(isDemoStr);
            String isEnableSoundStr = preferenceManager.getPreference(VKPreferenceManager.BUTTON_SOUND_IDX);
            if(isEnableSoundStr != "") {
                isEnableSound = Boolean.valueOf(isEnableSoundStr);
            }
        } catch (FileIntegrityException e) {
            // On an integrity failure sound stays off, while isDemo keeps its value: false if the
            // first read threw, the parsed value if only the second did.
            isEnableSound = false;
        }

        //sound
        if(isEnableSound) {
            SoundManager.playAudio(RBSValueDefine.SOUND_BTN_IDX);
        }

        // Logs at error level on every click.
        Log.e("click","click");
        // Demo mode, global or from preferences, selects DemoStateMachine. An existing machine of
        // the other type is simply replaced.
        if(!MainApplication.isDemo() && !isDemo) {
            // A machine of the expected type that is not in its default state turns the click into
            // a no-op; otherwise a new machine, built with the button's object id, replaces it and
            // receives MSG_CLICK.
            if (mButton.getStateMachine() instanceof ButtonStateMachine) {
                ButtonStateMachine buttonStateMachine = (ButtonStateMachine) mButton.getStateMachine();
                if (!buttonStateMachine.isDefaultState()) {
                    return;
                }
            }
            mButton.setStateMachine(null);
            mButton.setStateMachine(new ButtonStateMachine(mButton.getObjId(), mButton));
            mButton.getStateMachine().sendMessage(ButtonStateMachine.MSG_CLICK);
        } else {
            if (mButton.getStateMachine() instanceof DemoStateMachine) {
                DemoStateMachine buttonStateMachine = (DemoStateMachine) mButton.getStateMachine();
                if (!buttonStateMachine.isDefaultState()) {
                    return;
                }
            }
            mButton.setStateMachine(null);
            mButton.setStateMachine(new DemoStateMachine(mButton.getObjId(), mButton));
            mButton.getStateMachine().sendMessage(DemoStateMachine.MSG_CLICK);
        }
    }

    /**
     * Depth-first over the tree: the view and every descendant become unclickable; a null view is
     * ignored.
     */
    public static void setUnclickable(View v){
        if(v == null) {
            return;
        }

        v.setClickable(false);
        if(v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setUnclickable(vg.getChildAt(i));
            }
        }
    }

    /**
     * Mirror of setUnclickable, making the view and all its descendants clickable.
     */
    public static void setClickable(View v){
        if(v == null) {
            return;
        }

        v.setClickable(true);
        if(v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setClickable(vg.getChildAt(i));
            }
        }
    }
}
