/*
 * Loads each image URL into iv_pic_repeat_show through AppImageLoader. It registers that view for
 * child clicks, so the owner's child click listener receives the position of the tapped image.
 */
package com.zalsaro.adapter;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.zalsaro.R;
import com.zalsaro.common.wrapper.AppImageLoader;

/** A grid of images by URL; a tap on an image (iv_pic_repeat_show) goes to the child click listener. */
public class PicRepeatAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    public PicRepeatAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        ImageView image = helper.getView(R.id.iv_pic_repeat_show);
        AppImageLoader.load(image.getContext(), image, item);
        // Registered on every bind, so recycled rows keep the listener.
        helper.addOnClickListener(R.id.iv_pic_repeat_show);
    }
}
