/*
 * Holds one challenges list row: a text, a separate show text and an int `gfxid`, each stored as
 * given with a getter and a setter.
 */
package com.jalsavan.edu;

public class SS11ListItemChallengesRow {
    
    private String text;
    private String showtext;
    private int gfxid;
    
    public SS11ListItemChallengesRow(String text, String showtext, int gfxid) {
        this.text = text;
        this.showtext = showtext;
        this.gfxid = gfxid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
    
    /**
     * `getGfx` and `setGfx` read and write the `gfxid` field.
     */
    public int getGfx() {
        return gfxid;
    }

    public void setGfx(int gfxid) {
        this.gfxid = gfxid;
    }
    
    public String getShowText() {
        return showtext;
    }

    public void setShowText(String showtext) {
        this.showtext = showtext;
    }

}
