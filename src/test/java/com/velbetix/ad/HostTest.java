/*
 * Base for the library's Robolectric tests. One StubAdServer, started in a static block, serves
 * every test in the JVM. Before each test, the server's state, the AppConnection singleton, the
 * shared WebView and DisplayAd's index are cleared, and a fresh Activity gets a RelativeLayout as
 * its content. Helpers start an AppAdView, read the layout's first child, and poll the main looper
 * until a condition holds or time runs out.
 */
package com.velbetix.ad;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import adserver.StubAdServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A host Activity with a RelativeLayout for AppAdView, and the stand-in ad server, started once.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    static final StubAdServer server = new StubAdServer();

    static {
        try {
            server.start();
        } catch (IOException e) {
            // A failure to bind the port stops the class from initialising, so every test fails at
            // once.
            throw new IllegalStateException(e);
        }
    }

    Activity activity;
    RelativeLayout layout;
    AppAdView appAdView;

    @Before
    public void setUpHost() {
        server.reset();
        // Clearing the singleton makes the next getInstance build a new connection and fetch the
        // list again.
        AppConnection.instance = null;
        AppConnection.webView = null;
        // DisplayAd.adIndex is static, so it is reset to 0 here to keep one test's value from
        // carrying over to the next.
        DisplayAd.adIndex = 0;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new RelativeLayout(activity);
        activity.setContentView(layout);
    }

    @After
    public void destroyAdView() {
        if (appAdView != null) {
            // appAdView is set only by start, so tests that never call start skip this step.
            appAdView.onDestory();
        }
    }

    void start(int seconds) {
        appAdView = new AppAdView(activity, layout);
        appAdView.DisplayAd(seconds);
    }

    View shown() {
        return layout.getChildCount() == 0 ? null : layout.getChildAt(0);
    }

    /** Waits until the layout shows a view other than the given one. */
    View waitForAdOtherThan(View view, long millis) {
        waitFor(() -> shown() != null && shown() != view, millis);
        return shown();
    }

    /** Runs the main looper until the condition holds. */
    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Runs every task due on the main looper, where views and WebView work are posted,
            // before checking the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked at least once even with a zero timeout, which the tests use
            // to run the looper once.
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits for the server to receive a record of this action on this ad. */
    static Map<String, String> record(String adid, String actiontype) {
        // A one-slot array lets the lambda hand its result out; when several records match, the
        // last one wins.
        Map<String, String>[] found = new Map[1];
        waitFor(() -> {
            for (Map<String, String> record : server.records()) {
                if (adid.equals(record.get("adid")) && actiontype.equals(record.get("actiontype"))) {
                    found[0] = record;
                }
            }
            return found[0] != null;
        }, 5000);
        return found[0];
    }

    static byte[] image(String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 4 by 2 RGB image, encoded in the given ImageIO format, such as png or gif.
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }
}
