/*
 * Shows a web page whose address comes from the "https" extra of the starting intent, with the
 * action bar titled by the "name" extra.
 */
package pl.melvalix.melvalix;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class RegulationsActivity extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regulations);

        Intent intent = getIntent();
        getSupportActionBar().setTitle(intent.getStringExtra("name"));

        WebView webView = (WebView) findViewById(R.id.webViewer);
        // The plain WebViewClient keeps followed links inside this view instead of handing them to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.loadUrl(intent.getStringExtra("https"));
    }
}
