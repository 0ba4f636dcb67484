/*
 * Tests the chapter list of a word book, whose chapter titles come from the test backend and whose
 * words come from HS_dict_word rows saved on the device. open starts the screen for a repo_id and
 * keeps laying out and drawing the RecyclerView until the adapter holds the expected number of
 * rows, since rows only exist as children after layout. Taps are sent as touch events on the list,
 * where the pinned title is drawn; textAt and arrowAt read a row by child index, which equals its
 * adapter position while every row fits and the list sits at the top.
 */
package com.zalsaro.activity.home.word;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.zalsaro.R;
import com.zalsaro.TestSupport;
import com.zalsaro.bean.WordChapterContentItem;
import com.zalsaro.bean.WordChapterTitleItem;
import com.zalsaro.database.HS_dict_word;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EnglishChapterActivityTest {
    /**
     * Shared by all tests of the class; started once before them and stopped after.
     */
    private static ApiServer server;
    private EnglishChapterActivity activity;
    private RecyclerView list;
    private BaseQuickAdapter adapter;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Words kept on the device: two in chapter 1 and one in chapter 2 of book 1, one of book 2. */
    private static void saveWords() {
        List<HS_dict_word> words = new ArrayList<>();
        String[][] rows = {{"1", "1", "apple"}, {"1", "1", "book"}, {"1", "2", "cat"}, {"2", "1", "dog"}};
        for (String[] row : rows) {
            HS_dict_word word = new HS_dict_word();
            word.setRepo_id(row[0]);
            word.setChapter(row[1]);
            word.setName(row[2]);
            words.add(word);
        }
        DataSupport.saveAll(words);
    }

    private void open(String repoId, final int rows) throws Exception {
        TestSupport.useServer(server);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnglishChapterActivity.class)
                .putExtra("repo_id", repoId);
        activity = Robolectric.buildActivity(EnglishChapterActivity.class, intent).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.rv_content_list);
        adapter = (BaseQuickAdapter) list.getAdapter();
        // Without an animator, rows added or removed by expanding a chapter are laid out at once,
        // without leftover animating children.
        list.setItemAnimator(null);
        // drawn always returns true, so the wait really depends on the item count; calling it each
        // round gives the list the layout it needs to show new data.
        TestSupport.idleUntil(() -> drawn() && adapter.getItemCount() == rows);
        drawn();
    }

    /** Lays the list out and draws it, so that the pinned title is drawn too. */
    private boolean drawn() {
        // A fixed 720 by 1000 pixel frame, tall enough for every row in these tests.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1000);
        list.draw(new Canvas(Bitmap.createBitmap(720, 1000, Bitmap.Config.ARGB_8888)));
        return true;
    }

    /** A finger's tap: down, a move on the spot (RecyclerView hands its item touch listener the moves), up. */
    private void tap(int x, int y) {
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        drawn();
    }

    private String textAt(int position) {
        // Titles and words keep their text in different views, so the item's type picks the id.
        return ((TextView) list.getChildAt(position).findViewById(adapter.getItem(position) instanceof WordChapterTitleItem
                ? R.id.tv_chapter_title : R.id.tv_chapter_word)).getText().toString();
    }

    private int arrowAt(int position) {
        ImageView arrow = (ImageView) list.getChildAt(position).findViewById(R.id.iv_chapter_word_icon);
        // The drawable's resource id tells the up and down arrows apart.
        return shadowOf(arrow.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void chaptersShowTheirLocalWordsWhenTheTitleIsTapped() throws Exception {
        saveWords();
        open("1", 3);
        assertEquals("四级核心词汇", ((TextView) activity.findViewById(R.id.tv_chapter_book_name)).getText().toString());
        assertEquals("四级核心词汇", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
        // The book's name and the count "85" come from the test backend, which lists three
        // chapters, "Unit 1" to "Unit 3", for book 1.
        assertEquals("85", ((TextView) activity.findViewById(R.id.tv_chapter_book_count)).getText().toString());
        assertEquals("Unit 1", textAt(0));
        assertEquals("Unit 3", textAt(2));

        // The tap at (20, 20) hits the first title; it expands with chapter 1's two words, giving
        // 3 titles plus 2 words, and its arrow points down.
        tap(20, 20);
        assertEquals(5, adapter.getItemCount());
        assertEquals("apple", textAt(1));
        assertEquals("book", textAt(2));
        assertTrue(adapter.getItem(3) instanceof WordChapterTitleItem);
        assertEquals(R.drawable.ic_word_chapter_arrow_down, arrowAt(0));
        // A second tap folds the chapter back to the 3 titles, with the arrow pointing up.
        tap(20, 20);
        assertEquals(3, adapter.getItemCount());
        assertEquals(R.drawable.ic_word_chapter_arrow_up, arrowAt(0));

        // A click on the second title's row opens chapter 2, whose one word, cat, appears just
        // below it at position 2.
        list.getChildAt(1).performClick();
        drawn();
        assertEquals("cat", textAt(2));
        assertTrue(adapter.getItem(2) instanceof WordChapterContentItem);
    }

    @Test
    public void pinnedStudyButtonOpensTheChapterToStudy() throws Exception {
        // No words are saved here; the study button lies in the first row, and tapping its centre
        // starts the study screen with the book, chapter 1 and isbook "1" without expanding the
        // chapter.
        open("1", 3);
        Rect button = new Rect();
        // getHitRect gives the button's bounds in its parent's coordinates.
        list.getChildAt(0).findViewById(R.id.tv_chapter_word_study).getHitRect(button);
        tap(button.centerX(), button.centerY());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RememberActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1", started.getStringExtra("repo_id"));
        assertEquals("1", started.getStringExtra("chapter"));
        assertEquals("1", started.getStringExtra("isbook"));
        assertEquals(3, adapter.getItemCount());
    }

    @Test
    public void bookWithoutChaptersShowsTheEmptyView() throws Exception {
        // Book 2 has no chapters on the test backend, so the adapter's data is empty and its
        // single row is the empty view with "暂无内容".
        open("2", 1);
        assertEquals(0, adapter.getData().size());
        assertEquals("暂无内容", ((TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).getText().toString());
    }
}
