/*
 * Builds and binds Leanback cards of type CustomImageCardView with the info area under the image,
 * coloured from ThemeManager when they are created. Binding fills the image through
 * ImageUtils.setMainImage and sets the title and description, optionally with a country flag
 * appended. It also sizes the image from mCardWidth and mCardHeight and shows a star badge for
 * favourites when badges are enabled. The setters affect only later binds; cards that are already
 * bound keep their old values until they are rebound.
 */
package com.aldeto.androidtv.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.Presenter;

import com.aldeto.androidtv.R;
import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.model.BaseModel;
import com.aldeto.androidtv.util.ImageUtils;
import com.aldeto.androidtv.util.ThemeManager;
import com.aldeto.androidtv.util.Utils;

public class CardPresenter extends Presenter {

    private int mCardWidth = 200;
    private int mCardHeight = 200;
    /**
     * Static, so every instance shares it, and each bind overwrites it with that card's context.
     */
    private static Context mContext;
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
        // Replaced at once by the theme's image background a few lines below.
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
        // With display on and a country code present, "News" becomes "News", two spaces, then
        // whatever Utils.getFlagEmoji returns. A null code leaves the text unchanged.
        String modifiedContent=mDisplayCountry && countryCode!=null ? (baseContent+"  "+ Utils.getFlagEmoji(countryCode)):baseContent;
        mView.setContentText(modifiedContent);

        // Passes the raw fields with no scale factor and no dp conversion.
        mView.setMainImageDimensions(mCardWidth,mCardHeight);

        String favoriteState=baseModel.getFavorite();
        // The favourite value must be exactly "Yes", matched case-sensitively. In every other case
        // the badge is cleared, so a recycled card does not keep a star from its previous item.
        if(mEnableBadge && favoriteState!=null && favoriteState.equals("Yes")) {
            mView.setBadgeImage(mContext.getDrawable(R.drawable.star_icon));
        }
        else{
            mView.setBadgeImage(null);
        }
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
     * Reports true when MainFragment has no activity; otherwise reports whether the device has the
     * leanback feature.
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
