package com.jalsavan.edu;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Binds chat lines to the chat list: the own messages sit on the right in a yellow bubble, the
 * partner's on the left in a blue one. No bubble grows wider than the given maximum width.
 */
public class SS9ChatAdapter extends BaseAdapter {
	private Context context;
	private List<SS9ChatRow> rowItems;
	private int maxWidth;

	/**
	 * rowItems is the caller's list itself, not a copy, so changes to it show once the adapter is
	 * notified.
	 */
	SS9ChatAdapter(Context context, List<SS9ChatRow> rowItems, int maxWidth) {
		this.context = context;
		this.rowItems = rowItems;
		this.maxWidth = maxWidth;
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
		// The position serves as id, so an item's id shifts when rows are added or removed before
		// it.
		return position;
	}

	private class ViewHolder {
		LinearLayout line;
		TextView message;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The root of the line is a LinearLayout; its gravity puts the bubble left or right.
			convertView = mInflater.inflate(R.layout.ss9_chat_line, null);
			holder = new ViewHolder();
			holder.line = (LinearLayout) convertView;
			holder.message = (TextView) convertView.findViewById(R.id.message_text);
			// Set only when a line is inflated; a recycled line keeps the width it was given then.
			holder.message.setMaxWidth(maxWidth);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SS9ChatRow row_pos = rowItems.get(position);

		// Both branches set gravity and background, so a recycled line never keeps the other side's look.
		if (row_pos.isMine()) {
			holder.line.setGravity(Gravity.RIGHT);
			holder.message.setBackgroundResource(R.drawable.ss9_chat_bubble_yellow_right);
		} else {
			holder.line.setGravity(Gravity.LEFT);
			holder.message.setBackgroundResource(R.drawable.ss9_chat_bubble_blue_left);
		}
		holder.message.setText(row_pos.getMessage());

		return convertView;
	}
}
