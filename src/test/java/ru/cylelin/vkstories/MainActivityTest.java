/*
 * Builds MainActivity against the sample data and checks both rows of tiles and the settings path.
 * Owner tiles and date tiles each lead to a screen with the extra that identifies them. The
 * autoplay setting changed through SettingsActivity carries over to a story screen opened
 * afterwards.
 */
package ru.cylelin.vkstories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

public class MainActivityTest extends AppTest {
    static String tileName(ViewGroup row, int i) {
        return ((TextView) row.getChildAt(i).findViewById(R.id.fragment_name)).getText().toString();
    }

    @Test
    public void ownerTilesOpenTheirStories() throws Exception {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup row = main.findViewById(R.id.owners_row);
        // The sample feed has three owners, two users and one group, and the tiles keep the feed's
        // order.
        waitUntil(() -> row.getChildCount() == 3);
        assertEquals("Анна Иванова", tileName(row, 0));
        assertEquals("Котики", tileName(row, 1));
        assertEquals("Борис Петров", tileName(row, 2));
        row.getChildAt(1).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(StoryActivity.class.getName(), next.getComponent().getClassName());
        // The group tile passes its negative owner id as a string.
        assertEquals("-42", next.getStringExtra("uid"));
    }

    @Test
    public void dateTilesOpenTheirDay() throws Exception {
        signIn();
        // Two stories from one day and one from the next give two date tiles, so the archive
        // groups stories by day.
        archive("1_10", "first");
        archive("1_11", "same day");
        archive("-42_20", "next day");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup row = main.findViewById(R.id.dates_row);
        waitUntil(() -> row.getChildCount() == 2);
        assertEquals(label(1700000000), tileName(row, 0));
        assertEquals(label(1700100000), tileName(row, 1));
        // The date tile opens its day from its avatar image.
        row.getChildAt(1).findViewById(R.id.fragment_ava).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ArchiveDateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(label(1700100000).replace(".", ""), next.getStringExtra("date"));
        main.findViewById(R.id.archive_all_btn).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("all", false));
    }

    @Test
    public void autoplaySettingKeepsVideoStill() throws Exception {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.settings);
        Intent settingsIntent = shadowOf(main).getNextStartedActivity();
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        CheckBoxPreference autoplay = (CheckBoxPreference) settings.findPreference("autoplay");
        // autoplay is on by default.
        assertTrue(autoplay.isChecked());
        autoplay.setChecked(false);
        StoryActivity story = openStories("uid", "1");
        ((ViewPager) story.findViewById(R.id.story_view)).setCurrentItem(1);
        ShadowVideoView video = shadowOf((VideoView) page(story, 1).findViewById(R.id.storyVideo));
        // With autoplay off, moving to the video page leaves the video unstarted.
        assertNotEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }
}
