/*
 * Binds SS15ListItemChatPartnerRow objects to the rows of the chat partner list. getView reuses
 * recycled row views through a ViewHolder and draws the avatar, badge and profile picture with an
 * Avatar helper. It also writes the escaped username, sets a notification icon chosen by count
 * from a resource array, and makes the avatar open another screen for that user.
 */
package com.jalsavan.edu;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class SS15ListItemChatPartnerAdapter extends BaseAdapter {
    private Context context;
    private Activity activity;
    /**
     * Stored by reference, not copied; the activity that builds the adapter fills this same list
     * and reads it again on clicks.
     */
    private List<SS15ListItemChatPartnerRow> rowItems;

    SS15ListItemChatPartnerAdapter(final Context context, final Activity act,
                                   final List<SS15ListItemChatPartnerRow> rowItems) {
        this.context = context;
        this.rowItems = rowItems;
        this.activity = act;
    }

    @Override
    public int getCount() {
        return this.rowItems.size();
    }

    @Override
    public Object getItem(final int position) {
        return this.rowItems.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The row class does not override equals, so indexOf matches by identity; because each row
        // is a distinct object, the id equals the position.
        return this.rowItems.indexOf(this.getItem(position));
    }

    @Override
    public View getView(final int position, final View convertView,
                        final ViewGroup parent) {
        View localConvertView;
        localConvertView = convertView;
        ViewHolder holder;
        final LayoutInflater mInflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Children are inflated and looked up only for a new row; a recycled row returns its
        // holder from the tag.
        if (localConvertView == null) {
            localConvertView = mInflater.inflate(
                    R.layout.ss15_list_chat_partners, null);
            holder = new ViewHolder();
            holder.username = (TextView) localConvertView
                    .findViewById(R.id.username);
            holder.avatarLayout = localConvertView
                    .findViewById(R.id.avatarLayout);
            holder.notification = (ImageView) localConvertView
                    .findViewById(R.id.notification);
            localConvertView.setTag(holder);
        } else {
            holder = (ViewHolder) localConvertView.getTag();
        }

        final SS15ListItemChatPartnerRow row_pos = this.rowItems.get(position);
        // A new Avatar is made on each bind and draws into the holder's layout, so a recycled row
        // shows the current user.
        Avatar avtr = new Avatar(this.context, holder.avatarLayout, Avatar.SMALL_MEASUREMENTS);
        avtr.setAvatar(row_pos.getAvatar());
        avtr.setBadge(row_pos.getAvatarBadge());
        avtr.setProfilePic(row_pos.getOpponentProfilePic(), row_pos.getUsername());

        // The name is HTML-escaped before it is wrapped in bold italic markup; for example, "a<b"
        // becomes "&nbsp;a&lt;b&nbsp;" inside the tags.
        holder.username.setText(Html.fromHtml("<i><b>&nbsp;"
                + TextUtils.htmlEncode(row_pos.getUsername()) + "&nbsp;</b></i>"));
        L.debug("Notification:" + row_pos.getNotification());
        // With 0 the image is cleared, so a reused row does not keep the icon of an earlier item.
        if (row_pos.getNotification() > 0) {
            holder.notification.setImageResource(this
                    .getNotification(row_pos.getNotification()));
        } else {
            holder.notification.setImageDrawable(null);
        }

        // The listener is replaced on every bind, so it captures the current row and not the one
        // the view first showed.
        holder.avatarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Sounds.buttonClick();
                final Bundle bundle = new Bundle();
                bundle.putString("username", row_pos.getUsername());
                bundle.putString("gameId", "0");
                bundle.putString("returnTo", ActivityLoader.ss15);
                ActivityLoader.load(SS15ListItemChatPartnerAdapter.this.activity, ActivityLoader.ss16, bundle);
            }
        });
        return localConvertView;
    }

    private class ViewHolder {
        View avatarLayout;
        TextView username;
        ImageView notification;
    }

    /**
     * Maps a count to the resource at index count minus one; with a five-entry array, 3 gives the
     * third entry and 6 gives 0. getView calls it only for counts above 0. The TypedArray is
     * recycled before the method returns.
     */
    private int getNotification(final int notificationNumber) {
        final TypedArray notification = this.context.getResources().obtainTypedArray(R.array.notification);
        final int returnRes = notificationNumber <= notification.length()
                ? notification.getResourceId(notificationNumber - 1, 0) : 0;
        notification.recycle();

        return returnRes;
    }
}
