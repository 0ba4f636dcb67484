/*
 * ListView adapter that draws each PayMethodEntity as a row with its image (ic_pay_method is
 * passed as the default), title, optional message and a radio button reflecting isSelected(). It
 * stores the caller's list itself, not a copy. To change the choice, the caller updates the
 * entities' selected state and calls notifyDataSetChanged(); getView() only reads that state.
 */
package com.zalsaro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalsaro.R;
import com.zalsaro.common.wrapper.AppImageLoader;
import com.zalsaro.entity.PayMethodEntity;

import java.util.List;

/** The checkout's pay methods: title, message, image and whether each is chosen. */
public class PayMethodAdapter extends BaseAdapter {
    private final Context context;
    private final List<PayMethodEntity> methods;

    public PayMethodAdapter(Context context, List<PayMethodEntity> methods) {
        this.context = context;
        this.methods = methods;
    }

    @Override
    public int getCount() {
        return methods.size();
    }

    @Override
    public PayMethodEntity getItem(int position) {
        return methods.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused. Every view in it is set again below, so nothing from the
        // method it showed before remains.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_pay_method, parent, false);
        PayMethodEntity method = methods.get(position);
        AppImageLoader.loadWithDefault(context, (ImageView) view.findViewById(R.id.iv_pay_method_image),
                method.getImage(), R.drawable.ic_pay_method);
        ((TextView) view.findViewById(R.id.tv_pay_method_title)).setText(method.getTitle());
        TextView message = (TextView) view.findViewById(R.id.tv_pay_method_message);
        message.setText(method.getMessage());
        // The message line is hidden when it is null or empty, so a method with only a title takes
        // less height.
        message.setVisibility(method.getMessage() == null || method.getMessage().isEmpty() ? View.GONE : View.VISIBLE);
        ((RadioButton) view.findViewById(R.id.rb_pay_method_selected)).setChecked(method.isSelected());
        return view;
    }
}
