/*
 * Shows a fixed web page in a full-screen WebView with JavaScript turned on, and covers it with a
 * progress dialog until loading ends. The dialog is dismissed when the page finishes or fails, and
 * on failure the screen also closes.
 */
package mr.battery.dr.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import mr.battery.dr.R;

public class PolicyView extends Activity {

    private WebView webView;
    private ProgressDialog progressDialog;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because requesting a window feature after the content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.policy_activity);

        webView = (WebView) findViewById(R.id.policy_view);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        progressDialog = ProgressDialog.show(PolicyView.this, getResources().getString(R.string.about_us_privacy_policy), "Loading...");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The finish callback, the error callback and onDestroy can each reach the dialog,
                // so it is dismissed only while it is still showing.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // close the screen when the page cannot be loaded
                PolicyView.this.finish();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every followed link loads in this same WebView. Returning true stops the system
                // from also handling it.
                view.loadUrl(url);
                return true;
            }

        });
        webView.loadUrl("https://m.facebook.com/permalink.php?story_fbid=000000000000000&id=000000000000000");
    }

    @Override
    protected void onDestroy() {
        // Closed before the window goes, as when back is pressed while the page still loads.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
