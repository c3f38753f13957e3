/*
 * Shows a row's channel items as small cards in the player's control list and switches playback
 * when one is chosen. Every focus change is reported to PlayerFragment through
 * setPlayerControlTvListRowView, and a click either reveals that list or calls playItem. playItem
 * switches playback to a Tv item by id or expands a Show All card into the rest of the row,
 * telling PlayerFragment the new list position. It then records the clicked position as the
 * selected index.
 */
package com.aldeto.androidtv.presenter;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.aldeto.androidtv.R;
import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.fragment.PlayerFragment;
import com.aldeto.androidtv.model.BaseModel;
import com.aldeto.androidtv.model.Tv;
import com.aldeto.androidtv.util.ImageUtils;
import com.aldeto.androidtv.util.ThemeManager;
import com.aldeto.androidtv.util.Utils;

import java.util.List;

public class CardAdapterPlayerList extends RecyclerView.Adapter<CardAdapterPlayerList.ViewHolder> {
    private List<BaseModel> mBaseModelList;
    /**
     * Written by playItem, reset by notifyBaseModelListUpdate and read through
     * getSelectedItemIndex; binding here does not use it to request focus.
     */
    private int mLastSelectedItemIndex = 0;
    /**
     * Card size in dp, default 90; onBindViewHolder turns mCardWidth alone into both image
     * dimensions.
     */
    private int mCardWidth = 90;
    private int mCardHeight = 90;

    private LayoutInflater mLayoutInflater;
    private String mPresenterRowId;
    private Context mContext;
    private ViewHolder mViewHolder;

    /**
     * Reloads the row and resets the selection to 0 before the full rebind.
     */
    public void notifyBaseModelListUpdate() {
        mBaseModelList = MainFragment.getInstance().getRowItems(Integer.parseInt(mPresenterRowId), false);

        setSelectedItemIndex(0);
        notifyDataSetChanged();
    }
    public int getSelectedItemIndex() {
        return mLastSelectedItemIndex;
    }

    public void setSelectedItemIndex(int selectedItemIndex) {
        mLastSelectedItemIndex = selectedItemIndex;
    }

    public List<BaseModel> getBaseModelList() {
        return mBaseModelList;
    }

    public void expandItems(List<BaseModel> baseModels) {
        mBaseModelList.addAll(baseModels);
    }

    public void removeItem(int position) {
        mBaseModelList.remove(position);
    }

    /**
     * Affects only cards bound after the call; cards already on screen keep their size until they
     * are rebound.
     */
    public void setmCardWidth(int mCardWidth) {
        this.mCardWidth = mCardWidth;
    }

    public void setmCardHeight(int mCardHeight) {
        this.mCardHeight = mCardHeight;
    }

    public CardAdapterPlayerList(Context context, String presenterRowId){
        mLayoutInflater = LayoutInflater.from(context);
        mPresenterRowId = presenterRowId;
        mBaseModelList = MainFragment.getInstance().getRowItems(Integer.parseInt(mPresenterRowId), false);

        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final View view = mLayoutInflater.inflate(R.layout.player_control_row_list_recycler_card_view, parent, false);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setFocusable(true);
            view.setSoundEffectsEnabled(false);
        }
        mViewHolder = new ViewHolder(view);

        return mViewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {
        BaseModel baseModel = mBaseModelList.get(i);
        String thumbnail = baseModel.getThumbnail();
        String remoteThumbnail = baseModel.getRemoteThumbnail();
        String imageString = baseModel.getPreferredImageResource();

        ImageView imageView = viewHolder.mImageView;
        Context context = imageView.getContext();

        // No scale factor or direct-to-TV reduction applies here. For example, 90 dp at density
        // 2.0 gives 180 px for both height and width.
        float cardSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mCardWidth, mContext.getResources().getDisplayMetrics());
        imageView.getLayoutParams().height = Math.round(cardSizePx);
        imageView.getLayoutParams().width = Math.round(cardSizePx);

        // Uses the image view's own context rather than mContext, and passes false where the other
        // adapters pass true.
        ImageUtils.setMainImage(thumbnail, remoteThumbnail, imageString, baseModel, imageView, context, false);

        viewHolder.mTextTitle.setText(baseModel.getTitleTranslated());
        viewHolder.mImageView.setBackgroundColor(ThemeManager.getCardImageBackgroundColor());
        viewHolder.mInfoField.setBackgroundColor(ThemeManager.getCardInfoBackgroundColor());
        viewHolder.mTextTitle.setTextColor(ThemeManager.getCardTitleTextColor());

        viewHolder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                // Called on both gain and loss of focus, before the animation starts, so
                // PlayerFragment hears of every change.
                PlayerFragment.getInstance().setPlayerControlTvListRowView(hasFocus);

                if (hasFocus) {
                    ViewCompat.animate(viewHolder.itemView).scaleX(1.12f).scaleY(1.12f).setDuration(110).translationZ(1).start();
                } else {
                    ViewCompat.animate(viewHolder.itemView).scaleX(1.0f).scaleY(1.0f).setDuration(90).translationZ(0).start();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mBaseModelList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mImageView;
        TextView mTextTitle;
        TextView mTextDescription;
        LinearLayout mInfoField;

        public ViewHolder(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.imageView);
            mTextTitle = itemView.findViewById(R.id.textTitle);
            mTextDescription = itemView.findViewById(R.id.textDesc);
            mInfoField = itemView.findViewById(R.id.info_field);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside direct-to-TV mode, the first click only reveals the channel list
                    if (!Utils.isDirectToTV(MainFragment.getInstance().getActivity()) && !PlayerFragment.getInstance().isPlayerControlTvListVisible()) {
                        PlayerFragment.getInstance().setPlayerControlTvListRowView(true);
                    } else {
                        playItem(ViewHolder.this);
                    }
                }
            });
        }
    }

    /**
     * Unlike the grid adapter, a Tv item is switched in the running player rather than routed
     * through MainFragment.
     */
    private void playItem(final ViewHolder viewHolder) {
        int position = viewHolder.getAbsoluteAdapterPosition();
        BaseModel baseModel = mBaseModelList.get(position);
        PlayerFragment playerFragment = PlayerFragment.getInstance();

        if(baseModel instanceof Tv) {
            // Both player calls are skipped when PlayerFragment.getInstance() returns null; the
            // selection is still recorded at the end.
            if(playerFragment != null) {
                // Set before switchTvPlay so the flag is already in place when the switch starts.
                playerFragment.setGoBackOnErr(false);
                playerFragment.switchTvPlay(String.valueOf(baseModel.getId()));
            }
        } else if(baseModel.getTitle().equals("Show All")) {
            // Replace the "Show All" card with the rest of the row's items
            final int adapterPosition = viewHolder.getAbsoluteAdapterPosition();
            // Example: three channels plus Show All at position 3, with eight items in the full
            // row. subList(3, 8) gives five items. After removing position 3 and appending them,
            // the list holds eight, so position 3 is reported changed and 4 to 7 inserted. This
            // relies on the card being the last item.
            List<BaseModel> baseModelList = MainFragment.getInstance().getRowItems(Integer.parseInt(mPresenterRowId), true);
            List<BaseModel> remainingBaseModelList = baseModelList.subList(position, baseModelList.size());
            removeItem(adapterPosition);
            expandItems(remainingBaseModelList);
            notifyItemChanged(adapterPosition);
            notifyItemRangeInserted(adapterPosition + 1, remainingBaseModelList.size() - 1);

            // Moves the player's list to the slot the Show All card held, which now shows the
            // first appended item.
            if(playerFragment != null)
                playerFragment.setPlayerControlTvListPosition(adapterPosition);
        }

        // Recorded for every click, whether or not a player instance exists.
        setSelectedItemIndex(position);
    }
}
