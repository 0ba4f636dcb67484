/*
 * Runs the checkout screen for a purchase described by a page URL passed in the intent. onCreate
 * reads that URL and the extras, parseUrlParams copies its query values into id fields, and
 * loadOrderInfo fetches the order; its response fills the goods, price, address, stages, coupon,
 * balance and payment-method rows. The pay button then either creates a free order or calls pay2,
 * which starts the Alipay, WeChat, Heepay or balance route from the chosen payType. Requests that
 * use this activity as listener come back to onSuccess, onRequestFailed and onResponseError, where
 * an int flag set on each HttpHelper tells the responses apart. Payment results go through
 * payHandler or WeChat callbacks into queryOrder, which asks the server where to go next.
 */
package com.zalsaro.activity.study.course;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.zalsaro.HSApplication;
import com.zalsaro.R;
import com.zalsaro.activity.general.LoginActivity;
import com.zalsaro.activity.mine.AccountPwdSetActivity;
import com.zalsaro.activity.mine.AddressActivity;
import com.zalsaro.adapter.AvailableCouponListAdapter;
import com.zalsaro.adapter.PayMethodAdapter;
import com.zalsaro.common.CommonActivity;
import com.zalsaro.entity.HeepayModel;
import com.zalsaro.entity.PayMethodEntity;
import com.zalsaro.event.CommenEvent;
import com.zalsaro.event.DefaultNullEvent;
import com.zalsaro.network.HttpHelper;
import com.zalsaro.network.JsonObject;
import com.zalsaro.network.UrlHelper;
import com.zalsaro.pay.alipay.PayResult;
import com.zalsaro.pay.wxpay.WXPay;
import com.zalsaro.util.InputMethodUtils;
import com.zalsaro.util.Utils;
import com.zalsaro.widget.CustomDialog;
import com.zalsaro.widget.CustomListView;
import com.zalsaro.widget.CustomToast;
import com.zalsaro.widget.PayPasswordInput;
import com.zalsaro.wxapi.MD5;
import com.junnet.heepay.service.HeepayServiceHelper;
import com.orhanobut.logger.Logger;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests built with this activity as listener are told apart by the flag passed to HttpHelper: 1
 * order info, 3 Alipay order, 4 WeChat order, 5 Heepay order, 7 free order, 10 order query.
 * drawAccount uses its own listener instead, so its response never reaches onSuccess here.
 */
public class PayCourseActivity extends CommonActivity implements View.OnClickListener, HttpHelper.HttpListener {
    /*支付宝支付*/
    private static final int SDK_PAY_FLAG = 6;//支付宝支付
    /**
     * Matched by payHandler; that branch only logs and toasts the fields it reads.
     */
    private static final int SDK_HEEPAY_FLAG = 1048579;  //查询结果
    /**
     * When payHandler receives this code, it hands heepayModel to startHeepay.
     */
    private static final int SDK_HEEPAY_FLAG2 = 1048581;  //开始支付
    /**
     * Starts true, is overwritten by "set_pwd" on each order-info load, and is set true again by a
     * type-20 event; when false, balance payment shows the set-password dialog instead of the
     * password input.
     */
    private boolean hasPayPassword = true;
    /**
     * Value of the chosen coupon in the same units as goodsPrice; it is subtracted before the
     * divide by 100, so price 5000 and coupon 1000 display as (5000-1000)/100 = 40.0.
     */
    private int couponValue;
    //微信支付
    private IWXAPI wxApi;
    /**
     * Starts null and is set to "" once a non-empty method list loads, so pay2 asks for a choice;
     * pay2 compares it with "alipay", "wxpay", heepayPayType and "huisheng".
     */
    private String payType; // 支付方式
    private String wxAppId;
    /**
     * Purchase quantity sent as diff_num; it starts at 1 and changes only on a non-empty, non-zero
     * entry in the number input.
     */
    private int diffNum = 1;
    /**
     * Replaced by the server's "pay_way"; only "web" sends WeChat payment to a browser page
     * instead of the in-app SDK.
     */
    private String payWay = "app";
    private HeepayServiceHelper heepayHelper;
    /**
     * Unit price from the server's "price"; totals show it divided by 100, so 1999 appears as
     * 19.99.
     */
    private float goodsPrice;                                // 商品价格
    private String courseId;                               // 课程ID
    private String gbuying;
    private String gbuyingId;
    private String goodsName;                               // 商品名称
    private View contentView, emptyView;
    private View buyArea;
    private TextView courseNameView, summaryView, goodsPriceView, totalPriceView;     // 商品名称，简述，单价，总计
    private View goodsMessageArea;                          // 商品留言区域
    private TextView goodsMessageView;                     // 商品留言
    private Button payButton;
    private View payMethodArea; // 支付方式区域
    private View goodsNameArea;             // 商品名称区域
    private View goodsSummaryArea;             // 商品简述区域
    private View goodsPriceArea;             // 商品价格区域
    private TextView goodsNotice;             // 无需付款提示
    private TextView addressTitleView;     // 地址栏的Header
    private TextView valueText;  // 地址栏内容
    private View receiverArrow;  // 地址栏最右侧的箭头
    private String mealId;               // 课程套餐ID
    /**
     * Intent "url" extra; the order-info request goes to it unchanged, and the create requests
     * start from it and change only the path.
     */
    private String pageUrl;

    private CustomListView payMethodListView;                    // 支付方式
    private PayMethodAdapter payMethodAdapter;
    private ArrayList<PayMethodEntity> payMethods;
    //微信支付
    private String payUrl;
    //支付宝支付
    private String orderId;
    /**
     * The URL's order_id, which comes first when queryOrder and the web-pay link choose a goods
     * id.
     */
    private String urlOrderId;
    //银联支付
    private Bundle heepayBundle;
    /**
     * Created in pay2 right after the Heepay create request is started, filled from the flag-5
     * response, and read by startHeepay.
     */
    private HeepayModel heepayModel;
    /**
     * Both the value sent as pay_type and the value payType must equal for the Heepay branch of
     * pay2.
     */
    private String heepayPayType = "heepay";
    private View addressArea;
    private String goodsId;
    private String cartIds;
    private String numbers;
    private String amount;
    private String topicId;
    private String fromUser;
    private String recharge;
    private String reward;
    private String orderNum;
    /**
     * Set only by the flag-5-free-order (flag 7) response; the order-info branch uses a local of
     * the same name.
     */
    private JsonObject extendObject;
    //分期
    private String isStages;
    private View stagesArea;
    private TextView stageTitle;
    private TextView stageValue;
    private TextView goodTitle;

    //优惠券功能
    private LinearLayout couponArea;
    private TextView couponTitle;
    private TextView couponContent;
    /**
     * Empty until a coupon is preselected or picked; getMyCouponId turns null into "" as well.
     */
    private String couponUid = "";
    //数量加减按钮

    private LinearLayout goodNumArea;
    private ImageView numPlus;
    private ImageView numMinus;
    private EditText numberInput;
    /**
     * URL "price_diff"; only "1" makes setupNumberInput show the quantity controls.
     */
    private String priceDiff;

    //使用余额
    private LinearLayout accountArea;
    private TextView accountValue;
    /**
     * Account balance from the order-info response, compared against the undiscounted goodsPrice
     * before balance payment.
     */
    private float balance;
    /**
     * Checked state is sent as use_balance 1 or 0 on each create request and the web-pay link.
     */
    private RadioButton accountUse;

    /**
     * Created while the activity is built on the main thread, so messages posted from the Alipay
     * worker thread are handled there, where toasts and startActivity can run.
     */
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {  //支付结果Handler

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_HEEPAY_FLAG2:
                    startHeepay(heepayModel);
                    break;
                case SDK_HEEPAY_FLAG: //银联
                    try {
                        // msg.obj is parsed as JSON; a missing total_amt or pay_amt falls back to
                        // "" or "0", but a missing bill_status throws JSONException, which is only
                        // printed.
                        JSONObject o = new JSONObject(msg.obj.toString());
                        String totalAmt = "";
                        String payAmt = "0";
                        if (o.has("total_amt"))
                            totalAmt = o.getString("total_amt");
                        if (o.has("pay_amt"))
                            payAmt = o.getString("pay_amt");
                        if (o.has("third_status"))
                            CustomToast.show(PayCourseActivity.this, o.getString("third_status")); //第三方状态信息

                        int billStatus = o.getInt("bill_status");
                        Logger.d("HeePay", "totalAmt=" + totalAmt + "\npayAmt=" + payAmt
                                + "\nstatus=" + billStatus);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case SDK_PAY_FLAG: {
                    // Wraps the raw string returned by PayTask.pay so its status code can be read.
                    PayResult payResult = new PayResult((String) msg.obj);
                    Logger.d("同步返回需要验证的信息  resultInfo = " + payResult.getResult());
                    String resultStatus = payResult.getResultStatus();

                    // resultStatus 为“9000”代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        CustomToast.show("支付成功");
                        // On success the server is asked for the order state (flag 10), and its
                        // action decides the next screen.
                        queryOrder();
                    } else {
                        // “8000”代表支付结果还在确认中
                        if (TextUtils.equals(resultStatus, "8000")) {
                            // The pending-confirmation status only shows a toast: no query is made
                            // and no screen opens.
                            CustomToast.show("支付结果确认中");

                        } else {
                            // 其他值视为支付失败
                            CustomToast.show(PayCourseActivity.this, "支付失败");
                            // Any other status is passed on as state_code, so "6001" reaches the
                            // fail screen unchanged.
                            Intent intent = new Intent(PayCourseActivity.this, PayFailActivity.class);
                            intent.putExtra("state_code", resultStatus);
                            startActivity(intent);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Copies the token, agent id and bill number from the model into a bundle, then hands it with
     * payHandler to the Heepay helper; a non-numeric agent id makes Integer.valueOf throw
     * NumberFormatException.
     */
    private void startHeepay(HeepayModel model) {
        heepayBundle = new Bundle();
        heepayBundle.putString("tid", model.getTokenId());
        heepayBundle.putInt("aid", Integer.valueOf(model.getAgentId()));
        heepayBundle.putString("bn", model.getBillNo());
        heepayBundle.putBoolean("hidden", true);
        heepayHelper = new HeepayServiceHelper(this);
        heepayHelper.a(heepayBundle, payHandler, 1048578);
    }

    /**
     * 打开优惠券列表对话框
     */
    private void showCouponSheet(final JsonObject object, final List<JsonObject> list) {
        /**获取可弹出 popupwindow 的view**/


        View view = getLayoutInflater().inflate(R.layout.view_coupon_botton_sheet, null);

        // 获取屏幕高度
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        int height = wm.getDefaultDisplay().getHeight();
        // The sheet takes two thirds of the screen height; on a 1920-pixel-tall display that is
        // 1280 pixels.
        final PopupWindow popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, height*2/3);

        // A focusable popup takes key and touch focus from the activity while it is open.
        popupWindow.setFocusable(true); // 获取焦点

        // 点击区域外关闭
        ColorDrawable colorDrawable = new ColorDrawable(0xb0000000);
        popupWindow.setBackgroundDrawable(colorDrawable);



        // 从底部弹出动画
        popupWindow.setAnimationStyle(R.style.coupon_popwindow_anim_style);

        // 设置弹出位置
        popupWindow.showAtLocation(totalPriceView, Gravity.BOTTOM, 0, 0);

        // Restores full window opacity on any dismissal, whether by the confirm text, a coupon
        // click or a touch outside.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                //设置为1变为原来的透明度
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);

            }
        });



        // The list, its adapter and the dimming are set up only for a non-null list; a null list
        // ends in the toast.
        if (list != null) {

            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_coupon_list_available);
            TextView tvSure = (TextView) view.findViewById(R.id.tv_coupon_list_sure);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            final AvailableCouponListAdapter couponAdapter = new AvailableCouponListAdapter(R.layout.item_available_coupon);
            recyclerView.setAdapter(couponAdapter);
            couponAdapter.bindToRecyclerView(recyclerView);
            couponAdapter.setEmptyView(R.layout.view_empty_page);

            DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
            itemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider_rv_line));
            recyclerView.addItemDecoration(itemDecoration);
            couponAdapter.setNewData(list);
            tvSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });
            // Hands the current uid to the adapter, so a coupon preselected by the order-info
            // response can be marked.
            couponAdapter.setSelectedUid(getMyCouponId());
            // A one-element array holds the last ticked checkbox, because the anonymous listener
            // can only capture final locals.
            final CheckBox[] checkBoxes = {null};
            couponAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    JsonObject coupon = (JsonObject) adapter.getItem(position);
                    CheckBox cbAvailableCheck = (CheckBox) view.findViewById(R.id.cb_available_check);
                    // Making the checkbox unclickable leaves the row click as the only thing that
                    // toggles it.
                    cbAvailableCheck.setClickable(false);
                    cbAvailableCheck.setChecked(!cbAvailableCheck.isChecked());

                    // Unticks the previously clicked coupon, so at most one checkbox that this
                    // listener touched stays ticked.
                    if (checkBoxes[0] != null) {
                        checkBoxes[0].setChecked(false);
                    }
                    checkBoxes[0] = cbAvailableCheck;

                    if (coupon != null) {
                        couponContent.setText(coupon.getString("word"));

                        couponValue=coupon.getInt("value");
                        setCouponUid(coupon.getString("uid"));
                        // The total is rebuilt from the order-info response's price minus the
                        // coupon: price 3000 and value 500 show "总计：￥25.0".
                        float price = object.getFloat("price");
                        totalPriceView.setText("总计："+"￥"+(price-couponValue)/100);

                        popupWindow.dismiss();

                    } else {
                        CustomToast.show("优惠券选择失败");

                    }
                }
            });


            popupWindow.showAtLocation(totalPriceView, Gravity.BOTTOM, 0, 0);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            //设置透明度为0.7f
            lp.alpha = 0.7f;
            getWindow().setAttributes(lp);

        } else {
            CustomToast.show("没有可用优惠券");

        }


    }


    /**
     * Single writer of couponUid, used by both the preselected coupon and the sheet.
     */
    private void setCouponUid(String myUid) {
        couponUid=myUid;
    }

    /**
     * 使用账户余额支付
     * @param payPassword
     * @param balance
     */
    private void drawAccount(String payPassword, String balance) {
        // Shows loading before the draw request; on success the activity finishes, and only a
        // failed request hides the loading here.
        showLoading(true);
        // Posts to account/draw with the pay password and the amount passed in, plus the same
        // goods, coupon and stage fields the create requests carry; type is fixed at "2".
        UrlHelper helper = new UrlHelper("account/draw");
        helper.put("password", payPassword);
        helper.put("amount", balance);
        helper.put("course_id", courseId);
        helper.put("meal_id", mealId);
        helper.put("goods_id", goodsId);
        helper.put("topic_id", topicId);
        helper.put("gbuying", gbuying);
        // gbuying_id is added only when non-empty; the other fields are put even when null.
        if (!TextUtils.isEmpty(gbuyingId))
            helper.put("gbuying_id", gbuyingId);
        helper.put("my_coupon_id", getMyCouponId());
        helper.put("from_user", fromUser);
        helper.put("is_stages", isStages);
        helper.put("type", "2");

        new HttpHelper(getContext()).request(helper, new HttpHelper.HttpListener() {
            @Override
            public void onSuccess(JsonObject object, int code) {
                CustomToast.show(object.getString("msg"));
                // A reward paid on a topic (amount and topicId both set) only posts event type 18;
                // any other purchase opens the server's action, broadcasting first when that
                // action is gbuying_detail.
                if (!TextUtils.isEmpty(amount) && !TextUtils.isEmpty(topicId)) {
                    EventBus.getDefault().post(new CommenEvent(18));
                } else {
                    if("gbuying_detail".equals(object.getString("action"))){
                        sendBroadcast(new Intent("com.zalsaro.anim_broadcast.buy_success"));
                    }
                    Utils.openAction(getActivity(), object.getString("action"), object.getString("action_url"));
                }
                finish();
            }

            @Override
            public boolean onRequestFailed(int code) {
                hideLoading();
                return false;
            }

            @Override
            public boolean onResponseError(JsonObject object, int code, boolean isLocal) {
                CustomToast.show(object.getString("msg"));
                return false;
            }
        });
    }


    /**
     * Reuses the existing list, so the new adapter and any older reference hold the same entries.
     */
    private void setPayMethods(List<JsonObject> list) {
        if (payMethods != null) {
            payMethods.clear();
        } else {
            payMethods = new ArrayList<>();
        }

        for (JsonObject obj : list) {
            PayMethodEntity entity = new PayMethodEntity();
            entity.setTitle(obj.getString("title"));
            entity.setMessage(obj.getString("message"));
            entity.setImage(obj.getString("image"));
            entity.setPayType(obj.getString("pay_type"));
            // Every loaded method starts unselected; selection comes only from a row click or the
            // balance toggle.
            entity.setSelected(false);
            payMethods.add(entity);
        }

        payMethodAdapter = new PayMethodAdapter(this, payMethods);
        payMethodListView.setAdapter(payMethodAdapter);
        // Resetting payType to "" after a reload clears a choice whose row is now unselected, so
        // pay2 asks again.
        if (payMethods.size() > 0) {
            payType = "";
        }
    }

    /**
     * The dialog is shown only when flag is false; with true the builder is created and nothing is
     * displayed.
     */
    private void showPasswordTip(boolean flag, String hint) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getContext());

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout
                .dialog_account_set_tip, null);

        TextView cancel = (TextView) dialogView.findViewById(R.id.tv_account_cancel);
        TextView save = (TextView) dialogView.findViewById(R.id.tv_account_save);
        TextView tip = (TextView) dialogView.findViewById(R.id.tv_account_dialog_tip);

        final CustomDialog dialog = builder.create(dialogView);


        if (!flag) {
            // Size is set after show(); 295 by 182 dp converts through the display metrics, so at
            // density 3 the window is 885 by 546 pixels.
            dialog.show();
            Window dialogWindow = dialog.getWindow();

            DisplayMetrics dm = HSApplication.getAppContext().getResources().getDisplayMetrics();

            if (dialogWindow != null) {
                WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
                p.width = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 295, dm));
                p.height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 182, dm));
                dialogWindow.setAttributes(p);
            }
            tip.setText(hint);

            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            save.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the password-setting screen; when it succeeds, a type-20 event sets
                    // hasPayPassword back to true.
                    startActivity(new Intent(getActivity(), AccountPwdSetActivity.class));
                    dialog.dismiss();
                }
            });

        }

    }

    /**
     * An empty balance string hides the row; each call replaces the row's click listener.
     */
    private void showBalance(String balance) {
        accountValue.setText(balance);
        accountArea.setVisibility(TextUtils.isEmpty(balance) ? View.GONE : View.VISIBLE);
        accountArea.setOnClickListener(new View.OnClickListener() {//使用余额

            @Override
            public void onClick(View v) {
                // Each click flips the radio button, and when a "huisheng" method is listed its
                // row selection follows the radio while every other row is cleared.
                accountUse.setChecked(!accountUse.isChecked());


                if (null != payMethodAdapter && null != payMethods && payMethods.size() > 0 &&hasBalanceMethod()) {
                    for (PayMethodEntity entity : payMethods) {
                        if (TextUtils.equals(entity.getPayType(), "huisheng"))
                            entity.setSelected(accountUse.isChecked());
                        else
                            entity.setSelected(false);
                    }


                    // payType becomes "huisheng" whenever such a method exists, whether the radio
                    // ended checked or not.
                    payType="huisheng";

                    payMethodAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Visibility follows the priceDiff field read from the URL; the argument does not affect the
     * result.
     */
    private void setupNumberInput(String diffNum) {
        if(TextUtils.equals(priceDiff,"1")){
            goodNumArea.setVisibility(View.VISIBLE);
            // The quantity starts at 1, so minus starts disabled and plus enabled.
            numMinus.setEnabled(false);
            numPlus.setEnabled(true);
            numberInput.addTextChangedListener(new TextWatcher() {//输入框的输入逻辑
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Empty input and "0" are ignored, leaving diffNum at its last valid value
                    // until the keyboard hides.
                    if (!TextUtils.isEmpty(s) && Integer.valueOf(numberInput.getText().toString().trim()) != 0) {
                        PayCourseActivity.this.diffNum=Integer.valueOf(numberInput.getText().toString().trim());

                        // Minus is disabled at 1 or below and plus at 99999 or above, which keeps
                        // button changes inside 1..99999.
                        if (Integer.valueOf(numberInput.getText().toString().trim()) <= 1)
                            numMinus.setEnabled(false);
                        else
                            numMinus.setEnabled(true);


                        if (Integer.valueOf(numberInput.getText().toString().trim()) >= 99999)
                            numPlus.setEnabled(false);
                        else
                            numPlus.setEnabled(true);
                        // Total is quantity times unit price over 100: 3 × 1999 / 100 shows
                        // "总计:￥59.97".
                        totalPriceView.setText("总计:￥" + Integer.valueOf(numberInput.getText().toString().trim()) * goodsPrice / 100);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            InputMethodUtils.setSoftKeyBoardListener(this, new InputMethodUtils.OnSoftKeyBoardChangeListener() {
                @Override
                public void keyBoardShow(int keyBoardHeight) {

                }

                @Override
                public void keyBoardHide(int keyBoardHeight) {
                    // When the keyboard closes on an empty or zero entry, the last valid quantity
                    // is written back; clearing the field after 5 restores "5".
                    if (TextUtils.isEmpty(numberInput.getText().toString().trim())||Integer.valueOf(numberInput.getText().toString().trim()) == 0)
                        numberInput.setText(String.valueOf(PayCourseActivity.this.diffNum));

                }
            });



            numMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodUtils.hideSoftInput(getActivity());
                    // setText fires the TextWatcher above, which updates diffNum and the button
                    // states before this line sets the total again.
                    numberInput.setText(String.valueOf(Integer.valueOf(numberInput.getText().toString().trim()) - 1));
                    totalPriceView.setText("总计:￥" + Integer.valueOf(numberInput.getText().toString().trim()) * goodsPrice / 100);
                }
            });
            numPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodUtils.hideSoftInput(getActivity());

                    numberInput.setText(String.valueOf(Integer.valueOf(numberInput.getText().toString().trim()) + 1));

                    totalPriceView.setText("总计:￥" + Integer.valueOf(numberInput.getText().toString().trim()) * goodsPrice / 100);
                }
            });
        }else{
            goodNumArea.setVisibility(View.GONE);
            numMinus.setEnabled(false);
            numPlus.setEnabled(false);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_buy_course;
    }


    /**
     * Re-parses pageUrl and then picks the goods id in the order url order_id, goods_id, meal_id,
     * course_id, cart_ids, else ""; a URL carrying only meal_id=12 sends "12". The result returns
     * as flag 10.
     */
    private void queryOrder() {
        parseUrlParams();
        String goodsId = !TextUtils.isEmpty(urlOrderId) ? urlOrderId : (!TextUtils.isEmpty(this.goodsId) ? this.goodsId
                : (!TextUtils.isEmpty(this.mealId) ? this.mealId : (!TextUtils.isEmpty(courseId) ? courseId : (!TextUtils.isEmpty(cartIds) ? cartIds : ""))));
        // from_user is read from the URL again here, though parseUrlParams just set it in the same
        // way.
        Map<String, String> params = new UrlHelper(pageUrl).getParams();
        if (params.containsKey("from_user")) {
            fromUser = params.get("from_user");
        }
        UrlHelper helper = new UrlHelper("orders/query");
        helper.put("goods_id", goodsId);
        helper.put("from_user", fromUser);
        helper.put("recharge", recharge);
        helper.put("order_id", orderId);
        helper.put("reward", reward);
        helper.put("is_stages", isStages);
        helper.put("topic_id", topicId);
        HttpHelper httpHelper = new HttpHelper(10, getContext());
        httpHelper.request(helper, this);
    }


    private void parseUrlParams() {
        // Only the first of course_id, meal_id, goods_id, order_id or cart_ids found is kept: a
        // URL with both course_id and goods_id sets courseId only.
        Map<String, String> params = new UrlHelper(pageUrl).getParams();
        if (params.containsKey("course_id")) {
            courseId = params.get("course_id");
        } else if (params.containsKey("meal_id")) {
            mealId = params.get("meal_id");
        } else if (params.containsKey("goods_id")) {
            goodsId = params.get("goods_id");
        } else if (params.containsKey("order_id")) {
            urlOrderId = params.get("order_id");
        } else if (params.containsKey("cart_ids")) {
            cartIds = params.get("cart_ids");
            numbers = params.get("numbers");
        }
        // Fields are written only when their key is present, so after stageApply re-parses, values
        // missing from the new URL keep the old ones.
        if (params.containsKey("gbuying")) {
            gbuying = params.get("gbuying");
        }
        if (params.containsKey("gbuying_id")) {
            gbuyingId = params.get("gbuying_id");
        }
        if (params.containsKey("from_user")) {
            fromUser = params.get("from_user");
        }
        // recharge wins over reward; when both are present, reward is never read.
        if (params.containsKey("recharge")) {
            recharge = params.get("recharge");
        } else if (params.containsKey("reward")) {
            reward = params.get("reward");
        }
        if(params.containsKey("topic_id")){
            topicId = params.get("topic_id");
        }
        if (params.containsKey("is_stages")) {
            isStages = params.get("is_stages");
        }
      if (params.containsKey("price_diff")) {
           priceDiff = params.get("price_diff");

        }


    }

    /**
     * Request code 1. amount is added only when it is set: the "value" extra, else the url's
     * recharge or reward.
     */
    private void loadOrderInfo() {
        showLoading();
        UrlHelper helper = new UrlHelper(pageUrl);
        if (!TextUtils.isEmpty(amount)) {
            helper.put("amount", amount);
        }
        // Flag 1 routes the response to the branch that fills the page and enables the pay button.
        HttpHelper httpHelper = new HttpHelper(1, this);
        httpHelper.request(helper, this);
    }


    /**
     * Used when the price is zero: it sends a fixed alipay pay_type, no coupon or balance fields,
     * and returns as flag 7.
     */
    private void createOrder() {
        UrlHelper helper = new UrlHelper(pageUrl);
        helper.setPath("orders/create");
        helper.put("course_id", courseId);
        helper.put("meal_id", mealId);
        helper.put("goods_id", goodsId);
        helper.put("order_id", urlOrderId);
        helper.put("pay_type", "alipay");
        helper.put("cart_ids", cartIds);
        helper.put("numbers", numbers);
        helper.put("order_num", generateOrderNum());
        new HttpHelper(7, this).request(helper, this);
    }

    /**
     * Normalizes the coupon uid so a null one is sent as "".
     */
    private String getMyCouponId() {

        return TextUtils.isEmpty(couponUid) ? "" : couponUid;
    }

    /**
     * Each branch that creates an order sends the same goods, coupon, stage, quantity and balance
     * fields with its own pay_type and flag, so the response tells which SDK to start.
     */
    private void pay2() { //正式支付
        if (TextUtils.isEmpty(payType)) {
            CustomToast.show("请选择一种支付方式");
        } else {
            // A fresh order number is made on every click with a chosen method, and every create
            // request in this call shares it.
            orderNum = generateOrderNum();
            Logger.d("mOrderNumStr == " + orderNum);
            if (TextUtils.equals("alipay", payType)) { // 支付宝支付
                // Disabled while the request is in flight. onRequestFailed is where it is enabled again.
                payButton.setEnabled(false);
                UrlHelper helper = new UrlHelper(pageUrl);
                helper.setPath("orders/create");
                helper.put("course_id", courseId);
                helper.put("meal_id", mealId);
                helper.put("goods_id", goodsId);
                helper.put("order_id", urlOrderId);
                helper.put("pay_type", "alipay");
                helper.put("gbuying", gbuying);
                helper.put("from_user", fromUser);
                helper.put("recharge", recharge);
                helper.put("amount", amount);
                helper.put("reward", reward);
                helper.put("topic_id", topicId);
                helper.put("is_stages", isStages);
                helper.put("price_diff", priceDiff);
                helper.put("diff_num", diffNum);
                helper.put("use_balance", accountUse.isChecked()?1:0);
                if (!TextUtils.isEmpty(gbuyingId))
                    helper.put("gbuying_id", gbuyingId);
                helper.put("my_coupon_id",getMyCouponId());
                helper.put("order_num", orderNum);
                helper.put("cart_ids", cartIds);
                helper.put("numbers", numbers);
                new HttpHelper(3, this).request(helper, this);
            } else if (TextUtils.equals("wxpay", payType)) { // 微信支付
                wxApi = WXAPIFactory.createWXAPI(this, wxAppId);
                boolean isPaySupported = wxApi.b() >= WXPay.PAY_SUPPORTED_SDK_INT; // 判断微信版本是否支持微信支付
                if (isPaySupported) {
                    // The button is disabled for both WeChat routes before the request or browser
                    // launch.
                    payButton.setEnabled(false);
                    if (TextUtils.equals(payWay, "web")) {// 网页支付：用浏览器打开服务器的支付页面
                        if (TextUtils.isEmpty(payUrl)) {
                            CustomToast.show("服务器开小差了！");
                        } else {
                            // Same order of preference as queryOrder: url order_id, goods_id,
                            // meal_id, course_id, then cart_ids.
                            String tempGoodsId = "";
                            if (!TextUtils.isEmpty(urlOrderId)) {
                                tempGoodsId = urlOrderId;
                            } else if (!TextUtils.isEmpty(goodsId)) {
                                tempGoodsId = goodsId;
                            } else if (!TextUtils.isEmpty(mealId)) {
                                tempGoodsId = mealId;
                            } else if (!TextUtils.isEmpty(courseId)) {
                                tempGoodsId = courseId;
                            } else if (!TextUtils.isEmpty(cartIds)) {
                                tempGoodsId = cartIds;
                            }
                            // The link is joined by plain string concatenation with no URL
                            // encoding, so a null field appears as the text "null", for example
                            // "amount=null".
                            String url = payUrl + "?" + "goods_id=" + tempGoodsId
                                    + "&numbers=" + (TextUtils.isEmpty(numbers) ? "" : numbers)+ "&token=" + HSApplication.getCurrentUser().getToken() + "&pay_type=" + payType + "&"
                                    + "my_coupon_id" + "=" + getMyCouponId() + "&"
                                    + "gbuying"
                                    + "=" + gbuying + "&" + "from_user" + "=" + fromUser + "&" + "amount" + "=" + amount + "&" +
                                    "recharge" + "=" + recharge + "&" + "reward" + "=" + reward + "&" + "topic_id" + "=" + topicId + "&" + "is_stages" + "="
                                    + isStages + "&" + "price_diff" + "=" + priceDiff + "&" + "diff_num" + "=" + diffNum + "&" + "use_balance" + "=" + (accountUse.isChecked()?1:0)+"&app_name="
                                    +"kyzz";
                            if (!TextUtils.isEmpty(gbuyingId))
                                url += "&gbuying_id=" + gbuyingId;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The chooser lets the user pick a browser, and tv_notice is made
                            // visible on the page.
                            startActivity(Intent.createChooser(intent, "为保证支付成功，请选择\n【系统浏览器】"));
                            findViewById(R.id.tv_notice).setVisibility(View.VISIBLE);
                        }
                    } else {
                        UrlHelper helper = new UrlHelper(pageUrl);
                        helper.setPath("orders/create");
                        helper.put("pay_type", "wxpay");
                        helper.put("course_id", courseId);
                        helper.put("meal_id", mealId);
                        helper.put("goods_id", goodsId);
                        helper.put("order_id", urlOrderId);
                        helper.put("my_coupon_id", getMyCouponId());
                        helper.put("from_user", fromUser);
                        helper.put("gbuying", gbuying);
                        helper.put("recharge", recharge);
                        helper.put("amount", amount);
                        helper.put("reward", reward);
                        helper.put("topic_id", topicId);
                        helper.put("is_stages", isStages);
                        helper.put("price_diff", priceDiff);
                        helper.put("diff_num", diffNum);
                        helper.put("use_balance", accountUse.isChecked()?1:0);
                        if (!TextUtils.isEmpty(gbuyingId)) {
                            helper.put("gbuying_id", gbuyingId);

                        }
                        helper.put("order_num", orderNum);
                        helper.put("cart_ids", cartIds);
                        helper.put("numbers", numbers);
                        new HttpHelper(4, this).request(helper, this);
                    }
                } else {
                    CustomToast.show("未安装微信或微信版本低，无法使用微信支付，请升级微信后重试");
                }
            } else if (TextUtils.equals(heepayPayType, payType)) { // 银联支付
                if (isHeepayInstalled()) {
                    // The price is sent in display units as text, so 1999 becomes "19.99";
                    // goods_name is shortened through Utils.ellipsize with a limit of 12, and the
                    // full name goes in REMARK.
                    String price = String.valueOf(goodsPrice / 100);
                    UrlHelper helper = new UrlHelper(pageUrl);
                    helper.setPath("orders/create");
                    helper.put("price", price);
                    helper.put("goods_name", Utils.ellipsize(goodsName, 12, "..."));
                    helper.put("REMARK", goodsName);
                    helper.put("course_id", courseId);
                    helper.put("meal_id", mealId);
                    helper.put("goods_id", goodsId);
                    helper.put("order_id", urlOrderId);
                    helper.put("pay_type",heepayPayType);
                    helper.put("my_coupon_id", getMyCouponId());
                    helper.put("gbuying", gbuying);
                    helper.put("from_user", fromUser);
                    helper.put("recharge", recharge);
                    helper.put("amount", amount);
                    helper.put("reward", reward);
                    helper.put("topic_id", topicId);
                    helper.put("is_stages", isStages);
                    helper.put("price_diff", priceDiff);
                    helper.put("diff_num", diffNum);
                    helper.put("use_balance", accountUse.isChecked()?1:0);
                    if (!TextUtils.isEmpty(gbuyingId))
                        helper.put("gbuying_id", gbuyingId);

                    helper.put("order_num", orderNum);
                    helper.put("cart_ids", cartIds);
                    helper.put("numbers", numbers);
                    new HttpHelper(5, this).request(helper, this);
                    heepayModel = new HeepayModel();

                } else {
                    // When the Heepay package is not found, no order is created; only the helper
                    // is built with payHandler.
                    heepayHelper = new HeepayServiceHelper(this);
                    heepayHelper.a(payHandler);
                }
            } else if (TextUtils.equals(payType, "huisheng")) { // 使用账户余额支付
                // Checks run in order: balance against the undiscounted price, then whether a pay
                // password is set, and only then the password input.
                if (balance < goodsPrice)
                    CustomToast.show("学途账户余额不足");
                else if (!hasPayPassword)
                    showPasswordTip(false, "没有支付密码，请去设置");
                else
                    showBalancePasswordInput();
            }
        }
    }

    /**
     * Scans every installed package for "com.junnet.heepay", ignoring case, and returns on the
     * first match.
     */
    private boolean isHeepayInstalled() {
        List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packages.size(); i++) {
            if (packages.get(i).packageName.equalsIgnoreCase("com.junnet.heepay")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 订单编号（拼接）
     */
    private String generateOrderNum() {
        // The first 10 digits of the 13-digit millisecond clock are the whole seconds, so
        // "1234567890123" gives "1234567890".
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        String goodsId = "";
        // Goods id priority here is course, meal, goods; the cart and url order ids are not used.
        if (!TextUtils.isEmpty(courseId)) {
            goodsId = courseId;
        } else if (!TextUtils.isEmpty(mealId)) {
            goodsId = mealId;
        } else if (!TextUtils.isEmpty(this.goodsId)) {
            goodsId = this.goodsId;
        }
        String userId = HSApplication.getCurrentUser().getUserId() + goodsId;
        // Appends the first 6 hex characters of the MD5 of user id plus goods id, giving 16
        // characters; the same user and goods within one second give the same number.
        String userIdmd = MD5.hexDigest(userId.getBytes()).substring(0, 6);
        return time + userIdmd;
    }


    private void bindViews() {
        contentView = findViewById(R.id.content_view);
        emptyView = findViewById(R.id.empty_view);
        buyArea = findViewById(R.id.ll_for_buy);
        TextView emptyText = (TextView) findViewById(R.id.empty_text);
        emptyText.setText(R.string.text_empty_notice);                          // 空页面提示文本
        totalPriceView = (TextView) findViewById(R.id.tv_goods_totalPrice);         // 商品总价
        payButton = (Button) findViewById(R.id.btn_to_pay);
        payButton.setText("确定");
        payButton.setOnClickListener(this);
        // The button stays disabled until the order-info response arrives, so goodsPrice is never
        // checked before it is known.
        payButton.setEnabled(false);

        payMethodArea = findViewById(R.id.ll_pay_method);
        payMethodListView = (CustomListView) findViewById(R.id.lv_pay_method);                  // 支付方式
        // Routes row clicks to the single-select listener below, which sets payType.
        payMethodListView.setOnItemClickListener(payMethodClickListener);

        goodsNotice = (TextView) findViewById(R.id.tv_goods_notice);            // 无需付款提示

        goodsMessageArea = findViewById(R.id.ll_goods_message);
        goodsMessageView = (TextView) findViewById(R.id.tv_goods_message);      // 商品留言

        courseNameView = (TextView) findViewById(R.id.tv_buyCourse_name);                    // 商品名称
        goodsNameArea = findViewById(R.id.ll_goods_name);
        goodsSummaryArea = findViewById(R.id.ll_goods_summary);
        summaryView = (TextView) findViewById(R.id.tv_goods_summary);                     // 商品简述
        goodsPriceArea = findViewById(R.id.ll_goods_price);
        goodsPriceView = (TextView) findViewById(R.id.tv_goods_price);                    // 商品单价

        addressTitleView = (TextView) findViewById(R.id.tv_title);
        valueText = (TextView) findViewById(R.id.tv_value);
        couponArea= (LinearLayout) findViewById(R.id.ll_coupon_area);
        couponTitle= (TextView) findViewById(R.id.tv_coupon_title);
        couponContent= (TextView) findViewById(R.id.tv_coupon_content);

        receiverArrow = findViewById(R.id.iv_receiver_arrow);
        addressArea = findViewById(R.id.ll_address_view);

        stagesArea = findViewById(R.id.ll_stages_area);  //分期标签
        stageTitle= (TextView) findViewById(R.id.tv_stage_title);
        stageValue = (TextView) findViewById(R.id.tv_stage_value);
        goodTitle =  (TextView) findViewById(R.id.tv_good_title);

        goodNumArea= (LinearLayout) findViewById(R.id.ll_good_num_area);//数量
        numPlus= (ImageView) findViewById(R.id.iv_num_plus);
        numMinus= (ImageView) findViewById(R.id.iv_num_minus);
        numberInput= (EditText) findViewById(R.id.et_num_buy);

        accountArea= (LinearLayout) findViewById(R.id.ll_account_area); //使用余额
        accountValue= (TextView) findViewById(R.id.tv_account_value);
        accountUse= (RadioButton) findViewById(R.id.rb_account_use);

    }

    /**
     * True only when a loaded method has pay type "huisheng"; a null list gives false.
     */
    private boolean hasBalanceMethod() {
        if (payMethods!= null) {
            for (PayMethodEntity entity : payMethods) {
                if (TextUtils.equals(entity.getPayType(), "huisheng"))
                    return true;
            }
        }
        return false;
    }

    private AdapterView.OnItemClickListener payMethodClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Every row is cleared before the clicked one is marked, so exactly one method is
            // selected afterwards.
            for (PayMethodEntity entity : payMethods) {
                entity.setSelected(false);
            }
            PayMethodEntity selected = payMethods.get(position);
            selected.setSelected(true);
            payType = selected.getPayType();

            // The balance radio follows the list only when a balance method exists, and stays
            // checked only for the balance row itself.
            if (hasBalanceMethod())
                accountUse.setChecked(TextUtils.equals(payType,"huisheng"));

            payMethodAdapter.notifyDataSetChanged();
        }
    };



    private void showBalancePasswordInput() {

        CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
        // 获取布局
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout
                .dialog_account_pwd_input, null);
        final PayPasswordInput passwordInput = (PayPasswordInput) dialogView.findViewById(R.id.pay_pwd_input);
        TextView tv_num= (TextView)dialogView.findViewById(R.id.tv_account_poll_num);
        TextView textView = (TextView) dialogView.findViewById(R.id.tv_pwd_pay_title_dialog);
        TextView mRemember = (TextView) dialogView.findViewById(R.id.tv_account_remember_pwd);
        ImageView poll=(ImageView) dialogView.findViewById(R.id.iv_poll_close);
        final CustomDialog dialog = builder.create(dialogView);

        dialog.show();
        // Shows the price minus the coupon in display units, so 3000 and 500 show "25.0".
        tv_num.setText(String.valueOf((goodsPrice-couponValue)/100));
        poll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        mRemember.setOnClickListener(new View.OnClickListener() {//点击忘记密码
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), AccountPwdSetActivity.class));
                dialog.dismiss();
            }
        });
        passwordInput.setBorderLineColor(getResources().getColor(R.color.color_cccccc));
        passwordInput.setInputStyle(getResources().getColor(R.color.text_color_333333), 14, 6,
                false, 0x25CF);
        //完成监听
        passwordInput.setOnPasswordFinishListener(new PayPasswordInput.OnPasswordFinishListener() {//完成监听
            @Override
            public void onPasswordFinish(String password) {
                InputMethodUtils.hideSoftInput(getActivity());
                // Sends goodsPrice/100 as text, so 1999 becomes "19.99", while the coupon travels
                // separately as my_coupon_id inside drawAccount.
                drawAccount(password, String.valueOf(goodsPrice/100));
                dialog.dismiss();
            }
        });

        textView.setText("输入学途账户密码");
        Window dialogWindow =dialog. getWindow();

        DisplayMetrics dm =HSApplication.getAppContext().getResources().getDisplayMetrics();

        if (dialogWindow != null) {
            // Clearing the alt-focusable flag and asking for an always-visible soft input lets the
            // keyboard open with the dialog for the password boxes.
            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            WindowManager.LayoutParams p =dialogWindow.getAttributes(); // 获取对话框当前的参数值
            p.width = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 295, dm));

            p.height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, dm));
            dialogWindow.setAttributes(p);
        }
    }

    @Override
    public void onSuccess(JsonObject object, int flag) {

        // Every flag except 1 copies hint, action and action_url into PaySuccessActivity's static
        // fields before branching.
        if (flag != 1) {
            PaySuccessActivity.hint = object.getString("hint");
            PaySuccessActivity.action = object.getString("action");
            PaySuccessActivity.actionUrl = object.getString("action_url");
        }

        if (flag == 1) { // 订单信息
            // Undoes the empty state that onResponseError shows after a failed load.
            if (emptyView.getVisibility() == View.VISIBLE) {
                emptyView.setVisibility(View.GONE);
            }
            if (buyArea.getVisibility() == View.GONE) {
                buyArea.setVisibility(View.VISIBLE);
            }
            if (contentView.getVisibility() == View.GONE) {
                contentView.setVisibility(View.VISIBLE);
            }
            payButton.setEnabled(true); // the order info has loaded, so a purchase can start

            // The local hides the field of the same name; the address click opens the action it
            // carries.
            final JsonObject extendObject= object.getJsonObject("extend");

            if (extendObject != null) {//地址
                addressArea.setVisibility(View.VISIBLE);
                addressTitleView.setText(extendObject.getString("title"));
                String value = extendObject.getString("hint");
                valueText.setText(value);
                addressArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.openAction(getContext(), extendObject.getString("action"), extendObject.getString("action_url"));
                        // After the address action opens, the label changes to the prompt telling
                        // the user the value can be edited.
                        valueText.setText("点击可修改");
                    }
                });

            }else{
                addressArea.setVisibility(View.GONE);
            }

            final JsonObject stagesObj = object.getJsonObject("stages");
            if (stagesObj != null) {//分期
                stagesArea.setVisibility(View.VISIBLE);
                stageTitle.setText(stagesObj.getString("title"));
                stageValue.setText(stagesObj.getText("value"));
                stagesArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.openAction(getActivity(), stagesObj.getString("action"), stagesObj.getString("action_url"));
                    }
                });
            }else{
                stagesArea.setVisibility(View.GONE);
            }
            // Refreshed on every load, so a password set in another screen is seen after a reload.
            hasPayPassword= object.getBoolean("set_pwd");
            //是否使用数量插件
            setupNumberInput(object.getString("diff_num"));

            String balance_show=object.getString("show_balance");
            // Stored before showBalance runs; pay2 compares it with goodsPrice.
            balance=object.getFloat("balance");
            showBalance(balance_show);  //使用余额
            payUrl = object.getString("pay_url");
            payWay = object.getString("pay_way");
            String message = object.getString("message"); // 留言(商品)
            if (!TextUtils.isEmpty(message)) {
                goodsMessageView.setText(message);
                goodsMessageArea.setVisibility(View.VISIBLE);
            } else {
                goodsMessageArea.setVisibility(View.GONE);
            }
            goodsName = object.getString("name"); // 商品名称
            if (!TextUtils.isEmpty(goodsName)) {
                courseNameView.setText(goodsName);
                goodsNameArea.setVisibility(View.VISIBLE);
            } else {
                goodsNameArea.setVisibility(View.GONE);
            }
            payMethodArea.setVisibility(View.VISIBLE);


            goodsPrice = object.getFloat("price"); // 商品单价
            String goodsPriceName = object.getString("goods_price_name");   // 价格标题
            goodTitle.setText(TextUtils.isEmpty(goodsPriceName)?"商品价格":goodsPriceName);


            // A price of zero or less hides the method list and shows the no-payment notice; the
            // pay button then calls createOrder instead of pay2.
            if (goodsPrice > 0) {
                payMethodListView.setVisibility(View.VISIBLE);
                goodsNotice.setVisibility(View.GONE);
            } else {
                goodsNotice.setText("本订单无需付款，请直接点击“确定”！");
                goodsNotice.setVisibility(View.VISIBLE);
                payMethodListView.setVisibility(View.GONE);
            }

            // This total text is the default; a preselected coupon below replaces it with the
            // discounted sum.
            String showPrice = object.getText("show_price").toString(); // 展示给用户的价格
            if (!TextUtils.isEmpty(showPrice)) {
                goodsPriceView.setText(showPrice);
                totalPriceView.setText("  总计： "+ showPrice);
                goodsPriceArea.setVisibility(View.VISIBLE);
            } else {
                goodsPriceArea.setVisibility(View.GONE);
                totalPriceView.setText("");
            }


            final JsonObject coupon = object.getJsonObject("my_coupon");
            if(coupon!=null){
                couponArea.setVisibility(View.VISIBLE);
                couponTitle.setText(coupon.getString("title"));
                final List<JsonObject> couponData=coupon.getList();
                couponArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCouponSheet(object,couponData);
                    }
                });
                //默认选中的优惠券
                JsonObject selected=coupon.getJsonObject("selected");
                // The preselected coupon sets the label, uid and value as if picked in the sheet,
                // and the total shows price minus that value over 100.
                couponContent.setText(selected.getString("word"));
                setCouponUid( selected.getString("uid"));
                couponValue=selected.getInt("value");
                float price = object.getFloat("price");
                totalPriceView.setText("总计："+"￥"+(price-couponValue)/100);
            }else{
                couponArea.setVisibility(View.GONE);
            }

            String summary = object.getString("summary");
            if (!TextUtils.isEmpty(summary)) {
                summaryView.setText(summary);
                goodsSummaryArea.setVisibility(View.VISIBLE);
            } else {
                //商品简介取消显示
                goodsSummaryArea.setVisibility(View.GONE);
            }
            // Runs last, so payType is reset to "" after every order-info load that brings at
            // least one method.
            setPayMethods(object.getList());
        }
        else if (flag == 3) { // 支付宝支付
            EventBus.getDefault().postSticky(new DefaultNullEvent());
            final String orderString = object.getString("orderString");
            // PayTask.pay blocks until the Alipay flow ends, so it runs on its own thread and
            // posts the result string to payHandler.
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    PayTask payTask = new PayTask(PayCourseActivity.this);
                    String result = payTask.pay(orderString, true);
                    Message msg = new Message();
                    msg.what = SDK_PAY_FLAG;
                    msg.obj = result;
                    payHandler.sendMessage(msg);
                }
            };
            Thread payThread = new Thread(payRunnable);
            payThread.start();
            // The order id is kept so queryOrder can send it after the Alipay result arrives.
            orderId = object.getString("order_id");
        } else if (flag == 4) {  //微信支付
            orderId = object.getString("order_id");
            EventBus.getDefault().postSticky(new DefaultNullEvent());
            // The whole response JSON is handed to WXPay; success queries the order, an error
            // opens the fail screen with its code, and a cancel sends -2.
            WXPay.getInstance().init(this, getString(R.string.wx_app_id))
                    .pay(object.toString(), new WXPay.WXPayResultCallBack() {
                @Override
                public void onSuccess() {
                    queryOrder();
                }

                @Override
                public void onError(int errCode) {
                    Intent intent = new Intent(PayCourseActivity.this, PayFailActivity.class);
                    intent.putExtra("state_code", String.valueOf(errCode));
                    startActivity(intent);
                }

                @Override
                public void onCancel() {
                    Intent intent = new Intent(PayCourseActivity.this, PayFailActivity.class);
                    intent.putExtra("state_code", String.valueOf(-2));
                    startActivity(intent);
                }
            });
        } else if (flag == 5) {//银联支付
            EventBus.getDefault().postSticky(new DefaultNullEvent());
            orderId = object.getString("order_id");
            String tokenId = object.getString("token_id");
            // The model is filled even when a value is empty; the helper is built only when token,
            // agent and order number are all non-empty.
            heepayModel.setTokenId(tokenId);
            String agentId = object.getString("agent_id");
            heepayModel.setAgentId(agentId);
            String orderOn = object.getString("order_on");
            heepayModel.setBillNo(orderOn);
            if (!TextUtils.isEmpty(tokenId) && !TextUtils.isEmpty(agentId) && !TextUtils.isEmpty(orderOn)) {
                heepayHelper = new HeepayServiceHelper(this);
                heepayHelper.a(payHandler);
            } else {
                CustomToast.show("调用银联失败！");
            }
        } else if (flag == 7) {
            extendObject= object.getJsonObject("extend");
            EventBus.getDefault().postSticky(new DefaultNullEvent());
            // State 0 opens the success screen and finishes, state 1 opens the fail screen and
            // stays, and any other state does nothing more.
            if (object.getInt("state") == 0) {
                CustomToast.show("购买成功");
                startActivity(new Intent(this, PaySuccessActivity.class));
                finish();
            } else if (object.getInt("state") == 1) {
                CustomToast.show("购买失败");
                startActivity(new Intent(this, PayFailActivity.class));
            }
        } else if (flag == 10) {
            // The broadcast goes out before the action opens, and event 18 is posted only for a
            // topic reward with an amount.
            if ("gbuying_detail".equals(object.getString("action"))) {
                sendBroadcast(new Intent("com.zalsaro.anim_broadcast.buy_success"));
            }
            if(!TextUtils.isEmpty(amount) && !TextUtils.isEmpty(topicId)){
                EventBus.getDefault().post(new CommenEvent(18));
            }
            Utils.openAction(getContext(),object.getString("action"),object.getString("action_url"));
            finish();
        }
    }
    @Override
    public void reload(boolean update) {
        // A reload fetches the order info again through the same flag-1 path.
        super.reload(update);
        loadOrderInfo();
    }
    @Override
    public boolean onRequestFailed(int flag) {
        // Re-enables the pay button and hides loading for any flag, undoing the disable done
        // before a create request.
        payButton.setEnabled(true);
        hideLoading();
        return false;
    }

    @Override
    public boolean onResponseError(JsonObject object, int flag, boolean isError) {
        // Only a failed order-info load swaps the page to the empty view; other flags leave the
        // screen as it is.
        if (flag == 1) {
            if (emptyView.getVisibility() == View.GONE) {
                emptyView.setVisibility(View.VISIBLE);
            }
            if (buyArea.getVisibility() == View.VISIBLE) {
                buyArea.setVisibility(View.GONE);
            }
            if (contentView.getVisibility() == View.VISIBLE) {
                contentView.setVisibility(View.GONE);
            }
        }
        return false;
    }


    /**
     * Lets the anonymous listeners reach this activity by name instead of writing
     * PayCourseActivity.this.
     */
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onClick(View v) {
        if (v == payButton) {
            // At least one goods source, a gbuying value or an amount must be present, or only a
            // toast appears.
            if (TextUtils.isEmpty(courseId) && TextUtils.isEmpty(mealId) && TextUtils.isEmpty(goodsId) && TextUtils.isEmpty(urlOrderId) && TextUtils.isEmpty(cartIds) && TextUtils.isEmpty(gbuying)&&TextUtils.isEmpty(amount)) {
                CustomToast.show(R.string.go_buy_toast);
            } else {
                // Login comes first: a guest goes to the login screen with request code 8 and no
                // payment starts.
                if (!HSApplication.isLogin()) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivityForResult(intent, 8);
                }else if(goodsPrice > 0){
                    pay2();
                }else{
                    createOrder();
                }
            }

        } else if (v == valueText || v == receiverArrow) {
            // Opens the address picker with request code 9.
            startActivityForResult(new Intent(this, AddressActivity.class), 9);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("购买");

        // Registered before any request so the type-19 and type-20 events are caught from the
        // start.
        EventBus.getDefault().register(this);
        bindViews();

        // pageUrl and the extras are read before parseUrlParams() and loadOrderInfo(), because
        // both depend on them. Without a "value" extra, amount is the url's recharge or reward.
        pageUrl = getIntent().getStringExtra("url");
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
            amount = bundle.getString("value");
            topicId = bundle.getString("topic_id");
        }

        parseUrlParams();
        // A URL with recharge=500 and no "value" extra leaves amount as "500", which loadOrderInfo
        // then sends.
        if (TextUtils.isEmpty(amount)) {
            amount = !TextUtils.isEmpty(recharge) ? recharge : reward;
        }

        loadOrderInfo();

    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the destroyed activity stops receiving
        // events.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the page tracking that onResume started.
        MobclickAgent.onPageEnd("PayCourseActivity");
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("PayCourseActivity");
        MobclickAgent.onResume(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setPwdSuccess(CommenEvent event){
        if (event.getType() == 20) {
            hasPayPassword = true;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void stageApply(CommenEvent<String> event){  //分期申请
        // Type 19 replaces pageUrl with the event data, re-parses it and reloads; ids missing from
        // the new URL keep their earlier values.
        if (event.getType() == 19) {
            pageUrl=event.getData();
            parseUrlParams();
            loadOrderInfo();
        }
    }
}
