/*
 * Holds one opponent-stats row: username, games/wins text and score as strings, plus int avatar
 * and badge values that the adapter passes to `Avatar`.
 */
package com.jalsavan.edu;

public class SS11ListItemOppoStatsRow {
    
    private String username;
    private int avatar;
    /**
     * Kept as display text, which the adapter puts straight into a `TextView`.
     */
    private String gamesWins;
    private String score;
    private int avatarBadge;
    
    /**
     * Argument order (username, gamesWins, score, avatar, avatarBadge) differs from the order in
     * which the fields are declared.
     */
    public SS11ListItemOppoStatsRow(String username, String gamesWins, String score, int avatar, int avatarBadge) {
    	this.username = username;
        this.gamesWins = gamesWins;
        this.score = score;
        this.avatar = avatar;
        this.avatarBadge = avatarBadge;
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
    
    public String getGamesWins() {
        return gamesWins;
    }

    public void setGamesWins(String gamesWins) {
        this.gamesWins = gamesWins;
    }
    
    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public int getAvatarBadge() {
		return avatarBadge;
	}

	public void setAvatarBadge(int avatarBadge) {
		this.avatarBadge = avatarBadge;
	}

}
