/*
 * Shows a tournament screen filled from a server response and lets the user submit a PIN. onCreate
 * always requests the screen info, and a deep-link intent can also prefill the PIN or send it at
 * once. onTaskCompleted tells the requests apart by integer id and fills the views for screen
 * info; after a PIN send it requests screen info again so the status is refreshed. Two panels
 * share one scroll view: view1 with the content and view2 with a WebView for the more, ranking and
 * terms links. Opening a link swaps the top-bar back handler to alternativeBackButton, which
 * restores view1 and the default handler.
 */
package com.jalsavan.edu;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.json.JSONObject;

public class SS18CompetitionActivity extends ActivityJalsaVan implements AdapterView.OnItemClickListener, AsyncApiCallOnTaskCompleted {

	/**
	 * Set false in onCreate, onStart and onResume and true in onPause and onStop, so it is true
	 * from a pause until the next resume.
	 */
	private boolean aSyncKilled = false;
	/**
	 * Request id passed to AsyncApiCall and handed back as the thread argument of onTaskCompleted;
	 * this one marks the screen-info request, and 2 below marks the PIN send.
	 */
	private int ASyncTournamentScreenInfo = 1;
	private int ASyncTournamentSendPin = 2;
	/**
	 * Tracks which panel is up: 0 while view1 is shown, 1 after a link has opened the WebView
	 * panel.
	 */
	private int view = 0;

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		aSyncKilled = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		aSyncKilled = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		aSyncKilled = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		aSyncKilled = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The SDK_INT < ECLAIR branch covers platforms without onBackPressed dispatch. The key still
		// goes on to super.onKeyDown afterwards.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The body is empty and does not call super, so a back press routed here does not run the
	 * default finishing; leaving the screen goes through the top-bar back handlers.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Default top-bar back handler, set in onCreate and restored by alternativeBackButton; it
	 * returns to screen ss10 with the go-back action.
	 */
	final OnClickListener defaultBackButton = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Sounds.buttonClick();
			ActivityLoader.load(SS18CompetitionActivity.this, ActivityLoader.ss10, ActivityLoader.actionGoBack);
		}
	};

	/**
	 * Back handler while the WebView panel is up: it returns to the content panel instead of
	 * leaving the activity.
	 */
	final OnClickListener alternativeBackButton = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Sounds.buttonClick();

			LinearLayout view1 = (LinearLayout) findViewById(R.id.view1);

			LinearLayout view2 = (LinearLayout) findViewById(R.id.view2);

			WebView view2Web = (WebView) findViewById(R.id.view2_web);

			ScrollView sv = (ScrollView) findViewById(R.id.ScrollView);
			sv.scrollTo(0, 0);
			view2.setVisibility(View.GONE);
			// Below JELLY_BEAN_MR2 clearView blanks the WebView, and on newer versions loading
			// about:blank does so, so the previous page is not left in the view for the next link.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				view2Web.clearView();
			} else {
				view2Web.loadUrl("about:blank");
			}
			view2Web.setVisibility(View.GONE);
			view1.setVisibility(View.VISIBLE);

			View topLayout = findViewById(R.id.topLayout);
			// Puts the default handler back on the top bar and resets view to 0, undoing what the
			// link listeners set.
			Tools.fixTopLayout(topLayout, SS18CompetitionActivity.this.defaultBackButton, null, "SS18CompetionActivity");
			SS18CompetitionActivity.this.view = 0;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aSyncKilled = false;

		setContentView(R.layout.ss18_competition);
		doAfterSetContentView(R.drawable.ss99_background_black);

		View topLayout = findViewById(R.id.topLayout);
		Tools.fixTopLayout(topLayout, defaultBackButton, null, getClass().getSimpleName());
		Tools.setupGoogleAnalytics(this);

		// A deep link carries the PIN as "pin" and a "sendPin" flag that must parse as an integer;
		// 1 sends the PIN straight away, and any other value only prefills the field for the user.
		if (getIntent().hasExtra("deepLink") && getIntent().getExtras().getString("deepLink").equals("1")) {

			String pinText = getIntent().getExtras().getString("pin");
			int sendPin = Integer.parseInt(getIntent().getExtras().getString("sendPin"));

			if (sendPin == 1) {

				// The send result reaches onTaskCompleted, which then requests the screen info
				// again.
				new AsyncApiCall(ASyncTournamentSendPin, this, true).execute(WebApi.sendPinForTournament(pinText));
			} else {

				EditText pin = (EditText) findViewById(R.id.pin);
				pin.setText(pinText);
			}
		}

		// Runs on every create, whether or not a deep link was handled, so the views are always
		// filled from the server.
		new AsyncApiCall(ASyncTournamentScreenInfo, this, true).execute(WebApi.getTournamentScreenInfo());
	}

	@Override
	public void onTaskCompleted(int thread, String result) {

		// A null from validateJSON leaves the screen unchanged: no views are filled, no request
		// follows and view1 is not made visible.
		final JSONObject jsonResult = WebInterface.validateJSON(getApplicationContext(), result);

		if (jsonResult != null) {

			LinearLayout view1 = (LinearLayout) findViewById(R.id.view1);

			if (thread == ASyncTournamentScreenInfo) {

				// Missing keys fall back to 0 or the empty string, so an absent showRegister hides
				// layout_3 and shows description5.
				int showRegister = jsonResult.optInt("showRegister", 0);
				String textTournament = jsonResult.optString("textTournament", "");
				String textRegister = jsonResult.optString("textRegister", "");
				String textStatus = jsonResult.optString("textStatus", "");
				String textTerms = jsonResult.optString("textTerms", "");
				final String linkMore = jsonResult.optString("linkMore", "");
				final String linkStats = jsonResult.optString("linkStats", "");
				final String linkTerms = jsonResult.optString("linkTerms", "");

				TextView description1 = (TextView) findViewById(R.id.description1);
				TextView description2 = (TextView) findViewById(R.id.description2);

				TextView description3 = (TextView) findViewById(R.id.description3);
				TextView description4 = (TextView) findViewById(R.id.description4);
				TextView description5 = (TextView) findViewById(R.id.description5);

				RelativeLayout layout3 = (RelativeLayout) findViewById(R.id.layout_3);

				// With showRegister 1 the layout_3 block is shown and description5 hidden; any
				// other value shows the terms text in description5 instead.
				if (showRegister == 1) {

					layout3.setVisibility(View.VISIBLE);
					description5.setVisibility(View.GONE);
				} else {

					description5.setVisibility(View.VISIBLE);
					layout3.setVisibility(View.GONE);
				}

				// The server sends these escapes as plain text, so "\bullet Prize\nRules" becomes
				// "• Prize" and then "Rules" on a new line.
				textTournament = textTournament.replace("\\bullet", "•");
				textTournament = textTournament.replace("\\n", "\n");

				// Turns anchor endings into underline tags, so "Read <a>terms</a>" renders as
				// "Read <u>terms</u>": underlined text whose tap is handled by the click listeners
				// below, which open linkTerms.
				textTerms = textTerms.replace("a>", "u>");

				description1.setText(textTournament);
				description2.setText(textRegister);
				description3.setText(Html.fromHtml(textTerms));
				description4.setText(textStatus);
				description5.setText((Html.fromHtml(textTerms)));

				ImageView buttonMore = (ImageView) findViewById(R.id.ss18_button_more);

				ImageView buttonRank = (ImageView) findViewById(R.id.ss18_button_rank);

				final ImageView pinSubmit = (ImageView) findViewById(R.id.pinSubmit);

				final LinearLayout view2 = (LinearLayout) findViewById(R.id.view2);

				final WebView view2web = (WebView) findViewById(R.id.view2_web);
				// A WebViewClient keeps navigation inside this WebView instead of handing links to
				// a browser; overview mode with a wide viewport fits the page to the screen width.
				view2web.setWebViewClient(new WebViewClient());
				view2web.getSettings().setLoadWithOverviewMode(true);
				view2web.getSettings().setUseWideViewPort(true);
				view2web.getSettings().setJavaScriptEnabled(true);

				final ScrollView sv = (ScrollView) findViewById(R.id.ScrollView);

				final View topLayout = findViewById(R.id.topLayout);

				// The more, ranking and both terms listeners take the same steps and differ only
				// in the URL: scroll to top, swap to view2, load the link, put
				// alternativeBackButton on the top bar and set view to 1.
				buttonMore.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Sounds.buttonClick();

						sv.scrollTo(0, 0);
						view1.setVisibility(View.GONE);
						view2.setVisibility(View.VISIBLE);
						view2web.loadUrl(linkMore);
						view2web.setVisibility(View.VISIBLE);

						Tools.fixTopLayout(topLayout, alternativeBackButton, null, "SS18CompetitionActivity");
						view = 1;
					}
				});

				buttonRank.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Sounds.buttonClick();

						sv.scrollTo(0, 0);
						view1.setVisibility(View.GONE);
						view2.setVisibility(View.VISIBLE);
						view2web.loadUrl(linkStats);
						view2web.setVisibility(View.VISIBLE);

						Tools.fixTopLayout(topLayout, alternativeBackButton, null, "SS18CompetitionActivity");
						view = 1;
					}
				});

				description3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Sounds.buttonClick();

						sv.scrollTo(0, 0);
						view1.setVisibility(View.GONE);
						view2.setVisibility(View.VISIBLE);
						view2web.loadUrl(linkTerms);
						view2web.setVisibility(View.VISIBLE);

						Tools.fixTopLayout(topLayout, alternativeBackButton, null, "SS18CompetitionActivity");
						view = 1;
					}
				});

				description5.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Sounds.buttonClick();

						sv.scrollTo(0, 0);
						view1.setVisibility(View.GONE);
						view2.setVisibility(View.VISIBLE);
						view2web.loadUrl(linkTerms);
						view2web.setVisibility(View.VISIBLE);

						Tools.fixTopLayout(topLayout, alternativeBackButton, null, "SS18CompetitionActivity");
						view = 1;
					}
				});

				final EditText pin = (EditText) findViewById(R.id.pin);

				// Hides the keyboard first; an empty PIN sends nothing, and a sent PIN comes back
				// through onTaskCompleted with the send id.
				pinSubmit.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Sounds.buttonClick();
						Tools.hideKeyboard(SS18CompetitionActivity.this);

						final String pinText = pin.getText().toString();
						if (pinText.length() > 0) {

							new AsyncApiCall(ASyncTournamentSendPin, SS18CompetitionActivity.this, true).execute(WebApi.sendPinForTournament(pinText));
						}
					}
				});

				// The go button starts disabled and pushed-looking. The watcher enables it once
				// the PIN is not empty, and is run once for a PIN already in the field.
				pinSubmit.setClickable(false);
				pinSubmit.setImageResource(R.drawable.ss99_button_go_middle_pushed);

				TextWatcher watcher = new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						int textLength = pin.getText().toString().length();

						if (textLength > 0) {

							pinSubmit.setImageResource(R.drawable.ss99_button_go_middle_state);
							pinSubmit.setClickable(true);

						} else {

							pinSubmit.setImageResource(R.drawable.ss99_button_go_middle_pushed);
							pinSubmit.setClickable(false);
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				};
				pin.addTextChangedListener(watcher);
				watcher.afterTextChanged(pin.getText());

			} else if (thread == ASyncTournamentSendPin) {
				// Refetching after a PIN send rebuilds the texts, including the status in
				// description4, from the server's state after the send.
				new AsyncApiCall(ASyncTournamentScreenInfo, this, true).execute(WebApi.getTournamentScreenInfo());
			}

			// Runs for either request id once the JSON is valid, so the content panel is shown
			// after any good response.
			view1.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Empty; only the two-argument callback does work in this activity.
	 */
	@Override
	public void onTaskCompleted(int thread, Bundle vars, String result) {
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}
}
