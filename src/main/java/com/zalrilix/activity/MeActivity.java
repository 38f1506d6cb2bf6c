/*
 * Shows the current student's account screen: name, level and avatar, an update row, and entries
 * that open purchases, feedback, password change, about and logout. onCreate inflates and binds
 * the layout, then reads the views and version info before setting up the title bar. onResume
 * fills in the student fields each time the screen returns and starts a background avatar load
 * only when the avatar URL changed. Student and version data come from the shared
 * BookManager.INSTANCE, which logout resets. Back must be pressed twice to leave, the second press
 * calling ActivityStackManager's finishAll.
 */
package com.zalrilix.activity;

import app.book.ActivityStackManager;
import app.book.BitmapLoader;
import app.book.BookManager;
import app.book.ConfirmDialog;
import app.book.SingleButtonDialog;
import app.book.StudentInfo;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalrilix.R;
import com.zalrilix.v2.view.CircleImageView;
import com.zalrilix.v21.FeedbackActivity;
import com.zalrilix.v21.ModifyPasswdActivity;
import com.zalrilix.v21.UserInforActivity;
import com.zalrilix.v22.MyBoughtActivity;
import com.zalrilix.v23.activity1.CenterActivity;
import com.zalrilix.v23.activity1.SignActivity;

import java.io.File;
import java.util.concurrent.Executors;

public class MeActivity extends BaseActivity {
    private final static String TAG = null;
    private LinearLayout titleBar;
    private ImageButton titleActionButton;
    private TextView realNameText, updateText;
    private TextView levelText;
    /**
     * Avatar URL most recently sent for loading; onResume compares against it so returning to the
     * screen does not reload an unchanged avatar.
     */
    private String lastHeadIconUrl = "";
    private CircleImageView headIcon;
    private RelativeLayout updateLayout;
    private String currentVersion, latestVersion;
    private File updateDir = null;
    private File updateFile = null;
    private NotificationManager notificationManager = null;
    private Notification notification = null;
    private String apkSavePath = Environment.getExternalStorageDirectory() + "/zalrilix/apk/";
    private Intent updateIntent = null;
    private PendingIntent pendingIntent = null;


    /**
     * Looks up the views and sets up the update row. It must run before onResume, which writes to
     * realNameText and levelText. The row is clickable only when a load listener exists and its
     * current version is non-empty and differs from the latest version. Otherwise the row shows
     * the up-to-date text and taps do nothing.
     */
    private void refreshVersionInfo() {
        realNameText = (TextView) findViewById(R.id.realname_id2);
        levelText = (TextView) findViewById(R.id.school_id2);
        headIcon = (CircleImageView) findViewById(R.id.head_icon);
        updateText = (TextView) findViewById(R.id.update_text_id);
        updateLayout = (RelativeLayout) findViewById(R.id.update_id);
        // Without version info the row is disabled and shows the up-to-date text with no version
        // number in front.
        if (BookManager.INSTANCE.getVersionInfo() != null) {
            currentVersion = BookManager.INSTANCE.getVersionInfo().getCurrentVersion();
            latestVersion = BookManager.INSTANCE.getVersionInfo().getServerVersion();
            // Example: current "2.1" and server "2.3" differ, so the row becomes clickable and
            // offers 2.3; an empty current version counts as up to date whatever the server
            // reports.
            if (currentVersion.equals("") || currentVersion.equals(latestVersion)) {
                updateLayout.setClickable(false);
                updateText.setText(currentVersion + "已是最新版！");
            } else {
                updateLayout.setClickable(true);
                updateText.setText("发现新版本" + latestVersion + "，点击更新！");
            }
        } else {
            updateLayout.setClickable(false);
            updateText.setText("已是最新版！");
        }
    }

    private void showAboutDialog() {
        SingleButtonDialog.Builder builder = new SingleButtonDialog.Builder(this);
        builder.setMessage(this.getResources().getString(R.string.about));
        builder.setTitle("关于书伴");
        // The negative button has an empty label and only dismisses; the settings below also let
        // back presses and outside taps close the dialog.
        builder.setNegativeButton("",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        Dialog myDialog = builder.create();
        myDialog.setCancelable(true);
        myDialog.setCanceledOnTouchOutside(true);
        myDialog.show();
    }

    public void initTitleBar() {
        // All three views are searched inside titleBar, so titleBar must be assigned before this
        // runs, as onCreate does.
        ImageButton backBtn = (ImageButton) titleBar.findViewById(R.id.transparent_top_btn);
        TextView titleTextView = (TextView) titleBar.findViewById(R.id.transparent_textTile);
        titleActionButton = (ImageButton) titleBar.findViewById(R.id.transparent_title_action);

        setImmerseLayout(titleBar);
        titleTextView.setText("");

        // The back button is hidden and the action button opens the user info screen, the same
        // target as tapping the head icon.
        backBtn.setVisibility(View.GONE);
        titleActionButton.setVisibility(View.VISIBLE);
        titleActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MeActivity.this, UserInforActivity.class);
                startActivity(i);
            }
        });
    }

    void logout() {
        // Token and uid are stored as "0", BookManager state is cleared, then the login screen
        // opens and this one finishes so back does not return here.
        saveLocalShare(accessTokenKey, "0", this);
        saveLocalShare(uidKey, "0", this);
        BookManager.INSTANCE.resetState();
        startActivity(new Intent(MeActivity.this, LoginActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // The first press starts a 2000 ms timer, bumps refreshState and shows a toast; any press
        // while refreshState is nonzero takes the exit branch.
        if (refreshState == 0) {
            TimeoutTimer timer = new BaseActivity.TimeoutTimer(2000, 2000);
            timer.start();
            refreshState++;
            Toast.makeText(this, "再次点击返回键退出！", Toast.LENGTH_SHORT).show();
        } else {
            ActivityStackManager.getInstance().finishAll();
        }
    }

    public void onClickHeadIcon(View view) {
        startActivity(new Intent(MeActivity.this, UserInforActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);
        // Binding attaches the click handlers for the jump image, sign and activity-center views
        // through the view binder.
        ButterKnife.bind(this);

        titleBar = (LinearLayout) findViewById(R.id.me_title);
        // Order matters: refreshVersionInfo assigns realNameText and levelText, which onResume
        // dereferences, and titleBar is set just above because initTitleBar searches inside it.
        refreshVersionInfo();
        initTitleBar();
    }

    public void onMeBtnClick(View view) {
        // Dispatches by view id; ids not listed here fall through and do nothing.
        switch (view.getId()) {
            case R.id.my_respkg_id: {
                startActivity(new Intent(MeActivity.this, MyBoughtActivity.class));
                break;
            }
            case R.id.about_id: {
                showAboutDialog();
                break;
            }
            case R.id.question_id: {
                startActivity(new Intent(MeActivity.this, FeedbackActivity.class));
                break;
            }
            case R.id.update_id: {
                // The update is treated as forced when the server's force flag is any nonzero
                // value; the prompt names both versions read in refreshVersionInfo.
                showUpdateDialog(MeActivity.this, BookManager.INSTANCE.getVersionInfo().getForceUpdate() != 0, "是否从" + currentVersion + "版升级到" + latestVersion + "版？");
                break;
            }
            case R.id.modify_pd_id: {
                startActivity(new Intent(MeActivity.this, ModifyPasswdActivity.class));
                break;
            }
            case R.id.exit_id: {
                // Logout runs only from the positive button; the negative one just closes the
                // dialog and leaves the account signed in.
                ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(this);
                builder.setMessage("确定要退出当前帐号？");
                builder.setTitle("提示");
                builder.setNegativeButton("继续使用",
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.setPositiveButton("确认退出",
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                logout();
                            }
                        });
                builder.create().show();
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume so the fields show BookManager's current student info; with no
        // student info the views keep whatever they showed before.
        StudentInfo si = BookManager.INSTANCE.getStudentInfo();
        if (si != null) {
            realNameText.setText(si.getRealname());
            realNameText.setTextColor(Color.WHITE);
            levelText.setText("等级:" + si.getIntegralName());
            levelText.setTextColor(Color.WHITE);

            String iconUrl = si.getAvatarUrl();
            // The URL is recorded as soon as the load starts, so a load that yields no bitmap is
            // not retried until the URL changes; each load runs on a newly created cached thread
            // pool.
            if (!lastHeadIconUrl.equals(iconUrl)) {
                new LoadAvatarTask().executeOnExecutor(Executors.newCachedThreadPool(), iconUrl);
                lastHeadIconUrl = iconUrl;
            }
        }
    }

    @OnClick(R.id.me_jump_image)
    public void onViewClicked() {
        startActivity(new Intent(MeActivity.this, SignActivity.class));
    }


    @OnClick({R.id.v3_integral_Sign, R.id.v3_activity_center})
    public void onViewClicked(View view) {
        // The sign screen is reachable both from this view and from me_jump_image through the
        // no-argument overload above.
        switch (view.getId()) {
            case R.id.v3_integral_Sign:
                startActivity(new Intent(MeActivity.this, SignActivity.class));
                break;
            case R.id.v3_activity_center:

              startActivity(new Intent(MeActivity.this,CenterActivity.class));
                break;
        }
    }

    /**
     * Fetches the avatar in doInBackground off the main thread and applies the result on the main
     * thread in onPostExecute.
     */
    class LoadAvatarTask extends AsyncTask<String, Integer, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... urls) {
            return loadBitmap(urls);
        }

        protected Bitmap loadBitmap(String... urls) {
            // Only the first URL is used; the single call site in onResume always passes exactly
            // one.
            return BitmapLoader.load(urls[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A null bitmap falls back to the bundled user drawable; a loaded bitmap is shown and
            // also stored on the current student info.
            if (bitmap == null) {
                headIcon.setImageResource(R.drawable.user);
            } else {
                headIcon.setImageBitmap(bitmap);
                BookManager.INSTANCE.getStudentInfo().setImageBitmap(bitmap);
            }
        }

    }
}
