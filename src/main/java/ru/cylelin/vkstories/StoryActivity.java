/*
 * Shows stories in a swipeable pager, in one of three modes chosen by intent extras. With "uid" it
 * loads all of an owner's stories through stories.get. With "sid" and "akey" it loads one story
 * through stories.getById. With "archive" it shows a single story passed as a JSON string, without
 * any request. Creating the adapter sizes storyFragments, and page selection then starts or pauses
 * video and updates the subtitle, curSid and oid, which the share, open and author menu items
 * read. An interstitial ad is requested on every start and shown once it loads. downloadStory is a
 * static helper that starts a DownloadTask only when storage write permission is held.
 */
package ru.cylelin.vkstories;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoryActivity extends AppCompatActivity {
    /**
     * Set to this in onCreate and passed to each page fragment; the request callbacks use it to
     * close the screen.
     */
    private Activity activity;
    /**
     * Indexed by page position; the adapter replaces it, and instantiateItem fills its slots.
     */
    private StoryViewFragment[] storyFragments;
    private SharedPreferences settings;
    /**
     * Set during onCreate in archive mode; onCreateOptionsMenu reads it to hide the share menu.
     */
    private boolean isArchive = false;
    /**
     * Null until the first page is read from the response. The share and open items append it to
     * the story address.
     */
    private String curSid = null;
    /**
     * Owner id of the selected page as a string, null until the stories load. Its sign picks a
     * user or group page in the author menu item.
     */
    private String oid = null;
    private InterstitialAd ad;
    /**
     * Default ad unit, replaced for one stored uid below.
     */
    private String firstAdId = "ca-app-pub-0000000000000000/0000000000";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setContentView(R.layout.activity_story);
        getSupportActionBar().setTitle(getString(R.string.stories)+" ...");
        final SharedPreferences storage = getSharedPreferences("main", MODE_PRIVATE);
        String uid = storage.getString("uid", "");
        // This account gets the test ad unit
        if(uid.equals("100000001")) {
            firstAdId = "ca-app-pub-3940256099942544/1033173712";
        }
        // The ad is requested before the listener is attached. Once it loads, it is shown at once
        // over the story screen.
        ad = new InterstitialAd(this);
        ad.setAdUnitId(firstAdId);
        ad.loadAd(new AdRequest.Builder().build());
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                ad.show();
                Log.d("KAL", "loaded");
            }
        });

        activity = this;
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        VKParameters parameters = null;
        String method = null;
        // "uid" takes precedence when both extras are present. In sid mode, the stories parameter
        // joins the story reference and the access key with "_".
        if(getIntent().hasExtra("uid")) {
            parameters = VKParameters.from("extended", "1", "owner_id", getIntent().getStringExtra("uid"), "name_case", "gen");
            method = "stories.get";
        }
        else if(getIntent().hasExtra("sid")) {
            parameters = VKParameters.from("extended", "1","stories", getIntent().getStringExtra("sid")+"_"+getIntent().getStringExtra("akey"), "name_case", "gen");
            method = "stories.getById";
        }
        // With neither extra, the archive branch runs. With no archive extra either, nothing loads
        // and the loader stays.
        if(getIntent().hasExtra("uid") || getIntent().hasExtra("sid")) {
            VKRequest request = new VKRequest(method, parameters);
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse r) {
                    try {
                        JSONArray jsonArray = null;
                        if(getIntent().hasExtra("uid")) {
                            // stories.get returns one array of stories per owner, and only the
                            // first owner's array is shown.
                            jsonArray = r.json.getJSONObject("response").getJSONArray("items");
                            jsonArray = (JSONArray) jsonArray.get(0);
                        }
                        else if(getIntent().hasExtra("sid")) {
                            jsonArray = r.json.getJSONObject("response").getJSONArray("items");
                            // A first item marked is_deleted gets a non-cancelable dialog whose OK
                            // closes the activity. The return skips building the pager, so the
                            // loader stays under the dialog.
                            if(((JSONObject) jsonArray.get(0)).has("is_deleted")) {
                                AlertDialog.Builder ad = new AlertDialog.Builder(StoryActivity.this);
                                ad.setTitle(R.string.private_story);
                                ad.setMessage(R.string.private_story_msg);
                                ad.setCancelable(false);
                                ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                                ad.show();
                                return;
                            }
                        }
                        String user = "";
                        // The owner's sign picks the lookup table. For groups the absolute value
                        // is passed as a string, so "-42" becomes findGroup(groups, "42"). An
                        // owner of zero goes to the group branch as "0".
                        int oid = Integer.parseInt(((JSONObject) jsonArray.get(0)).getString("owner_id"));
                        if(oid > 0) {
                             user = findUser(r.json.getJSONObject("response").getJSONArray("profiles"), ((JSONObject) jsonArray.get(0)).getString("owner_id"));
                        }
                        else {
                            user = findGroup(r.json.getJSONObject("response").getJSONArray("groups"), Integer.toString(Integer.parseInt(((JSONObject) jsonArray.get(0)).getString("owner_id")) * -1));
                        }
                        getSupportActionBar().setTitle(StoryActivity.this.getString(R.string.stories)+" "+user);
                        ViewPager pager = findViewById(R.id.story_view);
                        StoryViewFragmentAdapter adapter = new StoryViewFragmentAdapter(getSupportFragmentManager(), jsonArray, false);
                        // A page limit equal to the page count keeps every page alive around any
                        // selection. This lets instantiateItem fill the storyFragments slots that
                        // the next lines and the page listener read.
                        pager.setOffscreenPageLimit(adapter.getCount());
                        pager.setAdapter(adapter);
                        // Autoplay is on unless the "autoplay" setting says otherwise.
                        if(settings.getBoolean("autoplay", true)) {
                            storyFragments[0].startVideo();
                        }
                        // The first page is the initial selection, so its date, sid and owner seed
                        // the subtitle and the menu fields.
                        getSupportActionBar().setSubtitle(storyFragments[0].date);
                        curSid = storyFragments[0].sid;
                        StoryActivity.this.oid = storyFragments[0].owner;
                        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                            }

                            @Override
                            public void onPageSelected(int position) {
                                // The selected page plays if autoplay is on, and every other page
                                // is paused. With autoplay off, the selected page is paused too.
                                // The subtitle and the menu fields get the selected page's values
                                // on each pass.
                                for(int i = 0; i < storyFragments.length; i++) {
                                    if(i == position && settings.getBoolean("autoplay", true)) {
                                        storyFragments[i].startVideo();
                                    }
                                    else {
                                        storyFragments[i].pauseVideo();
                                    }
                                    getSupportActionBar().setSubtitle(storyFragments[position].date);
                                    curSid = storyFragments[position].sid;
                                    StoryActivity.this.oid = storyFragments[position].owner;
                                }
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {

                            }
                        });
                        findViewById(R.id.story_act_loader).setVisibility(View.GONE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // No story to show, e.g. the owner has none: closed as on an API error.
                        activity.finish();
                    }
                }
                @Override
                public void onError(VKError error) {
                    // Any request error closes the screen with no message.
                    activity.finish();
                }
            });
        }
        else {
            // The archived story is a single JSON object. It is wrapped in a one-element array so
            // the same adapter can show it, and its "name" and "date" fill the title and subtitle.
            // No page listener or autoplay is set up here, and malformed JSON leaves the loader
            // visible.
            if(getIntent().hasExtra("archive")) {
                isArchive = true;
                try {
                    JSONArray jsonArray = new JSONArray();
                    JSONObject json = new JSONObject(getIntent().getStringExtra("archive"));
                    jsonArray.put(json);
                    getSupportActionBar().setTitle(json.getString("name"));
                    getSupportActionBar().setSubtitle(json.getString("date"));
                    ((ViewPager) findViewById(R.id.story_view)).setAdapter(new StoryViewFragmentAdapter(getSupportFragmentManager(), jsonArray, true));
                    findViewById(R.id.story_act_loader).setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Scans the profiles linearly for an exact string id and returns "first last" for the first
     * match, or null. An entry that fails to parse is logged and skipped.
     */
    private String findUser(JSONArray array, String id) {
        for(int i = 0; i < array.length(); i++) {
            try {
                if(((JSONObject) array.get(i)).getString("id").equals(id)) {
                    return ((JSONObject) array.get(i)).getString("first_name")+" "+((JSONObject) array.get(i)).getString("last_name");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same scan as findUser, returning the group's "name" for the first matching id, or null.
     */
    private String findGroup(JSONArray array, String id) {
        for(int i = 0; i < array.length(); i++) {
            try {
                if(((JSONObject) array.get(i)).getString("id").equals(id)) {
                    return ((JSONObject) array.get(i)).getString("name");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Archive mode gets no menu items. Returning true still lets the (empty) menu show.
        if(!isArchive) {
            getMenuInflater().inflate(R.menu.share_menu, menu);
        }
        return true;
    }

    /**
     * Creating the adapter replaces storyFragments with an empty array of its size, and
     * instantiateItem fills a slot as each page is created or reused.
     */
    private class StoryViewFragmentAdapter extends FragmentPagerAdapter {
        private JSONArray stories;
        private boolean archive = false;

        /**
         * this.stories must be set before getCount is called, because getCount sizes the new
         * storyFragments array from it.
         */
        public StoryViewFragmentAdapter(FragmentManager fm, JSONArray stories, boolean isArchive) {
            super(fm);
            this.stories = stories;
            storyFragments = new StoryViewFragment[getCount()];
            archive = isArchive;
        }

        @Override
        public Fragment getItem(int i) {
            try {
                return StoryViewFragment.newInstance((JSONObject) stories.get(i), activity, archive);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * After the system recreates the activity, the pager reuses the pages it kept and calls
         * getItem only for new ones.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int i) {
            storyFragments[i] = (StoryViewFragment) super.instantiateItem(container, i);
            return storyFragments[i];
        }

        @Override
        public int getCount() {
            return stories.length();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Shares the story address as plain text through a chooser.
            case R.id.share_btn:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "https://vk.com/story"+curSid);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
                return true;
            // Opens the story address through a chooser of apps that can view it.
            case R.id.open_in:
                Intent chooserIntent = Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/story"+curSid)), getString(R.string.open_in));
                startActivity(chooserIntent);
                return true;
            case R.id.open_author:
                String userId = "";
                // oid is the selected page's owner, and nothing opens before the stories load. A
                // positive id opens a user page and a negative one the group with the absolute
                // value; zero leaves the path empty.
                if(oid == null) return true;
                // An owner "7" opens "id7", and "-42" opens "club42".
                int ownerId = Integer.parseInt(oid);
                if(ownerId > 0) {
                    userId = "id"+oid;
                }
                else if(ownerId < 0) {
                    userId = "club"+Integer.toString(ownerId * -1);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/"+userId));
                startActivity(intent);
                return true;
            case android.R.id.home:
                finish();
                return true;
            // Unknown items are reported as handled with no action.
            default:
                return  true;
        }
    }

    /**
     * Without storage write permission, this shows a toast, asks for the permission with request
     * code 0 and returns without downloading. With the permission, it hands the URL to a new
     * DownloadTask bound to the given activity.
     */
    public static void downloadStory(Activity activity, String url) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(activity, R.string.perm_err, Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
            return;
        }
        new DownloadTask(activity).execute(url);
    }
}
