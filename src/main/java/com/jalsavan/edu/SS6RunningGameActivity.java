/*
 * Shows one running quiz game against an opponent: the score, four rounds of four answer balls per
 * side, round categories, avatars and the action buttons. handleIntent reads the gameId extra,
 * clears its notification, wires the buttons and draws the cached game at once. onResume then
 * requests fresh game JSON through AsyncApiCall, and the results come back to onTaskCompleted,
 * which caches them and passes them to loadGame, then displayGame, then fixCategoriesAndPoints.
 * While it is the opponent's turn, a runnable reposted every 30 seconds re-requests the game, and
 * so does any local "gameEvent" broadcast. Locally stored answers are pushed from displayGame, and
 * the aSyncKilled flag set in onPause and onDestroy makes late results be dropped.
 */
package com.jalsavan.edu;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.badoo.mobile.util.WeakHandler;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.jalsavan.edu.dbutil.DB_NotificationDataSource;
import com.jalsavan.edu.dbutil.DB_PlayerAnswerDataSource;
import com.jalsavan.edu.dbutil.DB_PlayerAnswers;
import com.jalsavan.edu.dbutil.DB_Questions;
import com.jalsavan.edu.dbutil.DB_QuestionsDataSource;
import com.jalsavan.edu.util.CustomAlertDialog;
import com.jalsavan.edu.util.Storage;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SS6RunningGameActivity extends ActivityJalsaVan implements AsyncApiCallOnTaskCompleted {

	/**
	 * Created lazily in onResume with the icon mode, so at most one instance exists per activity.
	 */
	private Pollfish	pollfish;

	/**
	 * Compared with the server's "whoWon" string in showWinLose; any other value shows neither
	 * overlay.
	 */
	private final String	WHO_WON_USER			= "user";
	private final String	WHO_WON_OPPONENT		= "opponent";
	/**
	 * Set when the review dialog opens and cleared by either of its buttons, so repeated fresh
	 * loads do not stack dialogs.
	 */
	private boolean				isShowingBox			= false;

	/**
	 * Server flag, "1" or "0", replaced by the add/delete friend results; the friend button reads
	 * it at click time to choose which dialog to open.
	 */
	private String				isOpponentFriend	= "0";
	private String				gameId						= "";
	/**
	 * Game state as found in the cache when the screen was built; onTaskCompleted compares fresh
	 * states against it, and only handleIntent ever changes it.
	 */
	private String				cachedState				= "";
	private String				opponentUsername	= "";
	private String				opponentGender		= "";
	/**
	 * Poll interval; timerSeconds * 1000 gives the 30000 ms delay used by onStart and myRunnable.
	 */
	private final int			timerSeconds			= 30;
	/**
	 * Last state seen by loadGame; myRunnable polls only while this equals STATE_OPPONENT.
	 */
	private String				stateOfPlay				= "";
	private final String	STATE_USER				= "user";
	private final String	STATE_OPPONENT		= "opponent";
	private final String	STATE_FINISHED		= "finished";
	/**
	 * Facebook lifecycle helper built in onCreate; it receives activity results and is handed to
	 * the screenshot share dialog.
	 */
	private UiLifecycleHelper	uiHelper;
	/**
	 * Set in onCreate only after the layout inflated; onTaskCompleted returns at once while it is
	 * still null.
	 */
	private WeakReference<Activity>	weakActivity;

	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the intent makes the later getIntent calls in handleIntent read the new extras
		// instead of those that first started the activity.
		setIntent(intent);

		L.debug("JalsaVan", "onNewIntent Ss6");

		L.debug("JalsaVan", "gameId: " + getIntent().getExtras().getString("gameId"));

		L.debug("JalsaVan", intent.getExtras().toString());

		gameId = getIntent().getExtras().getString("gameId");

		// Rebuilds the whole screen for the new id, including a fresh banner and the cached
		// render; a network refresh still depends on reload in onResume.
		handleIntent();
	}

	/*
	 * ANALYTICS SETUP
	 */
	@Override
	public void onStart() {
		super.onStart();

		L.debug("JalsaVan", "ss6 register receiver");

		// First poll tick after 30 s; myRunnable reposts itself, so the loop runs until onStop
		// clears the handler.
		reloadGameNew.postDelayed(myRunnable, (timerSeconds * 1000));

		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {

		L.debug("JalsaVan", "ss6 unregister receiver");

		// Passing null removes every pending post on this handler, which stops the poll loop while
		// the screen is hidden; onStart starts it again.
		reloadGameNew.removeCallbacksAndMessages(null);

		GoogleAnalytics.getInstance(this).reportActivityStop(this);

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(myGameReceiver);

		// set active gameId to 0 (there is nothing "active")
		LocalStorage.setActiveGame("0");

		// handleIntent also destroys the previous banner before it creates a new one, so each
		// banner is destroyed once.
		if (this.adsBanner != null)
			this.adsBanner.destroy();

		if (reloadGameNew != null) {
			reloadGameNew = null;
		}
		if (myRunnable != null) {
			myRunnable = null;
		}

		// Any AsyncApiCall result that arrives after this point is ignored by both onTaskCompleted
		// overloads.
		aSyncKilled = true;

		View viewToUnbind = findViewById(R.id.ss6);

		// No view is there when the layout failed to inflate in onCreate.
		if (viewToUnbind != null)
			Tools.unbindDrawables(viewToUnbind);

		System.gc();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
		// The callback only logs the outcome of a Facebook share dialog; nothing on screen changes
		// either way.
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

	/**
	 * Rebuilds the screen for the gameId extra and draws the cached game synchronously. It runs
	 * from onCreate after setContentView and from onNewIntent, and it needs the ss6 layout in
	 * place because every findViewById here assumes it.
	 */
	private void handleIntent() {

		View topLayout = findViewById(R.id.topLayout);
		if (topLayout != null) {
			// The top bar starts with the chat variant; loadGame may switch it to the "NoChat"
			// variant depending on activateChatButton.
			Tools.fixTopLayout(topLayout, defaultBackButton, chatButton, this.getClass().getSimpleName());
		}

		Tools.logHeap();

		Tools.setupGoogleAnalytics(this);

		if (this.adsBanner != null)
			this.adsBanner.destroy();

		// weakActivity is assigned in onCreate before this runs, so the banner gets a live
		// activity.
		this.adsBanner = new AdsBanner(weakActivity.get(), LocalStorage.getBannerSS6(), R.id.ss6layout);
		this.adsBanner.display();

		// Re-arms result handling, which onPause or onDestroy may have switched off.
		this.aSyncKilled = false;

		// Both lookup tables must be filled before loadGame reads them; a repeated call only
		// overwrites the same keys with the same values.
		this.getPlayerBallRessources();
		this.getPointsRessources();

		Bundle extras = this.getIntent().getExtras();
		this.gameId = extras.getString("gameId");

		// Delete the Game Notification
		DB_NotificationDataSource datasource = new DB_NotificationDataSource(this);
		datasource.open();
		// The numeric game id is both the notification row key and the system notification id; a
		// non-numeric id throws NumberFormatException here.
		int affectedRows = datasource.deleteNotificationType(Integer.parseInt(gameId), "game");
		// The system notification is cancelled only when a stored row was deleted, e.g. id 42 with
		// one "game" row leads to cancel(42).
		if (affectedRows > 0) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(Integer.parseInt(gameId));
		}
		datasource.close();

		// reload changes only when the extra is present; otherwise it keeps its earlier value,
		// true by default.
		if (extras.containsKey("reload")) {
			this.reload = extras.getBoolean("reload");
		}

		ImageView cancelButton = (ImageView) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Sounds.buttonClick();
				// gameId here is the field, read at click time, so it follows a later onNewIntent.
				cancelGameDialogBox(gameId);

			}
		});

		ImageView waitButton = (ImageView) findViewById(R.id.button_right);
		// The right button starts as the wait button; loadGame and displayGame replace its image
		// and listener on the user's turn or when the game is finished.
		waitButton.setImageResource(R.drawable.ss6_button_wait);
		waitButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Sounds.buttonClick();
				Tools.toast(getApplicationContext(), getResources().getString(R.string.ss6_wait_button));
			}
		});

		TextView score = (TextView) findViewById(R.id.score);
		Typeface tf = Fonts.returnFont(this, "fonts/bp_replay_bold_italics.otf");

		if (tf != null && score != null) {
			score.setTypeface(tf);
			// Placeholder until displayGame writes "scoreUser - scoreOpponent".
			score.setText("0 - 0");
		}

		JSONObject cachedGameLoad = Cache.getGame(Integer.parseInt(gameId));
		JSONObject cachedGame = cachedGameLoad.optJSONObject("game");

		if (cachedGame == null) // the cached data may be the game object itself
			cachedGame = cachedGameLoad;

		ImageView socialFbShare = (ImageView) findViewById(R.id.socialFbShare);
		socialFbShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();
				new ShareScreenshotTask().execute();
			}
		});

		// Baseline for spotting a state change when fresh data arrives; an empty string switches
		// that comparison off.
		this.cachedState = cachedGame.optString("state", "");

		// The whole cached object goes in, and cachedGame=true stops the answer push, the chat
		// badge and the review box for this render.
		this.loadGame(cachedGameLoad, true);

		RelativeLayout profileHelp = (RelativeLayout) findViewById(R.id.profileHelp);

		int accessed = LocalStorage.accessedSS6();

		// During the first 30 visits, nextInt(2) returns 0 or 1, so the profile help slides open
		// about half the time.
		if (accessed < 30) {
			Random r = new Random();
			if (r.nextInt(2) == 0) {
				expand(profileHelp);
			}
		}
	}

	/**
	 * Builds, but does not start, a 5 s animator that writes each animated int into profileHelp's
	 * layout height, e.g. from 0 up to the target height.
	 */
	private ValueAnimator slideAnimator(int start, int end, final RelativeLayout profileHelp) {

		ValueAnimator animator = ValueAnimator.ofInt(start, end);

		animator.setDuration(5000);

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				// Update Height
				int value = (Integer) valueAnimator.getAnimatedValue();

				ViewGroup.LayoutParams layoutParams = profileHelp.getLayoutParams();

				layoutParams.height = value;

				profileHelp.setLayoutParams(layoutParams);
			}
		});
		return animator;
	}

	/**
	 * Measures the view with unconstrained specs to learn its natural height, then grows it
	 * linearly from 0 over 4.5 s and starts collapse when done; e.g. a 200 px target is 100 px at
	 * half time.
	 */
	public static void expand(final View v) {
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		v.measure(widthMeasureSpec, heightMeasureSpec);
		final int targetHeight = v.getMeasuredHeight();

		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// On the last frame the height becomes WRAP_CONTENT instead of the measured
				// number, so the view ends at its natural size.
				v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		a.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// Expand then collapse keeps the help visible for about 4.5 s + 4.5 s = 9 s in
				// total.
				collapse(v);

			}
		});

		a.setDuration(4500);
		v.startAnimation(a);
	}

	/**
	 * Shrinks from the last measured height down to zero over 4.5 s, e.g. 200 px at time 0.25 is
	 * 200 - 50 = 150 px; on the final frame the view becomes GONE instead of being set to height
	 * 0.
	 */
	public static void collapse(final View v) {
		final int initialHeight = v.getMeasuredHeight();

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(4500);
		v.startAnimation(a);

	}

	// loads a game
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// If inflation fails, the activity finishes before weakActivity and uiHelper are set;
			// onDestroy checks for the missing root view and onTaskCompleted checks for the
			// missing reference.
			setContentView(R.layout.ss6_running_game);
			this.doAfterSetContentView();
		} catch (InflateException e) {
			this.finish();
			return;
		}

		// weakActivity must be set before handleIntent, because the banner is built from
		// weakActivity.get().
		this.weakActivity = new WeakReference<Activity>(this);

		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);

		this.handleIntent();
	}

	@Override
	protected void onResume() {
		super.onResume();

		L.debug("SS6 resume");

		// register Broadcast receiver
		LocalBroadcastManager.getInstance(this).registerReceiver(this.myGameReceiver, new IntentFilter("gameEvent"));

		// set the active game
		LocalStorage.setActiveGame(this.gameId);

		if (pollfish == null) {
			pollfish = new Pollfish(this, Pollfish.MODE_SHOW_ICON);
		}

		this.aSyncKilled = false;

		// Only here and at field init is this set to true, so at most one answer push can start
		// between two resumes.
		this.ASyncAnswerQuestionsAllowed = true;
		L.debug("ASyncAnswerQuestionsAllowed" + this.ASyncAnswerQuestionsAllowed);

		// The first resume always fetches; later resumes fetch only while reload stays true.
		if (this.reload || this.firstTimeLoad) {
			new AsyncApiCall(this.ASyncGetGame, this, true).execute(WebApi.getGameASync(this.gameId));
			this.firstTimeLoad = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		L.debug("SS6 pause");
		// Results that land while paused are dropped; the next onResume fetches again when reload
		// is true.
		this.aSyncKilled = true;

		LocalBroadcastManager.getInstance(this).unregisterReceiver(myGameReceiver);

		// Set GameId to Zero
		LocalStorage.setActiveGame("0");
	}

	/** Show "you won the game" and "you lost the Game" if the last game was completed * */
	private void showWinLose(String whoWon, String resultText) {

		final TextView textGameWon = (TextView) findViewById(R.id.textGameWon);
		final TextView textGameLost = (TextView) findViewById(R.id.textGameLost);

		if (whoWon.equals(this.WHO_WON_USER)) {

			final RelativeLayout transparentOverlay = (RelativeLayout) findViewById(R.id.transparentOverlayWon);

			transparentOverlay.setVisibility(View.VISIBLE);

			textGameWon.setText(resultText);

			transparentOverlay.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					textGameWon.setText("");
					transparentOverlay.setVisibility(View.GONE);
				}
			});

			ImageView socialFbShareWon = (ImageView) findViewById(R.id.socialFbShareWon);
			socialFbShareWon.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Sounds.buttonClick();
					new ShareScreenshotTask().execute();
				}
			});

		} else if (whoWon.equals(this.WHO_WON_OPPONENT)) {

			final RelativeLayout transparentOverlay = (RelativeLayout) findViewById(R.id.transparentOverlayLost);
			transparentOverlay.setVisibility(View.VISIBLE);
			textGameLost.setText(resultText);

			transparentOverlay.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					textGameLost.setText("");
					transparentOverlay.setVisibility(View.GONE);
				}
			});

			ImageView socialFbShareLost = (ImageView) findViewById(R.id.socialFbShareLost);
			socialFbShareLost.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Sounds.buttonClick();
					new ShareScreenshotTask().execute();
				}
			});
		}
	}

	/**
	 * The help overlay becomes visible only during the first three visits (accessedSS6 <= 3), but
	 * its dismiss listener is attached whenever the overlay exists.
	 */
	private void showHelp() {
		final RelativeLayout transparentHelp = (RelativeLayout) findViewById(R.id.transparentHelp);

		if (transparentHelp != null) {

			if (LocalStorage.accessedSS6() <= 3) {

				// Adding 0.5f before the int cast rounds the pixel dimension to the nearest pixel,
				// e.g. 120.6 becomes 121; the box, point and category sizes below use the same
				// rounding.
				int help1Width = (int) (this.getResources().getDimension(R.dimen.SS6Help1Width) + 0.5f);
				int help1Height = (int) (this.getResources().getDimension(R.dimen.SS6Help1Height) + 0.5f);
				int help2Width = (int) (this.getResources().getDimension(R.dimen.SS6Help2Width) + 0.5f);
				int help2Height = (int) (this.getResources().getDimension(R.dimen.SS6Help2Height) + 0.5f);

				ImageView help1 = (ImageView) this.findViewById(R.id.help1);
				Picasso.with(SS6RunningGameActivity.this).load(R.drawable.ss6_help_cancel_game).resize(help1Width, help1Height).into(help1);

				ImageView help2 = (ImageView) this.findViewById(R.id.help2);
				Picasso.with(SS6RunningGameActivity.this).load(R.drawable.ss6_help_play_your_round).resize(help2Width, help2Height).into(help2);

				transparentHelp.setVisibility(View.VISIBLE);
			}

			transparentHelp.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					transparentHelp.setVisibility(View.GONE);
				}
			});
		}
	}

	/** loads a game from the given JSON (api result or cache) * */
	protected void loadGame(JSONObject Game, boolean cachedGame) {
		// state starts empty, so a JSON error leaves the finished-state branch skipped while
		// displayGame still runs with the same object.
		String state = "";
		try {

			// A missing key gives -1 and leaves the top bar as it is; 0 selects the "NoChat"
			// variant; any positive value restores the chat variant.
			int activateChatButton = Game.optInt("activateChatButton", -1);
			if (activateChatButton == 0) { // server sent false

				View topLayout = findViewById(R.id.topLayout);

				Tools.fixTopLayout(topLayout, defaultBackButton, chatButton, this.getClass().getSimpleName() + "NoChat");

			} else if (activateChatButton > 0) {

				View topLayout = findViewById(R.id.topLayout);
				Tools.fixTopLayout(topLayout, defaultBackButton, chatButton, this.getClass().getSimpleName());
			}
			// user -> it's the player's turn
			// opponent -> it's the opponent's turn
			JSONObject game = Game.getJSONObject("game");

			// A missing "game" object or "state" throws here and jumps to the catch, leaving state
			// as "".
			state = game.getString("state");

			// Updated before anything else is parsed, so the poll runnable sees the new turn even
			// if a later key is missing.
			this.stateOfPlay = state;

			int showResult = game.getInt("showResult");
			String whoWon = game.getString("whoWon");
			String resultText = game.getString("resultText");

			// The review box appears only for network data, only when "showMsgReviewBox" is "1",
			// and only if none is showing; for fresh data a missing key throws and skips the
			// result and help display of this load.
			if (!cachedGame && Game.getString("showMsgReviewBox").equals("1") && !this.isShowingBox) {
				String msgReview = Game.getString("msgReview");
				String reviewLink = Game.getString("reviewLink");
				this.isShowingBox = true;
				showReviewBox(msgReview, reviewLink).show();
			}

			if (showResult == 1) {
				showWinLose(whoWon, resultText);
			}

			// The help overlay is shown only from API 11 (Honeycomb) upward.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				showHelp();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// In a finished game, cancel is greyed out and not clickable, and the right button becomes
		// a replay button with a glowing copy laid over it.
		if (state.equals(this.STATE_FINISHED)) {
			// cancel
			ImageView cancelButton = (ImageView) findViewById(R.id.button_cancel);
			cancelButton.setImageResource(R.drawable.ss6_button_cancel_inactive);
			cancelButton.setClickable(false);

			// replay / wait
			final ImageView continueButton = (ImageView) findViewById(R.id.button_right);

			continueButton.setImageResource(R.drawable.ss6_button_replay_state);

			final ImageView continueButton2 = (ImageView) findViewById(R.id.button_right2);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

				// The thread only posts to the glow button's queue, so the image swap and the
				// animation run on the UI thread.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						continueButton2.post(new Runnable() {
							@Override
							public void run() {
								continueButton2.setImageResource(R.drawable.ss6_button_replay_glow_state);
								continueButton2.setVisibility(View.VISIBLE);
								Animation animation = Tools.getButtonGlowAnimation(continueButton, continueButton2);
								continueButton2.startAnimation(animation);

							}
						});
					}
				});
				t.start();
			}

			continueButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Both buttons are made unclickable before the request, so a double tap cannot
					// start two new games.
					continueButton.setClickable(false);
					continueButton2.setClickable(false);
					doOnClick();
				}
			});

			continueButton2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					continueButton.setClickable(false);
					continueButton2.setClickable(false);
					doOnClick();
				}
			});
		}

		// Runs even when parsing above failed, with the same object and the same cached flag.
		this.displayGame(Game, cachedGame);

	}

	/**
	 * Asks the server for a new game against the same opponent; the ASyncStartNewGameAgainstPlayer
	 * branch of onTaskCompleted opens topic picking for it.
	 */
	private void doOnClick() {
		Sounds.buttonClick();
		new AsyncApiCall(this.ASyncStartNewGameAgainstPlayer, this, true).execute(WebApi.startNewGameAgainstPlayerASync(this.opponentUsername));
	}

	/**
	 * Maps an unread count of 1 to 10 onto array index count - 1, e.g. "9plus" becomes 10, which
	 * reads index 9; a missing entry yields 0 through getResourceId's default.
	 */
	private int getNotification(int notificationNumber) {

		TypedArray notification = this.getResources().obtainTypedArray(R.array.notification);

		final int returnRes = notification.getResourceId(notificationNumber - 1, 0);

		notification.recycle();

		return returnRes;
	}

	/** Display the round and loads the players + points (avatars) **/
	protected void displayGame(JSONObject Game, boolean cachedGame) {
		// All views are looked up before the try block, so the friend listener at the end is wired
		// even when parsing stops midway.
		TextView score = (TextView) findViewById(R.id.score);

		View ownAvatarLayout = findViewById(R.id.own_avatarLayout);
		View avatarLayout = findViewById(R.id.avatarLayout);

		final ImageView continueButton = (ImageView) findViewById(R.id.button_right);

		ImageView friendButton = (ImageView) findViewById(R.id.friend);

		// Item Boxes Start
		ImageView ownBox = (ImageView) findViewById(R.id.own_box);
		ImageView oppBox = (ImageView) findViewById(R.id.box);

		TextView ownUsername = (TextView) findViewById(R.id.own_username);
		TextView oppUsername = (TextView) findViewById(R.id.username);

		TextView ownTurn = (TextView) findViewById(R.id.own_turn);
		TextView oppTurn = (TextView) findViewById(R.id.turn);
		// Item Boxes end

		try {

			// The server sends either a number or "9plus"; "9plus" counts as 10 so it picks the
			// last badge image.
			String chatMessagesString = Game.optString("chatMessages", "0");

			int chatMessages;

			if (chatMessagesString.equals("9plus"))
				chatMessages = 10;
			else
				chatMessages = Integer.parseInt(chatMessagesString);

			// The chat badge is drawn only from fresh data and only when there is at least one
			// message.
			if ((chatMessages > 0) && !cachedGame) {

				View topLayout = this.findViewById(R.id.topLayout);

				Tools.fixTopLayoutNotifications(topLayout, this.getNotification(chatMessages));
			}

			JSONObject jsonObject = Game.getJSONObject("game");

			String state = jsonObject.getString("state");

			// getInt makes "avatarIdUser" required here, although the avatar below falls back to 1
			// through optInt.
			LocalStorage.setAvatarId(String.valueOf(jsonObject.getInt("avatarIdUser")));

			int boxWidth = (int) (this.getResources().getDimension(R.dimen.SS6BoxWidth) + 0.5f);
			int boxHeight = (int) (this.getResources().getDimension(R.dimen.SS6BoxHeight) + 0.5f);

			Avatar ownAvtr = new Avatar(this, ownAvatarLayout);
			ownAvtr.setAvatar(jsonObject.optInt("avatarIdUser", 1));
			ownAvtr.setBadge(jsonObject.optInt("avatarBadgeIdUser", 0));
			ownAvtr.setProfilePic(jsonObject.optString("userProfilePic"), LocalStorage.getUsername());

			Avatar oppAvtr = new Avatar(this, avatarLayout);
			oppAvtr.setAvatar(jsonObject.getInt("avatarIdOpponent"));
			oppAvtr.setBadge(jsonObject.optInt("avatarBadgeIdOpponent", 0));
			oppAvtr.setProfilePic(jsonObject.optString("opponentProfilePic"), jsonObject.optString("opponentUsername"));

			// Boxes
			Picasso.with(SS6RunningGameActivity.this).load(R.drawable.ss6_box_white).resize(boxWidth, boxHeight).into(ownBox);
			Picasso.with(SS6RunningGameActivity.this).load(R.drawable.ss6_box_white).resize(boxWidth, boxHeight).into(oppBox);

			ownUsername.setText(LocalStorage.getUsername());
			opponentUsername = jsonObject.getString("opponentUsername");
			// Keeps only the first digit of the opponent's avatar id, e.g. 215 gives "2"; the chat
			// button passes it on.
			opponentGender = String.valueOf(jsonObject.getInt("avatarIdOpponent")).substring(0, 1);

			oppUsername.setText(opponentUsername);

			ownAvatarLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Sounds.buttonClick();
					Bundle bundle = new Bundle();
					bundle.putString("username", LocalStorage.getUsername());
					bundle.putString("gameId", gameId);
					bundle.putString("returnTo", ActivityLoader.ss6);
					ActivityLoader.load(SS6RunningGameActivity.this, ActivityLoader.ss16, bundle);
				}
			});

			avatarLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Sounds.buttonClick();
					Bundle bundle = new Bundle();
					bundle.putString("username", opponentUsername);
					bundle.putString("gameId", gameId);
					bundle.putString("returnTo", ActivityLoader.ss6);
					ActivityLoader.load(SS6RunningGameActivity.this, ActivityLoader.ss16, bundle);
				}
			});

			// you can type 12 characters without shorten the textsize
			float size = this.getResources().getDimension(R.dimen.shorten_textsize);

			// Names of 13 to 15 characters get the smaller text size; longer names also get cut to
			// 15 characters plus "...", e.g. an 18-character name shows 15 and the dots.
			if ((LocalStorage.getUsername().length() > 12) && (LocalStorage.getUsername().length() <= 15)) {
				ownUsername.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			} else if (LocalStorage.getUsername().length() > 15) {
				ownUsername.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				ownUsername.setText(LocalStorage.getUsername().substring(0, 15) + "...");
			}
			if ((opponentUsername.length() > 12) && (opponentUsername.length() <= 15)) {
				oppUsername.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			} else if (opponentUsername.length() > 15) {
				oppUsername.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				oppUsername.setText(opponentUsername.substring(0, 15) + "...");
			}

			ownTurn.setText(jsonObject.getString("boxTextUser"));
			oppTurn.setText(jsonObject.getString("boxTextOpponent"));

			// Refreshed from every load; the add and delete results also overwrite it without a
			// reload.
			this.isOpponentFriend = jsonObject.getString("isOpponentFriend");

			if (this.isOpponentFriend.equals("1")) {
				friendButton.setImageResource(R.drawable.ss6_button_is_friend_state);
			}

			// The round that needs to be played: 1,2,3,4 = play || 0 = categories not picked
			String whichRoundToPlay = jsonObject.getString("whichRoundToPlay");

			L.debug("whichRoundToPlay: " + whichRoundToPlay);

			score.setText(jsonObject.getString("scoreUser") + " - " + jsonObject.getString("scoreOpponent"));

			// Draws the server's balls and categories for all four rounds; the user-turn branch
			// below then overlays the locally stored answers for the round in progress.
			this.fixCategoriesAndPoints(jsonObject);

			if (state.equals(this.STATE_USER)) {

				DB_PlayerAnswerDataSource dBPlayerAnswers = new DB_PlayerAnswerDataSource(this);
				dBPlayerAnswers.open();

				// Local answers are used only when their round equals whichRoundToPlay, so
				// leftovers from an earlier round are ignored.
				DB_PlayerAnswers playerAnswers = dBPlayerAnswers.getGameAnswers(this.gameId);
				dBPlayerAnswers.close();

				int qSAnswered = 0; // question answered
				if ((playerAnswers != null) && (playerAnswers.getRound() == Integer.parseInt(whichRoundToPlay))) {

					int round = playerAnswers.getRound();
					// Questions 1 to 4 read their fields in turn; an answer of -1 hides the ball,
					// any other answer colours it from points (0 red, 1 green) and counts it.
					for (int i = 1; i < 5; i++) {
						int userPoint = -1;
						int userAnswered = -1;

						if (i == 1) {
							userPoint = playerAnswers.getRightAnswer1();
							userAnswered = playerAnswers.getAnswer1();
						} else if (i == 2) {
							userPoint = playerAnswers.getRightAnswer2();
							userAnswered = playerAnswers.getAnswer2();
						} else if (i == 3) {
							userPoint = playerAnswers.getRightAnswer3();
							userAnswered = playerAnswers.getAnswer3();
						} else if (i == 4) {
							userPoint = playerAnswers.getRightAnswer4();
							userAnswered = playerAnswers.getAnswer4();
						}

						if (this.playerBall.containsKey("player_" + round + "_" + String.valueOf(i))) {

							ImageView userBall = (ImageView) findViewById(this.playerBall.get("player_" + round + "_" + String.valueOf(i)));
							L.debug("userPoint" + i + ":" + userPoint);

							if (userBall != null) {
								if (userAnswered == -1) {
									userBall.setVisibility(View.INVISIBLE);
								} else {
									userBall.setVisibility(View.VISIBLE);
									userBall.setImageResource(this.points.get(userPoint));

									OnClickListener ballClickListener = new OnClickListener() {
										public void onClick(View v) {
											Sounds.buttonClick();
											Tools.toast(getApplicationContext(), getResources().getString(R.string.ss6_not_answered_yet));
										}
									};

									userBall.setOnClickListener(ballClickListener);

									qSAnswered++;

								}
							}
						}
					}

					L.debug("ASyncAnswerQuestionsAllowed" + this.ASyncAnswerQuestionsAllowed);
					// THE ACTUAL PUSH TO SERVER WILL BE DONE HERE
					if (!cachedGame && this.ASyncAnswerQuestionsAllowed
							&& ((playerAnswers.getSubmitted() == DB_PlayerAnswerDataSource.statusReadyToSubmit) || ((qSAnswered == 4)
							&& (playerAnswers.getSubmitted() != DB_PlayerAnswerDataSource.statusSubmitted)))) {

						// A push needs fresh data, the allowed flag, and either a ready-to-submit
						// record or four local answers not yet submitted; e.g. four answers
						// already marked submitted send nothing.
						String apiURL = WebApi.sendAnswers(this.gameId, whichRoundToPlay, String.valueOf(playerAnswers.getAnswer1()),
								String.valueOf(playerAnswers.getAnswer2()), String.valueOf(playerAnswers.getAnswer3()),
								String.valueOf(playerAnswers.getAnswer4()));

						// Cleared before the request starts, so further renders before the next
						// onResume cannot send the same answers again.
						this.ASyncAnswerQuestionsAllowed = false;
						L.debug("ASyncAnswerQuestions - ASyncAnswerQuestionsAllowed false");

						new AsyncApiCall(this.ASyncAnswerQuestions, this, true, getString(R.string.progress_send_answers)).execute(apiURL);
					}
				}

				// Fewer than four local answers means the round is still open, so the go button
				// leads either to topic picking or to answering.
				if (qSAnswered < 4) {

					// Values outside 1 to 4, such as "0", pass through unchanged and also lead to
					// topic picking.
					if ((Integer.parseInt(whichRoundToPlay) > 0) && (Integer.parseInt(whichRoundToPlay) < 5)) {

						// extract the json object
						JSONObject round = jsonObject.getJSONObject("round" + whichRoundToPlay);
						// if the categoryId of the current round isn't set, we will go to the TopicActivity otherwise answerQuestionsActivity
						if (round.optInt("categoryId", 0) == 0) {
							whichRoundToPlay = "0";
						}
					}

					// place it in the final
					final String whichRoundToPlayTemp = whichRoundToPlay;
					continueButton.setImageResource(R.drawable.ss99_button_go_big_state);

					final ImageView continueButton2 = (ImageView) findViewById(R.id.button_right2);

					// The glow copy is added only from API 11 upward; older devices get just the
					// plain go button.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								continueButton2.post(new Runnable() {
									@Override
									public void run() {
										Animation animation = Tools.getButtonGlowAnimation(continueButton, continueButton2);
										continueButton2.setImageResource(R.drawable.ss99_button_go_big_glow_state);
										continueButton2.setVisibility(View.VISIBLE);
										continueButton2.startAnimation(animation);
									}
								});
							}
						});
						t.start();

					}

					continueButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							continueButton.setClickable(false);
							continueButton2.setClickable(false);
							doOnContinueClick(whichRoundToPlayTemp);
						}

					});

					// The glow copy's listener also hides the plain button; both lock themselves
					// before navigating.
					continueButton2.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							continueButton.setClickable(false);
							continueButton2.setClickable(false);
							continueButton.setVisibility(View.GONE);
							doOnContinueClick(whichRoundToPlayTemp);
						}

					});
				}
			} else if (!state.equals(this.STATE_FINISHED)) { // STATE_OPPONENT
				// Any state other than user or finished lands here; setOnClickListener makes the
				// view clickable again, so a tap still shows the wait toast.
				continueButton.setClickable(false);
				continueButton.setImageResource(R.drawable.ss6_button_wait);
				continueButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Sounds.buttonClick();
						Tools.toast(getApplicationContext(), getResources().getString(R.string.ss6_wait_button));
					}
				});
			}

		} catch (JSONException e) {

			e.printStackTrace();
		}

		// isOpponentFriend is read at click time, so it follows add and delete results without a
		// reload.
		friendButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Sounds.buttonClick();
				if (isOpponentFriend.equals("1")) {
					deleteFriendDialogBox(friendButton);
				} else {
					addFriendDialogBox(friendButton);
				}
			}
		});

	}

	/**
	 * With a connection, "0" opens topic picking and any other round opens answering for that
	 * round; without one, a NoInternetDialog with an empty action is shown and the buttons stay
	 * locked until the next render sets them up again.
	 */
	private void doOnContinueClick(final String whichRoundToPlay) {
		Sounds.buttonClick();

		if (WebInterface.hasInternetConnection()) {
			if (whichRoundToPlay.equals("0")) {

				L.debug("JalsaVan", "start pick topics activity");

				Tools.startTopicActivity(this, this.gameId, null);
			} else {
				Tools.startAnswerQuestionsActivity(this, this.gameId, whichRoundToPlay, this.opponentUsername, null, null, "");
			}
		} else {
			new NoInternetDialog(this) {
				@Override
				public void run() {
				}
			};
		}
	}

	/** Returns Map with rounds and Ids **/
	private Map<String, Integer> getCategoryRessources() {

		// Maps "category1" to "category4" onto the round icon views read by
		// fixCategoriesAndPoints.
		Map<String, Integer> categories = new HashMap<String, Integer>();

		categories.put("category1", R.id.category_1);
		categories.put("category2", R.id.category_2);
		categories.put("category3", R.id.category_3);
		categories.put("category4", R.id.category_4);

		return categories;
	}

	/**
	 * Returns the category picture
	 * 
	 * @param categoryid - category ID
	 * @return returns Ressource Id
	 */

	private int returnCategoryPic(int categoryid) {

		// Ids of 99 and above get the default medium icon; lower ids index the categories_small
		// array, e.g. 5 reads element 5, and a missing element gives 0.
		int returnRes = R.drawable.ss99_category_id_99_med;

		if (categoryid < 99) {

			TypedArray imgs = this.getResources().obtainTypedArray(R.array.categories_small);

			returnRes = imgs.getResourceId(categoryid, 0);

			imgs.recycle();
		}

		return returnRes;
	}

	/** Retrieves all player ressources in one big array **/
	private void getPlayerBallRessources() {

		// Player
		this.playerBall.put("player_1_1", R.id.player_ball_1_1);
		this.playerBall.put("player_1_2", R.id.player_ball_1_2);
		this.playerBall.put("player_1_3", R.id.player_ball_1_3);
		this.playerBall.put("player_1_4", R.id.player_ball_1_4);

		this.playerBall.put("player_2_1", R.id.player_ball_2_1);
		this.playerBall.put("player_2_2", R.id.player_ball_2_2);
		this.playerBall.put("player_2_3", R.id.player_ball_2_3);
		this.playerBall.put("player_2_4", R.id.player_ball_2_4);

		this.playerBall.put("player_3_1", R.id.player_ball_3_1);
		this.playerBall.put("player_3_2", R.id.player_ball_3_2);
		this.playerBall.put("player_3_3", R.id.player_ball_3_3);
		this.playerBall.put("player_3_4", R.id.player_ball_3_4);

		this.playerBall.put("player_4_1", R.id.player_ball_4_1);
		this.playerBall.put("player_4_2", R.id.player_ball_4_2);
		this.playerBall.put("player_4_3", R.id.player_ball_4_3);
		this.playerBall.put("player_4_4", R.id.player_ball_4_4);

		// Opponent
		this.playerBall.put("opponent_1_1", R.id.opponent_ball_1_1);
		this.playerBall.put("opponent_1_2", R.id.opponent_ball_1_2);
		this.playerBall.put("opponent_1_3", R.id.opponent_ball_1_3);
		this.playerBall.put("opponent_1_4", R.id.opponent_ball_1_4);

		this.playerBall.put("opponent_2_1", R.id.opponent_ball_2_1);
		this.playerBall.put("opponent_2_2", R.id.opponent_ball_2_2);
		this.playerBall.put("opponent_2_3", R.id.opponent_ball_2_3);
		this.playerBall.put("opponent_2_4", R.id.opponent_ball_2_4);

		this.playerBall.put("opponent_3_1", R.id.opponent_ball_3_1);
		this.playerBall.put("opponent_3_2", R.id.opponent_ball_3_2);
		this.playerBall.put("opponent_3_3", R.id.opponent_ball_3_3);
		this.playerBall.put("opponent_3_4", R.id.opponent_ball_3_4);

		this.playerBall.put("opponent_4_1", R.id.opponent_ball_4_1);
		this.playerBall.put("opponent_4_2", R.id.opponent_ball_4_2);
		this.playerBall.put("opponent_4_3", R.id.opponent_ball_4_3);
		this.playerBall.put("opponent_4_4", R.id.opponent_ball_4_4);
	}

	/** Assign points to pictures **/
	private void getPointsRessources() {
		// Only 0 and 1 are mapped; the value 9 means not answered and is handled before any
		// lookup.
		this.points.put(0, R.drawable.ss6_point_red);
		this.points.put(1, R.drawable.ss6_point_green);
	}

	/**
	 * Load all categories and points
	 * 
	 * @throws JSONException error json
	 */
	private void fixCategoriesAndPoints(JSONObject Game) throws JSONException {

		// For each of the four rounds this reads four user and four opponent points plus the
		// categoryId; a missing key throws JSONException to displayGame's catch and stops drawing
		// at that round.
		Map<String, Integer> categories = this.getCategoryRessources();

		int pointsWidthHeight = (int) (this.getResources().getDimension(R.dimen.SS6Points) + 0.5f);

		for (int i = 1; i < 5; i++) {

			JSONObject round = Game.getJSONObject("round" + i);
			JSONArray userPoints = round.getJSONArray("user");
			JSONArray oppoPoints = round.getJSONArray("opponent");

			// Starts true in each round and turns false at the first user point of 9, staying
			// false for the rest of the round; e.g. user [1,0,9,9] opens questions 1 and 2 only.
			boolean questionOpponentAccessTemp = true;

			for (int y = 0; y < 4; y++) {
				int userPoint = userPoints.getInt(y);
				int oppoPoint = oppoPoints.getInt(y);
				ImageView userBall = (ImageView) findViewById(this.playerBall.get("player_" + String.valueOf(i) + "_" + String.valueOf(y + 1)));
				if (userPoint == 9) {
					userBall.setVisibility(View.INVISIBLE);
					questionOpponentAccessTemp = false;
				}
				final int questionRound = i;
				final int questionNumber = (y + 1);
				final boolean questionOpponentAccess = questionOpponentAccessTemp;

				// Shared by the user and opponent balls of one question. A question missing from
				// the local store is fetched; a stored one is shown directly if the opponent
				// answered it (user2 > 0) or the opponent's point is 9; otherwise it is fetched
				// again to look for the opponent's answer.
				OnClickListener ballClickListener = new OnClickListener() {
					public void onClick(View v) {
						Sounds.buttonClick();
						L.toast(getApplicationContext(), "questionOpponentAccess:" + questionOpponentAccess);

						if (questionOpponentAccess) {
							DB_Questions question = DB_QuestionsDataSource.retrieveQuestion(SS6RunningGameActivity.this, gameId, questionRound, questionNumber);

							Bundle vars = new Bundle();

							vars.putString("gameId", gameId);
							vars.putInt("questionRound", questionRound);
							vars.putInt("questionNumber", questionNumber);

							if (question == null) {
								L.toast(getApplicationContext(), "nothing found in the db, trying backend");

								new AsyncApiCall(ASyncShowQuestionResult, vars, SS6RunningGameActivity.this, true).execute(WebApi.getQuestion(gameId, questionRound, questionNumber));
							} else if ((question.getUser2() > 0) || (oppoPoint == 9)) {
								L.toast(getApplicationContext(), "found in the db!");
								Tools.startShowQuestionActivity(SS6RunningGameActivity.this, question, opponentUsername);

							} else {
								L.toast(getApplicationContext(), "found in the db! but no opponent answer, trying the backend to see if there is an update");

								new AsyncApiCall(ASyncShowQuestionResult, vars, SS6RunningGameActivity.this, true).execute(WebApi.getQuestion(gameId, questionRound, questionNumber));
							}

						} else { // the question has not been answered yet
							Tools.toast(getApplicationContext(), getResources().getString(R.string.ss6_not_answered_yet));
						}

					}
				};

				// Hidden balls get no listener, so only answered questions react to taps.
				if (userPoint != 9) {
					userBall.setVisibility(View.VISIBLE);

					Picasso.with(SS6RunningGameActivity.this).load(this.points.get(userPoint)).resize(pointsWidthHeight, pointsWidthHeight).into(userBall);

					userBall.setOnClickListener(ballClickListener);
				}

				ImageView oppoBall = (ImageView) findViewById(this.playerBall.get("opponent_" + String.valueOf(i) + "_" + String.valueOf(y + 1)));
				// The opponent ball follows the same rule: 9 hides it, anything else is drawn and
				// given the shared listener.
				if (oppoPoint == 9) {
					oppoBall.setVisibility(View.INVISIBLE);
				} else {
					oppoBall.setVisibility(View.VISIBLE);
					Picasso.with(SS6RunningGameActivity.this).load(this.points.get(oppoPoint)).resize(pointsWidthHeight, pointsWidthHeight).into(oppoBall);

					oppoBall.setOnClickListener(ballClickListener);
				}
			}

			int categoryId = round.getInt("categoryId");
			L.debug(i + " " + categoryId + " " + round.toString());
			ImageView category = (ImageView) findViewById(categories.get("category" + String.valueOf(i)));

			int smCategory = (int) (this.getResources().getDimension(R.dimen.SS6Category) + 0.5f);

			// Ids below 99 use bundled images; higher ids load a picture from external storage
			// named by the id.
			if (categoryId < 99) {
				Picasso.with(SS6RunningGameActivity.this).load(returnCategoryPic(categoryId)).resize(smCategory, smCategory).into(category);
			} else {
				Picasso.with(SS6RunningGameActivity.this).load(Storage.retrieveCategoryPicFromExternalStorage(String.valueOf(categoryId))).resize(smCategory, smCategory)
						.into(category);
			}

		}

	}

	/**
	 * Confirms before cancelling; the server's answer runs through the same branch as a game
	 * fetch, so the returned game is cached and redrawn.
	 */
	private void cancelGameDialogBox(final String gameId) {

		String msg = getResources().getString(R.string.ss6_cancel_button);
		final CustomAlertDialog alert = new CustomAlertDialog(this);
		alert.setText(msg);
		alert.setCancelable(false);
		alert.setYes(new OnClickListener() {
			public void onClick(View v) {
				Sounds.buttonClick();
				alert.dismiss();
				new AsyncApiCall(ASyncCancelGame, SS6RunningGameActivity.this, true).execute(WebApi.cancelGameASync(gameId));
			}
		});
		alert.setNo(new OnClickListener() {
			public void onClick(View v) {
				Sounds.buttonClick();
				alert.dismiss();
			}
		});
		alert.show();
	}

	private void addFriendDialogBox(final ImageView friendButton) {

		String msg = getResources().getString(R.string.ss6_add_friend);
		// The "%username" placeholder in the string resource is replaced with the opponent's name.
		msg = msg.replace("%username", opponentUsername);

		final CustomAlertDialog alert = new CustomAlertDialog(this);
		alert.setText(msg);
		alert.setCancelable(false);
		alert.setYes(new OnClickListener() {
			public void onClick(View v) {
				Sounds.buttonClick();
				alert.dismiss();
				// On success the ASyncAddFriend branch switches the icon and sets isOpponentFriend
				// to "1" without a reload.
				new AsyncApiCall(ASyncAddFriend, SS6RunningGameActivity.this, true).execute(WebApi.addFriendASync(opponentUsername));
			}
		});
		alert.setNo(new OnClickListener() {
			public void onClick(View v) {
				Sounds.buttonClick();
				alert.dismiss();
			}
		});
		alert.show();
	}

	private void deleteFriendDialogBox(final ImageView friendButton) {

		String msg = getResources().getString(R.string.ss4_delete_friend);

		msg = msg.replace("%username", opponentUsername);

		final CustomAlertDialog alert = new CustomAlertDialog(this);
		alert.setText(msg);
		alert.setCancelable(false);
		alert.setYes(new OnClickListener() {
			public void onClick(View v) {
				Sounds.buttonClick();
				alert.dismiss();
				// On success the ASyncDeleteFriend branch restores the plus icon and sets
				// isOpponentFriend to "0".
				new AsyncApiCall(ASyncDeleteFriend, SS6RunningGameActivity.this, true).execute(WebApi.deleteFriendASync(opponentUsername));
			}
		});
		alert.setNo(new OnClickListener() {
			public void onClick(View v) {
				Sounds.buttonClick();
				alert.dismiss();
			}
		});
		alert.show();
	}

	/*
	 * All the ASync Api Calls Settings
	 */

	private int														ASyncGetGame								= 0;
	/**
	 * Request codes travel with AsyncApiCall and return as the thread argument of onTaskCompleted;
	 * codes 0 to 6 must stay distinct because dispatch compares them with ==.
	 */
	private int														ASyncStartNewGameAgainstPlayer			= 1;
	private int														ASyncCancelGame							= 2;
	private int														ASyncAddFriend								= 3;
	private int														ASyncDeleteFriend							= 4;
	private int														ASyncAnswerQuestions						= 5;
	private int														ASyncShowQuestionResult						= 6;

	/**
	 * Gate for the answer push in displayGame: set again by onResume and cleared when a push
	 * starts.
	 */
	private boolean												ASyncAnswerQuestionsAllowed					= true;
	/**
	 * True between onPause and onResume and after onDestroy; while set, every result is dropped.
	 */
	private boolean												aSyncKilled									= false;

	/**
	 * Ensures the first onResume fetches even when the "reload" extra is false.
	 */
	private boolean												firstTimeLoad								= true;
	private boolean												reload										= true; // can be switched off via the "reload" extra

	private AdsBanner											adsBanner									= null;

	/**
	 * Filled by getPlayerBallRessources; maps ball keys to view ids.
	 */
	private Map<String, Integer>	playerBall									= new HashMap<String, Integer>();
	/**
	 * Point value to drawable, filled by getPointsRessources.
	 */
	private SparseIntArray						points											= new SparseIntArray();

	/**
	 * Carries the poll loop; onStart posts to it and onStop clears it.
	 */
	private WeakHandler												reloadGameNew								= new WeakHandler();

	/**
	 * Same path as the back key: open the games list and finish this screen.
	 */
	final OnClickListener											defaultBackButton=new OnClickListener() {
		public void onClick(View v) {
			Sounds.buttonClick();
			startGamesActivity();

		}
	};

	final OnClickListener	 chatButton=new OnClickListener() {
		public void onClick(View v) {
			Sounds.buttonClick();
			// Passes the opponent's name, this game id, the "SS6" origin tag and the avatar digit
			// taken in displayGame.
			Tools.startChatActivity(SS6RunningGameActivity.this, opponentUsername, gameId, "SS6", "", opponentGender);
		}
	};

	/**
	 * Runs every 30 s but fetches only during the opponent's turn; it always reposts itself, so
	 * polling picks up again if the state changes back.
	 */
	Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
			if (stateOfPlay.equals(STATE_OPPONENT)) {
				new AsyncApiCall(ASyncGetGame, SS6RunningGameActivity.this, true).execute(WebApi.getGameASync(gameId));
			}
			reloadGameNew.postDelayed(this, (timerSeconds * 1000));
		}
	};

	/**
	 * Every local "gameEvent" broadcast refetches this screen's game; the broadcast's own extras
	 * are not read.
	 */
	private BroadcastReceiver myGameReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			L.debug("receive game broadcast - ss6");
			new AsyncApiCall(ASyncGetGame, SS6RunningGameActivity.this, true).execute(WebApi.getGameASync(gameId));

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Below API 5 (Eclair) the back key is routed to onBackPressed here; newer systems call
		// onBackPressed themselves.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				this.onBackPressed();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		this.startGamesActivity();
	}

	/**
	 * Opens the games list with a slide-in and finishes this screen, so it is not left on the back
	 * stack.
	 */
	private void startGamesActivity() {
		Intent intent = new Intent(this.getApplicationContext(), SS3GamesUpdatedActivity.class);
		this.startActivity(intent);
		this.overridePendingTransition(R.anim.slide_in_left, R.anim.fadeout2);
		this.finish();

	}

	/*
	 * Handles the results of the ASync api calls
	 * @see
	 * com.jalsavan.edu.AsyncApiCallOnTaskCompleted#onTaskCompleted(int, java
	 * .lang.String)
	 */
	@Override
	public void onTaskCompleted(int thread, String result) {

		// Null when layout inflation failed in onCreate; no result is handled then.
		if(weakActivity==null){return;}

		JSONObject jsonResult = WebInterface.validateJSON(weakActivity.get(), result);

		L.debug("onTaskComplete " + String.valueOf(this.aSyncKilled));

		// Only valid JSON is handled, and only while the screen is active.
		if ((jsonResult != null) && !this.aSyncKilled) {

			if ((thread == this.ASyncGetGame) || (thread == this.ASyncCancelGame)) {

				L.debug("thread ASyncGame");

				JSONObject jsonObjectTemp = jsonResult.optJSONObject("game");

				if (jsonObjectTemp != null) { // the API returns two JObjects
					String tempState = jsonObjectTemp.optString("state", "");
					// When both states are known and differ, e.g. cached "opponent" and fresh
					// "user", the stored games-list timestamp is cleared; cachedState itself is
					// not updated, so later checks still compare with the state at screen open.
					if ((this.cachedState.length() > 0) && (tempState.length() > 0) && !this.cachedState.equals(tempState)) {
						LocalStorage.killTime("prefs_games_TimeMillis");
					}

					// Cached first, then drawn as fresh data (false), which allows the answer push
					// and the review box.
					Cache.game(Integer.parseInt(this.gameId), jsonResult);
					this.loadGame(jsonResult, false);
				}

			} else if (thread == this.ASyncStartNewGameAgainstPlayer) {

				JSONArray topics = jsonResult.optJSONArray("categoryIds");
				int newGameId = jsonResult.optInt("gameId", 0);

				// The topic screen opens only for a positive new game id with a "categoryIds"
				// array present.
				if (newGameId > 0) {
					if (topics != null) {
						Tools.startTopicActivity(this, String.valueOf(newGameId), topics.toString());
					}
				}

			} else if (thread == this.ASyncAddFriend) {
				ImageView friendButton = (ImageView) findViewById(R.id.friend);
				friendButton.setImageResource(R.drawable.ss6_button_is_friend_state);
				this.isOpponentFriend = "1";
			} else if (thread == this.ASyncDeleteFriend) {
				ImageView friendButton = (ImageView) findViewById(R.id.friend);
				friendButton.setImageResource(R.drawable.ss6_button_plus_friend_state);
				this.isOpponentFriend = "0";
			} else if (thread == this.ASyncAnswerQuestions) {
				// hide the glowing go button
				ImageView continueButton = (ImageView) findViewById(R.id.button_right2);
				// After an answer push the glowing go button is hidden at once, before the redraw.
				continueButton.setVisibility(View.GONE);

				JSONObject Game = jsonResult.optJSONObject("game");

				if (Game != null) { // the API returns two JObjects

					String tempState = Game.optString("state", "");

					if ((this.cachedState.length() > 0) && (tempState.length() > 0) && !this.cachedState.equals(tempState)) {
						LocalStorage.killTime("prefs_games_TimeMillis");
					}

					DB_PlayerAnswerDataSource dBPlayerAnswers = new DB_PlayerAnswerDataSource(this);
					dBPlayerAnswers.open();
					// The record is marked submitted and then the game's stored answers are
					// deleted, so no later render can find answers to push.
					dBPlayerAnswers.setSubmittedWithoutRound(this.gameId, DB_PlayerAnswerDataSource.statusSubmitted);
					dBPlayerAnswers.deleteGameAnswers(this.gameId);

					dBPlayerAnswers.close();

					Cache.game(Integer.parseInt(this.gameId), jsonResult);

					if (!this.aSyncKilled) {
						// Drawn with cachedGame=true, so this response can start no second push
						// and no review box.
						this.loadGame(jsonResult, true);
					}
				}
			}
		}
	}

	@Override
	public void onTaskCompleted(int thread, Bundle vars, String result) {
		// Handles only the question fetch started from a ball tap; vars carries the round and
		// number the request was made for.
		JSONObject jsonResult = WebInterface.validateJSON(this.getApplicationContext(), result);

		if ((jsonResult != null) && !this.aSyncKilled) {

			if (thread == this.ASyncShowQuestionResult) {

				JSONObject jsonQuestion = jsonResult.optJSONObject("question");

				if (jsonQuestion != null) {

					// Missing fields fall back to optString's empty string and optInt's 0; a 0
					// opponent answer makes the next tap fetch again.
					DB_Questions question = new DB_Questions();

					question.setRound(vars.getInt("questionRound"));
					question.setQuestionNumber(vars.getInt("questionNumber"));

					question.setQuestion(jsonQuestion.optString("questionStr"));
					question.setQuestionId(jsonQuestion.optInt("questionId"));

					question.setAnswer1(jsonQuestion.optString("answer1str"));
					question.setAnswer2(jsonQuestion.optString("answer2str"));
					question.setAnswer3(jsonQuestion.optString("answer3str"));
					question.setAnswer4(jsonQuestion.optString("answer4str"));

					question.setCategory(jsonQuestion.optInt("categoryId"));
					question.setCorrectAnswer(jsonQuestion.optString("correctAnswer"));

					question.setGameId(gameId);

					question.setUser1(jsonQuestion.optInt("userAnswer"));
					question.setUser2(jsonQuestion.optInt("opponentAnswer"));

					// Storing the question lets later taps on the same ball open it without a
					// request once the opponent has answered.
					DB_QuestionsDataSource.createQuestion(SS6RunningGameActivity.this, question);

					Tools.startShowQuestionActivity(SS6RunningGameActivity.this, question, opponentUsername);

				}
			}
		}
	}

	/**
	 * Returns the dialog without showing it; the caller calls show. Yes opens the link with
	 * ACTION_VIEW, and both buttons clear isShowingBox so another box can appear later.
	 */
	public CustomAlertDialog showReviewBox(String msg, final String url) {
		final CustomAlertDialog alert = new CustomAlertDialog(this);
		alert.setText(msg);
		alert.setCancelable(false);
		alert.setYes(new OnClickListener() {
			public void onClick(View v) {
				Sounds.buttonClick();
				alert.dismiss();
				isShowingBox = false;
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
			}
		});
		alert.setNo(new OnClickListener() {
			public void onClick(View v) {
				Sounds.buttonClick();
				isShowingBox = false;
				alert.dismiss();
			}
		});
		return alert;
	}

	/**
	 * Takes a screenshot of the screen for sharing. onPreExecute hides the share buttons and
	 * banner, sets an opaque background and scrolls to the top; doInBackground allocates a bitmap
	 * the size of the root view; onPostExecute draws the root into it, opens the Facebook share
	 * dialog and restores the screen.
	 */
	class ShareScreenshotTask extends AsyncTask<Void, Void, Bitmap> {

		private MyProgressDialog	progressDialog;
		private int	scrollX=0;
		private int	scrollY=0;

		@Override
		protected void onPreExecute() {

			progressDialog = MyProgressDialog.show(SS6RunningGameActivity.this, "", "", true);

			RelativeLayout ss6Root = (RelativeLayout) findViewById(R.id.ss6);

			ss6Root.setBackgroundResource(R.drawable.ss99_background);

			ImageView socialFbShare = (ImageView) findViewById(R.id.socialFbShare);
			ImageView socialFbShareWon = (ImageView) findViewById(R.id.socialFbShareWon);
			ImageView socialFbShareLost = (ImageView) findViewById(R.id.socialFbShareLost);

			RelativeLayout rlBanner = (RelativeLayout) findViewById(R.id.rlBanner);


			/* hide the facebook button with the picture */
			socialFbShare.setVisibility(View.INVISIBLE);
			socialFbShareWon.setVisibility(View.INVISIBLE);
			socialFbShareLost.setVisibility(View.INVISIBLE);

			rlBanner.setVisibility(View.INVISIBLE);

			// scroll view - that the whole device can be built
			ScrollView sv =(ScrollView) findViewById(R.id.ScrollView);

      // Saved here and restored in onPostExecute, so the user returns to the same place.
      this.scrollX = sv.getScrollX();
      this.scrollY = sv.getScrollY();

			// Scrolling to the top and turning off the scrollbars keeps scrollbars out of the
			// picture and starts it at the top of the content.
			sv.scrollTo(0, 0);

			sv.setHorizontalScrollBarEnabled(false);
			sv.setVerticalScrollBarEnabled(false);



		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			RelativeLayout ss6Root = (RelativeLayout) findViewById(R.id.ss6);


			// ARGB_8888 uses 4 bytes per pixel, e.g. 1080 x 1920 x 4 = 8,294,400 bytes.
			return Bitmap.createBitmap(ss6Root.getWidth(), ss6Root.getHeight(), Bitmap.Config.ARGB_8888);
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			super.onPostExecute(bmp);

			// The background goes back to transparent only when a bitmap was made; the buttons,
			// banner and scroll position are restored in either case.
			if (bmp != null) {
				RelativeLayout ss6Root = (RelativeLayout) findViewById(R.id.ss6);

				Canvas c = new Canvas(bmp);
				ss6Root.draw(c);

				Tools.presentFbShareDialogForPics(uiHelper, SS6RunningGameActivity.this, bmp);

				ss6Root.setBackgroundResource(R.color.transparent);
			}

			progressDialog.dismiss();

			ImageView socialFbShare = (ImageView) findViewById(R.id.socialFbShare);
			ImageView socialFbShareWon = (ImageView) findViewById(R.id.socialFbShareWon);
			ImageView socialFbShareLost = (ImageView) findViewById(R.id.socialFbShareLost);


			RelativeLayout rlBanner = (RelativeLayout) findViewById(R.id.rlBanner);


			/* show the facebook buttons again */
			socialFbShare.setVisibility(View.VISIBLE);
			socialFbShareWon.setVisibility(View.VISIBLE);
			socialFbShareLost.setVisibility(View.VISIBLE);

			rlBanner.setVisibility(View.VISIBLE);

			// restore the scroll view
			ScrollView sv =(ScrollView) findViewById(R.id.ScrollView);

			sv.setHorizontalScrollBarEnabled(true);
			sv.setVerticalScrollBarEnabled(true);

			// Returns the view to the offset saved in onPreExecute.
			sv.scrollTo(this.scrollX, this.scrollY);


		}
	}

}
