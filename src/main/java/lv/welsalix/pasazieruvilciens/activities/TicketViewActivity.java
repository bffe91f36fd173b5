/*
 * Shows a purchased ticket through a PdfRendererFragment and lets the user delete the purchase.
 * onCreate adds the fragment, reads the "purchaseGuid" extra and passes it to
 * TicketUtil.setPurchaseToRead. It then wires the back and delete buttons; delete opens a yes/no
 * dialog whose yes branch calls TicketUtil.deletePurchase and finishes.
 */
package lv.welsalix.pasazieruvilciens.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import lv.welsalix.pasazieruvilciens.R;
import lv.welsalix.pasazieruvilciens.app.App;
import lv.welsalix.pasazieruvilciens.base.BaseActivity;
import lv.welsalix.pasazieruvilciens.fragment.PdfRendererFragment;
import lv.welsalix.pasazieruvilciens.util.TicketUtil;

/**
 *
 * Opens the PDF file that contains the ticket.
 */

public class TicketViewActivity extends BaseActivity {

    /**
     * Tag under which the PDF fragment is added, letting the fragment manager find it by name.
     */
    public static final String FRAGMENT_PDF_RENDERER_BASIC = "pdf_renderer_basic";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_ticket);

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second one in the container.
        if (savedInstanceState == null) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().add(R.id.container,
                    new PdfRendererFragment(), FRAGMENT_PDF_RENDERER_BASIC).commit();
        }

        final ImageView backButton = findViewById(R.id.ivBack);
        final TextView deleteButton = findViewById(R.id.tvDelete);

        final App app = (App) getApplicationContext();

        // getExtras() returns null when the intent has no extras, so this activity must be started
        // with the purchaseGuid extra.
        String purchaseGuid = getIntent().getExtras().getString("purchaseGuid");

        TicketUtil.setPurchaseToRead(purchaseGuid, app.getDatabase());

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        String purchaseGuid = getIntent().getExtras().getString("purchaseGuid");
                        TicketUtil.deletePurchase(purchaseGuid, app.getDatabase());
                        finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(TicketViewActivity.this);
        builder.setMessage(R.string.ticket_delete_all_associated_tickets_dialog).setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener);

        // Set listeners
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap builds and shows a new dialog from the same builder, which the
                // anonymous listener captures as an effectively final local.
                builder.show();
            }
        });
    }
}
