/*
 * Shows the page whose URL and JavaScript switch start passes as Intent extras.
 */
package com.jalriro.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalriro.tikcap.R;

/**
 * Shows a web page inside the app; links open in the same page.
 */
public class CommonWebActivity extends Activity {

    public static void start(Activity activity, String url, boolean enableJavaScript) {
        Intent intent = new Intent(activity, CommonWebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("enableJavaScript", enableJavaScript);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_activity);
        WebView webView = findViewById(R.id.web);
        // JavaScript stays off when the extra is missing.
        webView.getSettings().setJavaScriptEnabled(getIntent().getBooleanExtra("enableJavaScript", false));
        // A plain WebViewClient makes the WebView load followed links itself instead of handing
        // them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
