/*
 * Feeds each SS11ListItemChallengesRow of the given list into a row view that shows the row's text
 * in the bold Roboto face and its image resource in the checkbox ImageView. Row views are inflated
 * once and then reused, with a ViewHolder kept as the view's tag.
 */
package com.jalsavan.edu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter for the challenges list: the challenge title and a ticked or unticked circle. Taps are
 * handled by the activity through the list's item click listener.
 */
public class SS11ListItemChallengesAdapter extends BaseAdapter {
	private Context context;
	private Activity activity;
	private List<SS11ListItemChallengesRow> rowItems;

	SS11ListItemChallengesAdapter(Context context, Activity activity, List<SS11ListItemChallengesRow> rowItems) {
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
		// The id is the first index holding an element equal to the row at position, which is
		// position itself unless an equal row sits earlier in the list.
		return rowItems.indexOf(getItem(position));
	}

	private class ViewHolder {
		TextView text;
		ImageView checkbox;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// Fonts keeps each typeface after its first load, so after the first row this per-row call
		// is only a map lookup.
		Typeface tf = Fonts.returnFont(context, "fonts/roboto_bold.ttf");

		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.ss11_list_item_challenges, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
			// The holder travels with the view, so a recycled view skips the findViewById lookups.
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SS11ListItemChallengesRow row_pos = rowItems.get(position);

		holder.text.setTypeface(tf);
		holder.text.setText(row_pos.getText());
		// getGfx is used as a drawable resource id.
		holder.checkbox.setImageResource(row_pos.getGfx());

		return convertView;
	}
}
