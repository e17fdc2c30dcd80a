/*
 * Builds the home screen from two independent asynchronous loads started in onCreate. A VK stories
 * request fills the owners row, and an HTTP call to the archive server fills the dates row. Each
 * load adds all its tiles in one fragment transaction, so a parse error leaves that row empty
 * rather than half filled. The token saved under "main" at login authorizes the archive call.
 */
package ru.cylelin.vkstories;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen after login: a row of owners who have stories, a row of archive dates, a button for
 * the whole archive, and the settings menu.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The notification channel that DownloadTask posts to.
     */
    enum Channel {
        /**
         * Each constant carries its text in value and returns it from toString, so callers get the
         * channel id, name or description by string conversion.
         */
        ID("downloads"), NAME("Загрузки"), DESC("Ход и результат загрузки историй");

        private final String value;

        Channel(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.archive_all_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ArchiveDateActivity.class);
                intent.putExtra("all", true);
                startActivity(intent);
            }
        });
        getOwners();
        getArchiveDates();
    }

    /**
     * One tile per owner in the stories feed. A tile gets the owner's id (negative for a group),
     * name and photo.
     */
    void getOwners() {
        // extended=1 asks VK to send profiles and groups alongside the items, which the name
        // lookup below needs.
        VKRequest request = new VKRequest("stories.get", VKParameters.from("extended", "1"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse r) {
                try {
                    JSONObject response = r.json.getJSONObject("response");
                    JSONArray items = response.getJSONArray("items");
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    for (int i = 0; i < items.length(); i++) {
                        // Each item is an array of one owner's stories, and the owner id comes
                        // from its first story; an empty inner array throws, and then no tile is
                        // added at all.
                        int oid = items.getJSONArray(i).getJSONObject(0).getInt("owner_id");
                        // A negative id marks a group: for -42 the lookup goes to groups and
                        // matches the entry whose id is 42 through Math.abs.
                        JSONArray owners = response.getJSONArray(oid > 0 ? "profiles" : "groups");
                        JSONObject user = new JSONObject();
                        user.put("id", oid);
                        // If no entry matches, the tile gets only its id, with no name or photo
                        // keys.
                        for (int j = 0; j < owners.length(); j++) {
                            JSONObject owner = owners.getJSONObject(j);
                            if (owner.getInt("id") == Math.abs(oid)) {
                                user.put("name", oid > 0 ? owner.getString("first_name") + " " + owner.getString("last_name") : owner.getString("name"));
                                user.put("photo", owner.getString("photo_100"));
                            }
                        }
                        transaction.add(R.id.owners_row, StoryFragment.newInstance(user));
                    }
                    // Because the commit comes once after the loop, any JSONException above drops
                    // every owner tile.
                    transaction.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * One tile per archived day: [label, preview url, ddMMyy], from the archive server.
     */
    void getArchiveDates() {
        // Before login the token falls back to an empty string, and the request is still sent.
        String token = getSharedPreferences("main", MODE_PRIVATE).getString("token", "");
        Request request = new Request.Builder()
                .url(getString(R.string.sd_api_url) + "getArchiveDates.php?v=2&token=" + token)
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure only cancels the call; the dates row stays empty and the user
                // sees nothing.
                call.cancel();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on OkHttp's worker thread whatever the status code; only
                // parsing and fragment work move to the UI thread.
                final String body = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Each element is itself an array handed whole to StoryFragment; a
                            // body that is not a JSON array, such as an error page, ends in the
                            // catch below with no tiles.
                            JSONArray dates = new JSONArray(body);
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            for (int i = 0; i < dates.length(); i++) {
                                transaction.add(R.id.dates_row, StoryFragment.newInstance(dates.getJSONArray(i)));
                            }
                            transaction.commit();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        // Items other than settings fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
