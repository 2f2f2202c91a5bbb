/*
 * Stores quiz questions in the SQLite table questions and reads them back, keyed by game id, round
 * and question number. An instance must be opened before use. open obtains a writable database
 * from DB_Helper, the instance methods use it, and close releases the helper. The static methods
 * wrap that open, single operation, close sequence for callers holding only a Context.
 */
package com.jalsavan.edu.dbutil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;

import com.jalsavan.edu.L;

public class DB_QuestionsDataSource {

	/**
	 * Maximum row age in milliseconds; deleteOld removes rows whose date is older than the current
	 * time minus this value.
	 */
	private static int timePeriodToDelete = 604800000;
	
	// Database fields
    private SQLiteDatabase database;
    private DB_Helper dbHelper;
    /**
     * Order matters: cursorToQuestion reads columns by index 0..13 in this order.
     */
    private String[] allColumns = { "_id",
    		"gameid",
    		"questionid",
    		"category",
    		"q",
    		"qn",
    		"question",
    		"a1",
    		"a2",
    		"a3",
    		"a4",
    		"correct_answer",
    		"user1",
    		"user2",
    		"date"
    		};

	public DB_QuestionsDataSource(Context context) {
		dbHelper = new DB_Helper(context);
	}

	/**
	 * Must run before setQuestions, getQuestion or deleteOld, since they use database, which stays
	 * null until then.
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Replaces a question. The delete first removes rows with the same game id, round and question
	 * number, so saving the same triple twice leaves one row. The game id is bound as a parameter,
	 * while round and number are ints written into the clause.
	 */
	public void setQuestions(DB_Questions question) {
		// Remove any stored copy of this question first
		database.delete("questions", "gameid = ?" + 
				" AND q = " + question.getRound() + 
				" AND qn = " + question.getQuestionNumber(),
				new String[] { String.valueOf(question.getGameId()) });
		
		// Set values
		ContentValues values = new ContentValues();
		values.put("gameid", question.getGameId());
		values.put("questionid", question.getQuestionId());
		values.put("category", question.getCategory());
		values.put("q", question.getRound());
		values.put("qn", question.getQuestionNumber());
		values.put("question", question.getQuestion());
		values.put("a1", question.getAnswer1());
		values.put("a2", question.getAnswer2());
		values.put("a3", question.getAnswer3());
		values.put("a4", question.getAnswer4());
		values.put("correct_answer", question.getCorrectAnswer());
		values.put("user1", (question.getUser1() ) );
		values.put("user2", (question.getUser2() ) );
		// Insertion time, which deleteOld compares against its cutoff.
		values.put("date", System.currentTimeMillis() );

		// A disk I/O failure is only logged, so the caller gets no error and the question is not
		// stored.
		try	{ 
			database.insert("questions", null, values);
			} 
		catch (SQLiteDiskIOException e)	{
			L.debug (e.toString() );
			}
	}

	public void deleteOld() {
		long periodToDelete   = System.currentTimeMillis() - timePeriodToDelete;
		database.delete("questions", "date < " + periodToDelete , null);
	}


	/**
	 * Returns null when no row matches; if several rows match, only the first one the query
	 * returns is converted.
	 */
	public DB_Questions getQuestion(String gameId, int round, int questionNumber) {
		DB_Questions question = null;
		int count;
		L.debug ("gameid = '" + gameId  + " " + round + " " + questionNumber  );
		Cursor cursor = database.query("questions",
				allColumns, 
				"gameid = ?" + 
				" AND q = " + round +
				" AND qn = " + questionNumber,
				new String[] { String.valueOf(gameId) }, null, null, null);

		// Positions the cursor on the first row so cursorToQuestion reads from it; with a count of
		// zero no conversion happens.
		cursor.moveToFirst();
		count = cursor.getCount();
		if ( count > 0)
			question = cursorToQuestion(cursor);
		// Make sure to close the cursor
		cursor.close();
		return question;
	}


	// Reading a row from the database into a DB_Questions object
	private DB_Questions cursorToQuestion(Cursor cursor) {
		// The date column is fetched by the query but is not copied into the object.
		DB_Questions question = new DB_Questions();
		question.setId(cursor.getLong(0));
		question.setGameId(cursor.getString(1));
		question.setQuestionId(cursor.getInt(2));
		question.setCategory(cursor.getInt(3));
		question.setRound(cursor.getInt(4));
		question.setQuestionNumber(cursor.getInt(5));
		question.setQuestion(cursor.getString(6));
		question.setAnswer1(cursor.getString(7));
		question.setAnswer2(cursor.getString(8));
		question.setAnswer3(cursor.getString(9));
		question.setAnswer4(cursor.getString(10));
		question.setCorrectAnswer(cursor.getString(11));
		question.setUser1(cursor.getInt(12));
		question.setUser2(cursor.getInt(13));
		return question;
	}


	/**
	 * Each static helper builds its own data source, so every call opens and closes the database
	 * separately.
	 */
	public static void createQuestion(Context ctx, DB_Questions question) {
		DB_QuestionsDataSource dBquestion   = new DB_QuestionsDataSource(ctx);
		dBquestion.open();
		dBquestion.setQuestions(question);
		dBquestion.close();
	}


	public static DB_Questions retrieveQuestion(Context ctx, String gameId, int round, int questionNumber) {
		DB_QuestionsDataSource dBquestion   = new DB_QuestionsDataSource(ctx);
		dBquestion.open();
		DB_Questions question = dBquestion.getQuestion(gameId, round, questionNumber);
		dBquestion.close();
		return question;
	}


	public static void deleteOld(Context ctx) {
		DB_QuestionsDataSource dBquestion   = new DB_QuestionsDataSource(ctx);
		dBquestion.open();
		dBquestion.deleteOld();
		dBquestion.close();
	}

}
