/*
 * Shows a licence dialog until the user accepts it for the current app version code. Acceptance is
 * kept in the default SharedPreferences under a key made from the app name and the version code.
 * Accepting writes that flag and closes the dialog. Declining, or pressing back, closes every
 * activity in the task and ends the process. If the flag is already set, the fragment dismisses
 * itself at once.
 */
package com.microchip.smartplug;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

public class EULA extends DialogFragment {
    private String EULA_PREFIX;
    /**
     * Set at the start of onCreateDialog. getPackageInfo reads this field, so it must be assigned
     * before that call.
     */
    private Activity mContext;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mContext = getActivity();
        AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
        PackageInfo versionInfo= getPackageInfo();

        // Acceptance is stored per app version code
        EULA_PREFIX= mContext.getString(R.string.app_name);
        // For example, if app_name is "X" and versionCode is 7, the key is "X 7". A new version
        // code gives a new key, so the dialog appears again after an upgrade.
        final String eulaKey = EULA_PREFIX + " " + versionInfo.versionCode;
        final SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean hasBeenShown= prefs.getBoolean(eulaKey, false);
        getActivity().getLayoutInflater();

        if(hasBeenShown== false){
            String title= mContext.getString(R.string.app_name) + " " + versionInfo.versionName;

            // Not being cancelable stops back and outside taps from dismissing the dialog, which
            // leaves the key listener to handle back.
            builder.setCancelable(false)
                    .setTitle(title)
                    .setMessage(mContext.getText(R.string.eula_text))
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // onKey sees both key-down and key-up, so the first back event ends
                            // the app. Returning false lets other keys get their default handling.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                mContext.finishAffinity();
                                System.exit(0);
                            }
                            return false;
                        }
                    })
                    .setPositiveButton(R.string.accept, (new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor= prefs.edit();
                            editor.putBoolean(eulaKey, true);
                            // commit writes to storage synchronously, so the flag is saved before
                            // the dialog closes.
                            editor.commit();
                            dialog.dismiss();
                            //Let the sensor decide the screen orientation
                            mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                    }))
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            mContext.finishAffinity();
                            System.exit(0);
                            //Let the sensor decide the screen orientation
                            mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                    });

            return builder.create();
        }
        else
        {
            // The flag is already set, so dismiss() is called here. A Dialog must still be
            // returned, so an empty builder dialog is created below.
            dismiss();
        }
        return builder.create();
    }

    /**
     * Returns null when the lookup throws. GET_ACTIVITIES also asks for activity data, but only
     * versionCode and versionName are read.
     */
    private PackageInfo getPackageInfo() {
        PackageInfo pi= null;

        try {
            pi= mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }

}
