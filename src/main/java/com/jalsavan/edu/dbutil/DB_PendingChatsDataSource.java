/*
 * Writes and reads chat messages for one conversation. It uses the same table, columns, escaping
 * and two-direction filter as DB_ChatsDataSource, so rows stored by either class are visible to
 * the other. The database handle comes from open(), which has to run before any insert, query or
 * delete. A message goes in through createChatMessage and comes back in date order through
 * getAllChatMessages. getLastDate reports the newest date of a conversation, and cursorToChat maps
 * the fixed column order to a record.
 */
package com.jalsavan.edu.dbutil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.jalsavan.edu.LocalStorage;
import com.jalsavan.edu.SS9ChatRow;

import java.util.ArrayList;

public class DB_PendingChatsDataSource {
  
  // Database fields
  private SQLiteDatabase database;
  private DB_Helper dbHelper;
  /**
   * The order must match the indexes read in cursorToChat.
   */
  private String[] allColumns = { DB_Helper.TABLE2_COLUMN_ID, DB_Helper.TABLE2_COLUMN_CHAT_FROM, DB_Helper.TABLE2_COLUMN_CHAT_TO, DB_Helper.TABLE2_COLUMN_DATE
      , DB_Helper.TABLE2_COLUMN_MSG};

  public DB_PendingChatsDataSource(Context context) {
    dbHelper = new DB_Helper(context);
  }

  public void open() throws SQLException {
    database = dbHelper.getWritableDatabase();
  }

  public void close() {
    dbHelper.close();
  }

  /**
   * The from column is always the row's username. The to column becomes sender_username for a row
   * marked mine and the logged-in user otherwise. Example: "ana" marked mine with sender_username
   * "carl" is stored from "ana" to "carl". Returns the insert's row id, or -1 on failure.
   */
  public long createChatMessage(SS9ChatRow chatrow, String sender_username, String id, String date_format) {
    
    ContentValues values = new ContentValues();
    
    String myuser = LocalStorage.getUsername();
    DB_Chats tmp_chat = new DB_Chats();
    tmp_chat.setUsername1(chatrow.getUsername());
    tmp_chat.setMessage(chatrow.getMessage());
    if (chatrow.isMine())
      tmp_chat.setUsername2(sender_username);
    else
      tmp_chat.setUsername2(myuser);
    tmp_chat.setDate(date_format);
    
    values.put(DB_Helper.TABLE2_COLUMN_ID, id);
    values.put(DB_Helper.TABLE2_COLUMN_CHAT_FROM, tmp_chat.getUsername1());
    values.put(DB_Helper.TABLE2_COLUMN_CHAT_TO, tmp_chat.getUsername2());
    values.put(DB_Helper.TABLE2_COLUMN_DATE, tmp_chat.getDate());
    values.put(DB_Helper.TABLE2_COLUMN_MSG, tmp_chat.getMessage());
    
    return database.insert(DB_Helper.TABLE2_NAME, null, values);
  }
    
  
  public void deleteChatMessages(String username2) {
    
    String whereSQL = getWhereSQL(username2);
    
    // Null arguments are passed because getWhereSQL already embeds the escaped names. Both
    // directions of the conversation are removed.
    database.delete(DB_Helper.TABLE2_NAME, whereSQL, null);
  }

  
  public void deleteAllChatMessages() {
    
    // A null where clause empties the whole table, including rows written through
    // DB_ChatsDataSource.
    database.delete(DB_Helper.TABLE2_NAME, null, null);
  }  
  
  
  public ArrayList<SS9ChatRow> getAllChatMessages(String username2) {
    ArrayList<SS9ChatRow> ss9chats = new ArrayList<SS9ChatRow>();
    
    String whereSQL = getWhereSQL(username2);
    
    String orderByDate = DB_Helper.TABLE2_COLUMN_DATE + " ASC";

    Cursor cursor = database.query(DB_Helper.TABLE2_NAME, allColumns
        , whereSQL, null, null, null, orderByDate);
    
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      DB_Chats chat = cursorToChat(cursor);
      // Each record keeps only the sender and the text; the receiver, id and date are not carried
      // into the list.
      ss9chats.add(new SS9ChatRow(chat.getUsername1(), chat.getMessage()));
      cursor.moveToNext();
    }
    
    // make sure to close the cursor
    cursor.close();
    
    return ss9chats;
  }
  

  public String getLastDate(String username2) {
    
    String whereSQL = getWhereSQL(username2);
    
    String[] projection = new String[] {"MAX("+DB_Helper.TABLE2_COLUMN_DATE+")"};
    
    // MAX over the filter returns one row even when nothing matches, and that row then holds NULL,
    // which is turned into "" below. Example: no messages with the partner gives "".
    Cursor cursor = database.query(DB_Helper.TABLE2_NAME, projection, whereSQL, null, null, null, null);
    
    String returnDate = "";
    
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {      
      returnDate = cursor.getString(0);
      cursor.moveToNext();
    }
    cursor.close();
    
    if (returnDate == null)
      returnDate = "";
    
    return returnDate;
  }  
  
  
  private DB_Chats cursorToChat(Cursor cursor) {
    DB_Chats chat = new DB_Chats();
    chat.setId(cursor.getString(0));
    chat.setUsername1(cursor.getString(1));
    chat.setUsername2(cursor.getString(2));
    chat.setDate(cursor.getString(3));
    chat.setMessage(cursor.getString(4));
    return chat;
  }
  
  
  // Messages in both directions between the own user and the chat partner
  private String getWhereSQL(String username2) {
    // sqlEscapeString quotes both names and doubles any inner quotes, and String.valueOf makes a
    // null name the literal text null. Example: own user "ben" and partner "o'neil" give (from =
    // 'ben' AND to = 'o''neil') OR (from = 'o''neil' AND to = 'ben').
    String myuser = DatabaseUtils.sqlEscapeString(String.valueOf(LocalStorage.getUsername()));
    String partner = DatabaseUtils.sqlEscapeString(String.valueOf(username2));
    
    String whereSQL = "("+DB_Helper.TABLE2_COLUMN_CHAT_FROM + " = "+myuser+" AND "+DB_Helper.TABLE2_COLUMN_CHAT_TO + " = "+partner+") ";
    whereSQL += " OR ("+DB_Helper.TABLE2_COLUMN_CHAT_FROM + " = "+partner+" AND "+DB_Helper.TABLE2_COLUMN_CHAT_TO+" = "+myuser+")";
    
    return whereSQL;
  }
  

  
} //END
