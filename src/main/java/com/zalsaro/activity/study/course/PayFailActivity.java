/*
 * Failure page for a payment, using the shared pay-page layout. Its text says the payment did not
 * finish and adds the state code in brackets when the starting intent carries one.
 */
package com.zalsaro.activity.study.course;

import android.os.Bundle;
import android.widget.TextView;

import com.zalsaro.R;
import com.zalsaro.common.CommonActivity;

/** Tells that a payment did not go through, with the payment's state code (extra "state_code"). */
public class PayFailActivity extends CommonActivity {
    @Override
    public int getLayoutId() {
        return R.layout.activity_pay_page;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("支付失败");
        // Without the extra, code is null and only the base text is shown.
        String code = getIntent().getStringExtra("state_code");
        ((TextView) findViewById(R.id.tv_pay_page_text)).setText("支付未完成" + (code == null ? "" : "（状态码 " + code + "）"));
    }
}
