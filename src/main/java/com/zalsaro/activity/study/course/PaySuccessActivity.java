/*
 * Success page for a purchase. It shares the pay-page layout with the failure page but makes its
 * button visible. The text and the button's target come from static fields filled before the
 * screen starts.
 */
package com.zalsaro.activity.study.course;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalsaro.R;
import com.zalsaro.common.CommonActivity;
import com.zalsaro.util.Utils;

/** Tells that a purchase succeeded: shows the server's hint; its button opens the server's action. */
public class PaySuccessActivity extends CommonActivity {
    /** Written by the checkout from the server's answer before this screen starts. */
    public static String hint;
    /**
     * These are static, so they outlive this screen and the next purchase overwrites them. If hint
     * was never set, setText(null) shows an empty line.
     */
    public static String action;
    public static String actionUrl;

    @Override
    public int getLayoutId() {
        return R.layout.activity_pay_page;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("支付成功");
        ((TextView) findViewById(R.id.tv_pay_page_text)).setText(hint);
        Button button = (Button) findViewById(R.id.btn_pay_page);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is opened first and then this page closes, so going back from the
                // action does not return here.
                Utils.openAction(PaySuccessActivity.this, action, actionUrl);
                finish();
            }
        });
    }
}
