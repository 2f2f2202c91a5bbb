/*
 * A plain row object for one round: each column is a field with its own setter, and most also have
 * a getter, with nothing checked or computed, so a getter returns exactly what its setter last
 * received (0 before any set).
 */
package com.jalsavan.edu.dbutil;

/**
 * Plain holder for one row of the games_answers table: the player's four answers of a round
 * (-1 while unanswered), whether each was right, and the submit status.
 */
public class DB_PlayerAnswers {
  
  private long id;
  private String gameid;
  /**
   * The round number, exposed as getRound and setRound rather than under the column name.
   */
  private int q;
  private int a1;
  private int a2;
  private int a3;
  private int a4;
  /**
   * r1 to r4 pair with a1 to a4 by position: r1 belongs to the first answer, r4 to the fourth.
   */
  private int r1;
  private int r2;
  private int r3;
  private int r4;
  /**
   * Kept as an int, not a boolean, and passed through unchanged by getSubmitted and setSubmitted.
   */
  private int submitted;

  public void setId(long id) {
    this.id = id;
  }
  
  public void setGameId(String gameId) {
    this.gameid = gameId;
  }
  
  public int getRound() {
    return q;
  }

  public void setRound(int round) {
    this.q = round;
  }
  
  public int getAnswer1() {
    return a1;
  }

  public void setAnswer1(int answer) {
    this.a1 = answer;
  }
  
  public int getAnswer2() {
    return a2;
  }

  public void setAnswer2(int answer) {
    this.a2 = answer;
  }
  
  public int getAnswer3() {
    return a3;
  }

  public void setAnswer3(int answer) {
    this.a3 = answer;
  }
  
  public int getAnswer4() {
    return a4;
  }

  public void setAnswer4(int answer) {
    this.a4 = answer;
  }
  
  public int getRightAnswer1() {
    return r1;
  }

  public void setRightAnswer1(int right) {
    this.r1 = right;
  }
  
  public int getRightAnswer2() {
    return r2;
  }

  public void setRightAnswer2(int right) {
    this.r2 = right;
  }
  
  public int getRightAnswer3() {
    return r3;
  }

  public void setRightAnswer3(int right) {
    this.r3 = right;
  }
  
  public int getRightAnswer4() {
    return r4;
  }

  public void setRightAnswer4(int right) {
    this.r4 = right;
  }
  
  public int getSubmitted() {
    return submitted;
  }

  public void setSubmitted(int submitted) {
    this.submitted = submitted;
  } 
  
  
} //END
