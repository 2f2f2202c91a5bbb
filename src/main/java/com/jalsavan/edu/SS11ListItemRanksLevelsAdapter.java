/*
 * Binds SS11ListItemRanksLevelsRow items to rank rows: the level number and points text in bold
 * Roboto, plus one male and one female Avatar built from the row's avatar index. The row whose
 * level equals the ownLevel given at construction gets a translucent white background. Row views
 * are reused through a ViewHolder stored as the view's tag.
 */
package com.jalsavan.edu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter for the levels list: level, points needed, and the male and female avatar of that
 * level. The player's own level is highlighted.
 */
public class SS11ListItemRanksLevelsAdapter extends BaseAdapter {
	private Context context;
	private List<SS11ListItemRanksLevelsRow> rowItems;
	private int ownLevel;

	SS11ListItemRanksLevelsAdapter(Context context, List<SS11ListItemRanksLevelsRow> rowItems, int ownLevel) {
		this.context = context;
		this.rowItems = rowItems;
		this.ownLevel = ownLevel;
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
		// The row class does not override equals, so indexOf finds the row by identity and the id
		// equals position unless the same row object appears twice.
		return rowItems.indexOf(getItem(position));
	}

	private class ViewHolder {
		TextView level;
		TextView points;
		View avatarMale;
		View avatarFemale;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		Typeface tf = Fonts.returnFont(context, "fonts/roboto_bold.ttf");

		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.ss11_list_item_rank, null);
			holder = new ViewHolder();
			holder.level = (TextView) convertView.findViewById(R.id.level);
			holder.points = (TextView) convertView.findViewById(R.id.points);
			holder.avatarMale = convertView.findViewById(R.id.avatar1male);
			holder.avatarFemale = convertView.findViewById(R.id.avatar2female);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SS11ListItemRanksLevelsRow row_pos = rowItems.get(position);

		holder.level.setTypeface(tf);
		holder.points.setTypeface(tf);

		// Both branches set the background because a recycled view still carries the color of the
		// row it showed before.
		if (row_pos.getLevel() == ownLevel) {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.transparent_white));
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}

		// The first digit of an avatar id gives the gender (1 male, 2 female), the rest the index.
		Avatar avtrMale = new Avatar(context, holder.avatarMale, Avatar.SMALL_MEASUREMENTS);
		// For avatar index 3 the male id is 103 and the female id 203; new Avatar objects wrap the
		// holder's views at every bind, and setProfilePic gets null for both arguments.
		avtrMale.setAvatar(100 + row_pos.getAvatar());
		avtrMale.setProfilePic(null, null);

		Avatar avtrFemale = new Avatar(context, holder.avatarFemale, Avatar.SMALL_MEASUREMENTS);
		avtrFemale.setAvatar(200 + row_pos.getAvatar());
		avtrFemale.setProfilePic(null, null);

		// The level goes through String.valueOf because TextView.setText(int) would read the
		// number as a string resource id.
		holder.level.setText(String.valueOf(row_pos.getLevel()));
		holder.points.setText(row_pos.getPoints());

		return convertView;
	}
}
