package net.dravafen.papertrell;

import android.app.Application;
import android.os.Looper;

import net.dravafen.papertrell.baselibrary.ServerSettings;
import net.dravafen.papertrell.stubs.billing.BillingStandIn;
import net.dravafen.papertrell.stubserver.StubServer;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test plumbing: the server replacement on a free port, the app pointed at it, and waiting for
 * the app's background work while the main looper runs.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Starts the server replacement and sets the app's server address to it. */
    public static int startServer() throws Exception {
        int port = StubServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        ServerSettings.setServerAddress(app, "http://127.0.0.1:" + port);
        return port;
    }

    public static void stopServer() {
        StubServer.stop();
    }

    /** Test-only switch of the billing stand-in's answer (the stand-in itself has no setter). */
    public static void setBillingPaid(boolean paid) throws Exception {
        java.lang.reflect.Field field = BillingStandIn.class.getDeclaredField("paid");
        field.setAccessible(true);
        field.setBoolean(null, paid);
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for a while, letting posted and background work settle. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
