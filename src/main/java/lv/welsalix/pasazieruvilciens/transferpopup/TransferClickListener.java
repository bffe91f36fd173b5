/*
 * Click handler that opens a TransferPopupWindow when the clicked view's tag holds a
 * JoinedTripTexts. The popup drops down below the nearest enclosing view whose id is llContent, or
 * below the clicked view itself when no such ancestor exists.
 */
package lv.welsalix.pasazieruvilciens.transferpopup;

import android.view.View;
import android.view.ViewGroup;

import lv.welsalix.pasazieruvilciens.R;
import lv.welsalix.pasazieruvilciens.objects.JoinedTripTexts;

public class TransferClickListener implements View.OnClickListener{

    @Override
    public void onClick(View v) {

        Object tag = v.getTag();
        // Views tagged with anything else, or with no tag, are ignored.
        if (tag instanceof JoinedTripTexts){
            JoinedTripTexts texts = (JoinedTripTexts)tag;
            TransferPopupWindow popupWindow = new TransferPopupWindow(v.getContext(), texts);
            popupWindow.setOutsideTouchable(true);
            View anchor = getAnchor(v);
            popupWindow.showAsDropDown(anchor != null ? anchor : v);

        }
    }

    // walks up the view hierarchy to the content container
    private View getAnchor(View v) {

        if (v.getId() == R.id.llContent){
            return v;
        }

        if (v.getParent() instanceof ViewGroup){
            return getAnchor((View)v.getParent());
        }

        // Reached when the parent chain ends at a parent that is not a ViewGroup.
        return null;

    }
}
