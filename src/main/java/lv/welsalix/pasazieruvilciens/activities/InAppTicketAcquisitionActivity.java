/*
 * Lets the user paste a ticket link and download the subscription ticket it points to. A text
 * watcher enables the download button whenever the field is not empty. The button or the
 * keyboard's GO action calls parseTicketUrl, which reads the "p" and "t" query parameters, rejects
 * a ticket id already stored on the device, and otherwise calls TicketUtil.getTicketData with a
 * Handler and success and error callbacks. While the request runs, the window ignores touches and
 * a progress bar replaces the button. On success the ticket's duration type is saved as the tab to
 * preopen and the screen closes; on error the form is restored. onDestroy clears whatever is still
 * queued on the handler.
 */
package lv.welsalix.pasazieruvilciens.activities;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import lv.welsalix.pasazieruvilciens.R;
import lv.welsalix.pasazieruvilciens.app.App;
import lv.welsalix.pasazieruvilciens.base.BaseActivity;
import lv.welsalix.pasazieruvilciens.database.SubscriptionTicket;
import lv.welsalix.pasazieruvilciens.util.GeneralUtils;
import lv.welsalix.pasazieruvilciens.util.SoftKeyboardUtils;
import lv.welsalix.pasazieruvilciens.util.TicketUtil;

/**
 * ----- activity_in_app_ticket_acquisition -----
 */

public class InAppTicketAcquisitionActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "Vilciens | " + InAppTicketAcquisitionActivity.class.getSimpleName();

    // ----- UI - Activity_in_app_ticket_acquisition -----
    private View nestedScrollView;

    /**
     * The only input; its text length alone decides whether the form is valid.
     */
    private EditText editTextTicketUrl;
    private Button buttonDownloadTicket;

    /**
     * Shown only while a request is in flight, in place of the download button.
     */
    private ProgressBar progressbarForm;

    // Requests
    private Handler requestCallbackHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_in_app_ticket_acquisition);

        // ------- Init UI - Activity_in_app_ticket_acquisition -----
        View ivBack = findViewById(R.id.ivBack);
        nestedScrollView = findViewById(R.id.nestedScrollView);
        editTextTicketUrl = findViewById(R.id.editTextTicketUrl);
        buttonDownloadTicket = findViewById(R.id.buttonDownloadTicket);
        progressbarForm = findViewById(R.id.progressbarForm);

        // ----- Init listeners -----
        ivBack.setOnClickListener(this);
        buttonDownloadTicket.setOnClickListener(this);

        // - Listener
        SoftKeyboardUtils.setCloseSoftKeyboardListener(this, nestedScrollView);

        // ----- Editor response listeners -----
        /**
         * Enable / disable BUTTON - Download Ticket data by (any) input on text field
         */
        TextWatcher formFieldsWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Revalidating on every edit keeps the button's enabled state and alpha in step
                // with whether the field is empty.
                validateForm();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        editTextTicketUrl.addTextChangedListener(formFieldsWatcher);

        // If form is VALID -> execute request on ACTION + GO
        TextView.OnEditorActionListener ticketUrlEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // GO is consumed (returns true) even when the form is invalid, so nothing else
                // acts on it; other actions return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    if (validateForm()) {
                        parseTicketUrl();
                    }
                    return true;
                }
                return false;
            }
        };

        editTextTicketUrl.setOnEditorActionListener(ticketUrlEditorActionListener);

        // ----- SET DEFAULT STATES-----
        validateForm();
        setFormInStateNormal();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonDownloadTicket:
                // The button is already disabled when the field is empty, but checking again keeps
                // the click path the same as the GO path.
                if (validateForm()) {
                    parseTicketUrl();
                }
                break;
            case R.id.ivBack:
                // return back to PREVIOUS activity
                GeneralUtils.temporaryDisableWindowInteractivity(this);
                finish();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The handler exists only once a request has started, hence the null check; removing with
        // a null token drops every queued callback and message, so no success or error runnable
        // touches this activity after it is destroyed.
        if (requestCallbackHandler != null) {
            requestCallbackHandler.removeCallbacksAndMessages(null);
            requestCallbackHandler = null;
        }
    }

    // --- UI Validation ---
    private boolean validateForm() {
        // Any non-empty text counts as valid, even whitespace; the real format check happens in
        // parseTicketUrl.
        int length = editTextTicketUrl.getText().toString().length();
        boolean ok = false;

        if (length > 0) {
            ok = true;
        }

        if (ok) {
            buttonDownloadTicket.setAlpha(1f);
            buttonDownloadTicket.setEnabled(true);

            return true;
        }

        // A disabled button is also dimmed to 0.2 alpha so the state is visible.
        buttonDownloadTicket.setAlpha(0.2f);
        buttonDownloadTicket.setEnabled(false);

        return false;
    }

    // --- UI States ---
    private void setFormInStateNormal() {
        // Release touch isolation
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // Adjust UI
        buttonDownloadTicket.setVisibility(View.VISIBLE);
        progressbarForm.setVisibility(View.GONE);
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the whole window ignore touches, so every exit from a request must
     * call setFormInStateNormal. The duplicate, error and bad-link paths do this, and the success
     * path finishes the activity.
     */
    private void setFormInStateLoading() {
        // Touch isolation
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // Adjust UI
        buttonDownloadTicket.setVisibility(View.INVISIBLE);
        progressbarForm.setVisibility(View.VISIBLE);
    }

    // --- Get subscription ticket data ---
    // 1. request subscription ticket data
    // 2. If ALL is ok -> Go back to MainActivity AND Open ticket in list
    private void parseTicketUrl() {
        // Hide keyboard
        SoftKeyboardUtils.hideSoftKeyboard(this, nestedScrollView);

        // Everything that can throw on bad input sits inside this try: a non-hierarchical URI
        // makes getQueryParameter throw, and a non-numeric "t" makes parseLong throw. Both fall
        // through to the bad-link toast.
        try {
            // Variables
            final App app = (App) getApplicationContext();

            // Decode and parse url
            Uri uri = Uri.parse(editTextTicketUrl.getText().toString());

            if (uri != null) {
                String hash = uri.getQueryParameter("p");
                String ticketId = uri.getQueryParameter("t");

                if (hash != null && ticketId != null) {
                    // Loading is entered before the id is parsed, so when parsing fails, the final
                    // setFormInStateNormal below is what releases the touch block.
                    setFormInStateLoading();

                    // Verify, if ticket with ticket id already exists in app database
                    long ticketIdNumber = Long.parseLong(ticketId);
                    boolean isUniqueTicketId = true;

                    // A linear scan over every stored ticket, comparing numeric ids, so a link for
                    // a ticket already on the device is refused before any network call.
                    Iterable<SubscriptionTicket> subscriptionTickets = TicketUtil.getAllSubscriptionTickets(app.getDatabase());
                    for (SubscriptionTicket st : subscriptionTickets) {
                        if (st.getTicketId() == ticketIdNumber) {
                            isUniqueTicketId = false;
                            break;
                        }
                    }

                    // If TICKET LINK IS NOT UNIQUE - warn user. Otherwise - continue
                    if (!isUniqueTicketId) {
                        Toast.makeText(getApplicationContext(), getString(R.string.ticket_already_exists_in_this_device), Toast.LENGTH_LONG).show();
                        setFormInStateNormal();
                    } else {
                        // Success callback
                        GeneralUtils.RunnableWithData runnableDataRequestSuccessCallback = new GeneralUtils.RunnableWithData() {
                            @Override
                            public void run() {
                                // Ticket data request successful
                                SubscriptionTicket ticketData = (SubscriptionTicket) data;

                                // Open new ticket in list
                                int durationType = ticketData.getTicketDurationType();

                                // The duration type is saved as a string setting, which records
                                // which ticket tab should open first.
                                app.getSettings().setPreopenSubscriptionTicketTab(String.valueOf(durationType));

                                Toast.makeText(getApplicationContext(), getString(R.string.ticket_download_successful), Toast.LENGTH_LONG).show();

                                // Closing returns to the previous screen; the form is not reset
                                // because the activity goes away.
                                finish();
                            }
                        };

                        // Error callback
                        Runnable runnableDataRequestErrorCallback = new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getString(R.string.ticket_download_failed_etc), Toast.LENGTH_LONG).show();

                                // Restores the button and releases the touch block so the user can
                                // edit the link and retry.
                                setFormInStateNormal();
                            }
                        };

                        // Request
                        requestCallbackHandler = new Handler();
                        // A new Handler is created on the UI thread, so it uses the main looper
                        // and anything posted to it runs there. The raw "t" string, not the parsed
                        // number, goes to the request.
                        TicketUtil.getTicketData(app, hash, ticketId, false, requestCallbackHandler, runnableDataRequestSuccessCallback, runnableDataRequestErrorCallback);
                    }

                    // Returning here skips the bad-link toast for both the duplicate and the
                    // request paths.
                    return;
                }
            }
        } catch (Exception e) {
            // Parse and lookup errors are logged and then handled like a malformed link.
            GeneralUtils.log(TAG, e);
        }

        // Reached when "p" or "t" is missing or an exception was caught; the form is returned to
        // normal so the user can correct the link.
        Toast.makeText(getApplicationContext(), getString(R.string.bad_link_format), Toast.LENGTH_SHORT).show();

        setFormInStateNormal();
    }
}
