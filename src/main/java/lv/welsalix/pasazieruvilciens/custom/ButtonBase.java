package lv.welsalix.pasazieruvilciens.custom;

import android.content.Context;
import android.util.AttributeSet;

import lv.welsalix.pasazieruvilciens.custom.vector.VectorAppCompatButton;

/**
 * The button of the ticket binding dialog, inflated from fragment_ticket_binding.
 */
public class ButtonBase extends VectorAppCompatButton {

    public ButtonBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
