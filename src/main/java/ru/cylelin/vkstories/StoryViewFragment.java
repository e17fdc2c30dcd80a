/*
 * Shows one story full screen. The story is either a live one in VK API JSON or an archived copy
 * in the app's own flat JSON, and which one depends on the argument key that newInstance writes.
 * onCreate parses that argument into story and, for live stories, derives date, sid and owner.
 * onViewCreated then binds the image or video and the download, archive, link, sticker, parent and
 * replies buttons. In the live branch the sticker loop fills stypes, stexts, slinks and the dialog
 * adapter together, and the archive button joins those arrays with "||" and sends them through
 * addToArch. The archived branch splits the same kind of "||" strings back into arrays, and
 * startVideo and pauseVideo start or pause a video story once the view exists.
 */
package ru.cylelin.vkstories;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.airbnb.paris.Paris;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.content.Context.MODE_PRIVATE;

public class StoryViewFragment extends Fragment {
    /**
     * Sticker type strings as they appear in each sticker's "type" field. The switches in
     * onViewCreated compare against the same literal strings.
     */
    private static final String STICKER = "sticker";
    private static final String APP = "app";
    private static final String POLL = "poll";
    private static final String PRODUCT = "market_item";
    private static final String HASHTAG = "hashtag";
    private static final String MENTION = "mention";
    private static final String PLACE = "place";
    private static final String QUESTION = "question";
    private static final String REPLY = "story_reply";
    private static final String POST = "post";
    private static final String LINK = "link";
    private static final String OWNER = "owner";

    /**
     * Parsed in onCreate from the "story" or "archive" argument. It stays null if neither key is
     * present or the JSON cannot be parsed, and every later read in this class dereferences it
     * without a null check.
     */
    private JSONObject story;
    private VideoView videoView;
    /**
     * Set only in onCreate, when the argument key is "archive". The flag given to newInstance is
     * never stored itself; it only picks the key, so a fragment recreated from its arguments still
     * takes the same branch in onViewCreated.
     */
    private boolean isArchive = false;
    /**
     * Replaced in onCreate by getActivity(), so the value from the constructor is only used until
     * then.
     */
    private Activity activity;
    /**
     * Filled in sticker order by the live branch, next to the rows of the sticker adapter. The
     * archive button joins each array with "||", and the archived branch splits stickers_types,
     * stickers_texts and stickers_links on the same separator, so entry i of each should describe
     * the same sticker.
     */
    private JSONArray stypes = new JSONArray();
    private JSONArray stexts = new JSONArray();
    private JSONArray slinks = new JSONArray();

    /**
     * Loaded once in onCreate. Each download tap shows it only if loading has finished, and the
     * download itself starts whether or not the ad was shown.
     */
    private InterstitialAd downAd;
    /**
     * Ad unit id handed to downAd in onCreate, where it is replaced for one stored uid value
     * before it is used.
     */
    private String downAdId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    /**
     * Default name put into the archive dialog. It is set only in the execute.getNameBySid
     * callback, so it is still empty if the dialog opens before that response arrives or if the
     * request fails.
     */
    private String archiveName = "";

    /**
     * Derived in onCreate for live stories only. For archived stories all three stay empty
     * strings. Example: owner_id "-5" and id "42" give sid "-5_42" and owner "-5".
     */
    public String date = "";
    public String sid = "";
    public String owner = "";

    /**
     * Keeps the Activity passed in. Every preference read, dialog, toast and download below uses
     * it. A fragment that the system recreates gets it in onCreate.
     */
    public StoryViewFragment(Activity activity){
        this.activity = activity;
    }

    /**
     * Lets the system recreate the fragment from its saved arguments. In that case activity comes
     * from getActivity() in onCreate.
     */
    public StoryViewFragment() {
    }

    /**
     * Serializes story to a string under either "story" or "archive". onCreate reads that key back
     * to set isArchive. The Activity is passed only through the constructor and is not written
     * into the arguments.
     */
    public static StoryViewFragment newInstance(JSONObject story, Activity activity, boolean isArchive) {
        StoryViewFragment fragment = new StoryViewFragment(activity);
        Bundle args = new Bundle();
        if(!isArchive) {
            args.putString("story", story.toString());
        }else{
            args.putString("archive", story.toString());
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs before onCreateView and onViewCreated, so story, isArchive, date, sid and owner are
     * ready when the views are bound. Starting the interstitial load here gives it time to finish
     * before the first download tap.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        // A uid preference equal to a fixed value swaps in a different ad unit id. The swap must
        // come before setAdUnitId below, or the original id is used.
        SharedPreferences pref = activity.getSharedPreferences("main", MODE_PRIVATE);
        if(pref.getString("uid", "").equals("123456789")) downAdId = "ca-app-pub-3940256099942544/1033173712";

        downAd = new InterstitialAd(activity);
        downAd.setAdUnitId(downAdId);
        downAd.loadAd(new AdRequest.Builder().build());
        // Any missing key throws JSONException, which is printed. story may already be assigned at
        // that point while date, sid and owner keep their empty defaults.
        try {
            if(getArguments().getString("story") != null) {
                story = new JSONObject(getArguments().getString("story"));
                // The date string is parsed as seconds and multiplied by 1000L, because Date takes
                // milliseconds. Example: "1000" becomes 1000000 ms.
                long unix_time = Integer.parseInt(story.getString("date"));
                Date dated = new Date(unix_time * 1000L);
                // SimpleDateFormat uses the device's default locale and time zone, so the same
                // story can show different times on different devices.
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                date = sdf.format(dated);
                sid = story.getString("owner_id") + "_" + story.getString("id");
                owner = story.getString("owner_id");
            }else if(getArguments().getString("archive") != null) {
                story = new JSONObject(getArguments().getString("archive"));
                isArchive = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only inflates the layout. All binding is done in onViewCreated, once the views exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_story_view, container, false);
    }

    /**
     * Branches on isArchive. Each branch puts its whole body in one try block, so the first
     * missing JSON key stops binding at that point, and every button wired after it keeps no
     * listener.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        if(v != null) {
            if (!isArchive) {
                try {
                    // Asks the VK execute method for a display name of this story. The callback
                    // joins that name and the story's formatted date into archiveName; for
                    // example, a response "Name" gives "Name " followed by the date in dd.MM.yyyy
                    // HH:mm. The request runs asynchronously, so binding continues at once.
                    VKRequest req = new VKRequest("execute.getNameBySid", VKParameters.from("stories", story.getString("owner_id") + "_" + story.getString("id")));
                    req.executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            try {
                                SimpleDateFormat dt = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                                Date d = new Date(Long.parseLong(story.getString("date")) * 1000L);
                                archiveName = response.json.getString("response") + " " + dt.format(d);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                        // The live and archived branches look up the same view ids, so both bind
                        // into the one fragment_story_view layout.
                        ImageView storyImage = v.findViewById(R.id.storyImage);
                        videoView = v.findViewById(R.id.storyVideo);
                        Button btnDownload = v.findViewById(R.id.downloadBtn);
                        Button btnArchive = v.findViewById(R.id.archiveBtn);

                        TextView likeText = v.findViewById(R.id.likeCount);
                        // Only stories with likes_count show the likes layout and get the like
                        // action. Otherwise the layout keeps its inflated visibility and has no
                        // click listener.
                        if (story.has("likes_count")) {
                            likeText.setText(story.getString("likes_count"));
                            v.findViewById(R.id.likesLayout).setVisibility(View.VISIBLE);
                            // A tap likes the story; the count shown becomes the one VK returns.
                            v.findViewById(R.id.likesLayout).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        // owner_id, id and access_key are read at tap time. If any
                                        // of them is absent, the JSONException is printed and no
                                        // like request is made.
                                        new VkApiModel(activity).addStoryLike(story.getString("owner_id"), story.getString("id"), story.getString("access_key"), new VkApiModel.VkOnResponse() {
                                            @Override
                                            public void onComplete(VKResponse response) {
                                                try {
                                                    likeText.setText(response.json.getJSONObject("response").getString("likes"));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        // A can_see value of "0" opens a dialog whose OK button finishes the host
                        // activity. Binding carries on behind the dialog, so the views below are
                        // still set up.
                        Log.d("KAL", story.getString("can_see"));
                        if (story.getString("can_see").equals("0")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(R.string.error);
                            builder.setMessage(R.string.private_story);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    activity.finish();
                                }
                            });
                            builder.show();
                            Log.d("KAL", "kekeke");
                        }
                    // Only "photo" and "video" are handled. Any other type leaves both media views
                    // as inflated and gives the download button no listener.
                    if (story.getString("type").equals("photo")) {
                        videoView.setVisibility(View.INVISIBLE);
                        // The last entry of sizes is used as the image URL. An empty sizes array
                        // asks for index -1, which throws and ends the rest of the binding.
                        JSONArray sizes = story.getJSONObject("photo").getJSONArray("sizes");
                        final String img = ((JSONObject) sizes.get(sizes.length() - 1)).getString("url");

                        // Picasso shows a dark platform drawable until the image has loaded.
                        Picasso.get().load(img).placeholder(android.R.drawable.screen_background_dark).into(storyImage);

                        btnDownload.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The event label carries the owner's profile URL built from
                                    // owner_id.
                                    new Stats(activity).trackEvent("download", "owner: https://vk.com/id" + story.getString("owner_id"));
                                    // show() is called only when the ad is loaded. downloadStory
                                    // runs right after, whether or not an ad appeared.
                                    if (downAd.isLoaded()) {
                                        downAd.show();
                                    }
                                    StoryActivity.downloadStory(activity, img);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } else if (story.getString("type").equals("video")) {
                        storyImage.setVisibility(View.INVISIBLE);
                        // Only the mp4_720 file is read. A video without that key throws here, so
                        // the link, sticker, archive, parent and replies wiring below is skipped.
                        final String url = story.getJSONObject("video").getJSONObject("files").getString("mp4_720");
                        // The live video is only given its URI here. It starts when startVideo is
                        // called, while the archived branch starts its video at once.
                        videoView.setVideoURI(Uri.parse(url));
                        // Tapping the video toggles between pause and play, using isPlaying to
                        // choose.
                        videoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                VideoView vv = (VideoView) v;
                                if (vv.isPlaying()) {
                                    vv.pause();
                                } else {
                                    vv.start();
                                }
                            }
                        });
                        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                // Looping can only be set on the MediaPlayer, which this callback
                                // receives once the video is prepared.
                                mp.setLooping(true);
                            }
                        });
                        btnDownload.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (downAd.isLoaded()) {
                                    downAd.show();
                                }
                                StoryActivity.downloadStory(activity, url);
                            }
                        });
                    }

                    // A story-level link turns the action button into a styled button that opens
                    // link.url. Stories without it leave the button as inflated.
                    if (story.has("link")) {
                        Button btnAction = v.findViewById(R.id.actionBtn);
                        // Paris applies the PrimaryBtn style at run time, before the text is set.
                        Paris.style(btnAction).apply(R.style.PrimaryBtn);

                        btnAction.setText(story.getJSONObject("link").getString("text"));
                        final String url = story.getJSONObject("link").getString("url");
                        btnAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // ACTION_VIEW lets the system choose the app that handles the URL.
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(url));
                                startActivity(intent);
                            }
                        });
                    }

                    // The stickers sit in an array that is nested under a key of the same name.
                    // Each array element gives one adapter row.
                    if (story.has("clickable_stickers")) {
                        final JSONArray stickers = story.getJSONObject("clickable_stickers").getJSONArray("clickable_stickers");
                        // types records each sticker's type by position for the click handler.
                        // Slots after the current sticker are still null.
                        final String types[] = new String[stickers.length()];

                        // select_dialog_item is the platform row layout used for list dialogs. The
                        // adapter is shared with the dialog built later in the click handler.
                        final ArrayAdapter<String> adap = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item);
                        for (int i = 0; i < stickers.length(); i++) {
                            // The type goes into stypes and types before the switch, so both hold
                            // it even if the case below throws. An exception in any case ends the
                            // whole loop through the outer catch.
                            final String type = ((JSONObject) stickers.get(i)).getString("type");
                            stypes.put(type);
                            types[i] = type;
                            switch (type) {
                                case "hashtag":
                                    // Each sticker's text and link go to its own index i, the
                                    // dialog row that it adds. JSONArray.put(index, value) pads
                                    // with nulls up to it.
                                    stexts.put(i, ((JSONObject) stickers.get(i)).getString("hashtag"));
                                    try {
                                        // The hashtag is URL-encoded into the search query. For
                                        // example "#tag" becomes "%23tag". The encoding exception
                                        // is caught here, so the row is still added.
                                        slinks.put(i, "https://vk.com/search?c[section]=statuses&c[q]=" + URLEncoder.encode(((JSONObject) stickers.get(i)).getString("hashtag"), StandardCharsets.UTF_8.toString()));
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }

                                    adap.add(getString(R.string.sticker_hashtag) + " (" + ((JSONObject) stickers.get(i)).getString("hashtag") + ")");
                                    break;
                                case "mention":
                                    stexts.put(i, ((JSONObject) stickers.get(i)).getString("mention").split("\\|")[1].replace("]", ""));
                                    slinks.put(i, "https://vk.com/" + ((JSONObject) stickers.get(i)).getString("mention").split("\\|")[0].replace("[", ""));
                                    adap.add(getString(R.string.sticker_mention) + " (" + ((JSONObject) stickers.get(i)).getString("mention").split("\\|")[1].replace("]", "") + ")");
                                    break;
                                case "place":
                                    // The listener can only capture a final copy of the loop
                                    // index, so index is declared here.
                                    final int index = i;
                                    VKRequest plReq = new VKRequest("places.getById", VKParameters.from("places", ((JSONObject) stickers.get(i)).getString("place_id")));
                                    // executeSyncWithListener waits for the request on the
                                    // calling thread. The title is therefore stored and the adapter
                                    // row added before the loop moves to the next sticker, which
                                    // keeps adapter rows in sticker order. Without a title the row
                                    // still comes, so later rows keep their positions.
                                    plReq.executeSyncWithListener(new VKRequest.VKRequestListener() {
                                        @Override
                                        public void onComplete(VKResponse response) {
                                            try {
                                                JSONObject res = ((JSONObject) response.json.getJSONArray("response").get(0));
                                                stexts.put(index, res.getString("title"));
                                                adap.add(getString(R.string.sticker_place) + " (" + res.getString("title") + ")");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    // stexts.length() equal to i means the callback wrote nothing
                                    // at i, for example after a failed lookup. An empty text and a
                                    // bare place row then fill the slot.
                                    if (stexts.length() == i) {
                                        stexts.put(i, "");
                                        adap.add(getString(R.string.sticker_place));
                                    }
                                    // The link is built from place_id alone and does not depend on
                                    // whether the title lookup succeeded.
                                    slinks.put(i, "https://vk.com/feed?w=place" + ((JSONObject) stickers.get(i)).getString("place_id"));
                                    break;
                                case "question":
                                    stexts.put(i, ((JSONObject) stickers.get(i)).getString("question"));
                                    // A question row opens nothing: its click only shows a toast,
                                    // and the stored link is a single space.
                                    slinks.put(i, " ");
                                    adap.add(getString(R.string.sticker_question) + " (" + ((JSONObject) stickers.get(i)).getString("question") + ")");
                                    break;
                                case "market_item":
                                    // The subtype decides both the row label and where the link
                                    // comes from.
                                    JSONObject market = (JSONObject) stickers.get(i);
                                    // Only these two subtypes open a link. Other subtypes get an
                                    // empty text and link and a plain row, so later rows keep
                                    // their positions.
                                    if (market.getString("subtype").equals("market_item")) {
                                        adap.add(getString(R.string.sticker_product) + " (" + market.getJSONObject("market_item").getString("title") + ")");
                                        stexts.put(i, market.getJSONObject("market_item").getString("title"));
                                        slinks.put(i, "https://vk.com/product" + market.getJSONObject("market_item").getString("owner_id") + "_" + market.getJSONObject("market_item").getString("id"));

                                    } else if (market.getString("subtype").equals("aliexpress_product")) {
                                        stexts.put(i, getString(R.string.sticker_ali_product));
                                        // The second subtype's link is read from
                                        // link_object.button.action.url. If any level of that path
                                        // is missing, the loop throws.
                                        slinks.put(i, market.getJSONObject("link_object").getJSONObject("button").getJSONObject("action").getString("url"));
                                        adap.add(getString(R.string.sticker_ali_product));
                                    } else {
                                        stexts.put(i, "");
                                        slinks.put(i, "");
                                        adap.add(getString(R.string.sticker_product));
                                    }
                                    break;
                                case "owner":
                                    // The stored text is the raw owner_id, and the row shows only
                                    // the generic owner label.
                                    stexts.put(i, ((JSONObject) stickers.get(i)).getString("owner_id"));
                                    slinks.put(i, "https://vk.com/id" + ((JSONObject) stickers.get(i)).getString("owner_id"));
                                    adap.add(getString(R.string.sticker_owner));
                                    break;
                                case "story_reply":
                                    // The text holds a sid such as "-5_42", built from owner_id
                                    // and story_id. A tap opens that sid in StoryActivity. The
                                    // link is empty because the live click handler never reads it
                                    // for this type.
                                    stexts.put(i, ((JSONObject) stickers.get(i)).getString("owner_id") + "_" + ((JSONObject) stickers.get(i)).getString("story_id"));
                                    slinks.put(i, "");
                                    adap.add(getString(R.string.stciker_reply));
                                    break;
                                case "link":
                                    JSONObject linkSticker = (JSONObject) stickers.get(i);
                                    // This case and the post, app and poll cases use put(value),
                                    // which appends to the end of the arrays instead of writing at
                                    // index i.
                                    stexts.put(linkSticker.getString("tooltip_text"));
                                    slinks.put(linkSticker.getJSONObject("link_object").getString("url"));
                                    adap.add(linkSticker.getString("tooltip_text"));
                                    break;
                                case "post":
                                    JSONObject postSticker= (JSONObject) stickers.get(i);
                                    stexts.put(getString(R.string.sticker_post));
                                    slinks.put("https://vk.com/wall" + postSticker.getString("post_owner_id") + "_" + postSticker.getString("post_id"));
                                    adap.add(getString(R.string.sticker_post));
                                    break;
                                case "sticker":
                                    JSONObject stickerSticker = (JSONObject) stickers.get(i);
                                    // Asks an execute method for the sticker pack's name and URL
                                    // by sticker_pack_id.
                                    VKRequest stickRec = new VKRequest("execute.getStickerpackName", VKParameters.from("id", stickerSticker.getString("sticker_pack_id")));
                                    // Runs synchronously like the place lookup. The text and link
                                    // are appended to the ends of stexts and slinks instead of
                                    // being written at an index. Without the pack the row still
                                    // comes and opens the sticker store.
                                    stickRec.executeSyncWithListener(new VKRequest.VKRequestListener() {
                                        @Override
                                        public void onComplete(VKResponse response) {
                                            try {
                                                JSONObject js = response.json.getJSONObject("response");
                                                stexts.put(getString(R.string.sticker_sticker) + " (" + js.getString("name") + ")");
                                                slinks.put(js.getString("url"));
                                                adap.add(getString(R.string.sticker_sticker) + " (" + js.getString("name") + ")");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    // The same fallback check as for places. If the callback
                                    // appended nothing, the generic sticker label and the stickers
                                    // store link take the slot.
                                    if (stexts.length() == i) {
                                        stexts.put(getString(R.string.sticker_sticker));
                                        slinks.put("https://vk.com/stickers");
                                        adap.add(getString(R.string.sticker_sticker));
                                    }
                                    break;
                                case "app":
                                    // The row depends on the app type: "mini_app" shows its title,
                                    // other types get a plain row.
                                    JSONObject app = ((JSONObject) stickers.get(i)).getJSONObject("app");

                                    // Mini apps are shown with their title; other app types get a
                                    // plain row with the app's link, so later rows keep their
                                    // positions.
                                    if(app.getString("type").equals("mini_app")){
                                        stexts.put(getString(R.string.sticker_app) + " (" + app.getString("title") + ")");
                                        slinks.put("https://vk.com/app" + app.getString("id"));
                                        adap.add(getString(R.string.sticker_app) + " (" + app.getString("title") + ")");
                                    } else {
                                        stexts.put("");
                                        slinks.put("https://vk.com/app" + app.getString("id"));
                                        adap.add(getString(R.string.sticker_app));
                                    }
                                    break;
                                case "poll":
                                    JSONObject poll = ((JSONObject) stickers.get(i)).getJSONObject("poll");
                                    stexts.put(getString(R.string.sticker_poll) + " (" + poll.getString("question") + ")");
                                    slinks.put("https://vk.com/poll" + poll.getString("owner_id") + "_" + poll.getString("id"));
                                    adap.add(getString(R.string.sticker_poll) + " (" + poll.getString("question") + ")");
                                    break;
                                // An unknown type still adds an empty text, an empty link and a
                                // row, so the row count stays one per sticker.
                                default:
                                    stexts.put("");
                                    slinks.put("");
                                    adap.add("unknown sticker");
                                    break;
                            }
                        }
                        // The stickers button becomes visible only when clickable_stickers is
                        // present. It is wired after the loop, so the adapter is complete by the
                        // time it can be tapped.
                        final Button btnStickers = v.findViewById(R.id.stickersBtn);
                        btnStickers.setVisibility(View.VISIBLE);

                        btnStickers.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The tap is recorded before the dialog is built.
                                new Stats(activity).trackEvent("stickBtn");
                                // Use the Builder class for convenient dialog construction
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle(R.string.stickers);

                                // which is the tapped row's position. It indexes types, stickers,
                                // slinks and stexts directly, so the handler relies on row i
                                // belonging to sticker i.
                                builder.setAdapter(adap, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The type comes from the local types array, which holds
                                        // the same values in the same order as stypes.
                                        switch (types[which]) {
                                            case "hashtag":
                                                try {
                                                    Intent inte = new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse((String) slinks.get(which)));
                                                    startActivity(inte);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            case "mention":
                                                try {
                                                    Intent inte = new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse((String) slinks.get(which)));
                                                    startActivity(inte);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            case "place":
                                                try {
                                                    Intent inte = new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse((String) slinks.get(which)));
                                                    startActivity(inte);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            case "question":
                                                Toast.makeText(activity, R.string.question_about, Toast.LENGTH_SHORT).show();
                                                break;
                                            case "market_item":
                                                try {
                                                    // The subtype is read again from the raw sticker.
                                                    // Subtypes other than the two handled open nothing
                                                    // when tapped.
                                                    JSONObject market = (JSONObject) stickers.get(which);
                                                    if (market.getString("subtype").equals("market_item")) {
                                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                                Uri.parse((String) slinks.get(which)));
                                                        startActivity(intent);
                                                    } else if (market.getString("subtype").equals("aliexpress_product")) {
                                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                                Uri.parse((String) slinks.get(which)));
                                                        startActivity(intent);
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                                break;
                                            case "owner":
                                                try {
                                                    Intent inte = new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse((String) slinks.get(which)));
                                                    startActivity(inte);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            case "story_reply":
                                                try {
                                                    // Opens another StoryActivity for the replied-to
                                                    // story, passing the stored sid as the "sid" extra.
                                                    Intent inte = new Intent(activity, StoryActivity.class);
                                                    inte.putExtra("sid", (String) stexts.get(which));
                                                    startActivity(inte);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            case "link":
                                                try {
                                                    Intent inte = new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse((String) slinks.get(which)));
                                                    startActivity(inte);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            case "post":
                                                try {
                                                    Intent inte = new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse((String) slinks.get(which)));
                                                    startActivity(inte);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            case "sticker":
                                                try {
                                                    Intent inte = new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse((String) slinks.get(which)));
                                                    startActivity(inte);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            case "app":
                                                try {
                                                    Intent inte = new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse((String) slinks.get(which)));
                                                    startActivity(inte);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            case "poll":
                                                try {
                                                    Intent inte = new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse((String) slinks.get(which)));
                                                    startActivity(inte);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            default:


                                                // The default branch matches the "unknown sticker"
                                                // row added in the loop.
                                                Toast.makeText(activity, "unknown sticker", Toast.LENGTH_SHORT).show();
                                                break;
                                        }
                                    }
                                });
                                builder.show();
                            }
                        });
                    }

                    // Logs the link array as it stands once all stickers have been processed.
                    Log.d("KAL", "000: " + slinks.toString());

                    // Opens a dialog for naming the archived copy, filled in with archiveName.
                    // Confirming passes the sid and the three joined sticker arrays to addToArch.
                    btnArchive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.archive_name);

                            // Get the layout inflater
                            LayoutInflater inflater = LayoutInflater.from(getContext());

                            // Inflate and set the layout for the dialog
                            // Pass null as the parent view because its going in the dialog layout
                            View v = inflater.inflate(R.layout.add_to_archive, null);

                            // The dialog's own view v shadows the fragment view inside this
                            // listener, so this lookup finds the field in the inflated
                            // add_to_archive layout.
                            EditText editText = v.findViewById(R.id.archiveName);
                            editText.setText(archiveName);
                            builder.setView(v);

                            builder.setPositiveButton(R.string.toArchive, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The outer catch takes the IOException that addToArch
                                    // declares, which also covers UnsupportedEncodingException
                                    // from URLEncoder.encode.
                                    try {
                                        try {

                                            // The field is looked up again when the dialog is
                                            // confirmed, so the name the user typed is read, not
                                            // the default.
                                            EditText editText = v.findViewById(R.id.archiveName);
                                            new Stats(activity).trackEvent("addToArchive", "owner: https://vk.com/id" + story.getString("owner_id"));
                                            // JSONArray.join keeps string values quoted. For
                                            // example ["hashtag","poll"] joins to
                                            // "hashtag"||"poll" with the quotes and then encodes
                                            // to %22hashtag%22%7C%7C%22poll%22. addToArch puts
                                            // these encoded strings into the URL without encoding
                                            // them again.
                                            addToArch(btnArchive, editText.getText().toString(), story.getString("owner_id") + "_" + story.getString("id"), URLEncoder.encode(stypes.join("||"), StandardCharsets.UTF_8.toString()), URLEncoder.encode(stexts.join("||"), StandardCharsets.UTF_8.toString()), URLEncoder.encode(slinks.join("||"), StandardCharsets.UTF_8.toString()));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                    });

                    // The parent button appears only when the story has parent_story. It opens the
                    // parent by the sid "parent_story_owner_id_parent_story_id" in StoryActivity.
                    if (story.has("parent_story")) {
                        Button parentBtn = v.findViewById(R.id.parentBtn);
                        parentBtn.setVisibility(View.VISIBLE);
                        parentBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    Intent i = new Intent(getContext(), StoryActivity.class);
                                    i.putExtra("sid", story.getString("parent_story_owner_id") + "_" + story.getString("parent_story_id"));
                                    startActivity(i);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    // The count inside the replies object is parsed as an int. If replies is
                    // absent this throws, but the archive listener above is already set.
                    if (Integer.parseInt(story.getJSONObject("replies").getString("count")) > 0) {
                        Button answersBtn = v.findViewById(R.id.answersBtn);
                        answersBtn.setVisibility(View.VISIBLE);
                        answersBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // RepliesActivity gets the story id, owner id and access key as
                                // three separate extras, not as one sid.
                                Intent i = new Intent(getContext(), RepliesActivity.class);


                                try {
                                    i.putExtra("sid", story.getString("id"));
                                    i.putExtra("oid", story.getString("owner_id"));
                                    i.putExtra("akey", story.getString("access_key"));
                                    startActivity(i);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch(
                JSONException e)

                {
                    e.printStackTrace();
                }


            }else{
                // Archived stories use flat fields from the app's server (url, has_link,
                // has_stickers and the "||" strings) instead of VK's nested objects.
                try {
                    ImageView storyImage = v.findViewById(R.id.storyImage);
                    videoView = v.findViewById(R.id.storyVideo);
                    Button btnDownload = v.findViewById(R.id.downloadBtn);
                    Button btnArchive = v.findViewById(R.id.archiveBtn);
                    ConstraintLayout layout = v.findViewById(R.id.svfLayout);

                    // The archive button is reused here as a remove button.
                    btnArchive.setText(R.string.archive_remove);

                    // A single url field serves both the displayed media and the download.
                    final String url = story.getString("url");
                    if(story.getString("type").equals("photo")) {
                        // The video view is removed from the layout for archived photos.
                        // startVideo and pauseVideo touch videoView only for video stories, so the
                        // removed view is never started.
                        layout.removeView(videoView);
                        Picasso.get().load(url).placeholder(android.R.drawable.screen_background_dark).into(storyImage);
                    }else if(story.getString("type").equals("video")) {
                        storyImage.setVisibility(View.INVISIBLE);
                        videoView.setVideoURI(Uri.parse(url));
                        // The archived video starts playing as soon as it is bound, without
                        // waiting for startVideo.
                        videoView.start();
                        videoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                VideoView vv = (VideoView) v;
                                if (vv.isPlaying()) {
                                    vv.pause();
                                } else {
                                    vv.start();
                                }
                            }
                        });
                        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.setLooping(true);
                            }
                        });
                    }
                    // Asks for confirmation, then sends a remove request by story id and token.
                    btnArchive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(getString(R.string.archive_remove) + "?");
                            builder.setMessage(R.string.archive_remove_confirm);
                            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User clicked OK button
                                    try {
                                        new Stats(activity).trackEvent("removeArchive");
                                        SharedPreferences pref = activity.getSharedPreferences("main", MODE_PRIVATE);
                                        // An empty token is sent when none is stored, and the
                                        // server's reply is what the user then sees.
                                        String token = pref.getString("token", "");
                                        String storyId = story.getString("id");
                                        OkHttpClient client = new OkHttpClient();
                                        // The query is built by plain concatenation. The token and
                                        // id are inserted as they are, without URL encoding.
                                        final Request request = new Request.Builder()
                                                .url(getString(R.string.sd_api_url) + "removeStoryArchive.php?v=2&token=" + token + "&id=" + storyId)
                                                .build();

                                        // On failure an error toast is shown and the screen stays open.
                                        client.newCall(request).enqueue(new Callback() {
                                            @Override
                                            public void onFailure(Call call, IOException e) {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onResponse(Call call, final Response response) throws IOException {
                                                // OkHttp calls back on a background thread, where the
                                                // body is read, so the toast and finish are posted to
                                                // the UI thread.
                                                final String res = response.body().string();
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(activity, res, Toast.LENGTH_SHORT).show();
                                                        // Only an exact match with this fixed reply text
                                                        // closes the screen. Any other reply is shown in the
                                                        // toast and the screen stays open.
                                                        if(res.equals("Удалено")){
                                                            activity.finish();
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                    });

                    // has_link and has_stickers are compared as the string "1", so any other
                    // value, including "true", counts as false.
                    if (story.getString("has_link").equals("1")) {
                        Button btnAction = v.findViewById(R.id.actionBtn);
                        Paris.style(btnAction).apply(R.style.PrimaryBtn);

                        btnAction.setText(story.getString("link_text"));
                        final String linkUrl = story.getString("link_url");
                        btnAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(linkUrl));
                                startActivity(intent);
                            }
                        });
                    }
                    if (story.getString("has_stickers").equals("1")) {
                        Button btnStickers = v.findViewById(R.id.stickersBtn);
                        btnStickers.setVisibility(View.VISIBLE);
                        final ArrayAdapter<String> adap = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item);
                        // The "||" is escaped because split takes a regex. For example "a||b"
                        // gives ["a","b"]. String.split drops trailing empty pieces, so texts or
                        // links can hold fewer entries than types when the last values are empty.
                        final String[] types = story.getString("stickers_types").split("\\|\\|");
                        final String[] texts = story.getString("stickers_texts").split("\\|\\|");
                        final String[] links = story.getString("stickers_links").split("\\|\\|");
                        // Each stored type picks the row label. Some types show the stored text
                        // alone, because their text already includes a label from when it was
                        // archived.
                        for (int i = 0; i < types.length; i++) {
                            switch (types[i]) {
                                case "hashtag":
                                    adap.add(getString(R.string.sticker_hashtag) + " (" + texts[i] + ")");
                                    break;
                                case "mention":
                                    adap.add(getString(R.string.sticker_mention) + " (" + texts[i] + ")");
                                    break;
                                case "place":
                                    adap.add(getString(R.string.sticker_place) + " (" + texts[i] + ")");
                                    break;
                                case "question":
                                    adap.add(getString(R.string.sticker_question) + " (" + texts[i] + ")");
                                    break;
                                case "market_item":
                                    adap.add(getString(R.string.sticker_product) + " (" + texts[i] + ")");
                                    break;
                                case "owner":
                                    adap.add(getString(R.string.sticker_owner));
                                    break;
                                case "story_reply":
                                    adap.add(getString(R.string.stciker_reply));
                                    break;
                                case "link":
                                    adap.add(texts[i]);
                                    break;
                                case "post":
                                    adap.add(getString(R.string.sticker_post));
                                    break;
                                case "sticker":
                                    adap.add(texts[i]);
                                    break;
                                case "app":
                                    adap.add(texts[i]);
                                    break;
                                case "poll":
                                    adap.add(texts[i]);
                                    break;
                                default:
                                    adap.add("unknown sticker");
                                    break;
                            }
                            // The listener is set again on every pass and replaces the previous
                            // one. Each version captures the same adapter and arrays, so the one
                            // left after the loop behaves like the others.
                            btnStickers.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Use the Builder class for convenient dialog construction
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setTitle(R.string.stickers);

                                    builder.setAdapter(adap, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // which indexes types and links by row position, just
                                            // as in the live branch.
                                            switch (types[which]) {
                                                case "hashtag":
                                                    Intent inte = new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse(links[which]));
                                                    startActivity(inte);
                                                    break;
                                                case "mention":
                                                    inte = new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse(links[which]));
                                                    startActivity(inte);
                                                    break;
                                                case "place":
                                                    inte = new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse(links[which]));
                                                    startActivity(inte);
                                                    break;
                                                case "question":
                                                    Toast.makeText(activity, R.string.question_about, Toast.LENGTH_SHORT).show();
                                                    break;
                                                case "market_item":
                                                    inte = new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse(links[which]));
                                                    startActivity(inte);
                                                    break;
                                                case "owner":
                                                    inte = new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse(links[which]));
                                                    startActivity(inte);
                                                    break;
                                                case "story_reply":
                                                    // In an archived copy a story reply only shows a
                                                    // toast, because the links saved for replies are
                                                    // empty.
                                                    Toast.makeText(activity, R.string.reply_about, Toast.LENGTH_LONG).show();
                                                    break;
                                                case "link":
                                                    inte = new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse(links[which]));
                                                    startActivity(inte);
                                                    break;
                                                case "post":
                                                    inte = new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse(links[which]));
                                                    startActivity(inte);
                                                    break;
                                                case "sticker":
                                                    inte = new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse(links[which]));
                                                    startActivity(inte);
                                                    break;
                                                case "app":
                                                    inte = new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse(links[which]));
                                                    startActivity(inte);
                                                    break;
                                                case "poll":
                                                    inte = new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse(links[which]));
                                                    startActivity(inte);
                                                    break;
                                                default:
                                                    Toast.makeText(activity, "unknown sticker", Toast.LENGTH_SHORT).show();
                                                    break;
                                            }
                                        }
                                    });
                                    builder.show();
                                }
                            });
                        }
                    }
                    // The download uses the archived url and records it as the event label. The ad
                    // is shown first only if it is already loaded.
                    btnDownload.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new Stats(activity).trackEvent("archiveDownload", url);

                            if (downAd.isLoaded()) {
                                downAd.show();
                            }
                            StoryActivity.downloadStory(activity, url);
                        }
                    });
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows a progress dialog that cannot be cancelled, then sends the name, sid and sticker
     * strings in one asynchronous GET. Only name is encoded here, so callers must pass the sticker
     * strings already URL-encoded. The dialog is dismissed on both failure and response.
     */
    void addToArch(Button btnArch, String name, String storySid, String stickerTypes, String stickerTexts, String stickerLinks) throws IOException {
        Log.d("KAL", stickerTypes + " " + stickerTexts + " " + stickerLinks);
        final ProgressDialog saveProgr = ProgressDialog.show(getContext(),
                getString(R.string.saving),
                getString(R.string.saving));
        saveProgr.setCancelable(false);
        // The token is read from the same "main" preferences used for the ad uid check in
        // onCreate.
        SharedPreferences pref = activity.getSharedPreferences("main", MODE_PRIVATE);
        final String token = pref.getString("token", "");
        OkHttpClient client = new OkHttpClient();
        // The query parameters keep the order v, token, name, sid, stypes, stexts, slinks. sid is
        // inserted as given, for example "-5_42".
        final Request request = new Request.Builder()
                .url(getString(R.string.sd_api_url) + "addToArchive.php?v=2&token=" + token + "&name=" + URLEncoder.encode(name, StandardCharsets.UTF_8.toString()) + "&sid="+storySid+"&stypes="+stickerTypes +"&stexts="+stickerTexts +"&slinks="+stickerLinks)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The failure path dismisses the dialog first and then posts an error toast to the
                // UI thread.
                saveProgr.dismiss();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read on OkHttp's background thread. Only the UI calls are posted to
                // the UI thread.
                final String res = response.body().string();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The server's reply text is shown as it is received, and the dialog is
                        // dismissed after the toast.
                        Toast.makeText(activity, res, Toast.LENGTH_SHORT).show();
                        saveProgr.dismiss();
                    }
                });
            }
        });
    }

    /**
     * story and videoView are set only in onCreate and onViewCreated, so this must not run before
     * the view exists.
     */
    public void startVideo(){
        try {
            if(story.getString("type").equals("video")) videoView.start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Same precondition as startVideo: story and videoView must already be set.
     */
    public void pauseVideo(){
        try {
            if(story.getString("type").equals("video")) videoView.pause();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
