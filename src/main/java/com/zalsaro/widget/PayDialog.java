/*
 * A dialog at the bottom of the window that lists pay methods as rows. setPayMethods makes one
 * centred text row, 50 dp tall, for each JsonObject and shows its "name". A tap closes the dialog
 * and passes that method's "pay_type" to the callback set by setPayCallback, if there is one.
 */
package com.zalsaro.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsaro.R;
import com.zalsaro.network.JsonObject;
import com.zalsaro.util.Utils;

import java.util.List;

/** Bottom dialog that lists the pay methods it is given; a tap closes it and reports the method's pay_type. */
public class PayDialog extends Dialog {
    private final LinearLayout methodList;
    /**
     * Read when a row is tapped, so a callback set after setPayMethods still gets the result.
     */
    private PayCallback payCallback;

    public interface PayCallback {
        void onPayMethodSelected(String payMethod);
    }

    public PayDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_pay);
        methodList = findViewById(R.id.ll_pay_methods);
        if (getWindow() != null) {
            getWindow().setGravity(Gravity.BOTTOM);
        }
    }

    public void setPayCallback(PayCallback payCallback) {
        this.payCallback = payCallback;
    }

    /** One row per method: its "name" shown, its "pay_type" reported. */
    public void setPayMethods(List<JsonObject> payMethods) {
        // Old rows are removed first, so every call replaces the list; a null list leaves it
        // empty.
        methodList.removeAllViews();
        if (payMethods == null) {
            return;
        }
        // Each row's click listener keeps its own method object.
        for (final JsonObject method : payMethods) {
            TextView row = new TextView(getContext());
            row.setText(method.getString("name"));
            row.setTextSize(16);
            row.setTextColor(Utils.getColor(R.color.text_color_333333));
            row.setGravity(Gravity.CENTER);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (payCallback != null) {
                        // The "pay_type" value is read when the row is tapped, not when the row is
                        // made.
                        payCallback.onPayMethodSelected(method.getString("pay_type"));
                    }
                }
            });
            // Rows fill the width and are 50 dp tall, which is 138 pixels at density 2.75 after
            // dp2px rounds 137.5.
            methodList.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Utils.dp2px(getContext(), 50)));
        }
    }
}
