/*
 * Data holder for one friend row, with a username, avatar and badge numbers, a profile picture
 * reference and a delete flag, all of which are read by the friends list adapter when it binds a
 * row.
 */
package com.jalsavan.edu;

public class SS4ListItemFriendsRow {
    private String username;
    private int avatar;
    private int avatarBadge;
    private String opponentProfilePic;
    /**
     * The adapter reads this flag only from the first row, and a value of 0 there hides the delete
     * icon on every row.
     */
    private int delete;

	public SS4ListItemFriendsRow(String username, int avatar, int badge, String opponentProfilePic, int delete) {
        this.username = username;
        this.avatar = avatar;
        this.avatarBadge = badge;
        this.opponentProfilePic = opponentProfilePic;
        this.delete = delete;
   }
	
	/**
	 * Without a delete argument the flag is 0, so a list whose first row is built this way shows
	 * no delete icons.
	 */
	public SS4ListItemFriendsRow(String username, int avatar, int badge, String opponentProfilePic) {
        this.username = username;
        this.avatar = avatar;
        this.avatarBadge = badge;
        this.opponentProfilePic = opponentProfilePic;
        this.delete = 0;
  }

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	
	public int getAvatar() {
		return avatar;
	}
	
	public void setAvatar(int avatar) {
		this.avatar = avatar;
	}

    public int getAvatarBadge() {
        return avatarBadge;
    }

    public void setAvatarBadge(int badge) {
        this.avatarBadge = badge;
    }

    public String getOpponentProfilePic() {
        return opponentProfilePic;
    }

    public void setOpponentProfilePic(String pic) {
        this.opponentProfilePic = pic;
    }
    
    public int getDelete() {
        return delete;
    }

    public void setDelete(int delete) {
        this.delete = delete;
    }
}
