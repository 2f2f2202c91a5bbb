/*
 * Holds one top-50 row: player username, rank and points as display strings, plus int avatar and
 * badge values that the adapter passes to `Avatar`.
 */
package com.jalsavan.edu;

public class SS11ListItemTop50Row {
    
    private String usernamePlayer;
    private int avatar;
    private String rankPlayer;
    private String pointsPlayer;
    private int avatarBadge;
    
    /**
     * Argument order is username, rank, points, avatar, badge; rank and points are passed as
     * already-formatted strings.
     */
    public SS11ListItemTop50Row(String usernamePlayer, String rankPlayer, String pointsPlayer, int avatar, int avatarBadge) {
        this.usernamePlayer = usernamePlayer;
        this.rankPlayer = rankPlayer;
        this.pointsPlayer = pointsPlayer;
        this.avatar = avatar;
        this.avatarBadge = avatarBadge;
    }

    /**
     * `getUsername` and `setUsername` read and write the `usernamePlayer` field.
     */
    public String getUsername() {
        return usernamePlayer;
    }

    public void setUsername(String username) {
        this.usernamePlayer = username;
    }
    
    public int getAvatar() {
        return avatar;
    }

    public void setAvatar(int avatar) {
        this.avatar = avatar;
    }
    
    public String getRank() {
        return rankPlayer;
    }

    public void setRank(String rank) {
        this.rankPlayer = rank;
    }
    
    public String getPoints() {
        return pointsPlayer;
    }

    public void setPoints(String points) {
        this.pointsPlayer = points;
    }
    
	public int getAvatarBadge() {
		return avatarBadge;
	}

	public void setAvatarBadge(int avatarBadge) {
		this.avatarBadge = avatarBadge;
	}

}
