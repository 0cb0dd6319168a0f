package com.obterel.vk6000.Utils;

import android.app.AlertDialog;
import android.content.Context;

import com.obterel.vk6000.R;

/**
 * AlertDialog.Builder with the app's dialog theme (the viewer's alerts).
 */
public class VKAlertBuilder extends AlertDialog.Builder {
    public VKAlertBuilder(Context context) {
        super(context, R.style.Theme_Aten_Dialog_Alert);
    }
}
