/*
 * Base for every test class. Before each test it empties the recorded analytics events, starts
 * StubServer on the sample data file and registers Picasso's provider. The static helpers then
 * sign in by writing preferences directly and drive the main looper while background answers
 * arrive. They also open StoryActivity in the order a device would, laying it out first and
 * delivering VK's answer afterwards.
 */
package ru.cylelin.vkstories;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.StubServer;

/**
 * Starts the stand-ins of stubs/ on their sample data and sets up what the manifest would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Sees the events that reach Firebase Analytics, which has no project configured here
     * (a shadow for every test: robolectric.properties).
     */
    @Implements(FirebaseAnalytics.class)
    public static class SeenEvents {
        static final List<String> events = new ArrayList<>();

        @Implementation
        protected void logEvent(String name, Bundle params) {
            // One entry per event, with fields joined by single spaces; an absent param prints as
            // "null". Tests therefore compare whole strings, such as the event name, the profile
            // link, 1.0 and an owner note.
            events.add(name + " " + params.getString("userId") + " " + params.getString("version") + " " + params.getString("additional"));
        }
    }

    @Before
    public void startStandIns() throws Exception {
        SeenEvents.events.clear();
        StubServer.start(new File("stubs/data/sample.json"));
        // Picasso takes its context from this provider; registering it under the authority the
        // manifest would give lets image loading work in tests.
        Robolectric.setupContentProvider(PicassoProvider.class, "ru.cylelin.vkstories.com.squareup.picasso");
    }

    /** What LoginActivity stores after signing in user 1. */
    static void signIn() {
        // commit writes synchronously, so an activity built right after reads the token, uid and
        // lastNotif.
        RuntimeEnvironment.getApplication().getSharedPreferences("main", Context.MODE_PRIVATE).edit()
                .putString("token", "token1").putString("uid", "1").putString("lastNotif", "0").commit();
    }

    /** Runs the main looper until the condition holds (answers of the stand-ins arrive there). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 300 rounds; each advances the main looper by 20 ms and sleeps 20 ms of real
        // time so worker threads and the server can answer, about six seconds in all.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so one that never held fails the test
        // with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** "dd.MM.yy" of a story date, as the archive labels its days. */
    static String label(long seconds) {
        // For 1700000000 seconds the millisecond value is 1700000000000, formatted to a two-digit
        // day, month and year.
        return new SimpleDateFormat("dd.MM.yy").format(new Date(seconds * 1000L));
    }

    /** Puts a story of the sample data into user 1's archive, as StoryViewFragment.addToArch does. */
    static void archive(String sid, String name) throws Exception {
        // The empty stypes, stexts and slinks parameters store the story with no stickers or
        // links; name is URL-encoded because it may hold spaces or Cyrillic.
        String url = "http://127.0.0.1:" + StubServer.ARCHIVE_PORT + "/addToArchive.php?v=2&token=token1&name="
                + URLEncoder.encode(name, StandardCharsets.UTF_8.toString()) + "&sid=" + sid + "&stypes=&stexts=&slinks=";
        try (InputStream in = new URL(url).openStream()) {
            // Reading the whole answer makes the call block until the server has stored the story.
            in.readAllBytes();
        }
    }

    /** StoryActivity with one extra, once its pager is filled. */
    static StoryActivity openStories(String key, String value) throws InterruptedException {
        return loaded(() -> Robolectric.buildActivity(StoryActivity.class, new Intent().putExtra(key, value)).setup().get());
    }

    /** The StoryActivity that start gives, once its pager is filled. */
    static StoryActivity loaded(Supplier<StoryActivity> start) throws InterruptedException {
        StoryActivity activity;
        // As on a device, the screen is laid out before VK's answer comes: the stand-in's lock
        // holds the answer until then.
        synchronized (StubServer.class) {
            activity = start.get();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The loader going away is the sign that the pager has its pages; waitUntil keeps the
        // looper running meanwhile.
        waitUntil(() -> activity.findViewById(R.id.story_act_loader).getVisibility() == View.GONE);
        return activity;
    }

    /** The view of the pager's page i (the pager keeps every page). */
    static View page(AppCompatActivity activity, int i) {
        // Relies on the fragment manager holding only the pager's pages, in page order.
        return activity.getSupportFragmentManager().getFragments().get(i).getView();
    }
}
