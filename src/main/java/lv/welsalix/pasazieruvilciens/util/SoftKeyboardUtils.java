package lv.welsalix.pasazieruvilciens.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class SoftKeyboardUtils {

    /**
     * A touch on the view, or on any view inside it that is not an EditText, hides the keyboard.
     * The touch is not consumed, so clicks and scrolling still work.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void setCloseSoftKeyboardListener(final Activity activity, View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(activity, v);
                    return false;
                }
            });
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setCloseSoftKeyboardListener(activity, group.getChildAt(i));
            }
        }
    }

    /**
     * Hides the keyboard of the view's window.
     */
    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
