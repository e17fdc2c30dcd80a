/*
 * Shows the stories archived for one date, or for all dates, as a tappable list. onCreate reads
 * the "date" and "all" extras, sets the title and calls getArch, which only queues an HTTP request
 * carrying the token that LoginActivity saved. OkHttp answers on a background thread, so the body
 * is read there and then parsed on the UI thread into preview URLs and names for StoryListAdapter.
 * Tapping a row hands that row's JSON object to StoryActivity. The loader is swapped for the list
 * only after a successful parse, and a network failure shows a toast instead.
 */
package ru.cylelin.vkstories;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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
 * View all archive stories on specific date
 */
public class ArchiveDateActivity extends AppCompatActivity {

    /**
     * Activity initialization
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
          Enable back button
         */
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setContentView(R.layout.activity_archive_date);
        String stringExtra = getIntent().getStringExtra("date");
        boolean all = getIntent().getBooleanExtra("all", false);
        // When all is false, the date extra must be non-null and at least four characters long; it
        // is cut at positions 2 and 4, so "abcdef" becomes the title "ab.cd.ef". When all is true,
        // the title is just "..".
        setTitle((!all ? stringExtra.substring(0,2) : "") + "." + (!all ? stringExtra.substring(2,4) : "") + "."+ (!all ? stringExtra.substring(4) : ""));
        final ListView lv = findViewById(R.id.archive_date_lv);

        /*
          Get archives by selected date
         */

        try {
            // getArch only builds and enqueues the request, so the list is filled later from the
            // callback rather than by the time this returns.
            getArch(lv, all);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get archive
     */
    void getArch(final ListView list, boolean all) throws IOException {
        // Same "main" preferences file and "token" key that LoginActivity writes; an empty string
        // is sent if no login has happened.
        SharedPreferences sPref = getSharedPreferences("main", MODE_PRIVATE);
        String token = sPref.getString("token", "");
        OkHttpClient client = new OkHttpClient();
        String sAll;
        // The boolean is sent to the server as "1" or "0".
        if(all){
            sAll = "1";
        }else{
            sAll = "0";
        }
        Request request = new Request.Builder()
                .url(getString(R.string.sd_api_url) + "getArchiveByDate.php?" +
                        "v=2&" +
                        "token=" + token + "&" +
                        "all=" + sAll + "&" +
                        "date=" + getIntent().getStringExtra("date"))
                .build();
        // enqueue runs both callbacks on an OkHttp worker thread, which is why every view and
        // toast change below goes through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                ArchiveDateActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ArchiveDateActivity.this, R.string.error, Toast.LENGTH_LONG).show();
                    }
                });
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read here, off the UI thread.
                final String body = response.body().string();
                ArchiveDateActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                                // The body must be a JSON array of objects that each have
                                // "preview" and "name". Any other shape throws JSONException,
                                // which is only logged, so the loader stays visible and the list
                                // stays empty.
                                final JSONArray ar = new JSONArray(body);
                                // Both arrays are index-aligned with ar, so a list position maps
                                // straight back to the same element of ar in the click listener.
                                String[] urls = new String[ar.length()];
                                String[] names = new String[ar.length()];
                                for(int i = 0; i < ar.length(); i++){
                                    JSONObject newJSON = (JSONObject)ar.get(i);
                                    urls[i] = newJSON.getString("preview");
                                    names[i] = newJSON.getString("name");
                                }
                                final StoryListAdapter storyListAdapter = new StoryListAdapter(getApplicationContext(), urls, names);
                                list.setAdapter(storyListAdapter);
                                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        try {
                                            Intent storyIntent = new Intent(ArchiveDateActivity.this, StoryActivity.class);
                                            // The whole archive object is passed on as a JSON
                                            // string, not only the fields that are shown in the
                                            // list.
                                            storyIntent.putExtra("archive", ((JSONObject)ar.get(position)).toString());
                                            startActivity(storyIntent);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                // The visibility swap sits inside the try, so it happens only once
                                // parsing and adapter setup have succeeded.
                                findViewById(R.id.archive_date_lv).setVisibility(View.VISIBLE);
                                findViewById(R.id.archive_loader).setVisibility(View.GONE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Back button event
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Only the home (up) button finishes the activity; every other item is also reported as
        // handled.
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return true;
    }
}
