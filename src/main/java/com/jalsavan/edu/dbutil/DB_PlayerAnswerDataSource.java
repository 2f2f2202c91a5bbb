/*
 * Tracks a player's answers per game and round in a local SQLite table. open() must come first,
 * since every method uses the database handle it sets. createGameAnswers inserts a round with all
 * answers and the submitted flag at statusCreated, and setGameAnswers fills in one question at a
 * time. setSubmitted and setSubmittedWithoutRound change the flag, and deleteAllSubmittedAndOld
 * prunes old and submitted rows. getGameAnswers reads one row back via cursorToPlayerAnswers, and
 * the static helpers returnLastRoundToPlay and fixAnswers interpret that row without touching the
 * database.
 */
package com.jalsavan.edu.dbutil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.util.SparseArray;

import com.jalsavan.edu.L;

public class DB_PlayerAnswerDataSource {

    // Database fields
    private SQLiteDatabase database;
    private DB_Helper dbHelper;
    /**
     * The order must match the indexes read in cursorToPlayerAnswers.
     */
    private String[] allColumns = {DB_Helper.TABLE3_COLUMN_ID,
            DB_Helper.TABLE3_COLUMN_GAME_ID, DB_Helper.TABLE3_COLUMN_Q_ROUND,
            DB_Helper.TABLE3_COLUMN_A1, DB_Helper.TABLE3_COLUMN_A2,
            DB_Helper.TABLE3_COLUMN_A3, DB_Helper.TABLE3_COLUMN_A4,
            DB_Helper.TABLE3_COLUMN_R1, DB_Helper.TABLE3_COLUMN_R2,
            DB_Helper.TABLE3_COLUMN_R3, DB_Helper.TABLE3_COLUMN_R4,
            DB_Helper.TABLE3_COLUMN_DATE, DB_Helper.TABLE3_COLUMN_SUBMITTED};

    /**
     * 7 days × 24 h × 60 min × 60 s × 1000 ms = 604,800,000 ms, which fits in an int.
     */
    private static int timePeriodToDelete = 604800000; // 1 Week in
    // milliseconds
    public static int statusCreated = -1;
    /**
     * These are the other values of the submitted column. deleteAllSubmittedAndOld matches the
     * literal 1, which is the value of statusSubmitted. The fields are static and not final, so
     * reassigning one changes it for every instance.
     */
    public static int statusReadyToSubmit = 0;
    public static int statusSubmitted = 1;

    // *** Methods ***
    public DB_PlayerAnswerDataSource(Context context) {
        dbHelper = new DB_Helper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public void createGameAnswers(String gameID, int q) {

        // Answers start at statusCreated and right-answer flags at 0. The date is the insert time
        // in milliseconds, which deleteAllSubmittedAndOld later compares against the one-week
        // cutoff.
        ContentValues values = new ContentValues();

        values.put(DB_Helper.TABLE3_COLUMN_GAME_ID, gameID);
        values.put(DB_Helper.TABLE3_COLUMN_Q_ROUND, q);

        // Player's answers
        values.put(DB_Helper.TABLE3_COLUMN_A1, statusCreated);
        values.put(DB_Helper.TABLE3_COLUMN_A2, statusCreated);
        values.put(DB_Helper.TABLE3_COLUMN_A3, statusCreated);
        values.put(DB_Helper.TABLE3_COLUMN_A4, statusCreated);

        // Correct answers by questions
        values.put(DB_Helper.TABLE3_COLUMN_R1, 0);
        values.put(DB_Helper.TABLE3_COLUMN_R2, 0);
        values.put(DB_Helper.TABLE3_COLUMN_R3, 0);
        values.put(DB_Helper.TABLE3_COLUMN_R4, 0);

        values.put(DB_Helper.TABLE3_COLUMN_DATE, System.currentTimeMillis());

        values.put(DB_Helper.TABLE3_COLUMN_SUBMITTED, statusCreated);

        // Disk I/O failures are only logged, so the round can be missing afterwards with no error
        // reaching the caller.
        try {
            database.insert(DB_Helper.TABLE3_NAME, null, values);
        } catch (SQLiteDiskIOException ex) {
            L.debug(ex.toString());
        }
    }

    public void setGameAnswers(String gameID, int q, int question,
                               int answer, int correct) {

        ContentValues values = new ContentValues();
        String theNumber = "1";
        String theField = DB_Helper.TABLE3_COLUMN_R1;

        // Only 2, 3 and 4 change the defaults; any other question number, including 0 or 5, writes
        // to question 1. Example: question 3 with answer 2 and correct 1 sets a3 = 2 and r3 = 1
        // for the matching game and round.
        if (question == 2) {
            theNumber = "2";
            theField = DB_Helper.TABLE3_COLUMN_R2;
        } else if (question == 3) {
            theNumber = "3";
            theField = DB_Helper.TABLE3_COLUMN_R3;
        } else if (question == 4) {
            theNumber = "4";
            theField = DB_Helper.TABLE3_COLUMN_R4;
        }

        // The answer column is named by the literal prefix "a" plus the number rather than through
        // a TABLE3_COLUMN_A constant.
        String column = "a" + theNumber;
        values.put(column, answer);

        values.put(theField, correct);

        // One game can hold several round rows, so the game id and the round together select the
        // row to update.
        String strFilter = DB_Helper.TABLE3_COLUMN_GAME_ID + " = ? AND "
                + DB_Helper.TABLE3_COLUMN_Q_ROUND + " = ?";

        try {
            database.update(DB_Helper.TABLE3_NAME, values, strFilter,
                    new String[]{gameID, String.valueOf(q)});
        } catch (SQLiteDiskIOException ex) {
            L.debug(ex.toString());
        }
    }

    public void deleteGameAnswers(String gameID) {

        // Removes every round of the game.
        database.delete(DB_Helper.TABLE3_NAME,
                DB_Helper.TABLE3_COLUMN_GAME_ID + " = ?",
                new String[]{String.valueOf(gameID)});
    }

    public void setSubmitted(String gameID, int q, int value) {

        ContentValues values = new ContentValues();
        values.put(DB_Helper.TABLE3_COLUMN_SUBMITTED, value);

        String strFilter = DB_Helper.TABLE3_COLUMN_GAME_ID + "= ? AND "
                + DB_Helper.TABLE3_COLUMN_Q_ROUND + " = ?";

        try {
            database.update(DB_Helper.TABLE3_NAME, values, strFilter,
                    new String[]{gameID, String.valueOf(q)});
        } catch (SQLiteDiskIOException ex) {
            L.debug(ex.toString());
        }
    }

    public void setSubmittedWithoutRound(String gameID, int value) {

        ContentValues values = new ContentValues();
        values.put(DB_Helper.TABLE3_COLUMN_SUBMITTED, value);

        String strFilter = DB_Helper.TABLE3_COLUMN_GAME_ID + "= ? ";

        // Unlike setSubmitted, this changes the flag of every round row of the game.
        try {
            database.update(DB_Helper.TABLE3_NAME, values, strFilter,
                    new String[]{gameID});
        } catch (SQLiteDiskIOException ex) {
            L.debug(ex.toString());
        }
    }

    public void deleteAllSubmittedAndOld() {

        // Example: at now = 1,000,000,000,000 ms the cutoff is 999,395,200,000, so rows created
        // more than a week earlier are deleted, as are any submitted rows whatever their age.
        long date = System.currentTimeMillis();
        long last_timestamp = date - timePeriodToDelete;

        String strFilter = DB_Helper.TABLE3_COLUMN_SUBMITTED + " = 1 OR "
                + DB_Helper.TABLE3_COLUMN_DATE + " < " + last_timestamp;

        try {
            database.delete(DB_Helper.TABLE3_NAME, strFilter, null);
        } catch (SQLiteDiskIOException ex) {
            L.debug(ex.toString());
        }
    }

    public DB_PlayerAnswers getGameAnswers(String gameid) {

        DB_PlayerAnswers gameAnswers = null;
        String strFilter = DB_Helper.TABLE3_COLUMN_GAME_ID + " = '" + gameid + "' AND "
                + DB_Helper.TABLE3_COLUMN_Q_ROUND + " = ";
        L.debug(strFilter);

        // Only the game id filters the query and no order is given. When several rounds are
        // stored, the row read is whichever one SQLite returns first. Null is returned when the
        // game has no rows.
        Cursor cursor = database.query(DB_Helper.TABLE3_NAME, allColumns
                , DB_Helper.TABLE3_COLUMN_GAME_ID
                + " = ?", new String[]{String.valueOf(gameid)}, null, null, null);

        cursor.moveToFirst();
        int len = cursor.getCount();
        if (len > 0) {
            gameAnswers = cursorToPlayerAnswers(cursor);
        }

        // make sure to close the cursor
        cursor.close();

        return gameAnswers;
    }

    /**
     * The indexes follow allColumns; column 11 is the date and column 12 the submitted status.
     */
    private DB_PlayerAnswers cursorToPlayerAnswers(Cursor cursor) {
        // No setter receives the date, so the returned object carries no date.
        DB_PlayerAnswers gameAnswer = new DB_PlayerAnswers();
        gameAnswer.setId(cursor.getLong(0));
        gameAnswer.setGameId(cursor.getString(1));
        gameAnswer.setRound(cursor.getInt(2));

        gameAnswer.setAnswer1(cursor.getInt(3));
        gameAnswer.setAnswer2(cursor.getInt(4));
        gameAnswer.setAnswer3(cursor.getInt(5));
        gameAnswer.setAnswer4(cursor.getInt(6));

        gameAnswer.setRightAnswer1(cursor.getInt(7));
        gameAnswer.setRightAnswer2(cursor.getInt(8));
        gameAnswer.setRightAnswer3(cursor.getInt(9));
        gameAnswer.setRightAnswer4(cursor.getInt(10));

        gameAnswer.setSubmitted(cursor.getInt(12));
        return gameAnswer;
    }

    /**
     * Returns the index of the first answer still at statusCreated, from 0 to 3. Example: answer1
     * = 2 and answer2 = -1 give 1. A null row, or one with all four questions answered, also gives
     * 0.
     */
    public static int returnLastRoundToPlay(DB_PlayerAnswers gameAnswers) {

        int round = 0;

        if (gameAnswers != null) {
            int answer1 = gameAnswers.getAnswer1();
            int answer2 = gameAnswers.getAnswer2();
            int answer3 = gameAnswers.getAnswer3();
            int answer4 = gameAnswers.getAnswer4();

            if (answer1 == statusCreated) {
                round = 0;
            } else if (answer2 == statusCreated) {
                round = 1;
            } else if (answer3 == statusCreated) {
                round = 2;
            } else if (answer4 == statusCreated) {
                round = 3;
            }
        }

        return round;
    }

    /**
     * Clears and refills the caller's array in place and returns that same instance. Keys 1 to 4
     * hold the stored answers as text, so an unanswered one appears as "-1". A null row leaves the
     * array empty.
     */
    public static SparseArray<String> fixAnswers(DB_PlayerAnswers gameAnswers, SparseArray<String> answers) {

        answers.clear();

        if (gameAnswers != null) {
            int answer1 = gameAnswers.getAnswer1();
            int answer2 = gameAnswers.getAnswer2();
            int answer3 = gameAnswers.getAnswer3();
            int answer4 = gameAnswers.getAnswer4();

            answers.put(1, String.valueOf(answer1));
            answers.put(2, String.valueOf(answer2));
            answers.put(3, String.valueOf(answer3));
            answers.put(4, String.valueOf(answer4));

        }

        return answers;

    }

} // END
