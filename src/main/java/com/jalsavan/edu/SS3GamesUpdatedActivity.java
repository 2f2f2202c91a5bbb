/*
 * Shows the player's running and finished games as two-column rows of buttons built from a JSON
 * games reply, and opens a game, an opponent profile, settings, statistics, a new game or a new
 * chat from them. Games first come from a "games" intent extra or from Cache, then from
 * WebApi.getGames calls made in onResume, every 45 seconds between onStart and onStop, and on each
 * local "gameEvent" broadcast. Each reply reaches onTaskCompleted, where the thread id tells a
 * games fetch (ASYNC_GET_GAMES) apart from a game-open reply, whose thread id is the game id. The
 * aSyncKilled flag is set while paused, stopped or destroyed, and games replies that arrive then
 * are dropped.
 */
package com.jalsavan.edu;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.badoo.mobile.util.WeakHandler;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.parse.ParseFacebookUtils;
import com.jalsavan.edu.dbutil.DB_NotificationDataSource;
import com.jalsavan.edu.dbutil.DB_QuestionsDataSource;
import com.jalsavan.edu.util.CustomAlertDialog;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncApiCallOnTaskCompleted so every AsyncApiCall it starts, whether a games fetch or
 * a game open, reports back to onTaskCompleted on this instance.
 */
public class SS3GamesUpdatedActivity extends ActivityJalsaVan implements AsyncApiCallOnTaskCompleted  {
	/**
	 * Box images per game state: fixButton gives every button BOX_GO first, then swaps in BOX_STOP
	 * for the opponent state or BOX_IA for finished, so any other state keeps BOX_GO.
	 */
	private			static	final		int					BOX_GO = R.drawable.ss3_box_yellow_running_game_state;
	private			static	final		int					BOX_STOP = R.drawable.ss3_box_blue_running_game_state;
	private			static	final		int					BOX_IA = R.drawable.ss3_box_lightblue_finished_game_state;
	private			static	final		String				STATE_FINISHED	= "finished";
	private			static	final		String				STATE_USER		= "user";
	private			static	final		String				STATE_OPPONENT	= "opponent";
	/**
	 * Static flag that onCreate and the No buttons of the review and profile dialogs reset to
	 * false.
	 */
	private			static	boolean 						showReviewBox	= false; 
	/**
	 * Thread id for games fetches; onTaskCompleted compares against it to separate them from
	 * game-open calls, whose thread id is a game id.
	 */
	private			static	int									ASYNC_GET_GAMES = -1;
	/**
	 * Set from the "splash" intent extra in onCreate, logged in onResume, and reset to 0 in
	 * onPause and onDestroy.
	 */
	private			static	int									splash			= 0;
	private					UiLifecycleHelper 				uiHelper;
	/**
	 * Renewed in onCreate and onResume; the listeners, runnable and receiver reach this activity
	 * only through it.
	 */
	private 				WeakReference<Activity> 			weakActivity;
	/**
	 * Rebuilt empty by each loadGames, filled by fixButton for every game button, then written to
	 * LocalStorage.
	 */
	private					JSONArray							pastUserOpponents 	= null;
	/**
	 * Reload period: 1000 * 45 = 45000 ms between timed games fetches.
	 */
	private					final		int						timerSeconds		= 45;
	/**
	 * Shared by the settings, statistics, new-game, new-chat and game-open listeners, so a tap
	 * less than 1000 ms after the last accepted tap on any of them is ignored.
	 */
	private 				long 									mLastClickTime 		= 0;
	/**
	 * Carries myRunnable; onStop clears all its callbacks so the timed reload stops.
	 */
	private					WeakHandler 					reloadGameNew 		= new WeakHandler();
	/**
	 * True from onPause, onStop and onDestroy until onCreate, onStart or onResume; while true,
	 * onTaskCompleted ignores games replies.
	 */
	private 				boolean 								aSyncKilled 		= false;	
	private 				AdsInterstitial 					adsInterstitial 	=	null;
	private					AdsBanner							adsBanner			=	null;
	private 				Pollfish							pollfish			=	null;
	/**
	 * Given to Tools.fixTopLayout in onCreate; after the debounce it opens settings and then asks
	 * the interstitial to display.
	 */
	private 				OnClickListener 					settingsListener 	= new OnClickListener() { public void onClick(View v) {
																				        if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
																				        	mLastClickTime = SystemClock.elapsedRealtime();
																				        	Sounds.buttonClick();
																				            Tools.startSettingsActivity(weakActivity.get());
																				            adsInterstitial.displayInterstitial();
																				        }
																			 }};
	/**
	 * Same debounce and interstitial step as settingsListener, but opens the statistics screen.
	 */
	private 				OnClickListener 					statisticsListener 	= new OnClickListener() { public void onClick(View v) {
																				        if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
																					        mLastClickTime = SystemClock.elapsedRealtime();
																					        Sounds.buttonClick();
																					        Tools.startStatisticsActivity(weakActivity.get());
																					        adsInterstitial.displayInterstitial();
																					    }
																			 }};		 
	/**
	 * Fetches games and reposts itself 45000 ms later, so one post from onStart keeps a reload
	 * running until onStop removes it; if the weak reference is empty, it neither fetches nor
	 * reposts, which ends the chain.
	 */
	private 				Runnable 							myRunnable		= 	new Runnable() {
												    					    		@Override
												    					    		public void run() {
																					Activity act = weakActivity.get();
																					if (act != null) {
																						 // The cast holds because the referenced activity is
																						 // this class, which implements the callback
																						 // interface.
																						 new AsyncApiCall(ASYNC_GET_GAMES,(AsyncApiCallOnTaskCompleted)act,true).execute(WebApi.getGames());	
											    					 											 reloadGameNew.postDelayed(myRunnable,1000*timerSeconds);									 	    				    					    		        
								    										 }
				    					 									 }		
				    					 };

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Request code 32665 goes to ParseFacebookUtils to finish its authentication; any other
	    // result goes to uiHelper twice, first plainly and then with a FacebookDialog callback
	    // that only logs an error or success.
	    if (requestCode == 32665)
	      ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
	    else {
	    	   uiHelper.onActivityResult(requestCode, resultCode, data);	
	           uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
	               @Override
	               public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
	                   L.debug("Activity", String.format("Error: %s", error.toString()));
	               }

	               @Override
	               public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
	                   L.debug("Activity", "Success!");
	               }
	           });	    	
	    }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Before Eclair the platform does not call onBackPressed by itself, so a first, unrepeated
	    // back press is routed there by hand; the event still goes on to super.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR  && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
	    		onBackPressed();
	    return super.onKeyDown(keyCode, event);
	}

	
	@Override
	public void onBackPressed() {
		// Back never leaves directly; it always asks through the quit dialog first.
		showQuitBox().show();
	}
	
	
	/**
	 * Sets FLAG_NEEDS_MENU_KEY on the window through reflection, so the code does not need that
	 * constant at compile time.
	 */
	public static void addLegacyOverflowButton(Window window) {
		  // Precondition: the decor view must exist, which setContentView ensures; otherwise a
		  // RuntimeException is thrown.
		  if (window.peekDecorView() == null)
		    throw new RuntimeException ("Must call addLegacyOverflowButton() after setContentView()");
		  try {
		    // On platforms without the field, NoSuchFieldException is swallowed and the window is
		    // left as it was; an access failure is only logged.
		    window.addFlags (WindowManager.LayoutParams.class.getField ("FLAG_NEEDS_MENU_KEY").getInt (null));
			} 
		  catch (NoSuchFieldException e)  { 	}
		  catch (IllegalAccessException e) { 	Log.w ("JalsaVan", "Could not access FLAG_NEEDS_MENU_KEY in addLegacyOverflowButton()", e); }
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    weakActivity = new WeakReference<Activity>(this);      
	    // The quit dialog relaunches this activity with this extra, so that instance ends the
	    // process here before any layout is built.
	    if (getIntent().getBooleanExtra("Exit me", false)) {
	    	    System.exit(0);
	        }
	    // Stays empty when no "games" extra is present, which sends loading to the cache below.
	    String splashGames = "";
	    Bundle extras = getIntent().getExtras();
	    if(extras !=null) {
	        if (extras.containsKey("games")){
	        	splashGames= extras.getString("games");
	        }
	    }
		aSyncKilled = false;
		showReviewBox = false;
		Tools.setupGoogleAnalytics(weakActivity.get());
		App.showSplash=false;
        // The layout must be set before doAfterSetContentView and every findViewById call that
        // follows.
        setContentView(R.layout.ss3_games);
        doAfterSetContentView();
        View topLayout = findViewById(R.id.topLayout);
        Tools.fixTopLayout(topLayout,settingsListener,statisticsListener,weakActivity.get().getClass().getSimpleName());

		// Destroys any banner left from an earlier onCreate before a new one is attached to the
		// R.id.ss3 view.
		if (adsBanner != null) adsBanner.destroy();
		adsBanner = new AdsBanner(weakActivity.get(),LocalStorage.getBannerSS3(),R.id.ss3);
		adsBanner.display();
	    
		// uiHelper must exist and get the saved state before fixSocialLayout receives it.
		uiHelper = new UiLifecycleHelper(weakActivity.get(), null);
	    uiHelper.onCreate(savedInstanceState);

        View socialLayout = findViewById(R.id.socialLayout);
        Tools.fixSocialLayout(socialLayout,uiHelper,weakActivity.get());
        
   
	
		splash = getIntent().getIntExtra("splash", 0);
	    // remove the pending status bar notification
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels status bar notification id 0 and deletes the stored notification with the same
		// id; a SQLiteException is only logged so the screen still loads.
		notificationManager.cancel(0);	
	    // delete notification id
		DB_NotificationDataSource datasource = new DB_NotificationDataSource(weakActivity.get());
	    try {
	    	    datasource.open();
	            datasource.deleteNotification(0);
		    	datasource.close();
	         } 
	    catch (SQLiteException s) {
	            L.debug(s.toString());
		     }	 	
	    // clean up quiz database
	    DB_QuestionsDataSource.deleteOld(weakActivity.get());

	    
	    // Marks that no game is running while this list is shown.
	    LocalStorage.setGameRunning(false);
	    // new game
	    ImageView newGameButton = (ImageView) findViewById(R.id.newGame);
	    // After the shared debounce, plays the click sound, opens the new-game screen and asks the
	    // interstitial to display.
	    newGameButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) return;
		        mLastClickTime = SystemClock.elapsedRealtime();
				Sounds.buttonClick();
				Tools.startNewGameActivity(weakActivity.get());
				adsInterstitial.displayInterstitial();
			}
		});
	    // new chat
	    ImageView newChatButton = (ImageView) findViewById(R.id.newChat);
	    // Same sequence as the new-game button, but opens the chat partners screen.
	    newChatButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
		        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) return;
		        mLastClickTime = SystemClock.elapsedRealtime();
				Sounds.buttonClick();
				Tools.startNewChatPartnersActivity(weakActivity.get());
				adsInterstitial.displayInterstitial();
			}
		});		   
	    
	    if (weakActivity != null) {    
	    			    	// A "games" extra that validates as JSON is loaded as fresh data
	    			    	// (cachedData false); an empty or invalid one falls back to
	    			    	// Cache.getGames with cachedData true, which skips reloading
	    			    	// notifications.
	    			    	if (splashGames.length() > 0) {
	    			    		JSONObject splashJsonGames = WebInterface.validateJSON(weakActivity.get(), splashGames);
	    			    		if (splashJsonGames != null) {
	    			    			loadGames(splashJsonGames,false);
	    			    		}
	    			    		else {
		    				    	loadGames(Cache.getGames(),true);
	    			    		}
	    				    } else {
	    				    	loadGames(Cache.getGames(),true);
	    				    }
	    } 
	}
	

	
	
	
	// show the help overlay only during the first visits
	private void showHelp(int whoToPlay) {
		// Shows the help overlay while LocalStorage.accessedSS3 is 3 or less, with help1 hidden
		// and help2 filled with the start-new-game image; the whoToPlay argument does not affect
		// what is shown.
		final RelativeLayout transparentHelp = (RelativeLayout) findViewById(R.id.transparentHelp);
	
		if (LocalStorage.accessedSS3() <= 3) {	
				    // Adding 0.5f before the int cast rounds the pixel dimension to nearest, e.g.
				    // 120.6 becomes 121 and 120.4 becomes 120.
				    int help1Width = (int) (getResources().getDimension(R.dimen.SS3Help1Width) + 0.5f);;
				    int help1Height = (int) (getResources().getDimension(R.dimen.SS3Help1Height) + 0.5f);
				    int help2Width = (int) (getResources().getDimension(R.dimen.SS3Help2Width) + 0.5f);;
				    int help2Height = (int) (getResources().getDimension(R.dimen.SS3Help2Height) + 0.5f);;
				    
				    ImageView help1 = (ImageView)findViewById(R.id.help1);
				    ImageView help2 = (ImageView)findViewById(R.id.help2);
	
				    help1.setVisibility(View.GONE);	
					Picasso.with(weakActivity.get())
						.load(R.drawable.ss3_help_start_new_game)
						.resize(help2Width, help2Height)
						.into(help2);	
					transparentHelp.setVisibility(View.VISIBLE);	
		} 
	       	
			// The dismiss listener is attached even when the overlay stays hidden; a tap on a
			// shown overlay hides it again.
			transparentHelp.setOnClickListener(new OnClickListener() {
					  public void onClick(View v) {
						  transparentHelp.setVisibility(View.GONE);				  
					  }
				});
				
		}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Lets uiHelper keep its pending Facebook dialog state across recreation.
	    uiHelper.onSaveInstanceState(outState);
	}
	

	@Override
	public void onPause() {
	    super.onPause();
	    // From here on, games replies still in flight are ignored by onTaskCompleted.
	    aSyncKilled = true;
	    splash=0;
	    uiHelper.onPause();
		// Pairs with the register in onResume, so broadcasts only reload games while the activity
		// is in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(myGameReceiver);
	}

	
    @Override
    public void onResume() {
		super.onResume();
	    weakActivity = new WeakReference<Activity>(this);
		// Listens for local "gameEvent" broadcasts only between this call and onPause.
		LocalBroadcastManager.getInstance(this).registerReceiver(myGameReceiver,new IntentFilter("gameEvent"));
		// Creates the Pollfish survey in icon mode only if none exists, so a message-box instance
		// set up by loadGames is kept.
		if (pollfish == null)	pollfish = new Pollfish(weakActivity.get(), Pollfish.MODE_SHOW_ICON);
		aSyncKilled = false;
		L.debug("Splash: " + splash);
		uiHelper.onResume();
		// Every resume fetches games again; the reply goes through onTaskCompleted into loadGames
		// and Cache.
		new AsyncApiCall(ASYNC_GET_GAMES,this,true).execute(WebApi.getGames());
		L.debug("getGames");
	}

    @Override
    public void onStart() {
		super.onStart();    	
		L.debug("JalsaVan", "ss3 register receiver");
        // Starts the 45000 ms reload chain; onStop removes it, so each start adds only one chain.
        reloadGameNew.postDelayed(myRunnable,1000*timerSeconds);
		aSyncKilled = false;	
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }
	
    @Override
    public void onStop() {	
		L.debug("JalsaVan","ss3 unregister receiver");
		// Passing null removes every pending callback and message, which ends the myRunnable
		// chain.
		reloadGameNew.removeCallbacksAndMessages(null);
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
		aSyncKilled = true;	
		super.onStop();
    }	

    // reload the games when a game broadcast arrives
    private BroadcastReceiver myGameReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
			L.debug("receive game broadcast - ss3");
			// get new games
			LocalStorage.killTime("prefs_games_TimeMillis");
            // The reply goes through onTaskCompleted like the other games fetches.
            new AsyncApiCall(ASYNC_GET_GAMES,(AsyncApiCallOnTaskCompleted)weakActivity.get(),true).execute(WebApi.getGames());
		}
	};	

    
    
	
	/**
	 * Applies one games JSON reply: sets up the interstitial from "adid", rebuilds the running and
	 * finished buttons, reloads game notifications for fresh data, shows any review, profile or
	 * survey prompt, and stores the past opponents; a JSONException stops the rest and is only
	 * printed.
	 */
	protected void loadGames(JSONObject Games, boolean cachedData) {	
			    																	    																					    	
				int i;
				try 
						{			
							// Reset before the buttons are built, because fixButton appends an
							// entry for each game it shows.
							pastUserOpponents = new JSONArray();
							String adid = Games.optString("adid",null);
							// The first load creates and loads the interstitial; later loads keep
							// it unless the reply names a different adid, in which case the old
							// one is destroyed and replaced.
							if (adsInterstitial == null) {
								adsInterstitial = AdsInterstitial.getInstance(weakActivity.get(),adid);
								adsInterstitial.loadInterstitial(false);
							} else {
								if (!adsInterstitial.adid.equals(adid)) {
									adsInterstitial.destroy();
									adsInterstitial = AdsInterstitial.getInstance(weakActivity.get(),adid);	
									adsInterstitial.loadInterstitial(false);
								}
							}
							
							
							// Any value other than "1" logs the user out through the account
							// screen; a missing key throws JSONException and skips everything
							// below.
							if(Games.getString("success").equals("1")) {
																		
								JSONArray runningGames = Games.getJSONArray("running");
								JSONArray finishedGames = Games.getJSONArray("finished");
								
								// pop runningGames to status bar
								if (!cachedData) {
									// SparseIntArray keyed by game id drops duplicates; ids of 0,
									// including a missing gameId, are left out.
									int gameId;
									SparseIntArray gameIds = new SparseIntArray();
									
									for ( i=0; i < runningGames.length(); i++ ) {
											gameId = runningGames.getJSONObject(i).optInt("gameId",0);
											if (gameId > 0) gameIds.put(gameId, gameId);
									}
									
									// Notifications are reloaded only for fresh server data with
									// at least one running game.
									if (gameIds.size() > 0) {
										PushBroadcastReceiver receiver = new PushBroadcastReceiver();
										receiver.reloadNotifications(weakActivity.get(), gameIds);
									} 
								}
			
								// With no running games, the rows in R.id.ll are not touched here.
								if( runningGames.length() > 0 ) 
								{					
										createRunningGamesButtons(runningGames);
								}
								
		
								if( finishedGames.length() > 0 ) 
								{
										// The finished-games heading image is shown only when
										// there is at least one finished game.
										ImageView finishedGamesStringImage = (ImageView) findViewById(R.id.finished_games_string);
									    finishedGamesStringImage.setVisibility(ImageView.VISIBLE);
										createFinishedGamesButtons(finishedGames);
								}
								
								
								
								// Reads msgReview and reviewLink only when the server asks for a
								// prompt; either missing throws JSONException.
								if (Games.getString("showMsgReviewBox").equals("1") ) {
									L.debug("showpollfish1");
									
									String msgReview = Games.getString("msgReview");
									String reviewLink = Games.getString("reviewLink");
									
									// reviewLink is matched against string resources: either
									// profile marker opens the profile dialog, the pollfish marker
									// sets up a survey message box, and any other value is treated
									// as a URL for the review dialog.
									if (reviewLink.equals(getString(R.string.profile_internal)) || reviewLink.equals(getString(R.string.profile_internal2))) {
										showProfileBox(msgReview,reviewLink).show();
									}
									else if (!reviewLink.equals(getString(R.string.pollfish_internal)))	{
										showReviewBox(msgReview,reviewLink).show();									
									}
									else {
										L.debug("showpollfish2");
										// The survey object is only recreated when it is not
										// already in mode 2, so repeated reloads do not replace it
										// each time. Games loaded in onCreate come before onResume
										// has created it.
										if (pollfish == null || pollfish.getMode() != Pollfish.MODE_SHOW_MSG_BOX) {
											pollfish = null;
											pollfish = new Pollfish(weakActivity.get(), Pollfish.MODE_SHOW_MSG_BOX);
											pollfish.setMsgBoxText(msgReview);
										}
									}
								}	
								// Stored under "prefs_user_past_opponents" only on success, after
								// both button lists have added their entries.
								LocalStorage.cacheJSONArray(pastUserOpponents, "prefs_user_past_opponents");
							}
							else {				
								// something went wrong
								// logout
								Tools.showAccountActivityAndLogout(this);
							}
							
							
							
						} 
				catch (JSONException e) { e.printStackTrace(); }
	    	
		}
	

	
	
	
	
	
	@Override
	public void onDestroy() {
		// Marks async work as dead first so no games reply started before this point is applied.
		aSyncKilled = true;
		L.debug("SS3 Destroy");
		uiHelper.onDestroy();
		if (adsInterstitial != null) adsInterstitial.destroy();
		if (adsBanner!= null) adsBanner.destroy();
		if (pollfish != null) {
			pollfish = null;
		}
		splash = 0;
		pastUserOpponents = null;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(myGameReceiver);
		// Releases the drawables under the root view before the activity goes away.
		Tools.unbindDrawables(findViewById(R.id.ss3_root));
		System.gc();
		super.onDestroy();
	}

	
	
	
	@SuppressWarnings("unused")
	private void createRunningGamesButtons(JSONArray runningGames) {			

		    	try 
					{	    		
				    	// Reads the first game only to pick the help variant; callers pass a
				    	// non-empty array.
				    	JSONObject runningGame = (JSONObject) runningGames.get(0);	    	
				    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {          
				                    ImageView help1 = (ImageView)findViewById(R.id.help1);
				                    // Help is tried only on Honeycomb or newer and only when the
				                    // layout has a help1 view.
				                    if (help1 != null) showHelp(runningGame.optInt("whoToPlay",2)); 
				    	}
				    	LinearLayout layout = null;
						LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						LinearLayout ll = ( LinearLayout )findViewById( R.id.ll);
						// Clears old rows so a reload does not add the games a second time.
						ll.removeAllViews();
						
						if (runningGames.length() > 0)
						{		
								for ( int i=0; i < runningGames.length(); i++ ) {
										// Even indexes start a new row, so each row holds two
										// buttons: indexes 0 and 1 share a row, 2 and 3 the next.
										if ( !isOdd(i) ) {
											layout = (LinearLayout) inflater.inflate( R.layout.games_linear_layout, ll, false);
											ll.addView(layout);
										}
										runningGame = runningGames.getJSONObject(i);	
				

										// Add view 
										View button = inflater.inflate( R.layout.games_game_button2, ll, false);									
										
										layout.addView(button);
										// Fix button background and text color
										fixButton(button,runningGame);
								}
                    // if count is odd, transparent button
								if ( isOdd(runningGames.length()) ) {
										// With 3 games, index 2 sits alone in the second row, so
										// this invisible button fills the second column and keeps
										// the widths even.
										View button = inflater.inflate( R.layout.games_game_button2, ll, false);									
										layout.addView(button);
										button.setVisibility(View.INVISIBLE);									
								}										
						
						}	
					}
				catch (JSONException e) { e.printStackTrace(); }
		}
	
	
		
	/**
	 * Builds the tap listener for one game button; it reads the game JSON set as the tag by
	 * fixButton.
	 */
	View.OnClickListener getOnClickOpenGame(final View button) {

		  return new OnClickListener(){
			  
				@Override
				public void onClick(View v) {
						Sounds.buttonClick();
						JSONObject tag = (JSONObject) button.getTag();
						try 
							{ 
								// The click sound plays before this debounce, so a fast second tap
								// still sounds but starts nothing.
								if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) return;
						        mLastClickTime = SystemClock.elapsedRealtime();
								// The game id becomes the thread id, and a reply of "1" is then
								// handled in onTaskCompleted as a game open for that id.
								new AsyncApiCall(Integer.parseInt(tag.getString("gameId")),SS3GamesUpdatedActivity.this,true).execute("");					
							} catch (JSONException e) { e.printStackTrace(); }
				};
		};
		
	} 	

	
	
	private void createFinishedGamesButtons(JSONArray finishedGames) {	
		
		        // Nothing is drawn when the layout has no fg view.
		        LinearLayout fg = ( LinearLayout )findViewById( R.id.fg);
		        
		    	if (fg != null) {
		    	
		    		fg.setVisibility(View.VISIBLE);
		    		fg.removeAllViews();
					
					LinearLayout layout = null;
					LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE );							
		
						// A game that throws JSONException is skipped, but the row pairing still
						// follows i, so the row it would have filled keeps one button less.
						for ( int i=0; i < finishedGames.length(); i++ )
						{
								if ( !isOdd(i) )
								{
									layout = (LinearLayout) inflater.inflate( R.layout.games_linear_layout, fg, false);
									fg.addView(layout);
								}		
								
								try 
									{
										JSONObject finishedGame = finishedGames.getJSONObject(i);						    
										// Add view 
										View button = inflater.inflate( R.layout.games_game_button2, fg, false);								    
										layout.addView(button);
										// Fix button background and text color
										fixButton(button,finishedGame);			
									} 
								catch (JSONException e) { e.printStackTrace(); }
																	
						}
						// if count is odd, transparent button
						if ( isOdd(finishedGames.length()) )
						{
								View button = inflater.inflate( R.layout.games_game_button2, fg, false);									
								layout.addView(button);
								button.setVisibility(View.INVISIBLE);									
						}				
		    	}
		
		
	}	
	
	
	/**
	 * Sets up one game button from its JSON: tag, box image, chat badge, avatar, username, turn
	 * text and click listeners, and appends the opponent to pastUserOpponents; "state",
	 * "avatarIdOpponent", "opponentUsername" and "boxText" are required.
	 */
	private void fixButton(View button, final JSONObject runningGame) throws JSONException {

		// set tag
		button.setTag(runningGame);
		// set clickable
		button.setClickable(true);
		// Fix button image
		ImageView box = (ImageView) button.findViewById(R.id.box);
		// BOX_GO is the default for any state other than opponent or finished.
		box.setImageResource(BOX_GO);
		
		if (runningGame.getString("state").equals(STATE_OPPONENT)) {							 
		     box.setImageResource(BOX_STOP);
		}
		else if (runningGame.getString("state").equals(STATE_FINISHED)) {						 
			 box.setImageResource(BOX_IA);
		}		

		// "9plus" maps to 10, the highest badge; any other value is parsed as a number, with "0"
		// when the key is missing.
		String chatMessagesString = runningGame.optString("chatMessages", "0");
		int chatMessages;
		if (chatMessagesString.equals("9plus")) {
			chatMessages = 10;
		} else {
			chatMessages = Integer.parseInt(chatMessagesString);
		}
		ImageView notification = (ImageView) button.findViewById(R.id.notification);
		notification.setVisibility(View.INVISIBLE);
		
		// The badge stays invisible for 0 messages or when getNotification finds no resource.
		if (chatMessages > 0) {
			 try { 				    	    			
				    		int resId = getNotification(chatMessages);
				    		if (resId > 0) {
								Picasso.with(this)
									.load(resId)
									.fit().centerInside()
									.into(notification);
					    		 notification.setVisibility(View.VISIBLE);
							 }
			 	      }
			 catch (IllegalArgumentException e1) {	}		
		}			

		
		View avatarLayout = button.findViewById(R.id.avatarLayout);
		// The avatar is built from the opponent's avatar id, badge id, profile picture and
		// username.
		Avatar avtr = new Avatar(this , avatarLayout);	
		avtr.setAvatar(runningGame.getInt("avatarIdOpponent"));	
		avtr.setBadge(runningGame.optInt("avatarBadgeIdOpponent"));
		avtr.setProfilePic(runningGame.optString("opponentProfilePic"),runningGame.optString("opponentUsername"));
		
		// Fix button text box
		TextView username = (TextView) button.findViewById(R.id.username);
		TextView turn = (TextView) button.findViewById(R.id.turn);

		// Finished games get dark grey texts and an inactive avatar.
		if (runningGame.getString("state").equals(STATE_FINISHED)) {
			username.setTextColor(getResources().getColor(R.color.dark_grey));
		    turn.setTextColor(getResources().getColor(R.color.dark_grey));	
		    avtr.setInactive();
			// The badge is set again after setInactive.
			avtr.setBadge(runningGame.optInt("avatarBadgeIdOpponent"));			
		}
		
		final String opponentUsername = runningGame.getString("opponentUsername");

		username.setText(opponentUsername);
		
		// Tapping the avatar opens screen ss16 for the opponent with gameId "0", returning to ss3;
		// it has no debounce.
		avatarLayout.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	Sounds.buttonClick();
				Bundle bundle = new Bundle();	
				bundle.putString("username", opponentUsername);
				bundle.putString("gameId", "0");
				bundle.putString("returnTo", ActivityLoader.ss3);
				ActivityLoader.load(SS3GamesUpdatedActivity.this , ActivityLoader.ss16,bundle);
		    }
		});		
		
		
		float size = getResources().getDimension(R.dimen.shorten_textsize);
		
		// Names of 15 to 18 characters get the smaller text size; longer ones are also cut, e.g. a
		// 20-character name becomes its first 14 characters plus "...", 17 in all.
		if (opponentUsername.length() > 14 && opponentUsername.length() <= 18) {
			username.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			
		} else if (opponentUsername.length() > 18) {        		
			    username.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			    username.setText(opponentUsername.substring(0, 14)+"...");
		}	
		
		
		turn.setText(runningGame.getString("boxText"));
		
		// The listener reads its game from this button's tag when tapped.
		button.setOnClickListener(getOnClickOpenGame(button)); 
		
		// fill array of json-objects of users with past opponents
		JSONObject userOpponent = new JSONObject();
		// Each game adds one entry, so an opponent met in several games, running or finished, is
		// stored several times.
		userOpponent.put("opponentUsername",opponentUsername);
		userOpponent.put("avatarIdOpponent", runningGame.getInt("avatarIdOpponent"));	
		userOpponent.put("avatarBadgeIdOpponent", runningGame.optInt("avatarBadgeIdOpponent",0));	
		userOpponent.put("opponentProfilePic", runningGame.optString("opponentProfilePic"));
		
		pastUserOpponents.put(userOpponent);	
    
	}

	
	private static boolean isOdd( int val ) {
		// Tests the lowest bit, which also works for negative values: -3 & 1 is 1.
		return ( val&0x01 )!=0;
	}		
	
	
	/**
	 * Maps a message count to a badge drawable from R.array.notification: count n uses index n-1,
	 * so 1 to 10 cover indexes 0 to 9, e.g. 10 ("9plus") uses index 9; other counts return 0,
	 * meaning no badge.
	 */
	private int getNotification(int notificationNumber) {
			int returnRes = 0;		
			int notificationArrayId = notificationNumber - 1;
			if (notificationArrayId >= 0 && notificationArrayId <= 9) {
				TypedArray notification = getResources().obtainTypedArray(R.array.notification);
				returnRes = notification.getResourceId(notificationNumber - 1, 0);
				// The TypedArray is recycled once the id has been read, since it is not used
				// again.
				notification.recycle(); // release the typed array after use
			}
		return returnRes;
	}
	
	
	//MENU
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    
		// Logout, live backend and dev backend each end by logging out through the account screen;
		// the backend items first switch the stored backend.
		if (item.getItemId() == R.id.logout) {
			Tools.showAccountActivityAndLogout(this);
		} else {  
			  if (item.getItemId() == R.id.setLiveBackend) {					
					L.toast(getApplicationContext(), "set Live Backend and logout");
					LocalStorage.setLiveBackend();
					Tools.showAccountActivityAndLogout(this);
		  		}
			  else if (item.getItemId() == R.id.setDevBackend) {
				   		L.toast(getApplicationContext(), "set Dev Backend and logout");
				   		LocalStorage.setDevBackend();
					    Tools.showAccountActivityAndLogout(this);
			  		}
		}
		// Reports every item as handled, including ids not matched above.
		return true;
	}	

	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	

	@Override
	public void onTaskCompleted(int thread, String result) {

                // A result of "1" on any thread other than ASYNC_GET_GAMES is a game-open reply;
                // thread then carries the game id parsed from the tapped button's tag in
                // getOnClickOpenGame, and it is passed on as a string to startGameActivity.
                if (result.equals("1") && thread!=ASYNC_GET_GAMES) {
                	    			// Disables the root view and every game button before the game
                	    			// screen starts, so a second tap cannot open another game.
                	    			RelativeLayout rl = (RelativeLayout)findViewById(R.id.rl);	
                	    			if (rl != null) rl.setEnabled(false);	
                	    						    			
                	    			LinearLayout layout = (LinearLayout)findViewById(R.id.ll);	
                	    			
                	    			if (layout != null) 
                	    				for(int i=0; i<layout.getChildCount(); i++) {
                	    				      View child = layout.getChildAt(i);
                	    				      child.setEnabled(false);
                	    				      child.setClickable(false);
                	    				}
                	    			
                	    			// The finished-games buttons in fg are disabled only when ll
                	    			// was found.
                	    			if (layout != null) {
                	    						layout = (LinearLayout)findViewById(R.id.fg);	
                	    						
		                	    				for(int i=0; i<layout.getChildCount(); i++) {
		                	    				      View child = layout.getChildAt(i);
		                	    				      child.setEnabled(false);
		                	    				      child.setClickable(false);
		                	    				}
                	    			}
                	    			
                	    			
                	    			// The thread id is the game id that getOnClickOpenGame passed
                	    			// in, sent on as a string.
                	    			Tools.startGameActivity(this,String.valueOf(thread), true);
                	    			adsInterstitial.displayInterstitial();
                 } 
                 else {
			if (weakActivity != null) {
                        // Any other reply must validate as JSON; invalid replies are dropped.
                        JSONObject jsonResult = WebInterface.validateJSON(weakActivity.get(), result);                    
			                if (jsonResult != null) {
		                            
			                            // Applied only while the activity is active and only for
			                            // games fetches, so a late reply after onPause or a reply
			                            // to a game open changes nothing here.
			                            if ((!aSyncKilled)&&(thread==ASYNC_GET_GAMES)) {
			                            	// remove games
			                            	LinearLayout ll = ( LinearLayout )findViewById( R.id.ll);
			        						// Old running rows are removed first; loadGames then
			        						// rebuilds them and the result is stored in Cache for
			        						// the next onCreate.
			        						ll.removeAllViews();
			                            // load games
			                                loadGames(jsonResult,false);
			                                // store games
			                                Cache.games(jsonResult);
			                            }
			                }
			            }
		}
		
	}

	
	/**
	 * The Bundle variant of the callback is left empty, so replies sent through it are ignored.
	 */
	@Override
	public void onTaskCompleted(int thread,Bundle vars, String result) {
	}

	
	
    /**
     * Returns a new array with the same objects sorted by "whoToPlay", smallest first; e.g. values
     * 2, 1, 2 come out as 1, 2, 2.
     */
    public static JSONArray getSortedList(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for ( int i=0; i < array.length(); i++ ) {
            list.add( array.getJSONObject(i) );
        }
        // An object without an int "whoToPlay" compares as equal to anything, after the exception
        // is printed.
        class SortByWhoToPlay implements Comparator<JSONObject>
        {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs)
            {
                int returnVal = 0;
				try {
					if (lhs.getInt("whoToPlay") > rhs.getInt("whoToPlay")) {
					        returnVal = 1;
					} else if (lhs.getInt("whoToPlay") < rhs.getInt("whoToPlay"))
					{
					        returnVal = -1;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
                return returnVal;
            }
        }
        // Collections.sort is stable, so games with the same whoToPlay keep their original order.
        Collections.sort(list, new SortByWhoToPlay());
        return new JSONArray(list);
    }		
	
    
   
    
    /**
     * Builds, but does not show, a non-cancelable prompt; the caller calls show.
     */
    public CustomAlertDialog showReviewBox (String msg, final String url) {

		    final CustomAlertDialog alert = new CustomAlertDialog(this);

		    alert.setText(msg);
		    alert.setCancelable(false);
		    
		    alert.setYes(new View.OnClickListener()
		    		{			        			        			      
								public void onClick(View v) {
									Sounds.buttonClick();
									alert.dismiss();
									// Yes opens the review URL in whatever app handles ACTION_VIEW
									// for it.
									Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									startActivity(browserIntent);
								}
		    });
		   
		    alert.setNo(new View.OnClickListener()
            		{			        			        			      
								public void onClick(View v) {
									  Sounds.buttonClick();
									  alert.dismiss();
									  // No only dismisses and resets the static flag.
									  showReviewBox = false;
								
								}
		    });
		    
		    return alert;
	}
    
    
    /**
     * Same prompt as showReviewBox, but Yes opens the player's own ss16 profile screen instead of
     * a URL.
     */
    public CustomAlertDialog showProfileBox (String msg, final String url) {

		    final CustomAlertDialog alert = new CustomAlertDialog(this);

		    alert.setText(msg);
		    alert.setCancelable(false);
		    
		    alert.setYes(new View.OnClickListener()
		    		{			        			        			      
								public void onClick(View v) {
									  Sounds.buttonClick();
									  alert.dismiss();
										Bundle bundle = new Bundle();	
										// Uses the stored username with gameId "0" and returnTo
										// ss3, like the avatar tap does for an opponent.
										bundle.putString("username", LocalStorage.getUsername());
										bundle.putString("gameId", "0");
										bundle.putString("returnTo", ActivityLoader.ss3);
										ActivityLoader.load(SS3GamesUpdatedActivity.this , ActivityLoader.ss16,bundle);
									  
								}
		    });
		   
		    alert.setNo(new View.OnClickListener()
            		{			        			        			      
								public void onClick(View v) {
									  Sounds.buttonClick();
									  alert.dismiss();
									  showReviewBox = false;
								
								}
		    });
		    
		    return alert;
	}
    
    
    
    
    
    /**
     * Builds the quit confirmation that onBackPressed shows; No only dismisses it.
     */
    public CustomAlertDialog showQuitBox () {

		    String msg = getString(R.string.ss3_quit);	
    	    final CustomAlertDialog alert = new CustomAlertDialog(this);		    		

		    alert.setText(msg);
		    alert.setCancelable(false);
		    
		    alert.setYes(new View.OnClickListener()
		    		{			        			        			      
								public void onClick(View v) {
									  Sounds.buttonClick();
									  alert.dismiss();
									 
									  // CLEAR_TOP plus the "Exit me" extra starts this activity
									  // again, and that instance's onCreate calls System.exit.
									  Intent intent = new Intent(getApplicationContext(),SS3GamesUpdatedActivity.class);
									  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									  intent.putExtra("Exit me", true);
									  startActivity(intent);
									  // Finishes the current instance so it is not left behind the
									  // relaunched one.
									  finish();
								
								}
		    });
		   
		    alert.setNo(new View.OnClickListener()
            		{			        			        			      
								public void onClick(View v) {
									  Sounds.buttonClick();
									  alert.dismiss();
								}
		    });
		    
		    return alert;
	}	
    
    
    
}
