/*
 * Binds a row's items, loaded from MainFragment.getRowItems with false, into the cards of the
 * player control list. A click either reveals the player's list row or plays the item: a Tv item
 * switches the player's channel, and a "Show All" item is replaced by the rest of the row's full
 * list. Focus changes report to PlayerFragment whether a card holds focus and scale the card up or
 * down. Both fragments are reached through their static getInstance accessors.
 */
package com.aldeto.androidtv.presenter;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.aldeto.androidtv.R;
import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.fragment.PlayerFragment;
import com.aldeto.androidtv.model.BaseModel;
import com.aldeto.androidtv.model.Tv;
import com.aldeto.androidtv.util.ImageUtils;
import com.aldeto.androidtv.util.Utils;

import java.util.List;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {

    /**
     * Updated by playItem on every play click, whatever the item type.
     */
    private int mLastSelectedItemIndex = 0;

    private int mCardWidth = 200;

    private int mCardHeight = 200;

    private LayoutInflater mLayoutInflater;

    private List<BaseModel> mBaseModelList;

    private ViewHolder mViewHolder;

    private String mPresenterRowId;

    public CardAdapter(Context context, String presenterRowId) {
        mLayoutInflater = LayoutInflater.from(context);
        this.mPresenterRowId = presenterRowId;
        // The row id must be a decimal integer string, or parseInt throws NumberFormatException.
        mBaseModelList = MainFragment.getInstance().getRowItems(Integer.parseInt(presenterRowId), false);
    }

    public int getSelectedItemIndex() {
        return mLastSelectedItemIndex;
    }

    public void setSelectedItemIndex(int lastSelectedItemIndex) {
        this.mLastSelectedItemIndex = lastSelectedItemIndex;
    }

    public List<BaseModel> getBaseModelList() {
        return mBaseModelList;
    }

    /**
     * Appends without notifying, so the caller must send the matching notify calls.
     */
    public void expandItems(List<BaseModel> baseModelList) { mBaseModelList.addAll(baseModelList); }

    public void removeItem(int index) { mBaseModelList.remove(index); }

    public void setmCardWidth(int cardWidth) {
        this.mCardWidth = cardWidth;
    }

    public void setmCardHeight(int mCardHeight) {
        this.mCardHeight = mCardHeight;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mImageView;
        TextView mTextTitle;
        TextView mTextDescription;

        public ViewHolder(View view) {
            super(view);
            mImageView = view.findViewById(R.id.imageView);
            mTextTitle = view.findViewById(R.id.textTitle);
            mTextDescription = view.findViewById(R.id.textDesc);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On a non-TV device the first click on a card only shows the list row and
                    // plays nothing; a click plays only on a TV device or once the list is
                    // visible.
                    if (!Utils.isDirectToTV(MainFragment.getInstance().getActivity()) &&
                            !PlayerFragment.getInstance().isPlayerControlTvListVisible()) {
                        PlayerFragment.getInstance().setPlayerControlTvListRowView(true);
                    }
                    else {
                        playItem(ViewHolder.this);
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public CardAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.player_control_row_list_recycler_view, parent, false);
        // Cards are made focusable and silenced here only on API 26 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setFocusable(true);
            view.setSoundEffectsEnabled(false);
        }
        mViewHolder = new CardAdapter.ViewHolder(view);
        return mViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull CardAdapter.ViewHolder viewHolder, int position) {
        BaseModel baseModel = mBaseModelList.get(position);
        String imagePath = baseModel.getThumbnail();
        String imagePathRemote = baseModel.getRemoteThumbnail();
        ImageView imageView = viewHolder.mImageView;
        Context context = imageView.getContext();
        // Height and width both come from mCardHeight, so the image is square; for example 200 dp
        // at density 2.0 gives 400 px for each side.
        float dpValue = mCardHeight;
        float pixelValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
        imageView.getLayoutParams().height = Math.round(pixelValue);
        imageView.getLayoutParams().width = Math.round(pixelValue);
        boolean needsRemoteImage = true;
        // The local thumbnail is tried first; the remote one is loaded only when there is no local
        // path or setMainImage returns false for it.
        if (imagePath != null) {
            needsRemoteImage = !ImageUtils.setMainImage (imagePath, baseModel, imageView, context, false);
        }
        if (needsRemoteImage && imagePathRemote != null) {
            ImageUtils.setMainImage (imagePathRemote, baseModel, imageView, context, false);
        }
        viewHolder.mTextTitle.setText(baseModel.getTitleTranslated());
        viewHolder.mTextDescription.setText(baseModel.getDescriptionTranslated());

        // Set on every bind, so a recycled view replaces the listener from its earlier item.
        viewHolder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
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

    private void playItem(ViewHolder viewHolder) {
        final int position = viewHolder.getAbsoluteAdapterPosition();
        BaseModel baseModel = mBaseModelList.get(position);
        PlayerFragment playerFragment = PlayerFragment.getInstance();
        if (baseModel instanceof Tv) {
            if (playerFragment != null) {
                playerFragment.setGoBackOnErr(false);
                playerFragment.switchTvPlay(String.valueOf(baseModel.getId()));
            }
        }
        else if (baseModel.getTitle().equals("Show All")) {
            final int oldPosition = viewHolder.getAbsoluteAdapterPosition();
            List<BaseModel> baseModelList = MainFragment.getInstance().getRowItems(Integer.parseInt(mPresenterRowId), true);
            List<BaseModel> remainingBaseModelList = baseModelList.subList(position, baseModelList.size());
            removeItem(oldPosition);
            expandItems(remainingBaseModelList);
            // Rebinds the slot the placeholder held, with the new size as payload, and announces
            // the items added after it.
            notifyItemChanged(oldPosition, Integer.valueOf(mBaseModelList.size()));
            // With the example numbers this announces 14 items inserted from index 6, the 15th
            // having taken the placeholder's slot at 5.
            notifyItemRangeInserted(oldPosition + 1, remainingBaseModelList.size() - 1);
            if (playerFragment != null) {
                // Keeps the player's list at the slot the placeholder held, now the first new
                // item.
                playerFragment.setPlayerControlTvListPosition(oldPosition);
            }
        }
        setSelectedItemIndex(position);
    }

}
