/*
 * Fetches the replies to one story, whose owner id, story id and access key come in as "oid",
 * "sid" and "akey" extras, and lists each reply as a row with a preview image and an author label.
 * The response's items, profiles and groups arrays are walked once to fill five parallel arrays
 * indexed by reply position. The row arrays feed StoryListAdapter, and the id arrays feed the
 * click handler, which opens StoryActivity for the tapped reply. The loader is swapped for the
 * list only when the whole response parses.
 */
package ru.cylelin.vkstories;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RepliesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setContentView(R.layout.activity_replies);
        setTitle(R.string.answers);
        //get replies
        VKRequest request = new VKRequest("stories.getReplies", VKParameters.from("owner_id", getIntent().getStringExtra("oid"), "story_id", getIntent().getStringExtra("sid"), "access_key", getIntent().getStringExtra("akey"), "extended", "1", "name_case", "gen"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse r){
                try {
                    // Each entry in items is itself an array, and its first element is the reply
                    // story (see the loop below); profiles and groups hold the authors that the
                    // owner ids refer to.
                    JSONArray jArray = r.json.getJSONObject("response").getJSONArray("items");
                    JSONArray profiles = r.json.getJSONObject("response").getJSONArray("profiles");
                    JSONArray groups = r.json.getJSONObject("response").getJSONArray("groups");
                    ListView lview = findViewById(R.id.replies_list);
                    // All five arrays share one index, the reply's position in items and in the
                    // list, so a row's position in the click handler points at that reply's ids.
                    String[] names = new String[jArray.length()];
                    String[] previews = new String[jArray.length()];
                    String[] curSid = new String[jArray.length()];
                    String[] curOid = new String[jArray.length()];
                    String[] curAkey = new String[jArray.length()];

                    // The listener captures the id arrays before they are filled, but the loop
                    // below fills them before the adapter is set, so no row can be tapped while a
                    // slot is empty. With owner -5 and story 12, the "sid" extra is "-5_12", which
                    // StoryActivity joins with "akey" for stories.getById.
                    lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent intent = new Intent(RepliesActivity.this, StoryActivity.class);
                            Log.d("KAL", curSid[position]+" "+curOid[position]);
                            intent.putExtra("sid", curOid[position]+"_"+curSid[position]);
                            intent.putExtra("akey", curAkey[position]);
                            startActivity(intent);
                        }
                    });

                    Log.e("KAL", Integer.toString(jArray.length()));
                    for(int i = 0; i < jArray.length(); i++) {
                        JSONObject story = (JSONObject) ((JSONArray) jArray.get(i)).get(0);
                        String user = "";
                        int oid = Integer.parseInt(story.getString("owner_id"));
                        curSid[i] = story.getString("id");
                        curOid[i] = story.getString("owner_id");
                        curAkey[i] = story.getString("access_key");
                        // A positive owner id is a user and is matched against profiles; a
                        // negative one is a group and is matched by its absolute value, so -42
                        // finds group 42. An owner of zero, or one with no match, leaves the label
                        // empty. The scan does not stop at a match, so the last match wins.
                        if(oid > 0) {
                            for (int j = 0; j < profiles.length(); j++) {
                                if (Integer.parseInt(((JSONObject) profiles.get(j)).getString("id")) == oid) {
                                    user = ((JSONObject) profiles.get(j)).getString("first_name")+" "+((JSONObject) profiles.get(j)).getString("last_name");
                                }
                            }
                        }
                        else if(oid < 0) {
                            for (int j = 0; j < groups.length(); j++) {
                                if (Integer.parseInt(((JSONObject) groups.get(j)).getString("id")) == (oid * -1)) {
                                    user = ((JSONObject) groups.get(j)).getString("name");
                                }
                            }
                        }
                        names[i] = getString(R.string.story)+" "+user;
                        // Photo replies take the third entry of sizes and video replies the first
                        // entry of image. Any other type leaves that preview slot null.
                        if(story.getString("type").equals("photo")) {
                            previews[i] = ((JSONObject) story.getJSONObject("photo").getJSONArray("sizes").get(2)).getString("url");
                        }
                        else if(story.getString("type").equals("video")) {
                            previews[i] = ((JSONObject) story.getJSONObject("video").getJSONArray("image").get(0)).getString("url");
                        }
                    }
                    // The previews array is the adapter's backing array, so the row count is the
                    // number of replies.
                    StoryListAdapter adapter = new StoryListAdapter(getApplicationContext(), previews, names);
                    lview.setAdapter(adapter);
                    findViewById(R.id.replies_list).setVisibility(View.VISIBLE);
                    findViewById(R.id.replies_loader).setVisibility(View.GONE);
                }
                catch (JSONException e) {
                    Log.d("KAL", "ww");
                    e.printStackTrace();
                }
                }
            @Override
            public void onError(VKError error) {
                Log.e("KAL", Integer.toString(error.errorCode));
                Toast.makeText(getApplicationContext(), R.string.api_err, Toast.LENGTH_LONG).show();
                }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity; every other item is reported as handled without doing
        // anything.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return  true;
        }
    }
}
