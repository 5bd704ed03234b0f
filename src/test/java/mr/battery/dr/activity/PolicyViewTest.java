/*
 * Checks how the policy screen handles its web page. The screen loads an https page into its
 * WebView and shows a progress dialog while it loads. When the page finishes, the dialog is
 * dismissed and the screen stays open. When the page fails, the dialog is dismissed and the screen
 * finishes. Both tests drive the WebViewClient that the activity installed, through Robolectric's
 * ShadowWebView, rather than loading anything over a network.
 */
package mr.battery.dr.activity;

import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import mr.battery.dr.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PolicyViewTest {

    @Test
    public void opensWithProgressUntilThePageLoads() {
        PolicyView activity = Robolectric.buildActivity(PolicyView.class).setup().get();
        WebView webView = activity.findViewById(R.id.policy_view);
        ShadowWebView shadow = shadowOf(webView);
        assertTrue(shadow.getLastLoadedUrl().startsWith("https://"));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // No real load happens under Robolectric, so the finished callback is fired by hand with
        // the same URL.
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        assertFalse(progress.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPageThatFailsClosesTheScreen() {
        PolicyView activity = Robolectric.buildActivity(PolicyView.class).setup().get();
        WebView webView = activity.findViewById(R.id.policy_view);
        // The error callback is called directly with a host-lookup failure to stand in for being
        // offline.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://x");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.isFinishing());
    }
}
