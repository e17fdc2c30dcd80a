/*
 * Exercises StoryActivity on the sample stories. The title and subtitle follow the pager, the menu
 * shares or opens the current story, and media and buttons depend on each page's story. Stickers,
 * likes, replies and error dialogs lead where expected. Screens open through openStories, which
 * waits for the pager to fill, and viewed reads the URL of the next intent the screen starts.
 */
package ru.cylelin.vkstories;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.vk.sdk.api.VKError;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import stubs.StubServer;

public class StoryActivityTest extends AppTest {
    static String date(long seconds) {
        // Sixteen characters long, the form the subtitle shows for a story date; 1700003600 is one
        // hour after 1700000000.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(seconds * 1000L));
    }

    /** The URL that the activity's next started intent views (inside a chooser, if it is one). */
    static String viewed(StoryActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Chooser intents carry the real intent under EXTRA_INTENT; a plain view intent has none,
        // so the intent itself is used.
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // String.valueOf makes a missing data URI compare as "null" rather than throw.
        return String.valueOf((inner != null ? inner : intent).getData());
    }

    /** The latest dialog has the given title, and its OK button closes the screen. */
    private static void assertOkCloses(StoryActivity activity, int title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(title), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's posted work run before the finish check.
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ownerStoriesFollowThePager() throws Exception {
        StoryActivity activity = openStories("uid", "1");
        assertEquals(activity.getString(R.string.stories) + " Анна Иванова", activity.getSupportActionBar().getTitle());
        // The subtitle starts at the first page's story date.
        assertEquals(date(1700000000), activity.getSupportActionBar().getSubtitle());
        VideoView video = page(activity, 1).findViewById(R.id.storyVideo);
        ((ViewPager) activity.findViewById(R.id.story_view)).setCurrentItem(1);
        assertEquals(date(1700003600), activity.getSupportActionBar().getSubtitle());
        // Autoplay is on by default, so the video on the page brought into view starts.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        shadowOf(activity).clickMenuItem(R.id.share_btn);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text and the opened page are both the link of story 11 of owner 1, which is
        // on the second page.
        assertEquals("https://vk.com/story1_11", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.open_in);
        assertEquals("https://vk.com/story1_11", viewed(activity));
    }

    @Test
    public void pagesComeBackAfterRecreate() throws Exception {
        ActivityController<StoryActivity> controller = Robolectric.buildActivity(StoryActivity.class, new Intent().putExtra("uid", "1"));
        // The same controller is recreated, so the second StoryActivity must restore its pages;
        // reaching page 1 shows the second story's date again.
        loaded(() -> controller.setup().get());
        StoryActivity again = loaded(() -> controller.recreate().get());
        ((ViewPager) again.findViewById(R.id.story_view)).setCurrentItem(1);
        assertEquals(date(1700003600), again.getSupportActionBar().getSubtitle());
    }

    @Test
    public void deletedStoryOrNoStoriesCloses() throws Exception {
        // Opens by sid and akey; story 1_12 is not available, so a private-story dialog appears.
        StoryActivity activity = Robolectric.buildActivity(StoryActivity.class,
                new Intent().putExtra("sid", "1_12").putExtra("akey", "key12")).setup().get();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertOkCloses(activity, R.string.private_story);
        // Owner 3 has no stories, so the screen finishes with no dialog to confirm.
        StoryActivity none = Robolectric.buildActivity(StoryActivity.class, new Intent().putExtra("uid", "3")).setup().get();
        waitUntil(none::isFinishing);
    }

    @Test
    public void openAuthorLinksUserOrGroup() throws Exception {
        // Holding the lock keeps VK's answer back, so the author item does nothing before the
        // stories have loaded.
        synchronized (StubServer.class) {
            StoryActivity loading = Robolectric.buildActivity(StoryActivity.class, new Intent().putExtra("uid", "1")).setup().get();
            shadowOf(loading).clickMenuItem(R.id.open_author);
            assertNull(shadowOf(loading).getNextStartedActivity());
        }
        StoryActivity user = openStories("uid", "1");
        shadowOf(user).clickMenuItem(R.id.open_author);
        assertEquals("https://vk.com/id1", viewed(user));
        StoryActivity group = openStories("uid", "-42");
        shadowOf(group).clickMenuItem(R.id.open_author);
        // A negative id leads to the group's page, a positive one to the user's profile.
        assertEquals("https://vk.com/club42", viewed(group));
    }

    @Test
    public void livePagesShowTheirMediaAndButtons() throws Exception {
        StoryActivity activity = openStories("uid", "1");
        View photo = page(activity, 0);
        ImageView image = photo.findViewById(R.id.storyImage);
        waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(360, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        Button action = photo.findViewById(R.id.actionBtn);
        assertTrue(action.isShown());
        assertEquals("Подробнее", action.getText().toString());
        action.performClick();
        // The photo story's action button opens its link, here the page of group 42.
        assertEquals("https://vk.com/club42", viewed(activity));
        assertTrue(photo.findViewById(R.id.answersBtn).isShown());
        // This story is not a reply, so its parent button is gone.
        assertEquals(View.GONE, photo.findViewById(R.id.parentBtn).getVisibility());
        View video = page(activity, 1);
        // The video plays straight from the server's URL.
        assertEquals("http://127.0.0.1:18080/video.mp4", shadowOf((VideoView) video.findViewById(R.id.storyVideo)).getVideoURIString());
        // The answers and action buttons are hidden on the video page.
        assertEquals(View.GONE, video.findViewById(R.id.answersBtn).getVisibility());
        assertEquals(View.GONE, video.findViewById(R.id.actionBtn).getVisibility());
    }

    @Test
    public void replyOpensParentAndPrivateStoryCloses() throws Exception {
        // User 2's first page is a reply; its parent button starts a new StoryActivity for story
        // 1_10, and this screen also shows an error dialog whose OK closes it.
        StoryActivity activity = openStories("uid", "2");
        page(activity, 0).findViewById(R.id.parentBtn).performClick();
        assertEquals("1_10", shadowOf(activity).getNextStartedActivity().getStringExtra("sid"));
        assertOkCloses(activity, R.string.error);
    }

    @Test
    public void eachStickerRowOpensItsOwnTarget() throws Exception {
        StoryActivity activity = openStories("uid", "1");
        page(activity, 0).findViewById(R.id.stickersBtn).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The first story has three sticker rows, each opening its own target.
        assertEquals(3, dialog.getItems().length);
        dialog.clickOnItem(0);
        assertEquals("https://vk.com/id1", viewed(activity));
        dialog.clickOnItem(1);
        // The dialog stays usable after a click, so rows 1 and 2 can be clicked in turn.
        assertEquals("https://vk.com/id2", viewed(activity));
        dialog.clickOnItem(2);
        assertEquals("https://vk.com/search?c[section]=statuses&c[q]=%23%D0%BA%D0%BE%D1%82%D0%B8%D0%BA%D0%B8", viewed(activity));
    }

    @Test
    public void stickerRowsLookUpPlaceAndPack() throws Exception {
        StoryActivity activity = openStories("uid", "-42");
        page(activity, 0).findViewById(R.id.stickersBtn).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Place and pack names come from lookups and are shown in brackets after the sticker type.
        assertEquals(activity.getString(R.string.sticker_place) + " (Парк Горького)", dialog.getItems()[0].toString());
        assertEquals(activity.getString(R.string.sticker_sticker) + " (Котики)", dialog.getItems()[1].toString());
        dialog.clickOnItem(0);
        assertEquals("https://vk.com/feed?w=place7", viewed(activity));
        dialog.clickOnItem(1);
        assertEquals("https://vk.com/stickers/cats", viewed(activity));
        dialog.clickOnItem(2);
        // A question sticker has nothing to open and shows a toast instead.
        assertEquals(activity.getString(R.string.question_about), ShadowToast.getTextOfLatestToast());
        // Place 8 and pack 6 are unknown to VK: their rows still come, and the next row opens its own.
        assertEquals(6, dialog.getItems().length);
        dialog.clickOnItem(5);
        assertEquals("https://vk.com/id2", viewed(activity));
    }

    @Test
    public void likeRaisesCountOrIsDenied() throws Exception {
        StoryActivity activity = openStories("uid", "1");
        TextView likable = page(activity, 0).findViewById(R.id.likeCount);
        // The first page starts at 3 likes, and the count goes up only after the server confirms
        // the like.
        assertEquals("3", likable.getText().toString());
        page(activity, 0).findViewById(R.id.likesLayout).performClick();
        waitUntil(() -> likable.getText().toString().equals("4"));
        TextView denied = page(activity, 1).findViewById(R.id.likeCount);
        page(activity, 1).findViewById(R.id.likesLayout).performClick();
        // The server denies liking the second page, so its count stays at 5 and a toast appears.
        waitUntil(() -> activity.getString(R.string.access_denied).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("5", denied.getText().toString());
        // From here VK requests fail at the HTTP level; the toast appends that error code, and the
        // first page keeps its 4.
        StubServer.vkUnreachable = true;
        page(activity, 0).findViewById(R.id.likesLayout).performClick();
        waitUntil(() -> (activity.getString(R.string.api_err) + VKError.VK_REQUEST_HTTP_FAILED).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("4", likable.getText().toString());
    }
}
