/*
 * Adapts a list of `SS11ListItemOppoStatsRow` into list views. `getView` inflates a row layout
 * once and caches its four views in a `ViewHolder` stored as the view tag; recycled views are then
 * rebound on every call with the bold font, a fresh `Avatar`, the username, games/wins text and
 * score.
 */
package com.jalsavan.edu;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class SS11ListItemOppoStatsAdapter extends BaseAdapter {
	private Context context;
	private List<SS11ListItemOppoStatsRow> rowItems;

	SS11ListItemOppoStatsAdapter(Context context, List<SS11ListItemOppoStatsRow> rowItems) {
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
		// `indexOf` returns the first matching index, so the id equals `position` unless the same
		// row object appears twice in the list.
		return rowItems.indexOf(getItem(position));
	}

	private class ViewHolder {
		TextView usernameOppo;
		View avatarLayout;
		TextView gamesWins;
		TextView score;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		// The font is looked up on every bind, not once per adapter.
		Typeface tf = Fonts.returnFont(context, "fonts/roboto_bold.ttf");
		
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.ss11_list_item_oppostats, null);
			holder = new ViewHolder();
			holder.usernameOppo = (TextView) convertView.findViewById(R.id.usernameOppo);
			holder.avatarLayout = convertView.findViewById(R.id.avatarLayout);
			holder.gamesWins = (TextView) convertView.findViewById(R.id.gamesWins);
			holder.score = (TextView) convertView.findViewById(R.id.score);
			convertView.setTag(holder);
			
		} else {
			// A recycled view already carries its holder in its tag, so no new `findViewById`
			// lookups are needed.
			holder = (ViewHolder) convertView.getTag();
		}
		
		SS11ListItemOppoStatsRow row_pos = rowItems.get(position);
		
		holder.usernameOppo.setTypeface(tf);
		holder.gamesWins.setTypeface(tf);
		holder.score.setTypeface(tf);
		
		// A new `Avatar` wraps the holder's layout on every bind, so a recycled row never keeps an
		// earlier row's avatar, badge or profile picture.
		Avatar avtr = new Avatar(context, holder.avatarLayout, Avatar.SMALL_MEASUREMENTS);
		avtr.setAvatar(row_pos.getAvatar());
		avtr.setBadge(row_pos.getAvatarBadge());
		avtr.setProfilePic(null, null);
		
		holder.usernameOppo.setText(row_pos.getUsername());
		// These values are strings, so they are shown as text, not looked up as resource ids.
		holder.gamesWins.setText(row_pos.getGamesWins());
		holder.score.setText(row_pos.getScore());
		
		return convertView;
	}
}
