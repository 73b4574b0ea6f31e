/*
 * Drives ExampleActivity end to end under Robolectric. It starts a StubAdServer on the local
 * machine and registers two PNG ads, one whose click target is a web address and one a package
 * name. It then creates the Activity through its full setup and waits for four successive ad
 * views, printing which ad each one is. After tearing the Activity down, it prints the layout's
 * child count and every record the server logged, and it stops the server in a finally block so
 * that a failure still frees the port.
 */
package com.velbetix.ad.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import adserver.StubAdServer;

import com.velbetix.ad.AppConnection;
import com.velbetix.ad.model.AdData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs ExampleActivity under Robolectric against the stand-in ad server with two ads, and prints
 * what its layout shows after each rotation and the records that the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        StubAdServer server = new StubAdServer();
        server.start();
        try {
            server.addAd("1", "1", 2, png(), "http://api.sample-ads.example/landing", false);
            server.addAd("2", "1", 2, png(), "com.example.game", false);
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
            ExampleActivity host = controller.get();
            View shown = null;
            for (int rotation = 1; rotation <= 4; rotation++) {
                shown = next(host, shown);
                System.out.println("rotation " + rotation + ": the layout shows " + describe(host, shown));
            }
            controller.pause().stop().destroy();
            System.out.println("after onDestroy the layout holds " + host.adLayout.getChildCount() + " views");
            // Records are sent from background threads, so the half-second sleep gives late ones
            // time to arrive before the list is read.
            Thread.sleep(500);
            for (Map<String, String> record : server.records()) {
                System.out.println("record received: actiontype " + record.get("actiontype")
                        + ", adid " + record.get("adid") + ", content " + record.get("content"));
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Polls up to 300 times, 100 ms apart (about 30 s), and runs the main looper's pending tasks
     * each time because views are posted there. It returns the layout's first child once that
     * child is non-null and a different object from the previous one, so the same view shown again
     * does not count.
     */
    private static View next(ExampleActivity host, View shown) throws InterruptedException {
        for (int wait = 0; wait < 300; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            View now = host.adLayout.getChildCount() == 0 ? null : host.adLayout.getChildAt(0);
            if (now != null && now != shown) {
                return now;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("no ad shown in 30 s");
    }

    private static String describe(ExampleActivity host, View view) {
        // Matches the view by identity against each ad's built view; a view that belongs to no ad
        // is described only by its class name.
        for (AdData ad : AppConnection.getInstance(host).getAdList()) {
            if (ad.getAdView() == view) {
                return "ad " + ad.getAdID() + " (" + view.getClass().getSimpleName() + ", click URL " + ad.getClickURL() + ")";
            }
        }
        return view.getClass().getSimpleName();
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes a blank 32 by 8 RGB image as PNG bytes, used as each ad's file.
        ImageIO.write(new BufferedImage(32, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
