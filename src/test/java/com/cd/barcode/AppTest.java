/*
 * Shared setup and helpers for the app's Robolectric tests. Every test starts local HTTP servers
 * and points the app at them through system properties. waitFor lets the main looper run until
 * background work has produced the awaited state.
 */
package com.cd.barcode;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import standin.BarcodeServer;
import standin.StandIns;

/**
 * Test support: each test gets fresh stand-in servers on one port for the whole run (the app reads
 * the addresses once), a device with an id and a card, and loses what the app wrote under /sdcard.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String DEVICE_ID = "860000000000001";
    protected static final File APP_DIR = new File("/sdcard/cdbarcode");
    protected static int port;
    protected HttpServer server;

    @Before
    public void setUpDevice() throws Exception {
        // The port is picked once per JVM by binding a free socket and closing it. It is then kept
        // in a system property, so later tests reuse the same number.
        if (System.getProperty("standin.port") == null) {
            try (ServerSocket s = new ServerSocket(0)) {
                System.setProperty("standin.port", String.valueOf(s.getLocalPort()));
            }
        }
        port = Integer.parseInt(System.getProperty("standin.port"));
        // The app reads both addresses from system properties (SinaAuthActivity reads
        // weibo.base.url, for example), so its requests go to the local port.
        System.setProperty("barcode.service.url", "http://127.0.0.1:" + port + BarcodeServer.PATH);
        System.setProperty("weibo.base.url", "http://127.0.0.1:" + port + "/");
        server = StandIns.start(port);
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the external storage directory with equal total, free and available block
        // counts, so space checks on the card pass.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    @After
    public void tearDownDevice() {
        // A delay of 0 stops the server at once, so the next test can bind the same port again.
        server.stop(0);
        delete(APP_DIR);
    }

    /** Runs the main looper until the app's worker threads have brought cond about (10 s at most). */
    protected static void waitFor(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling the main looper runs messages that worker threads have posted, such as
            // handler callbacks, before cond is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /**
     * Deletes depth-first. listFiles returns null for a plain file or a missing path, which ends
     * the recursion.
     */
    protected static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }
}
