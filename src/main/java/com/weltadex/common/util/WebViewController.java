package com.weltadex.common.util;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a web page inside the app. Started with the extras "layout" (a layout resource id),
 * "title" and "url"; the views are found by name in the host package, as AdBlockStats does.
 */
public class WebViewController extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        setContentView(extras.getInt("layout"));

        ((TextView) getView("webview_title")).setText(extras.getString("title"));

        WebView webView = (WebView) getView("webview");
        // Links open inside this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(extras.getString("url"));

        getView("webview_close").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private View getView(String resource_name) {
        return findViewById(UtilMethods.getResId(getApplicationContext(), resource_name, getPackageName()));
    }
}
