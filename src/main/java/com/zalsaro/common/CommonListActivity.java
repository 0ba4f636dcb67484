/*
 * Base for list screens on a ListView whose JsonObject rows are drawn by the subclass. initUrl()
 * remembers the request and shows a fresh copy from LocalJsonCache when there is one; otherwise it
 * calls loadData(), which here only shows the loading overlay. The request itself is sent by
 * refreshList() or by a subclass's loadData(). Cached and network pages both go through
 * showPage(), which informs the subclass, replaces dataList after assignFloors(), redraws the rows
 * and hides the overlay. The title bar can gain menu items, which clearMenuItems() removes again.
 */
package com.zalsaro.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsaro.R;
import com.zalsaro.network.HttpHelper;
import com.zalsaro.network.JsonObject;
import com.zalsaro.network.UrlHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen whose page is a list (R.id.list_view) under the title bar. initUrl() loads the page: a fresh cached
 * copy is shown first when there is one, else loadData() requests it. A page answer (flag 0) goes to
 * onDataLoaded(), its rows ("list") to assignFloors() and then, one by one, to getItemView().
 */
public abstract class CommonListActivity extends CommonActivity implements HttpHelper.HttpListener {
    private ListView listView;
    private final JsonListAdapter adapter = new JsonListAdapter();
    /**
     * The rows shown. Each page replaces it whole rather than appending to it.
     */
    private final List<JsonObject> dataList = new ArrayList<>();
    /**
     * Only the items added by addMenuItem(), so clearMenuItems() removes exactly those and leaves
     * the bar's own views.
     */
    private final List<View> menuViews = new ArrayList<>();
    private UrlHelper urlHelper;
    /**
     * Set by the first page, cached or fresh, and never reset.
     */
    private boolean listShown;

    public abstract View getItemView(int position, View convertView, ViewGroup parent, JsonObject data);

    public void onItemClick(View view, int position, long id, JsonObject data) {
    }

    /** The whole page has arrived (before its rows are shown). */
    public void onDataLoaded(JsonObject json) {
    }

    /** A cached copy of the page is shown. */
    public void onLocalDataLoaded(JsonObject json) {
    }

    /** Gives the rows their floor numbers before they are shown. */
    public void assignFloors(List<JsonObject> list) {
    }

    /** The request that refreshList() sends; by default the one given to initUrl(). */
    public UrlHelper buildUrlHelper() {
        return urlHelper;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView positions count header views. With one header, a tap at position 3 is
                // dataList row 2. Taps on headers or footers fall outside the range and are
                // ignored.
                int index = position - listView.getHeaderViewsCount();
                if (index >= 0 && index < dataList.size()) {
                    CommonListActivity.this.onItemClick(view, index, id, dataList.get(index));
                }
            }
        });
    }

    /** Loads the page of urlHelper; unless isReload, a cached copy that is still fresh is shown instead. */
    public void initUrl(UrlHelper urlHelper, boolean isReload) {
        this.urlHelper = urlHelper;
        // isReload skips reading the cache, but a fresh answer is still written back in
        // onSuccess().
        JsonObject cached = isReload ? null : LocalJsonCache.get(urlHelper);
        if (cached != null) {
            showPage(cached);
            // Runs after showPage(), so the subclass sees the rows already shown, and
            // onDataLoaded() has already run for the cached page.
            onLocalDataLoaded(cached);
        } else {
            loadData(isReload);
        }
    }

    /** Requests the page again with buildUrlHelper(). */
    public void refreshList(boolean showLoading) {
        if (showLoading) {
            showLoading();
        }
        // The overlay is shown only when asked; the answer arrives in onSuccess().
        new HttpHelper(this).request(buildUrlHelper(), this);
    }

    @Override
    public void onSuccess(JsonObject json, int flag) {
        // Only flag 0 is treated as the page; other flags are ignored here.
        if (flag == 0) {
            // The answer is cached under the initUrl() request, even when buildUrlHelper() gave a
            // different one, and only when that request has positive cache seconds. Before
            // initUrl(), urlHelper is null and nothing is cached.
            if (urlHelper != null && urlHelper.getCacheSeconds() > 0) {
                LocalJsonCache.put(urlHelper, json);
            }
            showPage(json);
        }
    }

    @Override
    public boolean onRequestFailed(int flag) {
        return false;
    }

    @Override
    public boolean onResponseError(JsonObject json, int flag, boolean isError) {
        return false;
    }

    private void showPage(JsonObject json) {
        // onDataLoaded() runs while dataList still holds the old rows. assignFloors() can change
        // the new rows before they are copied in. showData() comes last and hides the overlay.
        listShown = true;
        onDataLoaded(json);
        List<JsonObject> list = json.getList();
        dataList.clear();
        // A page without a "list" leaves the list empty instead of keeping the old rows.
        if (list != null) {
            assignFloors(list);
            dataList.addAll(list);
        }
        adapter.notifyDataSetChanged();
        showData(json);
    }

    public ListView getListView() {
        return listView;
    }

    public JsonListAdapter getListAdapter() {
        return adapter;
    }

    public List<JsonObject> getDataList() {
        return dataList;
    }

    /** Whether a page has been shown. */
    public boolean isListShown() {
        return listShown;
    }

    /** This list shows one page, without pull-to-refresh or paging, so there is nothing to switch. */
    public void setRefreshEnabled(boolean enabled) {
    }

    public void setLoadMoreEnabled(boolean enabled) {
    }

    /** Adds an item (its icon and title) to the title bar. */
    public void addMenuItem(int titleRes, int iconRes, View.OnClickListener listener) {
        LinearLayout bar = (LinearLayout) findViewById(R.id.top_bar);
        TextView item = new TextView(this);
        item.setGravity(Gravity.CENTER);
        // Padding and drawable padding are in raw pixels.
        item.setPadding(8, 0, 8, 0);
        item.setTextColor(Color.WHITE);
        item.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        item.setCompoundDrawablePadding(6);
        item.setText(titleRes);
        item.setOnClickListener(listener);
        // Inserted just before menu_more, so items appear in the order they were added, left of
        // it. Without menu_more, indexOfChild gives -1 and addView appends the item at the end.
        bar.addView(item, bar.indexOfChild(findViewById(R.id.menu_more)),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        menuViews.add(item);
    }

    public void clearMenuItems() {
        // Each item is removed from its own parent, then the list is cleared so a second call does
        // nothing.
        for (View item : menuViews) {
            ((ViewGroup) item.getParent()).removeView(item);
        }
        menuViews.clear();
    }

    public Activity getHostActivity() {
        return this;
    }

    /** Starts a screen whose RESULT_OK (request 0) refreshes this list. */
    public void launchActivity(Intent intent) {
        startActivityForResult(intent, 0);
    }

    public LayoutInflater getInflater() {
        return getLayoutInflater();
    }

    /** Shows a text as a tag: the given background and text colour, bold when asked. */
    public void setTagStyle(TextView view, int backgroundRes, int textColor, boolean bold) {
        view.setBackgroundResource(backgroundRes);
        view.setTextColor(textColor);
        // Fake bold thickens the strokes of the current font instead of switching to a bold face.
        // It stays on the view's paint until set back to false.
        view.getPaint().setFakeBoldText(bold);
    }

    /** The list's rows, each drawn by getItemView(). */
    public class JsonListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return getJsonItem(position);
        }

        /**
         * There is no bounds check; the position must lie within dataList.
         */
        public JsonObject getJsonItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The subclass gets both the row's JSON and convertView, so it can reuse recycled
            // rows.
            return getItemView(position, convertView, parent, dataList.get(position));
        }
    }
}
