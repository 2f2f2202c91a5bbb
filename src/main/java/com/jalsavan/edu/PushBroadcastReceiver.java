/*
 * Handles incoming push broadcasts whose extras carry a JSON payload under "com.parse.Data".
 * `onReceive` logs every key, stores the payload in the local notification database keyed by the
 * numeric game id, and, only when no game is running, hands it to `prepareJsonForNotification`.
 * `notify` then picks a target screen by message type: it either posts a system notification or
 * sends a local broadcast to an open chat or game screen. The reload methods repost stored rows
 * with sound, vibration and broadcasts turned off, and `dismissAllNotifications` cancels
 * notifications by stored row id.
 */
package com.jalsavan.edu;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseIntArray;

import com.jalsavan.edu.dbutil.DB_NotificationDataSource;
import com.jalsavan.edu.dbutil.DB_Notifications;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushBroadcastReceiver extends BroadcastReceiver{
	
	// app specific keys
	public static final String PARSE_JSON_ALERT_KEY 					= "alertMessage";
	/**
	 * Short payload keys: "t" holds the message type, "g" the game id and "o" the opponent's
	 * username.
	 */
	public static final String PARSE_JSON_TYPE_KEY 						= "t";
	public static final String PARSE_JSON_SHOW_MESSAGE_KEY 				= "";
	public static final String PARSE_JSON_GAME_ID_KEY 					= "g";
	public static final String PARSE_JSON_OPPONENT_USERNAME_KEY			= "o";
	public static final String PARSE_JSON_MESSAGE_KEY 					= "message";

	public static final String PARSE_JSON_PUSH_HASH_KEY					= "push_hash";
	  
	public static final String PARSE_JSON_TYPE_VALUE_CHAT 				= "chat";
	public static final String PARSE_JSON_TYPE_VALUE_GAME 				= "game";
	public static final String PARSE_JSON_SOUND_KEY 					= "sound";
	public static final String PARSE_JSON_BADGE_KEY 					= "badge";
	public static final String PARSE_JSON_PID_KEY 						= "pid";
	
	// built in parse data
	public static final String PARSE_EXTRA_DATA_KEY = "com.parse.Data";
	public static final String PARSE_JSON_CHANNELS_KEY = "com.parse.Channel";
	// action for sending broadcast
	public static final String GAME_ACTION 	= "com.jalsavan.Push";
	/**
	 * Actions of the local broadcasts that `notify` sends to screens that are already open.
	 */
	public static final String CHAT_EVENT 	= "chatEvent";
	public static final String GAME_EVENT 	= "gameEvent";
	 
	@Override
	 public void onReceive(Context context, Intent intent)
	 {
		// Only JSON and number-format errors are caught. A missing or non-numeric "g" stops
		// processing before anything is posted, because `notify` parses it too.
		try
		{  
			//extract relevant information
			String action  		  	= intent.getAction();
			String channel 			= intent.getExtras().getString(PARSE_JSON_CHANNELS_KEY);
			String intentExtrasString = intent.getExtras().getString(PARSE_EXTRA_DATA_KEY);
			JSONObject json 		= new JSONObject(intentExtrasString);

			L.debug("JalsaVan", "got action " + action + " on channel " + channel + " with:");
			 
			Iterator<String> itr = json.keys();
			while (itr.hasNext()) 
			{
				String key = itr.next();
			    L.debug("JalsaVan", "..." + key + " => " + json.getString(key));
			}
			
			String gameId = json.getString(PARSE_JSON_GAME_ID_KEY);
			 
			//insert push notification in local database
			DB_NotificationDataSource datasource = new DB_NotificationDataSource(context);
			datasource.open();
			datasource.createNotification(Integer.parseInt(gameId), json);
			datasource.close();
			
			// is game running?
			L.debug("is game running? " + LocalStorage.isGameRunning());
			// While a game is running the push is only stored; the reload methods can post it
			// later.
			if(!LocalStorage.isGameRunning()){
				L.debug("prepare notification");
				prepareJsonForNotification(context, json);
			}
		}
		catch (JSONException e)
		{
			L.debug("JalsaVan", "JSONException: " + e.getMessage());
		}
		catch (NumberFormatException e) 
		{
			L.debug("JalsaVan", "NumberFormatException: " + e.getMessage());	
		}
	 }

	/**
	 * "t", "o" and "alertMessage" are required: if one is missing, the exception is printed and
	 * nothing is posted. A missing or empty "g" becomes "0".
	 */
	private void prepareJsonForNotification(Context ctx, JSONObject dataObject) 
	{
		try 
		{
			String type = dataObject.getString(PARSE_JSON_TYPE_KEY);
			String gameId;
			
			gameId = dataObject.optString(PARSE_JSON_GAME_ID_KEY);
			
			String opponent = dataObject.getString(PARSE_JSON_OPPONENT_USERNAME_KEY);
			String alert = dataObject.getString(PARSE_JSON_ALERT_KEY);
			if(gameId == null || gameId.length() == 0) gameId = "0";
			// Live pushes use the user's notification setting for sound and vibration and allow
			// broadcasts; the reload methods pass false for both.
			notify(ctx, type, gameId, opponent, alert, LocalStorage.getEnabledNotifications(), true);
		} 
		catch (JSONException e) {e.printStackTrace();}
	}
	
	private void notify(Context ctx, String type, String gameId, String opponent, String alert,
			Boolean vibration_sound, Boolean broadcast) 
	{
		boolean createNotification = false;
		Intent intent_activity = null;
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		L.debug("JalsaVan", "notification options: " + type);
		
		// Set chat intent
		if(type.equals(PARSE_JSON_TYPE_VALUE_CHAT))
		{
			L.debug("notification user: " + opponent);
			L.debug("notification gameid: " + gameId);
			// A chat with the opponent whose chat is already open gets no notification; that
			// screen is told through `CHAT_EVENT` instead. On replays, where `broadcast` is false,
			// nothing happens.
			if(!opponent.equals(LocalStorage.getActiveChat()))
			{
				intent_activity = new Intent(ctx, SS9ChatActivity.class);
				intent_activity.putExtra("opponentUsername", opponent);
				intent_activity.putExtra("gameId", gameId);
				createNotification = true;
			}
			else
			{
				Intent localIntent = new Intent(CHAT_EVENT);
				localIntent.putExtra( "gameId", gameId );
				localIntent.putExtra( "opponent", opponent );
				if(broadcast) 
				{
					LocalBroadcastManager.getInstance(ctx).sendBroadcast(localIntent);
					L.debug("send chat broadcast");
				}
			}
		}
		// Set game intents
		else if(type.equals(PARSE_JSON_TYPE_VALUE_GAME))
		{
			// Game-type and other-type messages both clear the stored "prefs_games_TimeMillis"
			// time before anything else.
			LocalStorage.killTime( "prefs_games_TimeMillis" );
			// A notification is posted only when this game is not the active one, but `GAME_EVENT`
			// is broadcast either way whenever `broadcast` is true.
			if(!gameId.equals(LocalStorage.getActiveGame()))
			{
				intent_activity = new Intent(ctx, SS6RunningGameActivity.class);
				intent_activity.putExtra("gameId", gameId);
				createNotification = true;
			}
			
			Intent localIntent = new Intent(GAME_EVENT);
			localIntent.putExtra( "gameId", gameId );
			if(broadcast) 
			{
				LocalBroadcastManager.getInstance(ctx).sendBroadcast(localIntent);
				L.debug("send game broadcast");
			}
		} 
		else if(!type.equals(PARSE_JSON_TYPE_VALUE_CHAT)) 
		{ 
			// Any type that is neither chat nor game opens the games-updated screen.
			LocalStorage.killTime( "prefs_games_TimeMillis" );
			intent_activity = new Intent(ctx, SS3GamesUpdatedActivity.class);
			createNotification = true;
		}
		
		if(createNotification)
		{
			intent_activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// A timestamp action makes this intent differ from earlier ones, so a new pending
			// intent is not matched to a stale one.
			intent_activity.setAction(Long.toString(System.currentTimeMillis()));
			
			Uri notificationSound = Uri.parse( "android.resource://" + ctx.getPackageName() + "/" + R.raw.push_notif);
			int icon = R.drawable.icon_notification_android;
		       
			// The game id doubles as notification id and request code, so a newer push for game 42
			// replaces the shown game-42 notification. A non-numeric id throws
			// `NumberFormatException`.
			int notificationId = Integer.parseInt(gameId);
		
			// `FLAG_CANCEL_CURRENT` drops any earlier pending intent with the same request code,
			// so the extras always come from this push.
			PendingIntent pi = PendingIntent.getActivity(ctx, notificationId, intent_activity, PendingIntent.FLAG_CANCEL_CURRENT);
		
			NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(ctx)
			        .setContentTitle(ctx.getResources().getString(R.string.app_name))
			        .setContentText(alert)
			        .setSmallIcon(icon)
			        .setContentIntent(pi)
			        .setAutoCancel(true)
			        .setStyle(new NotificationCompat.BigTextStyle().bigText(alert))
			        .setDeleteIntent(getDeleteIntent(ctx, notificationId));
			if(vibration_sound)
			{
				mNotificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
				mNotificationBuilder.setSound(notificationSound);
			}
					
			Notification mNotification = mNotificationBuilder.build();
					
			// With sound off, the notification gets an explicit vibrate pattern of two zero-length
			// entries.
			if(!vibration_sound)
				mNotification.vibrate = new long[2];
					
			nm.notify(notificationId, mNotification);
			L.debug("create notification with " + gameId);
		}
	}
	
	/**
	 * Reposts stored notifications whose game id is a key in `gameIds`; the array's values are
	 * ignored. For example, key 42 reposts every row whose game is "42", silently and without
	 * broadcasts.
	 */
	public void reloadNotifications(Context context, SparseIntArray gameIds)
	{
		DB_NotificationDataSource datasource = new DB_NotificationDataSource(context);
		datasource.open();
		List<DB_Notifications> notifications = datasource.getAllNotifications();
		for(int j=0;j<notifications.size();j++) 
		{
			DB_Notifications notification = notifications.get(j);
			if(gameIds.indexOfKey(Integer.parseInt(notification.getGame())) >= 0)
			{
				notify(context, notification.getType(), notification.getGame(), notification.getOpponent(), notification.getAlert(), false, false);
			}
		}
		datasource.close();
	}
	
	/**
	 * Same replay as `reloadNotifications`, but for every stored row without filtering.
	 */
	public void reloadAllNotifications(Context context)
	{
		DB_NotificationDataSource datasource = new DB_NotificationDataSource(context);
		datasource.open();
		List<DB_Notifications> notifications = datasource.getAllNotifications();
		for(int j=0;j<notifications.size();j++)
		{
			DB_Notifications notification = notifications.get(j);
			notify(context, notification.getType(), notification.getGame(), notification.getOpponent(), notification.getAlert(), false, false);
		}
		datasource.close();
	}
	
	/**
	 * On swipe-away, this sends a broadcast to `DeleteNotificationsBroadcastReceiver` carrying the
	 * id. Using the id as request code gives each game its own delete intent.
	 */
	protected PendingIntent getDeleteIntent(Context ctx, int id) 
	{
		Intent intent = new Intent(ctx, DeleteNotificationsBroadcastReceiver.class);
		intent.setAction("notification_cancelled");
		intent.putExtra("id", id);
		return PendingIntent.getBroadcast(ctx, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Cancels one system notification per stored row, using the row's own id.
	 */
	public void dismissAllNotifications(Context ctx) 
	{
		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        DB_NotificationDataSource datasource = new DB_NotificationDataSource(ctx);
        datasource.open();
        List<DB_Notifications> notifications = datasource.getAllNotifications();
        for(int j=0;j<notifications.size();j++) 
        {
        	DB_Notifications notification = notifications.get(j);
        	// The stored row id is the game id that the notification was posted under.
        	notificationManager.cancel((int)notification.getId());
        }
        datasource.close();
	}
	 
}
