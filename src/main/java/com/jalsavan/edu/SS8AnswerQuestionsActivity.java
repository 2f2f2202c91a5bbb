/*
 * Runs one round of four timed quiz questions against an opponent: a category splash, then each
 * question with a clock, then all four answers are sent to the server. The questions come from the
 * "questions" extra or from an async fetch, and both paths go through displayTopic, whose splash
 * ends in finishTopic and startGame. startGame shows a question and starts a ClockTimer; a click
 * or onTimerFinished stores the answer in answers, and delayAndStartNewGame saves it to the
 * database and schedules startGame again. aSyncKilled is set on pause or destroy and parks a
 * blocked step in stepSkippedOnPause, which onResume replays; the static countDownTimeLeft lets
 * onResume and the call listener rebuild the clock with the time that was left.
 */
package com.jalsavan.edu;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.badoo.mobile.util.WeakHandler;
import com.jalsavan.edu.dbutil.DB_PlayerAnswerDataSource;
import com.jalsavan.edu.dbutil.DB_PlayerAnswers;
import com.jalsavan.edu.dbutil.DB_Questions;
import com.jalsavan.edu.dbutil.DB_QuestionsDataSource;
import com.jalsavan.edu.util.RoundedTransformation;
import com.jalsavan.edu.util.Storage;
import com.jalsavan.edu.util.ViewCache;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncApiCallOnTaskCompleted so the replies to both request codes arrive in
 * onTaskCompleted(int, String).
 */
public class SS8AnswerQuestionsActivity extends ActivityJalsaVan implements AsyncApiCallOnTaskCompleted {

    /**
     * In milliseconds. onResume reposts the splash with the full value, so a pause restarts the
     * splash wait rather than continuing it.
     */
    private static int SPLASH_TIME_OUT = 5000; // how long should the topic be
                                                // showed to user
    private static int DEFAULT_GAME_TIME = 18 * 1000;
    /**
     * Used only in onResume: when the time away outlasted the clock, the timer is rebuilt with
     * twice this, 400 ms, so it ends almost at once and still goes through onTimerFinished.
     */
    private static int CLOCK_TICK_MILLIS = 200;
    /**
     * How long a picked answer stays yellow before it turns green or red.
     */
    private static int ANSWER_DELAY = 1 * 1000;
    /**
     * Pause after an answer is stored before startGame shows the next question or sends the
     * answers.
     */
    private static int NEW_GAME_DELAY = 1 * 1000;
    /**
     * Request code given to AsyncApiCall and handed back as the thread argument of
     * onTaskCompleted.
     */
    private static int ASyncAnswerQuestions = 0; // sending user answers to jalsavan
    /**
     * Request code for fetching the round's questions; the ASyncGetQuestions branch of
     * onTaskCompleted handles the reply.
     */
    private static int ASyncGetQuestions = 2;
    /**
     * Milliseconds left on the clock, written by each ClockTimer tick; -1 means no time is
     * recorded. Being static, it is reset in onCreate and before the answers are sent, and it is
     * read by onResume and the call listener to rebuild a timer.
     */
    public static long countDownTimeLeft = -1;
    /**
     * The current ClockTimer. createTimer always cancels first and cancelTimer sets this to null,
     * so at most one is held here.
     */
    private CountDownTimer countDown = null;
    private AdsInterstitial adsInterstitial = null;
    private String gameId; // which game are we referring to
    private String round; // which set of questions are we playing
    /**
     * Holds 0 before the first question; startGame raises it to 1..4, and once it is 4 with an
     * answer stored the next startGame sends the answers.
     */
    private int roundToShow = 0; // which question are we answering
    /**
     * Full time of the current question in milliseconds. createTimer compares the time left with
     * it to pick the clock frame to start from.
     */
    private int realGameTime = 0; // the real game time vs default set in each
                                    // game
    private TypedArray clockRes; // to hold integers to the pictures of each
                                    // second ticking
    boolean countDownRunning = false; // to know it is running
    /**
     * Set in onPause only if the clock was running, otherwise -1; onResume subtracts it from the
     * current time to charge the time away against countDownTimeLeft.
     */
    public long currentTimeOnPause = -1; // what was the time when app was
                                            // paused
    boolean callInProgress = false; // is user in a call
    /**
     * Set by startGame or delayAndStartNewGame when aSyncKilled blocks them; onResume clears it
     * and calls delayAndStartNewGame again.
     */
    boolean stepSkippedOnPause = false; // an answer or next question came while paused
    /**
     * Non-null only while the category splash is up; finishTopic nulls it, so onResume reposts the
     * splash only if it had not ended yet.
     */
    private WeakHandler topicSplashHandler = null;
    private Runnable topicSplashRunnable = null;
    private WeakReference<Activity> weakActivity;
    /**
     * True while paused or destroyed, after a call goes off hook, or once the no-internet dialog
     * acts. It gates startGame, delayAndStartNewGame, clearGame and part of the handling of async
     * replies.
     */
    private boolean aSyncKilled = false;
    private String opponentUsername;
    /**
     * Question set with keys q1 to q4; each entry holds the question and four answer texts,
     * correctAnswer, opponentAnswer and categoryId, and may hold secondsToAnswer.
     */
    private JSONObject questionsToShow;
    /**
     * Keyed by question number 1 to 4. Each value is the chosen answer number as text, or
     * String.valueOf(answerTimeUp) when time ran out; startGame sends these four values.
     */
    private SparseArray<String> answers = new SparseArray<String>(); // to hold 1 to
                                                                      // 4 answered
                                                                      // questions
    private Map<String, Integer> colorFrame = new HashMap<String, Integer>(); // to
                                                                                // hold the drawables
                                                                                // for each colored
                                                                                // answer box
    private SparseIntArray answerBox = new SparseIntArray();
    /**
     * Answer number 1..4 mapped to the TextView beside that answer where the opponent's name is
     * shown.
     */
    private SparseIntArray opponentAnswers = new SparseIntArray();
    /**
     * Answer number 1..4 mapped to the ImageView frame that is recolored white, yellow, green or
     * red.
     */
    private SparseIntArray colorBox = new SparseIntArray();

    /**
     * Counts taps on the category splash so only the first one ends it; reset to 0 when a new
     * round starts in onTaskCompleted.
     */
    int clicksOnCategory = 0;
    /**
     * Also written as a placeholder answer before the player picks, and compared with
     * opponentAnswer to show the opponent's name by the clock instead of by an answer.
     */
    int answerTimeUp = 5; // answer value used when the time ran out

    private ViewCache viewCache = new ViewCache(this);

    /**
     * Registered in onResume and removed in onPause, so call events act only while this screen is
     * in the foreground.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // A ringing phone freezes the clock; countDownTimeLeft keeps the value of the last
            // tick so the clock can pick up from there.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                L.toast(getApplicationContext(), "ringing time left:" + countDownTimeLeft);
                // Only a running clock is held; once the player has answered there is none to
                // restart.
                if (countDownRunning) {
                    callInProgress = true;
                }
                cancelTimer();
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                L.toast(getApplicationContext(), "idle time left:" + countDownTimeLeft);
                // callInProgress is true only if the clock was running when the phone rang, so the
                // restart happens only for a question still being timed.
                if (callInProgress) {
                    createTimer(countDownTimeLeft);
                }
                callInProgress = false;
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                L.toast(getApplicationContext(), "off hook");
                // Going off hook gives up the question: the clock stops, aSyncKilled blocks any
                // pending step, and the game screen for this gameId is opened.
                cancelTimer();
                aSyncKilled = true;
                Tools.startGameActivity(weakActivity.get(), gameId, false);
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Undoes onPause: gets the clock images again, clears aSyncKilled, listens for calls, and then
     * resumes the splash, a skipped step or the clock.
     */
    public void onResume() {
        super.onResume();
        weakActivity = new WeakReference<Activity>(this);
        // Obtained again on each resume because onPause recycles the array on older versions.
        clockRes = getResources().obtainTypedArray(R.array.dynamic_clock);
        aSyncKilled = false;

        L.debug("onResume");
        L.toast(getApplicationContext(), "onResume time left:" + countDownTimeLeft);
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // Restarts the full splash wait if the topic splash was still showing when the activity
        // paused.
        if (topicSplashHandler != null) {
            topicSplashHandler.removeCallbacksAndMessages(null);
            topicSplashHandler.postDelayed(topicSplashRunnable, SPLASH_TIME_OUT);
        }

        // A step that came while paused runs now. Otherwise the timer is rebuilt on return, minus
        // the time spent away, if it ran when the screen paused. countDownTimeLeft stays -1 until
        // the first tick and is set back to -1 once all answers are sent, so no timer is restarted
        // then. While a call is ringing, the idle state of the call restarts the timer instead.
        if (stepSkippedOnPause) {
            stepSkippedOnPause = false;
            delayAndStartNewGame();
        } else if (countDownTimeLeft > -1 && !callInProgress && currentTimeOnPause > -1) {
            long currentTime = System.currentTimeMillis();

            long diff = currentTime - currentTimeOnPause;
            long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
            L.debug("JalsaVan", "Sleep was " + String.valueOf(seconds) + " sec " + diff);
            // Example: 12000 ms were left at pause and the app was away for 5000 ms, so the new
            // timer runs 7000 ms. Away for 15000 ms gives a negative value, which the next check
            // replaces.
            long timeLeft = countDownTimeLeft - diff;

            if (timeLeft <= 0) {
                timeLeft = (CLOCK_TICK_MILLIS * 2);
            }
            createTimer(timeLeft);
        }

    }

    /**
     * Stops the timer and any pending step, marks the game as not running, and brings back the
     * notifications that onCreate dismissed.
     */
    @Override
    protected void onDestroy() {
        L.debug("onDestroy");
        aSyncKilled = true;
        callInProgress = false;
        cancelTimer();
        LocalStorage.setGameRunning(false);
        reloadAllNotifications(weakActivity.get());
        viewCache.destroy();
        Tools.unbindDrawables(findViewById(R.id.ss8_root));
        System.gc();
        super.onDestroy();
    }

    /**
     * Blocks further steps, drops a pending splash callback, remembers when the clock stopped, and
     * stops listening for calls.
     */
    public void onPause() {
        super.onPause();
        aSyncKilled = true;

        if (topicSplashHandler != null) {
            topicSplashHandler.removeCallbacksAndMessages(null);
        }

        // Only a running clock needs its pause time kept; -1 tells onResume not to rebuild a
        // timer.
        if (countDownRunning) {
            currentTimeOnPause = System.currentTimeMillis();
        } else {
            currentTimeOnPause = -1;
        }

        // Recycled here only on versions before Honeycomb; onResume obtains a new array on every
        // version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            clockRes.recycle();
            clockRes = null;
        }
        // Cancelling leaves countDownTimeLeft at its last tick value, which onResume uses to
        // resume.
        cancelTimer();

        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        L.debug("onPause");

    }

    /**
     * Reads the extras, restores any answers already saved for this game, then shows the given
     * questions or fetches them.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weakActivity = new WeakReference<Activity>(this);
        callInProgress = false;
        // Both are reset so onResume, which runs right after onCreate, does not rebuild a timer
        // left from an earlier game.
        currentTimeOnPause = -1;
        countDownTimeLeft = -1;

        setContentView(R.layout.ss8_answer_game);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        aSyncKilled = false;

        View topLayout = findViewById(R.id.topLayout);
        Tools.fixTopLayout(topLayout, null, null, weakActivity.get().getClass().getSimpleName());

        // For tournament modes above 1 the username row is pulled up by 15 dp, converted to pixels
        // for the screen's density.
        if (LocalStorage.getTournamentMode() > 1) {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.usernameLayout);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
            int rpx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -15f, getResources().getDisplayMetrics());
            params.setMargins(0, rpx, 0, 0);
            layout.setLayoutParams(params);
        }

        Tools.setupGoogleAnalytics(weakActivity.get());

        // These fill the number-to-id maps that the click handlers, clearGame and the timer
        // callbacks look up.
        getAnswerBox();
        getOpponentAnswer();
        getColorBox();
        getColorRessources();
        // Marks the game as running and hides notifications while playing; onDestroy reverses
        // both.
        LocalStorage.setGameRunning(true);
        dismissAllNotifications(weakActivity.get());
        // getExtras() is used without a null check, so the activity must be started with its
        // extras.
        String adid = getIntent().getExtras().getString("adid");
        round = getIntent().getExtras().getString("round");
        gameId = getIntent().getExtras().getString("gameId");
        opponentUsername = getIntent().getExtras().getString("opponentUsername");

        // An interstitial is built only when none exists or its adid differs, and the old one is
        // destroyed first.
        if (adid != null && adid.length() > 0) {
            if (adsInterstitial == null) {
                adsInterstitial = AdsInterstitial.getInstance(weakActivity.get(), adid);
                adsInterstitial.loadInterstitial(false);
            } else if (!adsInterstitial.adid.equals(adid)) {
                adsInterstitial.destroy();
                adsInterstitial = AdsInterstitial.getInstance(weakActivity.get(), adid);
                adsInterstitial.loadInterstitial(false);
            }
        }

        String questionsStr = getIntent().getExtras().getString("questions");
        String avatarIdOpponent = getIntent().getExtras().getString("avatarIdOpponent");
        setProfilePic(avatarIdOpponent);

        L.toast(getApplicationContext(), "adid:" + adid);

        TextView vsUsername = viewCache.findTextViewById(R.id.vs_username);
        vsUsername = Tools.fixUsernameForTextView(vsUsername, opponentUsername);

        Typeface tf = Fonts.returnFont(weakActivity.get(), "fonts/roboto_bold.ttf");
        vsUsername.setTypeface(tf);

        roundToShow = 0;
        answers.clear();

        DB_PlayerAnswerDataSource dBPlayerAnswers = new DB_PlayerAnswerDataSource(weakActivity.get());
        dBPlayerAnswers.open();
        // With a saved record, play resumes at the last question reached and the earlier answers
        // are loaded into answers; otherwise a new record is created for this round.
        DB_PlayerAnswers playerAnswers = dBPlayerAnswers.getGameAnswers(gameId);
        if (playerAnswers == null) {
            dBPlayerAnswers.createGameAnswers(gameId, Integer.parseInt(round));
        } else {
            roundToShow = DB_PlayerAnswerDataSource.returnLastRoundToPlay(playerAnswers);
            answers = DB_PlayerAnswerDataSource.fixAnswers(playerAnswers, answers);
        }
        dBPlayerAnswers.close();

        // Questions passed in the intent are shown at once; otherwise they are fetched and
        // onTaskCompleted shows them.
        if (questionsStr != null && questionsStr.length() > 0) {
            JSONObject qs;
            try {
                qs = new JSONObject(questionsStr);
                displayTopic(qs);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            new AsyncApiCall(ASyncGetQuestions, (AsyncApiCallOnTaskCompleted) weakActivity.get(), true, getString(R.string.progress_get_questions)).execute(WebApi.getQuestions(gameId,
                    round));
        }
    }

    /**
     * Uses the opponent's profile.png from external storage if it exists. Otherwise the first
     * character of avatarId picks the female default for "2" or the male default for anything
     * else, and with neither the view is hidden.
     */
    private void setProfilePic(String avatarId) {
        ImageView profilePicIV = (ImageView) findViewById(R.id.avatarProfilePic);
        String filenameForChat = "jalsavan" + File.separator + opponentUsername + File.separator + "profile.png";
        File profilePic = Storage.retrieveFileFromExternalStorage(filenameForChat);

        // Adding 0.5 before the int cast rounds the dimension to the nearest pixel; a corner
        // radius of half that size makes the picture round.
        int avatarProfileMeasurements = (int) (getResources().getDimension(R.dimen.avatarProfileMedium) + 0.5f);

        if (profilePic != null) {
            Picasso.with(this).load(profilePic).resize(avatarProfileMeasurements, avatarProfileMeasurements)
                    .transform(new RoundedTransformation(avatarProfileMeasurements / 2, 0)).into(profilePicIV);
        } else if (avatarId != null && avatarId.length() > 0) {
            profilePicIV.setVisibility(View.VISIBLE);
            String gender = avatarId.substring(0, 1);
            L.debug("gender avatarId:" + gender);
            if (gender.equals("2")) {
                Picasso.with(this).load(R.drawable.ss99_avatar_neutral_id_female2).resize(avatarProfileMeasurements, avatarProfileMeasurements)
                        .transform(new RoundedTransformation(avatarProfileMeasurements / 2, 0)).into(profilePicIV);
            } else {
                Picasso.with(this).load(R.drawable.ss99_avatar_neutral_id_male2).resize(avatarProfileMeasurements, avatarProfileMeasurements)
                        .transform(new RoundedTransformation(avatarProfileMeasurements / 2, 0)).into(profilePicIV);
            }
        } else {
            profilePicIV.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the category of q1 as a splash over the screen and ends it through finishTopic after
     * SPLASH_TIME_OUT or on the first tap. Nothing happens when q1 is missing.
     */
    private void displayTopic(JSONObject questions) {
        JSONObject qCat = questions.optJSONObject("q1");
        if (qCat != null) {
            hideAnswerBox();
            int categoryID = qCat.optInt("categoryId");
            L.debug(String.valueOf(categoryID));

            questionsToShow = questions;

            ImageView categoryLayer = viewCache.findImageViewById(R.id.category);
            // Ids below 99 select bundled drawables at position categoryId - 1 in the resource
            // arrays; 99 and above load a picture stored externally under that id.
            if (categoryID < 99) {
                // Newer versions set the resource directly; older ones load it through Picasso
                // resized to a 320 dp square.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    categoryLayer.setImageResource(getBigCategoryRessources(categoryID));
                } else {
                    // Example: at density 1.5 this is 320 * 1.5 + 0.5 = 480.5, cast to 480 px.
                    int catWidth = (int) (320 * getResources().getDisplayMetrics().density + 0.5f);
                    Picasso.with(weakActivity.get()).load(getBigCategoryRessources(categoryID)).resize(catWidth, catWidth).into(categoryLayer);
                }
            } else {
                Picasso.with(weakActivity.get()).load(Storage.retrieveCategoryPicFromExternalStorage(String.valueOf(categoryID))).into(categoryLayer);
            }

            viewCache.findRelativeLayoutById(R.id.transparentOverlay).setVisibility(View.VISIBLE);

            if (categoryID < 99) {
                doAfterSetContentView(getCategoryBackgrounds(categoryID));
            } else {
                doAfterSetContentView();
            }

            // A new handler for each topic; onPause and onResume use this field to drop or repost
            // the pending finishTopic.
            topicSplashHandler = new WeakHandler();
            topicSplashRunnable = new Runnable() {
                @Override
                public void run() {
                    finishTopic();
                }
            };
            topicSplashHandler.postDelayed(topicSplashRunnable, SPLASH_TIME_OUT);

            categoryLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clicksOnCategory++;
                    // Only the first tap counts, because another finishTopic would start the game
                    // a second time.
                    if (clicksOnCategory <= 1) {
                        if (topicSplashHandler != null) {
                            topicSplashHandler.removeCallbacksAndMessages(null);
                        }
                        finishTopic();
                    }
                }
            });
        }

    }

    /**
     * Hides the overlay and clears the splash fields, which tells onResume not to repost the
     * splash, then starts the first or next question.
     */
    private void finishTopic() {
        viewCache.findRelativeLayoutById(R.id.transparentOverlay).setVisibility(View.GONE);
        topicSplashHandler = null;
        topicSplashRunnable = null;
        startGame();
    }

    private void showAnswerBox() {
        viewCache.findRelativeLayoutById(R.id.answerBox).setVisibility(View.VISIBLE);
    }

    private void hideAnswerBox() {
        viewCache.findRelativeLayoutById(R.id.answerBox).setVisibility(View.GONE);

        viewCache.findTextViewById(R.id.question).setText("");
    }

    /**
     * Saves the question with the time-up placeholder as the player's answer, fills in the texts
     * and attaches a click handler to each answer. A missing key makes getString throw, and
     * startGame catches that.
     */
    private void displayQuestionsAnswers(JSONObject question) throws JSONException {
        saveQuestionInTheDatabase(question, answerTimeUp);

        TextView questionField = viewCache.findTextViewById(R.id.question);
        TextView answer1Field = viewCache.findTextViewById(R.id.answer_1_text);
        TextView answer2Field = viewCache.findTextViewById(R.id.answer_2_text);
        TextView answer3Field = viewCache.findTextViewById(R.id.answer_3_text);
        TextView answer4Field = viewCache.findTextViewById(R.id.answer_4_text);

        L.debug("JalsaVan", question.toString());

        questionField.setText(question.getString("questionStr"));
        answer1Field.setText(question.getString("answer1str"));
        answer2Field.setText(question.getString("answer2str"));
        answer3Field.setText(question.getString("answer3str"));
        answer4Field.setText(question.getString("answer4str"));

        String opponentAnswer = question.getString("opponentAnswer");
        String correctAnswer = question.getString("correctAnswer");

        // Each answer layout gets a tag holding its number 1..4, "1" or "0" for correct, and the
        // correct and opponent answers; the click listener reads them back from the clicked view.
        for (int i = 0; i < 4; i++) {
            final Map<String, String> tags = new HashMap<String, String>();

            String correct = "0";
            if (question.getString("correctAnswer").equals(String.valueOf(i + 1))) {
                correct = "1";
            }
            tags.put("id", String.valueOf(i + 1));
            tags.put("opponentAnswer", opponentAnswer);
            tags.put("correct", correct);
            tags.put("correctAnswer", correctAnswer);

            RelativeLayout answer = viewCache.findRelativeLayoutById(answerBox.get(i + 1));
            answer.setTag(tags);

            answer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // to prevent from double press by user
                    cancelTimer();
                    // Clicks stay off until clearGame turns them back on for the next question.
                    disableClickOfButtons();
                    Sounds.selectAnswerButtonClick();

                    @SuppressWarnings("unchecked")
                    Map<String, String> tag = (Map<String, String>) v.getTag();
                    L.debug("JalsaVan", tag.toString());

                    final String correct = tag.get("correct");
                    final String id = tag.get("id");
                    final String opponentAnswer = tag.get("opponentAnswer");
                    final String correctAnswer = tag.get("correctAnswer");
                    ImageView iv = viewCache.findImageViewById(colorBox.get(Integer.parseInt(id)));
                    // The pick turns yellow at once. After ANSWER_DELAY it turns green if correct,
                    // or red with the correct answer shown in green.
                    iv.setImageResource(colorFrame.get("yellow" + id).intValue());

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (correct.equals("1")) {
                                Sounds.correctAnswerButtonClick();

                                // Color lookups are done only for numbers 1 to 4, the only keys
                                // colorBox and colorFrame hold.
                                if (Integer.valueOf(id) > 0 && Integer.valueOf(id) < 5) {
                                    ImageView iv = viewCache.findImageViewById(colorBox.get(Integer.parseInt(id)));
                                    if (iv != null) {
                                        iv.setImageResource(colorFrame.get("green" + id).intValue());
                                    }
                                }
                            } else {
                                Sounds.wrongAnswerButtonClick();

                                if (Integer.valueOf(id) > 0 && Integer.valueOf(id) < 5) {
                                    ImageView iv = viewCache.findImageViewById(colorBox.get(Integer.parseInt(id)));
                                    if (iv != null) {
                                        iv.setImageResource(colorFrame.get("red" + id).intValue());
                                    }
                                }

                                if (Integer.valueOf(correctAnswer) > 0 && Integer.valueOf(correctAnswer) < 5) {
                                    ImageView iv2 = viewCache.findImageViewById(colorBox.get(Integer.parseInt(correctAnswer)));
                                    if (iv2 != null) {
                                        iv2.setImageResource(colorFrame.get("green" + correctAnswer).intValue());
                                    }
                                }
                            }

                            // An empty or "0" opponent answer shows nothing; 1..4 puts the
                            // opponent's name beside that answer, and answerTimeUp puts it by the
                            // clock.
                            if (opponentAnswer.length() > 0 && !opponentAnswer.equals("0")) {
                                Typeface tf = Fonts.returnFont(weakActivity.get(), "fonts/roboto_black.ttf");
                                if (Integer.parseInt(opponentAnswer) > 0 && Integer.parseInt(opponentAnswer) < 5) {
                                    TextView tv = viewCache.findTextViewById(opponentAnswers.get(Integer.parseInt(opponentAnswer)));
                                    if (tv != null) {
                                        tv.setTypeface(tf);
                                        Tools.fixUsernameForTextView(tv, opponentUsername);
                                    }
                                } else if (Integer.parseInt(opponentAnswer) == answerTimeUp) {
                                    TextView tv = viewCache.findTextViewById(R.id.clock_username);
                                    if (tv != null) {
                                        tv.setTypeface(tf);
                                        Tools.fixUsernameForTextView(tv, opponentUsername);
                                    }
                                }
                            }

                            // Stored under the current question number; delayAndStartNewGame then
                            // writes it to the database.
                            answers.put(roundToShow, id);
                            L.debug("JalsaVan", answers.toString());
                            delayAndStartNewGame();
                        }
                    }, ANSWER_DELAY);
                }
            });
        }
    }

    /**
     * Runs when the clock reaches zero: shows the correct answer in green and the opponent's pick,
     * then stores answerTimeUp as the player's answer. Nothing is stored if roundToShow is 0, no
     * questions are loaded, or the question is missing.
     */
    private void onTimerFinished() {
        L.debug("JalsaVan", "countdown finished! " + String.valueOf(roundToShow));

        disableClickOfButtons();
        Sounds.timeUp();

        if (roundToShow > 0 && questionsToShow != null) {
            JSONObject q = questionsToShow.optJSONObject("q" + roundToShow);

            if (q != null) {
                int opponentAnswer = q.optInt("opponentAnswer", 0);

                int correctAnswer = q.optInt("correctAnswer", 0);
                ImageView iv2 = viewCache.findImageViewById(colorBox.get(correctAnswer));
                iv2.setImageResource(colorFrame.get("green" + correctAnswer).intValue());

                if (opponentAnswer > 0) {
                    Typeface tf = Fonts.returnFont(weakActivity.get(), "fonts/roboto_black.ttf");

                    if (opponentAnswer > 0 && opponentAnswer < 5) {
                        TextView tv = viewCache.findTextViewById(opponentAnswers.get(opponentAnswer));
                        tv.setTypeface(tf);
                        Tools.fixUsernameForTextView(tv, opponentUsername);
                    } else if (opponentAnswer == answerTimeUp) {
                        TextView tv = viewCache.findTextViewById(R.id.clock_username);
                        tv.setTypeface(tf);
                        Tools.fixUsernameForTextView(tv, opponentUsername);
                    }
                }

                answers.put(roundToShow, String.valueOf(answerTimeUp));
                L.debug("JalsaVan", answers.toString());
                delayAndStartNewGame();
            }
        }
    }

    /**
     * Moves to the next question, or after the fourth sends all answers. While aSyncKilled is set
     * it only flags the step as skipped so onResume can replay it.
     */
    private void startGame() {
        if (!aSyncKilled) {
            // A question that was shown but not answered is shown again. Example: resuming at 3
            // with no answer stored for 3 steps back to 2, and the increment below lands on 3
            // again.
            if (roundToShow > 0 && answers.get(roundToShow) == null) {
                roundToShow--;
            }

            // Values 0 to 3 lead to another question; 4 means all four are done.
            if (roundToShow < 4) {
                roundToShow++;

                clearGame();

                showAnswerBox();

                L.debug("roundToShow:q" + roundToShow);
                L.debug("questionsToShow:" + questionsToShow.toString());
                JSONObject q = questionsToShow.optJSONObject("q" + roundToShow);

                if (questionsToShow != null && q != null) {
                    DB_PlayerAnswerDataSource dBPlayerAnswers = new DB_PlayerAnswerDataSource(weakActivity.get());
                    dBPlayerAnswers.open();
                    // Writes answerTimeUp with correct 0 before the question appears, so a
                    // question left half way is saved as timed out.
                    dBPlayerAnswers.setGameAnswers(gameId, Integer.parseInt(round), roundToShow, answerTimeUp, 0);
                    dBPlayerAnswers.close();

                    // secondsToAnswer defaults to 18 when absent and is turned into milliseconds
                    // for the timer; for example 15 becomes 15000.
                    realGameTime = q.optInt("secondsToAnswer", DEFAULT_GAME_TIME / 1000);

                    realGameTime = realGameTime * 1000;
                    L.debug("realGameTime:" + realGameTime);

                    try {
                        displayQuestionsAnswers(q);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    createTimer(realGameTime);
                }
            } else {
                hideAnswerBox();

                L.debug("JalsaVan", answers.toString());
                String apiURL = WebApi.sendAnswers(gameId, round, answers.get(1), answers.get(2), answers.get(3), answers.get(4));

                // Reset so onResume does not start a clock while the answers are being sent.
                countDownTimeLeft = -1;

                new AsyncApiCall(ASyncAnswerQuestions, (AsyncApiCallOnTaskCompleted) weakActivity.get(), true, getString(R.string.progress_send_answers)).execute(apiURL);
            }
        } else {
            stepSkippedOnPause = true;
        }
    }

    /**
     * Builds a question row for the current question number from the JSON, with the given player
     * answer and the opponent's answer, 0 if absent. It is called with answerTimeUp when the
     * question is shown and again with the real answer.
     */
    private void saveQuestionInTheDatabase(JSONObject q, int answer) {
        DB_Questions question = new DB_Questions();

        question.setGameId(gameId);
        question.setQuestionId(q.optInt("questionId"));
        question.setRound(Integer.parseInt(round));
        question.setQuestionNumber(roundToShow);
        question.setQuestion(q.optString("questionStr"));
        question.setCategory(q.optInt("categoryId"));
        question.setAnswer1(q.optString("answer1str"));
        question.setAnswer2(q.optString("answer2str"));
        question.setAnswer3(q.optString("answer3str"));
        question.setAnswer4(q.optString("answer4str"));
        question.setCorrectAnswer(q.optString("correctAnswer"));
        question.setUser1(answer);
        question.setUser2(q.optInt("opponentAnswer", 0));

        DB_QuestionsDataSource.createQuestion(weakActivity.get(), question);
    }

    // stores the given answer, then starts the next question after a short delay
    private void delayAndStartNewGame() {
        // Blocked while paused: the answer stays in answers, and onResume calls this again to save
        // it and go on.
        if (!aSyncKilled) {
            if (roundToShow >= 1 && roundToShow <= 4) {
                JSONObject q = questionsToShow.optJSONObject("q" + roundToShow);

                DB_PlayerAnswerDataSource dBPlayerAnswers = new DB_PlayerAnswerDataSource(weakActivity.get());
                dBPlayerAnswers.open();

                // correct is 1 only when the stored answer, as an int, equals correctAnswer.
                int answer = Integer.parseInt(answers.get(roundToShow));
                int correctAnswer = Integer.parseInt(q.optString("correctAnswer", ""));
                int correct = 0;

                if (answer == correctAnswer) {
                    correct = 1;
                }

                dBPlayerAnswers.setGameAnswers(gameId, Integer.parseInt(round), roundToShow, answer, correct);

                saveQuestionInTheDatabase(q, answer);

                // After the fourth question the round is marked ready to submit before startGame
                // sends it.
                if (roundToShow == 4) {
                    dBPlayerAnswers.setSubmitted(gameId, Integer.parseInt(round), DB_PlayerAnswerDataSource.statusReadyToSubmit);
                }

                dBPlayerAnswers.close();
            }

            // A new Handler on the main thread delays the next startGame call, which then shows
            // another question or sends the answers.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startGame();
                }
            }, NEW_GAME_DELAY);
        } else {
            stepSkippedOnPause = true;
        }
    }

    /**
     * Maps a frame index to its drawable in the dynamic_clock array, or 0 if the entry has none;
     * clockRes must not be recycled at this point.
     */
    private int getClockRessources(int index) {
        return clockRes.getResourceId(index, 0);
    }

    /**
     * Answer number 1..4 mapped to its clickable layout id.
     */
    private void getAnswerBox() {
        answerBox.put(1, R.id.answer_1);
        answerBox.put(2, R.id.answer_2);
        answerBox.put(3, R.id.answer_3);
        answerBox.put(4, R.id.answer_4);
    }

    private void getOpponentAnswer() {
        opponentAnswers.put(1, R.id.answer_1_username);
        opponentAnswers.put(2, R.id.answer_2_username);
        opponentAnswers.put(3, R.id.answer_3_username);
        opponentAnswers.put(4, R.id.answer_4_username);
    }

    private void getColorBox() {
        colorBox.put(1, R.id.answer_1_box);
        colorBox.put(2, R.id.answer_2_box);
        colorBox.put(3, R.id.answer_3_box);
        colorBox.put(4, R.id.answer_4_box);
    }

    /**
     * Keys are a color name plus the answer number; odd answers use the left-shaped frame and even
     * answers the right-shaped one.
     */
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

    // removes old answers
    private void clearGame() {
        // Skipped while paused.
        if (!aSyncKilled) {
            viewCache.findTextViewById(R.id.question).setText("");

            TextView answer1Field = viewCache.findTextViewById(R.id.answer_1_text);
            TextView answer2Field = viewCache.findTextViewById(R.id.answer_2_text);
            TextView answer3Field = viewCache.findTextViewById(R.id.answer_3_text);
            TextView answer4Field = viewCache.findTextViewById(R.id.answer_4_text);

            answer1Field.setText("");
            answer2Field.setText("");
            answer3Field.setText("");
            answer4Field.setText("");

            ImageView iv1 = viewCache.findImageViewById(R.id.answer_1_box);
            ImageView iv2 = viewCache.findImageViewById(R.id.answer_2_box);
            ImageView iv3 = viewCache.findImageViewById(R.id.answer_3_box);
            ImageView iv4 = viewCache.findImageViewById(R.id.answer_4_box);

            iv1.setImageResource(R.drawable.ss8_box_answer_left_white_state);
            iv2.setImageResource(R.drawable.ss8_box_answer_right_white_state);
            iv3.setImageResource(R.drawable.ss8_box_answer_left_white_state);
            iv4.setImageResource(R.drawable.ss8_box_answer_right_white_state);

            iv1.setPressed(false);
            iv2.setPressed(false);
            iv3.setPressed(false);
            iv4.setPressed(false);

            // Clears the opponent name markers and turns the answer layouts back on after the last
            // click or time-up disabled them.
            for (int i = 1; i < 5; i++) {
                viewCache.findTextViewById(opponentAnswers.get(i)).setText("");
                RelativeLayout answer = viewCache.findRelativeLayoutById(answerBox.get(i));

                answer.setClickable(true);
                answer.setEnabled(true);
            }

            viewCache.findTextViewById(R.id.clock_username).setText("");
        }
    }

    private void dismissAllNotifications(Context context) {
        PushBroadcastReceiver receiver = new PushBroadcastReceiver();
        receiver.dismissAllNotifications(context);
    }

    public void reloadAllNotifications(Context context) {
        PushBroadcastReceiver receiver = new PushBroadcastReceiver();
        receiver.reloadAllNotifications(context);
    }

    /**
     * categoryId starts at 1, so index - 1 selects the entry, and 0 is returned if it has no
     * resource. The TypedArray is recycled straight after the lookup.
     */
    private int getBigCategoryRessources(int index) {
        TypedArray imgs = getResources().obtainTypedArray(R.array.answer4questions);
        int returnRes = imgs.getResourceId(index - 1, 0);
        imgs.recycle();
        return returnRes;
    }

    /**
     * Same lookup as getBigCategoryRessources, but in the background array.
     */
    private int getCategoryBackgrounds(int index) {
        TypedArray imgs = getResources().obtainTypedArray(R.array.answerBackgrounds);
        int returnRes = imgs.getResourceId(index - 1, 0);
        imgs.recycle();
        return returnRes;
    }

    /**
     * Only clickability is turned off; clearGame turns it back on.
     */
    private void disableClickOfButtons() {
        for (int y = 1; y < 5; y++) {
            RelativeLayout answer = viewCache.findRelativeLayoutById(answerBox.get(y));
            if (answer != null) {
                answer.setClickable(false);
            }
        }
    }

    /**
     * Handles both requests. A result of "0" or an empty one is taken as a network failure and
     * shows a dialog whose action stops further steps and goes back to the games list.
     */
    @Override
    public void onTaskCompleted(int thread, String result) {
        // Any reply may carry showMsgBox 1 with a msg to toast; a reply without these keys throws
        // JSONException, which is ignored.
        if (!result.equals("0") && result.length() > 0) {
            // This will show a message if MsgBox is enabled from Jalsavan Backend.
            try {
                JSONObject jsonResult = new JSONObject(result);
                if (jsonResult.getInt("showMsgBox") == 1) {
                    String msg = jsonResult.getString("msg");
                    Tools.toast(getApplicationContext(), msg);
                }
            } catch (JSONException e) {

            }

            // After sending: the saved answers for the game are marked submitted and deleted, and
            // the reply is cached. If state is "user", the next round begins here; otherwise the
            // game screen opens and the interstitial is shown.
            if (thread == ASyncAnswerQuestions) {
                L.debug("JalsaVan", "SS8 getGame");
                LocalStorage.killTime("prefs_games_TimeMillis");

                try {
                    DB_PlayerAnswerDataSource dBPlayerAnswers = new DB_PlayerAnswerDataSource(weakActivity.get());
                    dBPlayerAnswers.open();
                    dBPlayerAnswers.setSubmittedWithoutRound(gameId, DB_PlayerAnswerDataSource.statusSubmitted);
                    dBPlayerAnswers.deleteGameAnswers(gameId);
                    dBPlayerAnswers.close();

                    JSONObject Game = new JSONObject(result);

                    Cache.game(Integer.parseInt(gameId), Game);

                    Game = Game.getJSONObject("game");

                    String state = Game.getString("state");
                    // Starting the next round resets the question counter and the splash tap count
                    // and creates a new answer record before fetching that round's questions.
                    if (state.equals("user") && !aSyncKilled) {
                        round = Game.getString("whichRoundToPlay");
                        roundToShow = 0;
                        clicksOnCategory = 0;
                        clearGame();
                        L.debug("JalsaVan", "state => " + state);

                        dBPlayerAnswers.open();
                        dBPlayerAnswers.createGameAnswers(gameId, Integer.parseInt(round));
                        dBPlayerAnswers.close();

                        new AsyncApiCall(ASyncGetQuestions, (AsyncApiCallOnTaskCompleted) weakActivity.get(), true, getString(R.string.progress_get_questions)).execute(WebApi.getQuestions(gameId,
                                round));
                    } else {
                        Tools.startGameActivity(this, gameId, false);
                        LocalStorage.setGameRunning(false);
                        if (adsInterstitial != null) {
                            adsInterstitial.displayInterstitial();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed reply opens the game screen with its last flag true instead of
                    // going on.
                    Tools.startGameActivity(weakActivity.get(), gameId, true);
                }
            } else if (thread == ASyncGetQuestions) {
                try {
                    JSONObject getQuestions = new JSONObject(result);
                    String adid = getQuestions.optString("adid", null);
                    setProfilePic(getQuestions.optString("avatarIdOpponent", ""));

                    L.toast(getApplicationContext(), "adid getQuestions:" + adid);

                    if (adsInterstitial == null) {
                        adsInterstitial = AdsInterstitial.getInstance(weakActivity.get(), adid);
                        adsInterstitial.loadInterstitial(false);
                    } else if (!adsInterstitial.adid.equals(adid)) {
                        adsInterstitial.destroy();
                        adsInterstitial = AdsInterstitial.getInstance(weakActivity.get(), adid);
                        adsInterstitial.loadInterstitial(false);
                    }

                    JSONObject qs = getQuestions.getJSONObject("questions");

                    if (!aSyncKilled) {
                        displayTopic(qs);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Tools.startGameActivity(weakActivity.get(), gameId, true);
                }
            }
        } else {
            if (weakActivity.get() != null && !weakActivity.get().isFinishing()) {
                new NoInternetDialog(weakActivity.get()) {
                    @Override
                    public void run() {
                        SS8AnswerQuestionsActivity.this.aSyncKilled = true;
                        Tools.goBackGamesActivity(SS8AnswerQuestionsActivity.this);
                    }
                };
            }
        }
    }

    @Override
    public void onTaskCompleted(int thread, Bundle vars, String result) {
    }

    /**
     * Starts a ClockTimer for timeLeft ms whose first frame matches the share of realGameTime
     * already used. Example: 20 frames, realGameTime 18000 and timeLeft 9000 give ceil(20 - 20 /
     * 2) = 10 as the start frame and a tick every 18000 / 20 = 900 ms.
     */
    private void createTimer(long timeLeft) {
        cancelTimer();

        // clockRes must hold an array here, so a timer can only be built after onResume has
        // obtained it.
        int clockAnimations = clockRes.length();

        L.debug("TimerDebug", "clockAnimations:" + clockAnimations);
        L.debug("TimerDebug", "realGameTime:" + realGameTime);
        L.debug("TimerDebug", "millis:" + timeLeft);
        L.debug("TimerDebug", "realGameTime / millis:" + (double) realGameTime / (double) timeLeft);
        L.debug("TimerDebug", "clockAnimations / (realGameTime / millis):" + (double) clockAnimations / ((double) realGameTime / (double) timeLeft));

        // With the full time left this gives ceil(20 - 20) = 0, so a new question starts from the
        // first frame.
        int clockTicksStart = (int) Math.ceil(clockAnimations - ((double) clockAnimations / ((double) realGameTime / (double) timeLeft)));
        L.debug("TimerDebug", "clockTicksStart:" + clockTicksStart);

        long countDownInterval = realGameTime / clockAnimations;
        L.debug("TimerDebug", "millis:" + timeLeft + ", countDownInterval:" + countDownInterval + ", clockTicksStart:" + clockTicksStart + ", clockAnimations:" + clockAnimations);

        countDown = new ClockTimer(timeLeft, countDownInterval, clockTicksStart, clockAnimations);
        countDown.start();
        countDownRunning = true;
    }

    /**
     * Clears countDownRunning before cancelling, so callbacks that are already queued see the flag
     * and do nothing.
     */
    private void cancelTimer() {
        countDownRunning = false;
        if (countDown != null) {
            L.debug("cancelTimer");
            countDown.cancel();
            countDown = null;
        }
    }

    /**
     * Steps through the clock frames from a start index, one per interval, and when done shows the
     * last frame and calls onTimerFinished. Both callbacks do nothing once cancelTimer has cleared
     * countDownRunning.
     */
    public class ClockTimer extends CountDownTimer {
        int animationTick = 0;
        int animationCount = 0;

        public ClockTimer(long millisInFuture, long countDownInterval, int clockTicksStart, int animationCount) {
            super(millisInFuture, countDownInterval);
            this.animationTick = clockTicksStart;
            this.animationCount = animationCount;
            ImageView clockImage = viewCache.findImageViewById(R.id.clock);
            // Frame 0 is set when the timer is built; each tick then sets the frame at
            // animationTick.
            clockImage.setImageResource(getClockRessources(0));
        }

        @Override
        public void onFinish() {
            if (countDownRunning) {
                ImageView clockImage = viewCache.findImageViewById(R.id.clock);
                clockImage.setImageResource(getClockRessources(animationCount - 1));
                L.debug("ClockTimer finish");

                onTimerFinished();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (countDownRunning) {
                // Saved on every tick so a pause or a call can resume from this point.
                SS8AnswerQuestionsActivity.countDownTimeLeft = millisUntilFinished;
                // Stops at the last frame so the index never goes past the array, however many
                // ticks arrive.
                if (animationTick >= (animationCount - 1)) {
                    animationTick = (animationCount - 1);
                }

                L.debug("millisUntilFinished:" + millisUntilFinished + ", animationTick:" + animationTick);

                ImageView clockImage = viewCache.findImageViewById(R.id.clock);
                clockImage.setImageResource(getClockRessources(animationTick));

                animationTick++;
            }
        }
    }
}
