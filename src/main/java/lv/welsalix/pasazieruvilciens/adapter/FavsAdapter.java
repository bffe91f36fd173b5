/*
 * Shows saved favourite routes as rows of from and to names with alternating backgrounds. Tapping
 * a row hands the route id to the OnClickInterface. Tapping the row's button stores the route id
 * in idToChange and plays a shared animation. Only when that animation ends is the route found by
 * id, reported as removed, deleted through FavouritesUtil with the given Realm, and the local
 * broadcast "favs_updated_intent" sent. Because all rows share one animation and one idToChange, a
 * second tap before the first animation ends changes which route is deleted.
 */
package lv.welsalix.pasazieruvilciens.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;

import java.util.List;

import lv.welsalix.pasazieruvilciens.R;
import lv.welsalix.pasazieruvilciens.database.FavouriteRoute;
import lv.welsalix.pasazieruvilciens.util.FavouritesUtil;

public class FavsAdapter extends RecyclerView.Adapter<FavsAdapter.Viewholder> {

    private List<FavouriteRoute> favsList;
    private Context ctx;
    private LayoutInflater inflater;
    private Realm realm;
    private Animation imageAnimation;

    /**
     * Id of the route whose button was tapped last; it is read only when the animation ends.
     */
    private String idToChange;

    private OnClickInterface clickInterface;

    public FavsAdapter(Context ctx, Realm realm, OnClickInterface clickInterface) {
        this.ctx = ctx;
        this.realm = realm;
        this.clickInterface = clickInterface;
        inflater = LayoutInflater.from(ctx);
        // One Animation instance serves every row, so this single listener handles the delete for
        // whichever row started it.
        imageAnimation = AnimationUtils.loadAnimation(ctx, R.anim.image_anim);
        imageAnimation.setAnimationListener(animationListener);
    }

    /**
     * Keeps the list by reference; later position lookups and deletions search this same list.
     */
    public void setData(List<FavouriteRoute> data) {
        this.favsList = data;
        notifyDataSetChanged();
    }

    @Override
    public Viewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_favs, parent, false);
        Viewholder holder = new Viewholder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(Viewholder holder, int position) {
        FavouriteRoute item = favsList.get(position);
        holder.tvFromStation.setText(item.getFromName());
        holder.tvToStation.setText(item.getToName());

        // The route id goes in the tags so onClick can find the route without relying on the
        // holder's position.
        holder.ivFavButton.setTag(item.getId());
        holder.rlClickLayout.setTag(item.getId());

        // Applying divider between rows.
        if (position % 2 == 1) {
            holder.rlMainLayout.setBackgroundResource(R.color.white);
        } else {
            holder.rlMainLayout.setBackgroundResource(R.color.from_divider_not_white);
        }
    }

    @Override
    public int getItemCount() {
        if (favsList != null) {
            return favsList.size();
        } else {
            return 0;
        }
    }

    public class Viewholder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tvFromStation;
        private TextView tvToStation;
        private ImageView ivFavButton;

        private RelativeLayout rlMainLayout;
        private RelativeLayout rlClickLayout;

        public Viewholder(View itemView) {
            super(itemView);
            tvFromStation = itemView.findViewById(R.id.tvFromTitle);
            tvToStation = itemView.findViewById(R.id.tvToTitle);
            ivFavButton = itemView.findViewById(R.id.ivFavButton);
            ivFavButton.setOnClickListener(this);
            rlMainLayout = itemView.findViewById(R.id.rlMainLayout);
            rlClickLayout = itemView.findViewById(R.id.rlClickLayout);
            rlClickLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ivFavButton:
                    // The tag holds the String id set in onBindViewHolder.
                    idToChange = (String) v.getTag();
                    Log.d("FavsAdapter", "idTOChange: " + idToChange + " names: " + getFromTo(idToChange));
                    v.startAnimation(imageAnimation);
                    break;
                case R.id.rlClickLayout:
                    if (clickInterface != null) {
                        clickInterface.onItemClicked((String) v.getTag());
                    }
                    break;
            }
        }
    }

    // Animation listener.
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The position is taken before updateListAndDb deletes the route.
            // notifyItemRangeChanged then marks every row changed so backgrounds and tags follow
            // the new positions.
            notifyItemRemoved(getChangedPos());
            updateListAndDb();
            notifyItemRangeChanged(0, getItemCount());
            // Notify that data has been updated.
            LocalBroadcastManager.getInstance(ctx.getApplicationContext()).sendBroadcast(
                    new Intent("favs_updated_intent"));
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * A position of -1 means no route carries idToChange, and nothing is deleted.
     */
    private void updateListAndDb() {
        int pos = getChangedPos();
        Log.d("FavsAdapter", "deleting item at: " + pos);
        if (pos != -1) {
            FavouritesUtil.deleteFavourite(favsList.get(getChangedPos()), realm);
        }
    }

    /**
     * Linear search that returns the index of the first route whose id equals idToChange, or -1.
     */
    private int getChangedPos() {
        int index = -1;

        for (int x = 0; x < favsList.size(); x++) {
            if (favsList.get(x).getId().equals(idToChange)) {
                index = x;
                break;
            }
        }

        return index;
    }

    /**
     * Used only for the log line; returns " " when no route has the id.
     */
    private String getFromTo(String id) {
        for (FavouriteRoute item : favsList) {
            if (item.getId().equals(id)) {
                return item.getFromName() + " " + item.getToName();
            }
        }
        return " ";
    }

    /**
     * Receives the id of the tapped route row.
     */
    public interface OnClickInterface {
        void onItemClicked(String id);
    }
}
