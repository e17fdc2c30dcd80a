/*
 * Follows a story's answers button into RepliesActivity, which lists the replies to that story,
 * and checks that an unknown story ends in the API error toast.
 */
package ru.cylelin.vkstories;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RepliesActivityTest extends AppTest {
    @Test
    public void repliesNameTheirOwnersAndOpenTheirStory() throws Exception {
        StoryActivity story = openStories("uid", "1");
        page(story, 0).findViewById(R.id.answersBtn).performClick();
        Intent repliesIntent = shadowOf(story).getNextStartedActivity();
        RepliesActivity replies = Robolectric.buildActivity(RepliesActivity.class, repliesIntent).setup().get();
        ListView list = replies.findViewById(R.id.replies_list);
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        String story0 = replies.getString(R.string.story);
        // Each row is the word from R.string.story followed by the reply owner's name.
        assertEquals(story0 + " Борис Петров", ArchiveTest.rowName(list, 0));
        assertEquals(story0 + " Котики", ArchiveTest.rowName(list, 1));
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(replies).getNextStartedActivity();
        assertEquals(StoryActivity.class.getName(), open.getComponent().getClassName());
        // The reply opens by its sid, in owner_story form, with its own akey.
        assertEquals("2_31", open.getStringExtra("sid"));
        assertEquals("key31", open.getStringExtra("akey"));
    }

    @Test
    public void apiErrorShowsToast() throws Exception {
        RepliesActivity replies = Robolectric.buildActivity(RepliesActivity.class,
                new Intent().putExtra("oid", "1").putExtra("sid", "999").putExtra("akey", "x")).setup().get();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(replies.getString(R.string.api_err), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, replies.findViewById(R.id.replies_list).getVisibility());
    }
}
