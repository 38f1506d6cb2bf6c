/*
 * Shows in a WebView the page whose address arrives in the "url" extra, under a title bar whose
 * back button finishes the activity. The page is scaled to the screen width, and the cache mode is
 * chosen from connectivity once at start.
 */
package com.zalrilix.v23.activity1;

import app.book.NetworkUtil;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalrilix.R;
import com.zalrilix.activity.BaseActivity;

public class CenterUrlActivity extends BaseActivity {

    @Bind(R.id.center_url)
    LinearLayout centerUrlLayout;
    /**
     * Null when the starting intent carries no "url" extra; it is loaded exactly as received.
     */
    private String url;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_center_url);

        ButterKnife.bind(this);
        setupTitle();
        initViews();
    }

    private void initViews() {

        //接收传入的url
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("url");
        }

        // Looked up directly, not bound, so it is found only after ButterKnife.bind and
        // setContentView have run.
        webView = (WebView) findViewById(R.id.url_web);
        //设置WebViewClient
        webView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = webView.getSettings();
        //适配屏幕宽度
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Online, every load goes to the network; offline, a cached copy is used when one exists.
        boolean connected = NetworkUtil.isConnected(CenterUrlActivity.this);
        if (connected) {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);//优先使用缓存
        }

        webView.loadUrl(url);
    }

    private void setupTitle(){
        setTitle(centerUrlLayout, "活动详情");
    }

    @OnClick(R.id.top_btn)
    public void onViewClicked() {
        finish();
    }
}
