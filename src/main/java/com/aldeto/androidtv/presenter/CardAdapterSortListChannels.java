/*
 * Shows one row's items as square cards in a RecyclerView and lets the user reorder them with the
 * remote. The list comes from MainFragment.getRowItems when the adapter is built. Each bound
 * card's focus listener records its position in mCurrentAdapterPosition, and clicking a focused
 * card toggles a shared drag flag that also tints the card's background. moveSelectedItemRight and
 * moveSelectedItemLeft act on that recorded position through onItemMove, which reorders the local
 * list, notifies the RecyclerView and passes the same move to MainFragment.moveItem. A card must
 * have gained focus before a move, otherwise the move starts from index 0.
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
import com.aldeto.androidtv.interfaces.ItemTouchHelperAdapter;
import com.aldeto.androidtv.model.BaseModel;
import com.aldeto.androidtv.util.ImageUtils;
import com.aldeto.androidtv.util.ThemeManager;
import com.aldeto.androidtv.util.Utils;

import java.util.List;

public class CardAdapterSortListChannels extends RecyclerView.Adapter<CardAdapterSortListChannels.ViewHolder> implements ItemTouchHelperAdapter {
    private LayoutInflater mLayoutInflater;
    private List<BaseModel> mBaseModelList;
    private String mPresenterRowId;
    /**
     * Holds the holder most recently created by onCreateViewHolder and is replaced on each
     * creation.
     */
    private ViewHolder mViewHolder;
    /**
     * Set only through setSelectedItemIndex; the move methods update it to the moved item's new
     * index.
     */
    private int mLastSelectedItemIndex=0;
    private Context mContext;
    /**
     * One flag for the whole adapter, not one per card: a click on any focused card flips it, and
     * any card losing focus clears it.
     */
    private boolean mDragMode=false;
    /**
     * Index of the most recently focused card, read by both move methods.
     */
    private int mCurrentAdapterPosition=0;
    /**
     * Card size in dp before scaling; onBindViewHolder reads only mCardWidth, for both sides of
     * the square image.
     */
    private int mCardWidth = 100;
    private int mCardHeight = 100;

    public CardAdapterSortListChannels(Context context, String headerId){
        mLayoutInflater = LayoutInflater.from(context);
        mPresenterRowId = headerId;

        // headerId must be a decimal integer string, because Integer.parseInt throws
        // NumberFormatException otherwise. The returned list is kept and changed in place by
        // expandItems, removeItem and onItemMove.
        mBaseModelList=MainFragment.getInstance().getRowItems(Integer.parseInt(mPresenterRowId),true);
        mContext=context;
    }

    public int getSelectedItemIndex() {
        return mLastSelectedItemIndex;
    }

    public void setSelectedItemIndex(int selectedItemIndex) {
        this.mLastSelectedItemIndex = selectedItemIndex;
    }

    public List<BaseModel> getBaseModelList() {
        return mBaseModelList;
    }

    /**
     * Appends to the held list without notifying the RecyclerView, so new cards appear only after
     * the caller notifies the adapter.
     */
    public void expandItems(List<BaseModel> baseModelList){
        mBaseModelList.addAll(baseModelList);
    }

    /**
     * Removes by index without notifying the RecyclerView; an index outside 0..size-1 throws
     * IndexOutOfBoundsException.
     */
    public void removeItem( int position){
        mBaseModelList.remove(position);
    }

    public int getCardWidth() { return mCardWidth; }

    public void setCardWidth(int cardWidth) { this.mCardWidth = cardWidth; }

    public int getCardHeight() { return mCardHeight; }

    public void setCardHeight(int cardHeight) { this.mCardHeight = cardHeight; }

    public boolean isDragMode(){
        return mDragMode;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mLayoutInflater.inflate(R.layout.edit_list_row_list_recycler_view, parent, false);

        // Focusability and silent clicks are set only on API 26 and above; on older versions the
        // inflated layout's own attributes apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.setFocusable(true);
            v.setSoundEffectsEnabled(false);
        }

        mViewHolder = new ViewHolder(v);
        return mViewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        BaseModel baseModel = mBaseModelList.get(i);
        String localImage=baseModel.getThumbnail();
        String remoteImage=baseModel.getRemoteThumbnail();
        String preferredImage=baseModel.getPreferredImageResource();

        double scaleFactor = MainFragment.getScaleFactor();
        ImageView imageView = viewHolder.mImageView;
        double width;
        // For example, mCardWidth 100 with scale factor 1.5 gives 150 dp when Utils.isDirectToTV
        // is true, otherwise 90 × 1.5 = 135 dp. The int cast truncates, so 112.5 becomes 112.
        if(Utils.isDirectToTV()) { width = mCardWidth; }
        else { width = mCardWidth * 0.9; }
        int size= (int) (width * scaleFactor);
        // Converts dp to pixels with the display density and rounds, so 135 dp at density 2.0
        // gives 270 px, used for both height and width.
        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, mContext.getResources().getDisplayMetrics()));
        // Writes straight into the existing layout params to keep the image square.
        imageView.getLayoutParams().height = px;
        imageView.getLayoutParams().width = px;
        ImageUtils.setMainImage(localImage,remoteImage,preferredImage,baseModel,imageView,mContext,true);
        viewHolder.mTextTitle.setText(baseModel.getTitleTranslated());
        viewHolder.mTextDescription.setText(baseModel.getDescriptionTranslated());
        viewHolder.mTextDescription.setVisibility(View.VISIBLE);

        viewHolder.mImageView.setBackgroundColor(ThemeManager.getCardImageBackgroundColor());
        viewHolder.mInfoField.setBackgroundColor(ThemeManager.getCardInfoBackgroundColor());

        viewHolder.mTextTitle.setTextColor(ThemeManager.getCardTitleTextColor());
        viewHolder.mTextDescription.setTextColor(ThemeManager.getCardContentTextColor());

        // A new listener replaces the old one on every bind. The position is read when focus
        // arrives, not captured at bind time, so it stays correct after items have moved.
        viewHolder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    // The focused card grows to 112% and lifts slightly; losing focus reverses
                    // both.
                    ViewCompat.animate(viewHolder.itemView).scaleX(1.12f).scaleY(1.12f).setDuration(110).translationZ(1f).start();
                    mCurrentAdapterPosition=viewHolder.getAbsoluteAdapterPosition();
                } else {
                    ViewCompat.animate(viewHolder.itemView).scaleX(1f).scaleY(1f).setDuration(90).translationZ(0f).start();
                    viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
                    // Leaving a card ends drag mode and clears its highlight, so focus moving away
                    // cancels a pending reorder.
                    mDragMode=false;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mBaseModelList.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Removing and then inserting at toPosition shifts the others: moving index 1 to 3 in
        // [A,B,C,D] gives [A,C,D,B].
        BaseModel baseModel = mBaseModelList.get(fromPosition);
        mBaseModelList.remove(fromPosition);
        mBaseModelList.add(toPosition, baseModel);
        // notifyItemMoved lets the RecyclerView animate the card to its new slot without rebinding
        // the rest. MainFragment.moveItem then receives the model, the row id and both indices.
        notifyItemMoved(fromPosition, toPosition);
        MainFragment.moveItem(baseModel,mPresenterRowId,fromPosition,toPosition);

        // Always reports the move as accepted.
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
    }

    public void moveSelectedItemRight(){
        // Moves only while a right neighbour exists: with 5 items, position 3 moves to 4, while
        // position 4 does nothing.
        if((mCurrentAdapterPosition)< (mBaseModelList.size()-1)) {
            onItemMove(mCurrentAdapterPosition,(mCurrentAdapterPosition+1));
            // The pre-increment keeps mCurrentAdapterPosition on the moved item, so repeated
            // presses keep carrying it right.
            setSelectedItemIndex(++mCurrentAdapterPosition);
        }
    }

    public void moveSelectedItemLeft(){
        // Position 0 is the left edge, so nothing happens there.
        if(mCurrentAdapterPosition>0) {
            onItemMove(mCurrentAdapterPosition,(mCurrentAdapterPosition-1));
            setSelectedItemIndex(--mCurrentAdapterPosition);
        }
    }


    /**
     * An inner, non-static class, so its click listener can flip the adapter's mDragMode directly.
     */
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
                    // Only a focused card toggles drag mode. The background below is set from the
                    // flag either way, so a click on an unfocused card just repaints it with the
                    // current state.
                    if (v.hasFocus()) {
                        mDragMode=!mDragMode;
                    }

                    // Drag mode shows a fixed highlight colour; otherwise the background is
                    // transparent.
                    int backgroundColor=mDragMode ? Color.parseColor("#36A9FC"):Color.TRANSPARENT;
                    itemView.setBackgroundColor(backgroundColor);

                    MainFragment.getInstance().getActivity();
                }
            });
        }
    }
}
