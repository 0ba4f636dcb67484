/*
 * Base for list screens built on one RecyclerView with a BaseRvNoTypeAdapter. onCreate() builds
 * the list and adds the paging scroll listener only when paging is on, then hands over to the
 * subclass hooks. Subclasses start the first request themselves and fill mAdapter from
 * onDataLoaded(). Each answer goes straight to onDataLoaded(); both failure callbacks only return
 * false.
 */
package com.zalsaro.common;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.zalsaro.R;
import com.zalsaro.network.HttpHelper;
import com.zalsaro.network.JsonObject;
import com.zalsaro.network.UrlHelper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A screen whose page is a list (mRvContentList, shown by mAdapter, a BaseRvNoTypeAdapter) under a header
 * (mFlHeadContainer). readIntentParams() runs, then setupHeader(). loadData() requests getApiPath() with the
 * parameters of putRequestParams() and hands the answer to onDataLoaded(). When isLoadMoreEnabled(), the request
 * carries "page", and scrolling to the end of the list loads the next page.
 */
public abstract class BaseRecyclerListActivity extends CommonActivity implements HttpHelper.HttpListener {
    protected FrameLayout mFlHeadContainer;
    protected RecyclerView mRvContentList;
    protected BaseQuickAdapter mAdapter;
    /**
     * Pages count from 1. A refresh resets the count to 1, and each stop at the end of the list
     * adds one before the request.
     */
    private int page = 1;

    protected abstract String getApiPath();

    public abstract void onDataLoaded(JsonObject data);

    @Override
    public int getLayoutId() {
        return R.layout.activity_base_recycler_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFlHeadContainer = (FrameLayout) findViewById(R.id.fl_head_container);
        mRvContentList = (RecyclerView) findViewById(R.id.rv_content_list);
        mRvContentList.setLayoutManager(new LinearLayoutManager(this));
        // Created without data; subclasses give it rows, and setItemType() when the rows are not
        // ItemType.
        mAdapter = new BaseRvNoTypeAdapter<>(null);
        mAdapter.bindToRecyclerView(mRvContentList);
        if (isLoadMoreEnabled()) {
            mRvContentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // canScrollVertically(1) is false when the list cannot move further down. A
                    // list shorter than the screen counts as at the end whenever a scroll comes to
                    // rest. For example, after page 1 the first such stop requests page 2.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.canScrollVertically(1)) {
                        page++;
                        loadData(false);
                    }
                }
            });
        }
        readIntentParams();
        setupHeader();
    }

    /** Reads the screen's extras; runs before setupHeader(). */
    protected void readIntentParams() {
    }

    /** Fills mFlHeadContainer and starts loading. */
    protected void setupHeader() {
    }

    protected void putRequestParams(Map<String, String> params) {
    }

    protected boolean isLoadMoreEnabled() {
        return true;
    }

    protected void setPageTitle(String title) {
        setTitle(title);
    }

    /** Requests the page (the first page when isRefresh); HttpHelper hides the loading indicator. */
    @Override
    public void loadData(boolean isRefresh) {
        // The base class shows the loading overlay.
        super.loadData(isRefresh);
        if (isRefresh) {
            page = 1;
        }
        // LinkedHashMap keeps insertion order, so "page" comes first in the URL. A subclass that
        // puts "page" again changes its value but not its position.
        Map<String, String> params = new LinkedHashMap<>();
        if (isLoadMoreEnabled()) {
            params.put("page", String.valueOf(page));
        }
        putRequestParams(params);
        UrlHelper urlHelper = new UrlHelper(getApiPath());
        for (Map.Entry<String, String> param : params.entrySet()) {
            urlHelper.addParam(param.getKey(), param.getValue());
        }
        // The answer comes back to this activity's onSuccess() or failure callbacks.
        new HttpHelper(this).request(urlHelper, this);
    }

    @Override
    public void onSuccess(JsonObject object, int callBackType) {
        onDataLoaded(object);
    }

    @Override
    public boolean onRequestFailed(int callBackType) {
        return false;
    }

    @Override
    public boolean onResponseError(JsonObject object, int callBackType, boolean isError) {
        return false;
    }
}
