/*
 * Base activity for the app's screens. Each instance registers itself with ActivityStackManager in
 * onCreate, so the update and logout dialogs can close every screen through finishAll. It builds
 * title bars in two styles: a translucent status bar with the title bar padded below it, or a
 * coloured view drawn over the status bar with the title bar sized to fill out a fixed height. It
 * also gives shared-preference helpers, a network check dialog, and a blocking progress dialog
 * that a Handler-driven RefreshTimer cancels after 30 seconds. LegalCheckTask posts a book id and
 * lcode to the server and hands the returned code to an onResult hook that subclasses override.
 */
package com.zalrilix.activity;

import app.book.ActivityStackManager;
import app.book.BookManager;
import app.book.ConfirmDialog;
import app.book.CustomDialog;
import app.DensityUtils;
import app.HttpRequester;
import app.NetworkUtils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilix.R;
import com.zalrilix.v21.UpdateService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/*
 * 基类Activity
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class BaseActivity extends FragmentActivity {
    //声明所需变量
    protected static String accessTokenKey = "access_token";
    protected static String uidKey = "uid";
    protected static String sharePreferencesName = "local_share_preferences";
    /**
     * In the code shown, only TimeoutTimer.onFinish writes this field, and it sets it to 0.
     */
    protected int refreshState;
    /**
     * Stays null until createRefreshDialog runs. closeRefreshDialog and RefreshTimer dereference
     * it, so call them only after a dialog has been created.
     */
    public Dialog refreshDialog;

    //隐藏键盘的方法
    public static void HideKeyboard(View v) {
        // hideSoftInputFromWindow runs only while the input method manager reports itself active.
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }

    }

    //显示键盘的方法
    public static void ShowKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, not only while this
        // view has focus.
        imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);

    }

    /**
     * Builds a full-width view as tall as the platform's "status_bar_height" dimension in pixels;
     * color is a resource id passed to setBackgroundResource.
     */
    private static View createStatusBarView(Activity activity, int color) {
        // 绘制一个和状态栏一样高的矩形
        int resourceId = activity.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        int statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        View statusBarView = new View(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
        statusBarView.setLayoutParams(params);
        statusBarView.setBackgroundResource(color);
        return statusBarView;
    }

    //标题栏内容设置
    private void setupTitle(final ViewGroup titleBar, String title, boolean finished) {
        ImageButton backBtn = (ImageButton) titleBar.findViewById(R.id.top_btn);
        TextView t = (TextView) titleBar.findViewById(R.id.textTile);
        if (title != null) {
            t.setText(title);
        }

        if (finished == true) {
            backBtn.setVisibility(View.INVISIBLE);
        } else {
            backBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    BaseActivity.this.finish();
                }
            });
        }
    }

    /**
     * Returns 0 when the platform has no "status_bar_height" dimension, because getIdentifier
     * returns 0 for a missing resource.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Gives the title bar's height in dp so that title bar plus status bar make 73dp in total. For
     * example, if pxToDp gives 24 for the status bar, the result is 49, which callers turn back
     * into pixels with dpToPx.
     */
    private float getTitleBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBar = getResources().getDimensionPixelSize(resourceId);
        return 73 - DensityUtils.pxToDp(this, statusBar);
    }

    /**
     * From KitKat on, the translucent status flag lets the window draw under the status bar, and a
     * coloured view of status-bar height is added to the decor view to fill that area. The first
     * child of the content frame then gets fitsSystemWindows, which pads it below the bar. Each
     * call adds one more view to the decor view, and older API levels are left untouched.
     */
    public static void setStatusBarColor(Activity activity, int mColorId) {
        // 设置状态栏透明
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            View statusBarView = createStatusBarView(activity, mColorId);
            ViewGroup decorView = (ViewGroup) activity.getWindow()
                    .getDecorView();
            decorView.addView(statusBarView);
            ViewGroup contentView = (ViewGroup) activity
                    .findViewById(Window.ID_ANDROID_CONTENT);
            ViewGroup rootView = (ViewGroup) contentView.getChildAt(0);
            rootView.setFitsSystemWindows(true);
            rootView.setClipToPadding(true);
        }
    }

    // 将Activity加入栈管理
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStackManager.getInstance().push(this);
    }

    public void overridePendingTransition(int enterAnim, int exitAnim) {
        super.overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * 显示更新对话框
     *
     * @param context       当前Activity实例
     * @param finished      标志是否需要在点击取消后结束应用
     * @param message       对话框显示的提示内容
     */
    void showUpdateDialog(final Context context, final boolean finished, String message) {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle("应用升级");
        builder.setPositiveButton("确 定",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // 更新应用
                        Intent i = new Intent(context,
                                UpdateService.class);
                        startService(i);
                    }
                });

        builder.setNegativeButton("取 消",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        if (finished) {
                            ActivityStackManager.getInstance().finishAll();
                        }
                    }
                });

        CustomDialog confirmDialog = builder.build();
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    // 帐号在其他设备登录时的下线通知
    public void exitAppDialog(Context context) {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(context);
        builder.setMessage("您的帐号已在另一台设备中登录！");
        builder.setTitle("下线通知");
        builder.setPositiveButton("确认退出",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityStackManager.getInstance().finishAll();
                    }
                });

        CustomDialog confirmDialog = builder.build();
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    /**
     * Returns "0" when the key has never been saved, so callers cannot tell an unset value from a
     * stored "0".
     */
    public String getLocalShare(String key, Context context) {
        return context.getSharedPreferences(sharePreferencesName, Context.MODE_PRIVATE).getString(key, "0");
    }

    /**
     * commit writes synchronously on the calling thread and returns whether the write succeeded.
     */
    public boolean saveLocalShare(String key, String value, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(sharePreferencesName, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        return editor.commit();
    }

    /**
     * Shows the action image with resId and listener, makes the back button finish this activity,
     * sets the fixed title height, and colours the status bar. RelativeLayout.LayoutParams with -1
     * (MATCH_PARENT) width means the title bar's parent must be a RelativeLayout.
     */
    public void multiFunctionTitleBar(final ViewGroup titleBar, String title, int resId, View.OnClickListener listener) {
        ImageButton backBtn = (ImageButton) titleBar.findViewById(R.id.top_btn);
        ImageView action_btn = (ImageView) titleBar.findViewById(R.id.title_action_image);
        TextView t = (TextView) titleBar.findViewById(R.id.textTile);
        if (title != null) {
            t.setText(title);
        }
        action_btn.setVisibility(View.VISIBLE);
        action_btn.setImageResource(resId);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                BaseActivity.this.finish();
            }
        });
        //设置操作按钮的点击事件
        action_btn.setOnClickListener(listener);
        titleBar.setLayoutParams(new RelativeLayout.LayoutParams(-1, DensityUtils.dpToPx(this, getTitleBarHeight())));
        setStatusBarColor(this, R.color.app_main_cyasn);
    }

    /**
     * Does the same as multiFunctionTitleBar, but with LinearLayout.LayoutParams, for a title bar
     * inside a LinearLayout.
     */
    public void multiFunctionTitleBarInLinearLayout(final ViewGroup titleBar, String title, int resId, View.OnClickListener listener) {
        ImageButton backBtn = (ImageButton) titleBar.findViewById(R.id.top_btn);
        ImageView action_btn = (ImageView) titleBar.findViewById(R.id.title_action_image);
        TextView t = (TextView) titleBar.findViewById(R.id.textTile);
        if (title != null) {
            t.setText(title);
        }
        action_btn.setVisibility(View.VISIBLE);
        action_btn.setImageResource(resId);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                BaseActivity.this.finish();
            }
        });
        //设置操作按钮的点击事件
        action_btn.setOnClickListener(listener);
        titleBar.setLayoutParams(new LinearLayout.LayoutParams(-1, DensityUtils.dpToPx(this, getTitleBarHeight())));
        setStatusBarColor(this, R.color.app_main_cyasn);

    }

    /**
     * 检查网络连接状态
     *
     * @return true代表网络连接正常；false代表网络异常
     */
    public boolean checkNetwork() {
        boolean isConnected = true;
        if (!NetworkUtils.isConnected(this)) {
            isConnected = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("网络未连接,请设置网络");
            builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivityForResult(intent, 0);
                }
            });
            builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    System.exit(0);
                }
            });
            builder.show();
        }
        return isConnected;
    }

    /**
     * Shows a full-screen dialog that cannot be cancelled and has a spinning image, then starts a
     * 30-second RefreshTimer that ticks once a second. If the dialog is still up when the time
     * runs out, the timer cancels it and shows a toast. If the dialog is dismissed earlier, the
     * next tick stops the timer.
     */
    public void createRefreshDialog(Context context) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null);
        LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.dialog_view);
        ImageView progressImg = (ImageView) dialogView.findViewById(R.id.img);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.rotate);
        progressImg.startAnimation(animation);
        refreshDialog = new Dialog(context, R.style.refresh_dialog);
        refreshDialog.setCancelable(false);
        refreshDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        refreshDialog.show();
        new RefreshTimer(30000, 1000).start();
    }

    public void closeRefreshDialog() {
        if (refreshDialog.isShowing()) {
            refreshDialog.dismiss();
        }
    }

    // 沉浸式状态栏，标题栏预留状态栏高度
    public void setImmerseLayout(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            view.setPadding(0, getStatusBarHeight(getBaseContext()), 0, 0);
        }
    }

    public void setTitle(ViewGroup titleBar, String title) {
        TextView t = (TextView) titleBar.findViewById(R.id.textTile);
        t.setText(title);
    }

    /**
     * Uses the translucent, padded style from setImmerseLayout instead of the coloured status-bar
     * view.
     */
    public void setTitleBar(final ViewGroup titleBar, String title, boolean finished) {
        setupTitle(titleBar, title, finished);
        setImmerseLayout(titleBar);
    }

    /**
     * Uses the coloured status-bar view and the fixed title height instead of translucent padding;
     * the title bar's parent must be a RelativeLayout.
     */
    public void setTitleBarWithInput(final ViewGroup titleBar, String title, boolean finished) {
        setupTitle(titleBar, title, finished);
        titleBar.setLayoutParams(new RelativeLayout.LayoutParams(-1, DensityUtils.dpToPx(this, getTitleBarHeight())));
        setStatusBarColor(this, R.color.app_main_cyasn);
    }

    public void setTransparentTitle(ViewGroup titleBar, String title) {
        TextView t = (TextView) titleBar.findViewById(R.id.transparent_textTile);
        t.setText(title);
    }

    /**
     * Works like setupTitle, but with the transparent layout's ids, and then applies the
     * translucent status bar padding.
     */
    public void setTransparentTitleBar(final ViewGroup titleBar, String title, boolean finished) {
        ImageButton backBtn = (ImageButton) titleBar.findViewById(R.id.transparent_top_btn);
        TextView t = (TextView) titleBar.findViewById(R.id.transparent_textTile);
        if (title != null) {
            t.setText(title);
        }
        if (finished == true) {
            backBtn.setVisibility(View.INVISIBLE);
        } else {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity.this.finish();
                }
            });
        }
        setImmerseLayout(titleBar);
    }

    /**
     * 异步提交书籍编号和lcode进行书籍校验
     * 参数依次为书籍编号和lcode，结果为服务器返回的code，失败时为-1
     */
    public class LegalCheckTask extends AsyncTask<String, Integer, Integer> {
        JSONObject requestBody;
        JSONObject response;
        int bookId;
        String bookLcode;
        int code;
        String message;

        @Override
        protected Integer doInBackground(String... params) {
            // Stays -1 unless a response is parsed; any exception (network, bad JSON, a missing
            // "code" or "message") also gives -1.
            Integer result = -1;
            bookId = Integer.parseInt(params[0]);
            bookLcode = params[1];
            HttpRequester httpRequester = new HttpRequester();
            try {
                Map<String, String> headMap = new HashMap<String, String>();
                headMap.put("Weixue-Version", "ARD 1.0.1");
                headMap.put("Content-Type", "application/json");
                headMap.put("Accept", "application/json");
                // The access token is read from BookManager when the task runs, not when it is
                // created.
                headMap.put("Authorization", "Bearer " + BookManager.INSTANCE.getAccessToken());
                requestBody = new JSONObject();
                requestBody.put("book_id", bookId);
                requestBody.put("lcode", bookLcode);
                String url = "https://api.bookserver.example/v2/books/legal";
                // HttpRequester.request gets the headers and the JSON body {"book_id": int,
                // "lcode": string}, and its reply is parsed as a JSON object.
                response = new JSONObject(httpRequester.request(url, null, headMap, requestBody.toString()));
                if (response != null) {
                    code = response.getInt("code");
                    message = response.getString("message");
                    result = code;
                }
            } catch (Exception e) {
                result = -1;
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Hook that subclasses override; called on the main thread by onPostExecute with the code
         * or -1.
         */
        protected void onResult(Integer result) {

        }

        @Override
        protected void onPostExecute(Integer result) {
            onResult(result);
        }
    }

    /**
     * Runs no work per tick; when the countdown ends it resets the activity's refreshState to 0.
     */
    public class TimeoutTimer extends CountDownTimer {

        /**
         * @param millisInFuture    The number of millis in the future from the call to {@link #start()}
         *                          until the countdown is done and {@link #onFinish()} is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public TimeoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

        }

        @Override
        public void onFinish() {
            refreshState = 0;
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }

    /**
     * Countdown built on a Handler instead of CountDownTimer, so onTick and onFinish run on the
     * looper of the thread that creates it; createRefreshDialog makes it on the UI thread. The end
     * time uses elapsedRealtime, so changes to the wall clock do not move it.
     */
    class RefreshTimer {

        private final long millisInFuture;//定时总时间

        private final long countDownInterval;//递减间隔
        private long endTime;
        private boolean cancelled = false;

        public RefreshTimer(long millisInFuture, long countDownInterval) {
            this.millisInFuture = millisInFuture;
            this.countDownInterval = countDownInterval;
        }

        /**
         * A non-positive duration calls onFinish at once. Otherwise the first message is sent with
         * no delay, so the first tick comes right away.
         */
        public final synchronized RefreshTimer start() {
            cancelled = false;
            if (millisInFuture <= 0) {
                onFinish();
            } else {
                endTime = SystemClock.elapsedRealtime() + millisInFuture;
                mHandler.sendMessage(mHandler.obtainMessage(MSG));
            }
            return this;
        }

        /**
         * Setting cancelled as well as removing messages makes sure a message already being
         * handled stops at the check in handleMessage.
         */
        public final synchronized void cancel() {
            cancelled = true;
            mHandler.removeMessages(MSG);
        }

        /**
         * Shows the toast only when the dialog was still up, which means nothing closed it within
         * the time.
         */
        public void onFinish() {
            if (refreshDialog.isShowing()) {
                refreshDialog.cancel();
                Toast.makeText(getApplicationContext(), "未响应，请重试!!!", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Uses the ticks only to notice that the dialog is gone and stop early, so onFinish never
         * fires for a dialog that was closed in time.
         */
        public void onTick(long millisUntilFinished) {
            if (!refreshDialog.isShowing()) {
                cancel();
            }
        }

        @SuppressLint("HandlerLeak")
        private Handler mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Locks on the timer, like start and cancel, so a cancel cannot slip in between
                // the check and the scheduling.
                synchronized (RefreshTimer.this) {
                    if (cancelled) {
                        return;
                    }

                    final long millisLeft = endTime - SystemClock.elapsedRealtime();

                    if (millisLeft <= 0) {
                        onFinish();
                    } else if (millisLeft < countDownInterval) {
                        sendMessageDelayed(obtainMessage(MSG), millisLeft);
                    } else {
                        long lastTickStart = SystemClock.elapsedRealtime();
                        onTick(millisLeft);
                        // The next tick lines up with the interval after taking off the time
                        // onTick used; the loop skips whole missed intervals. For example, with
                        // 1000ms and a 2300ms tick, delay goes -1300, -300, then 700.
                        long delay = lastTickStart + countDownInterval - SystemClock.elapsedRealtime();
                        while (delay < 0) delay += countDownInterval;
                        sendMessageDelayed(obtainMessage(MSG), delay);
                    }
                }
            }
        };

        /**
         * Every message of this timer's Handler uses this one what value, so removeMessages(MSG)
         * drops all pending steps.
         */
        private static final int MSG = 1;

    }
}
