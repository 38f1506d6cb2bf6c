/*
 * Runs a sign-in screen with a month calendar: onCreate binds the views, sets the title and builds
 * the grid for the month calendarUtil reports, and three server calls then feed a shared list of
 * signed dates. Sign info is fetched at start, a sign request is posted when the sign image is
 * tapped, and a month's dates are fetched after each previous or next step. Each request starts
 * through ThreadHelper off the main thread, and its callback parses JSON with GsonUtil. Results
 * are posted back to the main thread, where signDateList is changed and the calendar adapter is
 * told to redraw. signDateList is handed to the adapter once and afterwards only filled or cleared
 * in place, never reassigned.
 */
package com.zalrilix.v23.activity1;

import app.book.BookManager;
import app.book.CalendarDay;
import app.book.GsonUtil;
import app.book.OkHttpHelper;
import app.book.MonthCalendar;
import app.book.NetworkUtil;
import app.book.ThreadHelper;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalrilix.R;
import com.zalrilix.activity.BaseActivity;
import com.zalrilix.v23.adapter.CalendarGridViewAdapter;
import com.zalrilix.v23.bean.SignGetBean;
import com.zalrilix.v23.bean.SignGetMonthBean;
import com.zalrilix.v23.bean.SignPostBean;
import com.zalrilix.v23.view.CalendarGridView;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignActivity extends BaseActivity {
    @Bind(R.id.top_btn)
    ImageButton topBtn;
    @Bind(R.id.textTile)
    TextView textTile;
    @Bind(R.id.title_action_image)
    ImageView titleActionImage;
    @Bind(R.id.title_action)
    Button titleAction;
    @Bind(R.id.sign_text)
    TextView signText;
    @Bind(R.id.sign_sign)
    ImageView signSign;
    @Bind(R.id.sign_sign_in_text)
    TextView signSignInText;
    @Bind(R.id.sign_sign_in)
    LinearLayout signSignIn;
    @Bind(R.id.sign_continuous)
    TextView signContinuous;
    @Bind(R.id.sign_rule)
    ImageView signRule;
    @Bind(R.id.sign_rule_onclike)
    LinearLayout signRuleOnclike;
    @Bind(R.id.sign_upper)
    FrameLayout signUpper;
    @Bind(R.id.calendar_bar_tv_date)
    TextView calendarBarTvDate;
    @Bind(R.id.sign_lower)
    FrameLayout signLower;
    @Bind(R.id.calendar_gridview)
    CalendarGridView calendarGridview;
    @Bind(R.id.activity_sign)
    LinearLayout activitySign;
    /**
     * Raw list of signed dates given to the calendar adapter. It is filled by all three response
     * handlers and emptied by month navigation, each time on the main thread.
     */
    private List signDateList = new ArrayList();
    /**
     * x is the year and y the month, as read back from calendarUtil. Both the title text and the
     * month query are built from it.
     */
    private Point currentDate;

    private MonthCalendar calendarUtil;
    /**
     * Days of the displayed month from buildDays. The list is replaced on each navigation and
     * handed to the adapter with setDays.
     */
    private List<CalendarDay> monthDays;
    private CalendarGridViewAdapter calendarAdapter;
    private List<?> dates;
    /**
     * status, score and signDays are written on the callback thread in handleSignInfo and read in
     * the main-thread runnable posted right after.
     */
    private int status;
    private int score;
    private int signDays;
    /**
     * Read in initCalendar and again on each sign click. Month changes and failure toasts use the
     * values last read.
     */
    private boolean hasNetwork, hasSimNetwork;
    /**
     * Month query in year-MM form, rebuilt on each navigation before loadSignDates reads it. It
     * stays null until the first navigation.
     */
    private StringBuilder monthText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);
        ButterKnife.bind(this);
        initTitle();
        initCalendar();
    }

    /**
     * Starts the sign info request, then builds the calendar for the month calendarUtil reports
     * and attaches the adapter. The network flags read at the end are the ones month navigation
     * and fetch failures rely on.
     */
    private void initCalendar() {
        loadSignInfo();
        signUpper.setOnClickListener(new MonthNavListener());
        signLower.setOnClickListener(new MonthNavListener());
        calendarUtil = new MonthCalendar(this);
        // The adapter is created once and keeps the same signDateList for every month shown.
        if (calendarAdapter == null) {
            calendarAdapter = new CalendarGridViewAdapter(this, getResources(),
                    signDateList);
        }
        currentDate = calendarUtil.getDisplayedYearMonth();
        calendarBarTvDate.setText(currentDate.x + "年"
                + currentDate.y + "月");
        monthDays = calendarUtil.buildDays(currentDate
                .x, currentDate.y);
        calendarAdapter.setDays(monthDays);
        calendarGridview.setAdapter(calendarAdapter);
        hasNetwork = NetworkUtil.isConnected(this);
        hasSimNetwork = NetworkUtil.isMobileConnected(this);
    }

    private void initTitle() {
        setTitle(activitySign, "积分签到");
    }

    /**
     * Moves postSign off the main thread, where Android does not allow network work.
     */
    private void requestSign() {
        ThreadHelper.runOnBackground(new Runnable() {
            @Override
            public void run() {
                postSign();
            }
        });
    }

    private void postSign() {
        // Posts an empty JSON body with the stored access token. A failure only shows a toast on
        // the main thread, without looking at the network flags.
        OkHttpHelper.postJsonWithToken("https://api.app.example/v3/users/sign", "", BookManager.INSTANCE.getAccessToken(), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                ThreadHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SignActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // A response body string can be read only once, so it is kept in json and passed
                // on whole to handleSignResult.
                String json = response.body().string();
                Log.e("9999999999", json);
                handleSignResult(json);
            }
        });
    }

    /**
     * Runs on the callback thread. It parses the sign response and, only when its code is 15101,
     * copies the values into finals and posts the UI update. Any other code leaves the screen
     * unchanged and shows nothing.
     */
    private void handleSignResult(String json) {


        SignPostBean signPostBean = (SignPostBean) GsonUtil.fromJson(json, SignPostBean.class);
        SignPostBean.DataBean dataBean = signPostBean.getData();
        if (signPostBean.getCode() == 15101) {
            final int score = dataBean.getScore();
            final int nums = dataBean.getNums();
            final int signScore = dataBean.getSign_score();
            Log.e("878787878", "" + nums);
            final List signDates = dataBean.getSign_dates();

            // Posts through runOnUiThread with the values captured as finals, so the runnable
            // shows exactly what this response held.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    signText.setText(score + "");
                    signSignInText.setText("已签到" + nums + "天");
                    // Appends the returned sign dates to the shared list. Nothing clears it first,
                    // so dates already in the list stay as well.
                    signDateList.addAll(signDates);
                    calendarAdapter.notifyDataSetChanged();
                    Log.e("151", signDateList.size() + "");
                    // Switches to the signed layout showing nums, which overwrites the text set on
                    // signSignInText just above.
                    showContinuousSign(nums);
                    Log.i("赠送积分", signScore + "");
                    // The bonus score picks the celebration screen: 5 opens SignFiveImageActivity,
                    // 10 opens SignImageActivity, and any other value opens neither.
                    if (signScore == 5) {
                        openFiveImageActivity();
                    } else if (signScore == 10) {
                        openSignImageActivity();
                    }
                }
            });


        }
    }

    private void openFiveImageActivity() {
        Intent intent = new Intent(this, SignFiveImageActivity.class);
        startActivity(intent);
    }

    /**
     * Background wrapper for fetchSignInfo, called once from initCalendar.
     */
    private void loadSignInfo() {
        ThreadHelper.runOnBackground(new Runnable() {
            @Override
            public void run() {
                fetchSignInfo();
            }
        });
    }

    //签到获得的信息
    private void fetchSignInfo() {
        // The catch only covers exceptions thrown while starting the request; errors after that
        // arrive in onFailure.
        try {
            OkHttpHelper.getWithToken("https://api.app.example/v3/users/sign_info", BookManager.INSTANCE.getAccessToken(), new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    ThreadHelper.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The message depends on the flags last read, not on the state
                            // at the time of the failure.
                            if (!hasNetwork) {
                                Toast.makeText(SignActivity.this, "当前没有网络", Toast.LENGTH_SHORT).show();
                            } else if (!hasSimNetwork) {
                                Toast.makeText(SignActivity.this, "未检测到SIM网络，请重试", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(SignActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    String json = response.body().string();
                    Log.e("55555555", json);
                    handleSignInfo(json);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the sign info on the callback thread. With code 10000 it stores status, score, day
     * count and dates in fields and posts the UI update; any other code posts a toast instead.
     */
    private void handleSignInfo(String json) {
        SignGetBean signGetBean = (SignGetBean) GsonUtil.fromJson(json, SignGetBean.class);
        int code = signGetBean.getCode();
        SignGetBean.DataBean dataBean = signGetBean.getData();
        if (code == 10000) {
            status = dataBean.getStatus();
            score = dataBean.getScore();
            signDays = dataBean.getNums();

            dates = dataBean.getDates();


            ThreadHelper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Status 1 shows the signed layout with the day count. Any other status shows
                    // the tappable sign image through showUnsignedState.
                    if (status == 1) {
                        showContinuousSign(signDays);
                        Log.e("6666666666", signDays + "");
                    } else {
                        showUnsignedState();
                    }
                    signText.setText(score + "");
                    // Adds the dates to the shared list before notifying, so the grid redraws with
                    // them included.
                    signDateList.addAll(dates);
                    Log.e("152", signDateList.size() + "");
                    calendarAdapter.notifyDataSetChanged();
                }
            });

        }else {
            ThreadHelper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SignActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Unsigned look: the sign image is visible, the signed block is hidden, and the root layout
     * gets the matching background.
     */
    private void showUnsignedState() {
        activitySign.setBackgroundResource(R.drawable.sign_background);
        signSign.setVisibility(View.VISIBLE);
        signSignIn.setVisibility(View.GONE);
    }

    /**
     * Signed look, the opposite of showUnsignedState: the text shows the day count, the sign image
     * is hidden and the signed block is shown.
     */
    private void showContinuousSign(int days) {
        signSignInText.setText("连续签到" + days + "天");
        activitySign.setBackgroundResource(R.drawable.sing_in_background);
        signSign.setVisibility(View.GONE);
        signSignIn.setVisibility(View.VISIBLE);
    }

    private void openSignImageActivity() {
        Intent intent = new Intent(this, SignImageActivity.class);
        startActivity(intent);
    }

    /**
     * Handles the close button and the rule link. sign_sign is listed here too but has no case, so
     * its click acts only through onViewClicked.
     */
    @OnClick({R.id.top_btn, R.id.sign_sign, R.id.sign_rule_onclike})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_btn:
                finish();
                break;
            case R.id.sign_rule_onclike:
                startActivity(new Intent(this, SignRuleActivity.class));
                break;
        }
    }

    /**
     * Re-reads both network flags at click time. Without a connection it shows one toast, and a
     * second if mobile data is also down. With any connection it sends the sign request, whatever
     * the mobile flag says.
     */
    @OnClick(R.id.sign_sign)
    public void onViewClicked() {
        hasNetwork = NetworkUtil.isConnected(this);
        hasSimNetwork = NetworkUtil.isMobileConnected(this);
        if (!hasNetwork) {
            Toast.makeText(this, "当前没有网络", Toast.LENGTH_SHORT).show();
            if (!hasSimNetwork) {
                Toast.makeText(this, "未检测到SIM网络，请重试", Toast.LENGTH_SHORT).show();
            }
        } else {
            requestSign();
        }
    }


    /**
     * Background wrapper for fetchSignDates, called after each month step when hasNetwork is true.
     */
    private void loadSignDates() {
        ThreadHelper.runOnBackground(new Runnable() {
            @Override
            public void run() {
                fetchSignDates();
            }
        });
    }

    /**
     * Queries the sign dates of the month held in monthText, sent as the month parameter.
     */
    private void fetchSignDates() {

        try {
            Map<String, String> map = new HashMap<String, String>();
            map.put("month", monthText.toString());
            OkHttpHelper.getWithParamsAndToken("https://api.app.example/v3/users/sign_dates", map, BookManager.INSTANCE.getAccessToken(), new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    ThreadHelper.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SignActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
                        }
                    });

                }

                @Override
                public void onResponse(Response response) throws IOException {
                    String json = response.body().string();
                    Log.e("month", json);
                    handleSignDates(json);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses one month's dates on the callback thread. Only code 10000 posts them to the list; any
     * other code is dropped without a message.
     */
    private void handleSignDates(String json) {
        SignGetMonthBean signGetMonthBean = (SignGetMonthBean) GsonUtil.fromJson(json, SignGetMonthBean.class);
        int code = signGetMonthBean.getCode();
        if (code == 10000) {
            SignGetMonthBean.DataBean data = signGetMonthBean.getData();
            final List dates = data.getDates();
            Log.e("dates", dates.size() + "");

            ThreadHelper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Fills the list that the navigation click just cleared, so it holds only the
                    // new month's dates. Done on the main thread, where the grid reads the list.
                    signDateList.addAll(dates);
                    Log.e("dates", signDateList.size() + "");
                    calendarAdapter.notifyDataSetChanged();

                }
            });
        }

    }

    // 日历左右的导航类
    class MonthNavListener implements View.OnClickListener {
        /**
         * Both directions follow one pattern. Each clears the day and date lists, steps one month
         * from the month calendarUtil reports, rebuilds the grid and reads the month back for the
         * title and query text. It then loads that month's dates or, when hasNetwork is false,
         * shows a toast instead.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.sign_upper:
                    monthDays.clear();
                    signDateList.clear();
                    currentDate = calendarUtil.getDisplayedYearMonth();
                    // A step happens only for years 1990 to 2037 inclusive; outside that range the
                    // click does nothing beyond the clears above.
                    if (currentDate.x >= 1990 && currentDate.x < 2038) {
                        // Month 1 minus one gives 0, so the step wraps to month 12 of the previous
                        // year. From month 5 it builds month 4 of the same year.
                        if ((currentDate.y - 1) <= 0) {
                            monthDays = calendarUtil.buildDays(currentDate.x - 1, 12);
                        } else {
                            monthDays = calendarUtil.buildDays(currentDate.x, currentDate.y - 1);
                        }
                        calendarAdapter.setDays(monthDays);
                        calendarAdapter.notifyDataSetChanged();
                        currentDate = calendarUtil
                                .getDisplayedYearMonth();
                        calendarBarTvDate.setText(currentDate.x
                                + "年" + currentDate.y + "月");
                        monthText = new StringBuilder();
                        // Pads single-digit months, so month 3 gives year-03 and month 11 gives
                        // year-11.
                        if (currentDate.y < 10) {
                            monthText.append(currentDate.x + "-").append(
                                    "0" + currentDate.y);
                        } else {
                            monthText.append(currentDate.x + "-").append(
                                    currentDate.y);
                        }

                        // hasNetwork is the value last read at start or at the last sign click; it
                        // is not checked again here.
                        if(!hasNetwork){
                            Toast.makeText(SignActivity.this,"当前没有网络", Toast.LENGTH_SHORT).show();
                        // This listener returns true for every touch, so taps on this view stop
                        // reaching the click listener for the rest of the activity.
                        signUpper.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return  true;
                            }
                        });
                        }else {
                            loadSignDates();
                        }
                    }
                    break;
                case R.id.sign_lower:
                    currentDate = calendarUtil.getDisplayedYearMonth();
                    monthDays.clear();
                    signDateList.clear();
                    if (currentDate.x >= 1990 && currentDate.x < 2038) {
                        // buildDays
                        if ((currentDate.y + 1) > 12) {
                            monthDays = calendarUtil.buildDays(currentDate.x + 1, 1);
                        } else {
                            monthDays = calendarUtil.buildDays(currentDate.x, currentDate.y + 1);
                        }
                        calendarAdapter.setDays(monthDays);
                        calendarAdapter.notifyDataSetChanged();
                        // refresh title
                        currentDate = calendarUtil
                                .getDisplayedYearMonth();
                        calendarBarTvDate.setText(currentDate.x
                                + "年" + currentDate.y + "月");
                        monthText = new StringBuilder();
                        if (currentDate.y < 10) {
                            monthText.append(currentDate.x + "-").append(
                                    "0" + currentDate.y);
                        } else {
                            monthText.append(currentDate.x + "-").append(
                                    currentDate.y);
                        }
                        Log.e("!!!!!!!!!!!!!!!", monthText.toString());

                        if(!hasNetwork){
                            Toast.makeText(SignActivity.this,"当前没有网络", Toast.LENGTH_SHORT).show();
                            // Same as the previous-month branch: once set, this listener consumes
                            // every touch, and the next-month click no longer fires.
                            signLower.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    return  true;
                                }
                            });
                        }else {
                            loadSignDates();
                        }

                    }
                    break;
            }
        }
    }
}
