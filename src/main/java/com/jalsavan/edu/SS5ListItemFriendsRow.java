package com.jalsavan.edu;

/**
 * One Facebook friend row: display name, username, the URL of the Facebook picture and the
 * Facebook id.
 */
public class SS5ListItemFriendsRow {
    private String name;
    private String username;
    private String opponentProfilePic;
    private String id;

    /**
     * Stores the four values as given, nulls included; the order is name, username, picture URL,
     * id.
     */
    public SS5ListItemFriendsRow(String name, String username, String opponentProfilePic, String id) {
        this.name = name;
        this.username = username;
        this.opponentProfilePic = opponentProfilePic;
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    /**
     * This is a URL to load from, not a file on the device.
     */
    public String getOpponentProfilePic() {
        return opponentProfilePic;
    }

    /**
     * The Facebook id of the friend.
     */
    public String getId() {
        return id;
    }
}
