/*
 * Adapts a list of `SS11ListItemTop50Row` into leaderboard views, caching the row views in a
 * `ViewHolder` tag the same way as the opponent-stats adapter. Each bind also highlights row 0
 * when it belongs to the logged-in user, and sets an avatar tap handler that opens the ss16 screen
 * via `ActivityLoader`, passing the row's username, game id "0" and ss11 as the screen to return
 * to.
 */
package com.jalsavan.edu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class SS11ListItemTop50Adapter extends BaseAdapter {
	private Context context;
	/**
	 * Kept alongside `context` because `ActivityLoader.load` needs the activity when the avatar is
	 * tapped.
	 */
	private Activity activity;
	private List<SS11ListItemTop50Row> rowItems;

	SS11ListItemTop50Adapter(Context context, Activity activity, List<SS11ListItemTop50Row> rowItems) {
		this.context = context;
		this.activity = activity;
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
		return rowItems.indexOf(getItem(position));
	}

	private class ViewHolder {
		TextView username;
		View avatarLayout;
		TextView rank;
		TextView points;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		Typeface tf = Fonts.returnFont(context, "fonts/roboto_bold.ttf");
		
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.ss11_list_item_top50, null);
			holder = new ViewHolder();
			holder.username = (TextView) convertView.findViewById(R.id.usernamePlayer);
			holder.avatarLayout = convertView.findViewById(R.id.avatarLayout);
			holder.rank = (TextView) convertView.findViewById(R.id.rankPlayer);
			holder.points = (TextView) convertView.findViewById(R.id.pointsPlayer);
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final SS11ListItemTop50Row row_pos = rowItems.get(position);
		
		holder.username.setTypeface(tf);
		holder.rank.setTypeface(tf);
		holder.points.setTypeface(tf);
		
		/* Change the background color if the username belongs to the LoggedIn user */
		if(position == 0 && row_pos.getUsername().equals(LocalStorage.getUsername())){
			convertView.setBackgroundColor(context.getResources().getColor(R.color.transparent_white));
		} else {
			// The reset is needed because a recycled view may still carry the highlight from row
			// 0.
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		
		Avatar avtr = new Avatar(context, holder.avatarLayout, Avatar.SMALL_MEASUREMENTS);
		avtr.setAvatar(row_pos.getAvatar());
		avtr.setBadge(row_pos.getAvatarBadge());
		avtr.setProfilePic(null, null);
		
		holder.username.setText(row_pos.getUsername());
		holder.rank.setText(row_pos.getRank());
		holder.points.setText( row_pos.getPoints() );
		// The tap handler is replaced on every bind and captures the final `row_pos`, so a
		// recycled view always opens the profile of the row it now shows.
		holder.avatarLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Sounds.buttonClick();
				Bundle bundle = new Bundle();
				bundle.putString("username", row_pos.getUsername());
				bundle.putString("gameId", "0");
				bundle.putString("returnTo", ActivityLoader.ss11);
				ActivityLoader.load(activity, ActivityLoader.ss16, bundle);
			}
		});
		return convertView;
	}
}
