/*
 * Tests AppAdView's rotation against StubAdServer. Each test registers ads, starts the view with
 * an interval, then polls the layout and the server's records. The tests cover display in turn
 * with impressions, waiting and retrying while the service is off, HTTP errors, and clearing after
 * a failed fetch. They also cover pause, resume and destroy, a second view over the same list,
 * image caching and refresh, GIF and HTML5 ads, and clicks that open a landing page or a market
 * link.
 */
package com.velbetix.ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import adserver.StubAdServer;

import com.velbetix.ad.model.AdData;
import com.velbetix.gif.GIFView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class AppAdViewTest extends HostTest {

    private static final String LANDING = "http://api.sample-ads.example/landing";

    @Test
    public void showsEachAdInTurnWithAnImpression() throws Exception {
        server.addAd("11", "1", 2, image("png"), LANDING, false);
        server.addAd("12", "1", 2, image("png"), LANDING, false);
        // An interval of 1 s is requested, yet the assertion below expects more than 2.5 s between
        // ads.
        start(1);
        View first = waitForAdOtherThan(null, 5000);
        long shownAt = System.currentTimeMillis();
        View second = waitForAdOtherThan(first, 5000);
        assertTrue("an interval below 3 s counts as 3 s", System.currentTimeMillis() - shownAt > 2500);
        // With two ads the third view is the first again, as the same object, so views are reused
        // rather than rebuilt on each turn.
        assertSame(first, waitForAdOtherThan(second, 5000));

        List<AdData> ads = AppConnection.instance.getAdList();
        assertSame(ads.get(0).getAdView(), first);
        assertSame(ads.get(1).getAdView(), second);
        // Action type 1 is an impression, and each ad must have logged one.
        record("11", "1");
        record("12", "1");
    }

    @Test
    public void showsNothingUntilTheServiceIsOnThenRetries() throws Exception {
        server.addAd("21", "1", 2, image("png"), LANDING, false);
        server.setStatus(false);
        start(3);
        // The failed status check must show up as CANNOT_CONNECT_SERVER while nothing is shown.
        waitFor(() -> AppConnection.instance != null
                && AppConnection.instance.stateCode == AppConnection.ERROR_CODE_CANNOT_CONNECT_SERVER, 5000);
        long failedAt = System.currentTimeMillis();
        assertNull(shown());
        server.setStatus(true);
        waitForAdOtherThan(null, 30000);
        // More than 15 s between the failure and the first ad shows that the retry is not
        // immediate; the assertion message names 20 s.
        assertTrue("retries after 20 s", System.currentTimeMillis() - failedAt > 15000);
    }

    @Test
    public void anHttpErrorOnTheAdListIsTheState() {
        server.setAdListCode(500);
        AppConnection connection = AppConnection.getInstance(activity);
        // The 500 from the ad list page must be stored as stateCode unchanged.
        waitFor(() -> connection.stateCode == 500, 5000);
    }

    @Test
    public void clearsTheShownAdWhenTheNextCannotBeFetched() throws Exception {
        server.addAd("23", "1", 2, image("png"), LANDING, false);
        server.addAd("24", "1", 2, image("png"), LANDING, false);
        start(3);
        waitForAdOtherThan(null, 5000);
        // reset empties the server's ads, and the layout must then end up empty.
        server.reset();
        waitFor(() -> shown() == null, 5000);
    }

    @Test
    public void pauseStopsTheRotationAndDestroyEmptiesTheLayout() throws Exception {
        server.addAd("31", "1", 2, image("png"), LANDING, false);
        server.addAd("32", "1", 2, image("png"), LANDING, false);
        start(3);
        View first = waitForAdOtherThan(null, 5000);
        appAdView.onPause();
        // Sleeping past the 3 s interval and then running the looper once checks that no rotation
        // happened while paused.
        Thread.sleep(4500);
        waitFor(() -> true, 0);
        assertSame(first, shown());

        RelativeLayout otherLayout = new RelativeLayout(activity);
        // A second AppAdView in another layout is expected to show the very same View object, so
        // that view must end up in the other layout.
        AppAdView other = new AppAdView(activity, otherLayout);
        other.DisplayAd();
        waitFor(() -> otherLayout.getChildCount() > 0 && otherLayout.getChildAt(0) == first, 8000);
        other.onDestory();

        appAdView.DisplayAd();
        waitForAdOtherThan(first, 5000);
        // onDestory must empty the layout at once, and the layout must stay empty past one
        // interval.
        appAdView.onDestory();
        assertNull(shown());
        Thread.sleep(3500);
        waitFor(() -> true, 0);
        assertNull(shown());

        // A pause after destroy, followed by DisplayAd, must start showing ads again.
        appAdView.onPause();
        appAdView.DisplayAd();
        waitForAdOtherThan(null, 5000);
    }

    @Test
    public void imageAdIsCachedAndBuiltFromItsFile() throws Exception {
        byte[] png = image("png");
        server.addAd("41", "2", 2, png, LANDING, false);
        start(3);
        View view = waitForAdOtherThan(null, 5000);
        assertTrue(((ImageView) view).getDrawable() != null);
        // The image view must be centred in its parent.
        assertTrue(((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules()[RelativeLayout.CENTER_IN_PARENT] != 0);
        // The file is cached in the app's cache directory under the ad ID, byte for byte as
        // served.
        File cacheFile = new File(activity.getCacheDir(), "41");
        assertArrayEquals(png, Files.readAllBytes(cacheFile.toPath()));

        // Refetching the list must yield a new ImageView while the server counts only one
        // download, so the rebuild reads the cache.
        AppConnection.instance.runTime();
        View rebuilt = waitForAdOtherThan(view, 8000);
        assertTrue(rebuilt instanceof ImageView);
        assertEquals(1, server.downloads("41"));
    }

    @Test
    public void updatedAdDropsItsCachedFile() throws Exception {
        File cacheFile = new File(activity.getCacheDir(), "42");
        // Stale bytes sit in the cache before start; the updated flag must cause one download that
        // replaces them.
        Files.write(cacheFile.toPath(), new byte[] {1, 2, 3});
        byte[] png = image("png");
        server.addAd("42", "2", 2, png, LANDING, true);
        start(3);
        waitForAdOtherThan(null, 5000);
        assertEquals(1, server.downloads("42"));
        assertArrayEquals(png, Files.readAllBytes(cacheFile.toPath()));
    }

    @Test
    public void gifAdIsShownAsAGIFView() throws Exception {
        // File type 1 is a GIF.
        server.addAd("51", "3", 1, image("gif"), LANDING, false);
        start(3);
        assertTrue(waitForAdOtherThan(null, 5000) instanceof GIFView);
    }

    @Test
    public void html5AdLoadsItsPageAndItsLinkIsAClick() {
        server.addAd("61", "4", 5, "<html><a href='/landing'>go</a></html>".getBytes(), LANDING, false);
        Thread[] cleared = new Thread[1];
        // The subclass records which thread calls clearFormData; the assertion expects the test's
        // own thread, which runs the main looper.
        AppConnection.webView = new AdWebView(activity) {
            @Override
            public void clearFormData() {
                cleared[0] = Thread.currentThread();
            }
        };
        start(3);
        View view = waitForAdOtherThan(null, 5000);
        assertSame(AppConnection.webView, view);
        ShadowWebView webView = shadowOf(AppConnection.webView);
        // The page loads through a post, so the test waits for the shadow's last loaded URL to
        // become the ad's file address.
        waitFor(() -> StubAdServer.fileURL("61").equals(webView.getLastLoadedUrl()), 5000);
        assertSame(Thread.currentThread(), cleared[0]);

        // Following a link must return true, start WebViewActivity with the ad's details and log a
        // click (type 2) whose content is the link.
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(AppConnection.webView, LANDING));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(LANDING, intent.getStringExtra("url"));
        assertEquals("61", intent.getStringExtra("adid"));
        assertEquals("4", intent.getStringExtra("ad_layout_no"));
        assertEquals(LANDING, record("61", "2").get("content"));
    }

    @Test
    public void clickOpensTheLandingPageOrTheMarket() throws Exception {
        server.addAd("71", "5", 2, image("png"), LANDING, false);
        server.addAd("72", "5", 2, image("png"), "com.example.game", false);
        start(3);
        View first = waitForAdOtherThan(null, 5000);
        // A click on an ad whose target is a web address opens WebViewActivity.
        first.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(LANDING, intent.getStringExtra("url"));
        assertEquals("71", intent.getStringExtra("adid"));
        assertEquals("5", intent.getStringExtra("ad_layout_no"));
        record("71", "2");

        // A target with no scheme is treated as a package name and opened as a market details
        // link.
        View market = waitForAdOtherThan(first, 5000);
        market.performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example.game", intent.getDataString());
        assertEquals("72", intent.getStringExtra("adid"));
        record("72", "2");

        // With activity checking on, no activity resolves the market intent, so the click must
        // start nothing and return normally.
        shadowOf(activity.getApplication()).checkActivities(true);
        market.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
