/*
 * Drives TopicViewActivity, the topic detail list, through Robolectric against a stub ApiServer
 * that each test starts fresh, so every test begins from the same seeded topics and replies. open
 * stores a user's credentials, builds the screen for a topic/view url and idles until the list is
 * shown; header and row return list views that tests click and read. Results are checked both on
 * screen and in the server's maps and recorded requests, with idleUntil waiting for the
 * asynchronous answers. Screens are destroyed after each test so they leave the default EventBus.
 */
package com.zalsaro.activity.topic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.zalsaro.R;
import com.zalsaro.TestSupport;
import com.zalsaro.activity.general.CommentPostActivity;
import com.zalsaro.activity.general.FullImageViewActivity;
import com.zalsaro.activity.general.SearchActivity;
import com.zalsaro.activity.general.SuggestionActivity;
import com.zalsaro.activity.mine.UserInfoActivity;
import com.zalsaro.activity.study.course.PayCourseActivity;
import com.zalsaro.activity.study.course.SearchListActivity;
import com.zalsaro.entity.SelectResult;
import com.zalsaro.event.CommenEvent;
import com.zalsaro.event.EmptyEventWithResult;
import com.zalsaro.util.PrefHelper;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TopicViewActivityTest {
    /**
     * Created per test, unlike the checkout test's shared server, so deletions and likes made here
     * never reach another test.
     */
    private ApiServer server;
    private TopicViewActivity activity;
    /**
     * Screens built by open, destroyed in tearDown, including those a test has already finished.
     */
    private final ArrayList<ActivityController<TopicViewActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.useServer(server);
    }

    @After
    public void tearDown() {
        // EventBus outlives the test: destroying the screens unregisters them.
        for (ActivityController<TopicViewActivity> controller : opened) {
            controller.destroy();
        }
        server.stop();
    }

    /** Opens the topic as the given user ("1" its author, "2" an admin, "3" another user). */
    private void open(String userId, String topicId) throws Exception {
        PrefHelper.putString("user_id", userId);
        PrefHelper.putString("token", "token-" + userId);
        Intent intent = new Intent().putExtra("url", "topic/view?topic_id=" + topicId);
        opened.add(Robolectric.buildActivity(TopicViewActivity.class, intent).setup());
        activity = opened.get(opened.size() - 1).get();
        TestSupport.idleUntil(() -> activity.isListShown());
    }

    private View header() {
        // The list's adapter is a HeaderViewListAdapter, and position 0 there is the topic header
        // that the header tests read and click.
        return ((HeaderViewListAdapter) activity.getListView().getAdapter()).getView(0, null, activity.getListView());
    }

    private View row(int position) {
        // Binds rows through getListAdapter, which leaves out the header, so position 0 is the
        // first reply; no view is passed for reuse.
        return activity.getListAdapter().getView(position, null, activity.getListView());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private int topicRequests() {
        int count = 0;
        // Iterates over a copy so requests recorded while counting don't disturb the loop; only
        // topic/view requests count, which tells the tests how often the screen reloaded.
        for (ApiServer.Request request : new ArrayList<>(server.requests)) {
            count += request.path.equals("topic/view") ? 1 : 0;
        }
        return count;
    }

    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clicks the positive button of the newest dialog, the confirmation shown before a delete.
        dialog.findViewById(R.id.tv_dialog_positive).performClick();
    }

    @Test
    public void opensWithHeaderTopRepliesAndFloors() throws Exception {
        open("3", "1");
        assertEquals("英语四级阅读怎么提高？", text(header(), R.id.title));
        assertEquals(3, activity.getDataList().size());
        // Three rows: a top reply under its own group label with no floor number, then the
        // all-replies group starting at floor 1.
        View top = row(0);
        assertEquals("置顶回复", text(top, R.id.group));
        assertEquals(View.GONE, top.findViewById(R.id.floor).getVisibility());
        View first = row(1);
        assertEquals("全部回复", text(first, R.id.group));
        assertEquals("1楼", text(first, R.id.floor));
        // The group label appears only on the first row of a group, so row 2 hides it.
        assertEquals(View.GONE, row(2).findViewById(R.id.groupContainer).getVisibility());
        assertEquals("2楼", text(row(2), R.id.floor));
        assertEquals("3回复", text(activity.findViewById(R.id.comment), R.id.tv_comment_count));
    }

    @Test
    public void seededTopicOpensItsAuthorImagesBoardAndReward() throws Exception {
        open("3", "1");
        View head = header();
        head.findViewById(R.id.avatar).performClick();
        Intent user = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), user.getComponent().getClassName());
        assertEquals("user/info?user_id=1", user.getStringExtra("url"));

        RecyclerView pictures = (RecyclerView) head.findViewById(R.id.rv_pic_list);
        // The picture list is measured with an exact width and at most 900 high, then laid out at
        // its measured height, because a RecyclerView creates its children only during layout.
        pictures.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.AT_MOST));
        pictures.layout(0, 0, 900, pictures.getMeasuredHeight());
        assertEquals(2, pictures.getAdapter().getItemCount());
        // Clicking the second picture opens the full image view with both names and the clicked
        // one as image_name.
        pictures.getChildAt(1).findViewById(R.id.iv_pic_repeat_show).performClick();
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullImageViewActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(Arrays.asList("reading_1.jpg", "reading_2.png"), image.getStringArrayListExtra("image_urls"));
        assertEquals("reading_2.png", image.getStringExtra("image_name"));

        head.findViewById(R.id.board).performClick();
        assertEquals("topic/list?board_id=1", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        // The header shows the reward as ￥5.00; tapping it opens the checkout with the same reward
        // url that PayCourseActivityTest pays.
        assertEquals("悬赏 ￥5.00", text(head, R.id.tv_topic_pay));
        head.findViewById(R.id.tv_topic_pay).performClick();
        Intent reward = shadowOf(activity).getNextStartedActivity();
        assertEquals(PayCourseActivity.class.getName(), reward.getComponent().getClassName());
        assertEquals("orders/info?reward=5&topic_id=1", reward.getStringExtra("url"));
    }

    @Test
    public void markFromTheMenuAlsoFollowsAndFollowToggles() throws Exception {
        open("3", "1");
        ViewGroup bar = (ViewGroup) activity.findViewById(R.id.top_bar);
        ArrayList<View> found = new ArrayList<>();
        // The mark item is found in the top bar by its text, then clicked.
        bar.findViewsWithText(found, "收藏", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        final ApiServer.Topic topic = server.topics.get("1");
        // Marking also follows the topic: the notify button changes and user 3 lands in both marks
        // and notifies on the server.
        TestSupport.idleUntil(() -> "已关注".equals(text(activity.getListView(), R.id.notify)));
        assertTrue(topic.marks.contains("3") && topic.notifies.contains("3"));
        found.clear();
        bar.findViewsWithText(found, "收藏", View.FIND_VIEWS_WITH_TEXT);
        // Found again after marking; its left compound drawable is a GradientDrawable whose color
        // is then 0xFFFFD400.
        GradientDrawable icon = (GradientDrawable) ((TextView) found.get(0)).getCompoundDrawables()[0];
        assertEquals(0xFFFFD400, icon.getColor().getDefaultColor());

        // The notify button unfollows on its own and leaves the mark in place.
        activity.getListView().findViewById(R.id.notify).performClick();
        TestSupport.idleUntil(() -> "+ 关注本帖".equals(text(activity.getListView(), R.id.notify)));
        assertFalse(topic.notifies.contains("3"));
        assertTrue(topic.marks.contains("3"));
    }

    @Test
    public void likesCountAtOnceAndOnTheServerAndDislikeUndoReloads() throws Exception {
        // Seeds a dislike by user 3 on reply 12 before the screen loads.
        server.replies.get("12").dislikes.add("3");
        open("3", "1");
        View head = header();
        head.findViewById(R.id.like).performClick();
        // Like counts change on screen at once; the wait below then checks that both likes reached
        // the server.
        assertEquals("1", text(head, R.id.like));
        View reply = row(1);
        reply.findViewById(R.id.like).performClick();
        assertEquals("1", text(reply, R.id.like));
        TestSupport.idleUntil(() -> server.topics.get("1").likes.contains("3") && server.replies.get("12").likes.contains("3"));

        int before = topicRequests();
        // Tapping dislike on a reply the user already disliked undoes it and reloads the topic;
        // the wait needs both a new topic/view request and a freshly bound row 1 showing 0.
        reply.findViewById(R.id.itv_dislike).performClick();
        TestSupport.idleUntil(() -> topicRequests() > before && "0".equals(text(row(1), R.id.itv_dislike)));
        assertTrue(server.replies.get("12").dislikes.isEmpty());
    }

    @Test
    public void adminDeletesAReplyThatStaysGoneOnReopenAndTheAuthorDeletesTheTopic() throws Exception {
        open("2", "1");
        // As an admin, user 2 gets a delete button on every row; row 1 is reply 12.
        row(1).findViewById(R.id.delete).performClick();
        confirm();
        TestSupport.idleUntil(() -> activity.getDataList().size() == 2);
        assertNull(server.replies.get("12"));
        assertEquals("2回复", text(activity.findViewById(R.id.comment), R.id.tv_comment_count));
        activity.finish();
        // Reopening fetches from the server, so two rows show the deletion was stored, not just
        // dropped from the list.
        open("2", "1");
        assertEquals(2, activity.getDataList().size());
        activity.finish();

        open("1", "1");
        // The author, user 1, deletes the topic itself from the header; the screen finishes once
        // the server has removed it.
        header().findViewById(R.id.itv_delete_item).performClick();
        confirm();
        TestSupport.idleUntil(() -> activity.isFinishing());
        assertNull(server.topics.get("1"));
    }

    @Test
    public void onlyAuthorAndReverseReloadWithTheirParameters() throws Exception {
        open("3", "1");
        // The first only-author tap reloads with only_user=1 and leaves one row; a second tap
        // brings back all three.
        header().findViewById(R.id.only_author).performClick();
        TestSupport.idleUntil(() -> activity.getDataList().size() == 1);
        assertEquals("1", server.requests.get(server.requests.size() - 1).param("only_user"));
        header().findViewById(R.id.only_author).performClick();
        TestSupport.idleUntil(() -> activity.getDataList().size() == 3);
        header().findViewById(R.id.reverse).performClick();
        // Reverse reloads with reverse=1; the wait checks that row 1 now has uid 13.
        TestSupport.idleUntil(() -> activity.getDataList().size() == 3
                && "13".equals(activity.getDataList().get(1).getString("uid")));
        assertEquals("1", server.requests.get(server.requests.size() - 1).param("reverse"));
        // Row 1 still reads floor 1 after reversing.
        assertEquals("1楼", text(row(1), R.id.floor));
    }

    @Test
    public void adminOccupiesAndReleasesTheTopic() throws Exception {
        open("2", "1");
        View replyIt = header().findViewById(R.id.itv_reply_btn);
        assertEquals("我来答", ((TextView) replyIt).getText().toString());
        replyIt.performClick();
        assertEquals("我在答", ((TextView) replyIt).getText().toString());
        TestSupport.idleUntil(() -> "2".equals(server.topics.get("1").occupyId));
        replyIt.performClick();
        assertEquals("我来答", ((TextView) replyIt).getText().toString());
        TestSupport.idleUntil(() -> server.topics.get("1").occupyId.isEmpty());
    }

    @Test
    public void reportAndReplyOpenTheirFormsAndALockedTopicShowsTheLockedDialog() throws Exception {
        // Builds an 80-character reply text of the digits 0 to 9 repeated, longer than the 70
        // characters the quote keeps.
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 80; i++) {
            longText.append(i % 10);
        }
        // Added as reply 14 before opening, so it becomes row 3 after the three seeded rows.
        server.replies.put("14", new ApiServer.Reply("14", "1", "3", longText.toString(), false, 1));
        open("1", "1");
        header().findViewById(R.id.report).performClick();
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(SuggestionActivity.class.getName(), report.getComponent().getClassName());
        // Reporting the topic sends type 11 with the topic id as refer_id; reporting a reply sends
        // type 12.
        assertEquals("11", report.getStringExtra("type"));
        assertEquals("1", report.getStringExtra("refer_id"));
        row(3).findViewById(R.id.report).performClick();
        assertEquals("12", shadowOf(activity).getNextStartedActivity().getStringExtra("type"));

        row(3).findViewById(R.id.reply).performClick();
        Intent reply = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommentPostActivity.class.getName(), reply.getComponent().getClassName());
        // The quote keeps the first 70 of the 80 characters and appends "...".
        assertEquals("引用 小红：" + longText.substring(0, 70) + "...", reply.getStringExtra("refer_text"));
        activity.finish();

        // On topic 2, replying starts no screen and shows the locked dialog instead.
        open("1", "2");
        row(0).findViewById(R.id.reply).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("本帖已锁定，不能回复", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.tv_dialog_message)).getText().toString());
    }

    @Test
    public void moveOpensTheSearchAndItsResultOpensTheListOrTellsOfAnError() throws Exception {
        open("2", "1");
        // The admin's move button opens SearchActivity for boards and stores the topic id under
        // move_id in prefs until a result comes back.
        header().findViewById(R.id.itv_move_btn).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("board/search?topic_id=1", search.getStringExtra("url"));
        assertEquals("1", PrefHelper.getString("move_id"));

        ArrayList<SelectResult> results = new ArrayList<>();
        results.add(new SelectResult("board/list?board_id=7"));
        // A result carrying a SelectResult opens SearchListActivity with that result's url.
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("selectResult", results));
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("board/list?board_id=7", list.getStringExtra("url"));

        // A result with no selectResult extra shows an error toast and resets move_id.
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, new Intent());
        TestSupport.idleUntil(() -> "数据出错！请重试！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", PrefHelper.getString("move_id"));
    }

    @Test
    public void typeEighteenAndResultEventsReloadTheReplies() throws Exception {
        // one posted before the screen opens reloads it once its first load has started
        EventBus.getDefault().postSticky(new CommenEvent(18));
        // The sticky event brings the load count to 2 here: the first load plus the reload it
        // causes.
        open("3", "1");
        TestSupport.idleUntil(() -> topicRequests() == 2);
        int before = topicRequests();
        // Posting sticky and then removing it at once still delivers it to the registered screen,
        // so one more reload follows; removing it keeps it from reaching screens registered later.
        EventBus.getDefault().postSticky(new CommenEvent(18));
        EventBus.getDefault().removeStickyEvent(CommenEvent.class);
        TestSupport.idleUntil(() -> topicRequests() == before + 1 && activity.isListShown());
        // A type-5 CommenEvent and an EmptyEventWithResult also trigger reloading; the wait ends
        // when the count reaches before + 2.
        EventBus.getDefault().post(new CommenEvent(5));
        EventBus.getDefault().post(new EmptyEventWithResult());
        TestSupport.idleUntil(() -> topicRequests() == before + 2);
    }
}
