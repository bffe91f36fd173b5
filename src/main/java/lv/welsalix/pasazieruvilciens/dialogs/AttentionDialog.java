package lv.welsalix.pasazieruvilciens.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import lv.welsalix.pasazieruvilciens.R;
import lv.welsalix.pasazieruvilciens.custom.Message;

/**
 * Shows the emergency message (DataParser gives one) with its title, text and an OK button.
 * messages must not be empty.
 */
public class AttentionDialog extends AlertDialog {

    public AttentionDialog(final Activity activity, final List<Message> messages) {
        super(activity);
        setTitle(messages.get(0).getTitle());
        setMessage(messages.get(0).getText());
        setButton(BUTTON_POSITIVE, activity.getString(R.string.ok), (DialogInterface.OnClickListener) null);
    }
}
