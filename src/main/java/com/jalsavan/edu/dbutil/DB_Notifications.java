/*
 * Holds one row of the notifications table as filled by DB_NotificationDataSource. getGame,
 * getOpponent, getHash, getType and getAlert read the fields g, o, push_hash, t and alertMessage.
 */
package com.jalsavan.edu.dbutil;

public class DB_Notifications {
  
  /**
   * Filled from the table's id column with getLong.
   */
  private long id;
  private String g;
  private String o;
  private String push_hash;
  private String t;
  private String alertMessage;

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }
  
  public String getGame() {
    return g;
  }

  public void setGame(String game) {
    this.g = game;
  }
  
  public String getOpponent() {
    return o;
  }

  public void setOpponent(String opponent) {
    this.o = opponent;
  } 
    
  public String getHash() {
    return push_hash;
  }

  public void setHash(String hash) {
    this.push_hash = hash;
  }
  
  public String getType() {
    return t;
  }

  public void setType(String type) {
    this.t = type;
  }

  public String getAlert() {
    return alertMessage;
  }

  public void setAlert(String alert) {
    this.alertMessage = alert;
  } 
  
  
} //END
