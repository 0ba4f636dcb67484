/*
 * Shared base screen. onCreate() sets the layout from getLayoutId() and, when the layout has
 * back_image, sends its taps to onBackClick(); setTitle() also writes into title_text when that
 * view exists. The loading indicator is a full-screen overlay added once to the content frame and
 * afterwards only shown or hidden. loadData(), showData() and reload() only toggle that overlay;
 * sending requests is left to subclasses.
 */
package com.zalsaro.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsaro.R;
import com.zalsaro.network.JsonObject;

/**
 * Base of the app's screens: shows getLayoutId(), wires the title bar's back arrow (and the back key) to
 * onBackClick(), and holds the loading indicator.
 */
public abstract class CommonActivity extends AppCompatActivity {
    /**
     * Assigned by subclasses; both dialog methods do nothing while it is null.
     */
    protected Dialog mProgressDialog;
    private FrameLayout loadingView;
    private boolean loadingCancelable;

    public abstract int getLayoutId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        View back = findViewById(R.id.back_image);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackClick();
                }
            });
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Layouts without title_text still get the window title from super.
        TextView titleText = findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    @Override
    public void onBackPressed() {
        // With a cancelable overlay showing, the back key only hides it and the page stays.
        // Otherwise it goes to onBackClick(), which closes the screen even during a non-cancelable
        // load.
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE && loadingCancelable) {
            hideLoading();
            return;
        }
        onBackClick();
    }

    /** The title bar's back arrow and the back key. */
    public void onBackClick() {
        finish();
    }

    public Context getContext() {
        return this;
    }

    public void showLoading() {
        showLoading(false);
    }

    /** Shows the loading indicator over the page; a cancelable one is closed by the back key. */
    public void showLoading(boolean cancelable) {
        loadingCancelable = cancelable;
        // Built on the first call and reused afterwards, so repeated calls never stack overlays.
        // Added last to android.R.id.content, it sits above the layout.
        if (loadingView == null) {
            loadingView = new FrameLayout(this);
            // Clickable so touches stop at the overlay instead of reaching the page beneath.
            loadingView.setClickable(true);
            loadingView.addView(new ProgressBar(this), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            ((ViewGroup) findViewById(android.R.id.content)).addView(loadingView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    public void showProgressDialog() {
        // Skipped while the screen is finishing, because a dialog cannot be shown for a closing
        // window.
        if (mProgressDialog != null && !isFinishing()) {
            mProgressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        // Dismissed only when showing, so an extra call does nothing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /** Starts loading the page; HttpHelper hides the indicator when the answer arrives. */
    public void loadData(boolean isRefresh) {
        showLoading();
    }

    /** The page's data has arrived. */
    public void showData(JsonObject data) {
        hideLoading();
    }

    /** Loads the page again. */
    public void reload(boolean update) {
        hideLoading();
    }
}
