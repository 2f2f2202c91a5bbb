/*
 * Keeps push notifications in a local SQLite table, one row per notification id and type. open()
 * obtains the writable database that every other method needs, so it must be called first.
 * createNotification reads five string fields from a JSON object, clears any earlier row with the
 * same id and type through deleteNotificationType, and inserts the new row. getAllNotifications
 * reads the table back through cursorToNotification into DB_Notifications objects.
 */
package com.jalsavan.edu.dbutil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DB_NotificationDataSource {
  
  // Database fields
  private SQLiteDatabase database;
  private DB_Helper dbHelper;
  /**
   * The order must match the indexes read in cursorToNotification.
   */
  private String[] allColumns = { DB_Helper.TABLE1_COLUMN_ID, DB_Helper.TABLE1_COLUMN_G, DB_Helper.TABLE1_COLUMN_O, DB_Helper.TABLE1_COLUMN_HASH
      , DB_Helper.TABLE1_COLUMN_T, DB_Helper.TABLE1_COLUMN_ALERT };

  public DB_NotificationDataSource(Context context) {
    dbHelper = new DB_Helper(context);
  }

  public synchronized void open() throws SQLException {
    database = dbHelper.getWritableDatabase();
  }

  public void close() {
    dbHelper.close();
  }

  /**
   * Saves one notification under the given id. Any row with the same id and type is removed first, so
   * a repeated notification replaces the older one.
   */
  public void createNotification(int id, JSONObject jObject) {
    ContentValues values = new ContentValues();
    
    String g = "";
    String o = "";
    String push_hash = "";
    String t = "";
    String alertMessage = "";
    
    // If any key is missing, getString throws. The fields after it keep their empty default and
    // the delete of the earlier row is skipped, yet the row is still inserted. For example, JSON
    // without "t" stores g, o and push_hash with an empty type and alert.
    try {
      g = jObject.getString("g");
      o = jObject.getString("o");
      push_hash = jObject.getString("push_hash");
      t = jObject.getString("t");
      alertMessage = jObject.getString("alertMessage");
      
      //First delete the same notifications
      deleteNotificationType(id, t);
    } catch (JSONException e) {
        e.printStackTrace();
    }
    
    values.put(DB_Helper.TABLE1_COLUMN_ID, id);
    values.put(DB_Helper.TABLE1_COLUMN_G, g);
    values.put(DB_Helper.TABLE1_COLUMN_O, o);
    values.put(DB_Helper.TABLE1_COLUMN_HASH, push_hash);
    values.put(DB_Helper.TABLE1_COLUMN_T, t);
    values.put(DB_Helper.TABLE1_COLUMN_ALERT, alertMessage);
    
    database.insert(DB_Helper.TABLE1_NAME, null, values);
  }
  
  public void deleteNotification(int id) {
    
    // The id is written into the SQL as a number, and every type stored under that id is removed.
    database.delete(DB_Helper.TABLE1_NAME, DB_Helper.TABLE1_COLUMN_ID
        + " = " + id, null);
  }
  
  public int deleteNotificationType(int id, String type) {
    
    // Returns how many rows were deleted. The type is bound as an argument, so a null type is
    // matched as the text null.
    return database.delete(DB_Helper.TABLE1_NAME, DB_Helper.TABLE1_COLUMN_ID
        + " = " + id + " AND " + DB_Helper.TABLE1_COLUMN_T + " = ?", new String[]{String.valueOf(type)});
  }
  
  public void deleteAllNotification() {
    
    database.delete(DB_Helper.TABLE1_NAME, null, null);
  }  

  public List<DB_Notifications> getAllNotifications() {
    List<DB_Notifications> notifications = new ArrayList<DB_Notifications>();
    
    // No ordering is requested, so the list follows whatever order SQLite returns.
    Cursor cursor = database.query(DB_Helper.TABLE1_NAME, allColumns, null, null, null, null, null);
    
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      DB_Notifications notification = cursorToNotification(cursor);
      notifications.add(notification);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return notifications;
  }

  private DB_Notifications cursorToNotification(Cursor cursor) {
    DB_Notifications notification = new DB_Notifications();
    notification.setId(cursor.getLong(0));
    notification.setGame(cursor.getString(1));
    notification.setOpponent(cursor.getString(2));
    notification.setHash(cursor.getString(3));
    notification.setType(cursor.getString(4));
    notification.setAlert(cursor.getString(5));
    return notification;
  }
  
} //END
