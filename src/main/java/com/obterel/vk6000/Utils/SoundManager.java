package com.obterel.vk6000.Utils;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

import com.obterel.vk6000.Utils.RBSUtils.RBSValueDefine;

/**
 * The app's two sounds: a short beep for a button press and an alert tone for room booking
 * messages. Callers check the sound preferences first.
 */
public class SoundManager {
    private static final String TAG = "SoundManager";
    private static ToneGenerator toneGenerator;

    public static synchronized void playAudio(int idx) {
        try {
            if (toneGenerator == null)
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            if (idx == RBSValueDefine.SOUND_BTN_IDX)
                toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 100);
            else if (idx == RBSValueDefine.SOUND_RBS_IDX)
                toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 600);
        } catch (RuntimeException e) {
            // No audio output available
            Log.e(TAG, "playAudio " + idx, e);
        }
    }
}
