/*
 * Defines an exception whose message is shown to the user, plus three recovery helpers that all
 * run the same reset: clear the preferences, write an empty MODE_IDX, then start
 * ModeSelectActivity. The two dialog builders only build an AlertDialog with a warning title and
 * the exception message as its body, and the reset runs when OK is pressed. The caller must call
 * show() on the returned dialog. The toast helper runs the same reset at once, after a short toast
 * that shows a fixed string instead of the exception message.
 */
package com.obterel.vk6000.Utils.Exceptions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obterel.vk6000.Activities.ModeSelectActivity;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.R;

public class FileIntegrityException extends Exception
{
    /**
     * The message given here becomes the body text of both alert dialogs through getMessage().
     */
    public FileIntegrityException(String msg)
    {
        super(msg);
    }


    /**
     * Builds the dialog but does not show it. Preferences stay untouched until the user presses
     * OK, so a dialog that is never shown changes nothing.
     */
    public AlertDialog createBackToStartPageAlert(final Context context)
    {

        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the view takes no layout params from a root; it is then
        // handed to the builder through setView as the whole dialog content.
        View subView = inflater.inflate(R.layout.dialog_alert,null);
        TextView tittle = (TextView) subView.findViewById(R.id.alertTitle);
        String str_tittle = subView.getResources().getString(R.string.IDS_WARNING);
        tittle.setText(str_tittle);
        TextView msg = (TextView) subView.findViewById(R.id.alertMsg);

        msg.setText(this.getMessage());

        alert.setView(subView)
                .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Load default settings

                        VKPreferenceManager prefM = VKPreferenceManager.getInstance();
                        // MODE_IDX is written as an empty string after the clear. Any exception
                        // from that write is swallowed, so the jump to mode select still happens.
                        prefM.clearPreferences();
                        try
                        {
                            prefM.putPreference(VKPreferenceManager.MODE_IDX,"");
                        }catch (Exception e)
                        {
                            //should never see this!!
                        }
                        // jump to mode select
                        Intent intent = new Intent();
                        // Explicit intent aimed straight at ModeSelectActivity. The dialog is
                        // dismissed only after the activity start has been requested.
                        intent.setClass(context, ModeSelectActivity.class);
                        context.startActivity(intent);
                        dialog.dismiss();
                    }

                });

        return alert.create();

    }

    /**
     * Same dialog and reset as createBackToStartPageAlert; the only difference is that this one
     * takes an Activity instead of a plain Context.
     */
    public AlertDialog createBackToModeSelectAlert(final Activity context)
    {

        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View subView = inflater.inflate(R.layout.dialog_alert,null);
        TextView tittle = (TextView) subView.findViewById(R.id.alertTitle);
        String str_tittle = subView.getResources().getString(R.string.IDS_WARNING);
        tittle.setText(str_tittle);
        TextView msg = (TextView) subView.findViewById(R.id.alertMsg);

        msg.setText(this.getMessage());

        alert.setView(subView)
                .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Load default settings


                        VKPreferenceManager prefM = VKPreferenceManager.getInstance();
                        prefM.clearPreferences();
                        try
                        {
                            prefM.putPreference(VKPreferenceManager.MODE_IDX,"");
                        }catch (Exception e)
                        {
                            //should never see this!!
                        }

                        // jump to mode select
                        Intent intent = new Intent();
                        intent.setClass(context, ModeSelectActivity.class);
                        context.startActivity(intent);
                        dialog.dismiss();
                    }

                });

        return alert.create();

    }

    /**
     * Asks nothing of the user: the toast and the reset happen together, and nothing is returned
     * for the caller to show.
     */
    public void createBackToModeSelectToast(Context c)
    {
        // Load default settings
        Toast.makeText(c,c.getResources().getString(R.string.IDALERT_BAD_PREF),Toast.LENGTH_SHORT).show();

        VKPreferenceManager prefM = VKPreferenceManager.getInstance();
        prefM.clearPreferences();
        try
        {
            prefM.putPreference(VKPreferenceManager.MODE_IDX,"");
        }catch (Exception e)
        {
            //should never see this!!
        }
        // jump to mode select
        Intent intent = new Intent();
        intent.setClass(c, ModeSelectActivity.class);
        c.startActivity(intent);

    }
}
