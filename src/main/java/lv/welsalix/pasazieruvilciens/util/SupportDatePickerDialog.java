package lv.welsalix.pasazieruvilciens.util;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * The date picker of the results screen; month is 0-based as in Calendar.
 */
public class SupportDatePickerDialog extends DatePickerDialog {

    public SupportDatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int dayOfMonth) {
        super(context, listener, year, month, dayOfMonth);
    }
}
