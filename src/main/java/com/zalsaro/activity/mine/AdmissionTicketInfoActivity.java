/*
 * Lets the user enter an admission ticket number and name, pick an exam year from a wheel dialog,
 * and send the three values to the server. Views are bound in onCreate before the title bar and
 * form are set up, and they are released in onDestroy. The confirm button waits one second through
 * RxJava, then submitTicketInfo checks that no field is empty and posts the values to
 * user/ticketAdd. A successful reply sets RESULT_OK and closes the screen.
 */
package com.zalsaro.activity.mine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.zalsaro.R;
import com.zalsaro.common.CommonActivity;
import com.zalsaro.network.HttpHelper;
import com.zalsaro.network.JsonObject;
import com.zalsaro.network.UrlHelper;
import com.zalsaro.widget.CustomToast;
import com.zalsaro.widget.WheelPickerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action1;

/**
 * 导入准考证
 */
public class AdmissionTicketInfoActivity extends CommonActivity {
    @BindView(R.id.iv_back_common)
    ImageView mIvBackCommon;
    @BindView(R.id.iv_menu_common_title)
    ImageView mIvMenuCommonTitle;
    @BindView(R.id.tv_title_common)
    TextView mTvTitleCommon;
    @BindView(R.id.tv_menu_text)
    TextView mTvMenuText;
    @BindView(R.id.et_mine_admission_info_id)
    EditText mEtMineAdmissionInfoId;
    @BindView(R.id.et_mine_admission_info_name)
    EditText mEtMineAdmissionInfoName;
    @BindView(R.id.tv_mine_admission_info_year)
    TextView mTvMineAdmissionInfoYear;
    @BindView(R.id.btn_mine_admission_info_sure)
    Button mBtnMineAdmissionInfoSure;
    @BindView(R.id.rl_mine_admission_info_select_year)
    RelativeLayout mRlMineAdmissionInfoSelectYear;

    /**
     * ButterKnife binding created in onCreate and released in onDestroy; the bound views must not
     * be touched after that.
     */
    private Unbinder unbinder;

    @Override
    public int getLayoutId() {
        return R.layout.activity_admission_ticket_info;
    }


    /**
     * Every close of this screen passes through here, whether from the back icon or after a
     * successful submit, and plays only an exit animation (0 means no enter animation).
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.left_to_right_out);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding has to come before initTitleBar and initViews, because both use the bound views.
        unbinder = ButterKnife.bind(this);
        initTitleBar();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbinder.unbind();
    }


    private void initTitleBar() {
        mTvTitleCommon.setText("我的准考证");
        mIvMenuCommonTitle.setVisibility(View.GONE);
        mIvBackCommon.setVisibility(View.VISIBLE);
        mIvBackCommon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mTvMenuText.setVisibility(View.GONE);
    }

    private void initViews() {
        mBtnMineAdmissionInfoSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts its own one-second delayed emission, so two taps within that
                // second lead to two submissions. The field values are read when the delay ends,
                // not at the moment of the tap.
                Observable.just(1)
                        .delay(1000, TimeUnit.MILLISECONDS)
                        .subscribe(new Action1<Integer>() {

                            @Override
                            public void call(Integer integer) {
                                submitTicketInfo();
                            }
                        });
            }
        });


        //设置选择年份的数据
        Time time = new Time();
        time.setToNow();
        int year = time.year;
        // Held in a one-element array so the anonymous listeners below can change it. It starts at
        // the year after the current one.
        final String[] selectedYear = {String.valueOf(year + 1)};
        final List<String> yearList = new ArrayList<>();
        // The list runs downward from five years ahead. With current year Y, index 0 is Y+5, index
        // 4 is Y+1 (the default) and index 9 is Y-4, ten entries in all.
        for (int i = 0; i < 10; i++) {
            yearList.add(String.valueOf(year + 5 - i));
        }

        mRlMineAdmissionInfoSelectYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh wheel and dialog are built on each click, so nothing of the last scroll
                // survives except what is kept in selectedYear and the year field.
                View contentView = LayoutInflater.from(getContext()).inflate(R.layout.wheel_view, null);
                WheelPickerView pickerView = (WheelPickerView) contentView.findViewById(R.id.wheel_view_wv);
                pickerView.setItems(yearList);

                // The wheel starts at the year already shown, or at the stored choice while the
                // field is empty, and the stored choice is set to the year on the wheel.
                pickerView.setSelectedItem(TextUtils.isEmpty(mTvMineAdmissionInfoYear.getText()) ? selectedYear[0] : mTvMineAdmissionInfoYear.getText().toString());
                // getValue is used as an index into yearList, so it must be a position within the
                // ten entries.
                selectedYear[0] = yearList.get(pickerView.getValue());

                pickerView.setOnScrollListener(new WheelPickerView.OnScrollListener() {
                    @Override
                    public void onScrolled(int i, String item) {
                        // Every scroll is recorded here; the next opening resets it to the wheel.
                        selectedYear[0] = item;
                    }
                });

                // The dialog has only a positive button. Dismissing it any other way leaves the
                // field unchanged, and while the field is still empty the next opening starts at
                // the last scrolled year.
                new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT)
                        .setView(contentView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Pressing OK writes the year on the wheel: Y+1 on the first
                                // opening if the wheel was not scrolled. yearList.get(0) is used
                                // only when the stored item is empty.
                                mTvMineAdmissionInfoYear.setText(TextUtils.isEmpty(selectedYear[0]) ? yearList.get(0) : selectedYear[0]);
                            }
                        })
                        .show();


            }
        });


    }

    /**
     * All three values are trimmed, so input made only of spaces counts as empty. If any value is
     * empty, a toast asks for complete details and no request is sent.
     */
    private void submitTicketInfo() {
        String ticketNum = (mEtMineAdmissionInfoId.getText() != null ? mEtMineAdmissionInfoId.getText().toString().trim() : "");
        String name = (mEtMineAdmissionInfoName.getText() != null ? mEtMineAdmissionInfoName.getText().toString().trim() : "");
        String year = (mTvMineAdmissionInfoYear.getText() != null ? mTvMineAdmissionInfoYear.getText().toString().trim() : "");

        if (TextUtils.isEmpty(ticketNum) ||
                TextUtils.isEmpty(name) ||
                TextUtils.isEmpty(year)) {
            CustomToast.show("请完善信息");
            return;
        }


        //开始提交

        UrlHelper helper = new UrlHelper("user/ticketAdd");
        helper.addParam("number", ticketNum);
        helper.addParam("name", name);
        helper.addParam("year", year);

        // Both failure callbacks only return false, so on failure the screen stays open with the
        // entered values.
        new HttpHelper(this).request(helper, new HttpHelper.HttpListener() {
            @Override
            public void onSuccess(JsonObject object, int callBackType) {
                setResult(RESULT_OK);
                finish();
                // finish() has already applied this screen's own exit transition. This later call
                // sets an enter animation together with the same exit animation.
                overridePendingTransition(R.anim.right_to_left_in, R.anim.left_to_right_out);
            }

            @Override
            public boolean onRequestFailed(int callBackType) {
                return false;
            }

            @Override
            public boolean onResponseError(JsonObject object, int callBackType, boolean isError) {
                return false;
            }
        });


    }
}
