/*
 * Shows the outcome of one answered quiz question and lets the player report that question.
 * onCreate reads the question, the four answers, the category, the correct answer and both
 * players' answers from the intent extras. It then marks the correct answer's box green and puts
 * usernames beside the chosen answers, using lookup maps filled by the get* helpers. The clock
 * image becomes a report button that opens an overlay with a text field. Submitting non-empty text
 * sends it through AsyncApiCall, and the response comes back to onTaskCompleted. Back navigation
 * first closes that overlay if it is open; otherwise it returns to the game activity for gameId.
 */
package com.jalsavan.edu;

import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SS13ShowQuestionResultActivity extends ActivityJalsaVan implements AsyncApiCallOnTaskCompleted {

	/**
	 * Stays empty until onCreate reads the "gameId" extra; both back paths pass it to
	 * Tools.goBackGameActivity.
	 */
	private String gameId = "";
	/**
	 * Flipped on every animateBox call; picks both the slide direction and the parent edge the box
	 * is anchored to afterwards.
	 */
	private boolean isUp = true;
	private boolean aSyncKilled = false;
	/**
	 * Passed to AsyncApiCall as the task id; onTaskCompleted receives it as thread but does not
	 * branch on it.
	 */
	private int ASyncReportQuestion = 0;
	/**
	 * Keys are a colour name plus an answer number 1–4, e.g. "green3". Odd numbers map to
	 * left-hand drawables and even numbers to right-hand ones.
	 */
	private Map<String, Integer> colorFrame = new HashMap<String, Integer>();
	/**
	 * Answer number 1–4 to the id of that answer's frame ImageView; filled by getColorBox before
	 * any lookup.
	 */
	private SparseIntArray colorBox = new SparseIntArray();
	/**
	 * Answer number 1–4 to the "username2" label id used for the local player; opponentAnswers
	 * below uses the "username" labels.
	 */
	private SparseIntArray ownAnswers = new SparseIntArray();
	private SparseIntArray opponentAnswers = new SparseIntArray();
	private Pollfish pollfish = null;

	final View.OnClickListener defaultBackButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Sounds.buttonClick();
			Tools.goBackGameActivity(SS13ShowQuestionResultActivity.this, gameId);
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Created only on the first resume of this instance; later resumes reuse the same Pollfish
		// object.
		if(pollfish == null) {
			pollfish = new Pollfish(this, Pollfish.MODE_SHOW_ICON);
		}
		aSyncKilled = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set true on destroy and pause, and false on create and resume.
		aSyncKilled = true;
		Tools.unbindDrawables(findViewById(R.id.ss8_root));
		System.gc();
	}

	@Override
	public void onPause() {
		super.onPause();
		aSyncKilled = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Before ECLAIR the framework does not route the back key to onBackPressed, so it is
		// called by hand; the key event still goes on to the superclass.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) && (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// An open report overlay takes the back press, so the first press closes it and only the
		// second leaves the screen.
		RelativeLayout box = (RelativeLayout) findViewById(R.id.errorQuestionOverlay);
		if(box.getVisibility() == RelativeLayout.VISIBLE){
			box.setVisibility(RelativeLayout.GONE);
		} else {
			Tools.goBackGameActivity(this, gameId);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ss8_answer_game);

		doAfterSetContentView();
		View topLayout = findViewById(R.id.topLayout);
		Tools.fixTopLayout(topLayout, defaultBackButton, null, this.getClass().getSimpleName());
		Tools.setupGoogleAnalytics(this);
		aSyncKilled = false;
		
		String opponentUsername = getIntent().getExtras().getString("opponentUsername");
		gameId = getIntent().getExtras().getString("gameId");
		String question = getIntent().getExtras().getString("question");
		String a1 = getIntent().getExtras().getString("a1");
		String a2 = getIntent().getExtras().getString("a2");
		String a3 = getIntent().getExtras().getString("a3");
		String a4 = getIntent().getExtras().getString("a4");
		int category = getIntent().getExtras().getInt("c");
		final int questionId = getIntent().getExtras().getInt("qid");
		// Unlike the other answer extras, this one arrives as a String and is parsed here. It must
		// be 1–4, because colorBox and colorFrame only hold keys 1–4.
		int correctAnswer = Integer.parseInt(getIntent().getExtras().getString("correctAnswer"));
		int userAnswer = getIntent().getExtras().getInt("userAnswer");
		int opponentAnswer = getIntent().getExtras().getInt("opponentAnswer");

		final RelativeLayout transparentOverlay = (RelativeLayout) findViewById(R.id.transparentOverlay);
		transparentOverlay.setVisibility(RelativeLayout.GONE);

		RelativeLayout answerBox = (RelativeLayout) findViewById(R.id.answerBox);
		answerBox.setVisibility(RelativeLayout.VISIBLE);

		RelativeLayout ss8Root = (RelativeLayout) findViewById(R.id.ss8_root);
		// Category is 1-based; getCategoryBackgrounds shifts it to the 0-based array index.
		ss8Root.setBackgroundResource(getCategoryBackgrounds(category));

		TextView vsUsername = (TextView) findViewById(R.id.vs_username);
		vsUsername = Tools.fixUsernameForTextView(vsUsername, opponentUsername);

		Typeface tf = Fonts.returnFont(getApplicationContext(), "fonts/roboto_bold.ttf");
		vsUsername.setTypeface(tf);
		vsUsername.setText(opponentUsername);

		TextView questionField = (TextView) findViewById(R.id.question);
		questionField.setText(question);

		TextView answer1Field = (TextView) findViewById(R.id.answer_1_text);
		TextView answer2Field = (TextView) findViewById(R.id.answer_2_text);
		TextView answer3Field = (TextView) findViewById(R.id.answer_3_text);
		TextView answer4Field = (TextView) findViewById(R.id.answer_4_text);

		answer1Field.setText(a1);
		answer2Field.setText(a2);
		answer3Field.setText(a3);
		answer4Field.setText(a4);

		// Both maps must be filled here, before the lookups on the next lines use them.
		getColorBox();
		getColorRessources();

		ImageView correctAnswerView = (ImageView) findViewById(colorBox.get(correctAnswer));
		// Example: correctAnswer 2 picks the answer_2_box view and the "green2" key, which is the
		// right-hand green drawable.
		correctAnswerView.setImageResource(colorFrame.get("green" + correctAnswer));

		getOwnAnswer();
		getOpponentAnswer();

		// Values 1–4 label that answer, and 5 labels the clock instead. Any other value, such as
		// 0, labels nothing.
		if ((opponentAnswer > 0) && (opponentAnswer < 5)) {
			TextView tv2 = (TextView) findViewById(opponentAnswers.get(opponentAnswer));
			Tools.fixUsernameForTextView(tv2, opponentUsername);
		} else if (opponentAnswer == 5) {
			TextView tv2 = (TextView) findViewById(R.id.clock_username2);
			Tools.fixUsernameForTextView(tv2, opponentUsername);
		}

		// Unlike the opponent's label, the own answer label is made visible explicitly before the
		// name is set.
		if ((userAnswer > 0) && (userAnswer < 5)) {
			TextView tv = ((TextView) findViewById(ownAnswers.get(userAnswer)));
			tv.setVisibility(View.VISIBLE);
			Tools.fixUsernameForTextView(tv, LocalStorage.getUsername());
		} else if (userAnswer == 5) {
			TextView tv = (TextView) findViewById(R.id.clock_username1);
			Tools.fixUsernameForTextView(tv, LocalStorage.getUsername());
		}
		
		final ImageView clock = (ImageView) findViewById(R.id.clock);
		clock.setImageResource(R.drawable.ss13_button_report);
		// Each click wires the back, OK and text-watcher listeners afresh on the overlay's views,
		// then shows the overlay with the keyboard focused on the text field.
		clock.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Sounds.buttonClick();
				
				final EditText emailText = (EditText) findViewById(R.id.emailText);
				final RelativeLayout box = (RelativeLayout) findViewById(R.id.errorQuestionOverlay);
				box.setVisibility(RelativeLayout.VISIBLE);
				Tools.showKeyboard(SS13ShowQuestionResultActivity.this, emailText);
				
				
				TextView back = (TextView) findViewById(R.id.back);
				Typeface tf = Fonts.returnFont(getApplicationContext(), "fonts/roboto_bold.ttf");
				back.setTypeface(tf);
				back.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Sounds.buttonClick();
						// Cancelling discards the typed text, so the next time the overlay opens
						// it starts empty.
						emailText.setText("");
						box.setVisibility(RelativeLayout.GONE);
					}
				
				});
				
				final ImageView emailOk = (ImageView) findViewById(R.id.emailOk);
				emailOk.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Tools.hideKeyboard(SS13ShowQuestionResultActivity.this);
						// Sends a done action to the field as well as hiding the keyboard, so the
						// editor finishes its input before the text is read.
						emailText.onEditorAction(EditorInfo.IME_ACTION_DONE);
						Sounds.buttonClick();
						box.setVisibility(RelativeLayout.GONE);
						
						String data = emailText.getText().toString();
						// Empty text sends nothing; the field is cleared on both paths. The text
						// is URL-encoded because WebApi.reportQuestion puts it into the request
						// together with questionId.
						if(data.length() > 0) {
							try {
								data = URLEncoder.encode(data, "UTF-8");
								AsyncApiCall reportQuestion = new AsyncApiCall(ASyncReportQuestion, SS13ShowQuestionResultActivity.this, true);
								reportQuestion.execute(WebApi.reportQuestion(data, questionId));
							} catch (UnsupportedEncodingException e) {
								String emailErrorText = SS13ShowQuestionResultActivity.this.getResources().getString(R.string.ss10_email_error);
								Tools.toast(getApplicationContext(), emailErrorText);
							}
						}
						emailText.setText("");
					}
				
				});
				// OK starts disabled with the pushed image; the watcher below enables it once the
				// field holds at least one character.
				emailOk.setClickable(false);
				emailOk.setImageResource(R.drawable.ss13_button_report_pushed);

				final TextWatcher watcher = new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {
						// Reads the field's current length instead of s, and toggles the drawable
						// and clickability together so they always agree.
						int textLength = emailText.getText().toString().length();
						if (textLength > 0) {
							emailOk.setImageResource(R.drawable.ss13_button_report_state);
							emailOk.setClickable(true);
						} else {
							emailOk.setImageResource(R.drawable.ss13_button_report_pushed);
							emailOk.setClickable(false);
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

				};
				emailText.addTextChangedListener(watcher);
			}
			
		});

		RelativeLayout answer_1 = (RelativeLayout) findViewById(R.id.answer_1);
		RelativeLayout answer_2 = (RelativeLayout) findViewById(R.id.answer_2);
		RelativeLayout answer_3 = (RelativeLayout) findViewById(R.id.answer_3);
		RelativeLayout answer_4 = (RelativeLayout) findViewById(R.id.answer_4);

		// The answer rows only display the result here, so taps on them are switched off.
		answer_1.setClickable(false);
		answer_2.setClickable(false);
		answer_3.setClickable(false);
		answer_4.setClickable(false);
	}

	/**
	 * Slides the report overlay between screen edges, then re-anchors it to the edge it reached.
	 */
	protected void animateBox() {
		
		final RelativeLayout box = (RelativeLayout) findViewById(R.id.errorQuestionOverlay);

		float direction = (isUp) ? -1 : 1;
		box.setVisibility(RelativeLayout.VISIBLE);
	
		L.toast(this, "box height: "+box.getHeight());
		
		// Example: a 1920 px screen and a 600 px box give yDelta 1320, which becomes -1320
		// (upward) while isUp is true.
		float yDelta =  Tools.getScreenHeight(this) - box.getHeight() * 1;
		final int layoutTopOrBottomRule = (isUp) ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM;
		
		Animation animation = new TranslateAnimation(0, 0, 0, yDelta * direction);
		animation.setDuration(1500);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				//after animation end fix position without animation
				TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 0);
				// A one-millisecond zero-distance animation replaces the finished translation
				// before the layout rule below moves the box for real.
				anim.setDuration(1);
				box.startAnimation(anim);
				
				//set view to end position
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(box.getLayoutParams()); 
				params.addRule(RelativeLayout.CENTER_HORIZONTAL); 
				params.addRule(layoutTopOrBottomRule);
				box.setLayoutParams(params); 
			}

		});
		box.startAnimation(animation);
		
		// Flipped after the animation starts; the listener already captured layoutTopOrBottomRule,
		// so the flip does not change this run.
		isUp = !isUp;
	}
	
	/**
	 * Category i is 1-based, e.g. category 3 reads index 2; a missing entry yields 0. The
	 * TypedArray is recycled once the id is read.
	 */
	private int getCategoryBackgrounds(int i) {
		TypedArray imgs = getResources().obtainTypedArray(R.array.answerBackgrounds);
		int returnRes = imgs.getResourceId((i - 1), 0);
		imgs.recycle();
		return returnRes;
	}

	private void getColorBox() {
		colorBox.put(1, R.id.answer_1_box);
		colorBox.put(2, R.id.answer_2_box);
		colorBox.put(3, R.id.answer_3_box);
		colorBox.put(4, R.id.answer_4_box);
	}

	private void getColorRessources() {
		colorFrame.put("green1", R.drawable.ss8_box_answer_left_green);
		colorFrame.put("green2", R.drawable.ss8_box_answer_right_green);
		colorFrame.put("green3", R.drawable.ss8_box_answer_left_green);
		colorFrame.put("green4", R.drawable.ss8_box_answer_right_green);

		colorFrame.put("red1", R.drawable.ss8_box_answer_left_red);
		colorFrame.put("red2", R.drawable.ss8_box_answer_right_red);
		colorFrame.put("red3", R.drawable.ss8_box_answer_left_red);
		colorFrame.put("red4", R.drawable.ss8_box_answer_right_red);

		colorFrame.put("yellow1", R.drawable.ss8_box_answer_left_yellow);
		colorFrame.put("yellow2", R.drawable.ss8_box_answer_right_yellow);
		colorFrame.put("yellow3", R.drawable.ss8_box_answer_left_yellow);
		colorFrame.put("yellow4", R.drawable.ss8_box_answer_right_yellow);

		colorFrame.put("white1", R.drawable.ss8_box_answer_left_white_state);
		colorFrame.put("white2", R.drawable.ss8_box_answer_right_white_state);
		colorFrame.put("white3", R.drawable.ss8_box_answer_left_white_state);
		colorFrame.put("white4", R.drawable.ss8_box_answer_right_white_state);
	}

	private void getOwnAnswer() {
		ownAnswers.put(1, R.id.answer_1_username2);
		ownAnswers.put(2, R.id.answer_2_username2);
		ownAnswers.put(3, R.id.answer_3_username2);
		ownAnswers.put(4, R.id.answer_4_username2);

	}

	private void getOpponentAnswer() {
		opponentAnswers.put(1, R.id.answer_1_username);
		opponentAnswers.put(2, R.id.answer_2_username);
		opponentAnswers.put(3, R.id.answer_3_username);
		opponentAnswers.put(4, R.id.answer_4_username);
	}

	@Override
	public void onTaskCompleted(int thread, String result) {
		try {
			// A missing or zero "success" shows a backend error toast, and so does a body that is
			// not valid JSON. validateJSON then runs on the raw result in every case.
			JSONObject jsonResponse = new JSONObject(result);
			int success = jsonResponse.optInt("success", 0);
			if(success == 0) {
				Tools.toast(getApplicationContext(), getResources().getString(R.string.ss13_backend_error));
			}
		} catch (JSONException e) {
			Tools.toast(getApplicationContext(), getResources().getString(R.string.ss13_backend_error));
		}
		WebInterface.validateJSON(getApplicationContext(), result);
	}

	/**
	 * The variant that carries a Bundle does nothing in this activity.
	 */
	@Override
	public void onTaskCompleted(int thread, Bundle vars, String result) {
	}
}
