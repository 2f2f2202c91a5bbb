/*
 * A mutable holder for a questions row, with a setter per column and getters for most. Nothing is
 * validated or derived. The question, the four answers and the correct answer are text, while the
 * ids, category, round, question number and both players' answers are ints, so callers that
 * compare an answer with the correct one must bring the two into the same form themselves.
 */
package com.jalsavan.edu.dbutil;

/**
 * Plain holder for one row of the questions table: a question of a game round with its four
 * answers, the correct one and what both players answered.
 */
public class DB_Questions {
  
  /**
   * The local row id is a long, while the game id next to it is text.
   */
  private long id;
  private String gameid;
  /**
   * The question's own id, separate from the row id above.
   */
  private int questionid;
  private int category;
  /**
   * q is the round and qn the question number inside that round, exposed as getRound and
   * getQuestionNumber.
   */
  private int q;
  private int qn;
  private String question;
  private String a1;
  private String a2;
  private String a3;
  private String a4;
  /**
   * Held as a String like the four answer texts, unlike user1 and user2, which are ints.
   */
  private String correct_answer;
  /**
   * user1 belongs to the own player and user2 to the opponent. Both are 0 until set.
   */
  private int user1;
  private int user2;

  public void setId(long id) {
    this.id = id;
  }
  
  public String getGameId() {
    return gameid;
  }

  public void setGameId(String gameId) {
    this.gameid = gameId;
  }
  
  public int getQuestionId() {
    return questionid;
  }

  public void setQuestionId(int questionId) {
    this.questionid = questionId;
  }
  
  public int getCategory() {
    return category;
  }

  public void setCategory(int category) {
    this.category = category;
  }
  
  public int getRound() {
    return q;
  }

  public void setRound(int round) {
    this.q = round;
  }
  
  public int getQuestionNumber() {
    return qn;
  }

  public void setQuestionNumber(int questionNumber) {
    this.qn = questionNumber;
  }
  
  public String getQuestion() {
    return question;
  }

  public void setQuestion(String question) {
    this.question = question;
  }
  
  public String getAnswer1() {
    return a1;
  }

  public void setAnswer1(String answer) {
    this.a1 = answer;
  }
  
  public String getAnswer2() {
    return a2;
  }

  public void setAnswer2(String answer) {
    this.a2 = answer;
  }
  
  public String getAnswer3() {
    return a3;
  }

  public void setAnswer3(String answer) {
    this.a3 = answer;
  }
  
  public String getAnswer4() {
    return a4;
  }

  public void setAnswer4(String answer) {
    this.a4 = answer;
  }
  
  public String getCorrectAnswer() {
    return correct_answer;
  }

  public void setCorrectAnswer(String correctAnswer) {
    this.correct_answer = correctAnswer;
  }
  
  /**
   * The own player's answer.
   */
  public int getUser1() {
    return user1;
  }

  public void setUser1(int answer) {
    this.user1 = answer;
  }
  
  /**
   * The opponent's answer; 0 while the opponent has not answered.
   */
  public int getUser2() {
    return user2;
  }

  public void setUser2(int answer) {
    this.user2 = answer;
  } 
  
  
} //END
