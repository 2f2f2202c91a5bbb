package com.jalsavan.edu;

/**
 * Rank list row: a level, the points needed for it (display string) and the index of the avatar
 * that comes with it.
 */
public class SS11ListItemRanksLevelsRow {

    /**
     * avatar holds the index without the gender digit; the adapter adds 100 or 200.
     */
    private int level;
    private String points;
    private int avatar;

    public SS11ListItemRanksLevelsRow(int level, String points, int avatar) {
        this.level = level;
        this.points = points;
        this.avatar = avatar;
    }

    public int getLevel() {
        return level;
    }

    public String getPoints() {
        return points;
    }

    public int getAvatar() {
        return avatar;
    }

}
