package com.jalsavan.edu;

/**
 * One chat line: the sender's username and the message text.
 */
public class SS9ChatRow {
    private String username;
    private String message;

    public SS9ChatRow(String username, String message) {
        this.username = username;
        this.message = message;
    }

    public String getUsername() {
        return username;
    }

    public String getMessage() {
        return message;
    }

    /**
     * True when the sender is the logged-in user.
     */
    public boolean isMine() {
        // Compared on every call against the stored login; a null sender username throws a
        // NullPointerException.
        return username.equals(LocalStorage.getUsername());
    }
}
