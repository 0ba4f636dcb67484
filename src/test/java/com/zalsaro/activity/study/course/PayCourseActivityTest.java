/*
 * Drives PayCourseActivity, the checkout screen, through Robolectric against a stub ApiServer that
 * is started once for the whole class, so balances, orders, topics and replies carry over from one
 * test to the next. Each test opens the screen with an orders/info url through open, which writes
 * the user's credentials, builds the activity and idles until the order has either loaded (pay
 * button enabled) or failed (empty view shown). The tests then pick a payment method, press pay
 * and check the server's stored state, the latest toast and the next started activity. Because the
 * state is shared, amounts are checked as changes from a value read just before paying, not as
 * fixed totals.
 */
package com.zalsaro.activity.study.course;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.zalsaro.R;
import com.zalsaro.TestSupport;
import com.zalsaro.activity.general.LoginActivity;
import com.zalsaro.activity.mine.AccountPwdSetActivity;
import com.zalsaro.activity.mine.AddressActivity;
import com.zalsaro.entity.PayMethodEntity;
import com.zalsaro.event.CommenEvent;
import com.zalsaro.util.PrefHelper;
import com.zalsaro.wxapi.MD5;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubs.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayCourseActivityTest {
    private static ApiServer server;
    private final List<ActivityController<PayCourseActivity>> opened = new ArrayList<>();
    /**
     * The most recently opened screen; every helper below acts on it, so a second open in a test
     * redirects all of them.
     */
    private PayCourseActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void closeAndPayNothing() {
        // Clearing the PayTask test result keeps a status set by one test, such as 9000 in the
        // paid Alipay test, from reaching the next.
        PayTask.setTestResultStatus(null);
        for (ActivityController<PayCourseActivity> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    /** Opens the checkout for the order-info path as user (null: signed out) and waits for the answer. */
    private void open(String user, String url) throws Exception {
        open(user, new Intent().putExtra("url", url));
    }

    private void open(String user, Intent intent) throws Exception {
        // Points the app at the shared server before each screen is built.
        TestSupport.useServer(server);
        // With null nothing is written, so this call puts no user id or token in place; the
        // sign-in test relies on that to reach the login screen.
        if (user != null) {
            PrefHelper.putString("user_id", user);
            PrefHelper.putString("token", "token-" + user);
        }
        opened.add(Robolectric.buildActivity(PayCourseActivity.class, intent).setup());
        activity = opened.get(opened.size() - 1).get();
        // The wait ends on either outcome, so a test for a failing url does not time out; each
        // test then checks which outcome it got.
        TestSupport.idleUntil(() -> activity.findViewById(R.id.btn_to_pay).isEnabled()
                || activity.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ListView methods() {
        return activity.findViewById(R.id.lv_pay_method);
    }

    private void choose(int position) {
        // The row's position doubles as the item id, and no row view is passed.
        methods().performItemClick(null, position, position);
    }

    private void pay() {
        activity.findViewById(R.id.btn_to_pay).performClick();
    }

    private Intent waitForStart() throws Exception {
        // Peeks inside the wait so the intent is not consumed, then takes it off the queue once it
        // is there.
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private void waitForToast(String toast) throws Exception {
        // Only the most recent toast is compared, so a matching toast further back does not end
        // the wait.
        TestSupport.idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void balancePaymentWithPasswordDeductsAndOpensTheAction() throws Exception {
        open("1", "orders/info?course_id=1");
        assertEquals("考研英语词汇精讲", text(R.id.tv_buyCourse_name));
        assertEquals("5500 个核心词汇，真题例句逐词讲解", text(R.id.tv_goods_summary));
        assertEquals("￥99.00", text(R.id.tv_goods_price));
        assertEquals("总计：￥99.0", text(R.id.tv_goods_totalPrice));
        assertEquals("购买后一年内可反复观看", text(R.id.tv_goods_message));
        // A course order offers four payment methods; the recharge test sees three.
        assertEquals(4, methods().getAdapter().getCount());

        // Tapping the account area moves the selection to the method whose pay type is huisheng,
        // and the loop checks it is the only one selected.
        activity.findViewById(R.id.ll_account_area).performClick();
        for (int i = 0; i < 4; i++) {
            PayMethodEntity method = (PayMethodEntity) methods().getAdapter().getItem(i);
            assertEquals(method.getPayType().equals("huisheng"), method.isSelected());
        }
        // Read right before paying: the course costs ￥99.00, kept as 9900 in the balance map, so a
        // successful payment leaves balance - 9900.
        int balance = server.balances.get("1");
        pay();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("99.0", ((TextView) dialog.findViewById(R.id.tv_account_poll_num)).getText().toString());
        ((TextView) dialog.findViewById(R.id.pay_pwd_input)).setText("123456");
        TestSupport.idleUntil(() -> activity.isFinishing());

        assertEquals(balance - 9900, (int) server.balances.get("1"));
        assertEquals("支付成功，已从余额扣除 ￥99.00", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().endsWith(".SearchListActivity"));
        assertEquals("course/mine", next.getStringExtra("url"));
    }

    /**
     * Pays the open order from the account balance with password 123456 and waits until the screen
     * finishes, the same steps the first test takes one by one.
     */
    private void payFromBalance() throws Exception {
        activity.findViewById(R.id.ll_account_area).performClick();
        pay();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.pay_pwd_input)).setText("123456");
        TestSupport.idleUntil(() -> activity.isFinishing());
    }

    /** Records the events that an open topic screen would receive. */
    public static class TopicScreen {
        /**
         * Event types in the order they arrive; the test registers an instance on the default
         * EventBus only around the reward payments.
         */
        final List<Integer> events = new ArrayList<>();

        @Subscribe
        public void refresh(CommenEvent event) {
            events.add(event.getType());
        }
    }

    @Test
    public void anUnpaidOrderAndATopicRewardArePaidFromTheBalance() throws Exception {
        // Adds 9900 for the course order plus 500 for the ￥5 topic reward, so user 1 can afford
        // both balance payments below whatever earlier tests spent.
        server.balances.merge("1", 9900 + 500, Integer::sum);
        open("1", "orders/info?course_id=1");
        // Method 0 with no test result set leaves an unpaid order behind, as the unpaid Alipay
        // test shows; waitForStart waits for that flow to end, and the new order's id is then
        // reopened.
        choose(0);
        pay();
        waitForStart();
        Map<String, Object> order = server.orders.get(server.orders.size() - 1);
        open("1", "orders/info?order_id=" + order.get("order_id"));
        assertEquals("考研英语词汇精讲", text(R.id.tv_buyCourse_name));
        assertEquals("￥99.00", text(R.id.tv_goods_price));
        int orders = server.orders.size();
        int balance = server.balances.get("1");
        payFromBalance();
        assertEquals(true, order.get("paid"));
        // Paying an existing order marks it paid without adding another order.
        assertEquals(orders, server.orders.size());
        assertEquals(balance - 9900, (int) server.balances.get("1"));

        // As the topic screen opens them: the header's reward by its url, a floor's with topic_id in the bundle.
        TopicScreen topicScreen = new TopicScreen();
        EventBus.getDefault().register(topicScreen);
        // Rewards use the balance's units: reward=5 adds 500 to the topic and takes 500 from the
        // payer.
        int reward = server.topics.get("1").reward;
        // Empties the queue of started intents so the null check after the reward payment sees
        // only what that payment started.
        shadowOf(activity).clearNextStartedActivities();
        open("1", "orders/info?reward=5&topic_id=1");
        assertEquals("悬赏：英语四级阅读怎么提高？", text(R.id.tv_buyCourse_name));
        payFromBalance();
        assertEquals(reward + 500, server.topics.get("1").reward);
        assertEquals(balance - 9900 - 500, (int) server.balances.get("1"));
        // A topic reward payment finishes without opening another screen, unlike the course
        // payment, which opens course/mine.
        assertNull(shadowOf(activity).getNextStartedActivity());

        int floor = server.replies.get("12").reward;
        // User 2 pays a reward of 2 on reply 12, with topic_id sent as a separate extra rather
        // than inside the url; this comes from user 2's balance, so user 1's balance is not
        // rechecked.
        open("2", new Intent().putExtra("url", "orders/info?reward=2&reply_id=12").putExtra("topic_id", "1"));
        payFromBalance();
        EventBus.getDefault().unregister(topicScreen);
        assertEquals(floor + 200, server.replies.get("12").reward);
        // One type-18 event per reward payment, the topic's and the reply's, each received by the
        // registered TopicScreen.
        assertEquals(Arrays.asList(18, 18), topicScreen.events);
    }

    @Test
    public void cartRechargeAndGroupBuyShowTheirPagesAndWrongOnesTheEmptyPage() throws Exception {
        open("1", "orders/info?cart_ids=1,3");
        // Cart ids 1 and 3 give a two-item order priced ￥134.00.
        assertEquals("购物车商品（共 2 件）", text(R.id.tv_buyCourse_name));
        assertEquals("￥134.00", text(R.id.tv_goods_price));
        open("1", "orders/info?goods_id=3&gbuying=1&gbuying_id=1");
        assertEquals("￥25.00", text(R.id.tv_goods_price));
        open("1", "orders/info?recharge=50");
        assertEquals("￥50.00", text(R.id.tv_goods_price));
        // A recharge offers three methods and hides the account balance area.
        assertEquals(3, methods().getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_account_area).getVisibility());
        choose(0);
        pay();
        waitForStart();
        // The unpaid recharge order, reopened by id, still shows ￥50.00 and three methods.
        open("1", "orders/info?order_id=" + server.orders.get(server.orders.size() - 1).get("order_id"));
        assertEquals("￥50.00", text(R.id.tv_goods_price));
        assertEquals(3, methods().getAdapter().getCount());

        // Cart id 9 is unknown to the server, so the screen shows the empty view and the server's
        // message as a toast.
        open("1", "orders/info?cart_ids=1,9");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals("购物车中的商品 9 不存在", ShadowToast.getTextOfLatestToast());
        // User 3 opening order 1 gets the empty view and the order-not-found message.
        open("3", "orders/info?order_id=1");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals("订单不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void balanceRulesAndPasswordSetting() throws Exception {
        open("1", "orders/info?course_id=1");
        int balance = server.balances.get("1");
        activity.findViewById(R.id.ll_account_area).performClick();
        pay();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.pay_pwd_input)).setText("654321");
        waitForToast("支付密码错误，请重新输入");
        assertFalse(activity.isFinishing());
        assertEquals(balance, (int) server.balances.get("1"));

        // User 2 cannot cover ￥99.00, so paying from the balance ends in the insufficient-balance
        // toast.
        open("2", "orders/info?course_id=1");
        activity.findViewById(R.id.ll_account_area).performClick();
        pay();
        waitForToast("学途账户余额不足");

        // Gives user 3 a balance of 5000 before opening goods 3, so the next stop comes from the
        // missing pay password.
        server.balances.put("3", 5000);
        open("3", "orders/info?goods_id=3");
        // With method 3 chosen and no pay password for user 3, pressing pay shows a tip dialog
        // instead of the password dialog.
        choose(3);
        pay();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("没有支付密码，请去设置", ((TextView) tip.findViewById(R.id.tv_account_dialog_tip)).getText().toString());
        tip.findViewById(R.id.tv_account_save).performClick();
        assertEquals(AccountPwdSetActivity.class.getName(), waitForStart().getComponent().getClassName());

        // A type-20 CommenEvent changes what pay does next: the password dialog appears instead of
        // the tip.
        EventBus.getDefault().post(new CommenEvent(20));
        pay();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.pay_pwd_input) != null);
    }

    @Test
    public void alipayUnpaidCreatesTheOrderAndOpensPayFail() throws Exception {
        open("1", "orders/info?course_id=1");
        choose(1);
        // Choosing 1 and then 0 leaves only row 0 selected, so selection is single.
        choose(0);
        assertTrue(((PayMethodEntity) methods().getAdapter().getItem(0)).isSelected());
        assertFalse(((PayMethodEntity) methods().getAdapter().getItem(1)).isSelected());
        int orders = server.orders.size();
        // With no test result status, the Alipay flow ends in PayFailActivity with state_code 6001
        // and the order stays unpaid.
        pay();
        Intent fail = waitForStart();
        assertEquals(PayFailActivity.class.getName(), fail.getComponent().getClassName());
        assertEquals("6001", fail.getStringExtra("state_code"));

        // Orders are appended, so the count read before paying is the index of the order this
        // payment created.
        Map<String, Object> order = server.orders.get(orders);
        assertEquals("alipay", order.get("pay_type"));
        assertEquals(false, order.get("paid"));
        String orderNum = (String) order.get("order_num");
        // Order numbers are ten digits followed by six hex characters, and those six equal the
        // first six of the MD5 hex digest of the string "11".
        assertTrue(orderNum, orderNum.matches("\\d{10}[0-9a-f]{6}"));
        assertEquals(MD5.hexDigest("11".getBytes()).substring(0, 6), orderNum.substring(10));
        // A failed payment opens PayFailActivity but leaves the checkout open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void alipayPaidQueriesTheOrderAndOpensTheAction() throws Exception {
        // Set before open so PayTask returns 9000 for this payment; @After clears it.
        PayTask.setTestResultStatus("9000");
        open("1", "orders/info?course_id=1");
        choose(0);
        pay();
        TestSupport.idleUntil(() -> activity.isFinishing());
        // The last request the server received is orders/query for the order just created; the
        // screen then opens course/mine and finishes.
        ApiServer.Request query = server.requests.get(server.requests.size() - 1);
        assertEquals("orders/query", query.path);
        assertEquals(server.orders.get(server.orders.size() - 1).get("order_id"), query.param("order_id"));
        assertEquals("course/mine", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void wechatAndHeepayWithoutTheirApps() throws Exception {
        open("1", "orders/info?course_id=1");
        choose(1);
        pay();
        // Without WeChat installed, method 1 only shows a toast.
        waitForToast("未安装微信或微信版本低，无法使用微信支付，请升级微信后重试");

        int requests = server.requests.size();
        // Method 2 without the com.junnet.heepay package: after draining the main looper, no
        // request was sent and no screen was started.
        choose(2);
        pay();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(requests, server.requests.size());
        assertNull(shadowOf(activity).getNextStartedActivity());

        PackageInfo heepay = new PackageInfo();
        heepay.packageName = "com.junnet.heepay";
        // Installs that package in Robolectric's package manager; the same pay now creates a
        // heepay order and, with nothing paid, ends in a toast.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(heepay);
        pay();
        waitForToast("未支付");
        assertEquals("heepay", server.orders.get(server.orders.size() - 1).get("pay_type"));
    }

    @Test
    public void freeOrderNeedsNoPayment() throws Exception {
        // Course 2 costs nothing, so a notice replaces the method list.
        open("1", "orders/info?course_id=2");
        assertEquals("本订单无需付款，请直接点击“确定”！", text(R.id.tv_goods_notice));
        assertEquals(View.GONE, methods().getVisibility());
        pay();
        TestSupport.idleUntil(() -> activity.isFinishing());
        assertEquals("购买成功", ShadowToast.getTextOfLatestToast());
        assertEquals(PaySuccessActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // PaySuccessActivity.hint is static, so the test can read it after the screen has started.
        assertEquals("购买成功：英语学习方法公开课", PaySuccessActivity.hint);
        assertEquals(true, server.orders.get(server.orders.size() - 1).get("paid"));
    }

    @Test
    public void couponSheetSetsTheCouponAndTotal() throws Exception {
        open("1", "orders/info?course_id=1");
        activity.findViewById(R.id.ll_coupon_area).performClick();
        // The sheet is the application's latest PopupWindow, opened by the coupon area.
        PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView list = sheet.getContentView().findViewById(R.id.rv_coupon_list_available);
        // A RecyclerView creates its child views only during layout, so the list is measured and
        // laid out by hand before getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1000);
        assertEquals(2, list.getAdapter().getItemCount());
        // Picking the first of the two coupons shows 10元优惠券, cuts the total from 99.0 to 89.0 and
        // dismisses the sheet.
        list.getChildAt(0).performClick();
        assertEquals("10元优惠券", text(R.id.tv_coupon_content));
        assertEquals("总计：￥89.0", text(R.id.tv_goods_totalPrice));
        assertFalse(sheet.isShowing());
    }

    @Test
    public void quantityButtonsAndTypingChangeTheTotal() throws Exception {
        // price_diff=1 brings up the quantity controls; the count starts at 1, so minus is
        // disabled.
        open("1", "orders/info?course_id=1&price_diff=1");
        View minus = activity.findViewById(R.id.iv_num_minus);
        assertFalse(minus.isEnabled());
        activity.findViewById(R.id.iv_num_plus).performClick();
        assertEquals("2", text(R.id.et_num_buy));
        // Two at ￥99 each gives 198.0.
        assertEquals("总计:￥198.0", text(R.id.tv_goods_totalPrice));
        assertTrue(minus.isEnabled());
        minus.performClick();
        assertFalse(minus.isEnabled());
        ((TextView) activity.findViewById(R.id.et_num_buy)).setText("3");
        // Typing into the quantity field updates the total without any button: 3 × 99 = 297.0.
        assertEquals("总计:￥297.0", text(R.id.tv_goods_totalPrice));
    }

    @Test
    public void signInAddressLoadFailureAndReload() throws Exception {
        // Opened without credentials, so pressing pay starts LoginActivity for a result with
        // request code 8 instead of paying.
        open(null, "orders/info?goods_id=3");
        pay();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(8, login.requestCode);

        // The address row opens AddressActivity while its value still shows the edit hint.
        activity.findViewById(R.id.ll_address_view).performClick();
        assertEquals(AddressActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("点击可修改", text(R.id.tv_value));

        // With a token stored, pay gets past sign-in and stops at the payment method, since none
        // was chosen.
        PrefHelper.putString("token", "token-1");
        pay();
        waitForToast("请选择一种支付方式");

        // A type-19 CommenEvent carrying an orders/info url makes the screen reload from that url;
        // course 99 does not exist, so content and buy bar are hidden and the empty view is shown.
        EventBus.getDefault().post(new CommenEvent<>(19, "orders/info?course_id=99"));
        TestSupport.idleUntil(() -> activity.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.content_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_for_buy).getVisibility());
        assertEquals("商品不存在或已下架", ShadowToast.getTextOfLatestToast());
    }
}
