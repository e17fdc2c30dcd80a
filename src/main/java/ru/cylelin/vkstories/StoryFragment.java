/*
 * A tile with a label and a round image, built in one of two modes. The factory stores its JSON as
 * a string in the arguments, and onCreate parses it back into whichever of user or date was
 * supplied. User mode shows the owner's name and photo; tapping the tile opens StoryActivity with
 * that owner's id as "uid". Date mode reads an array of label, image URL and date value; tapping
 * the image opens ArchiveDateActivity with the date value.
 */
package ru.cylelin.vkstories;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoryFragment extends Fragment {
    /**
     * Only one of user and date is set, depending on which argument key is present.
     */
    private JSONObject user = null;
    private JSONArray date = null;
    static StoryFragment newInstance(JSONObject user) {
        StoryFragment myFragment = new StoryFragment();

        Bundle args = new Bundle();
        // The argument is kept as a string and rebuilt in onCreate, so it is restored when the
        // fragment is recreated.
        args.putString("user", user.toString());
        myFragment.setArguments(args);

        return myFragment;
    }

    static StoryFragment newInstance(JSONArray date) {
        StoryFragment myFragment = new StoryFragment();

        Bundle args = new Bundle();
        args.putString("date", date.toString());
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The presence of the "user" key decides the mode; without it, the "date" argument is
            // parsed.
            if(getArguments().getString("user") != null) {
                user = new JSONObject(getArguments().getString("user"));
            }
            else {
                date = new JSONArray(getArguments().getString("date"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_story, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(user != null) {
            try {
                TextView nameLabel = view.findViewById(R.id.fragment_name);
                CircleImageView ava = view.findViewById(R.id.fragment_ava);
                // Name and photo come from the object's "name" and "photo" fields whatever the
                // sign of its id.
                if (Integer.parseInt(user.getString("id")) > 0) {
                    nameLabel.setText(user.getString("name"));
                    Picasso.get().load(user.getString("photo")).placeholder(R.drawable.ic_launcher).into(ava);
                } else {
                    nameLabel.setText(user.getString("name"));
                    Picasso.get().load(user.getString("photo")).placeholder(R.drawable.ic_launcher).into(ava);
                }
                // In user mode the whole layout is clickable. A negative group id passes through
                // unchanged as the "uid" owner id that StoryActivity sends to stories.get.
                view.findViewById(R.id.user_story_layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(getContext(), StoryActivity.class);
                            intent.putExtra("uid", Integer.toString(user.getInt("id")));
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                TextView nameLabel = view.findViewById(R.id.fragment_name);
                CircleImageView ava = view.findViewById(R.id.fragment_ava);
                // The date array is read by position: 0 is the label, 1 the image URL, and 2 the
                // value passed on as "date".
                nameLabel.setText((String) date.get(0));
                Picasso.get().load((String) date.get(1)).placeholder(R.drawable.placeholder).into(ava);
                // In date mode only the image is clickable.
                ava.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            Intent intent = new Intent(getContext(), ArchiveDateActivity.class);
                        try {
                            // If index 2 cannot be read, ArchiveDateActivity still starts, but
                            // with no "date" extra.
                            intent.putExtra("date", (String) date.get(2));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        startActivity(intent);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
