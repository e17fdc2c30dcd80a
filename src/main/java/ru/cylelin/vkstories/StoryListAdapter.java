/*
 * Adapts two parallel arrays to list rows, each showing a name and an image loaded by Picasso from
 * the matching URL. A new row view is inflated on every getView call.
 */
package ru.cylelin.vkstories;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class StoryListAdapter extends ArrayAdapter<String> {
    private String[] imgUrl;
    private String[] name;
    private Context context;
    public StoryListAdapter(Context context, String[] imgUrl, String[] name) {
        // The URL array backs the ArrayAdapter, so the row count is its length, and name must have
        // at least as many entries.
        super(context, R.layout.story_list_item, imgUrl);
        this.imgUrl = imgUrl;
        this.name = name;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // convertView is not reused, so every call inflates and returns a new row.
        View customView = inflater.inflate(R.layout.story_list_item, null, true);
        TextView storyName = customView.findViewById(R.id.storyName);
        ImageView storyPrev = customView.findViewById(R.id.storyPrev);
        storyName.setText(name[position]);
        Picasso.get().load(imgUrl[position]).into(storyPrev);
        return customView;
    }
}
