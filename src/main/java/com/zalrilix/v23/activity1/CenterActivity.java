/*
 * Shows a pull-to-refresh list of activities loaded from the activity endpoint with the stored
 * access token. loadActivities runs the request on a background thread; OkHttp's callback passes
 * the body to parseAndShow, which on the main thread refills activityList, the list the
 * CenterAdapter was given, and ends the refresh. Pulling down loads again, and pulling up only
 * shows a toast and ends the refresh. A failed request shows a toast chosen by hasNetwork and also
 * ends the refresh.
 */
package com.zalrilix.v23.activity1;

import app.book.BookManager;
import app.book.GsonUtil;
import app.book.OkHttpHelper;
import app.book.NetworkUtil;
import app.book.ThreadHelper;

import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalrilix.R;
import com.zalrilix.activity.BaseActivity;
import com.zalrilix.v23.adapter.CenterAdapter;
import com.zalrilix.v23.bean.CenterBean;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CenterActivity extends BaseActivity {

    @Bind(R.id.center_listview)
    PullToRefreshListView centerListview;
    @Bind(R.id.activity_center)
    LinearLayout activityCenter;
    /**
     * activities keeps the latest parsed list; activityList is the adapter's own list, so it is
     * changed in place and never replaced.
     */
    private List<CenterBean.DataBean.ActivitiesBean> activities;
    private ArrayList<CenterBean.DataBean.ActivitiesBean> activityList = new ArrayList<>();
    private CenterAdapter adapter;
    private ListView listView;
    /**
     * Set once at the end of initViews and never updated, so later failures still use the
     * connection state from startup.
     */
    private boolean hasNetwork;

    @OnClick(R.id.top_btn)
    public void onClick() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_center);

        ButterKnife.bind(this);

        setupTitle();
        initViews();
    }

    /**
     * Called on OkHttp's thread; parsing and every view or adapter change are moved to the main
     * thread.
     */
    private void parseAndShow(final String json) {
        ThreadHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                CenterBean centerBean = (CenterBean) GsonUtil.fromJson(json, CenterBean.class);
                // An error reply carries no activities: it ends the refresh as a failed request does.
                if (centerBean == null || centerBean.getData() == null
                        || centerBean.getData().getActivities() == null) {
                    Toast.makeText(CenterActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
                    centerListview.onRefreshComplete();
                    return;
                }
                activities = centerBean.getData().getActivities();

                // Clearing before adding replaces the rows, not appends them, and keeps the
                // adapter's reference valid.
                activityList.clear();
                activityList.addAll(activities);
                adapter.notifyDataSetChanged();
                // The spinner stays for 1000 ms after the new rows are shown before the refresh
                // ends.
                centerListview.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        centerListview.onRefreshComplete();
                    }
                },1000);
            }
        });
    }

    private void initViews() {
        // The request starts before the adapter exists; its result reaches the views only through
        // main-thread work, which runs after onCreate returns, by which time the adapter and
        // hasNetwork are set.
        loadActivities();

        listView = centerListview.getRefreshableView();
        registerForContextMenu(listView);

        // From onCreate the adapter is still null, so the else branch matters only if initViews
        // runs again.
        if (adapter == null) {
            adapter = new CenterAdapter(CenterActivity.this, activityList);
        } else {
            adapter.notifyDataSetChanged();
        }
        listView.setAdapter(adapter);

        centerListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadActivities();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                Toast.makeText(CenterActivity.this, "上拉加载啦  加载啦", Toast.LENGTH_SHORT).show();
                refreshView.onRefreshComplete();
            }
        });
        hasNetwork = NetworkUtil.isConnected(CenterActivity.this);
    }

    private void loadActivities() {
        ThreadHelper.runOnBackground(new Runnable() {
            @Override
            public void run() {
                requestActivities();
            }
        });
    }

    private void requestActivities() {
        // An exception while starting the request is only printed; no toast is shown here.
        try {
            OkHttpHelper.getWithToken(
                    "https://api.service.example/v3/activity",
                    BookManager.INSTANCE.getAccessToken(),
                    getCallback()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Callback getCallback() {
        return new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                ThreadHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!hasNetwork) {
                            Toast.makeText(CenterActivity.this, "当前没有网络", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(CenterActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
                        }
                        centerListview.onRefreshComplete();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Every response, whatever its status, is read as a whole string and passed on;
                // parseAndShow shows the server-error toast when it has no activities.
                String json = response.body().string();
                Log.e("777777777777",json);
                parseAndShow(json);
            }
        };
    }

    private void setupTitle(){
        setTitle(activityCenter, "活动中心");
    }
}
