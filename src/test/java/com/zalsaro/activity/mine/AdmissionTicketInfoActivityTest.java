/*
 * Tests the screen for entering an admission ticket against the test backend. setUp points the app
 * at the server and starts a fresh activity for each test; a complete ticket is posted and the
 * screen closes, an incomplete one only shows a toast, and the back arrow closes the screen. The
 * server records tickets and requests, which the tests read back.
 */
package com.zalsaro.activity.mine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.format.Time;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsaro.R;
import com.zalsaro.TestSupport;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubs.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdmissionTicketInfoActivityTest {
    private static ApiServer server;
    private AdmissionTicketInfoActivity activity;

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
        // The URL has to be stored before the activity is built, so its requests reach this
        // server.
        TestSupport.useServer(server);
        activity = Robolectric.buildActivity(AdmissionTicketInfoActivity.class).setup().get();
    }

    @Test
    public void confirmSendsTheTicketAndCloses() throws Exception {
        ((EditText) activity.findViewById(R.id.et_mine_admission_info_id)).setText("20271234");
        ((EditText) activity.findViewById(R.id.et_mine_admission_info_name)).setText("张三");
        // Confirming the year dialog without turning it keeps its default, which the test expects
        // to be next year, worked out at run time with Time.
        activity.findViewById(R.id.rl_mine_admission_info_select_year).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Time now = new Time();
        now.setToNow();
        String nextYear = String.valueOf(now.year + 1);
        assertEquals(nextYear, ((TextView) activity.findViewById(R.id.tv_mine_admission_info_year)).getText().toString());

        activity.findViewById(R.id.btn_mine_admission_info_sure).performClick();
        TestSupport.idleUntil(() -> activity.isFinishing());

        // The server keeps tickets in arrival order; the last one is this test's, with the year
        // stored as a number.
        Map<String, Object> ticket = server.tickets.get(server.tickets.size() - 1);
        assertEquals("20271234", ticket.get("number"));
        assertEquals("张三", ticket.get("name"));
        assertEquals(Integer.valueOf(nextYear), ticket.get("year"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void emptyFieldSendsNothing() throws Exception {
        ((EditText) activity.findViewById(R.id.et_mine_admission_info_id)).setText("20271234");
        // The name is left empty; comparing request counts shows nothing was sent.
        int before = server.requests.size();
        activity.findViewById(R.id.btn_mine_admission_info_sure).performClick();
        // The screen stays open and shows "请完善信息".
        TestSupport.idleUntil(() -> "请完善信息".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, server.requests.size());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void backArrowCloses() {
        activity.findViewById(R.id.iv_back_common).performClick();
        assertTrue(activity.isFinishing());
    }
}
