/*
 * Lists a row's items as cards that the user toggles between hidden and shown, with MainFragment
 * keeping the hidden state per item and row id. Binding paints theme colours and then overrides
 * them with fixed colours for items MainFragment reports as hidden. A click flips that state
 * through hideItem or unHideItem and repaints only the clicked card in place, with no RecyclerView
 * notification. The focus listener and the click handler both write the current adapter position
 * into one shared field.
 */
package com.aldeto.androidtv.presenter;

import android.content.Context;
import android.graphics.Color;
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
import com.aldeto.androidtv.model.BaseModel;
import com.aldeto.androidtv.util.ImageUtils;
import com.aldeto.androidtv.util.ThemeManager;
import com.aldeto.androidtv.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class CardAdapterHideListChannels extends RecyclerView.Adapter<CardAdapterHideListChannels.ViewHolder> {
    private List<BaseModel> mBaseModelList;
    private List<BaseModel> mHiddenBaseModelList;
    /**
     * Position of the card that last gained focus or was clicked, overwritten by both the focus
     * listener and onClick.
     */
    private int mCurrentAdapterPosition = 0;
    private int mLastSelectedItemIndex = 0;
    private int mCardWidth = 100;
    private int mCardHeight = 100;

    private LayoutInflater mLayoutInflater;
    private String mPresenterRowId;
    private Context mContext;
    private ViewHolder mViewHolder;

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

    private boolean mHiddenState = false;
    public boolean isHiddenState() {
        return mHiddenState;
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

    public CardAdapterHideListChannels(Context context, String presenterRowId){
        this.mHiddenState = false;
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mPresenterRowId = presenterRowId;
        // Loaded through the three-argument getRowItems, where the other card adapters pass only
        // the row id and false.
        mBaseModelList = MainFragment.getInstance().getRowItems(Integer.parseInt(mPresenterRowId), true, true);
        mHiddenBaseModelList = new ArrayList<BaseModel>();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final View view = mLayoutInflater.inflate(R.layout.edit_list_row_list_recycler_view, parent, false);
        // Unlike the grid adapter, the card is not made focusable in touch mode; both settings
        // apply only on API 26 and above.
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
        double zoomfactor = MainFragment.getScaleFactor();
        // Same sizing as the grid cards. For example, width 100 outside direct-to-TV gives 90 dp,
        // scale factor 1.0 keeps it at 90 dp, and at density 2.0 the square image is 180 px. The
        // display metrics come from the adapter's stored context.
        double cardSizeDp = Utils.isDirectToTV() ? mCardWidth : mCardWidth * 0.9;
        float cardSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (int)(cardSizeDp * zoomfactor), mContext.getResources().getDisplayMetrics());

        imageView.getLayoutParams().height = Math.round(cardSizePx);
        imageView.getLayoutParams().width = Math.round(cardSizePx);
        ImageUtils.setMainImage(thumbnail, remoteThumbnail, imageString, baseModel, imageView, mContext, true);

        viewHolder.mTextTitle.setText(baseModel.getTitleTranslated());
        viewHolder.mTextDescription.setText(baseModel.getDescriptionTranslated());

        // Visibility, colours and the focus listener are set again on each bind so a recycled card
        // carries nothing over from its previous item.
        viewHolder.mTextDescription.setVisibility(View.VISIBLE);
        viewHolder.mImageView.setBackgroundColor(ThemeManager.getCardImageBackgroundColor());
        viewHolder.mInfoField.setBackgroundColor(ThemeManager.getCardInfoBackgroundColor());
        viewHolder.mTextTitle.setTextColor(ThemeManager.getCardTitleTextColor());
        viewHolder.mTextDescription.setTextColor(ThemeManager.getCardContentTextColor());

        // Runs after the theme colours so that hidden items end with the fixed colours; swapping
        // the order would let the theme colours win.
        if(MainFragment.isItemHidden(baseModel, mPresenterRowId)) {
            viewHolder.mImageView.setBackgroundColor(Color.parseColor("#7f7f7f"));
            viewHolder.mInfoField.setBackgroundColor(Color.parseColor("#6f6f6f"));
        }

        // Besides the zoom animation, gaining focus records the card's position in
        // mCurrentAdapterPosition.
        viewHolder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                if (hasFocus) {
                    ViewCompat.animate(viewHolder.itemView).scaleX(1.12f).scaleY(1.12f).setDuration(110).translationZ(1).start();
                    mCurrentAdapterPosition = viewHolder.getAbsoluteAdapterPosition();
                } else {
                    ViewCompat.animate(viewHolder.itemView)  .scaleX(1.0f).scaleY(1.0f).setDuration(90).translationZ(0).start();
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
                    // The position is read at click time because the holder is recycled for
                    // different items.
                    mCurrentAdapterPosition = getAbsoluteAdapterPosition();
                    BaseModel baseModel = mBaseModelList.get(mCurrentAdapterPosition);

                    // Toggles the state. A shown item is hidden and a hidden one is restored, and
                    // each branch paints the same colours onBindViewHolder would use for the new
                    // state, so a later rebind draws the card unchanged.
                    if(!MainFragment.isItemHidden(baseModel, mPresenterRowId)) {
                        MainFragment.hideItem(baseModel, mPresenterRowId);

                        mImageView.setBackgroundColor(Color.parseColor("#7f7f7f"));
                        mInfoField.setBackgroundColor(Color.parseColor("#6f6f6f"));
                    } else {
                        MainFragment.unHideItem(baseModel, mPresenterRowId);

                        mImageView.setBackgroundColor(ThemeManager.getCardImageBackgroundColor());
                        mInfoField.setBackgroundColor(ThemeManager.getCardInfoBackgroundColor());
                    }
                }
            });
        }
    }
}
