package ru.cylelin.vkstories;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/**
 * Starts the stand-ins of stubs/ on their sample data and sets up what the manifest would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Before
    public void startStandIns() throws Exception {
        StubServer.start(new File("stubs/data/sample.json"));
        Robolectric.setupContentProvider(PicassoProvider.class, "ru.cylelin.vkstories.com.squareup.picasso");
    }

    /** What LoginActivity stores after signing in user 1. */
    static void signIn() {
        RuntimeEnvironment.getApplication().getSharedPreferences("main", Context.MODE_PRIVATE).edit()
                .putString("token", "token1").putString("uid", "1").putString("lastNotif", "0").commit();
    }

    /** Runs the main looper until the condition holds (answers of the stand-ins arrive there). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
