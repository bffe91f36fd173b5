/*
 * Full-width, content-height popup that shows a transfer note in the app's current language and
 * dismisses itself when its close button is tapped, since the window is that button's click
 * listener.
 */
package lv.welsalix.pasazieruvilciens.transferpopup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import lv.welsalix.pasazieruvilciens.R;
import lv.welsalix.pasazieruvilciens.app.App;
import lv.welsalix.pasazieruvilciens.objects.JoinedTripTexts;

public class TransferPopupWindow extends PopupWindow implements View.OnClickListener{

    public TransferPopupWindow(Context context, JoinedTripTexts trip_texts) {
        super(View.inflate(context, R.layout.popup_transfer, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        View contentV = getContentView();
        contentV.findViewById(R.id.ibTransferPopupClose).setOnClickListener(this);

        // The language comes from settings held by the App application object, so the context must
        // belong to that application or this cast fails; the matching entry of the texts is what
        // gets shown.
        String lang = ((App)context.getApplicationContext()).getSettings().getLanguage();
        String text_to_use = trip_texts.getText().get(lang);
        TextView textView = contentV.findViewById(R.id.tvTransferInfoText);
        textView.setText(text_to_use);

    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
