/*
 * Drives a six-step install screen for DownloadInstallManager, which does the downloading and
 * installing and reports back through the registered ProgressListener and TaskListener. Those
 * callbacks can arrive off the UI thread, so every view change goes through runOnUiThread or
 * mMainHandler. A small state machine in mButtonState decides what a tap on the one action button
 * does: start in prepare, resume after an interrupted install, or open the launch dialog once all
 * items are done. onStart rebuilds the screen from the manager's state each time the activity
 * becomes visible, so a screen shown after returning matches the current run.
 */
package com.quarator.googleinstaller;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.xiaomi.market.sdk.XiaomiUpdateAgent;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.List;

import miui.app.AlertDialog;

public class InstallerActivity extends Activity implements View.OnClickListener {

    /**
     * Button states. onClick acts only on PREPARE, FINISH_CLICKED and RESUME, so taps during
     * INSTALLING or FINISH do nothing.
     */
    private static final int STATE_PREPARE = 0;
    private static final int STATE_INSTALLING = 1;
    private static final int STATE_FINISH = 2;
    private static final int STATE_FINISH_CLICKED = 3;
    private static final int STATE_RESUME = 4;

    private DownloadInstallManager mManager;
    private Button mActionButton;
    private ButtonProgressView mProgressContainer;
    private TextView mInstallHintView;
    private TextView mCompleteCountView;
    private TextView mClickOkHintView;
    private TextView mIntroView;
    private View mInstallOverView;

    private CommonInfoItem mItemService;
    private CommonInfoItem mItemLogin;
    private CommonInfoItem mItemPlayService;
    private CommonInfoItem mItemCalendarSync;
    private CommonInfoItem mItemContactsSync;
    private CommonInfoItem mItemPlay;
    private List<CommonInfoItem> mCommonItemList;
    /**
     * Moved by the moveTo… methods and by adjustButtonState.
     */
    private int mButtonState = STATE_PREPARE;
    private Dialog mFailedDialog;
    /**
     * Index of the item whose install has started but not completed, or -1. onStart uses it to
     * detect an install that was interrupted while the activity was hidden.
     */
    private int mCurrInstallIndex = -1;

    private TaskListener mTaskListener = new TaskListener() {

        @Override
        public boolean onTaskSuccessed() {

            return true;
        }

        @Override
        public boolean onTaskFailed(String reason) {
            // Every item goes back to not-started, and the dialog's retry begins the whole run
            // again through tryStartProcessing.
            moveToPrepareState();

            showInstallFailedDialog(reason);

            return true;
        }

    };

    private ProgressListener mProgressListener = new ProgressListener() {

        @Override
        public void onProgressUpdate(int progress) {
            // The value goes through the handler so the bar is touched on the main thread, where
            // the handler was created, whichever thread reports progress.
            Message msg = Message.obtain();
            msg.arg1 = progress;
            mMainHandler.sendMessage(msg);
        }

        @Override
        public void onInstallStart(int index) {
            // Recorded so onStart can tell whether this install finished while the activity was
            // away.
            mCurrInstallIndex = index;

            updateCompleteCountView(index);

            updateCommonInfoItem(index, false);
        }

        @Override
        public void onInstallComplete(int index) {
            mCurrInstallIndex = -1;

            updateCommonInfoItem(index, true);

            // With six items, completing index 5 gives 6 >= 6 and ends the run. Completing index 2
            // moves on instead, and moveToInstallingState then reads the next index from the
            // manager.
            if (index + 1 >= mCommonItemList.size()) {

                onAllAppsInstalled();
            } else {
                moveToInstallingState();
            }

        }

        @Override
        public void onDownloadComplete(int index) {

        }

    };

    private Handler mMainHandler = new Handler() {

        public void handleMessage(Message msg) {
            int progress = msg.arg1;

            // Only 0 to 99 are drawn. A value of 100 or a negative value leaves the bar as it was.
            if (progress >= 0 && progress < 100) {
                mProgressContainer.setProgress(progress);
            }
        };
    };

    private void moveToInstallFinishState() {
        runOnUiThread(new Runnable() {
            public void run() {
                mInstallOverView.setVisibility(View.VISIBLE);
                mProgressContainer.setVisibility(View.GONE);
                mIntroView.setVisibility(View.GONE);
                mCompleteCountView.setVisibility(View.INVISIBLE);
                mClickOkHintView.setVisibility(View.INVISIBLE);
                mActionButton.setText("");
                // Marks every item installed, because the finished screen can be restored directly
                // from onStart without any install callbacks.
                updateCommonInfoItem(mCommonItemList.size() - 1, true);
                adjustButtonState(STATE_FINISH_CLICKED);
                // 180 degrees is where adjustDoneButton's two 90-degree turns leave the button, so
                // a restored screen shows it already flipped.
                mActionButton.setRotationY(180);
            }
        });
    }

    private void moveToInstallingState() {
        runOnUiThread(new Runnable() {

            public void run() {
                mButtonState = STATE_INSTALLING;
                mInstallOverView.setVisibility(View.VISIBLE);
                mIntroView.setVisibility(View.GONE);
                mCompleteCountView.setVisibility(View.VISIBLE);
                mProgressContainer.setVisibility(View.VISIBLE);
                mClickOkHintView.setVisibility(View.VISIBLE);
                mActionButton.setText("");
                adjustButtonState(STATE_INSTALLING);
                // Reads the index from the manager rather than from mCurrInstallIndex, so this
                // still works after onInstallComplete has reset that field to -1.
                int currIndex = mManager.getCurrentIndex();
                updateCommonInfoItem(currIndex, false);
                updateCompleteCountView(currIndex);
            }
        });
    }

    private void moveToPrepareState() {
        runOnUiThread(new Runnable() {
            public void run() {
                mButtonState = STATE_PREPARE;
                // Other states replace the background, so prepare puts the install drawable back.
                mActionButton
                        .setBackground(getResources().getDrawable(R.drawable.btn_install));
                mInstallOverView.setVisibility(View.GONE);
                mIntroView.setVisibility(View.VISIBLE);
                mCompleteCountView.setVisibility(View.INVISIBLE);
                mProgressContainer.setVisibility(View.GONE);
                mClickOkHintView.setVisibility(View.INVISIBLE);
                mActionButton.setEnabled(true);
                mActionButton.setText(getString(R.string.state_text_prepare));
                // Status 0 is not started. The whole list is cleared, including items that were
                // installed earlier.
                for (CommonInfoItem item : mCommonItemList) {
                    item.setStatus(0);
                }
            }
        });
    }

    private void moveToResumeState() {
        runOnUiThread(new Runnable() {

            public void run() {
                mButtonState = STATE_RESUME;
                mActionButton.setBackground(getResources().getDrawable(R.drawable.btn_install));
                mInstallOverView.setVisibility(View.VISIBLE);
                mIntroView.setVisibility(View.GONE);
                mProgressContainer.setVisibility(View.GONE);
                mActionButton.setEnabled(true);
                mActionButton.setText(getString(R.string.state_text_resume));
                // The current item shows as installing (status 1), earlier ones as installed, and
                // the button offers resume.
                updateCommonInfoItem(mManager.getCurrentIndex(), false);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installer);

        mManager = DownloadInstallManager.getManager(this);

        mActionButton = (Button) findViewById(R.id.btn_action);
        mActionButton.setOnClickListener(this);

        mIntroView = (TextView) findViewById(R.id.intro);
        mIntroView.setText(Html.fromHtml(getString(R.string.intro)));

        mInstallOverView = findViewById(R.id.install_overview);
        mProgressContainer = (ButtonProgressView) findViewById(R.id.progress_container);
        mInstallHintView = (TextView) findViewById(R.id.install_hint);
        mCompleteCountView = (TextView) findViewById(R.id.complete_count);
        mClickOkHintView = (TextView) findViewById(R.id.click_hint);

        mClickOkHintView.setText(Html.fromHtml(getString(R.string.click_install_hint)));
        ((TextView) findViewById(R.id.header_base_service))
                .setText(R.string.header_base_service);
        ((TextView) findViewById(R.id.header_app)).setText(R.string.header_app);

        mItemService = (CommonInfoItem) findViewById(R.id.item_service);
        mItemService.setText(R.string.item_service);
        mItemLogin = (CommonInfoItem) findViewById(R.id.item_login);
        mItemLogin.setText(R.string.item_login);
        mItemPlayService = (CommonInfoItem) findViewById(R.id.item_play_service);
        mItemPlayService.setText(R.string.item_play_service);
        mItemCalendarSync = (CommonInfoItem) findViewById(R.id.item_calendar_sync);
        mItemCalendarSync.setText(R.string.item_calendar_sync);
        mItemContactsSync = (CommonInfoItem) findViewById(R.id.item_contacts_sync);
        mItemContactsSync.setText(R.string.item_contacts_sync);
        mItemPlay = (CommonInfoItem) findViewById(R.id.item_play);
        mItemPlay.setText(R.string.item_play);

        // The code treats list position i as the manager's install index i, so this order must
        // match the manager's order.
        mCommonItemList = new ArrayList<CommonInfoItem>();
        mCommonItemList.add(mItemService);
        mCommonItemList.add(mItemLogin);
        mCommonItemList.add(mItemPlayService);
        mCommonItemList.add(mItemCalendarSync);
        mCommonItemList.add(mItemContactsSync);
        mCommonItemList.add(mItemPlay);

        // Marks the app as in the foreground; onStop sets the flag back.
        MyApplication.getApplication().setBackground(false);
        
        XiaomiUpdateAgent.update(this);

        // Registered only after all the views the callbacks touch have been bound.
        mManager.addProgressListener(mProgressListener);
        mManager.addTaskListener(mTaskListener);

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        MyApplication.getApplication().setBackground(false);
        
        // A failure dialog left from an earlier run would be stale on a fresh launch.
        if (mFailedDialog != null && mFailedDialog.isShowing()) {
            mFailedDialog.dismiss();
        }
        
        // A new launch intent returns to the prepare screen, discarding whatever state was showing,
        // unless a run is going on: its screen stays.
        if (!mManager.isStarted()) {
            moveToPrepareState();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        MyApplication.getApplication().setBackground(false);

        // The interrupted-install check comes first. For example, if mCurrInstallIndex is 2 and
        // item 2 is not installed, the resume screen is shown even if the manager also reports a
        // started run.
        if (mCurrInstallIndex >= 0 && !mManager.isAppInstalledSuccess(mCurrInstallIndex)) {
            moveToResumeState();
        } else if (mManager.isStarted()) {
            moveToInstallingState();
        } else if (mManager.isFinished()) {
            moveToInstallFinishState();
        } else {
            moveToPrepareState();
        }

    }
    

    @Override
    public void onResume() {
        super.onResume();
        MiStatInterface.recordPageStart(this, getClass().getName());
    }

    @Override
    public void onPause() {
        MiStatInterface.recordPageEnd();
        super.onPause();
    }
    
    @Override
    public void onStop() {
        MyApplication.getApplication().setBackground(true);
        super.onStop();
    }

    @Override
    public void onBackPressed() {

        // While a run is in progress, back sends the task to the background instead of finishing,
        // so the activity and its listeners stay in place.
        if (mManager.isStarted() && !mManager.isFinished()) {
            super.moveTaskToBack(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {

        switch (mButtonState) {
        case STATE_PREPARE:
            tryStartProcessing();
            break;
        case STATE_FINISH_CLICKED:
            showStartPlayDialog();
            break;
        case STATE_RESUME:
            tryResumeDownload();
            break;
        }
    }

    private boolean tryStartProcessing() {

        mManager.start();
        // Marks item 0 as installing. The 0 message resets the bar before the first progress
        // report arrives.
        updateCommonInfoItem(0, false);
        Message msg = Message.obtain();
        msg.arg1 = 0;
        mMainHandler.sendMessage(msg);
        moveToInstallingState();
        return true;
    }
    
    private void tryResumeDownload() {
        // Resumes at the manager's own current index.
        mManager.resume(mManager.getCurrentIndex());
        moveToInstallingState();
    }

    /**
     * The status change happens at once. The button flip starts 500 ms later, posted through
     * mMainHandler so it runs on the main thread.
     */
    private void onAllAppsInstalled() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mCompleteCountView.setVisibility(View.VISIBLE);
                mCompleteCountView.setTextColor(Color.RED);
                mCompleteCountView.setText(R.string.install_complete_hint);
                mProgressContainer.setVisibility(View.GONE);
                adjustButtonState(STATE_FINISH);
            }
        });
        mMainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                adjustDoneButton();
            }
        }, 500);
    }

    /**
     * Turns the button to 90 degrees in 200 ms, so it is edge-on, swaps to the play background
     * while it is hidden, then turns it a further 90 degrees to 180. The listener is cleared
     * before the second turn; otherwise that turn's end would run the swap again and keep
     * rotating.
     */
    private void adjustDoneButton() {
        ViewPropertyAnimator animator = mActionButton.animate();
        animator.setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                adjustButtonState(STATE_FINISH_CLICKED);
                ViewPropertyAnimator animator = mActionButton.animate();
                animator.setListener(null);
                animator.rotationYBy(90);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        animator.setDuration(200);
        animator.rotationY(90);
    }

    /**
     * An out-of-range index, including -1, is ignored. For example, index 3 with lastDone false
     * sets items 0–2 to 2 and item 3 to 1, and leaves items 4 and 5 unchanged.
     */
    private void updateCommonInfoItem(final int index, final boolean lastDone) {
        if (index < 0 || index >= mCommonItemList.size()) {
            return;
        }

        runOnUiThread(new Runnable() {

            public void run() {
                // 0 = not started, 1 = installing, 2 = installed
                for (int i = 0; i < index; i++) {
                    CommonInfoItem item = mCommonItemList.get(i);
                    item.setStatus(2);
                }
                mCommonItemList.get(index).setStatus(
                        lastDone ? 2
                                : 1);
            }
        });
    }

    /**
     * Only the three listed states restyle the button. PREPARE and RESUME fall through to default
     * and are styled by their moveTo methods.
     */
    private void adjustButtonState(int buttonState) {
        mButtonState = buttonState;
        switch (mButtonState) {
        case STATE_INSTALLING:
            mActionButton.setEnabled(false);
            mActionButton.setText("");
            mActionButton.setBackgroundResource(R.drawable.button_installing);
            mProgressContainer.setVisibility(View.VISIBLE);
            break;
        case STATE_FINISH:
            mActionButton.setEnabled(true);
            mActionButton.setBackgroundResource(R.drawable.button_done);
            mActionButton.setText("");
            break;
        case STATE_FINISH_CLICKED:
            mActionButton.setBackgroundResource(R.drawable.btn_play);
            mActionButton.setEnabled(true);
            mActionButton.setText("");
            break;
        default:
            break;
        }
    }

    @Override
    protected void onDestroy() {

        // Nulling the handler makes any later onProgressUpdate or the delayed done-button post
        // throw, so both listeners are removed before it.
        mManager.removeProgressListener(mProgressListener);
        mManager.removeTaskListener(mTaskListener);
        mMainHandler = null;
        if (mFailedDialog != null && mFailedDialog.isShowing()) {
            mFailedDialog.dismiss();
        }
        super.onDestroy();
    }

    private void showInstallFailedDialog(final String reason) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The runnable may run after the activity is gone, when showing a dialog would
                // fail.
                if (isDestroyed())
                    return;

                Dialog dialog;

                if (Utils.isMiui()) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(InstallerActivity.this, miui.R.style.Theme_Light_Dialog_Alert);
                    builder.setTitle(R.string.dialog_title)
                            .setMessage(reason)
                            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    tryStartProcessing();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null);
                    // Stored so that onNewIntent and onDestroy can dismiss it.
                    dialog = mFailedDialog = builder.show();

                    // button2 is the negative (cancel) button and button1 the positive (retry)
                    // button.
                    Button btnCancel = (Button) mFailedDialog.findViewById(android.R.id.button2);
                    Button btnOk = (Button) mFailedDialog.findViewById(android.R.id.button1);

                    btnCancel.setBackground(getResources().getDrawable(R.drawable.btn_bg_first));
                    btnOk.setBackground(getResources().getDrawable(R.drawable.btn_bg_last));
                } else {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(InstallerActivity.this);
                    builder.setTitle(R.string.dialog_title)
                            .setMessage(reason)
                            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    tryStartProcessing();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null);
                    dialog = mFailedDialog = builder.show();
                }

                // Dims the activity behind the dialog at half strength.
                Window window = dialog.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.dimAmount = 0.5f;
                window.setAttributes(lp);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.show();
            }
        });
    }

    /**
     * Built with create rather than show, so the dim settings are applied to the window before the
     * single show call.
     */
    private void showStartPlayDialog() {

        Dialog dialog;

        if (Utils.isMiui()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(InstallerActivity.this, miui.R.style.Theme_Light_Dialog_Alert);
            builder.setTitle(R.string.start_play_dialog_title)
                    .setMessage(Html.fromHtml(getString(R.string.start_play_dialog_message)))
                    .setPositiveButton(R.string.start_play_btn_text,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    startGooglePlay();
                                }
                            });
            dialog = builder.create();
        } else {

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(InstallerActivity.this);
            builder.setTitle(R.string.start_play_dialog_title)
                    .setMessage(Html.fromHtml(getString(R.string.start_play_dialog_message)))
                    .setPositiveButton(R.string.start_play_btn_text,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    startGooglePlay();
                                }
                            });

            dialog = builder.create();
        }

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0.5f;
        window.setAttributes(lp);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();

    }

    private void startGooglePlay() {

        // With no launch intent the tap does nothing and the activity stays open.
        Intent intent = Utils.getLaunchIntent();
        if (intent != null) {
            startActivity(intent);
            finish();
        }
    }

    private void updateCompleteCountView(final int index) {

        // The name comes from the manager's current app, not from index. For example, index 0 of
        // six formats the counter with 1 and 6 and appends that name; only the counter part is
        // red.
        final AppInfo appInfo = mManager.getCurrentAppInfo();

        if (appInfo == null)
            return;

        runOnUiThread(new Runnable() {
            public void run() {
                mCompleteCountView.setVisibility(View.VISIBLE);
                String completeText1 = getString(R.string.complete_count1, index + 1, mCommonItemList.size());
                String completeText2 = appInfo != null ? appInfo.displayName : "";
                SpannableString ss = new SpannableString(completeText1 + completeText2);
                ss.setSpan(new ForegroundColorSpan(Color.RED), 0, completeText1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mCompleteCountView.setText(ss);
            }
        });
    }

}
