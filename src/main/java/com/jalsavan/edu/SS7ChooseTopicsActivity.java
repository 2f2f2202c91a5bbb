/*
 * Shows a game's categories as nine picture slots and lets the player pick two, then asks the
 * server for that round's questions. Topic ids come from Cache or from an async categories
 * request, and assignTopics binds each id to a slot through a tag map and a click listener. Clicks
 * toggle a slot's picture and record picks in a Bundle as cat1 and cat2; the second pick sends the
 * choose request. onTaskCompleted tells the two replies apart by thread id, and the lifecycle
 * flags decide whether a reply is used.
 */
package com.jalsavan.edu;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.jalsavan.edu.util.Storage;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SS7ChooseTopicsActivity extends ActivityJalsaVan implements
		AsyncApiCallOnTaskCompleted {
  /* Asynchronous variables */

  private static int ASyncGetCategories = 0;
  private static int ASyncChooseCategories = 1;

  /* Members */
  private TypedArray activeCategory;
  private TypedArray inactiveCategory;
  private String gameId = "";
  private Bundle bundle = new Bundle();
  /**
   * Number of slots currently selected, from 0 to 2; it is also the suffix of the bundle key for
   * the latest pick.
   */
  private int chosenTopicsNumber = 0;
  /**
   * Picture size in pixels, set in onCreate and used by Picasso's resize in assignTopics.
   */
  private int catWidth = 0;
  private int catHeight = 0;
  /**
   * True from onPause or onStop until onResume or onStart; a reply that arrives while it is set is
   * handled like a failed one.
   */
  private boolean aSyncKilled = false;
  /**
   * Set in onDestroy: a reply that arrives later is dropped, as the screen can show nothing then.
   */
  private boolean destroyed = false;

  /* Constants */
  private static final String STATE_ACTIVE = "active";
  private static final String STATE_INACTIVE = "inactive";

  @Override
  protected void onStart() {
    super.onStart();
    aSyncKilled = false;
    GoogleAnalytics.getInstance(this).reportActivityStart(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    aSyncKilled = true;
    GoogleAnalytics.getInstance(this).reportActivityStop(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    aSyncKilled = true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    aSyncKilled = false;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Inflate main content
    aSyncKilled = false;
    setContentView(R.layout.ss7_choose_topics);
    doAfterSetContentView();

    View topLayout = findViewById(R.id.topLayout);
    Tools.fixTopLayout(topLayout, null, null, getClass().getSimpleName());

    Tools.setupGoogleAnalytics(this);

    activeCategory = getResources().obtainTypedArray(
        R.array.categories_big_active);
    inactiveCategory = getResources().obtainTypedArray(
        R.array.categories_big_inactive);

    // Category picture size in pixels
    float scale = getResources().getDisplayMetrics().density;

    // Converts 100x98 dp to pixels, rounding to nearest: density 1.5 gives 150.5 and 147.5, stored
    // as 150 and 147.
    catWidth = (int) (100 * scale + 0.5F);
    catHeight = (int) (98 * scale + 0.5F);

    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    // The intent must carry gameId; later code parses it with Integer.parseInt.
    gameId = extras.getString("gameId");

    // we set the game as running
    LocalStorage.setGameRunning(true);

    // We dismiss all notifications
    PushBroadcastReceiver receiver = new PushBroadcastReceiver();
    receiver.dismissAllNotifications(this);

    // Load categories or send the request to server
    JSONArray topics = Cache.getTopics(Integer.parseInt(gameId));
    if ((topics != null) && (topics.length() > 0)) {
      L.debug(topics.toString());
      try {
        this.assignTopics(topics);
      } catch (JSONException e) {
        new AsyncApiCall(ASyncGetCategories, this, true)
            .execute(WebApi.getCategoriesASync(gameId));
      }
    }

    else {
      new AsyncApiCall(ASyncGetCategories, this, true)
          .execute(WebApi.getCategoriesASync(gameId));
    }
  }

  /**
   * Left empty, so the back key does nothing on this screen.
   */
  @Override
  public void onBackPressed() {

  }

  /**
   * Maps slot number 1 to 9 to its view id; topic at array position i goes into slot i + 1.
   */
  private SparseIntArray getButtons() {
    SparseIntArray buttons = new SparseIntArray();
    buttons.put(1, R.id.category_1);
    buttons.put(2, R.id.category_2);
    buttons.put(3, R.id.category_3);
    buttons.put(4, R.id.category_4);
    buttons.put(5, R.id.category_5);
    buttons.put(6, R.id.category_6);
    buttons.put(7, R.id.category_7);
    buttons.put(8, R.id.category_8);
    buttons.put(9, R.id.category_9);
    return buttons;
  }

  /**
   * Ids below 99 index the typed array at id minus one, e.g. category 3 reads index 2; 99 and
   * above get one fixed drawable.
   */
  private int returnActiveCategoryPic(final int categoryId) {
    int returnRes = R.drawable.ss99_category_id_99_med_activated;

    if (categoryId < 99)
      returnRes = activeCategory.getResourceId(categoryId - 1, 0);

    return returnRes;
  }

  private int returnInactiveCategoryPic(final int categoryId) {
    int returnRes = R.drawable.ss99_category_id_99_med;

    if (categoryId < 99)
      returnRes = inactiveCategory.getResourceId(categoryId - 1, 0);

    return returnRes;
  }

  /**
   * Loops over slots 1 to 9 and makes each unclickable.
   */
  private void disableClickOfButtons() {
    L.debug("JalsaVan", "disableClickOfButtons");
    SparseIntArray buttons = getButtons();
    for (int y = 1; y < 10; y++) {
      ImageView iv = (ImageView) findViewById(buttons.get(y));
      iv.setClickable(false);
    }
  }

  /**
   * Throws JSONException if an entry is not an int; callers then fall back to the server or the
   * games screen.
   */
  private void assignTopics(JSONArray JSONtopics) throws JSONException {

    final SparseIntArray buttons = getButtons();

    // START gameTopicsIntro sound
    Sounds.introCategories();

    for (int i = 0; i < JSONtopics.length(); i++) {
      final int y = i + 1;
      final int topic = JSONtopics.getInt(i);

      // HashMap to hold data
      final Map<String, String> tags = new HashMap<String, String>();
      // The tag carries slot, topic and state as strings; onClick reads them back from the clicked
      // view instead of the loop variables.
      tags.put("id", String.valueOf(y));
      tags.put("topic", String.valueOf(topic));
      tags.put("state", STATE_INACTIVE);

      // Set up the Image Views and add some listeners
      ImageView iv = (ImageView) findViewById(buttons.get(y));
      iv.setTag(tags);
      iv.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {

          // chosen topics
          if (chosenTopicsNumber != 2) {

            // START topic button sound
            Sounds.buttonClick();

            Map<String, String> tag = (Map<String, String>) v.getTag();
            final ImageView iv = (ImageView) findViewById(buttons.get(Integer
                .parseInt(tag.get("id"))));

            Tools tools = new Tools();
            int topic = Integer.parseInt(tag.get("topic"));

            // user selecting an item
            if (tag.get("state") == STATE_INACTIVE) {

              // Selecting: built-in topics use the active drawable; others load the
              // "<topic>_activated" file, and if it is missing the picture stays as it was.
              if (topic < 99) {
                iv.setImageResource(returnActiveCategoryPic(topic));
              } else {
                // get the image from file
                File file = Storage
                    .retrieveCategoryPicFromExternalStorage(String
                        .valueOf(topic) + "_activated");
                if (file.exists()) {
                  Bitmap myBitmap = BitmapFactory.decodeFile(file
                      .getAbsolutePath());
                  iv.setImageBitmap(myBitmap);
                }
              }
              tag.put("state", STATE_ACTIVE);
              // Incremented before the put, so the first pick is stored as cat1 and the second as
              // cat2.
              chosenTopicsNumber++;
              bundle.putInt("cat" + String.valueOf(chosenTopicsNumber),
                  Integer.parseInt(tag.get("topic")));
            } else {
              if (topic < 99) {
                iv.setImageResource(returnInactiveCategoryPic(topic));
              } else {
                // we are setting the correct category picture
                File file = Storage
                    .retrieveCategoryPicFromExternalStorage(String
                        .valueOf(topic));
                if (file.exists()) {
                  Bitmap myBitmap = BitmapFactory.decodeFile(file
                      .getAbsolutePath());
                  iv.setImageBitmap(myBitmap);
                }
              }
              tag.put("state", STATE_INACTIVE);
              // Removes the key for the current count before decrementing; a deselect only happens
              // with one pick held, so it clears cat1 and the count drops to 0.
              bundle.remove("cat" + String.valueOf(chosenTopicsNumber));
              chosenTopicsNumber--;
            }

            // Save state of selected items
            iv.setTag(tag);

            // if two items are selected load the next page
            if (chosenTopicsNumber == 2) {

              // Both keys are set here, since reaching 2 needs two increments, each followed by a
              // put.
              int cat1 = bundle.getInt("cat1");
              int cat2 = bundle.getInt("cat2");

              /* Calling the web service here */
              String progress = getString(R.string.progress_get_questions);
              new AsyncApiCall(ASyncChooseCategories, SS7ChooseTopicsActivity.this, true,
                  progress).execute(WebApi.chooseCategories(gameId, cat1, cat2));
            }
          }
        }
      });

      // Insert the right picture

      Tools tools = new Tools();
      // Initial inactive picture, resized to catWidth by catHeight; topics of 99 and above load
      // the stored file named by the topic id.
      if (topic < 99) {
        int categoryPic = returnInactiveCategoryPic(topic);
        Picasso.with(this).load(categoryPic).resize(catWidth, catHeight)
            .into(iv);
      } else {
        Picasso
            .with(this)
            .load(Storage.retrieveCategoryPicFromExternalStorage(String
                .valueOf(topic))).resize(catWidth, catHeight).into(iv);
      }
    }

  }

  // removes all the images from the memory
  @Override
  public void onDestroy() {
    // Flags are set first so a reply that arrives during or after teardown is not used.
    aSyncKilled = true;
    destroyed = true;
    activeCategory.recycle();
    inactiveCategory.recycle();
    Tools.unbindDrawables(findViewById(R.id.ss7_root));
    System.gc();
    super.onDestroy();
  }

  @Override
  public void onTaskCompleted(int thread, String result) {

    // Null when the result is not valid JSON for the app.
    JSONObject jsonResult = WebInterface.validateJSON(getApplicationContext(),
        result);

    // A null result and a reply while the screen is paused or stopped lead to the no-internet
    // branch, whose retry leaves for the new-game screen; a reply after onDestroy is dropped.
    if ((null != jsonResult) && !aSyncKilled) {

      if (thread == ASyncGetCategories) {

        // The categories reply is cached under the game id, then shown; a missing array or a bad
        // entry returns to the games screen.
        JSONArray topics = jsonResult.optJSONArray("categoryIds");

        if (topics != null) {

          Cache.topics(Integer.parseInt(gameId), topics);
          try {
            assignTopics(topics);
          } catch (JSONException e) {
            Tools.startGamesActivity(this);
          }

        }

        else {
          Tools.startGamesActivity(this);
        }

      }

      // Choose categories action
      else if (thread == ASyncChooseCategories) {

        // Kill Time
        LocalStorage.killTime("prefs_games_TimeMillis");

        // Missing fields get defaults; a missing round (-1) sends the player to the game screen.
        int showAd = jsonResult.optInt("showAd", 0);
        String adid = jsonResult.optString("adid", "");
        int round = jsonResult.optInt("round", -1);
        String opponentUsername = jsonResult.optString("opponentUsername", "");
        String avatarIdOpponent = jsonResult.optString("avatarIdOpponent", "");
        JSONObject questions = jsonResult.optJSONObject("questions");

        // Remove preferences
        LocalStorage.removeKey("prefs_topics" + gameId);

        // Only rounds 1 to 4 with a questions object open the answer screen; for example round 5
        // or absent questions open the game screen.
        if ((round > 0) && (round < 5) && (null != questions)) {
          L.debug("JalsaVan", "Start SS8 startAnswerQuestionsActivity");
          Tools.startAnswerQuestionsActivity(this, gameId,
              String.valueOf(round), opponentUsername, questions.toString(),
              avatarIdOpponent, adid);
        } else {
          Tools.startGameActivity(this, gameId, false);
        }

      }
    }

    else if (!destroyed) {
      new NoInternetDialog(this) {
        @Override
        public void run() {
          Tools.startNewGameActivity(SS7ChooseTopicsActivity.this);
        }
      };
    }
  }

  /**
   * The Bundle variant has an empty body; both requests here report through the two-argument
   * method.
   */
  @Override
  public void onTaskCompleted(int thread, Bundle vars, String result) {

  }
}
