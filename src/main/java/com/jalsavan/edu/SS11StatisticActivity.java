/*
 * Shows the player's statistics screen. It has a summary of points, level and games, a list of
 * ranks and levels, four top-player leaderboards switched by a yellow tab bar, and panels for
 * category stats, opponent stats and challenges. Click handlers start AsyncApiCall requests tagged
 * with an integer id, and onTaskCompleted dispatches each response by that id into row lists,
 * adapters and inflated views. Two pieces of shared state drive the screen: the view flag (0 on
 * the main panel, 1 on a sub-panel) decides what back does, and aSyncKilled, set by the lifecycle
 * callbacks, causes late responses to be ignored. Leaderboard lists are kept per tab with a fetch
 * time and are refetched once older than KILL_MILLISECONDS.
 */
package com.jalsavan.edu;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.jalsavan.edu.util.CustomAlertDialog;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SS11StatisticActivity extends ActivityJalsaVan implements
		AdapterView.OnItemClickListener, AsyncApiCallOnTaskCompleted {

	/**
	 * Clears aSyncKilled so responses that arrive after a restart are applied again, then reports
	 * the start to Google Analytics.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		aSyncKilled = false;
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	/**
	 * Setting aSyncKilled makes onTaskCompleted ignore any response that arrives while the screen
	 * is stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		aSyncKilled = true;
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/**
	 * aSyncKilled is set first so callbacks arriving during teardown are ignored. The interstitial
	 * is destroyed, the row lists are released and the drawables under ss11_root are unbound
	 * before the superclass call.
	 */
	@Override
	protected void onDestroy() {
		aSyncKilled = true;
		if (interstitialAd != null) {
			interstitialAd.destroy();
		}
		SS11ListItemAllTimeTop100Rows = null;
		SS11ListItemWeekTop100Rows = null;
		SS11ListItemQuestionsTop100Rows = null;
		SS11ListItemRanksLevelsRows = null;
		Tools.unbindDrawables(findViewById(R.id.ss11_root));
		System.gc();
		super.onDestroy();
	}

	/**
	 * Returns to the main panel: layouts 1 to 3 become visible and 4 to 7 gone. The top bar gets
	 * back its default back button and the challenges button.
	 */
	private void alternativeBackPressed() {
		Sounds.buttonClick();
		final RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.layout_1);
		final LinearLayout layout2 = (LinearLayout) findViewById(R.id.layout_2);
		final RelativeLayout layout3 = (RelativeLayout) findViewById(R.id.layout_3);
		final RelativeLayout layout4 = (RelativeLayout) findViewById(R.id.layout_4);
		final LinearLayout layout5 = (LinearLayout) findViewById(R.id.layout_5);
		final LinearLayout layout6 = (LinearLayout) findViewById(R.id.layout_6);
		final RelativeLayout layout7 = (RelativeLayout) findViewById(R.id.layout_7);
		layout1.setVisibility(View.VISIBLE);
		layout2.setVisibility(View.VISIBLE);
		layout3.setVisibility(View.VISIBLE);
		layout4.setVisibility(View.GONE);
		layout5.setVisibility(View.GONE);
		layout6.setVisibility(View.GONE);
		layout7.setVisibility(View.GONE);
		// Removing the inflated category rows from layout_5x means the next categories request
		// fills an empty container.
		LinearLayout l5 = (LinearLayout) findViewById(R.id.layout_5x);
		l5.removeAllViews();
		final View topLayout = findViewById(R.id.topLayout);
		Tools.fixTopLayout(topLayout, defaultBackButton, challengesButton,
				className);
		// With view back at 0, the next back press leaves the screen through onBackPressed.
		view = 0;
	}

	/**
	 * Called only after the challenges response has filled the list. It shows layout_6 alone and
	 * swaps the top bar to the alternative back button with no challenges button.
	 */
	private void challengesPressed() {
		Sounds.buttonClick();
		final RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.layout_1);
		final LinearLayout layout2 = (LinearLayout) findViewById(R.id.layout_2);
		final RelativeLayout layout3 = (RelativeLayout) findViewById(R.id.layout_3);
		final RelativeLayout layout4 = (RelativeLayout) findViewById(R.id.layout_4);
		final LinearLayout layout5 = (LinearLayout) findViewById(R.id.layout_5);
		final LinearLayout layout6 = (LinearLayout) findViewById(R.id.layout_6);
		final RelativeLayout layout7 = (RelativeLayout) findViewById(R.id.layout_7);
		layout1.setVisibility(View.GONE);
		layout2.setVisibility(View.GONE);
		layout3.setVisibility(View.GONE);
		layout4.setVisibility(View.GONE);
		layout5.setVisibility(View.GONE);
		layout6.setVisibility(View.VISIBLE);
		layout7.setVisibility(View.GONE);
		LinearLayout l5 = (LinearLayout) findViewById(R.id.layout_5x);
		l5.removeAllViews();
		final View topLayout = findViewById(R.id.topLayout);
		Tools.fixTopLayout(topLayout, alternativeBackButton, null, className
				+ "NoChallenges");
		// view 1 routes the next back press to alternativeBackPressed instead of leaving the
		// screen.
		view = 1;
	}

	/**
	 * Read only in loadStatistics to hand the activity to AdsInterstitial.getInstance; get() can
	 * return null once the activity has been collected.
	 */
	private WeakReference<Activity> weakActivity;
	/**
	 * 2 * 60 * 1000 = 120000 ms. Example: a list fetched at time 1,000,000 and tapped again at
	 * 1,150,000 is 150,000 ms old, which exceeds 120,000, so the list is dropped and refetched.
	 */
	private int KILL_MILLISECONDS = 2 * 60 * 1000;
	/**
	 * Each leaderboard list is paired with the time of its last successful fetch. A time of 0
	 * means never fetched, and the expiry check is then skipped.
	 */
	private List<SS11ListItemTop50Row> SS11ListItemAllTimeTop100Rows;
	private long listItemAllTimeTime = 0;
	private List<SS11ListItemTop50Row> SS11ListItemWeekTop100Rows;
	private long listItemWeekTime = 0;
	/**
	 * The day list is filled both from cached statistics in onCreate and from the main statistics
	 * response. Its time is set only by the response.
	 */
	private List<SS11ListItemTop50Row> SS11ListItemDaysTop100Rows;
	private long listItemDaysTime = 0;
	private List<SS11ListItemTop50Row> SS11ListItemQuestionsTop100Rows;
	private long listItemQuestionsTime = 0;
	/**
	 * 0 while the main panel is shown, 1 while any sub-panel is shown.
	 */
	private int view = 0;
	/**
	 * Starts at 1 so the first adapter highlights level 1. loadStatistics rebuilds the adapter
	 * only when a response reports a different level.
	 */
	private int ownLevel = 1;
	private AdsInterstitial interstitialAd = null;
	/**
	 * True between onPause/onStop and onResume/onStart. onTaskCompleted discards every response
	 * while it is set.
	 */
	private boolean aSyncKilled = false;
	/**
	 * onResume requests main statistics only while this is true. It is cleared after the request
	 * and set again when a main response is dropped.
	 */
	private boolean firstTimeLoad = true;
	/**
	 * Set when the player confirms a new game, so the response branch can pass the opponent's name
	 * to Cache.newGame.
	 */
	private String newGameUsername = "";
	/**
	 * Request ids passed to AsyncApiCall and returned as the thread argument of onTaskCompleted.
	 * They must stay distinct because the dispatch compares them with ==.
	 */
	private int ASyncGetStatistics = 0;
	private int ASyncStartNewGameAgainstPlayer = 1;
	private int ASyncGetWeekStatistics = 2;
	private int ASyncGetQuestionsStatistics = 3;
	private int ASyncGetAllTimeStatistics = 4;
	private int ASyncGetCategoriesStats = 5;
	private int ASyncGetStatsOpponents = 6;
	private int ASyncGetChallenges = 7;

	/**
	 * Built once in onCreate from R.array.ranks; the same list is reused whenever the level
	 * adapter is rebuilt.
	 */
	private List<SS11ListItemRanksLevelsRow> SS11ListItemRanksLevelsRows;
	private List<SS11ListItemOppoStatsRow> SS11ListItemOppoStatsRows;
	private List<SS11ListItemChallengesRow> SS11ListItemChallengesRows;

	/**
	 * setContentView must run before doAfterSetContentView and before any findViewById. className
	 * is read before the first fixTopLayout call that uses it. Cached statistics are drawn before
	 * any network request, so the screen has data while the fresh request from onResume is
	 * running.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		weakActivity = new WeakReference<Activity>(this);
		aSyncKilled = false;
		setContentView(R.layout.ss11_statistics);
		doAfterSetContentView();
		className = getClass().getSimpleName();
		final View topLayout = findViewById(R.id.topLayout);
		Tools.fixTopLayout(topLayout, defaultBackButton, challengesButton,
				className);
		// On Honeycomb and later, the background behind the leaderboard is replaced with another
		// drawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ImageView top50back = (ImageView) findViewById(R.id.top50background);
			top50back.setBackgroundResource(R.drawable.ss11_blue_area_bottom2);
		}
		Tools.setupGoogleAnalytics(this);
		SS11ListItemRanksLevelsRows = new ArrayList<SS11ListItemRanksLevelsRow>();
		final int[] ranks = getResources().getIntArray(R.array.ranks);
		// Levels are 1-based: row i gets level i + 1 and the number ranks[i] as its text, so
		// ranks[0] becomes the row for level 1.
		for (int i = 0; i < ranks.length; i++) {
			final SS11ListItemRanksLevelsRow itemRank = new SS11ListItemRanksLevelsRow(
					i + 1, String.valueOf(ranks[i]), i + 1);
			SS11ListItemRanksLevelsRows.add(itemRank);
		}
		final ListView mylistview = (ListView) findViewById(R.id.listRanksLevels);
		final SS11ListItemRanksLevelsAdapter adapter = new SS11ListItemRanksLevelsAdapter(
				this.getApplicationContext(), SS11ListItemRanksLevelsRows,
				ownLevel);
		mylistview.setAdapter(adapter);
		final JSONObject statistics = Cache.getStatistics();
		loadStatistics(statistics, false);
		final Typeface tf = Fonts.returnFont(this.getApplicationContext(),
				"fonts/roboto_bold.ttf");
		TextView text = (TextView) findViewById(R.id.points);
		text.setTypeface(tf);
		text = (TextView) findViewById(R.id.level);
		text.setTypeface(tf);
		// The black font is applied only to the level label; every other label gets the bold font.
		final Typeface tf2 = Fonts.returnFont(this, "fonts/roboto_black.ttf");
		text = (TextView) findViewById(R.id.textView7);
		text.setTypeface(tf);
		text = (TextView) findViewById(R.id.textView8);
		text.setTypeface(tf);
		text = (TextView) findViewById(R.id.textView3);
		text.setTypeface(tf);
		text = (TextView) findViewById(R.id.ss11_level);
		text.setTypeface(tf2);
		text = (TextView) findViewById(R.id.textView6);
		text.setTypeface(tf);
		text = (TextView) findViewById(R.id.ss11_pointsTop);
		text.setTypeface(tf);
		text = (TextView) findViewById(R.id.ss11_rank);
		text.setTypeface(tf);
		text = (TextView) findViewById(R.id.ss11_rank_number);
		text.setTypeface(tf);
		text = (TextView) findViewById(R.id.TextView01);
		text.setTypeface(tf);
		text = (TextView) findViewById(R.id.textView1);
		text.setTypeface(tf);
		text = (TextView) findViewById(R.id.TextView02);
		text.setTypeface(tf);
		text = (TextView) findViewById(R.id.textView5);
		text.setTypeface(tf);
		final TextView additionalText = (TextView) findViewById(R.id.additionalText);
		additionalText.setTypeface(tf);
		// Tapping the info area shows layout_4 alone and switches the top bar to the sub-panel
		// form with view 1.
		final ImageView infoBubble = (ImageView) findViewById(R.id.ss11_bluearea);
		infoBubble.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();
				final RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.layout_1);
				final LinearLayout layout2 = (LinearLayout) findViewById(R.id.layout_2);
				final RelativeLayout layout3 = (RelativeLayout) findViewById(R.id.layout_3);
				final RelativeLayout layout4 = (RelativeLayout) findViewById(R.id.layout_4);
				final LinearLayout layout5 = (LinearLayout) findViewById(R.id.layout_5);
				layout1.setVisibility(View.GONE);
				layout2.setVisibility(View.GONE);
				layout3.setVisibility(View.GONE);
				layout4.setVisibility(View.VISIBLE);
				layout5.setVisibility(View.GONE);
				final View topLayout = findViewById(R.id.topLayout);
				Tools.fixTopLayout(topLayout, alternativeBackButton, null,
						className + "NoChallenges");
				view = 1;
			}
		});
		// Shows the categories panel layout_5 right away. The rows themselves arrive later in the
		// ASyncGetCategoriesStats branch of onTaskCompleted, which fills layout_5x.
		final ImageView buttonCategories = (ImageView) findViewById(R.id.ss11_button_categories);
		buttonCategories.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();
				final RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.layout_1);
				final LinearLayout layout2 = (LinearLayout) findViewById(R.id.layout_2);
				final RelativeLayout layout3 = (RelativeLayout) findViewById(R.id.layout_3);
				final RelativeLayout layout4 = (RelativeLayout) findViewById(R.id.layout_4);
				final LinearLayout layout5 = (LinearLayout) findViewById(R.id.layout_5);
				final LinearLayout layout6 = (LinearLayout) findViewById(R.id.layout_6);
				layout1.setVisibility(View.GONE);
				layout2.setVisibility(View.GONE);
				layout3.setVisibility(View.GONE);
				layout4.setVisibility(View.GONE);
				layout5.setVisibility(View.VISIBLE);
				layout6.setVisibility(View.GONE);
				final View topLayout = findViewById(R.id.topLayout);
				Tools.fixTopLayout(topLayout, alternativeBackButton, null,
						className + "NoChallenges");
				view = 1;
				new AsyncApiCall(ASyncGetCategoriesStats, SS11StatisticActivity.this,
						true, getString(R.string.progress_statistics))
						.execute(WebApi.getStatsCategories());
			}
		});

		// Shows the opponents panel layout_7 and clears any category rows. The list is filled by
		// the ASyncGetStatsOpponents branch of onTaskCompleted.
		final ImageView buttonAgainstOther = (ImageView) findViewById(R.id.ss11_button_againstothers);
		buttonAgainstOther.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();
				final RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.layout_1);
				final LinearLayout layout2 = (LinearLayout) findViewById(R.id.layout_2);
				final RelativeLayout layout3 = (RelativeLayout) findViewById(R.id.layout_3);
				final RelativeLayout layout4 = (RelativeLayout) findViewById(R.id.layout_4);
				final LinearLayout layout5 = (LinearLayout) findViewById(R.id.layout_5);
				final LinearLayout layout6 = (LinearLayout) findViewById(R.id.layout_6);
				final RelativeLayout layout7 = (RelativeLayout) findViewById(R.id.layout_7);
				layout1.setVisibility(View.GONE);
				layout2.setVisibility(View.GONE);
				layout3.setVisibility(View.GONE);
				layout4.setVisibility(View.GONE);
				layout5.setVisibility(View.GONE);
				layout6.setVisibility(View.GONE);
				layout7.setVisibility(View.VISIBLE);
				final LinearLayout l5 = (LinearLayout) findViewById(R.id.layout_5x);
				l5.removeAllViews();
				final View topLayout = findViewById(R.id.topLayout);
				Tools.fixTopLayout(topLayout, alternativeBackButton, null,
						className + "NoChallenges");
				view = 1;
				new AsyncApiCall(ASyncGetStatsOpponents, SS11StatisticActivity.this,
						true, getString(R.string.progress_statistics))
						.execute(WebApi.getStatsOpponents());
			}
		});

		/*
		 * Achtung: Hier beginnt die Yellow Bar Area!
		 */
		final LinearLayout topPlayersSelection = (LinearLayout) findViewById(R.id.layoutPlayerSelection);
		// Each of the four tab handlers follows the same pattern: ignore a tap on the active tab,
		// mark the new tab in buttonState and the bar background, expire an old list, then either
		// show the kept list or request it.
		final Button buttonAllTime = (Button) findViewById(R.id.buttonAlltime);
		buttonAllTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// buttonState changes before any data arrives. If the request fails, the tab still
				// counts as active and a second tap on it does nothing.
				if (buttonState != STATE_ALLTIME) {
					Sounds.buttonClick();
					buttonState = STATE_ALLTIME;
					topPlayersSelection
							.setBackgroundResource(R.drawable.ss11_yellow_bar_top100_alltime_active);
					// bei all time
					final long currentTime = System.currentTimeMillis();
					// The expiry check only applies after at least one successful fetch, because
					// the time stays 0 until then.
					if (listItemAllTimeTime > 0) {
						if ((currentTime - listItemAllTimeTime) > KILL_MILLISECONDS) {
							L.debug("bla1");
							SS11ListItemAllTimeTop100Rows = null;
						}
					}
					// A non-empty kept list is shown with its footer text and no request.
					// Otherwise the response branch for ASyncGetAllTimeStatistics fills and shows
					// listTopPlayers3.
					if (SS11ListItemAllTimeTop100Rows != null
							&& SS11ListItemAllTimeTop100Rows.size() > 0) {
						L.debug("bla2");
						hideShowListView(R.id.listTopPlayers3);
						additionalText.setText(additionalText3);
					} else {
						L.debug("bla3");
						new AsyncApiCall(ASyncGetAllTimeStatistics,
								SS11StatisticActivity.this, true,
								getString(R.string.progress_statistics))
								.execute(WebApi.getStatsAllTime());
					}
				}
			}
		});
		final Button buttonDays = (Button) findViewById(R.id.buttonDays);
		buttonDays.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The day tab has no endpoint of its own. It reuses the main statistics request,
				// whose topPlayers array refills the day list in loadStatistics.
				if (buttonState != STATE_DAY) {
					Sounds.buttonClick();
					buttonState = STATE_DAY;
					topPlayersSelection
							.setBackgroundResource(R.drawable.ss11_yellow_bar_top100_day_active);
					// bei Tages Top 100
					final long currentTime = System.currentTimeMillis();
					if (listItemDaysTime > 0) {
						if ((currentTime - listItemDaysTime) > KILL_MILLISECONDS) {
							SS11ListItemDaysTop100Rows = null;
						}
					}
					if (SS11ListItemDaysTop100Rows != null
							&& SS11ListItemDaysTop100Rows.size() > 0) {
						hideShowListView(R.id.listTopPlayers);
						additionalText.setText(additionalText1);
					} else {
						new AsyncApiCall(ASyncGetStatistics,
								SS11StatisticActivity.this, true,
								getString(R.string.progress_statistics))
								.execute(WebApi.getStatsMain());
					}
				}
			}
		});
		// The week tab keeps its rows in SS11ListItemWeekTop100Rows and shows them in
		// listTopPlayers2 with additionalText2.
		final Button buttonWeeks = (Button) findViewById(R.id.buttonWeeks);
		buttonWeeks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (buttonState != STATE_WEEK) {
					Sounds.buttonClick();
					buttonState = STATE_WEEK;
					topPlayersSelection
							.setBackgroundResource(R.drawable.ss11_yellow_bar_top100_week_active);
					// bei Week Top 100
					final long currentTime = System.currentTimeMillis();
					if (listItemWeekTime > 0) {
						if ((currentTime - listItemWeekTime) > KILL_MILLISECONDS) {
							SS11ListItemWeekTop100Rows = null;
						}
					}
					if (SS11ListItemWeekTop100Rows != null
							&& SS11ListItemWeekTop100Rows.size() > 0) {
						hideShowListView(R.id.listTopPlayers2);
						additionalText.setText(additionalText2);
					} else {
						new AsyncApiCall(ASyncGetWeekStatistics,
								SS11StatisticActivity.this, true,
								getString(R.string.progress_statistics))
								.execute(WebApi.getStatsWeek());
					}
				}
			}
		});
		// The new-questions tab keeps its rows in SS11ListItemQuestionsTop100Rows and shows them
		// in listTopPlayers4 with additionalText4.
		final Button buttonNewQuestions = (Button) findViewById(R.id.buttonNewQuestions);
		buttonNewQuestions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (buttonState != STATE_QUESTIONS) {
					Sounds.buttonClick();
					buttonState = STATE_QUESTIONS;
					topPlayersSelection
							.setBackgroundResource(R.drawable.ss11_yellow_bar_top100_questions_active);
					// bei Questions Top 100
					final long currentTime = System.currentTimeMillis();
					if (listItemQuestionsTime > 0) {
						if ((currentTime - listItemQuestionsTime) > KILL_MILLISECONDS) {
							SS11ListItemQuestionsTop100Rows = null;
						}
					}
					if (SS11ListItemQuestionsTop100Rows != null
							&& SS11ListItemQuestionsTop100Rows.size() > 0) {
						hideShowListView(R.id.listTopPlayers4);
						additionalText.setText(additionalText4);
					} else {
						new AsyncApiCall(ASyncGetQuestionsStatistics,
								SS11StatisticActivity.this, true,
								getString(R.string.progress_statistics))
								.execute(WebApi.getStatsQuestions());
					}
				}
			}
		});
	}

	/**
	 * The pollfish object is created only once per activity instance. The main statistics request
	 * runs on the first resume, and again after a main response was dropped while the screen was
	 * hidden.
	 */
	@Override
	public void onResume() {
		super.onResume();
		aSyncKilled = false;
		if (pollfish == null) {
			pollfish = new Pollfish(this, Pollfish.MODE_SHOW_ICON);
		}
		if (firstTimeLoad) {
			new AsyncApiCall(ASyncGetStatistics, SS11StatisticActivity.this,
					true, getString(R.string.progress_statistics))
					.execute(WebApi.getStatsMain());
			firstTimeLoad = false;
		}
	}

	/**
	 * From here on, responses are ignored until onResume or onStart clears the flag.
	 */
	@Override
	public void onPause() {
		super.onPause();
		aSyncKilled = true;
	}

	/**
	 * Before Eclair (API 5) the framework does not call onBackPressed, so an unrepeated back key
	 * press is routed to it by hand. A held key (repeat count above 0) is ignored.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				onBackPressed();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * On the main panel back leaves for the games screen; on any sub-panel it returns to the main
	 * panel.
	 */
	@Override
	public void onBackPressed() {
		if (view == 0) {
			Tools.goBackGamesActivity(this);
		} else {
			alternativeBackPressed();
		}
	}

	/**
	 * Tab ids compared against buttonState. The initial value STATE_DAY matches the day list
	 * loaded at start, so tapping the day tab first does nothing.
	 */
	private int STATE_ALLTIME = 1;
	private int STATE_WEEK = 2;
	private int STATE_QUESTIONS = 3;
	private int STATE_DAY = 4;
	private int buttonState = STATE_DAY;
	/**
	 * Footer text kept per tab, so switching back to a kept tab restores its text without a
	 * request: 1 day, 2 week, 3 all time, 4 questions.
	 */
	private String additionalText1 = "";
	private String additionalText2 = "";
	private String additionalText3 = "";
	private String additionalText4 = "";
	/**
	 * Set in onCreate to the simple class name. It serves as the key for fixTopLayout, with
	 * "NoChallenges" appended on sub-panels.
	 */
	private String className = "";
	private Pollfish pollfish = null;

	/**
	 * "success" must be the string "1"; the "points" and "games" objects and most of their fields
	 * are required. A missing one throws JSONException, which is printed, and views already set
	 * keep their new text. With loadTopPlayer true (a network response) the interstitial is also
	 * loaded and the full topPlayers array is kept.
	 */
	private void loadStatistics(final JSONObject statistics,
			final boolean loadTopPlayer) {
		try {
			if (loadTopPlayer) {
				// The ad id defaults to "0" when the response has none.
				final String adid = statistics.optString("adid", "0");
				if (weakActivity != null) {
					interstitialAd = AdsInterstitial.getInstance(weakActivity.get(), adid);
					interstitialAd.loadInterstitial(true);
				}
			}
			if (statistics.getString("success").equals("1")) {
				final JSONObject statisticsPoints = statistics
						.getJSONObject("points");
				final JSONObject statisticsGames = statistics
						.getJSONObject("games");
				final JSONArray statisticsTop50 = statistics
						.optJSONArray("topPlayers");

				final int tempLevel = ownLevel;
				ownLevel = statisticsPoints.optInt("levelInteger", 1);
				// The level adapter is rebuilt only when the level changed, so the highlighted row
				// follows the new level.
				if (tempLevel != ownLevel) {
					final ListView mylistview = (ListView) findViewById(R.id.listRanksLevels);
					final SS11ListItemRanksLevelsAdapter adapter = new SS11ListItemRanksLevelsAdapter(
							this.getApplicationContext(),
							SS11ListItemRanksLevelsRows, ownLevel);
					mylistview.setAdapter(adapter);
				}
				TextView ptsAvg = (TextView) findViewById(R.id.textView5);
				TextView level = (TextView) findViewById(R.id.ss11_level);
				TextView ptsMax = (TextView) findViewById(R.id.textView6);
				TextView atRank = (TextView) findViewById(R.id.ss11_rank);
				TextView pointsAtTop = (TextView) findViewById(R.id.ss11_pointsTop);
				TextView rankNumber = (TextView) findViewById(R.id.ss11_rank_number);
				TextView textGamesTotal = (TextView) findViewById(R.id.TextView02);
				TextView textGamesWins = (TextView) findViewById(R.id.textView3);
				pointsAtTop.setText(statisticsPoints.getString("ratingAlltime"));
				ptsAvg.setText(statisticsPoints.getString("avg"));
				ptsMax.setText(statisticsPoints.getString("max"));
				level.setText("Level: " + statisticsPoints.getString("level"));
				// Example: with rankNo 12, totalPlayers 500 and a template "of %1", the line reads
				// "No. 12 of 500".
				rankNumber.setText("No. "
						+ statisticsPoints.getString("rankNo")
						+ " "
						+ getString(R.string.ss11_rank).replace("%1",
								statisticsPoints.getString("totalPlayers")));
				// pointsToNextLevel is optional; when missing, only the label and a trailing space
				// are shown.
				atRank.setText(getString(R.string.ss11_games_next_level) + " "
						+ statisticsGames.optString("pointsToNextLevel", ""));
				textGamesTotal.setText(statisticsGames.getString("total"));
				textGamesWins.setText(statisticsGames.getString("wins"));
				final TextView additionalText = (TextView) findViewById(R.id.additionalText);
				additionalText1 = statistics.optString("additionalText");
				additionalText.setText(additionalText1);
				// Without a topPlayers array the day list and its view keep their earlier rows.
				if (statisticsTop50 != null) {
					SS11ListItemDaysTop100Rows = fillTopPlayersArray(
							SS11ListItemDaysTop100Rows, statisticsTop50,
							loadTopPlayer);
					loadBottomTopPlayers(SS11ListItemDaysTop100Rows,
							R.id.listTopPlayers);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new adapter with this activity as click listener and stretches the background image
	 * to the list's measured height. A null or empty list skips that, but listView res is still
	 * made the visible one.
	 */
	private void loadBottomTopPlayers(final List<SS11ListItemTop50Row> listItem,
			final int res) {
		if (listItem != null && listItem.size() > 0) {
			final ListView mylistview = (ListView) findViewById(res);
			mylistview.setFocusable(false);
			final SS11ListItemTop50Adapter adapter = new SS11ListItemTop50Adapter(
					this.getApplicationContext(), this, listItem);
			mylistview.setAdapter(adapter);
			mylistview.setOnItemClickListener(this);
			final ImageView top50back = (ImageView) findViewById(R.id.top50background);
			top50back.setMinimumHeight(Tools.getListViewSizeWithCaching(
					mylistview, "ss11"));
		}
		hideShowListView(res);
	}

	/**
	 * Reuses the given list by clearing it, or creates one when null, and adds one row per
	 * non-null object using keys u, r, pts, a and b (badge, default 0). With loadTopPlayer false
	 * the loop stops after index 11: a 50-entry array yields indices 0 to 11, at most 12 rows.
	 * Null entries are skipped but still count toward that cap.
	 */
	private List<SS11ListItemTop50Row> fillTopPlayersArray(
			List<SS11ListItemTop50Row> listItem,
			final JSONArray statisticsTop50, final boolean loadTopPlayer) {
		if (listItem == null) {
			listItem = new ArrayList<SS11ListItemTop50Row>();
		} else {
			listItem.clear();
		}
		for (int i = 0; i < statisticsTop50.length(); i++) {
			final JSONObject u = statisticsTop50.optJSONObject(i);
			if (u != null) {
				final int badgeId = u.optInt("b", 0);
				final SS11ListItemTop50Row item = new SS11ListItemTop50Row(
						u.optString("u"), u.optString("r"), u.optString("pts")
								+ "", u.optInt("a"), badgeId);
				listItem.add(item);
			}
			if (!loadTopPlayer && i > 10) {
				break;
			}
		}
		return listItem;
	}

	@Override
	public void onTaskCompleted(final int thread, final String result) {
		// Every branch below depends on validateJSON; a null result ends the method with no
		// change.
		final JSONObject jsonResult = WebInterface.validateJSON(
				getApplicationContext(), result);
		final TextView additionalText = (TextView) findViewById(R.id.additionalText);
		L.debug("onTaskComplete " + String.valueOf(aSyncKilled));
		// Responses that fail validation, or that arrive while the screen is paused or stopped,
		// are dropped entirely. Their cache timestamps are not updated, so the tab requests again
		// later; dropped main statistics are requested again on resume.
		if (jsonResult != null && !aSyncKilled) {
			L.debug("thread:" + thread);
			// The raw response is cached first, so the next onCreate can draw it right away. It is
			// then applied with the full list and the interstitial.
			if (thread == ASyncGetStatistics) {
				Cache.statistics(jsonResult);
				loadStatistics(jsonResult, true);
				listItemDaysTime = System.currentTimeMillis();
				additionalText1 = jsonResult.optString("additionalText");
				additionalText.setText(additionalText1);
			} else if (thread == ASyncGetWeekStatistics) {
				final JSONArray statistics = jsonResult
						.optJSONArray("topPlayers");
				if (statistics != null) {
					listItemWeekTime = System.currentTimeMillis();
					SS11ListItemWeekTop100Rows = fillTopPlayersArray(
							SS11ListItemWeekTop100Rows, statistics, true);
					loadBottomTopPlayers(SS11ListItemWeekTop100Rows,
							R.id.listTopPlayers2);
					additionalText2 = jsonResult.optString("additionalText");
					additionalText.setText(additionalText2);
				}
			} else if (thread == ASyncGetQuestionsStatistics) {
				final JSONArray statistics = jsonResult
						.optJSONArray("topPlayers");
				if (statistics != null) {
					listItemQuestionsTime = System.currentTimeMillis();
					SS11ListItemQuestionsTop100Rows = fillTopPlayersArray(
							SS11ListItemQuestionsTop100Rows, statistics, true);
					loadBottomTopPlayers(SS11ListItemQuestionsTop100Rows,
							R.id.listTopPlayers4);
					additionalText4 = jsonResult.optString("additionalText");
					additionalText.setText(additionalText4);
				}
			} else if (thread == ASyncStartNewGameAgainstPlayer) {
				// started new game against player
				final int success = jsonResult.optInt("success", 0);
				final int gameId = jsonResult.optInt("gameId", 0);
				final JSONArray topics = jsonResult.optJSONArray("categoryIds");
				if (success == 1 && gameId > 0 && topics != null) {
					// newGameUsername holds the name stored when the player confirmed the dialog
					// in startGameAgainstPlayer.
					Cache.newGame(gameId, newGameUsername);
					Cache.topics(gameId, topics);
					Tools.startTopicActivity(SS11StatisticActivity.this,
							String.valueOf(gameId), topics.toString());
				}
			} else if (thread == ASyncGetAllTimeStatistics) {
				final JSONArray statistics = jsonResult
						.optJSONArray("topPlayers");
				if (statistics != null) {
					listItemAllTimeTime = System.currentTimeMillis();
					SS11ListItemAllTimeTop100Rows = fillTopPlayersArray(
							SS11ListItemAllTimeTop100Rows, statistics, true);
					loadBottomTopPlayers(SS11ListItemAllTimeTop100Rows,
							R.id.listTopPlayers3);
					additionalText3 = jsonResult.optString("additionalText");
					additionalText.setText(additionalText3);
				}
			} else if (thread == ASyncGetCategoriesStats) {
				// Statistics page kategorien
				final JSONArray statistics = jsonResult
						.optJSONArray("catStats");
				final LayoutInflater inflater = (LayoutInflater) getApplicationContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout l5 = (LinearLayout) findViewById(R.id.layout_5x);
				l5.removeAllViews();
				RelativeLayout catLayout = (RelativeLayout) inflater.inflate(
						R.layout.statistics_categories_layout, l5, false);
				l5.addView(catLayout);
				ImageView category = (ImageView) catLayout
						.findViewById(R.id.category);
				category.setVisibility(View.INVISIBLE);
				for (int i = 0; statistics != null && i < statistics.length(); i++) {
					JSONObject u = statistics.optJSONObject(i);
					catLayout = (RelativeLayout) inflater.inflate(
							R.layout.statistics_categories_layout, l5, false);
					l5.addView(catLayout);
					category = (ImageView) catLayout
							.findViewById(R.id.category);
					if (u != null) {
						final int id = u.optInt("id", 0);
						if (id != 0) {
							// The dimension is rounded to whole pixels by adding 0.5 and
							// truncating. For example, 47.6 becomes 48.1, which truncates to 48.
							final int smCategory = (int) (getResources()
									.getDimension(R.dimen.SS6Category) + 0.5f);
							// An id with no matching entry in categories_small gives 0, and the
							// row's icon is then left empty.
							final int categoryPic = returnCategoryPic(id);
							if (categoryPic != 0) {
								Picasso.with(this)
										.load(returnCategoryPic(id))
										.resize(smCategory, smCategory)
										.into(category);
							}
						}
					}
					TextView cat = (TextView) catLayout
							.findViewById(R.id.category_no);
					cat.setText(u.optString("no"));
					cat = (TextView) catLayout.findViewById(R.id.category_right);
					cat.setText(u.optString("percCorrect"));
					cat = (TextView) catLayout.findViewById(R.id.category_qs);
					cat.setText(u.optString("noAnswered"));
				}
			} else if (thread == ASyncGetChallenges) {
				// The panel switches via challengesPressed only after the rows are built. A
				// response without arrChallenges leaves the current panel showing.
				final JSONArray statistics = jsonResult
						.optJSONArray("arrChallenges");
				if (statistics != null) {
					ListView mylistview = (ListView) findViewById(R.id.listChallenges);
					SS11ListItemChallengesRows = new ArrayList<SS11ListItemChallengesRow>();
					for (int i = 0; i < statistics.length(); i++) {
						final JSONObject u = statistics.optJSONObject(i);
						// Rows default to the unticked circle; only "completed" equal to 1 gives
						// the ticked one.
						int cb = R.drawable.ss17_circle_unticked;
						if (u.optInt("completed", 0) == 1)
							cb = R.drawable.ss17_circle_ticked;
						final SS11ListItemChallengesRow item = new SS11ListItemChallengesRow(
								u.optString("title"), u.optString("description"),
								cb);
						SS11ListItemChallengesRows.add(item);
					}
					final SS11ListItemChallengesAdapter adapter = new SS11ListItemChallengesAdapter(
							this.getApplicationContext(),
							SS11StatisticActivity.this, SS11ListItemChallengesRows);
					mylistview.setAdapter(adapter);
					mylistview.setOnItemClickListener(this);
					Tools.getListViewSize(mylistview);

					String strAdditionalInfo = jsonResult.optString("strAdditionalInfo");
					TextView additionalInfoTv = (TextView) findViewById(R.id.additionalInfo);
					// The info text is replaced only when the response carries a non-empty value;
					// otherwise the earlier text stays.
					if (strAdditionalInfo.length() > 0)
						additionalInfoTv.setText(strAdditionalInfo);
					challengesPressed();
				}
			} else if (thread == ASyncGetStatsOpponents) {
				// A missing opponentStats array still installs an adapter, with an empty list.
				final JSONArray statistics = jsonResult
						.optJSONArray("opponentStats");
				ListView mylistview = (ListView) findViewById(R.id.listOppoStats);
				SS11ListItemOppoStatsRows = new ArrayList<SS11ListItemOppoStatsRow>();
				for (int i = 0; statistics != null && i < statistics.length(); i++) {
					final JSONObject u = statistics.optJSONObject(i);
					// The second column joins g and w with a slash. For example, g "10" and w "4"
					// give "10/4".
					final SS11ListItemOppoStatsRow item = new SS11ListItemOppoStatsRow(
							u.optString("u"), u.optString("g") + "/"
									+ u.optString("w"), u.optString("s"),
							u.optInt("a", 0), u.optInt("b", 0));
					SS11ListItemOppoStatsRows.add(item);
				}
				final SS11ListItemOppoStatsAdapter adapter = new SS11ListItemOppoStatsAdapter(
						this.getApplicationContext(), SS11ListItemOppoStatsRows);
				mylistview.setAdapter(adapter);
				mylistview.setOnItemClickListener(this);
				Tools.getListViewSize(mylistview);
			}
		} else if (jsonResult != null && thread == ASyncGetStatistics) {
			firstTimeLoad = true;
		}
	}

	/**
	 * Hides the four leaderboard lists, then shows res. Passing one of those four ids leaves
	 * exactly that list visible.
	 */
	private void hideShowListView(final int res) {
		ListView mylistview = (ListView) findViewById(R.id.listTopPlayers);
		mylistview.setVisibility(View.GONE);
		mylistview = (ListView) findViewById(R.id.listTopPlayers2);
		mylistview.setVisibility(View.GONE);
		mylistview = (ListView) findViewById(R.id.listTopPlayers3);
		mylistview.setVisibility(View.GONE);
		mylistview = (ListView) findViewById(R.id.listTopPlayers4);
		mylistview.setVisibility(View.GONE);
		mylistview = (ListView) findViewById(res);
		mylistview.setVisibility(View.VISIBLE);
	}

	@Override
	public void onTaskCompleted(int thread, Bundle vars, String result) {
	}

	/*
	 * Zeigt eine Challenge an oder startet ein neues Spiel gegen den
	 * angeklickten Spieler
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		// A challenge tap only shows a toast. Any other list maps the position to a username
		// through the row list for that list id; an unrecognised id falls back to the day list.
		Sounds.buttonClick();
		if (parent.getId() == R.id.listChallenges) { // klick auf challenge
			Tools.toast(this.getApplicationContext(), SS11ListItemChallengesRows.get(position).getShowText());
		} else {
			String username;
			if (parent.getId() == R.id.listOppoStats) { // klick auf Gegner Stats
				username = SS11ListItemOppoStatsRows.get(position).getUsername();
			} else {
				// position indexes the list of the tapped ListView, which may still be another
				// tab's while the active tab's list is being fetched.
				if (parent.getId() == R.id.listTopPlayers2) { // klick auf Wochen Top 100
					username = SS11ListItemWeekTop100Rows.get(position)
							.getUsername();
				} else if (parent.getId() == R.id.listTopPlayers4) { // klick auf Questions Top 100
					username = SS11ListItemQuestionsTop100Rows.get(position)
							.getUsername();
				} else if (parent.getId() == R.id.listTopPlayers3) {// klick auf All Time Top 100
					username = SS11ListItemAllTimeTop100Rows.get(position)
							.getUsername();
				} else {
					username = SS11ListItemDaysTop100Rows.get(position)
							.getUsername();
				}
			}

			// Nothing happens for an empty name or the player's own name. Non-pro players get the
			// pro alert; pro players need a connection to reach the confirmation dialog, otherwise
			// a NoInternetDialog with an empty action appears.
			if (username != null && username.length() != 0
					&& !username.equals(LocalStorage.getUsername())) {
				if (LocalStorage.getIsProUser() == 0) {
					Tools.displayNoProAlert(this, "ss11");
				} else {
					if (WebInterface.hasInternetConnection()) {
						startGameAgainstPlayer(username);
					} else {
						new NoInternetDialog(this) {

							@Override
							public void run() {
							}

						};
					}
				}
			}
		}
	}

	private void startGameAgainstPlayer(final String username) {
		// Every "%username" in the template is replaced with the tapped name.
		final String msg = getResources().getString(R.string.ss4_new_game)
				.replace("%username", username);
		final CustomAlertDialog alert = new CustomAlertDialog(this);
		alert.setText(msg);
		// The dialog cannot be cancelled, so it closes only through yes or no. Only yes sends the
		// request and records newGameUsername.
		alert.setCancelable(false);
		alert.setYes(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();
				alert.dismiss();
				new AsyncApiCall(ASyncStartNewGameAgainstPlayer,
						SS11StatisticActivity.this, true)
						.execute(WebApi.startNewGameAgainstPlayerASync(username));
				newGameUsername = username;
			}
		});
		alert.setNo(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();
				alert.dismiss();
			}
		});
		alert.show();
	}

	/**
	 * Reads the resource id at the given index of categories_small, with 0 when there is no
	 * resource there. The TypedArray is recycled before returning, so each call obtains a fresh
	 * one.
	 */
	private int returnCategoryPic(final int index) {
		final TypedArray imgs = getResources().obtainTypedArray(
				R.array.categories_small);
		final int returnRes = imgs.getResourceId(index, 0);
		imgs.recycle();
		return returnRes;
	}

	// back Button zu Spiele
	final View.OnClickListener defaultBackButton = new View.OnClickListener() {
		// Field initializers run at construction, so this listener and the two below already exist
		// when onCreate passes them to fixTopLayout.
		@Override
		public void onClick(View v) {
			Sounds.buttonClick();
			Tools.goBackGamesActivity(SS11StatisticActivity.this);
		}
	};

	// Alternative Back Button zurueck zu Hauptseite
	final View.OnClickListener alternativeBackButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same result as the hardware back key on a sub-panel.
			alternativeBackPressed();
		}
	};

	final View.OnClickListener challengesButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Nothing on screen changes when this is tapped. The panel switch happens in the
			// ASyncGetChallenges response branch, once the rows have arrived.
			new AsyncApiCall(ASyncGetChallenges, SS11StatisticActivity.this,
					true, getString(R.string.progress_statistics))
					.execute(WebApi.getChallenges());
		}
	};

}
