/*
 * Archives a story from a live story page, then checks the archive from several sides. These are
 * the per-day and full lists in ArchiveDateActivity, the archived story reopened from a list row
 * with its stored link and stickers, downloading its file, and removing it. Every test starts with
 * archiveFromStoryPage, so each relies on the sample user's first story being archived under the
 * name the dialog proposes.
 */
package ru.cylelin.vkstories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ArchiveTest extends AppTest {
    /** Archives Anna's first story (a link and three stickers) from its archive button. */
    private static String archiveFromStoryPage() throws Exception {
        signIn();
        StoryActivity story = openStories("uid", "1");
        String[] name = new String[1];
        // The archive dialog's name field stays empty until the story has loaded. So the button is
        // pressed again each round, and an empty dialog is dismissed before the next try; the loop
        // ends holding the proposed name.
        waitUntil(() -> {
            page(story, 0).findViewById(R.id.archiveBtn).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            name[0] = ((EditText) dialog.findViewById(R.id.archiveName)).getText().toString();
            if (name[0].isEmpty()) {
                dialog.dismiss();
            }
            return !name[0].isEmpty();
        });
        // Confirming the latest dialog sends the archive request; the success toast below is the
        // only sign that it finished.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Сохранено в архив".equals(ShadowToast.getTextOfLatestToast()));
        return name[0];
    }

    /** ArchiveDateActivity once its list is shown. */
    private static ListView archiveList(Intent intent) throws Exception {
        ArchiveDateActivity activity = Robolectric.buildActivity(ArchiveDateActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.archive_date_lv);
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        return list;
    }

    static String rowName(ListView list, int i) {
        // getView with a null convertView inflates a fresh row, so the name can be read without
        // the list being laid out.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.storyName)).getText().toString();
    }

    /** The archived story that the list's first row opens. */
    private static StoryActivity openFirstRow(ListView list) {
        // Passing a null view, position 0 and id 0 still reaches the item click listener.
        list.performItemClick(null, 0, 0);
        // The list's context is the ArchiveDateActivity that owns it, and its next started intent
        // is the one that opens the story.
        Intent open = shadowOf((ArchiveDateActivity) list.getContext()).getNextStartedActivity();
        return Robolectric.buildActivity(StoryActivity.class, open).setup().get();
    }

    @Test
    public void archivedStoryIsListedByItsDayAndInAll() throws Exception {
        String name = archiveFromStoryPage();
        // The proposed name is the owner's name followed by the story's date, as
        // StoryActivityTest.date formats it.
        assertEquals("Анна Иванова " + StoryActivityTest.date(1700000000), name);
        assertTrue(AppTest.SeenEvents.events.contains("addToArchive https://vk.com/id1 1.0 owner: https://vk.com/id1"));
        // The date extra is the day label without dots, so "dd.MM.yy" becomes six digits in ddMMyy
        // order.
        ListView byDay = archiveList(new Intent().putExtra("date", label(1700000000).replace(".", "")));
        assertEquals(1, byDay.getAdapter().getCount());
        assertEquals(name, rowName(byDay, 0));
        // A day 100000 seconds later holds nothing from this archive.
        assertEquals(0, archiveList(new Intent().putExtra("date", label(1700100000).replace(".", ""))).getAdapter().getCount());
        ListView all = archiveList(new Intent().putExtra("all", true));
        assertEquals(name, rowName(all, 0));
    }

    @Test
    public void archivedStoryShowsStoredLinkAndStickers() throws Exception {
        String name = archiveFromStoryPage();
        StoryActivity story = openFirstRow(archiveList(new Intent().putExtra("all", true)));
        assertEquals(name, story.getSupportActionBar().getTitle());
        // The last 16 characters are the date part, since "dd.MM.yyyy HH:mm" is 2+1+2+1+4+1+2+1+2
        // = 16 characters long.
        assertEquals(name.substring(name.length() - 16), story.getSupportActionBar().getSubtitle());
        MenuBuilder menu = new MenuBuilder(story);
        story.onCreateOptionsMenu(menu);
        // An archived story builds an empty options menu.
        assertEquals(0, menu.size());
        View page = page(story, 0);
        assertEquals("Подробнее", ((TextView) page.findViewById(R.id.actionBtn)).getText().toString());
        page.findViewById(R.id.stickersBtn).performClick();
        ShadowAlertDialog stickers = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(story.getString(R.string.sticker_mention) + " (Борис)", stickers.getItems()[1].toString());
        assertEquals(story.getString(R.string.sticker_hashtag) + " (#котики)", stickers.getItems()[2].toString());
        stickers.clickOnItem(1);
        // Picking the mention row opens the profile of the mentioned user, user 2.
        assertEquals("https://vk.com/id2", StoryActivityTest.viewed(story));
    }

    @Test
    public void archivedStoryDownloadsItsFile() throws Exception {
        archiveFromStoryPage();
        StoryActivity story = openFirstRow(archiveList(new Intent().putExtra("all", true)));
        // Without this grant the download button only asks for permission and saves nothing, as
        // DownloadTest shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page(story, 0).findViewById(R.id.downloadBtn).performClick();
        // No savedir preference is set in this test, and the file is expected under
        // StoriesDownloader on external storage.
        File saved = new File(Environment.getExternalStorageDirectory(), "StoriesDownloader/photo.png");
        waitUntil(saved::isFile);
        // The event names the file's URL, with its size parameter, rather than an owner.
        assertTrue(AppTest.SeenEvents.events.contains("archiveDownload https://vk.com/id1 1.0 http://127.0.0.1:18080/photo.png?size=x"));
    }

    @Test
    public void removeClosesOnlyWhenServerRemoved() throws Exception {
        archiveFromStoryPage();
        ListView all = archiveList(new Intent().putExtra("all", true));
        // Two screens open the same archived row, so the second removal asks the server for a
        // story that is already gone.
        StoryActivity first = openFirstRow(all);
        StoryActivity again = openFirstRow(all);
        for (StoryActivity story : List.of(first, again)) {
            // Clearing toasts lets each round wait for its own toast rather than the previous one.
            ShadowToast.reset();
            page(story, 0).findViewById(R.id.archiveBtn).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil(() -> ShadowToast.getLatestToast() != null);
        }
        // Only the screen whose removal the server accepted closes; the other shows the not-found
        // toast and stays open.
        assertTrue(first.isFinishing());
        assertEquals("Не найдено", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
        assertEquals(0, archiveList(new Intent().putExtra("all", true)).getAdapter().getCount());
    }
}
