package com.jalsavan.edu.dbutil;

/**
 * Plain holder for one row of the chats (or pending_chats) table: one message from username1 to
 * username2.
 */
public class DB_Chats {
  
  /**
   * The message id given by the server, stored as text.
   */
  private String id;
  private String username1;
  private String username2;
  /**
   * The date stays text as stored; this class neither parses nor checks its format.
   */
  private String date;
  /**
   * The field msg is read and written through getMessage and setMessage.
   */
  private String msg;

  public void setId(String id) {
    this.id = id;
  }
  
  /**
   * The sender.
   */
  public String getUsername1() {
    return username1;
  }

  public void setUsername1(String username) {
    this.username1 = username;
  }
  
  /**
   * The recipient.
   */
  public String getUsername2() {
    return username2;
  }

  public void setUsername2(String username) {
    this.username2 = username;
  } 
    
  public String getDate() {
    return date;
  }

  public void setDate(String date) {
    this.date = date;
  }
  
  public String getMessage() {
    return msg;
  }

  public void setMessage(String message) {
    this.msg = message;
  }
  
  
} //END
