/*
 * Tests WebViewActivity started as a click would start it. It must load the landing page with
 * JavaScript and zoom controls on, and show a progress bar until the page finishes. A later link
 * must go to the browser along with a followed-link record.
 */
package com.velbetix.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebViewActivityTest extends HostTest {

    @Test
    public void loadsTheLandingPageAndOpensALaterLinkInTheBrowser() {
        // The singleton is created first, because AppConnection's static ID getters read it.
        AppConnection.getInstance(activity);
        String url = "http://api.sample-ads.example/landing";
        Intent start = new Intent(activity, WebViewActivity.class)
                .putExtra("url", url).putExtra("adid", "81").putExtra("ad_layout_no", "6");
        WebViewActivity landing = Robolectric.buildActivity(WebViewActivity.class, start).setup().get();
        WebView webView = landing.webView;
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getBuiltInZoomControls());
        // The progress bar is expected to be the WebView's next sibling in the same parent.
        View progressBar = ((ViewGroup) webView.getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, progressBar.getVisibility());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, url);
        assertEquals(View.GONE, progressBar.getVisibility());

        String link = "http://api.sample-ads.example/more";
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        Intent browser = shadowOf(landing).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());
        // Type 3, a followed link, must carry the layout number from the intent and the link as
        // its content.
        Map<String, String> record = record("81", "3");
        assertEquals("6", record.get("layout"));
        assertEquals(link, record.get("content"));

        shadowOf(landing.getApplication()).checkActivities(true);
        // With activity checking on, a link that no activity can open must still return true
        // without throwing.
        assertTrue(client.shouldOverrideUrlLoading(webView, "unknown:page"));
    }
}
