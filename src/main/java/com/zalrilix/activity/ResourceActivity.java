/*
 * Shows one resource in a WebView, chosen by a JSON string passed in the intent extra named url.
 * Type 3 carries a title and a page address that is loaded directly. Type 1 loads a bundled asset
 * page and exposes to its scripts a ResourceJsInterface built from the whole JSON and
 * refreshDialog. Both paths keep link navigation inside the same WebView and drive progressBar
 * from page progress. Any other type, or JSON that fails to parse, leaves the title bar unset and
 * nothing loaded.
 */
package com.zalrilix.activity;

import app.book.ResourceJsInterface;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zalrilix.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceActivity extends BaseActivity {
    private ViewGroup titleLayout;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Bundled asset page used for type 1 resources; its scripts reach the resource data through
     * the interface added in initWeb.
     */
    private String defaultUrl="file:///android_asset/detail.html";
    /**
     * 初始化html
     */
    @JavascriptInterface
    @SuppressLint("SetJavaScriptEnabled")
    private void initHtmlWeb(String url) {
        // Only this path sets the WebView visible.
        webView = (WebView) findViewById(R.id.web_id);
        webView.setVisibility(View.VISIBLE);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // loadUrl returns before the page loads, so the settings and clients set below are in
        // place while it loads.
        webView.loadUrl(url);
        // 启用javascript
        webSettings.setJavaScriptEnabled(true);
        // 缩放至屏幕大小
        webSettings.setLoadWithOverviewMode(true);

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress 0 shows the bar and 100 hides it; values in between only move it.
                if (newProgress == 0) {
                    progressBar.setVisibility(View.VISIBLE);
                } else if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
                progressBar.setProgress(newProgress);
            }
        });
    }
    /**
     * 初始化webView
     */
    @JavascriptInterface
    @SuppressLint("SetJavaScriptEnabled")
    private void initWeb(String resourceJson) {
        webView = (WebView) findViewById(R.id.web_id);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(defaultUrl);
        // 启用javascript
        webSettings.setJavaScriptEnabled(true);
        // 缩放至屏幕大小
        webSettings.setLoadWithOverviewMode(true);
        // The bridge receives the full resource JSON, this WebView and refreshDialog, and its
        // JavaScript name comes from getInterface.
        ResourceJsInterface jsInterface = new ResourceJsInterface(this,resourceJson,webView,refreshDialog);
        webView.addJavascriptInterface(jsInterface,jsInterface.getInterface());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress == 0) {
                    progressBar.setVisibility(View.VISIBLE);
                } else if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
                progressBar.setProgress(newProgress);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource);
        // Despite the key, the extra holds a JSON object with at least a type field; type 3 also
        // needs title and url.
        String resourceJson =  getIntent().getStringExtra("url");
        titleLayout= (LinearLayout) findViewById(R.id.title);
        progressBar= (ProgressBar) findViewById(R.id.progress);
        try {
            JSONObject jsonObject =new JSONObject(resourceJson);
            int type=jsonObject.getInt("type");
            // Only types 3 and 1 are handled; other values leave the screen without content.
            if(type==3){
                String title=jsonObject.getString("title");
                String htmlUrl= jsonObject.getString("url");
                setTitleBar(titleLayout, title, false);
                initHtmlWeb(htmlUrl);
            }else if(type==1){
                setTitleBar(titleLayout, "资源显示", false);
                initWeb(resourceJson);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
