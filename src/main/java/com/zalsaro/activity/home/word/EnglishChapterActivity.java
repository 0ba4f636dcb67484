/*
 * Shows one word book's chapters as a list of chapter headers, each of which expands into its
 * words, with the current header pinned at the top. readIntentParams stores the book id, which is
 * sent as "uid" to "dict/wordList". onDataLoaded fills the header from the "info" object and, on
 * an io thread, builds one title item per returned section with that section's words read from
 * local HS_dict_word rows. setupHeader inflates the header, enables pinning, and handles taps on
 * the pinned chapter row: the study button opens RememberActivity, and any other spot toggles
 * expansion. It then triggers the first load.
 */
package com.zalsaro.activity.home.word;

import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.zalsaro.R;
import com.zalsaro.bean.WordChapterContentItem;
import com.zalsaro.bean.WordChapterTitleItem;
import com.zalsaro.common.BaseRecyclerListActivity;
import com.zalsaro.common.BaseRvNoTypeAdapter;
import com.zalsaro.common.wrapper.AppImageLoader;
import com.zalsaro.database.HS_dict_word;
import com.zalsaro.entity.ItemType;
import com.zalsaro.network.JsonObject;
import com.zalsaro.util.PrefHelper;
import com.zalsaro.widget.PinedItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.litepal.crud.DataSupport;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class EnglishChapterActivity extends BaseRecyclerListActivity {
    /**
     * Inflated in setupHeader and read in onDataLoaded, so setupHeader must run before any data
     * arrives.
     */
    private View headerView;
    private String repoId;

    @Override
    protected boolean isLoadMoreEnabled() {
        return false;
    }

    @Override
    protected void putRequestParams(Map<String, String> params) {
        super.putRequestParams(params);
        // repoId comes from readIntentParams, so that must run before request parameters are
        // built.
        params.put("uid", repoId);
    }

    @Override
    public void onDataLoaded(final JsonObject data) {
        // 1、填充头部信息
        TextView tvChapterBookName = (TextView) headerView.findViewById(R.id.tv_chapter_book_name);
        TextView tvChapterBookDescrip = (TextView) headerView.findViewById(R.id.tv_chapter_book_descrip);
        TextView tvChapterBookCount = (TextView) headerView.findViewById(R.id.tv_chapter_book_count);
        ImageView ivChapterBookImg = (ImageView) headerView.findViewById(R.id.iv_chapter_book_img);
        JsonObject info = data.getJsonObject("info");
        // Without an "info" object the header views keep their layout defaults, but the chapter
        // list is still built.
        if (info != null) {
            tvChapterBookName.setText(info.getString("name"));
            setPageTitle(info.getString("name"));
            tvChapterBookDescrip.setText(info.getString("summary"));
            tvChapterBookCount.setText(info.getString("word_count"));
            AppImageLoader.loadWithDefault(getContext(), ivChapterBookImg, info.getString("cover"), R.drawable.default_image);
        }

        // 2、根据返回结果组装章节和单词列表数据
        mAdapter.setEmptyView(R.layout.view_empty_page);
        // Building runs on an io thread because buildChapterItems runs one LitePal query per
        // section; the loading view is shown on subscribe and hidden when the items replace the
        // adapter data on the main thread.
        Observable.create(new Observable.OnSubscribe<List<ItemType>>() {
            @Override
            public void call(Subscriber<? super List<ItemType>> subscriber) {
                List<ItemType> itemTypes = new ArrayList<>();

                buildChapterItems(data, itemTypes);

                subscriber.onNext(itemTypes);
            }
        }).subscribeOn(Schedulers.io())
          .doOnSubscribe(new Action0() {
              @Override
              public void call() {
                    showLoading(false);
              }
          }).observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Action1<List<ItemType>>() {
              @Override
              public void call(List<ItemType> itemTypes) {
                  hideLoading();
                  mAdapter.setNewData(itemTypes);
              }
          });

    }

    /**
     * 解析章节数据
     *
     * @param data
     * @param itemTypes
     */
    private void buildChapterItems(JsonObject data, List<ItemType> itemTypes) {
        // Each section becomes a level-1 title item, and its words become level-2 sub-items that
        // show only when expanded. For example, 3 sections holding 10, 0 and 5 local words give 3
        // top-level items with 10, 0 and 5 children.
        List<JsonObject> list = data.getList();
        for (int i = 0; i < list.size(); i++) {
            JsonObject section = list.get(i);
            String sectionNum = section.getString("section_num");

            WordChapterTitleItem titleItem = new WordChapterTitleItem(section, "chapter_section", 1);

            // Words come from the local database, not the response, matched on repo_id and on
            // chapter equal to section_num; a section with no local rows gets a title with no
            // children.
            List<HS_dict_word> hDictWords = DataSupport.where("repo_id=? AND chapter = ?", repoId, sectionNum).find(HS_dict_word.class);
            int wordLength = hDictWords.size();
            for (int j = 0; j < wordLength; j++) {
                HS_dict_word dictWord = hDictWords.get(j);
                titleItem.addSubItem(new WordChapterContentItem(dictWord, "chapter_word",2));
            }
            itemTypes.add(titleItem);
        }
    }

    @Override
    protected String getApiPath() {
        return "dict/wordList";
    }

    @Override
    protected void readIntentParams() {
        super.readIntentParams();
        repoId = getIntent().getStringExtra("repo_id");
        // Kept in PrefHelper because the study tap reads the book id back from there rather than
        // from this field.
        PrefHelper.putString("repo_id", repoId);
    }

    @Override
    protected void setupHeader() {
        headerView = LayoutInflater.from(getContext()).inflate(R.layout.layout_word_chapter_head, null);
        mFlHeadContainer.addView(headerView);
        BaseRvNoTypeAdapter adapter = ((BaseRvNoTypeAdapter) mAdapter);
        // Pinning must be enabled on the adapter for the decoration added below to have a header
        // to pin.
        adapter.setPinnedEnabled(true);

        //设置悬停条目
        final PinedItemDecoration decoration = new PinedItemDecoration();
        mRvContentList.addItemDecoration(decoration);

        //处理悬停条目的触摸事件
        mRvContentList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // 触摸落在悬停条目上时拦截，交给onTouchEvent处理
                Rect pinnedRect = decoration.getPinnedRect();
                // Touches are intercepted only when they land inside the pinned header's
                // rectangle, so touches anywhere else reach the list as usual.
                return pinnedRect != null && pinnedRect.contains((int) e.getX(), (int) e.getY());
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                // Only the release (ACTION_UP) inside the pinned rectangle acts; earlier events of
                // the same gesture are consumed without effect.
                if (decoration.getPinnedRect().contains((int) e.getX(), (int) e.getY()) && e.getAction() == MotionEvent.ACTION_UP) {
                    //获取触发该事件的条目的index
                    int itemIndex = decoration.getPinnedPosition();
                    List<Object> data = ((BaseRvNoTypeAdapter) mAdapter).getData();
                    // The pinned position indexes the adapter's flat data list, which holds both
                    // title and word items, so the type is checked before casting.
                    if (data.get(itemIndex) instanceof WordChapterTitleItem) {
                        BaseViewHolder viewHolder = decoration.getPinnedViewHolder();
                        if (viewHolder != null) {
                            View btnChapterWord=viewHolder.getView(R.id.tv_chapter_word_study);
                            Rect rect=new Rect();
                            btnChapterWord.getHitRect(rect);
                            WordChapterTitleItem item = (WordChapterTitleItem) data.get(itemIndex);
                            if(rect.contains((int)e.getX(),(int) e.getY())){
                                // The section number is passed as the chapter, together with the
                                // book id and isbook set to "1".
                                String chapter_string =item.json.getString("section_num");
                                // 跳转背单词界面
                                Intent intent = new Intent(getContext(), RememberActivity.class);
                                intent.putExtra("repo_id", PrefHelper.getString("repo_id"));
                                intent.putExtra("chapter", chapter_string);
                                intent.putExtra("isbook", "1");
                                getContext().startActivity(intent);
                            }else {
                                // 折叠或展开章节单词列表
                                if (item.isExpanded()) {
                                    // Expansion is toggled at the pinned adapter position, and the
                                    // arrow icon on the pinned view is swapped to match: up after
                                    // collapsing, down after expanding.
                                    mAdapter.collapse(itemIndex);
                                    viewHolder.setImageResource(R.id.iv_chapter_word_icon, R.drawable.ic_word_chapter_arrow_up);
                                } else {
                                    mAdapter.expand(itemIndex);
                                    viewHolder.setImageResource(R.id.iv_chapter_word_icon, R.drawable.ic_word_chapter_arrow_down);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });

        // The load starts here, after the header view and the decoration exist, so onDataLoaded
        // can fill the header.
        loadData(false);
    }
}
