/*
 * Tests the screen that sells answer cards, loaded from the test backend at the relative url
 * "answer/cards". open signs a user in or out through the "user_id" and "token" preferences and
 * waits for the first card's title; pay opens the PayDialog and picks Alipay or WeChat. The server
 * is shared by the class, so orders are cleared before each test, changes to its card list are
 * undone, and the Alipay result status is reset after each test.
 */
package com.zalsaro.activity.mine;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.sun.net.httpserver.HttpServer;
import com.zalsaro.R;
import com.zalsaro.TestSupport;
import com.zalsaro.util.PrefHelper;
import com.zalsaro.widget.PayDialog;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import stubs.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnswerMemmberBuyActivityTest {
    private static ApiServer server;
    private AnswerMemmberBuyActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        TestSupport.useServer(server);
        // Orders placed in one test would otherwise be seen by the next.
        server.orders.clear();
    }

    @After
    public void tearDown() {
        // Clears the result status given to PayTask, so later tests get its default result, which
        // tappingAPriceShowsItsNumbersAndBuysIt sees as "取消支付".
        PayTask.setTestResultStatus(null);
    }

    private void open(String token) throws Exception {
        // The user id is the token's last character: "token-1" gives "1", and "" signs out with an
        // empty id.
        PrefHelper.putString("user_id", token.isEmpty() ? "" : token.substring(token.length() - 1));
        PrefHelper.putString("token", token);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnswerMemmberBuyActivity.class);
        intent.putExtra("url", "answer/cards");
        activity = Robolectric.buildActivity(AnswerMemmberBuyActivity.class, intent).setup().get();
        TestSupport.idleUntil(() -> text(R.id.tv_answer_card_title).length() > 0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void pay(String method) throws Exception {
        activity.findViewById(R.id.btn_answer_pay).performClick();
        PayDialog dialog = (PayDialog) ShadowDialog.getLatestDialog();
        ViewGroup rows = dialog.findViewById(R.id.ll_pay_methods);
        // Row 0 of the method list is Alipay; any other name picks row 1.
        rows.getChildAt("alipay".equals(method) ? 0 : 1).performClick();
    }

    @Test
    public void showsTheCardsAndATabLoadsItsCard() throws Exception {
        // Signed out, the page shows two tabs, the first card's numbers (10 uses, 30 days, 19.90)
        // and three prices.
        open("");
        TabLayout tabs = activity.findViewById(R.id.tl_answer_tab);
        assertEquals(2, tabs.getTabCount());
        assertEquals("包月卡", tabs.getTabAt(1).getText().toString());
        assertEquals("秒答卡", text(R.id.tv_answer_card_title));
        assertEquals("我的答疑卡(无)", text(R.id.tv_menu_text));
        assertEquals("10次", text(R.id.tv_answer_card_count));
        assertEquals("30天", text(R.id.tv_answer_card_day_count));
        assertEquals("19.90", text(R.id.tv_answer_memmber_price));
        assertEquals("购买", text(R.id.btn_answer_pay));
        assertTrue(text(R.id.tv_answer_explain).startsWith("按次使用"));
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.rv_answer_price)).getAdapter().getItemCount());

        // Selecting the second tab requests card_id 2 and shows its price of 39.00 and two prices.
        tabs.getTabAt(1).select();
        TestSupport.idleUntil(() -> "包月卡".equals(text(R.id.tv_answer_card_title)));
        assertEquals("2", server.requests.get(server.requests.size() - 1).param("card_id"));
        assertEquals("39.00", text(R.id.tv_answer_memmber_price));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.rv_answer_price)).getAdapter().getItemCount());
    }

    @Test
    public void aTabStaysOnItsCardWhenALaterTabHasTheSameCardType() throws Exception {
        // A third card copied from the second, so it shares its card_type but has id 3.
        Map<String, Object> quarter = new HashMap<>(server.answerCards.get(1));
        quarter.put("card_id", "3");
        quarter.put("card_name", "季卡");
        server.answerCards.add(quarter);
        try {
            open("");
            TabLayout tabs = activity.findViewById(R.id.tl_answer_tab);
            tabs.getTabAt(1).select();
            TestSupport.idleUntil(() -> "包月卡".equals(text(R.id.tv_answer_card_title)));
            // The second tab stays selected and its own card_id 2 is the one requested, even with
            // a later tab of the same type.
            assertEquals(1, tabs.getSelectedTabPosition());
            assertEquals("2", server.requests.get(server.requests.size() - 1).param("card_id"));
        } finally {
            // Removing the card keeps the shared server's list as the other tests expect.
            server.answerCards.remove(quarter);
        }
    }

    @Test
    public void aPageWithoutTabsShowsItsCard() throws Exception {
        HttpServer own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        own.createContext("/", exchange -> {
            byte[] body = "{\"code\":0,\"can_pay\":true,\"data\":{\"card_name\":\"秒答卡\",\"card_type\":\"1\"}}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        own.start();
        try {
            // Set after setUp's useServer, so this page's only source is the server above, which
            // answers every path with one card and no card list, giving no tabs.
            PrefHelper.putString("server_url", "http://127.0.0.1:" + own.getAddress().getPort() + "/");
            open("");
            assertEquals(0, ((TabLayout) activity.findViewById(R.id.tl_answer_tab)).getTabCount());
        } finally {
            own.stop(0);
        }
    }

    @Test
    public void tappingAPriceShowsItsNumbersAndBuysIt() throws Exception {
        open("token-1");
        RecyclerView prices = activity.findViewById(R.id.rv_answer_price);
        // Waits until the second price row is laid out before clicking it.
        TestSupport.idleUntil(() -> prices.findViewHolderForAdapterPosition(1) != null);
        prices.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The second price shows 30 uses, 90 days and 49.90, and the selection moves from row 0 to
        // row 1.
        assertEquals("30次", text(R.id.tv_answer_card_count));
        assertEquals("90天", text(R.id.tv_answer_card_day_count));
        assertEquals("49.90", text(R.id.tv_answer_memmber_price));
        TestSupport.idleUntil(() -> prices.getChildAt(1).isSelected() && !prices.getChildAt(0).isSelected());

        pay("alipay");
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        Map<String, Object> order = server.orders.get(0);
        // The order records that price, price_id "12", and stays unpaid, since PayTask answers
        // with its default result.
        assertEquals("12", order.get("price_id"));
        assertEquals(false, order.get("paid"));
        assertEquals("取消支付", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPaidAlipayAnswerQueriesTheOrderAndCloses() throws Exception {
        open("token-1");
        // The status "9000" is the answer Alipay gives for a paid order.
        PayTask.setTestResultStatus("9000");
        pay("alipay");
        TestSupport.idleUntil(() -> activity.isFinishing());
        Object orderId = server.orders.get(0).get("order_id");
        // After that answer the last request is orders/query for the order just created, and the
        // screen closes and starts the activity named below.
        ApiServer.Request query = server.requests.get(server.requests.size() - 1);
        assertEquals("orders/query", query.path);
        assertEquals(orderId, query.param("order_id"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.zalsaro.activity.study.course.PayFailActivity", next.getComponent().getClassName());
    }

    @Test
    public void weChatIsNotInstalled() throws Exception {
        open("token-1");
        // The order is still created, with pay_type "wxpay", but no WeChat app is installed on the
        // test device, so the toast "微信支付失败" follows.
        pay("wxpay");
        TestSupport.idleUntil(() -> "微信支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("wxpay", server.orders.get(0).get("pay_type"));
    }

    @Test
    public void orderErrorShowsTheServersMessage() throws Exception {
        // Signed out, the order request fails with the server's message "请先登录", and no order is
        // stored.
        open("");
        pay("alipay");
        TestSupport.idleUntil(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.orders.isEmpty());
    }

    @Test
    public void anOwnedCardIsShownInsteadOfSold() throws Exception {
        // A paid order of card 1 for user 1, the user that open("token-1") signs in.
        Map<String, Object> order = new HashMap<>();
        order.put("user_id", "1");
        order.put("paid", true);
        order.put("card_id", "1");
        server.orders.add(order);
        open("token-1");
        // Owning a card turns the buy button into "点击查看" and blanks the price.
        assertEquals("点击查看", text(R.id.btn_answer_pay));
        assertEquals("当前已有答疑卡", text(R.id.tv_answer_price_text));
        assertEquals("", text(R.id.tv_answer_memmber_price));
        activity.findViewById(R.id.btn_answer_pay).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AnswerMemmberBuyActivity.class.getName(), next.getComponent().getClassName());
        // The button reopens the same screen for the owned card, adding card_id=1 to the url.
        assertEquals("answer/cards?card_id=1", next.getStringExtra("url"));
    }
}
