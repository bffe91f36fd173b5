/*
 * Shows one row per purchase in a RecyclerView, listing that purchase's tickets read from Realm
 * above its purchase time, and opens the purchase's PDF ticket when a row is tapped. setData
 * supplies the purchase list, onBindViewHolder fills each row and stores the purchase guid as a
 * view tag, and the holder's click handler reads that tag back to decide what to open. The Realm
 * given to the constructor is queried both while binding and on click, so it must stay open while
 * the adapter is in use.
 */
package lv.welsalix.pasazieruvilciens.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;

import java.util.List;

import lv.welsalix.pasazieruvilciens.R;
import lv.welsalix.pasazieruvilciens.activities.TicketViewActivity;
import lv.welsalix.pasazieruvilciens.database.Purchase;
import lv.welsalix.pasazieruvilciens.database.Ticket;
import lv.welsalix.pasazieruvilciens.util.TicketUtil;

public class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.TicketViewHolder> {

    static {
        // Runs once when the class loads, letting AppCompat inflate vector drawables from
        // resources, such as the ticket icon set on each line.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private Context ctx;
    private LayoutInflater inflater;
    /**
     * Null until setData is called; getItemCount reports zero in that state, so binding never
     * reads it while null.
     */
    private List<Purchase> purchaseData;
    private Animation imageAnimation;
    private Realm realm;

    public TicketAdapter(Context ctx, Realm realm) {
        this.ctx = ctx;
        this.realm = realm;
        inflater = LayoutInflater.from(ctx);

        this.imageAnimation = AnimationUtils.loadAnimation(ctx, R.anim.image_anim);
        this.imageAnimation.setAnimationListener(animationListener);
    }

    /**
     * Keeps the given list itself, not a copy, and asks for a full rebind of every visible row.
     */
    public void setData(List<Purchase> data) {
        this.purchaseData = data;
        notifyDataSetChanged();
    }

    public class TicketViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView ivViewButton;
        private ImageView ivDeleteButton;
        private TextView purchaseDatetime;
        private LinearLayout rlDestinations;
        private LinearLayout rlMainLayout;

        public TicketViewHolder(View layoutView) {
            super(layoutView);

            purchaseDatetime = layoutView.findViewById(R.id.purchaseDatetime);
            ivViewButton = layoutView.findViewById(R.id.ivViewButton);
            rlMainLayout = layoutView.findViewById(R.id.rlMainLayout);
            // Clicks are taken on the whole row layout, and onClick checks the view id so only
            // that layout opens a ticket.
            rlMainLayout.setOnClickListener(this);
            rlDestinations = layoutView.findViewById(R.id.rlDestinations);
        }

        @Override
        public void onClick(View view) {

            if (view.getId() == R.id.rlMainLayout) {

                // The tag holds the purchase guid written in onBindViewHolder, so a click uses
                // whichever purchase this holder was last bound to.
                String id = (String) ivViewButton.getTag();
                String pdfFilename = id + ".pdf";

                // From Lollipop on the ticket opens in the app; a guid "abc" gives the file name
                // "abc.pdf", and the extras also carry the count of Realm tickets with that
                // purchase guid.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent viewIntent = new Intent(ctx, TicketViewActivity.class);
                    viewIntent.putExtra("pdfFilename", pdfFilename);
                    viewIntent.putExtra("purchaseGuid", id);
                    viewIntent.putExtra("tickets_number", realm.where(Ticket.class).equalTo("purchaseGuid", id).findAll().size());

                    ctx.startActivity(viewIntent);

                } else {
                    // Older versions hand a file URI for the stored ticket to any installed app
                    // that can view PDFs.
                    Uri pdfUri = Uri.fromFile(TicketUtil.getTicketFile(ctx, id));

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(pdfUri, "application/pdf");
                    ctx.startActivity(intent);
                }
            }
        }
    }

    @Override public TicketAdapter.TicketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_purchase_ticket_type_single_use, parent, false);
        return new TicketViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TicketViewHolder holder, int position) {

        Purchase purchase = purchaseData.get(position);

        holder.ivViewButton.setTag(purchase.getGuid());
        // Holders are recycled, so ticket lines from the previously bound purchase are removed
        // before new ones are added.
        holder.rlDestinations.removeAllViewsInLayout();

        // Inserting each line at index 0 leaves the tickets in reverse query order, above the
        // purchase time added after the loop.
        for (final Ticket ticket : realm.where(Ticket.class).equalTo("purchaseGuid", purchase.getGuid()).findAll()) {
            final TextView ticketLine = new TextView(ctx);
            ticketLine.setTextAppearance(ctx, R.style.purchase_row_title);

            ticketLine.setText(ticket.getDepartureStationName() + getDirection(ticket.getTicketType()) + ticket.getArrivalStationName() + " / " + ticket.getDepartureDate());
            ticketLine.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(holder.itemView.getContext(), R.drawable.icon_ticket), null, null, null);
            ticketLine.setCompoundDrawablePadding(24);
            ticketLine.setIncludeFontPadding(false);
            ticketLine.setSelected(true); // meaning that text is running horizontally
            ticketLine.setHorizontalFadingEdgeEnabled(true);

            ticketLine.setSingleLine(true);
            // Undoes the selection above, so the line shows truncated text until the delayed task
            // selects it.
            ticketLine.setSelected(false);
            ticketLine.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            ticketLine.setMaxLines(1);

            holder.rlDestinations.addView(ticketLine, 0);

            // start the marquee after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A TextView scrolls its marquee only while selected, so this starts scrolling
                    // 3000 ms after binding, on the thread that bound the row.
                    ticketLine.setSelected(true);
                }
            }, 3000);
        }

        TextView timeWhenBought = new TextView(ctx);
        timeWhenBought.setText(ctx.getString(R.string.tickets_bought_datetime, purchase.getPurchaseDateTime()));
        holder.rlDestinations.addView(timeWhenBought);

        // addView has already given the view LinearLayout.LayoutParams, which makes this cast
        // valid; the 84 start margin is in raw pixels.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)timeWhenBought.getLayoutParams();
        params.setMarginStart(84);
        timeWhenBought.setLayoutParams(params); //causes layout update


        // Alternates backgrounds: position 0 gets from_divider_not_white, 1 white, 2
        // from_divider_not_white again.
        if (position%2==1) holder.rlMainLayout.setBackgroundResource(R.color.white);

        else holder.rlMainLayout.setBackgroundResource(R.color.from_divider_not_white);
    }



    @Override public int getItemCount() {
        return purchaseData != null ? purchaseData.size() : 0;
    }

    /**
     * Returns the same spaced em dash separator whatever ticket type is passed.
     */
    private String getDirection(String ticketType) {
        return " \u2014 ";
    }


    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

    };
}
