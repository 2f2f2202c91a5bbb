/*
 * Holds one chat partner's display data (username, avatar id, badge id, a notification count and a
 * profile picture string), with a getter and a setter for each.
 */
package com.jalsavan.edu;

public class SS15ListItemChatPartnerRow {
    private String username;
    private int avatar;
    /**
     * Read by the adapter: a value above 0 picks an icon, and 0 or less clears it.
     */
    private int notification;
    private int avatarBadge;
    private String opponentProfilePic;

    /**
     * The arguments come in the order username, avatar, badge, notification, picture; the activity
     * passes the partner's chatMessages count as notification.
     */
    public SS15ListItemChatPartnerRow(final String username, final int avatar,
                               final int badge, final int notification,
                               final String opponentProfilePic) {
        this.username = username;
        this.avatar = avatar;
        this.avatarBadge = badge;
        this.notification = notification;
        this.opponentProfilePic = opponentProfilePic;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public int getAvatar() {
        return this.avatar;
    }

    public void setAvatar(final int avatar) {
        this.avatar = avatar;
    }

    public int getAvatarBadge() {
        return this.avatarBadge;
    }

    public void setAvatarBadge(final int badge) {
        this.avatarBadge = badge;
    }

    public int getNotification() {
        return this.notification;
    }

    public void setNotification(final int notification) {
        this.notification = notification;
    }

    public String getOpponentProfilePic() {
        return this.opponentProfilePic;
    }

    public void setOpponentProfilePic(final String pic) {
        this.opponentProfilePic = pic;
    }
}
