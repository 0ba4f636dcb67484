package com.zalsaro.activity.mine;

import android.os.Bundle;

import com.zalsaro.R;
import com.zalsaro.common.CommonActivity;

/** Delivery-address screen (opened by the checkout); only its page here. */
public class AddressActivity extends CommonActivity {
    @Override
    public int getLayoutId() {
        return R.layout.activity_pay_page;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("收货地址");
    }
}
