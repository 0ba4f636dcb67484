/*
 * Shows one forum topic as a list: a header view built from the topic's JSON, followed by one row
 * per reply. onCreate builds the shared urlHelper from the launching intent's "url", "type" and
 * "word" extras and starts the first load. Each loaded page reaches onDataLoaded, which swaps in a
 * newly built header and refreshes the bottom comment bar, while getItemView builds every reply
 * row from scratch. Reply rows read fields that createHeaderView sets (publisherId, isAdmin,
 * levelNum, canEdit), so they follow the last header built, and those fields keep their old values
 * when "hide_head" is 1. Clicks send requests whose results come back to onSuccess by flag, while
 * child-screen results, EventBus events and the filter checkboxes all end in loadData(true), which
 * reuses urlHelper with whatever params earlier clicks added to it.
 */
package com.zalsaro.activity.topic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.zalsaro.HSApplication;
import com.zalsaro.R;
import com.zalsaro.activity.MessagePostActivity;
import com.zalsaro.activity.general.CommentPostActivity;
import com.zalsaro.activity.general.FullImageViewActivity;
import com.zalsaro.activity.general.SearchActivity;
import com.zalsaro.activity.general.SuggestionActivity;
import com.zalsaro.activity.mine.ProfileSettingActivity;
import com.zalsaro.activity.mine.UserInfoActivity;
import com.zalsaro.activity.study.course.SearchListActivity;
import com.zalsaro.adapter.PicRepeatAdapter;
import com.zalsaro.common.CommonListActivity;
import com.zalsaro.common.LocalJsonCache;
import com.zalsaro.common.wrapper.AppImageLoader;
import com.zalsaro.entity.SelectResult;
import com.zalsaro.event.CommenEvent;
import com.zalsaro.event.EmptyEventWithResult;
import com.zalsaro.network.HttpHelper;
import com.zalsaro.network.JsonObject;
import com.zalsaro.network.UrlHelper;
import com.zalsaro.util.PrefHelper;
import com.zalsaro.util.Utils;
import com.zalsaro.widget.BottomCommentView;
import com.zalsaro.widget.CircleImageView;
import com.zalsaro.widget.CustomDialog;
import com.zalsaro.widget.CustomToast;
import com.zalsaro.widget.ImageTextView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows one topic. The header view is rebuilt from each loaded JSON and the replies are list rows.
 * Every HttpHelper request made with `this` as listener carries a numeric flag, and
 * onSuccess branches on that flag: 1 mark, 2 follow, 3 topic like, 4 reply like, 5 topic
 * delete, 6 reply delete, 7 share, 10 occupy.
 */
public class TopicViewActivity extends CommonListActivity {

    /**
     * Bottom reply bar, hidden until the first onDataLoaded makes it visible. Its hint switches to
     * the locked message when isLocked is set, and it also holds the reply count and a
     * scroll-to-top image added in onCreate.
     */
    private BottomCommentView commentView;
    /**
     * Header currently attached to the list. onDataLoaded removes it and attaches a new one on
     * every load, so click handlers bound to an older page's JSON are discarded with it.
     */
    private View headerView;
    /**
     * Publisher filter for the reply list: null until the only-author checkbox is first clicked,
     * then the publisher's id when checked or "" when unchecked. TextUtils.isEmpty treats null and
     * "" alike, so a rebuilt header shows the box unchecked in both cases.
     */
    private String onlyAuthorUser;
    /**
     * Request for the topic page, created once in onCreate and reused by every loadData call.
     * Params added later ("only_user", "reverse", "data_ver") stay on it, and it is also the key
     * passed to LocalJsonCache.remove after each change.
     */
    private UrlHelper urlHelper;
    /**
     * Follow button of the most recent header; reassigned in each createHeaderView, so
     * updateFollowButton always writes to the button that is on screen.
     */
    private TextView notifyButton;
    /**
     * Copied from the header's "level_num". The reply-row reward tap only acts at 1 or below for
     * the topic's author, and above 1 only when isAdmin is also true.
     */
    private int levelNum;
    /**
     * Copied from the header's "is_admin". In both the header and the rows it swaps the author's
     * own delete button for the admin delete, message and move controls.
     */
    private boolean isAdmin;
    /**
     * Copied from the header's "can_edit". It shows the edit button on the header and on every
     * reply row, and both open their editor with request code 9.
     */
    private boolean canEdit;
    /**
     * Posting address taken from each page's "reply_url". Every compose screen opened here (new
     * reply, quoted reply, reply edit, unsolved follow-up) receives it as its "url" extra.
     */
    private String replyUrl;
    /**
     * The intent's "url" extra; both urlHelper and buildUrlHelper are built on it.
     */
    private String topicUrl;
    /**
     * Anchor view handed to Utils.showShare when a flag 7 response arrives.
     */
    private View parentView;
    /**
     * Launch mode from the intent's "type" extra; only the value "word" changes behaviour, by
     * adding searchWord as the "word" param.
     */
    private String topicType;
    private String searchWord;

    /**
     * Set from "is_locked" on each load. The reply button on rows, the header's unsolved button
     * and the bottom edit bar all check it and show the locked dialog instead of opening a compose
     * screen.
     */
    public boolean isLocked = false;

    /**
     * Empty until the first onDataLoaded copies the page's "uid" into it. Mark, follow, like,
     * delete, move, share, occupy and report requests all send this id.
     */
    private String topicId = "";

    /**
     * Mark state shown by the menu icon; it is changed only inside updateMarkMenu, which runs on
     * each load and after a flag 1 success.
     */
    private boolean isMarked = false;
    /**
     * Follow state; set from "is_notify" in createHeaderView and flipped by the flag 1 and flag 2
     * success branches.
     */
    private boolean isNotify;

    //跟帖占位显示
    private int occupyState;  // 0=没人抢，1=我抢的，2=别人抢的
    /**
     * Id of the user holding the answering slot, from "occupy_id". It is read only in the admin
     * branch of createHeaderView, where an empty value gives occupyState 0, a match with the
     * current user gives 1, and anything else gives 2.
     */
    private String occupyId;  // 占位用户

    /**
     * Reverse-order toggle. It outlives header rebuilds, so the checkbox stays checked after a
     * reload, and the matching "reverse" param stays on urlHelper.
     */
    private boolean isReversed = false;

    /**
     * Starts empty and is set from "pub_user" only when the header is shown in full. Reply rows
     * compare it with the current user to get isAuthor, which only affects the reward tap.
     */
    private String publisherId = "";

    /**
     * Copies plain text to the system clipboard and confirms with a toast. It is used by the
     * header's title and content long-presses, and the reply rows repeat the same steps inline.
     */
    private void copyText(String text) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(text);
        CustomToast.show(getResources().getString(R.string.copy_success));
    }


    /**
     * Asks for confirmation first; only the positive button sends "topic/deleteTopic". Its flag 5
     * success shows the server message and finishes the activity, while cancel just closes the
     * dialog.
     */
    private void confirmDeleteTopic(final String topicId) {
        new CustomDialog.Builder(getContext())
                .setMessage(getString(R.string.forum_message_delete))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UrlHelper helper = new UrlHelper("topic/deleteTopic");
                        helper.addParam("topic_id", topicId);
                        new HttpHelper(5, getContext()).request(helper, TopicViewActivity.this);
                    }
                })

                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * Same confirmation flow for one reply. Its flag 6 success reloads the list and takes the new
     * count from the response's "reply_count".
     */
    private void confirmDeleteReply(final String replyId) {
        new CustomDialog.Builder(getContext())
                .setMessage(getString(R.string.forum_message_delete))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UrlHelper helper = new UrlHelper("topic/deleteReply");
                        helper.addParam("reply_id", replyId);
                        new HttpHelper(6, getContext()).request(helper, TopicViewActivity.this);
                    }
                })

                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }


    /**
     * Rebuilds the whole menu because clearMenuItems removes every item, so the share item must be
     * added again here each time. The mark icon reflects the marked argument stored in isMarked.
     * Example: isMarked false, click sends value=true and notify=true, and after success isMarked
     * and isNotify both become true.
     */
    private void updateMarkMenu(boolean marked) {
        isMarked = marked;
        clearMenuItems();
        addMenuItem(R.string.topic_menu_item_mark, isMarked ? R.drawable.ic_topic_collect_select : R.drawable.ic_topic_collect, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UrlHelper helper = new UrlHelper("topic/mark");
                helper.addParam("topic_id", topicId);
                helper.addBoolParam("value", !isMarked);
                helper.addBoolParam("notify", !isMarked);
                // The click sends the inverse of isMarked for both value and notify, so marking
                // also follows the topic and unmarking unfollows it. The flag 1 success sets
                // isNotify to match and updates the follow button.
                new HttpHelper(1, getHostActivity()).request(helper, TopicViewActivity.this);
            }
        });
        // The share item appears only when the "show_share_topic" preference is true; it defaults
        // to false.
        if (PrefHelper.getBoolean("show_share_topic", false)) {
            addMenuItem(R.string.topic_menu_item_share, R.drawable.ic_share_menu, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UrlHelper helper = new UrlHelper("share/shareInfo");
                    helper.addParam("topic_id", topicId);
                    new HttpHelper(7, getHostActivity()).request(helper, TopicViewActivity.this);
                }
            });
        }
    }


    /**
     * Posts the change with runOnUiThread, so it is safe to call from a network callback. It
     * styles the current notifyButton: gray text on a gray selected background when following, and
     * blue text on a blue bordered background otherwise.
     */
    private void updateFollowButton(final boolean isFollow) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFollow) {
                    notifyButton.setText("已关注");
                    notifyButton.setTextColor(TopicViewActivity.this.getResources().getColor(R.color.gray));
                    notifyButton.setBackgroundResource(R.drawable.bg_gray_selected);
                } else {
                    notifyButton.setText("+ 关注本帖");
                    notifyButton.setTextColor(TopicViewActivity.this.getResources().getColor(R.color.tab_talk_blue));
                    notifyButton.setBackgroundResource(R.drawable.blue_border_selector);
                }
            }
        });
    }

    /**
     * onCreate looks up the comment bar and fl_parent_view by id, so this layout must contain
     * both.
     */
    @Override
    public int getLayoutId() {
        return R.layout.topic_view;
    }

    /**
     * Inflates a new row on every call and ignores convertView, so each row gets fresh views,
     * listeners and, for images, a single item decoration. data is the reply's own JsonObject: the
     * like click writes into it, so a row rebuilt later still shows the updated count.
     */
    @Override
    public View getItemView(int position, View convertView, ViewGroup parent, final JsonObject data) {
        View view = getInflater().inflate(R.layout.list_line_comment, parent, false);
        final String uid = data.getString("uid");

        final String userId = HSApplication.getCurrentUser().getUserId();

        // Compares the current user with the topic's publisher, not with this reply's author;
        // publisherId stays "" until a full header is built, so isAuthor is false before then.
        final boolean isAuthor = publisherId.equals(userId);

        TextView pubtime = (TextView) view.findViewById(R.id.pub_time);
        pubtime.setText(data.getDateText("pub_time"));

        final TextView content = (TextView) view.findViewById(R.id.content);

        // Gray status text taken from "unsolved_state"; it is shown even when the value is empty.
        TextView tvResolveStatus = (TextView) view.findViewById(R.id.tv_resolve_status);
        tvResolveStatus.setText(data.getString("unsolved_state"));
        tvResolveStatus.setTextColor(Utils.getColor(R.color.color_bcbbbb));

        // Raw content string; it is the text copied on long-press and the value handed to the
        // reply editor. The long-press listener is attached even when the content view is hidden.
        final String contentStr = data.getString("content");
        if (!TextUtils.isEmpty(contentStr)) {
            content.setVisibility(View.VISIBLE);
            content.setText(data.getText("content"));
            content.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            content.setVisibility(View.GONE);
        }

        content.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(contentStr);
                CustomToast.show(getResources().getString(R.string.copy_success));
                return true;
            }
        });

        final boolean isTop = data.getBoolean("ontop");
        TextView groupView = (TextView) view.findViewById(R.id.group);
        View groupContainer = view.findViewById(R.id.groupContainer);
        // Section labels. Example with rows [top, top, normal, normal]: row 0 is top so it gets
        // the pinned label; row 1 matches the row above, so its container is hidden; row 2 differs
        // from row 1, so it gets the all-replies label; row 3 is hidden again. When row 0 is not
        // pinned it starts with the all-replies label.
        if (position == 0 && isTop) {
            groupView.setText(R.string.topic_view_top_replay);
            groupView.setTextColor(getResources().getColor(R.color.comment_text_color_ontop));
            groupView.setVisibility(View.VISIBLE);
        } else if ((position == 0 && !isTop) || (position >= 1 && isTop != getListAdapter().getJsonItem(position - 1).getBoolean("ontop"))) {
            groupView.setText(R.string.topic_view_all_replay);
            groupView.setTextColor(getResources().getColor(R.color.comment_text_color_all));
            groupView.setVisibility(View.VISIBLE);
        } else {
            groupContainer.setVisibility(View.GONE);
        }

        TextView floor = (TextView) view.findViewById(R.id.floor);
        // Only non-pinned replies show a floor number, and that number comes from assignFloors;
        // pinned replies hide the view.
        if (!isTop) {
            floor.setText(String.format(getString(R.string.show_forum_index_view), data.getInt("floor")));
            floor.setVisibility(View.VISIBLE);
        } else {
            floor.setVisibility(View.GONE);
        }
        final ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
        AppImageLoader.loadWithDefault(getContext(), avatar, data.getString("avatar"), R.drawable.default_profile);
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when "user_url" is empty. Otherwise the reply author's own profile
                // opens ProfileSettingActivity and anyone else's opens UserInfoActivity.
                String user_url = data.getString("user_url");
                if (!TextUtils.isEmpty(user_url)) {
                    Intent intent = new Intent();
                    // 区分当前用户和其他用户
                    boolean isSelf = TextUtils.equals(data.getString("pub_user"), userId);
                    intent.setClass(getContext(), isSelf ? ProfileSettingActivity.class : UserInfoActivity.class);
                    intent.putExtra("url", user_url);
                    launchActivity(intent);
                }
            }
        });
        TextView nickName = (TextView) view.findViewById(R.id.nick_name);
        nickName.setText(data.getLimitedString("nick_name", 12));
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
        // "level_color" must hold a valid color for the row to build.
        nickName.setTextColor(Color.parseColor(data.getString("level_color")));

        // The level badge image appears only when "level_img" is present.
        ImageView userKind = (ImageView) view.findViewById(R.id.user_kind);
        String level_img = data.getString("level_img");
        if (!TextUtils.isEmpty(level_img)) {
            userKind.setVisibility(View.VISIBLE);
            AppImageLoader.load(getContext(), userKind, level_img);
        } else {
            userKind.setVisibility(View.GONE);
        }


        TextView levelView = (TextView) view.findViewById(R.id.level);
        String level = data.getString("level");
        // Level tag is hidden when "level" is empty; otherwise it is styled with the level
        // background and a fixed blue.
        if (TextUtils.isEmpty(level)) {
            levelView.setVisibility(View.GONE);
        } else {
            levelView.setVisibility(View.VISIBLE);
            levelView.setText(level);
            setTagStyle(levelView, R.drawable.comment_user_level_bg, Color.parseColor("#3499F5"), false);
        }

        ImageView sex = (ImageView) view.findViewById(R.id.gender);
        // Only gender 1 gets the male icon; every other value, including 0, gets the female icon.
        if (data.getInt("gender") == 1) {
            sex.setBackgroundResource(R.drawable.user_gender_male);
        } else {
            sex.setBackgroundResource(R.drawable.user_gender_female);
        }


        TextView referTextView = (TextView) view.findViewById(R.id.refer_text);
        // Quoted text from the reply being answered; it is hidden when "refer_text" is empty.
        if (!TextUtils.isEmpty(data.getString("refer_text"))) {
            referTextView.setText(data.getText("refer_text"));
            referTextView.setVisibility(View.VISIBLE);
        } else {
            referTextView.setVisibility(View.GONE);
        }

        //添加悬赏
        final TextView tvPay = (TextView) view.findViewById(R.id.tv_topic_pay);
        ImageView ivPay = (ImageView) view.findViewById(R.id.iv_topic_pay);
        // The reward button and icon are shown only when the row has "button" text, although the
        // text is set either way.
        if (TextUtils.isEmpty(data.getString("button"))) {
            tvPay.setVisibility(View.GONE);
            ivPay.setVisibility(View.GONE);
        } else {
            tvPay.setVisibility(View.VISIBLE);
            ivPay.setVisibility(View.VISIBLE);
        }
        tvPay.setText(data.getText("button"));
        final String receiveActionUrl = data.getString("receive_action_url");

        tvPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Outcomes: the topic's author at level 1 or below opens "receive_action_url" with
                // the "self" action; an admin above level 1 opens "reward_action" with the topic
                // id in a bundle, whether or not they are the author; anyone else gets no action.
                // Example: a non-admin author at level 3 taps and nothing happens.
                if (isAuthor) {
                    if (levelNum <= 1) {
                        Utils.openAction(getActivity(), "self", receiveActionUrl);
                    } else if (isAdmin && levelNum > 1) {
                        Bundle args = new Bundle();
                        args.putString("topic_id", topicId);
                        //楼层打赏
                        Utils.openActionWithBundle(getActivity(), data.getString("reward_action"), data.getString("reward_action_url"), args, null);
                    }

                } else {
                    if (isAdmin && levelNum > 1) {
                        Bundle args = new Bundle();
                        args.putString("topic_id", topicId);
                        //楼层打赏
                        Utils.openActionWithBundle(getActivity(), data.getString("reward_action"), data.getString("reward_action_url"), args, null);
                    }

                }
            }
        });

        // Endpoint for dislikes; it serves both the add-reason screen and the direct undo request
        // below.
        final String badUrl = data.getString("bad_url");

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_pic_list);
        // Splits "images" into URLs and keeps only those Utils.isImageUrl accepts; the grid and
        // the full-screen viewer both use this filtered list, so tap positions line up.
        final ArrayList<String> imageList = Utils.splitToList(data.getString("images"));
        final ArrayList<String> imagesList = new ArrayList<>();
        for (String imageUrl : imageList) {
            if (Utils.isImageUrl(imageUrl)) {
                imagesList.add(imageUrl);
            }
        }
        if (imagesList.size() > 0) {
            // Three-column grid. The decoration adds 1dp of space to the right and bottom of each
            // cell.
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    // applyDimension gives 1dp in pixels and the int cast truncates it: density
                    // 2.0 gives 2px, 1.5 gives 1px.
                    outRect.bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, HSApplication.getAppContext().getResources().getDisplayMetrics());
                    outRect.right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, HSApplication.getAppContext().getResources().getDisplayMetrics());
                }
            });
            final PicRepeatAdapter picRepeatAdapter = new PicRepeatAdapter(R.layout.item_pic_nine);
            picRepeatAdapter.setNewData(imagesList);
            recyclerView.setAdapter(picRepeatAdapter);
            picRepeatAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                    int viewId = view.getId();
                    String imgName = (String) adapter.getItem(position);
                    // Only taps on the thumbnail child open the viewer, which receives the tapped
                    // name plus the whole filtered list for paging.
                    if (viewId == R.id.iv_pic_repeat_show) {
                        if (imgName != null && !TextUtils.isEmpty(imgName)) {
                            Intent intent = new Intent(getActivity(), FullImageViewActivity.class);
                            intent.putExtra("has_large_image", true);
                            intent.putExtra("image_name", imgName);
                            intent.putStringArrayListExtra("image_urls", imagesList);
                            getActivity().startActivity(intent);
                        }
                    }
                }
            });
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
        }

        TextView reportView = (TextView) view.findViewById(R.id.report);
        // Opens the suggestion screen with type "12" and this reply's uid; the header's report
        // sends type "11" with the topic id.
        reportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SuggestionActivity.class);
                intent.putExtra("type", "12");
                intent.putExtra("refer_id", uid);
                startActivity(intent);
            }
        });

        // Two delete buttons exist: itv_delete_item for the reply's own author and delete for
        // admins; both end in confirmDeleteReply.
        ImageTextView deleteReply = (ImageTextView) view.findViewById(R.id.delete);
        ImageTextView deleteItemView = (ImageTextView) view.findViewById(R.id.itv_delete_item);
        ImageTextView editView = (ImageTextView) view.findViewById(R.id.itv_edit_btn);
        ImageTextView messageUser = (ImageTextView) view.findViewById(R.id.message);
        // On your own reply, messaging is hidden and your own delete button is shown.
        if (TextUtils.equals(data.getString("pub_user"), userId)) {
            //如果是自己的回复，不显示私信(给自己发私信)
            messageUser.setVisibility(View.GONE);
            //回复删除
            deleteItemView.setVisibility(View.VISIBLE);
            deleteItemView.setNormalState(R.drawable.comment_delete, getString(R.string.popwindow_show_del),
                    R.color.text_color_note, 3);
            //删除回复
            deleteItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDeleteReply(uid);
                }
            });
        } else {
            //其他用户的回复时，删除按钮隐藏
            deleteItemView.setVisibility(View.GONE);
        }

        //回复者为空时，不显示私信
        if (TextUtils.isEmpty(data.getString("pub_user"))) {
            messageUser.setVisibility(View.GONE);
        }

        // Runs after the two checks above, so for admins the message button is visible even when
        // "pub_user" is empty, and the author-delete button is swapped for the admin one.
        if (isAdmin) {
            deleteItemView.setVisibility(View.GONE);
            messageUser.setVisibility(View.VISIBLE);
            // 私信用户
            messageUser.setNormalState(R.drawable.comment_message, getString(R.string.popwindow_show_message),
                    R.color.text_color_note, 3);
            messageUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), MessagePostActivity.class);
                    intent.putExtra("user_read", data.getString("pub_user"));
                    startActivity(intent);
                }
            });
            deleteReply.setVisibility(View.VISIBLE);
            deleteReply.setNormalState(R.drawable.comment_delete, getString(R.string.popwindow_show_del),
                    R.color.text_color_note, 3);
            deleteReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDeleteReply(uid);
                }
            });
        }

        // Opens the reply editor pre-filled with contentStr and this reply's uid; request code 9
        // makes onActivityResult reload the list on success.
        if (canEdit) {
            editView.setVisibility(View.VISIBLE);
            editView.setNormalState(R.drawable.menu_normal_edit, "编辑", R.color.text_color_note, 3);
            editView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), CommentPostActivity.class);
                    intent.putExtra("title", getString(R.string.title_post_comment_topic));
                    intent.putExtra("url", replyUrl);
                    intent.putExtra("value", contentStr);
                    intent.putExtra("is_edit", true);
                    intent.putExtra("reply_id", data.getString("uid"));
                    //带值编辑
                    startActivityForResult(intent, 9);
                }
            });

        } else {
            editView.setVisibility(View.GONE);
        }


        final ImageTextView itvLike = (ImageTextView) view.findViewById(R.id.like);
        final ImageTextView itvDislike = (ImageTextView) view.findViewById(R.id.itv_dislike);

        itvDislike.setNormalState(R.drawable.ic_ques_bad_default, data.getString("dislike_count"),
                R.color.text_color_note, 3);
        itvDislike.setFocusedState(R.drawable.ic_ques_bad_press, data.getString("dislike_count"),
                R.color.text_color_note);

        // The dislike button starts focused when the server reports "is_disliked".
        itvDislike.setFocused(data.getBoolean("is_disliked"));

        itvDislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A first dislike opens a screen to give a reason, with request code 11, and the
                // list reloads on its result. A repeat tap sends value 0 to badUrl with its own
                // listener and no flag, so onSuccess here is not involved. That listener hides the
                // loading indicator on request failure and leaves response errors to the default
                // handling.
                if (!data.getBoolean("is_disliked")) {
                    Intent intent = new Intent(getActivity(), CommentPostActivity.class);
                    intent.putExtra("title", "差评原因");
                    intent.putExtra("refer_text", data.getString("prompt"));
                    intent.putExtra("refer_id", uid);
                    intent.putExtra("type", 1);
                    intent.putExtra("url", badUrl);
                    startActivityForResult(intent, 11);
                } else {
                    showLoading(true);
                    UrlHelper helper = new UrlHelper(badUrl);
                    helper.addParam("refer_id", uid);
                    helper.addIntParam("value", 0);
                    new HttpHelper(getActivity()).request(helper, new HttpHelper.HttpListener() {
                        @Override
                        public void onSuccess(JsonObject json, int flag) {
                            CustomToast.show(json.getString("msg"));
                            loadData(true);
                        }

                        @Override
                        public boolean onRequestFailed(int flag) {
                            hideLoading();
                            return false;
                        }

                        @Override
                        public boolean onResponseError(JsonObject json, int flag, boolean isCache) {
                            return false;
                        }
                    });
                }
            }
        });

        // 使用普通的点赞样式
        itvLike.setNormalState(R.drawable.comment_like_no, data.getString("like_count"),
                R.color.text_color_note, 3);
        itvLike.setFocusedState(R.drawable.comment_like_yes, data.getString("like_count"), R.color.text_color_note);
        itvLike.setFocused(data.getBoolean("is_liked"));
        itvLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The like updates locally before the request. Example: like_count 5 and not
                // liked; a tap gives isFocused true, stores 6, shows 6, and sends value=true with
                // flag 4, whose success only toasts and clears the page cache.
                boolean isFocused = !itvLike.getFocused();
                data.putBoolean("is_liked", isFocused);
                data.putInt("like_count", (isFocused ? 1 : -1) + data.getInt("like_count"));
                itvLike.setText(data.getString("like_count"));
                itvLike.setFocused(isFocused);
                UrlHelper helper = new UrlHelper("topic/likeReply");
                helper.addParam("reply_id", uid);
                helper.addBoolParam("value", isFocused);
                new HttpHelper(4, getContext()).request(helper, TopicViewActivity.this);
            }
        });
        ImageTextView itvReply = (ImageTextView) view.findViewById(R.id.reply);
        itvReply.setNormalState(R.drawable.comment_reply, getString(R.string.popwindow_show_refer),
                R.color.text_color_note, 3);
        // Starts a quoted reply to this row, unless the topic is locked.
        itvReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLocked) {
                    new CustomDialog.Builder(getContext())
                            .setMessageId(R.string.topic_locked_message)
                            .setPositiveButton(R.string.ok, null)
                            .create()
                            .show();
                    return;
                }
                Intent intent = new Intent(getContext(), CommentPostActivity.class);
                intent.putExtra("title", getString(R.string.title_post_comment_topic));
                intent.putExtra("refer_id", uid);
                intent.putExtra("url", replyUrl);
                // The quote is the reply's content cut to 70 characters with "...", formatted
                // together with the author's nickname into "refer_text".
                String text = Utils.ellipsize(data.getString("content"), 70, "...");
                intent.putExtra("refer_text", String.format(getString(R.string.show_forum_refer_text),
                        data.getString("nick_name"), text));
                launchActivity(intent);
            }
        });

        // 广告
        View adLayout = view.findViewById(R.id.ll_ad);
        // The ad block appears only when the reply carries an "ad" object.
        final JsonObject adObject = data.getJsonObject("ad");
        if (adObject != null) {
            adLayout.setVisibility(View.VISIBLE);
            TextView adTextView = (TextView) view.findViewById(R.id.tv_ad);
            Spannable ad = new SpannableString(adObject.getString("title"));
            // Underlines the whole title; SPAN_INCLUSIVE_INCLUSIVE covers index 0 through its full
            // length.
            ad.setSpan(new UnderlineSpan(), 0, ad.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            adTextView.setText(ad);
            int color = adObject.getColor("color");
            // A color of 0 leaves the layout's own text color.
            if (color != 0) {
                adTextView.setTextColor(color);
            }
            // In rows only the ad text is clickable; the header puts its listener on the whole ad
            // layout.
            adTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.openActionWithData(getContext(), adObject.getString("action"), adObject.getString("action_url"), adObject);
                }
            });
        } else {
            adLayout.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Row taps do nothing; every action sits on a child view of the row.
     */
    @Override
    public void onItemClick(View view, int position, long id, JsonObject data) {
    }

    /**
     * topicId and replyUrl are set before the menu and header are rebuilt, so their handlers send
     * this page's id. isLocked is read before the hint is chosen.
     */
    @Override
    public void onDataLoaded(JsonObject jsonData) {
        topicId = jsonData.getString("uid");
        replyUrl = jsonData.getString("reply_url");
        updateMarkMenu(jsonData.getBoolean("is_marked"));
        isLocked = jsonData.getBoolean("is_locked");
        // Removes the previous header before adding the new one; without this, each reload would
        // stack another header above the replies.
        getListView().removeHeaderView(headerView);

        headerView = createHeaderView(jsonData);
        getListView().addHeaderView(headerView);
        commentView.setVisibility(View.VISIBLE);
        commentView.setCommentHint(isLocked ? getString(R.string.topic_locked_message) : getString(R.string.show_hint_forum_replay));
        // The count is taken from "reply_count" on the loaded page.
        showCommentCount(jsonData.getInt("reply_count"));
    }

    @Override
    public void onSuccess(JsonObject json, int flag) {
        getListView().setDivider(null);
        if (flag == 1) {
            // Also clears the cached "mark_list.php" response with type 1, so that list is not
            // served from cache after a mark changes.
            LocalJsonCache.remove(urlHelper);
            UrlHelper helper = new UrlHelper("mark_list.php");
            helper.addIntParam("type", 1);
            LocalJsonCache.remove(helper);

            CustomToast.show(json.getString("msg"));
            // isMarked flips only after the server confirms, and isNotify takes the new mark value,
            // so the follow button mirrors it.
            isNotify = !isMarked;
            updateMarkMenu(!isMarked);
            updateFollowButton(isNotify);
        } else if (flag == 2) {
            // Follow state flips only after the server accepts; until then the button keeps its
            // old look.
            LocalJsonCache.remove(urlHelper);
            CustomToast.show(json.getString("msg"));
            isNotify = !isNotify;
            updateFollowButton(isNotify);
        } else if (flag == 3 || flag == 4) {
            LocalJsonCache.remove(urlHelper);
            CustomToast.show(json.getString("msg"));
        } else if (flag == 6) {
            // Reply delete: reloads the list, clears the page cache and shows the count sent back
            // in the response.
            loadData(true);
            LocalJsonCache.remove(urlHelper);
            showCommentCount(json.getInt("reply_count"));
            CustomToast.show(json.getString("msg"));
        } else if (flag == 5) {
            // Topic delete: clears the cache and closes this screen, since there is nothing left
            // to show.
            LocalJsonCache.remove(urlHelper);
            CustomToast.show(json.getString("msg"));
            finish();
        } else if (flag == 7) {
            // Share data comes from this response and is shown anchored on parentView.
            Utils.showShare(getContext(), parentView, json, TopicViewActivity.this, "topic", topicId);
        } else if (flag == 123456) {
            CustomToast.show(json.getString("msg"));
        } else if (flag == 10) {
            CustomToast.show(json.getString("msg"));
        }
        super.onSuccess(json, flag);
    }


    /**
     * Numbers the non-pinned replies from 1 in list order and gives pinned ones no floor. Example:
     * [top, normal, top, normal] gets floors -, 1, -, 2.
     */
    @Override
    public void assignFloors(List<JsonObject> list) {
        int index = 1;
        for (int i = 0; i < list.size(); i++) {
            JsonObject data = list.get(i);
            if (!data.getBoolean("ontop")) {
                data.putInt("floor", index++);
            }
        }
    }

    /**
     * Calls super first. On a reload it puts "data_ver" 0 on the shared urlHelper, where it stays
     * for later requests. The page request passes this as listener without a flag argument.
     */
    @Override
    public void loadData(boolean isReload) {
        super.loadData(isReload);
        if (isReload) {
            urlHelper.addIntParam("data_ver", 0);
        }
        new HttpHelper(this).request(urlHelper, this);
    }

    /**
     * Hides the loading indicator before the default error handling runs.
     */
    @Override
    public boolean onResponseError(JsonObject json, int flag, boolean isCache) {
        hideLoading();
        return super.onResponseError(json, flag, isCache);
    }

    /**
     * Builds a fresh helper from topicUrl plus "word" in word mode; it does not carry the
     * "only_user", "reverse" or "data_ver" params added to urlHelper.
     */
    @Override
    public UrlHelper buildUrlHelper() {
        UrlHelper helper = new UrlHelper(topicUrl);
        if ("word".equals(topicType)){
            helper.addParam("word",searchWord);
        }
        return helper;
    }

    /**
     * Formats the count into the hint string and shows it on the bottom bar.
     */
    public void showCommentCount(int count) {
        String result = String.format(getString(R.string.topic_comment_count_hint), count);
        commentView.setCommentCount(result);
    }

    /**
     * Shows the count from the cached page, then drops that cache entry so the next load fetches
     * the page again.
     */
    @Override
    public void onLocalDataLoaded(JsonObject json) {
        showCommentCount(json.getInt("reply_count"));
        LocalJsonCache.remove(urlHelper);
    }


    /**
     * Inflates with a null parent, hence the lint suppression. notifyButton is reassigned on every
     * call, but the other shared fields (publisherId, isAdmin, levelNum, canEdit, isNotify,
     * occupyState) are set only when "hide_head" is not 1.
     */
    @SuppressLint("InflateParams")
    public View createHeaderView(final JsonObject data) {
        View headerView = getInflater().inflate(R.layout.topic_view_header_view, null, false);
        View hide_head = headerView.findViewById(R.id.hide_headview);
        notifyButton = (TextView) headerView.findViewById(R.id.notify);

        //问答系统
        TextView questionView = (TextView) headerView.findViewById(R.id.question);

        String questionName = data.getString("question_name");
        final String uid = data.getString("uid");
        // With "question_name" the view shows the name and opens the question action on tap;
        // without it the view still shows, with fixed placeholder text and no click handler.
        if (!TextUtils.isEmpty(questionName)) {
            questionView.setVisibility(View.VISIBLE);
            questionView.setText(questionName);
            questionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.openAction(getContext(), data.getString("question_action"), data.getString("question_url"));
                }
            });
        } else {
            questionView.setVisibility(View.VISIBLE);
            questionView.setText("本帖无关联题目");
        }
        // "hide_head" 1 hides the author block and skips all setup below, leaving only the
        // question view.
        if (data.getInt("hide_head") == 1) {
            hide_head.setVisibility(View.GONE);
        } else {
            final String userId = HSApplication.getCurrentUser().getUserId();
            // Set before rows are rebuilt from this page, which is how rows learn who published
            // the topic.
            publisherId = data.getString("pub_user");
            final boolean isAuthor = publisherId.equals(userId);

            //titleView
            TextView title = (TextView) headerView.findViewById(R.id.title);
            // toString drops any spans, so the plain title is used for copying and for the edit
            // screen.
            final String titleStr = data.getText("title").toString();
            title.setText(titleStr);
            title.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    copyText(titleStr);
                    return true;
                }
            });

            // 发表日期
            TextView pubtime = (TextView) headerView.findViewById(R.id.pub_time);
            pubtime.setText(data.getDateText("pub_time"));

            // 正文
            TextView content = (TextView) headerView.findViewById(R.id.content);
            final String contentStr = data.getString("content");
            // Content text is set only when present; otherwise the layout's default text stays.
            if (!TextUtils.isEmpty(contentStr)) {
                content.setText(data.getText("content"));
            }
            content.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    copyText(contentStr);
                    return true;
                }
            });

            //问答解决状态
            TextView tvResolveStatus = (TextView) headerView.findViewById(R.id.tv_topic_recommit);
            tvResolveStatus.setText(data.getString("unsolved"));
            // Opens the compose screen with an "unsolved" extra and a slide-up animation, unless
            // the topic is locked.
            tvResolveStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isLocked) {
                        new CustomDialog.Builder(getContext())
                                .setMessageId(R.string.topic_locked_message)
                                .setPositiveButton(R.string.ok, null)
                                .create()
                                .show();
                        return;
                    } else {
                        Intent intent = new Intent(getContext(), CommentPostActivity.class);
                        intent.putExtra("title", getString(R.string.title_post_comment_topic));
                        intent.putExtra("url", replyUrl);
                        intent.putExtra("unsolved", "unsolved");
                        launchActivity(intent);
                        overridePendingTransition(R.anim.enter_from_down, R.anim.keep_activity);
                    }
                }
            });
            // 头像
            final CircleImageView avatar = (CircleImageView) headerView.findViewById(R.id.avatar);
            String imgUrl = Utils.getImageUrl(data.getString("avatar"));
            AppImageLoader.loadWithDefault(getContext(), avatar, imgUrl, R.drawable.default_profile);
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String user_url = data.getString("user_url");
                    if (!TextUtils.isEmpty(user_url)) {
                        Intent intent = new Intent();
                        // Uses isAuthor: the viewer's own topic opens ProfileSettingActivity,
                        // anyone else's opens UserInfoActivity.
                        intent.setClass(getContext(), isAuthor ? ProfileSettingActivity.class : UserInfoActivity.class);
                        intent.putExtra("url", user_url);
                        launchActivity(intent);
                    }
                }
            });
            // 昵称
            TextView nickName = (TextView) headerView.findViewById(R.id.nick_name);
            nickName.setText(data.getLimitedString("nick_name", 12));
            nickName.setTextColor(Color.parseColor(data.getString("level_color")));

            ImageView userKind = (ImageView) headerView.findViewById(R.id.user_kind);
            String level_img = data.getString("level_img");
            if (!TextUtils.isEmpty(level_img)) {
                userKind.setVisibility(View.VISIBLE);
                AppImageLoader.load(getContext(), userKind, level_img);
            } else {
                userKind.setVisibility(View.GONE);
            }

            // Tapping the nickname behaves exactly like tapping the avatar.
            nickName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    avatar.performClick();
                }
            });
            // 等级
            TextView levelView = (TextView) headerView.findViewById(R.id.level);
            String level = data.getString("level");
            if (TextUtils.isEmpty(level)) {
                levelView.setVisibility(View.GONE);
            } else {
                levelView.setVisibility(View.VISIBLE);
                levelView.setText(level);
                setTagStyle(levelView, R.drawable.comment_user_level_bg, Color.parseColor("#3499F5"), false);
            }
            // 性别
            ImageView sex = (ImageView) headerView.findViewById(R.id.gender);
            if (data.getInt("gender") == 1) {
                sex.setBackgroundResource(R.drawable.user_gender_male);
            } else {
                sex.setBackgroundResource(R.drawable.user_gender_female);
            }

            RecyclerView recyclerView = (RecyclerView) headerView.findViewById(R.id.rv_pic_list);
            final ArrayList<String> imageList = Utils.splitToList(data.getString("images"));
            final ArrayList<String> imagesList = new ArrayList<>();
            for (String imageUrl : imageList) {
                if (Utils.isImageUrl(imageUrl)) {
                    imagesList.add(imageUrl);
                }
            }
            if (imagesList.size() > 0) {
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
                recyclerView.setHasFixedSize(true);
                recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        super.getItemOffsets(outRect, view, parent, state);
                        outRect.bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, HSApplication.getAppContext().getResources().getDisplayMetrics());
                        outRect.right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, HSApplication.getAppContext().getResources().getDisplayMetrics());
                    }
                });
                final PicRepeatAdapter picRepeatAdapter = new PicRepeatAdapter(R.layout.item_pic_nine);
                picRepeatAdapter.setNewData(imagesList);
                recyclerView.setAdapter(picRepeatAdapter);
                picRepeatAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                    @Override
                    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                        int viewId = view.getId();
                        String imgName = (String) adapter.getItem(position);
                        if (viewId == R.id.iv_pic_repeat_show) {
                            if (imgName != null && !TextUtils.isEmpty(imgName)) {
                                Intent intent = new Intent(getActivity(), FullImageViewActivity.class);
                                intent.putExtra("has_large_image", true);
                                intent.putExtra("image_name", imgName);
                                intent.putStringArrayListExtra("image_urls", imagesList);
                                getActivity().startActivity(intent);
                            }
                        }
                    }
                });
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.GONE);
            }
            TextView reportView = (TextView) headerView.findViewById(R.id.report);
            reportView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), SuggestionActivity.class);
                    intent.putExtra("type", "11");
                    intent.putExtra("refer_id", topicId);
                    startActivity(intent);
                }
            });

            //添加悬赏
            TextView tvPay = (TextView) headerView.findViewById(R.id.tv_topic_pay);
            ImageView ivPay = (ImageView) headerView.findViewById(R.id.iv_topic_pay);

            // The reward button is shown when "is_reward" is true or when the viewer wrote the
            // topic, and it is hidden otherwise. It shows "reward_amount" and opens
            // "reward_action".
            if (data.getBoolean("is_reward")) {
                tvPay.setVisibility(View.VISIBLE);
                ivPay.setVisibility(View.VISIBLE);
            } else if (isAuthor) {
                tvPay.setVisibility(View.VISIBLE);
                ivPay.setVisibility(View.VISIBLE);
            } else {
                tvPay.setVisibility(View.GONE);
                ivPay.setVisibility(View.GONE);
            }

            // 打赏金额
            tvPay.setText(data.getText("reward_amount"));

            tvPay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.openAction(getActivity(), data.getString("reward_action"), data.getString("reward_action_url"));
                }
            });

            // Same dislike flow as in rows, except the reason screen gets no title extra. topicId
            // was copied from this page's "uid" in onDataLoaded before the header was built, so
            // the two ids used below are the same value.
            final String badUrl = data.getString("bad_url");

            final ImageTextView itvLike = (ImageTextView) headerView.findViewById(R.id.like);
            final ImageTextView itvDislike = (ImageTextView) headerView.findViewById(R.id.ivt_dislike);

            itvDislike.setNormalState(R.drawable.ic_ques_bad_default, data.getString("dislike_count"),
                    R.color.text_color_note, 3);
            itvDislike.setFocusedState(R.drawable.ic_ques_bad_press, data.getString("dislike_count"),
                    R.color.text_color_note);

            itvDislike.setFocused(data.getBoolean("is_disliked"));

            itvDislike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!data.getBoolean("is_disliked")) {
                        Intent intent = new Intent(getActivity(), CommentPostActivity.class);
                        intent.putExtra("refer_text", data.getString("prompt"));
                        intent.putExtra("url", badUrl);
                        intent.putExtra("refer_id", topicId);

                        startActivityForResult(intent, 11);
                    } else {
                        showLoading(true);
                        UrlHelper helper = new UrlHelper(badUrl);
                        helper.addParam("refer_id", uid);
                        helper.addIntParam("value", 0);
                        new HttpHelper(getActivity()).request(helper, new HttpHelper.HttpListener() {
                            @Override
                            public void onSuccess(JsonObject json, int flag) {
                                CustomToast.show(json.getString("msg"));
                                loadData(true);
                            }

                            @Override
                            public boolean onRequestFailed(int flag) {
                                hideLoading();
                                return false;
                            }

                            @Override
                            public boolean onResponseError(JsonObject json, int flag, boolean isCache) {
                                return false;
                            }
                        });
                    }
                }
            });

            itvLike.setNormalState(R.drawable.comment_like_no, data.getString("like_count"),
                    R.color.text_color_note, 3);
            itvLike.setFocusedState(R.drawable.comment_like_yes, data.getString("like_count"), R.color.text_color_note);
            itvLike.setFocused(data.getBoolean("is_liked"));
            itvLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: like_count 12 and already liked; a tap gives isFocused false,
                    // stores and shows 11, and sends "topic/likeTopic" with value=false under flag
                    // 3.
                    boolean isFocused = !itvLike.getFocused();
                    data.putBoolean("is_liked", isFocused);
                    data.putInt("like_count", (isFocused ? 1 : -1) + data.getInt("like_count"));
                    itvLike.setText(data.getString("like_count"));
                    itvLike.setFocused(isFocused);
                    UrlHelper helper = new UrlHelper("topic/likeTopic");
                    helper.addParam("topic_id", topicId);
                    helper.addBoolParam("value", isFocused);
                    new HttpHelper(3, getContext()).request(helper, TopicViewActivity.this);
                }
            });

            ImageTextView deleteTopic = (ImageTextView) headerView.findViewById(R.id.delete);
            ImageTextView deleteItemView = (ImageTextView) headerView.findViewById(R.id.itv_delete_item);
            ImageTextView moveView = (ImageTextView) headerView.findViewById(R.id.itv_move_btn);
            ImageTextView messageUser = (ImageTextView) headerView.findViewById(R.id.message);
            ImageTextView editView = (ImageTextView) headerView.findViewById(R.id.itv_edit_btn);
            ImageTextView replyIt = (ImageTextView) headerView.findViewById(R.id.itv_reply_btn);
            // Rows read this field when they are built, so the admin controls in rows follow the
            // last full header.
            isAdmin = data.getBoolean("is_admin");

            // The author can delete their own topic and has no message button toward themselves.
            if (isAuthor) {
                messageUser.setVisibility(View.GONE);
                //帖子删除
                deleteItemView.setVisibility(View.VISIBLE);
                deleteItemView.setNormalState(R.drawable.comment_delete, getString(R.string.popwindow_show_del),
                        R.color.text_color_note, 3);
                deleteItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDeleteTopic(topicId);
                    }
                });
            } else {
                deleteItemView.setVisibility(View.GONE);
            }

            // With no "pub_user" there is no one to message, so the button is hidden.
            if (TextUtils.isEmpty(data.getString("pub_user"))) {
                messageUser.setVisibility(View.GONE);
            }

            //添加发表版块名称
            TextView boardName = (TextView) headerView.findViewById(R.id.board);
            String bName = data.getString("board_name");
            // The board name shows with a trailing " >" and opens the board action; it is hidden
            // when "board_name" is empty.
            if (!TextUtils.isEmpty(bName)) {
                boardName.setVisibility(View.VISIBLE);
                boardName.setSelected(true);
                boardName.setText(bName + " >");
                boardName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.openAction(getContext(), data.getString("board_action"), data.getString("board_url"));
                    }
                });
            } else {
                boardName.setVisibility(View.GONE);
            }


            // Admins lose the author delete but gain move, admin delete, message and the
            // answering-slot button. Outside this branch occupyState and occupyId keep their
            // previous values.
            if (isAdmin) {
                deleteItemView.setVisibility(View.GONE);
                moveView.setVisibility(View.VISIBLE);
                moveView.setNormalState(R.drawable.comment_move, "移动",
                        R.color.text_color_note, 3);
                moveView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stores the topic id under "move_id" before opening the target search,
                        // request code 8; onActivityResult clears it if no target URL comes back.
                        PrefHelper.putString("move_id", topicId);
                        Intent intent = new Intent(TopicViewActivity.this,
                                SearchActivity.class);
                        intent.putExtra("url", data.getString("move_url"));
                        intent.putExtra("isSingle", true);
                        intent.putExtra("title", getString(R.string.search_title_material));
                        intent.putExtra("hint", getString(R.string.search_hint_material));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent, 8);
                    }
                });
                deleteTopic.setVisibility(View.VISIBLE);
                deleteTopic.setNormalState(R.drawable.comment_delete, getString(R.string.popwindow_show_del),
                        R.color.text_color_note, 3);
                deleteTopic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDeleteTopic(topicId);
                    }
                });
                messageUser.setVisibility(View.VISIBLE);
                // 私信用户
                messageUser.setNormalState(R.drawable.comment_message, getString(R.string.popwindow_show_message),
                        R.color.text_color_note, 3);
                messageUser.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), MessagePostActivity.class);
                        intent.putExtra("user_read", data.getString("pub_user"));
                        startActivity(intent);
                    }
                });
                replyIt.setVisibility(View.VISIBLE);
                occupyId = data.getString("occupy_id");
                String text;
                // Example: an empty "occupy_id" gives state 0 and the idle icon; your own id gives
                // state 1; another user's id gives state 2. States 1 and 2 both use the busy icon.
                if (TextUtils.isEmpty(occupyId)) {
                    occupyState = 0;
                    text = "我来答";
                } else if (TextUtils.equals(HSApplication.getCurrentUser().getUserId(), occupyId)) {
                    occupyState = 1;
                    text = "我在答";
                } else {
                    occupyState = 2;
                    text = "有人答";
                }
                replyIt.setNormalState(occupyState > 0 ? R.drawable.topic_isreplying : R.drawable.topic_i_reply, text, R.color.text_color_note, 3);
                replyIt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles between releasing and claiming: state 1 becomes 0, and both 0
                        // and 2 become 1. The button is redrawn right away, before the flag 10
                        // response, which only shows a toast.
                        if (occupyState == 1) {
                            occupyState = 0;
                        } else {
                            occupyState = 1;
                        }
                        UrlHelper helper = new UrlHelper("topic/occupy");
                        helper.addIntParam("value", occupyState);
                        helper.addParam("topic_id", topicId);
                        new HttpHelper(10, getContext()).request(helper, TopicViewActivity.this);
                        replyIt.setNormalState(occupyState > 0 ? R.drawable.topic_isreplying : R.drawable.topic_i_reply,
                                occupyState > 0 ? "我在答" : "我来答",
                                R.color.text_color_note, 3);
                    }
                });
            }
            //获取用户等级
            levelNum = data.getInt("level_num");
            // levelNum and canEdit are read for every viewer, not only admins, once the header is
            // shown in full.
            canEdit = data.getBoolean("can_edit");

            // Opens TopicPostActivity in edit mode with the title, content and topic id; request
            // code 9 reloads the list on success.
            if (canEdit) {
                editView.setVisibility(View.VISIBLE);
                editView.setNormalState(R.drawable.menu_normal_edit, "编辑",
                        R.color.text_color_note, 3);
                editView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(TopicViewActivity.this, TopicPostActivity.class);
                        intent.putExtra("title", titleStr);
                        intent.putExtra("value", contentStr);
                        intent.putExtra("topic_id", topicId);
                        intent.putExtra("is_edit", true);
                        startActivityForResult(intent, 9);
                    }
                });
            } else {
                editView.setVisibility(View.GONE);
            }

            // The follow state starts from the server. Each click sends its inverse with the current
            // isMarked, so following never changes the mark. It flips and the button is redrawn
            // only on the flag 2 success.
            isNotify = data.getBoolean("is_notify");

            updateFollowButton(isNotify);

            notifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: marked and following; the click sends value=true and notify=false,
                    // and on success isNotify becomes false while the mark stays.
                    UrlHelper helper = new UrlHelper("topic/mark");
                    helper.addParam("topic_id", topicId);
                    helper.addBoolParam("value", isMarked);
                    helper.addBoolParam("notify", !isNotify);
                    new HttpHelper(2, getContext()).request(helper, TopicViewActivity.this);
                }
            });

            ImageTextView onlyAuthor = (ImageTextView) headerView.findViewById(R.id.only_author);
            onlyAuthor.setNormalState(R.drawable.common_checkbox_no, getString(R.string.topic_head_only_floor),
                    R.color.text_color_note, 3);
            onlyAuthor.setFocusedState(R.drawable.common_checkbox_yes, getString(R.string.topic_head_only_floor),
                    R.color.text_color_note);
            // Checked state comes from onlyAuthorUser, which outlives header rebuilds, so the box
            // stays as the user left it.
            onlyAuthor.setFocused(!TextUtils.isEmpty(onlyAuthorUser));
            onlyAuthor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets "only_user" on the shared urlHelper to the publisher's id, or "" to
                    // clear it, then reloads; the param stays for every later load.
                    boolean isFocused = !onlyAuthor.getFocused();
                    onlyAuthor.setFocused(isFocused);
                    onlyAuthorUser = isFocused ? data.getString("pub_user") : "";
                    urlHelper.addParam("only_user", onlyAuthorUser);
                    loadData(true);
                }
            });

            ImageTextView reverse = (ImageTextView) headerView.findViewById(R.id.reverse);
            reverse.setNormalState(R.drawable.common_checkbox_no, getString(R.string.topic_head_reserse_order),
                    R.color.text_color_note, 3);
            reverse.setFocusedState(R.drawable.common_checkbox_yes, getString(R.string.topic_head_reserse_order),
                    R.color.text_color_note);
            reverse.setFocused(isReversed);
            reverse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the order, writes "reverse" onto urlHelper and reloads; like
                    // "only_user", the param stays on later loads.
                    isReversed = !isReversed;
                    reverse.setFocused(isReversed);
                    urlHelper.addBoolParam("reverse", isReversed);
                    loadData(true);
                }
            });

            // 广告
            View adLayout = headerView.findViewById(R.id.ll_ad);
            final JsonObject adObject = data.getJsonObject("ad");
            // The ad block appears only when the topic carries an "ad" object; a color of 0 keeps
            // the default text color.
            if (adObject != null) {
                adLayout.setVisibility(View.VISIBLE);
                TextView adTextView = (TextView) headerView.findViewById(R.id.tv_ad);
                Spannable ad = new SpannableString(adObject.getString("title"));
                ad.setSpan(new UnderlineSpan(), 0, ad.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                adTextView.setText(ad);
                int color = adObject.getColor("color");
                if (color != 0) {
                    adTextView.setTextColor(color);
                }
                adLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.openActionWithData(getContext(), adObject.getString("action"), adObject.getString("action_url"), adObject);
                    }
                });
            } else {
                adLayout.setVisibility(View.GONE);
            }
        }
        return headerView;
    }

    /**
     * Gives the row and header callbacks an Activity for intents and action helpers.
     */
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pull-to-refresh and load-more are off, so new data arrives only through the explicit
        // load and refresh calls in this class.
        setRefreshEnabled(false);
        setLoadMoreEnabled(false);
        setTitle(R.string.title_topic_view);
        commentView = (BottomCommentView) findViewById(R.id.comment);
        parentView = findViewById(R.id.fl_parent_view);
        BottomCommentView.SwitchImage switchImage = new BottomCommentView.SwitchImage();
        switchImage.imageRes = R.drawable.scroll_to_top;
        switchImage.listener = new BottomCommentView.OnBottomClickListener() {
            @Override
            public void onClick() {
                // Jumps the list back to its first item, which is the header.
                getListView().setSelection(0);
            }
        };
        commentView.addSwitchImage(switchImage);
        commentView.setOnEditClickListener(new BottomCommentView.OnBottomClickListener() {
            @Override
            public void onClick() {
                // A locked topic shows a dialog instead of the compose screen.
                if (isLocked) {
                    new CustomDialog.Builder(getContext())
                            .setMessageId(R.string.topic_locked_message)
                            .setPositiveButton(R.string.ok, null)
                            .create()
                            .show();
                    return;
                }

                Intent intent = new Intent(getContext(), CommentPostActivity.class);
                intent.putExtra("title", getString(R.string.title_post_comment_topic));
                intent.putExtra("url", replyUrl);
                launchActivity(intent);
                overridePendingTransition(R.anim.enter_from_down, R.anim.keep_activity);
            }
        });
        commentView.setItemIndex(0);
        Intent intent = getIntent();
        // Everything that builds urlHelper is inside this check, including the "word" param, which
        // is added only when the type is "word".
        if (intent != null) {
            topicUrl = intent.getStringExtra("url");
            topicType = intent.getStringExtra("type");
            searchWord = intent.getStringExtra("word");
            urlHelper = new UrlHelper(topicUrl, 300);
            if ("word".equals(topicType)){
                urlHelper.addParam("word",searchWord);
            }
            boolean isReload = intent.getBooleanExtra("reload", false);
            // Passes the intent's "reload" extra, default false, along with the built request.
            initUrl(urlHelper, isReload);
        }
        getListView().setDivider(null);
        // Registration comes after the first load, once urlHelper exists. A sticky event of type 18
        // already posted is delivered on registration and triggers an immediate reload.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; a cancelled child screen changes nothing.
        if (resultCode == RESULT_OK) {
            // Code 0 refreshes the list when it is on screen, or loads it when nothing has been
            // loaded yet.
            if (requestCode == 0) {
                if (isListShown()) {
                    refreshList(true);
                } else if (getDataList().size() == 0) {
                    loadData(true);
                }
            }
            if (requestCode == 8) {
                if (data == null) {
                    return;
                }
                ArrayList<SelectResult> selectResults = data.getParcelableArrayListExtra("selectResult");
                String url = "";
                if (selectResults != null && selectResults.size() > 0) {
                    // When several results come back, the last one's URL is used. Example: two
                    // results give the second one's URL.
                    for (SelectResult selectResult : selectResults) {
                        url = selectResult.getUrl();
                    }
                }
                // A target URL opens the search list; without one, the stored "move_id" is cleared
                // and an error toast is shown.
                if (!TextUtils.isEmpty(url)) {
                    Intent intent = new Intent(TopicViewActivity.this,
                            SearchListActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                } else {
                    PrefHelper.putString("move_id", "");
                    CustomToast.show("数据出错！请重试！");
                }
            } else if (requestCode == 11) {//点击差评，弹出的差评原因输入后，刷新列表
                loadData(true);
                CustomToast.show("操作成功");
            }


            // After an edit of the topic or a reply, the list reloads.
            if (requestCode == 9) {
                loadData(true);
            }
        }
    }

    /**
     * Sticky: a matching event posted before registration is still delivered when onCreate
     * registers. Only type 18 triggers a reload; other types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void refresList(CommenEvent event) {
        if (event.getType() == 18) {
            loadData(true);
        }
    }

    //刷新回帖列表
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void payRefreshList(EmptyEventWithResult emptyEventWithResult) {
        loadData(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Analytics page end and pause here are paired with the page start and resume in onResume.
        MobclickAgent.onPageEnd("TopicViewActivity");
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("TopicViewActivity");
        MobclickAgent.onResume(this);
    }
}
