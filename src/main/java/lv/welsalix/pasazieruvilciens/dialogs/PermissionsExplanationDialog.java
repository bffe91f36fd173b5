/*
 * Builds an alert dialog that explains the storage permission. When OK is tapped, it starts the
 * system request for WRITE_EXTERNAL_STORAGE. The answer returns to the given activity with
 * MainActivity's request code, so that activity's permission callback must check for that code.
 */
package lv.welsalix.pasazieruvilciens.dialogs;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import lv.welsalix.pasazieruvilciens.R;
import lv.welsalix.pasazieruvilciens.activities.MainActivity;

/**
 * Explains why the app needs storage; OK asks for WRITE_EXTERNAL_STORAGE.
 */
public class PermissionsExplanationDialog extends AlertDialog {

    /**
     * Private, so instances come only from newInstance, which sets the title, message and button.
     */
    private PermissionsExplanationDialog(Activity activity) {
        super(activity);
    }

    public static PermissionsExplanationDialog newInstance(final Activity activity) {
        PermissionsExplanationDialog dialog = new PermissionsExplanationDialog(activity);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage(activity.getString(R.string.permission_storage_explanation));
        dialog.setButton(BUTTON_POSITIVE, activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The request is made on the activity passed in, not on the dialog, so the result
                // arrives in that activity's permission callback.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MainActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        });
        return dialog;
    }
}
