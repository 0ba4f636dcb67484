package com.zalsaro.activity.mine;

import android.os.Bundle;

import com.zalsaro.R;
import com.zalsaro.common.CommonActivity;

/** Pay-password setting screen (opened by the checkout); only its page here. */
public class AccountPwdSetActivity extends CommonActivity {
    @Override
    public int getLayoutId() {
        return R.layout.activity_pay_page;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("设置支付密码");
    }
}
