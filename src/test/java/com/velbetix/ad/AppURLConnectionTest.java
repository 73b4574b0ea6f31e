/*
 * Tests AppURLConnection's status check and install record against the shared StubAdServer.
 */
package com.velbetix.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppURLConnectionTest extends HostTest {

    @Test
    public void statusIsOnOnlyWhenThePageSaysOne() {
        // The server's status page answers 1 when the service is on and 0 when it is off.
        assertTrue(new AppURLConnection().getStatus());
        server.setStatus(false);
        assertFalse(new AppURLConnection().getStatus());
    }

    @Test
    public void installRecordReachesTheServerOrSaysWhyNot() throws Exception {
        // On success, sendinstall returns the full request address, and the server logs action
        // type 4 with the given time.
        String url = new AppURLConnection().sendinstall("31", "imei", "mac", "2026-12-12 10:00:00");
        assertTrue(url, url.startsWith("http://api.sample-ads.example/record.php?ver=1.0&dt=2&adid=31"));
        assertEquals("2026-12-12 10:00:00", record("31", "4").get("time"));

        // With the server stopped, sendinstall is expected to return "2"; the finally block
        // restarts the server because the other tests share it.
        server.stop();
        try {
            assertEquals("2", new AppURLConnection().sendinstall("32", "imei", "mac", "now"));
        } finally {
            server.start();
        }
    }
}
