/*
 * Binds each coupon JSON to a row showing its "word" and a checkbox. The box is checked only on
 * the coupon whose "uid" equals the one given to setSelectedUid().
 */
package com.zalsaro.adapter;

import android.text.TextUtils;
import android.widget.CheckBox;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.zalsaro.R;
import com.zalsaro.network.JsonObject;

/** The coupons of the checkout's coupon sheet; the coupon whose uid was set is shown checked. */
public class AvailableCouponListAdapter extends BaseQuickAdapter<JsonObject, BaseViewHolder> {
    private String selectedUid = "";

    public AvailableCouponListAdapter(int layoutResId) {
        super(layoutResId);
    }

    public void setSelectedUid(String uid) {
        // Every row is redrawn so that the previously chosen coupon is unchecked.
        selectedUid = uid;
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder helper, JsonObject item) {
        helper.setText(R.id.tv_available_word, item.getString("word"));
        CheckBox check = helper.getView(R.id.cb_available_check);
        // An empty or null selection checks nothing, even a coupon whose uid is also empty.
        check.setChecked(!TextUtils.isEmpty(selectedUid) && selectedUid.equals(item.getString("uid")));
    }
}
