/*
 * Binds each SS5ListItemFriendsRow to a row with its username in bold Roboto and its picture URL
 * loaded by Picasso, resized to a square and passed through RoundedTransformation. Row views are
 * inflated once and reused through a ViewHolder kept as the view's tag.
 */
package com.jalsavan.edu;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsavan.edu.util.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Binds Facebook friend rows: the round Facebook picture, loaded from its URL, and the username.
 * Taps are handled by the activity through the list's item click listener.
 */
public class SS5ListItemFriendsAdapter extends BaseAdapter {
    private Context context;
    private List<SS5ListItemFriendsRow> rowItems;

    SS5ListItemFriendsAdapter(Context context, List<SS5ListItemFriendsRow> rowItems) {
        this.context = context;
        this.rowItems = rowItems;
    }

    @Override
    public int getCount() {
        return rowItems.size();
    }

    @Override
    public Object getItem(int position) {
        return rowItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the first index holding an element equal to the row at position, which is
        // position itself unless an equal row sits earlier in the list.
        return rowItems.indexOf(getItem(position));
    }

    private class ViewHolder {
        ImageView picture;
        TextView username;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Typeface tf = Fonts.returnFont(context, "fonts/roboto_bold.ttf");

        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.ss5_list_item_friends, null);
            holder = new ViewHolder();
            holder.picture = (ImageView) convertView.findViewById(R.id.picture);
            holder.username = (TextView) convertView.findViewById(R.id.username);
            // Storing the holder on the view lets a recycled row skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SS5ListItemFriendsRow row_pos = rowItems.get(position);

        holder.username.setTypeface(tf);
        holder.username.setText(row_pos.getUsername());

        // The picture is a Facebook URL, not a game avatar, so Picasso loads it directly.
        int avatarProfileMeasurements = (int) (context.getResources().getDimension(
                R.dimen.avatarProfileMedium) + 0.5f);
        // getDimension gives pixels as a float, and adding 0.5 before the cast rounds it, so 72.6
        // becomes 73 and the transformation gets 36 from the integer halving; Picasso ties the
        // request to the ImageView, so a recycled row drops the load it started for an earlier
        // row.
        Picasso.with(context).load(row_pos.getOpponentProfilePic())
                .resize(avatarProfileMeasurements, avatarProfileMeasurements)
                .transform(new RoundedTransformation(avatarProfileMeasurements / 2, 0))
                .into(holder.picture);

        return convertView;
    }
}
