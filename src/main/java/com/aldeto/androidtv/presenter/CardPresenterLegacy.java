/*
 * Leanback card presenter for CustomImageCardView that sets up info-under cards in ThemeManager
 * colours. Binding loads the image through ImageUtils.setMainImage and sets the title and
 * description with an optional flag suffix. It also scales the image to a square from mCardWidth,
 * adds a star badge for favourites when badges are enabled and installs a long-press handler.
 * Long-pressing a "recording" model opens the recordings dialog; any other model goes to
 * ParentalControlManager with its id and title.
 */
package com.aldeto.androidtv.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.Presenter;

import com.aldeto.androidtv.R;
import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.model.BaseModel;
import com.aldeto.androidtv.util.AlertDialogUtils;
import com.aldeto.androidtv.util.ImageUtils;
import com.aldeto.androidtv.util.ParentalControlManager;
import com.aldeto.androidtv.util.ThemeManager;
import com.aldeto.androidtv.util.Utils;

public class CardPresenterLegacy extends Presenter {

    private int mCardWidth = 100;
    private int mCardHeight = 100;
    /**
     * The context of the last bound card's view.
     */
    private Context mContext;
    /**
     * Card bound most recently.
     */
    private  CustomImageCardView mView = null;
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
        CustomImageCardView cardView = new CustomImageCardView(context);
        cardView.setCardType(BaseCardView.CARD_TYPE_INFO_UNDER);
        cardView.setInfoVisibility(BaseCardView.CARD_REGION_VISIBLE_ALWAYS);
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        // Replaced by the theme background a few lines below.
        cardView.setBackgroundColor(Color.WHITE);

        TextView titleTextView = cardView.findViewById(R.id.title_text);
        TextView contentTextView = cardView.findViewById(R.id.content_text);

        cardView.setBackgroundColor(ThemeManager.getCardImageBackgroundColor());
        cardView.setInfoAreaBackgroundColor(ThemeManager.getCardInfoBackgroundColor());
        titleTextView.setTextColor(ThemeManager.getCardTitleTextColor());
        contentTextView.setTextColor(ThemeManager.getCardContentTextColor());
        cardView.setSoundEffectsEnabled(false);

        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        mView = (CustomImageCardView) viewHolder.view;
        mContext=mView.getContext();
        BaseModel baseModel = (BaseModel) item;
        String countryCode= baseModel.getCountryCode();

        ImageUtils.setMainImage(baseModel.getThumbnail(),baseModel.getRemoteThumbnail(),baseModel.getPreferredImageResource(),baseModel,mView.getMainImageView(),mContext,true);

        mView.setTitleText(baseModel.getTitleTranslated());

        String baseContent=baseModel.getDescriptionTranslated();
        // Appends the flag only when display is on and the country code is non-null; otherwise the
        // description is used as is.
        String modifiedContent=mDisplayCountry && countryCode!=null ? (baseContent+"  "+ Utils.getFlagEmoji(countryCode)):baseContent;
        mView.setContentText(modifiedContent);

        double scaleFactor = MainFragment.getScaleFactor();
        double width;
        // For example, mCardWidth 100 and scale 1.2 give 120 dp when Utils.isDirectToTV is true,
        // otherwise 90 × 1.2 = 108 dp; the int cast truncates any fraction.
        if(Utils.isDirectToTV()) { width = mCardWidth;}
        else {width = mCardWidth*0.9;}
        int size= (int) (width * scaleFactor);
        // Casts instead of rounding, so 108 dp at density 2.625 gives 283 px rather than 284; the
        // same value is used for width and height.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, mContext.getResources().getDisplayMetrics());
        mView.setMainImageDimensions(px,px);

        String favoriteState=baseModel.getFavorite();
        // Requires exactly "Yes". In every other case the badge is cleared, so a recycled card
        // loses any star left from its previous item.
        if(mEnableBadge && favoriteState!=null && favoriteState.equals("Yes")) {
            mView.setBadgeImage(mContext.getDrawable(R.drawable.star_icon));
        }
        else{
            mView.setBadgeImage(null);
        }

        // Set on each bind, so the handler refers to the newly bound model. A null type goes to
        // parental control, and returning true consumes the press.
        mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if(baseModel.getType()!=null && baseModel.getType().equals("recording")){
                        AlertDialogUtils.handleRecordingsLongClick(baseModel,v.getContext());
                    }
                    else {
                        ParentalControlManager.getInstance().handleParentalControlConfig(baseModel.getId(), baseModel.getTitleTranslated(), v.getContext());
                    }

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
     * True when there is no activity; otherwise the result of the leanback feature check.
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
