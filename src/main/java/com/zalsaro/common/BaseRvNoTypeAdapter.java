/*
 * RecyclerView adapter whose rows are told apart by a type string rather than by their class.
 * getDefItemViewType() maps a row's type to its index in TYPES, and onCreateDefViewHolder()
 * inflates the layout at that same index in LAYOUTS, so the two lists must stay in step. convert()
 * binds chapter titles with an arrow for their expanded state, word rows with their text, and
 * price rows. A price row's tap records the choice in AnswerMemberPriceManager and announces it on
 * EventBus.
 */
package com.zalsaro.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.IExpandable;
import com.zalsaro.R;
import com.zalsaro.entity.ItemType;
import com.zalsaro.event.CommenEvent;
import com.zalsaro.manager.AnswerMemberPriceManager;
import com.zalsaro.network.JsonObject;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;
import java.util.List;

/**
 * One adapter for rows told apart by a type string: an ItemType row carries its own type, any other row takes
 * the type given by setItemType(). "chapter_section" rows expand and collapse their words ("chapter_word");
 * "answer_price" rows are a choice of answer-card price.
 */
public class BaseRvNoTypeAdapter<T> extends BaseQuickAdapter<T, BaseViewHolder> {
    /**
     * Positions must match LAYOUTS: "chapter_word" is index 1 and inflates item_word_chapter_word.
     * Every row must carry one of these types.
     */
    private static final List<String> TYPES = Arrays.asList("chapter_section", "chapter_word", "answer_price");
    private static final int[] LAYOUTS = {R.layout.item_word_chapter_title, R.layout.item_word_chapter_word,
            R.layout.item_answer_price};

    /**
     * The default "" is not in TYPES, so rows that are not ItemType need setItemType() before the
     * list is shown.
     */
    private String itemType = "";
    private boolean pinnedEnabled;

    public BaseRvNoTypeAdapter(List<T> data) {
        super(data);
    }

    /** The row type of rows that are not ItemType. */
    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    /** Whether "chapter_section" rows stay pinned on top while their chapter scrolls (PinedItemDecoration). */
    public void setPinnedEnabled(boolean pinnedEnabled) {
        this.pinnedEnabled = pinnedEnabled;
    }

    public boolean isPinnedPosition(int position) {
        // Only chapter titles can be pinned, and only while pinning is on; word and price rows
        // never pin.
        return pinnedEnabled && "chapter_section".equals(typeOf(getItem(position)));
    }

    /** Whether the bound list scrolls by itself; false for a list inside a scrolling page. */
    public void setFlag(boolean flag) {
        // Reads the bound RecyclerView, so call it only after bindToRecyclerView().
        getRecyclerView().setNestedScrollingEnabled(flag);
    }

    private String typeOf(T item) {
        // An ItemType row's own type wins over the adapter-wide one. This lets one list mix
        // chapter titles and words, while JSON rows all share itemType.
        return item instanceof ItemType ? ((ItemType) item).getItemType() : itemType;
    }

    @Override
    protected int getDefItemViewType(int position) {
        // For example, an "answer_price" row gets view type 2.
        return TYPES.indexOf(typeOf(getItem(position)));
    }

    @Override
    protected BaseViewHolder onCreateDefViewHolder(ViewGroup parent, int viewType) {
        return createBaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(LAYOUTS[viewType], parent, false));
    }

    @Override
    protected void convert(final BaseViewHolder helper, final T item) {
        switch (typeOf(item)) {
            case "chapter_section":
                helper.setText(R.id.tv_chapter_title, ((ItemType) item).getText());
                // The arrow points down while the chapter is expanded and up while it is
                // collapsed.
                helper.setImageResource(R.id.iv_chapter_word_icon, ((IExpandable) item).isExpanded()
                        ? R.drawable.ic_word_chapter_arrow_down : R.drawable.ic_word_chapter_arrow_up);
                helper.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at tap time, not bind time, because expanding or
                        // collapsing inserts and removes rows and shifts later positions.
                        int position = helper.getAdapterPosition();
                        if (((IExpandable) item).isExpanded()) {
                            // collapse() and expand() remove or add this chapter's word rows
                            // directly below it.
                            collapse(position);
                        } else {
                            expand(position);
                        }
                    }
                });
                break;
            case "chapter_word":
                helper.setText(R.id.tv_chapter_word, ((ItemType) item).getText());
                break;
            case "answer_price":
                // Price rows are the JsonObject itself, so this cast holds only for JSON rows
                // given the type "answer_price".
                final JsonObject price = (JsonObject) item;
                // For example, card_num "10" and expire_time "30天" show as "10 / 30天".
                helper.setText(R.id.tv_answer_price_count, price.getString("card_num") + " / " + price.getString("expire_time"));
                helper.setText(R.id.tv_answer_price_value, "￥" + price.getString("price"));
                // The highlight compares the manager's stored index with this row's position, so
                // it follows the position rather than the price object.
                helper.itemView.setSelected(AnswerMemberPriceManager.getInstance().getSelectedIndex()
                        == helper.getAdapterPosition());
                helper.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stores the choice, posts event 24 with the price, then redraws every row
                        // so the old highlight clears.
                        AnswerMemberPriceManager.getInstance().setSelectedPrice(helper.getAdapterPosition(), price);
                        EventBus.getDefault().post(new CommenEvent<>(24, price));
                        notifyDataSetChanged();
                    }
                });
                break;
            default:
                break;
        }
    }
}
