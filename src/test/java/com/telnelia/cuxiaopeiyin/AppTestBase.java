package com.telnelia.cuxiaopeiyin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telnelia.cuxiaopeiyin.api.points.ApiHosts;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Runs a test inside the app under Robolectric with the stand-in backend on loopback: the hosts
 * the app talks to point at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer().start();
        ApiHosts.API = server.baseUrl();
        ApiHosts.TTS = server.baseUrl() + "/tts/api/";
        ApiHosts.GATEWAY = server.baseUrl();
        ApiHosts.GREEN = server.baseUrl().substring("http://".length());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs what the last step left queued, such as ButterKnife's click re-enable. */
    @After
    public void drainMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: replies arrive on the app's own threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
