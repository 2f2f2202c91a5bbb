/*
 * Backs a list view of friends in which each row shows an avatar, an escaped username and a delete
 * icon, built from a row list the caller owns and passes in. Tapping an avatar loads screen ss16
 * for that user. Tapping delete asks for confirmation, then removes the row from the shared list,
 * resizes the list view and sends the delete request on a background task. The list is edited in
 * place, so the caller sees the removal too. When the list becomes empty, the friend containers
 * found in the activity are hidden.
 */
package com.jalsavan.edu;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavan.edu.util.CustomAlertDialog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SS4ListItemFriendsAdapter extends BaseAdapter {
    private Context context;
    private List<SS4ListItemFriendsRow> rowItems;
    /**
     * Kept apart from context because the confirm dialog, screen loading and the findViewById
     * calls on the friend list all go through the activity.
     */
    private Activity activity;
    
    SS4ListItemFriendsAdapter(Context context, Activity act, List<SS4ListItemFriendsRow> rowItems) {
        this.context = context;
        this.rowItems = rowItems;
        this.activity = act;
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
        // indexOf relies on the row type's equals, which it does not override, so the id is the
        // position unless the same row object also appears earlier in the list.
        return rowItems.indexOf(getItem(position));
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
		// Only a fresh inflate builds a holder; recycled views carry theirs in the tag, so the
		// child lookups run once per view.
		if (convertView == null) {
            convertView = mInflater.inflate(R.layout.ss4_list_item_friends, null);
            holder = new ViewHolder();
            holder.username = (TextView) convertView.findViewById(R.id.username);
            holder.avatarLayout = convertView.findViewById(R.id.avatarLayout);
            holder.delete = (ImageView) convertView.findViewById(R.id.delete);
            convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The first row's flag decides for every row: when it is 0, the icon on this view is
		// hidden; otherwise the view keeps the visibility it was inflated or recycled with.
		if (getCount() > 0) {
		    if (((SS4ListItemFriendsRow) getItem(0)).getDelete() == 0) {
		        holder.delete.setVisibility(View.GONE);
		    }
		}
        
        final SS4ListItemFriendsRow row = rowItems.get(position);
        // A new Avatar is built on each bind and draws into the row's avatar layout, so a recycled
        // view is redrawn from the current row.
        final Avatar avtr = new Avatar(context, holder.avatarLayout, Avatar.MEDIUM_MEASUREMENTS);
        
        avtr.setAvatar(row.getAvatar());
        avtr.setBadge(row.getAvatarBadge());
        avtr.setProfilePic(row.getOpponentProfilePic(), row.getUsername());
        // The name is HTML-escaped before it is wrapped in italic and bold tags, so markup inside
        // a username shows as text instead of being rendered.
        holder.username.setText(Html.fromHtml("<i><b>&nbsp;" + TextUtils.htmlEncode(row.getUsername()) + "&nbsp;</b></i>"));
        
        // Listeners are set again on every bind and capture the row bound now, so a tap on a
        // recycled view follows the row it last showed.
        holder.avatarLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Sounds.buttonClick();
			    L.debug("JalsaVan", row.getUsername());
                Bundle bundle = new Bundle();
                bundle.putString("username", row.getUsername());
                bundle.putString("gameId", "0");
                bundle.putString("returnTo", ActivityLoader.ss4);
                ActivityLoader.load(activity, ActivityLoader.ss16, bundle);
			}
		});
        
        holder.delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Sounds.buttonClick();
                L.debug("JalsaVan", row.getUsername());
                // The position passed here is the one from this bind, and it becomes the removal
                // index once the user confirms.
                deleteFriendDialogBox(row.getUsername(), position);
            }
        });
        return convertView;
    }
	
	private void deleteFriendDialogBox(final String username, final int position) {
        // The %username placeholder is replaced literally; for example, a text such as "Remove
        // %username?" with bob becomes "Remove bob?".
        String msg = context.getResources().getString(R.string.ss4_delete_friend).replace("%username", username);
        final CustomAlertDialog alert = new CustomAlertDialog(activity);
        
        alert.setText(msg);
        alert.setCancelable(false);
        alert.setYes(new View.OnClickListener() {
            public void onClick(View v) {
                Sounds.buttonClick();
                alert.dismiss();
                
                // The row is removed at once, whatever the result of the request below is.
                // Removing by index shifts every later row down by one.
                rowItems.remove(position);
                notifyDataSetChanged();
			    
                ListView mylistview = (ListView) activity.findViewById(R.id.listFriends);
                // Called after notifyDataSetChanged, so it works on the list view once it already
                // holds one row fewer.
                Tools.getListViewSize(mylistview);
			    
                // Once the last friend is removed, both the list frame and its bottom bar are
                // hidden.
                if (getCount() == 0) {
                    FrameLayout listfriends = (FrameLayout) activity.findViewById(R.id.listfriends);
                    listfriends.setVisibility(View.GONE);
                    
                    RelativeLayout listfriends_bottom = (RelativeLayout) activity.findViewById(R.id.listfriends_bottom);
                    listfriends_bottom.setVisibility(View.GONE);
                }
                
                // The request runs in the background, and its reply is read on the UI thread.
                new AsyncTask<Void, Void, JSONObject>() {
                    @Override
                    protected JSONObject doInBackground(Void... params) {
                        return WebApi.deleteFriend(username);
                    }

                    @Override
                    protected void onPostExecute(JSONObject friend) {
                        try {
                            // A reply with showMsgBox 1 has its msg shown as a toast; a reply
                            // without these keys throws JSONException, which is only printed.
                            if (friend.getInt("showMsgBox") == 1) {
                                String msg = friend.getString("msg");
                                Tools.toast(context, msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }.execute();
            }
        });
        
        alert.setNo(new View.OnClickListener() {
            public void onClick(View v) {
                Sounds.buttonClick();
                alert.dismiss();
            }
        });
        
        alert.show();
    }

    /**
     * Caches the row's child views so that recycled views skip the findViewById calls.
     */
    private class ViewHolder {
        TextView username;
        View avatarLayout;
        ImageView delete;
	}
}
