/*
 * Shows a fixed description text and a subscribe button label over the app's themed background,
 * with a dark status bar. onAttach stores the context and onDetach clears it. onCreate relies on
 * that context already being set when it obtains the analytics instance, which holds because
 * attach comes before create. The constructor stores a static reference that getInstance returns
 * until removeInstance clears it.
 */
package com.aldeto.androidtv.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldeto.androidtv.R;
import com.aldeto.androidtv.util.ThemeManager;
import com.aldeto.androidtv.util.Utils;

public class SupportOneTvFragment extends Fragment {

    private Context mContext;
    private View mView;

    private TextView mDescriptionTextView;
    private Button mSubscribeButtonView;

    // Saves the Firebase Analytics
    private FirebaseAnalytics sFirebaseAnalytics;

    // boilerplate for singleton:

    /**
     * Singleton instance.
     */
    private static SupportOneTvFragment sInstance;

    public SupportOneTvFragment() {
        // singleton
        sInstance = this;
    }

    public static SupportOneTvFragment getInstance() {
        return sInstance;
    }

    public static void removeInstance() {
        sInstance = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onDetachCleanup();
    }

    private void onDetachCleanup() {

        // Clearing the context after detach means any later code sees null rather than the old
        // activity.
        this.mContext = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs after onAttach, so mContext is already set when it is read just below.
        super.onCreate(savedInstanceState);

        // Obtain the Firebase Analytics instance.
        this.sFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.support_onetv_fragment_view, container, false);

        mDescriptionTextView = (TextView) mView.findViewById(R.id.description_text_view);
        mSubscribeButtonView = (Button) mView.findViewById(R.id.subscribe_button_view);

        // The text and the button label are string literals, not string resources, so they are not
        // localized.
        String text = "OneTV is free and subscription is voluntary.";
        mDescriptionTextView.setText(text);

        String buttonText = "Subscribe $2 / month";
        mSubscribeButtonView.setText(buttonText);

        setTheme(mView);

        return mView;
    }

    private void setTheme(View view) {
        // A null view returns early and leaves both the status bar and the background untouched.
        if (view == null) {
            return;
        }

        // Status bar coloring
        setDarkStatusBarColor();

        view.setBackgroundColor(ThemeManager.getBackgroundColor());
        if (ThemeManager.getBackgroundDrawable() != null) {
            view.setBackground(ThemeManager.getBackgroundDrawable());
        }
    }

    public void setDarkStatusBarColor() {
        // The color comes from the main activity's resources, so Utils.getMainActivity() must be
        // non-null here. The immersive flag is passed as the status bar visibility.
        int color = Utils.getMainActivity().getColor(R.color.night_mode_background);
        int visibility = View.SYSTEM_UI_FLAG_IMMERSIVE;
        Utils.setStatusBarColor(color, visibility);
    }

}
