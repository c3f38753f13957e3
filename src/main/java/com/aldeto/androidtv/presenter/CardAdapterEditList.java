/*
 * Backs the edit list with a row's full item list from MainFragment.getRowItems with true, and
 * lets the user reorder it. Clicking a focused card toggles drag mode and tints it. While drag
 * mode is on, moveSelectedItemRight and moveSelectedItemLeft move the focused item one slot
 * through onItemMove, the same path ItemTouchHelper uses for touch drags. Each move updates the
 * list, notifies the RecyclerView and reports to MainFragment.moveItem. A card that loses focus
 * ends drag mode and clears its tint.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.aldeto.androidtv.R;
import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.interfaces.ItemTouchHelperAdapter;
import com.aldeto.androidtv.model.BaseModel;
import com.aldeto.androidtv.util.ImageUtils;

import java.util.List;

public class CardAdapterEditList
        extends RecyclerView.Adapter<CardAdapterEditList.ViewHolder>
        implements ItemTouchHelperAdapter {

    /**
     * One flag for the whole adapter, not per card: toggled by clicks on a focused card and
     * cleared whenever any card loses focus.
     */
    private boolean mDragMode = false;

    /**
     * Index of the item the D-pad moves act on; set when a card gains focus and stepped by each
     * move, starting at 0.
     */
    private int mCurrentAdapterPosition = 0;

    private int mLastSelectedItemIndex = 0;

    private int mCardWidth = 100;

    private int mCardHeight = 100;

    private LayoutInflater mLayoutInflater;

    private List<BaseModel> mBaseModelList;

    private ViewHolder mViewHolder;

    private String mPresenterRowId;

    private Context mContext;

    public CardAdapterEditList(Context context, String presenterRowId) {
        mLayoutInflater = LayoutInflater.from(context);
        this.mPresenterRowId = presenterRowId;
        mBaseModelList =
                MainFragment.getInstance().getRowItems(Integer.parseInt(presenterRowId), true);
        mContext = context;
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

    public void expandItems(List<BaseModel> baseModelList) {
        mBaseModelList.addAll(baseModelList);
    }

    public void removeItem(int index) {
        mBaseModelList.remove(index);
    }

    public void setmCardWidth(int cardWidth) {
        this.mCardWidth = cardWidth;
    }

    public void setmCardHeight(int mCardHeight) {
        this.mCardHeight = mCardHeight;
    }

    public boolean isDragMode() {
        return mDragMode;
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
            view.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Toggle drag mode and highlight the card while it is active
                            if (view.hasFocus()) {
                                mDragMode = !mDragMode;
                            }
                            // Applied on every click; when the view lacks focus the mode is
                            // unchanged and the tint just shows the current mode.
                            int backgroundColor = mDragMode ? Color.parseColor("#36A9FC") : Color.TRANSPARENT;
                            view.setBackgroundColor(backgroundColor);
                            MainFragment.getInstance().getActivity();
                        }
                    });
        }
    }

    @NonNull
    @Override
    public CardAdapterEditList.ViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent, int viewType) {
        View view =
                mLayoutInflater.inflate(R.layout.edit_list_row_list_recycler_view, parent, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setFocusable(true);
            view.setSoundEffectsEnabled(false);
        }
        mViewHolder = new CardAdapterEditList.ViewHolder(view);
        return mViewHolder;
    }

    @Override
    public void onBindViewHolder(
            @NonNull CardAdapterEditList.ViewHolder viewHolder, int position) {
        BaseModel baseModel = mBaseModelList.get(position);
        String imagePath = baseModel.getThumbnail();
        String imagePathRemote = baseModel.getRemoteThumbnail();
        ImageView imageView = viewHolder.mImageView;
        // Same dp-to-pixel step as CardAdapter, using the construction context; 100 dp at density
        // 1.5 gives 150 px per side.
        float dpValue = mCardHeight;
        float pixelValue =
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        dpValue,
                        mContext.getResources().getDisplayMetrics());
        imageView.getLayoutParams().height = Math.round(pixelValue);
        imageView.getLayoutParams().width = Math.round(pixelValue);
        boolean needsRemoteImage = true;
        if (imagePath != null) {
            needsRemoteImage =
                    !ImageUtils.setMainImage(imagePath, baseModel, imageView, mContext, true);
        }
        if (needsRemoteImage && imagePathRemote != null) {
            ImageUtils.setMainImage(imagePathRemote, baseModel, imageView, mContext, true);
        }
        viewHolder.mTextTitle.setText(baseModel.getTitleTranslated());
        viewHolder.mTextDescription.setText(baseModel.getDescriptionTranslated());
        // Forced visible on each bind so a recycled view never keeps a hidden description.
        viewHolder.mTextDescription.setVisibility(View.VISIBLE);

        viewHolder
                .itemView
                .setOnFocusChangeListener(
                        new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    ViewCompat.animate(viewHolder.itemView)
                                            .scaleX(1.12f)
                                            .scaleY(1.12f)
                                            .setDuration(110)
                                            .translationZ(1)
                                            .start();
                                    // Recorded so a later D-pad move knows which item to shift.
                                    mCurrentAdapterPosition =
                                            viewHolder.getAbsoluteAdapterPosition();
                                } else {
                                    ViewCompat.animate(viewHolder.itemView)
                                            .scaleX(1.0f)
                                            .scaleY(1.0f)
                                            .setDuration(90)
                                            .translationZ(0)
                                            .start();
                                    // Leaving a card ends drag mode, so moving focus away cannot
                                    // carry the item along.
                                    viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
                                    mDragMode = false;
                                }
                            }
                        });
    }

    @Override
    public int getItemCount() {
        return mBaseModelList.size();
    }

    @Override
    public void onItemDismiss(int position) {}

    /**
     * Removing and then inserting at the target shifts the items between; for [A, B, C], moving 0
     * to 2 gives [B, C, A]. Returning true tells ItemTouchHelper the move took place.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        BaseModel baseModel = mBaseModelList.get(fromPosition);
        mBaseModelList.remove(fromPosition);
        mBaseModelList.add(toPosition, baseModel);
        notifyItemMoved(fromPosition, toPosition);
        // MainFragment receives the original indices, matching the list change just made.
        MainFragment.moveItem(baseModel, mPresenterRowId, fromPosition, toPosition);
        return true;
    }

    /**
     * Acts only below the last index: with 4 items, positions 0 to 2 can move and 3 cannot; an
     * empty list does nothing. The increment keeps the index on the moved item so repeated presses
     * keep carrying it along.
     */
    public void moveSelectedItemRight() {
        if (mCurrentAdapterPosition < mBaseModelList.size() - 1) {
            onItemMove(mCurrentAdapterPosition, mCurrentAdapterPosition + 1);
            mCurrentAdapterPosition ++;
            setSelectedItemIndex(mCurrentAdapterPosition);
        }
    }

    /**
     * Does nothing at index 0; otherwise the decrement keeps the index on the moved item.
     */
    public void moveSelectedItemLeft() {
        if (mCurrentAdapterPosition > 0) {
            onItemMove(mCurrentAdapterPosition, mCurrentAdapterPosition - 1);
            mCurrentAdapterPosition --;
            setSelectedItemIndex(mCurrentAdapterPosition);
        }
    }

}
