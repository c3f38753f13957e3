/*
 * Leanback presenter that builds CustomImageCardView2 cards and, while creating each one, sets the
 * horizontal spacing of the row's grid from the scale factor and the theme margin. Binding looks
 * up the card's image, title, description and info area by id, and sizes the image as a square
 * from mCardHeight and the scale factor. It then loads the image with ImageUtils.setMainImage,
 * applies ThemeManager colours and installs a long-press handler. A long press on a model whose
 * type is "recording" opens the recordings dialog; any other model goes to ParentalControlManager
 * with its id and title.
 */
package com.aldeto.androidtv.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.Presenter;

import com.aldeto.androidtv.R;
import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.model.BaseModel;
import com.aldeto.androidtv.util.AlertDialogUtils;
import com.aldeto.androidtv.util.ImageUtils;
import com.aldeto.androidtv.util.ParentalControlManager;
import com.aldeto.androidtv.util.ThemeManager;
import com.aldeto.androidtv.util.Utils;

public class CardPresenter2 extends Presenter {

    private int mCardWidth = 100;
    private int mCardHeight = 100;
    /**
     * Static, shared by all instances and overwritten on every bind.
     */
    private static Context mContext;
    /**
     * Card bound most recently.
     */
    private CustomImageCardView2 mView = null;
    /**
     * Card created most recently by onCreateViewHolder.
     */
    CustomImageCardView2 mCardView;
    private boolean mEnableBadge = false;
    private boolean mDisplayCountry=false;
    public boolean mFreezeTouch=false;

    public void setmCardWidth(int cardWidth) {
        this.mCardWidth = cardWidth;
    }
    public void setmCardHeight(int cardHeight){
        this.mCardHeight = cardHeight;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {

        Context context = parent.getContext();
        // parent must contain a HorizontalGridView with id row_content. Otherwise findViewById
        // returns null and the call on the next line throws NullPointerException.
        HorizontalGridView horizontalGridView = parent.findViewById(R.id.row_content);
        // For example, scale factor 1.0 and a theme margin of 2 give 6.4 dp, which
        // Utils.convertDpToPixel converts. The spacing is reset each time a card is created.
        double modifiedMargin= MainFragment.getScaleFactor() * 8.4;
        horizontalGridView.setHorizontalSpacing(Utils.convertDpToPixel(modifiedMargin - ThemeManager.getPresenterCardViewMargin()));
        mCardView = new CustomImageCardView2(context);
        CustomImageCardView2 cardView = mCardView;
        cardView.setCardType(BaseCardView.CARD_TYPE_INFO_UNDER);
        cardView.setInfoVisibility(BaseCardView.CARD_REGION_VISIBLE_ALWAYS);
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setBackgroundColor(ThemeManager.getCardImageBackgroundColor());
        cardView.setSoundEffectsEnabled(false);

        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        mView = (CustomImageCardView2) viewHolder.view;
        mContext=mView.getContext();
        BaseModel baseModel = (BaseModel) item;
        String countryCode= baseModel.getCountryCode();

        String localImage=baseModel.getThumbnail();
        String remoteImage=baseModel.getRemoteThumbnail();
        String preferredImage=baseModel.getPreferredImageResource();
        String placeHolder=baseModel.getThumbnailPlaceHolder();

        // The views are found by id on every bind rather than cached in the holder.
        ImageView imageView=mView.findViewById(R.id.imageView);
        Context context=imageView.getContext();
        double scaleFactor = MainFragment.getScaleFactor();
        double width;
        // The square side comes from mCardHeight: 100 with scale 1.5 gives 150 dp when
        // Utils.isDirectToTV is true, otherwise 90 × 1.5 = 135 dp, truncated to an int.
        if(Utils.isDirectToTV()) { width = mCardHeight;}
        else {width = mCardHeight * 0.9;}
        int size= (int) (width * scaleFactor);
        // Rounded dp-to-pixel conversion, so 135 dp at density 2.0 gives 270 px for both sides.
        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, context.getResources().getDisplayMetrics()));
        imageView.getLayoutParams().height = px;
        imageView.getLayoutParams().width = px;
        ImageUtils.setMainImage(localImage,remoteImage,preferredImage,baseModel,imageView,mContext,true);

        TextView textTitle =mView.findViewById(R.id.textTitle);
        TextView textDesc = mView.findViewById(R.id.textDesc);
        LinearLayout infoField =mView.findViewById(R.id.info_field);

        textTitle.setText(baseModel.getTitleTranslated());
        String baseContent=baseModel.getDescriptionTranslated();
        // Appends the flag only when display is on and the country code is non-null; otherwise the
        // description is used as is.
        String modifiedContent=mDisplayCountry && countryCode!=null ? (baseContent+"  "+ Utils.getFlagEmoji(countryCode)):baseContent;

        textDesc.setText(modifiedContent);

        // The root stays transparent, so only the image and the info area show theme colours.
        mView.setBackgroundColor(Color.TRANSPARENT);
        imageView.setBackgroundColor(ThemeManager.getCardImageBackgroundColor());
        infoField.setBackgroundColor(ThemeManager.getCardInfoBackgroundColor());

        textTitle.setTextColor(ThemeManager.getCardTitleTextColor());
        textDesc.setTextColor(ThemeManager.getCardContentTextColor());

        // Replaced on each bind, so the handler always uses the currently bound model.
        mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // A null type falls through to the parental control branch.
                if(baseModel.getType()!=null && baseModel.getType().equals("recording")){
                    AlertDialogUtils.handleRecordingsLongClick(baseModel,v.getContext());
                }
                else {
                    ParentalControlManager.getInstance().handleParentalControlConfig(baseModel.getId(), baseModel.getTitleTranslated(), v.getContext());
                }

                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

    public void setEnableBadge(boolean enableBadge) {
        this.mEnableBadge = enableBadge;
    }

    public void setDisplayCountry(boolean state) {
        mDisplayCountry = state;
    }

    /**
     * True when MainFragment has no activity; otherwise whether the leanback feature is present.
     */
    private boolean isDirectToTV() {
        Activity activity=MainFragment.getInstance().getActivity();
        if (activity != null) {
            PackageManager packageManager = activity.getPackageManager()   ;
            return packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        } else {
            return true;
        }
    }
}
