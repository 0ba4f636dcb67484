/*
 * Shows answer-card membership options as tabs with a grid of prices, and lets the user buy the
 * chosen one through Alipay or WeChat Pay. The page request goes to the url passed in the intent.
 * Its first response builds one tab per head entry, and selecting a tab adds that card_id to the
 * same UrlHelper and reloads. showData fills the header, price grid, pay methods and my-card link,
 * and records the first price in AnswerMemberPriceManager. Buying creates an order, runs the
 * payment SDK, then queries the order and opens the action the server returns.
 */
package com.zalsaro.activity.mine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.zalsaro.R;
import com.zalsaro.common.BaseRvNoTypeAdapter;
import com.zalsaro.common.CommonActivity;
import com.zalsaro.event.CommenEvent;
import com.zalsaro.manager.AnswerMemberPriceManager;
import com.zalsaro.network.HttpHelper;
import com.zalsaro.network.JsonObject;
import com.zalsaro.network.UrlHelper;
import com.zalsaro.pay.alipay.Alipay;
import com.zalsaro.pay.wxpay.WXPay;
import com.zalsaro.util.Utils;
import com.zalsaro.widget.CustomToast;
import com.zalsaro.widget.PayDialog;
import com.makeramen.roundedimageview.RoundedImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 购买答疑卡
 */
public class AnswerMemmberBuyActivity extends CommonActivity implements HttpHelper.HttpListener {

    @BindView(R.id.iv_back_common)
    ImageView mIvBackCommon;
    @BindView(R.id.iv_menu_common_title)
    ImageView mIvMenuCommonTitle;
    @BindView(R.id.tv_menu_text)
    TextView mTvMenuText;
    @BindView(R.id.tv_title_common)
    TextView mTvTitleCommon;
    @BindView(R.id.tl_answer_tab)
    TabLayout mTlAnswerTab;
    @BindView(R.id.riv_answer_card)
    RoundedImageView mRivAnswerCard;
    @BindView(R.id.tv_answer_card_title)
    TextView mTvAnswerCardTitle;
    @BindView(R.id.tv_answer_card_count)
    TextView mTvAnswerCardCount;
    @BindView(R.id.tv_answer_card_day_count)
    TextView mTvAnswerCardDayCount;
    @BindView(R.id.tv_answer_memmber_price)
    TextView mTvAnswerMemmberPrice;
    @BindView(R.id.rv_answer_price)
    RecyclerView mRvAnswerPrice;
    @BindView(R.id.tv_answer_explain)
    TextView mTvAnswerExplain;
    @BindView(R.id.btn_answer_pay)
    Button mBtnAnswerPay;
    @BindView(R.id.tv_answer_price_text)
    TextView mTvAnswerPriceText;

    private Unbinder unbinder;

    private BaseRvNoTypeAdapter adapter;
    /**
     * Kept in a field so showData can attach it only after the tabs are built and the initial tab
     * is chosen. While it is detached, selecting a tab does not reload.
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener;

    /**
     * Built once from the intent url and reused for every page load. The tab listener adds card_id
     * to it, so later loads carry the chosen card.
     */
    private UrlHelper urlHelper;

    /**
     * Null until the first response. While it is null, the next response builds the tabs, so they
     * are built only once. Positions in this list match tab positions.
     */
    private List<JsonObject> cardList;

    //当前显示的答疑卡索引，默认0
    private int currentTabIndex;
    //支付方式
    private List<JsonObject> payMethods;

    //我的答疑卡相关信息
    private JsonObject myCard;

    //当前订单号
    private String orderId;

    private String url;
    //是否可以买答疑卡
    private boolean canPay;

    //微信支付
    private void payWithWeChat(String jsonString) {
        // The whole create-order reply is passed to WXPay as JSON text. A reported success is not
        // taken as final: queryOrder asks the server for the order state.
        WXPay.getInstance().init(this, getString(R.string.wx_app_id))
                .pay(jsonString, new WXPay.WXPayResultCallBack() {
                    @Override
                    public void onSuccess() {
                        //查询支付状态
                        queryOrder();
                    }

                    @Override
                    public void onError(int error_code) {
                        CustomToast.show("微信支付失败");

                    }

                    @Override
                    public void onCancel() {
                        CustomToast.show("取消支付");
                    }
                });
    }

    //支付宝支付
    private void payWithAlipay(String orderInfo) {
        // Alipay receives only the orderString from the create-order reply. Both success and the
        // processing state go on to queryOrder; errors and cancel only show a toast.
        Alipay.getInstance().init(this, orderInfo, new Alipay.AlipayResultCallBack() {
            @Override
            public void onSuccess() {
                queryOrder();
            }

            @Override
            public void onError(int resultStatus) {
                CustomToast.show("支付宝支付失败");
            }

            @Override
            public void onProcessing() {
                queryOrder();
            }

            @Override
            public void onCancel() {
                CustomToast.show("取消支付");
            }
        }).pay();
    }

    /**
     * Reads the price selected in AnswerMemberPriceManager and sends its card_id and price_id with
     * the pay type. The loading indicator shown before the request is hidden here only when the
     * request itself fails.
     */
    private void createOrder(final String payType) {
        //创建订单
        JsonObject jsonObject = AnswerMemberPriceManager.getInstance().getSelectedPrice();
        UrlHelper urlHelper = new UrlHelper("orders/create");
        urlHelper.addParam("pay_type",payType);
        urlHelper.addParam("card_id", jsonObject.getString("card_id"));
        urlHelper.addParam("price_id", jsonObject.getString("price_id"));

        HttpHelper httpHelper = new HttpHelper(this);
        showLoading();
        httpHelper.request(urlHelper, new HttpHelper.HttpListener() {
            @Override
            public void onSuccess(JsonObject object, int callBackType) {
                // orderId is stored before the payment SDK starts, because queryOrder sends it
                // after payment. A payType other than alipay or wxpay gets no handling in this
                // callback.
                if (TextUtils.equals(payType, "alipay")) {
                    orderId = object.getString("order_id");
                    String orderInfo = object.getString("orderString");
                    payWithAlipay(orderInfo);
                } else if(TextUtils.equals(payType, "wxpay")){
                    orderId = object.getString("order_id");
                    payWithWeChat(object.toString());
                }
            }

            @Override
            public boolean onRequestFailed(int callBackType) {
                hideLoading();
                return false;
            }

            @Override
            public boolean onResponseError(JsonObject object, int callBackType, boolean isError) {
                // An error reply's msg field is shown as a toast.
                CustomToast.show(object.getString("msg"));
                return false;
            }
        });
    }


    /**
     * Without an intent the screen closes. Otherwise the first page load uses the intent url with
     * no card_id added yet.
     */
    private void parseIntentData() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        url = intent.getStringExtra("url");
        urlHelper = new UrlHelper(url);
        loadData(true);
    }


    @Override
    public int getLayoutId() {
        return R.layout.activity_answer_memmber_buy;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unbinder = ButterKnife.bind(this);
        // Registering here is what lets refreshCardInfo receive events; onDestroy unregisters.
        EventBus.getDefault().register(this);
        initTitleBar();
        // The adapter and tab listener created here are used by showData, so this runs before
        // parseIntentData starts the first load.
        initTabsAndList();
        parseIntentData();
    }

    //初始化标题栏
    private void initTitleBar() {
        mTvTitleCommon.setText("答疑会员");
        mTvMenuText.setVisibility(View.VISIBLE);
        // Placeholder label. showData replaces it with the mycard title and, only then, makes it
        // clickable.
        mTvMenuText.setText("我的答疑卡");
        mIvBackCommon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initTabsAndList() {
        //选项卡
        mTlAnswerTab.setSelectedTabIndicatorColor(Utils.getColor(R.color.color_05c0fd));
        mTlAnswerTab.setTabMode(TabLayout.MODE_SCROLLABLE);
        mTlAnswerTab.setTabTextColors(Utils.getColor(R.color.color_999999), Utils.getColor(R.color.text_color_333333));
        // Stores the tab position and, once cards are loaded, adds that tab's card_id to the page
        // request and reloads. The unselect and reselect callbacks do nothing.
        tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                currentTabIndex = tab.getPosition();
                if (cardList != null) {
                    JsonObject jsonCard = cardList.get(currentTabIndex);
                    if (jsonCard != null) {
                        urlHelper.addParam("card_id", jsonCard.getString("card_id"));
                        loadData(true);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };

        //价格
        mRvAnswerPrice.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        // Prices show two per row, each with a 20 dp gap below it.
        mRvAnswerPrice.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom =  Utils.dp2px(getActivity(), 20);
            }
        });
        // Starts empty; showData supplies the price list through setNewData.
        adapter = new BaseRvNoTypeAdapter(null);
        mRvAnswerPrice.setAdapter(adapter);
        adapter.bindToRecyclerView(mRvAnswerPrice);
        adapter.setFlag(false);
        adapter.setItemType("answer_price");

    }


    /**
     * Every page load from loadData reports here. The order create and query requests use their
     * own listeners.
     */
    @Override
    public void onSuccess(JsonObject object, int callBackType) {
        showData(object);
    }

    @Override
    public void loadData(boolean isRefresh) {
        super.loadData(isRefresh);
        // The activity itself is the listener, so each reply goes through onSuccess to showData.
        new HttpHelper(getActivity()).request(urlHelper, AnswerMemmberBuyActivity.this);

    }

    @Override
    public boolean onRequestFailed(int callBackType) {
        // Hides the loading indicator when a request fails. Error replies to page loads show
        // nothing here.
        hideLoading();
        return false;
    }

    @Override
    public boolean onResponseError(JsonObject object, int callBackType, boolean isError) {
        return false;
    }

    @Override
    public void showData(JsonObject data) {
        super.showData(data);
        // Tabs are built only from the first reply. Listeners are cleared first because the first
        // tab added to an empty TabLayout becomes selected, which would otherwise trigger a
        // reload.
        if (cardList == null) {
            mTlAnswerTab.removeAllTabs();
            mTlAnswerTab.clearOnTabSelectedListeners();
            cardList = data.getJsonList("head");
            //设置选项卡
            if (cardList != null) {
                for (JsonObject jsonObject : cardList) {
                    mTlAnswerTab.addTab(mTlAnswerTab.newTab().setText(jsonObject.getString("card_name")));
                }
            }
        }

        //设置我的答疑卡
        myCard = data.getJsonObject("mycard");
        if (myCard != null) {
            mTvMenuText.setText(myCard.getString("title"));
            mTvMenuText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.openAction(AnswerMemmberBuyActivity.this, myCard.getString("action"), myCard.getString("action_url"));
                }
            });
        }

        //设置按钮
        canPay = data.getBoolean("can_pay");
        // can_pay switches the button between buying and viewing the existing card. The click
        // handler below checks it again at click time.
        if (canPay) {
            mBtnAnswerPay.setText("购买");
            mTvAnswerPriceText.setText("总计 ￥");
        } else {
            mTvAnswerPriceText.setText("当前已有答疑卡");
            mBtnAnswerPay.setText("点击查看");
        }

        JsonObject showCard = data.getJsonObject("data");
        if (showCard != null) {
            //设置卡片信息
            String cardName = showCard.getString("card_name");
            mTvAnswerCardTitle.setText(cardName);

            String card_type = showCard.getString("card_type");
            // card_type "1" picks one icon; any other value, including null, picks the other.
            mRivAnswerCard.setImageResource(TextUtils.equals(card_type, "1") ? R.drawable.ic_answer_second : R.drawable.ic_answer_month);

            //初始化tab选中状态
            for (int i = 0; cardList != null && i < cardList.size(); i++) {
                // Example: tab card_types are "1" and "2", the current tab is 0, and the shown
                // card_type is "2". At i=1 the types match and tab 0 shows "1", so tab 1 is
                // selected and the loop stops. On the first reply the listener is not attached
                // yet, so this selection causes no reload.
                JsonObject jsonTabType = cardList.get(i);
                String tabCardType = jsonTabType.getString("card_type");
                // The loop selects the first tab whose card_type matches the shown card, and only
                // if the current tab does not already show that card_type.
                if (TextUtils.equals(tabCardType, card_type) && !TextUtils.equals(cardList.get(currentTabIndex).getString("card_type"), card_type)) {
                    TabLayout.Tab tab = mTlAnswerTab.getTabAt(i);
                    if (tab != null) {
                        tab.select();
                    }
                    break;
                }
            }
            // Attached only after the initial selection above, so that the first reply's selection
            // does not start a load.
            mTlAnswerTab.addOnTabSelectedListener(tabSelectedListener);

            //设置说明
            CharSequence spanned = showCard.getText("card_info");
            mTvAnswerExplain.setText(spanned);

            // The first price fills the header and becomes selection 0 in
            // AnswerMemberPriceManager, which createOrder and queryOrder read. The price text
            // stays empty when can_pay is false. An empty list updates only the grid.
            List<JsonObject> list = showCard.getList();
            if (list != null) {
                if (list.size() > 0) {
                    JsonObject jsonObject = list.get(0);
                    mTvAnswerCardCount.setText(jsonObject.getString("card_num"));
                    mTvAnswerCardDayCount.setText(jsonObject.getString("expire_time"));
                    mTvAnswerMemmberPrice.setText(canPay ? jsonObject.getString("price") : "");
                    AnswerMemberPriceManager.getInstance().setSelectedPrice(0, jsonObject);
                }
                adapter.setNewData(list);
            }
            // Null when the card has no pay_method list; it is handed to the pay dialog as is.
            payMethods = showCard.getJsonList("pay_method");
        }

        //购买
        mBtnAnswerPay.setOnClickListener(new View.OnClickListener() {
            // This handler is set again on each reply. With canPay it opens the pay dialog;
            // otherwise it opens the my-card action when the reply gave one.
            @Override
            public void onClick(View view) {
                if (canPay) {
                    showPayDialog();
                } else {
                    if (myCard != null) {
                        Utils.openAction(getActivity(), myCard.getString("action"), myCard.getString("action_url"));
                    }
                }
            }
        });
    }

    private void showPayDialog() {
        // The dialog is sized after show() so that it fills the screen width, with its height
        // fitting the content.
        final PayDialog payDialog = new PayDialog(this, R.style.DialogTheme);
        payDialog.show();
        //设置布局填充屏幕的尺寸
        Window window = payDialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        payDialog.setPayMethods(payMethods);
        payDialog.setPayCallback(new PayDialog.PayCallback() {
            @Override
            public void onPayMethodSelected(String payMethod) {
                // Only alipay and wxpay start an order; any other method is ignored.
                if (TextUtils.equals(payMethod,"alipay")) {
                    //支付宝支付 开始支付，生成订单，获取订单信息，调用支付宝支付
                    createOrder("alipay");

                } else if (TextUtils.equals(payMethod, "wxpay")) {
                    //微信支付
                    createOrder("wxpay");
                }

            }
        });

    }

    //查询订单状态
    private void queryOrder() {
        // Sends orderId with the card_id and price_id of the selection current at query time.
        // These match the order only if the selection has not changed since createOrder. On
        // success it opens the action the server returns and closes this screen.
        showLoading();
        JsonObject jsonObject = AnswerMemberPriceManager.getInstance().getSelectedPrice();
        UrlHelper urlHelper = new UrlHelper("orders/query");
        urlHelper.addParam("order_id", orderId);
        urlHelper.addParam("card_id", jsonObject.getString("card_id"));
        urlHelper.addParam("price_id", jsonObject.getString("price_id"));

        new HttpHelper(getActivity()).request(urlHelper, new HttpHelper.HttpListener() {
            @Override
            public void onSuccess(JsonObject object, int callBackType) {
                Utils.openAction(getContext(), object.getString("action") ,object.getString("action_url"));
                finish();
            }

            @Override
            public boolean onRequestFailed(int callBackType) {
                hideLoading();
                return false;
            }

            @Override
            public boolean onResponseError(JsonObject object, int callBackType, boolean isError) {
                CustomToast.show(object.getString("msg"));
                return false;
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (unbinder != null) {
            unbinder.unbind();
        }
        // Balances the register in onCreate, so a destroyed screen gets no more events.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Page end and pause are recorded here, matching the start and resume recorded in
        // onResume.
        MobclickAgent.onPageEnd(AnswerMemmberBuyActivity.class.getSimpleName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(AnswerMemmberBuyActivity.class.getSimpleName());
        MobclickAgent.onResume(this);
    }

    @Subscribe
    public void refreshCardInfo(CommenEvent<JsonObject> commenEvent) {
        // Only type 24 is handled. Its data is a price entry whose count, expiry and price replace
        // the header, with the price blank when canPay is false. The selection in
        // AnswerMemberPriceManager is not changed here.
        if (commenEvent.getType() == 24) {
            JsonObject jsonObject = commenEvent.getData();
            mTvAnswerCardCount.setText(jsonObject.getString("card_num"));
            mTvAnswerCardDayCount.setText(jsonObject.getString("expire_time"));
            mTvAnswerMemmberPrice.setText(canPay ? jsonObject.getString("price") : "");
        }
    }

    /**
     * Returns this activity so anonymous listeners can pass it where an Activity is needed.
     */
    public Activity getActivity() {
        return this;
    }
}
