/*
 * Runs the dictionary download screen, from the download itself through extracting and importing
 * the word database. On creation it may ask for confirmation first, then asks HSApplication to
 * download the URL in the "down_url" extra. Progress comes back as sticky EventBus events handled
 * on the main thread; these update the text and bar and flip the downloading flag that the
 * pause/resume button reads. The finish event unzips the file on an io thread and then copies
 * every h_dict_word row from the extracted SQLite file into LitePal storage, also off the main
 * thread. While this runs, the importing flag blocks the back button; success returns RESULT_OK.
 */
package com.zalsaro.activity.home.word;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalsaro.HSApplication;
import com.zalsaro.R;
import com.zalsaro.common.CommonActivity;
import com.zalsaro.entity.H_Dict_Word;
import com.zalsaro.event.OnCancelEvent;
import com.zalsaro.event.OnDownloadErrorEvent;
import com.zalsaro.event.OnFinishEvent;
import com.zalsaro.event.OnProgressEvent;
import com.zalsaro.event.OnStartEvent;
import com.zalsaro.util.Utils;
import com.zalsaro.widget.CustomDialog;
import com.zalsaro.widget.CustomProgress;
import com.zalsaro.widget.CustomToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.crud.DataSupport;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DownloadWordsActivity extends CommonActivity{
    @BindView(R.id.back_image)
    ImageView backImage;
    @BindView(R.id.menu_text)
    TextView menuText;
    @BindView(R.id.menu_more)
    ImageView menuMore;
    @BindView(R.id.menu_image)
    ImageView menuImage;
    @BindView(R.id.top_bar)
    LinearLayout topBar;
    @BindView(R.id.imageView)
    ImageView imageView;
    @BindView(R.id.tv_progress)
    TextView tvProgress;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.tv_cancel)
    TextView tvCancel;
    @BindView(R.id.notice_text)
    TextView noticeText;
    @BindView(R.id.notice_del)
    TextView noticeDel;
    @BindView(R.id.notice_layout)
    LinearLayout noticeLayout;

    /**
     * Set true by start and progress events and false by cancel, error and finish events; the
     * tv_cancel click reads it to choose between resuming and pausing.
     */
    private boolean downloading = false;
    /**
     * True from the start of extraction until extraction fails or the import ends either way;
     * while true, onBackClick shows a toast instead of leaving.
     */
    private boolean importing = false;

    /**
     * 解压辞典
     *
     * @param zipPath
     */
    private void extractDictionary(final String zipPath) {
        //正在导入数据库
        importing = true;
        // Unzipping runs on an io thread and the result is observed on the main thread, so the
        // subscriber may touch views and finish the activity.
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                // The unzip target is the storage path plus a separator plus "dict"; an empty or
                // null result string counts as failure.
                String result = Utils.unzipFile(zipPath, HSApplication.getStoragePath() + File.separator + "dict");
                if (TextUtils.isEmpty(result)) {
                    subscriber.onError(new Throwable("\u89e3\u538b\u5931\u8d25"));
                } else {
                    subscriber.onNext(true);
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    // Extraction failed: clear importing so back works again, dismiss the dialog
                    // opened by the finish handler, show the error message and close the screen.
                    @Override
                    public void onError(Throwable e) {
                        importing = false;
                        dismissProgressDialog();
                        CustomToast.show(e.getMessage());
                        finish();
                    }

                    // Import begins only after extraction has emitted true, so the two background
                    // jobs run one after the other and importing stays set across both.
                    @Override
                    public void onNext(Boolean aBoolean) {
                        if (aBoolean) {
                            importWords(HSApplication.getStoragePath()+"dict"+ File.separator+"h_dict.db");
                        }
                    }
                });
    }


    @Override
    public void onBackClick() {
        if (!importing) {
            super.onBackClick();
        } else {
            CustomToast.show("\u6b63\u5728\u5bfc\u5165\u6570\u636e\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85");
        }
    }

    /**
     * Any nonzero value from Utils.getNetworkType shows a non-cancelable confirmation dialog: the
     * negative button closes the screen and the positive one starts the download. A value of 0
     * starts it at once. With no intent, nothing starts.
     */
    private void checkNetworkAndStart() {
        if (getIntent() != null) {
            if (Utils.getNetworkType(DownloadWordsActivity.this) != 0) {
                new CustomDialog.Builder(DownloadWordsActivity.this)
                        .setMessage("\u5f53\u524d\u5904\u4e8e\u975ewifi\u73af\u5883\u4e0b\uff0c\u4e0b\u8f7d\u8bcd\u5e93\u9700\u8981\u8017\u8d39\u6d41\u91cf\uff0c\u662f\u5426\u7ee7\u7eed\uff1f")
                        .setCancelable(false)
                        .setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startDownload();
                            }
                        })
                        .create()
                        .show();

            } else {
                startDownload();
            }
        }
    }

    /**
     * 将数据库写到表单中
     * @param fileName
     */
    private void importWords(final String fileName){
        // Reads the whole h_dict_word table read-only on an io thread and builds one H_Dict_Word
        // per row in memory, then stores them with a single DataSupport.saveAll call. An empty
        // table still saves an empty list and completes. Any exception from opening, querying or
        // saving goes to onError, and the finally block closes the cursor and database in both
        // cases.
        tvProgress.setText("\u6b63\u5728\u5bfc\u5165\u8bcd\u5e93\uff0c\u8bf7\u7a0d\u540e...");
        Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                SQLiteDatabase db = null;
                Cursor cursor = null;
                try {
                    List<H_Dict_Word> words = new ArrayList<>();
                    db = SQLiteDatabase.openDatabase(fileName,null, SQLiteDatabase.OPEN_READONLY);
                    cursor = db.query("h_dict_word",null,null,null,null,null,null);
                    // moveToFirst returns false for an empty table, so the loop body is skipped
                    // entirely.
                    if(cursor.moveToFirst()){
                        do{
                            String name = cursor.getString(cursor.getColumnIndex("name"));
                            String symbol = cursor.getString(cursor.getColumnIndex("symbol")) ;
                            String mean = cursor.getString(cursor.getColumnIndex("mean")) ;
                            String source = cursor.getString(cursor.getColumnIndex("source")) ;
                            String story = cursor.getString(cursor.getColumnIndex("story")) ;
                            String dictionary = cursor.getString(cursor.getColumnIndex("dictionary")) ;
                            String remember = cursor.getString(cursor.getColumnIndex("remember")) ;
                            H_Dict_Word h_dict_word = new H_Dict_Word();
                            h_dict_word.setName(name);
                            h_dict_word.setSymbol(symbol);
                            h_dict_word.setMean(mean);
                            h_dict_word.setSource(source);
                            h_dict_word.setStory(story);
                            h_dict_word.setDictionary(dictionary);
                            h_dict_word.setRemember(remember);
                            // Imported words start unkilled, unmarked and with an empty schedule
                            // string, whatever the source rows hold.
                            h_dict_word.setKilled(false);
                            h_dict_word.setMarked(false);
                            h_dict_word.setSchedual("");
                            words.add(h_dict_word);
                        }while(cursor.moveToNext());
                    }
                    cursor.close();
                    // Saving happens after the source cursor is closed; the source database stays
                    // open until the finally block.
                    DataSupport.saveAll(words);
                    // The emitted value is unused; only completion and error drive the UI.
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                }catch (Exception e){
                    e.printStackTrace();
                    subscriber.onError(e);
                }finally {
                    if(cursor != null){
                        cursor.close();
                    }
                    if(db != null){
                        db.close();
                    }
                }
            }
        }).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Subscriber<Object>() {
              // Success: clear importing, dismiss the dialog, report RESULT_OK to the caller and
              // close.
              @Override
              public void onCompleted() {
                  importing = false;
                  dismissProgressDialog();
                  setResult(RESULT_OK);
                  finish();
              }

              // Failure closes the screen without setting a result, after a toast.
              @Override
              public void onError(Throwable e) {
                  importing = false;
                  dismissProgressDialog();
                  CustomToast.show("\u6570\u636e\u5e93\u5bfc\u5165\u5931\u8d25");
                  finish();
              }

              @Override
              public void onNext(Object o) {

              }
          });

    }

    /**
     * Progress, finish and error are not returned here; they arrive later through the EventBus
     * handlers below.
     */
    private void startDownload() {
        HSApplication.startDownload(getIntent().getStringExtra("down_url"));
        CustomToast.show("\u6b63\u5728\u4e0b\u8f7d\u8bcd\u5e93...");
    }

    private void setupTitle() {
        setTitle("\u4e0b\u8f7d\u8bcd\u5e93");
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_download_words;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration comes after checkNetworkAndStart, but the handlers are sticky, so the
        // latest event of each type posted before registering is still delivered once registered.
        super.onCreate(savedInstanceState);

        ButterKnife.bind(this);
        setupTitle();
        checkNetworkAndStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the bus holds no reference to a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * A cancel only clears the flag; the progress text and button label are left as they are.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onHandleEvent(OnCancelEvent event){
        downloading = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onHandleEvent(OnDownloadErrorEvent event) {
        // Clearing the flag lets the next tv_cancel click restart from the same URL; the download
        // is stopped explicitly as well.
        downloading = false;
        tvProgress.setText("\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u6216\u5b58\u50a8\u7a7a\u95f4");
        HSApplication.stopDownload();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onHandleEvent(OnFinishEvent event) {
        // The bar and cancel button are hidden because the download can no longer be paused once
        // extraction starts.
        downloading = false;
        tvProgress.setText("\u6b63\u5728\u89e3\u538b\u6587\u4ef6\uff0c\u8bf7\u7a0d\u5019...");
        progressBar.setVisibility(View.GONE);
        tvCancel.setVisibility(View.GONE);
        // A non-cancelable progress dialog covers extraction and import. It is dismissed only when
        // extraction fails or in importWords' onCompleted or onError.
        mProgressDialog = new CustomProgress.Builder(DownloadWordsActivity.this)
                .setCancelable(false)
                .create();
        showProgressDialog();
        extractDictionary(event.getFilePath());
        HSApplication.stopDownload();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onHandleEvent(OnProgressEvent event) {
        // Any progress event marks the download active, so the next button click pauses it.
        downloading = true;
        progressBar.setProgress(event.getProgress());
        tvProgress.setText(Utils.formatFileSize(event.getCurrentSize()) + "/" + Utils.formatFileSize(event.getTotalSize()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onHandleEvent(OnStartEvent event) {
        // Shows the sizes reported at start, formatted as current/total.
        downloading = true;
        tvProgress.setText(Utils.formatFileSize(event.getCurrentSize()) + "/" + Utils.formatFileSize(event.getTotalSize()));
    }

    @OnClick(R.id.tv_cancel)
    public void onViewClicked() {
        // Resuming calls startDownload on HSApplication again with the same "down_url" extra;
        // pausing stops it. The flag itself is changed only by the event handlers, not here.
        if (!downloading) {
            HSApplication.startDownload(getIntent().getStringExtra("down_url"));
            tvCancel.setText("\u6682\u505c");
        } else {
            HSApplication.stopDownload();
            tvCancel.setText("\u5f00\u59cb");
        }
    }
}
