/*
 * Binds one row's items, fetched from MainFragment by the numeric row id, to square grid cards
 * whose image size follows the card width and the fragment's scale factor. Each bound card gets
 * theme colours and a zoom animation on focus. A card also takes focus again if its position
 * equals the remembered selected index. Clicks go through the ViewHolder to playItem, which either
 * hands a Tv item to MainFragment or expands a "Show All" card into the rest of the row, and then
 * records the clicked position as the selected index. Long clicks pass the item to the parental
 * control handling.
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
import com.aldeto.androidtv.util.ParentalControlManager;
import com.aldeto.androidtv.util.ThemeManager;
import com.aldeto.androidtv.util.Utils;

import java.util.List;

public class CardAdapterGridView extends RecyclerView.Adapter<CardAdapterGridView.ViewHolder> {
    private List<BaseModel> mBaseModelList;
    /**
     * Position that onBindViewHolder gives focus to when it binds that card; playItem sets it to
     * the clicked position and notifyBaseModelListUpdate resets it to 0.
     */
    private int mLastSelectedItemIndex = 0;

    private LayoutInflater mLayoutInflater;
    private String mPresenterRowId;
    private Context mContext;
    /**
     * Holds only the most recently created holder, since onCreateViewHolder overwrites it on every
     * call.
     */
    private ViewHolder mViewHolder;
    /**
     * Width in dp from which onBindViewHolder derives both the image height and the image width.
     */
    private int mCardWidth = 100;
    private int mCardHeight = 100;


    /**
     * Reloads the row and replaces the list reference, then resets the selection before
     * notifyDataSetChanged so the full rebind moves focus to the first card rather than to the old
     * index.
     */
    public void notifyBaseModelListUpdate() {
        // The row id is parsed on every reload and in the constructor; a non-numeric id throws
        // NumberFormatException.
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

    /**
     * Appends to the end of the current list in place; callers must send the matching RecyclerView
     * notifications themselves.
     */
    public void expandItems(List<BaseModel> baseModels) {
        mBaseModelList.addAll(baseModels);
    }

    /**
     * Removes by index through the int overload of List.remove, again without notifying the
     * RecyclerView.
     */
    public void removeItem(int position) {
        mBaseModelList.remove(position);
    }

    public int getCardWidth() {
        return mCardWidth;
    }

    public void setCardWidth(int mCardWidth) {
        this.mCardWidth = mCardWidth;
    }

    public int getCardHeight() {
        return mCardHeight;
    }

    public void setCardHeight(int mCardHeight) {
        this.mCardHeight = mCardHeight;
    }

    public CardAdapterGridView(Context context, String presenterRowId){
        mLayoutInflater = LayoutInflater.from(context);
        mPresenterRowId = presenterRowId;
        mBaseModelList = MainFragment.getInstance().getRowItems(Integer.parseInt(mPresenterRowId), false);

        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final View view = mLayoutInflater.inflate(R.layout.grid_list_recycler_card_view, parent, false);
        // Focus and sound settings are applied only on API 26 and above; on older versions the
        // view keeps what the layout declares.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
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

        // Example: width 100 outside direct-to-TV gives 90 dp; scale factor 1.5 makes that 135 dp,
        // and at density 2.0 the image becomes 270 px square. The dp value is truncated to an int
        // before conversion, so 133.9 dp becomes 133.
        double zoomfactor = MainFragment.getScaleFactor();
        double cardSizeDp = Utils.isDirectToTV() ? mCardWidth : mCardWidth * 0.9;
        float cardSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (int)(cardSizeDp * zoomfactor), context.getResources().getDisplayMetrics());

        imageView.getLayoutParams().height = Math.round(cardSizePx);
        imageView.getLayoutParams().width = Math.round(cardSizePx);
        ImageUtils.setMainImage(thumbnail, remoteThumbnail, imageString, baseModel, imageView, mContext, true);

        viewHolder.mTextTitle.setText(baseModel.getTitleTranslated());
        viewHolder.mTextDescription.setText(baseModel.getDescriptionTranslated());

        // Colours are applied again on every bind because a recycled view keeps whatever the
        // previous item set.
        viewHolder.mImageView.setBackgroundColor(ThemeManager.getCardImageBackgroundColor());
        viewHolder.mInfoField.setBackgroundColor(ThemeManager.getCardInfoBackgroundColor());
        viewHolder.mTextTitle.setTextColor(ThemeManager.getCardTitleTextColor());
        viewHolder.mTextDescription.setTextColor(ThemeManager.getCardContentTextColor());

        // Each bind replaces the previous listener. Gaining focus scales the card by 12 percent
        // and lifts it over 110 ms, and losing focus restores it over 90 ms.
        viewHolder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                if (hasFocus) {
                    ViewCompat.animate(viewHolder.itemView).scaleX(1.12f).scaleY(1.12f).setDuration(110).translationZ(1).start();
                } else {
                    ViewCompat.animate(viewHolder.itemView)  .scaleX(1.0f).scaleY(1.0f).setDuration(90).translationZ(0).start();
                }
            }
        });

        // Restores focus to the remembered card when it is bound, for example after
        // notifyBaseModelListUpdate or a Show All expansion rebinds items.
        if(i == mLastSelectedItemIndex) {
            viewHolder.itemView.requestFocus();
        }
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

            // A click first takes focus so that the zoom and the selection follow the clicked
            // card, and only then starts the item.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!itemView.hasFocus()) {
                        itemView.requestFocus();
                    }

                    playItem(ViewHolder.this);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The position is read when the long click happens because the holder is
                    // rebound to different items over its life.
                    int position = getAbsoluteAdapterPosition();
                    BaseModel baseModel = mBaseModelList.get(position);

                    ParentalControlManager.getInstance().handleParentalControlConfig(baseModel.getId(), baseModel.getTitleTranslated(), view.getContext());

                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    return true;
                }
            });
        }
    }

    /**
     * Acts on the item at the holder's current position. Items that are neither Tv nor titled
     * "Show All" start nothing, but their position still becomes the selected index.
     */
    private void playItem(final ViewHolder viewHolder) {
        int position = viewHolder.getAbsoluteAdapterPosition();
        BaseModel baseModel = mBaseModelList.get(position);
        PlayerFragment playerFragment = PlayerFragment.getInstance();

        // "Show All" is matched on the untranslated title from getTitle, not on
        // getTitleTranslated.
        if(baseModel instanceof Tv) {
            MainFragment.getInstance().handleItemClicked(baseModel, null, mPresenterRowId);
        } else if(baseModel.getTitle().equals("Show All")) {
            // Replace the "Show All" card with the rest of the row's items
            final int adapterPosition = viewHolder.getAbsoluteAdapterPosition();
            // Example: four items plus a Show All card at position 4, with a full row of ten
            // items. subList(4, 10) yields six items. Removing position 4 leaves four, and
            // appending six gives ten. So position 4 is reported changed and positions 5 to 9
            // inserted. These notifications assume the card is the last item, because expandItems
            // appends at the end.
            List<BaseModel> baseModelList = MainFragment.getInstance().getRowItems(Integer.parseInt(mPresenterRowId), true);
            List<BaseModel> remainingBaseModelList = baseModelList.subList(position, baseModelList.size());
            removeItem(adapterPosition);
            expandItems(remainingBaseModelList);
            notifyItemChanged(adapterPosition);
            notifyItemRangeInserted(adapterPosition + 1, remainingBaseModelList.size() - 1);
        }

        // Recorded for every click, so the clicked card regains focus the next time it is bound.
        setSelectedItemIndex(position);
    }
}
