/*
 * Covers the download path of StoryActivity. With a savedir preference and storage permission, the
 * file is copied into that folder and a notification reports the result. Without permission, only
 * a permission request and a toast appear. Each test gets its own folder under the app's files
 * directory through the instance fields.
 */
package ru.cylelin.vkstories;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final File dir = new File(app.getFilesDir(), "saved");

    private StoryActivity grantedStories() throws Exception {
        signIn();
        // savedir is stored with a trailing slash, and the saved file is then expected directly
        // inside dir.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("savedir", dir.getPath() + "/").commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return openStories("uid", "1");
    }

    @Test
    public void downloadButtonSavesUnderSavedirAndNotifies() throws Exception {
        StoryActivity activity = grantedStories();
        page(activity, 0).findViewById(R.id.downloadBtn).performClick();
        // Notification id 2 carries the outcome, finished or error, so its appearance marks the
        // end of the download.
        waitUntil(() -> shadowOf(notifications).getNotification(2) != null);
        // The saved bytes must equal the sample photo that the server serves.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/photo.png").toPath()), Files.readAllBytes(new File(dir, "photo.png").toPath()));
        Notification done = shadowOf(notifications).getNotification(2);
        assertEquals(app.getString(R.string.notify_finish_title), shadowOf(done).getContentTitle());
        // Tapping the finished notification opens the saved file through the app's file provider,
        // with the image's MIME type.
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals("ru.cylelin.vkstories.provider", open.getData().getAuthority());
        assertEquals("image/png", open.getType());
        // Exactly one event is logged, the download itself, and none for opening the screen.
        assertEquals(List.of("download https://vk.com/id1 1.0 owner: https://vk.com/id1"), AppTest.SeenEvents.events);
    }

    @Test
    public void serverErrorGivesErrorNotification() throws Exception {
        StoryActivity activity = grantedStories();
        // The server has no such file, so the download fails with an error response.
        StoryActivity.downloadStory(activity, "http://127.0.0.1:18080/missing.mp4?size=720");
        waitUntil(() -> shadowOf(notifications).getNotification(2) != null);
        assertEquals(app.getString(R.string.notify_error_title), shadowOf(shadowOf(notifications).getNotification(2)).getContentTitle());
        assertEquals(app.getString(R.string.api_err), ShadowToast.getTextOfLatestToast());
        // The error notification has no content intent, so tapping it opens nothing.
        assertNull(shadowOf(notifications).getNotification(2).contentIntent);
    }

    @Test
    public void withoutPermissionAsksAndDownloadsNothing() throws Exception {
        // There is no signIn and no grant here, so the click should only ask for the storage
        // permission.
        StoryActivity activity = openStories("uid", "1");
        page(activity, 0).findViewById(R.id.downloadBtn).performClick();
        // Idling runs the toast posted by the click.
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.perm_err), ShadowToast.getTextOfLatestToast());
        assertTrue(List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
