/*
 * Shows a non-cancelable dialog that offers to bind a subscription ticket to this device. It shows
 * one of three panels (bind form, loading, not bindable), chosen in onViewCreated from the
 * ticket's binding flags. Pressing bind switches to loading and sends a request built from the
 * ticket's purchase guid, ticket id and client app id, with callbacks passed through
 * requestCallbackHandler. A successful binding marks the ticket bound in the database. A refusal
 * switches to the not-bindable panel, whose button deletes the ticket. Both of these paths click
 * the list's daily or monthly tab matching the ticket's duration type before closing.
 */
package lv.welsalix.pasazieruvilciens.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import lv.welsalix.pasazieruvilciens.R;
import lv.welsalix.pasazieruvilciens.activities.MainActivity;
import lv.welsalix.pasazieruvilciens.app.App;
import lv.welsalix.pasazieruvilciens.constants.RLinks;
import lv.welsalix.pasazieruvilciens.custom.ButtonBase;
import lv.welsalix.pasazieruvilciens.database.SubscriptionTicket;
import lv.welsalix.pasazieruvilciens.models.SubscriptionTicketModel;
import lv.welsalix.pasazieruvilciens.util.GeneralUtils;
import lv.welsalix.pasazieruvilciens.util.TicketUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketBindingFragment extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "Vilciens | " + TicketBindingFragment.class.getSimpleName();
    /**
     * A no-argument Handler uses the Looper of the thread that builds this fragment; it is passed
     * to makeTicketBindRequest and cleared in onDestroy.
     */
    private Handler requestCallbackHandler = new Handler();
    private App app;
    private SubscriptionTicket subscriptionTicket;
    /**
     * Its daily and monthly wrapper views are clicked after a binding or a deletion, so this must
     * be non-null whenever a button is pressed.
     */
    private TicketListFragment ticketListFragment;

    private View formStateBind, formStateLoading, formStateNotBindable;
    private TextView textTicketBoundState;

    /**
     * Used by the framework when it restores the dialog, e.g. after a rotation. The ticket and
     * list are not restored, so that dialog closes itself in onViewCreated.
     */
    public TicketBindingFragment() {
    }

    /**
     * Both values live only in fields, not in arguments, so only an instance built through this
     * constructor has them.
     */
    public TicketBindingFragment(TicketListFragment ticketListFragment, SubscriptionTicket subscriptionTicket) {
        this.ticketListFragment = ticketListFragment;
        this.subscriptionTicket = subscriptionTicket;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_ticket_binding, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        GeneralUtils.log(TAG, "onViewCreated");
        // Returning here also leaves the panel fields null, so no setFormInState method may run on
        // such an instance.
        if (subscriptionTicket == null) {
            dismiss();
            return;
        }

        formStateBind = view.findViewById(R.id.formStateBind);
        formStateLoading = view.findViewById(R.id.formStateLoading);
        formStateNotBindable = view.findViewById(R.id.formStateNotBindable);

        // Ticket binding form
        textTicketBoundState = view.findViewById(R.id.textTicketBoundState);
        ButtonBase buttonBind = view.findViewById(R.id.buttonBind);
        ButtonBase buttonCancel = view.findViewById(R.id.buttonCancel);

        // Ticket not bindable form (form state not bindable)
        ButtonBase buttonUnderstood = view.findViewById(R.id.buttonUnderstood);

        // Get a reference to the app for database operations
        app = (App) getActivity().getApplicationContext();

        buttonBind.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);

        buttonUnderstood.setOnClickListener(this);

        // With back and outside-touch cancellation off, the dialog closes only through the dismiss
        // calls in the button handlers and request callbacks.
        this.setCancelable(false);

        // A ticket bindable by this requester and bound to no client shows the not-bound title; a
        // bindable ticket already bound to a client shows the already-bound title. Both cases show
        // the bind form, and any other ticket shows the not-bindable panel.
        if (subscriptionTicket.getTicketIsBoundableToCurrentRequester()) {
            if (subscriptionTicket.getTicketIsNotBoundToAnyClient()) {
                textTicketBoundState.setText(getString(R.string.ticket_not_bound_at_all_title));
            } else {
                textTicketBoundState.setText(getString(R.string.ticket_already_bound_title));
            }
            setFormInStateBind();
        } else {
            setFormInStateNotBindable();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonBind:
                bindTicketToThisDevice();
                break;
            case R.id.buttonCancel:
                dismiss();
                break;
            // Deletes the ticket from the database, then clicks the daily tab for a daily ticket
            // and the monthly tab for any other duration type, and closes the dialog.
            case R.id.buttonUnderstood:
                // Find out ticket type
                int durationType = subscriptionTicket.getTicketDurationType();
                // Delete ticket
                TicketUtil.deleteSubscriptionTicket(subscriptionTicket.getTicketId(), app.getDatabase());
                // Navigate to ticket type
                if (durationType == SubscriptionTicketModel.SUBSCRIPTION_TICKET_TICKET_DURATION_TYPE_DAILY)
                    ticketListFragment.wrapperTicketTypeDaily.performClick();
                else
                    ticketListFragment.wrapperTicketTypeMonthly.performClick();
                // getActivity returns null once the fragment is detached, and then the unread tag
                // update is skipped.
                if (getActivity() != null)
                    ((MainActivity) getActivity()).updateUnreadTag();
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Passing null removes every pending callback and message, so a bind result already posted to
     * this handler does not run after the dialog is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dispose Handler
        requestCallbackHandler.removeCallbacksAndMessages(null);
        requestCallbackHandler = null;
    }

    /**
     * Each of the three setFormInState methods shows exactly one panel and hides the other two;
     * they need the views found in onViewCreated.
     */
    public void setFormInStateBind() {
        formStateBind.setVisibility(View.VISIBLE);
        formStateLoading.setVisibility(View.GONE);
        formStateNotBindable.setVisibility(View.GONE);
    }

    public void setFormInStateLoading() {
        formStateBind.setVisibility(View.GONE);
        formStateLoading.setVisibility(View.VISIBLE);
        formStateNotBindable.setVisibility(View.GONE);
    }

    public void setFormInStateNotBindable() {
        formStateBind.setVisibility(View.GONE);
        formStateLoading.setVisibility(View.GONE);
        formStateNotBindable.setVisibility(View.VISIBLE);
    }

    // try to bind ticket to this device
    private void bindTicketToThisDevice() {

        // The loading panel stays until a callback either dismisses the dialog or switches to the
        // not-bindable panel.
        setFormInStateLoading();

        GeneralUtils.RunnableWithData onBindSuccessful = new GeneralUtils.RunnableWithData() {
            @Override
            public void run() {
                try {
                    // The response is read from the inherited data field as a JSONObject; if
                    // ticket_binding_successful is missing or not a boolean, getBoolean throws
                    // JSONException and the catch below runs.
                    JSONObject response = (JSONObject) data;
                    boolean success = response.getBoolean("ticket_binding_successful");
                    // Success
                    if (success) {
                        Toast.makeText(getContext(), getString(R.string.ticket_binding_successful), Toast.LENGTH_LONG).show();
                        // Set the ticket to indicate that it is now bound
                        TicketUtil.setTicketBoundToThisDevice(subscriptionTicket.getTicketId(), app.getDatabase());
                        // Navigate to the same ticket type as this one
                        if (subscriptionTicket.getTicketDurationType() == SubscriptionTicketModel.SUBSCRIPTION_TICKET_TICKET_DURATION_TYPE_DAILY)
                            ticketListFragment.wrapperTicketTypeDaily.performClick();
                        else
                            ticketListFragment.wrapperTicketTypeMonthly.performClick();
                        // Close fragment
                        dismiss();
                    } else { // If false
                        // Server has conveyed that this ticket cannot be bound
                        Toast.makeText(getContext(), getString(R.string.ticket_binding_unsuccessful), Toast.LENGTH_LONG).show();
                        // The dialog stays open here, so the ticket is deleted only when the user
                        // presses the understood button.
                        setFormInStateNotBindable();
                        // User presses OK => this ticket is deleted
                    }
                } catch (JSONException je) {
                    // On a response without a readable result, the ticket is left unchanged in the
                    // database and the dialog closes.
                    je.printStackTrace();
                    // Server has not conveyed result
                    Toast.makeText(getContext(), getString(R.string.ticket_binding_unsuccessful), Toast.LENGTH_LONG).show();
                    dismiss();
                }
            }
        };

        // Runs when the request itself fails; the stored ticket is left unchanged and the dialog
        // closes.
        Runnable onBindFailure = new Runnable() {
            @Override
            public void run() {
                // Request failed
                Toast.makeText(getContext(), getString(R.string.ticket_binding_unsuccessful), Toast.LENGTH_LONG).show();
                dismiss();
            }
        };

        // Every parameter is appended with '&', which relies on the base URL from
        // RLinks.getBindTicket already holding a query string.
        String bindTicketUrl = RLinks.getBindTicket();
        // Append additional parameters

        bindTicketUrl += "&purchase=" + subscriptionTicket.getPurchaseGuid(); // purchase id
        bindTicketUrl += "&ticket=" + subscriptionTicket.getTicketId();
        bindTicketUrl += "&client_app_id=" + app.getSettings().getClientAppId();

        // Make request

        TicketUtil.makeTicketBindRequest(app, bindTicketUrl, requestCallbackHandler, onBindSuccessful, onBindFailure);
    }
}
