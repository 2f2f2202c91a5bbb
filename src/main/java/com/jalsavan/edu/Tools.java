/*
 * Shared static helpers for the app's screens. Most methods take the calling Activity, build an
 * Intent with string or flag extras, start the target screen, set a slide transition and finish
 * the caller, so the back stack holds one screen at a time. Other helpers set up the top bar and
 * social buttons from a screen-name string, present share dialogs through the Facebook SDK, size
 * list views and scale images, show stacked custom toasts, and draw category names onto pictures.
 * Login state lives in LocalStorage, which both logout paths clear after unsubscribing from push;
 * list heights are also cached there, keyed by screen name and item count.
 */
package com.jalsavan.edu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.jalsavan.edu.dbutil.DB_Questions;
import com.jalsavan.edu.util.CustomAlertDialog;
import com.jalsavan.edu.util.Storage;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Almost every member is static; only scalePic, scalePic2 and convertToPx are instance methods, so
 * those three need a Tools object.
 */
public class Tools {
	/**
	 * Public action values for callers outside this class that must tell a new player from an
	 * existing account.
	 */
	final public static String ACTION_NEW_PLAYER = "new_player";
	final public static String ACTION_EXISTING_ACCOUNT = "existing_player";
	// signIn types	
    public static String USER_EMAIL = "email";
    /**
     * Sent as the "type" extra by startUsernameActivityForFb to mark a sign-up that came through
     * Facebook.
     */
    public static String USER_FB = "fb";
    
	// description of user in ss15. Also used for the avatar pics
	public static String AVATAR_MALE = "male";
	public static String AVATAR_FEMALE = "female";
	
	/**
	 * Page opened in a browser or app by the like button in fixSocialLayout.
	 */
	private static String FB_LIKE_PAGE = "https://www.facebook.com/ExampleQuizGame";
	// facebook app id
	private static String FB_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Link shared by both the native and the web branch of presentFbShareDialog.
	 */
	private static String FB_SHARE_PAGE = "http://share.example/?f=a-fb-s/"; 
	
	/**
	 * Profile opened by the follow button in fixSocialLayout.
	 */
	private static String TWITTER_FOLLOW = "https://twitter.com/ExampleQuizGame";
	/**
	 * Base URL of the tweet composer; the text parameter named below is appended to it with the
	 * prefilled message.
	 */
	private static String TWITTER_TWEET_URL = "https://twitter.com/intent/tweet";
	private static String TWITTER_TWEET_TEXT_PARAMETER = "text";
	private static String TWITTER_TWEET_URL_PARAMETER = "url";
	private static String TWITTER_TWEET_URL_PARAMETER_VALUE = "http://share.example/?f=t13";	
	
	
	/**
	 * Builds, but doesn't start, a glow that fades button1's image and then hands control back to
	 * it; the listener gives both buttons their click and visibility state at start, on each
	 * repeat and at the end.
	 */
	public static Animation getButtonGlowAnimation(final ImageView button1, final ImageView button2){
		// Button GLOW animation
		Animation buttonAnim = new AlphaAnimation(1.0f,.5f);
		buttonAnim.setDuration(1000);
		buttonAnim.setInterpolator(new LinearInterpolator());
		// The first run plus 14 repeats give 15 one-second passes, and REVERSE makes them
		// alternate between fading to half opacity and back, about 15 seconds in all.
		buttonAnim.setRepeatCount(14);
		buttonAnim.setRepeatMode(Animation.REVERSE);
		buttonAnim.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
				// Both buttons accept clicks as soon as the glow begins, not only after it ends.
				button1.setClickable(true);
				button2.setClickable(true);
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
				// On each repeat button1 is shown again and any pressed state on button2 is
				// cleared.
				button1.setVisibility(View.VISIBLE);
				button2.setPressed(false);
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				// At the end button2 drops its bitmap and leaves the layout, and only button1
				// stays visible and clickable.
				button2.setImageBitmap(null);
				
				button2.setVisibility(View.GONE);
				button2.setClickable(false);
				button1.setVisibility(View.VISIBLE);
				button1.setClickable(true);
			}
		});
		return buttonAnim;
	}	
	
	/**
	 * Replaces every backslash-quote pair with a plain quote, e.g. "it\'s" becomes "it's"; other
	 * backslashes stay, and null input throws.
	 */
	public static String removeSlash(String inString) {
		return inString.replace("\\'", "'");
	}
		
	/**
	 * Sets the name on the view and returns the same view. Names over 12 characters are cut to
	 * their first 12 plus "..." and shown at 16sp; e.g. a 16-character name keeps 12 and gets
	 * three dots, while shorter names keep the layout's text size.
	 */
	public static TextView fixUsernameForTextView(TextView tv, String username){
		// handle too long username problem
		int textSize = 16;
		tv.setText(username);
		// remove shadow
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			tv.setShadowLayer(0f, 1f, 1f, R.color.black);
		}
		if(username.length()>12){
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			tv.setText(username.substring(0,12)+"...");
		}
		
		return tv;
	}
	
	/**
	 * Turns the Facebook user map into extras for the username screen, then replaces the caller
	 * with that screen. The map must contain String values for the keys cast below.
	 */
	public static void startUsernameActivityForFb(Activity act, Map<String, Object> fBuser, String fBuserAccessToken){
		Intent intent = new Intent(act.getApplicationContext(), SS2UsernameActivity.class);
		
		String ageRangeMin = ""; 
		String ageRangeMax = "";
		 // The age_range value is read through its string form as JSON; e.g. {"min":21} gives min
		 // "21" and max "", and malformed JSON leaves both empty.
		 if(fBuser.containsKey("age_range")){
			 String ageRange = fBuser.get("age_range").toString();
			 L.debug("ageRange:"+ageRange);
			JSONObject json;
			try {
				json = new JSONObject(ageRange);
				ageRangeMin = json.optString("min", "");
				ageRangeMax = json.optString("max", "");
				L.debug("ageRange:"+ageRangeMin+" "+ageRangeMax);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		 }
		
		intent.putExtra("type", USER_FB);
		// A missing key puts a null extra, while a non-String value throws ClassCastException.
		intent.putExtra("username", (String) fBuser.get("username"));
		intent.putExtra("gender", (String) fBuser.get("gender"));
		intent.putExtra("email", (String) fBuser.get("email"));
		intent.putExtra("fbname", (String) fBuser.get("name"));
		// Facebook sign-ups carry an empty password.
		intent.putExtra("password", "");
		intent.putExtra("fbid", (String) fBuser.get("id"));
		intent.putExtra("fullname", (String) fBuser.get("name"));
		// String.valueOf accepts a numeric timezone; a missing key yields the text "null".
		intent.putExtra("timezone", String.valueOf(fBuser.get("timezone")));
		intent.putExtra("locale", (String) fBuser.get("locale"));
		intent.putExtra("ageRangeMin", ageRangeMin);
		intent.putExtra("ageRangeMax", ageRangeMax);
		intent.putExtra("fBuserAccessToken", fBuserAccessToken);
				
		// Start, transition, then finish, so the caller leaves the back stack and the new screen
		// slides in from the right over a fade.
		act.startActivity(intent);
		act.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
		act.finish();
	}

	/**
	 * Same start, transition and finish pattern as the other start methods, with no extras.
	 */
	public static void startNewGameActivity(Activity act){
		Intent intent = new Intent(act.getApplicationContext(), SS4NewGameActivity.class);
		act.startActivity(intent);
		act.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
		act.finish();
	}
	
	public static void startNewChatPartnersActivity(Activity act){
		Intent intent = new Intent(act.getApplicationContext(), SS15ChatPartnerActivity.class);
		act.startActivity(intent);
		act.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
		act.finish();			
	}

	/**
	 * The go-back methods start a fresh instance of the earlier screen but slide it in from the
	 * left, so it looks like backward navigation.
	 */
	public static void goBackNewChatPartnersActivity(Activity act){
		Intent intent = new Intent(act.getApplicationContext(), SS15ChatPartnerActivity.class);
		act.startActivity(intent);
		act.overridePendingTransition(R.anim.slide_in_left, R.anim.fadeout2);
		act.finish();					
	}

	/**
	 * Here finish() comes before the transition call; the transition still applies because it
	 * directly follows the start and finish calls.
	 */
	public static void goBackNewGameActivity(Activity act){
		Intent intent = new Intent(act.getApplicationContext(), SS4NewGameActivity.class);
		act.startActivity(intent);
		act.finish();
		act.overridePendingTransition(R.anim.slide_in_left, R.anim.fadeout2);
	}
	
	public static void startSettingsActivity(Activity act){
		Intent intent = new Intent(act.getApplicationContext(), SS10SettingsActivity.class);
		act.startActivity(intent);
		act.finish();
		act.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
	}
	
	public static void startStatisticsActivity(Activity act){
		Intent intent = new Intent(act.getApplicationContext(), SS11StatisticActivity.class);
		act.startActivity(intent);
		act.finish();
		act.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
	}	

	public static void goBackStatisticsActivity(Activity act){
		Intent intent = new Intent(act.getApplicationContext(), SS11StatisticActivity.class);
		act.startActivity(intent);
		act.finish();
		act.overridePendingTransition(R.anim.slide_in_left, R.anim.fadeout2);
	}	

	/**
	 * The reload flag is passed through unchanged for the game screen to read.
	 */
	public static void startGameActivity(Activity act, String gameId, boolean reload){
		Intent intent = new Intent(act.getApplicationContext(), SS6RunningGameActivity.class);
		intent.putExtra("gameId", gameId);
		intent.putExtra("reload", reload);
		act.startActivity(intent);
		act.finish();
		act.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
	}

    public static void startFacebookFriendsActivity(Activity act){
		Intent intent = new Intent(act.getApplicationContext(), SS5FacebookFriendsActivity.class);
		act.startActivity(intent);
		act.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
		act.finish();    	
    }

	/**
	 * returnTo and returnToProfile are carried forward for the chat screen to read when it routes
	 * back.
	 */
	public static void startChatActivity(Activity act, String opponentUsername, String gameId, String returnTo, String returnToProfile, String gender){
		Intent intent = new Intent(act.getApplicationContext(), SS9ChatActivity.class);
		intent.putExtra("opponentUsername", opponentUsername);
		intent.putExtra("gender", gender);
		intent.putExtra("gameId", gameId);
		intent.putExtra("returnTo", returnTo);
		intent.putExtra("returnToProfile", returnToProfile);
		act.startActivity(intent);
		act.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
		act.finish();
	}

	public static void startProfileActivity(Activity act, String username, String gameId){
		Intent intent = new Intent(act.getApplicationContext(), SS16ProfilesActivity.class);
		intent.putExtra("username", username);
		intent.putExtra("gameId", gameId);
		act.startActivity(intent);
		act.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
		act.finish();
	}
	
	/**
	 * The profile name to return to is stored under the key "returnTo", not "returnToProfile".
	 */
	public static void goBackProfileActivity(Activity act, String username, String gameId, String returnToProfile){
		Intent intent = new Intent(act.getApplicationContext(), SS16ProfilesActivity.class);
		intent.putExtra("username", username);
		intent.putExtra("gameId", gameId);
		intent.putExtra("returnTo", returnToProfile);
		act.startActivity(intent);
		act.overridePendingTransition(R.anim.slide_in_left, R.anim.fadeout2);
		act.finish();		
	}
	
	public static void goBackGameActivity(Activity act, String gameId){
		Intent intent = new Intent(act.getApplicationContext(), SS6RunningGameActivity.class);
		intent.putExtra("gameId", gameId);
		act.startActivity(intent);
		act.finish();		
		act.overridePendingTransition(R.anim.slide_in_left, R.anim.fadeout2);
	}
	
	/**
	 * returnTo names the screen the purchase screen should return to; displayNoProAlert passes its
	 * classFrom value here.
	 */
	public static void startIABActivity(Activity act, String returnTo){
		Intent intent = new Intent(act.getApplicationContext(), SS12InAppActivity.class);
		intent.putExtra("returnTo", returnTo);
		act.startActivity(intent);
		act.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
		act.finish();		
	}

	/**
	 * Unlike the other start methods, this doesn't finish the caller, so the purchase screen sits
	 * on top of it with the int extra ad=1, and goBackCloseAd later finishes it to uncover the
	 * caller.
	 */
	public static void startIABActivityAsAd(Activity act){
		Intent intent = new Intent(act.getApplicationContext(), SS12InAppActivity.class);
		intent.putExtra("ad", 1);
		act.startActivity(intent);
		act.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
	}		

	/**
	 * Finishes only the current screen and starts nothing, so whatever lies beneath it in the back
	 * stack reappears from the left.
	 */
	public static void goBackCloseAd(Activity act){
		act.overridePendingTransition(R.anim.slide_in_left, R.anim.fadeout2);
		act.finish();		
	}	

	public static void goBackSettings(Activity act){
		Intent intent = new Intent(act.getApplicationContext(), SS10SettingsActivity.class);
		act.startActivity(intent);
		act.overridePendingTransition(R.anim.slide_in_left, R.anim.fadeout2);
		act.finish();		
	}	

	public static void startGamesActivity(Activity act){
		Intent intent = new Intent(act.getApplicationContext(), SS3GamesUpdatedActivity.class);
		act.startActivity(intent);
		act.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
		act.finish();
	}

	public static void goBackGamesActivity(Activity act){
		Intent intent = new Intent(act.getApplicationContext(), SS3GamesUpdatedActivity.class);
		act.startActivity(intent);
		act.overridePendingTransition(R.anim.slide_in_left, R.anim.fadeout2);
		act.finish();
	}
	
	/**
	 * Flattens the question record into extras; user1 goes out as the player's answer and user2 as
	 * the opponent's.
	 */
	public static void startShowQuestionActivity(Activity act, DB_Questions question, String opponentUsername){
		Intent intent = new Intent(act.getApplicationContext(), SS13ShowQuestionResultActivity.class);
		intent.putExtra("opponentUsername", opponentUsername);
		intent.putExtra("gameId", question.getGameId());
		intent.putExtra("question", question.getQuestion());
		intent.putExtra("a1", question.getAnswer1());
		intent.putExtra("a2", question.getAnswer2());
		intent.putExtra("a3", question.getAnswer3());
		intent.putExtra("a4", question.getAnswer4());
		intent.putExtra("c", question.getCategory());
		intent.putExtra("qid", question.getQuestionId());
		intent.putExtra("correctAnswer", question.getCorrectAnswer());
		intent.putExtra("userAnswer", question.getUser1());
		intent.putExtra("opponentAnswer", question.getUser2());
		act.startActivity(intent);
		act.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
		act.finish();
	}
	
	public static void startTopicActivity(Activity act, String gameId, String topics){
		Intent intent = new Intent(act.getApplicationContext(), SS7ChooseTopicsActivity.class);
		intent.putExtra("gameId", gameId);
		intent.putExtra("topics", topics);
		act.startActivity(intent);
		act.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
		act.finish();		
	}
	
	/**
	 * Runs the same three logout steps as logout(), then opens the main screen with the default
	 * transition and finishes the caller.
	 */
	public static void showAccountActivityAndLogout(Activity act) {
		Parse.unsubscribeToPush();
		LocalStorage.clear();
		LocalStorage.callFacebookLogout(act.getApplicationContext());
		
		Intent i = new Intent(act.getApplicationContext(), MainActivity.class);
		act.startActivity(i);
		act.finish();
	}

	/**
	 * All round data, including the questions, is passed as strings for the answer screen to
	 * parse.
	 */
	public static void startAnswerQuestionsActivity(Activity act, String gameId, String round, String opponentUsername, String questions, String avatarIdOpponent, String adid){
		Intent intent = new Intent(act.getApplicationContext(), SS8AnswerQuestionsActivity.class);
		intent.putExtra("gameId", gameId);
		intent.putExtra("round", round);
		intent.putExtra("opponentUsername", opponentUsername);
		intent.putExtra("avatarIdOpponent", avatarIdOpponent); 	
		intent.putExtra("questions", questions);
		intent.putExtra("adid", adid);
		act.startActivity(intent);
		act.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
		act.finish();
	}
	
	
	public static void startOwnQuestionActivity(Activity act){
		Intent intent = new Intent(act.getApplicationContext(), SS14SuggestQuestionsActivity.class);
		act.startActivity(intent);
		act.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
		act.finish();
	}
	
	/**
	 * The application object must be an App, or the cast throws. Auto activity tracking is turned
	 * on both for the app tracker and on the analytics singleton.
	 */
	public static void setupGoogleAnalytics(Activity act) {
		App application = (App) act.getApplication();
		// enable auto activity reports
		application.getTracker(App.TrackerName.APP_TRACKER).enableAutoActivityTracking(true);
		
		GoogleAnalytics.getInstance(act).enableAutoActivityReports(application);
	}
	
	/**
	 * Returns the list's content height and sizes the view to it. The height is cached per screen
	 * name and item count, so the second time a screen shows the same number of rows it skips
	 * measuring. A null adapter returns 0 without touching the view.
	 */
	public static int getListViewSizeWithCaching(ListView myListView, String activity) {
	    int totalHeight = 0;
	    ListAdapter myListAdapter = myListView.getAdapter();
	    if (myListAdapter == null)
	        return totalHeight;

	    // UPDATE CACHE
	    int cachedListSize = LocalStorage.getListViewSize(activity, myListAdapter.getCount());
	    // A cached 0 means nothing has been stored yet, so the list is measured and the result
	    // saved; a list that really measures 0 is measured again on every call.
	    if(cachedListSize == 0){
	        totalHeight = getListViewSize(myListView);
	        LocalStorage.setListViewSize(activity, myListAdapter.getCount(), totalHeight);
	    }
	    else{
	        // The cached figure leaves out dividers, so setListViewSize adds them just as it does
	        // after a fresh measurement.
	        totalHeight = cachedListSize;
	        setListViewSize(myListView, totalHeight);
	    }
	    return totalHeight;
	}

	// Measures every list item and sizes the list view to show all of them.
	public static int getListViewSize(ListView myListView) {
	    int totalHeight = 0;
	    ListAdapter myListAdapter = myListView.getAdapter();
	    if (myListAdapter == null)
	        return totalHeight;

	    for (int i = 0; i < myListAdapter.getCount(); i++) {
	        // Each row view is built fresh from the adapter without reuse, so every call inflates
	        // all rows.
	        View listItem = myListAdapter.getView(i, null, myListView);
	        // The detached row gets layout params before it is measured; measure(0, 0) passes
	        // UNSPECIFIED for both dimensions, so each row reports its natural height.
	        listItem.setLayoutParams(new LayoutParams(0, 0));
	        listItem.measure(0, 0);
	        totalHeight += listItem.getMeasuredHeight();
	    }
	    // E.g. three rows of 50px return 150, and the view is set to 150 plus its dividers.
	    setListViewSize(myListView, totalHeight);
	    return totalHeight;
	}
	
	/**
	 * Height is the content total plus one divider between each pair of rows; e.g. 150px of rows,
	 * three rows and 2px dividers give 150 + 2*2 = 154.
	 */
	public static void setListViewSize(ListView myListView, int totalHeight){
	    ListAdapter myListAdapter = myListView.getAdapter();
	    ViewGroup.LayoutParams params = myListView.getLayoutParams();
	    params.height = totalHeight
	        + (myListView.getDividerHeight() * (myListAdapter.getCount() - 1));
	    myListView.setLayoutParams(params);
	}
	
	/**
	 * Detaches drawable callbacks and child views to avoid memory leaks.
	 * @param view
	 */
	public static void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
	    }
	    // AdapterView is skipped because its removeAllViews throws UnsupportedOperationException;
	    // its children are left as they are.
	    if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	    view.setBackgroundResource(0);
	}
	
	/**
	 * resize image for better performance
	 */
	public void scalePic(Context ctx, int resource, ImageView destination) {

	    // Get the dimensions of the View
	    int targetW = destination.getWidth();
	    int targetH = destination.getHeight();
	    
	    L.debug("targetW:"+targetW+" targetH:"+targetH);

	    // Get the dimensions of the bitmap
	    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	    // A bounds-only decode fills outWidth and outHeight without allocating pixels.
	    bmOptions.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(ctx.getResources(), resource, bmOptions);
	    int photoW = bmOptions.outWidth;
	    int photoH = bmOptions.outHeight;
	    L.debug("photoW:"+photoW+" photoH:"+photoH);
	    
	    // Determine how much to scale down the image
	    if(targetH == 0 || targetW == 0) {
	        float aspect = (float) photoW / photoH;
	        if(targetH == 0) {
	            targetH = Math.round(targetW / aspect);
	        } else {
	            targetW = Math.round(targetH * aspect);
	        }
	    }
	    // Integer division keeps the smaller ratio; for 400x200 into 100x50 that is min(4, 4) = 4.
	    // An image smaller than the view gives 0, which the decoder treats as 1, and the decoder
	    // rounds other values down to a power of two.
	    int scaleFactor = (targetW == 0 || targetH == 0) ? 1 : Math.min(photoW / targetW, photoH / targetH);
	    
	    // Decode the image file into a Bitmap sized to fill the view
	    bmOptions.inJustDecodeBounds = false;
	    bmOptions.inSampleSize = scaleFactor;
	    // Purgeable pixel memory may be reclaimed by the system on older platforms; newer ones
	    // ignore the flag.
	    bmOptions.inPurgeable = true;

	    Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), resource, bmOptions);	    		
	    destination.setImageBitmap(bitmap);
	}
	
	/**
	 * Adding 0.5 before truncation rounds to the nearest pixel; e.g. 11dp at density 1.5 gives
	 * 16.5 + 0.5 = 17px.
	 */
	public int convertToPx(Context ctx, int dp) {
	    // Convert the dps to pixels, based on density scale
		float scale = ctx.getResources().getDisplayMetrics().density;
	    return (int) (dp*scale + 0.5f);
	}

	@SuppressWarnings("deprecation")
	public static float returnDensity(Context ctx){
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		
		return metrics.density;
	}
	
	/**
	 * Returns three quarters of the display width in pixels, e.g. 720 gives 540.
	 */
	public static int returnMaxWithForChat(Context ctx){
		final WindowManager wm = (WindowManager)
		ctx.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		Point size = new Point();
		int width;
		try {
		    display.getSize(size);
		    width = size.x;
		} catch (NoSuchMethodError ignore) {
		    width = display.getWidth();
		}
		
		return Math.round(width*0.75f);
	}

	/**
	 * Height of the default display in pixels as reported by its metrics, returned as a float.
	 */
	public static float getScreenHeight(Context ctx)
	{
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.
			WINDOW_SERVICE);
		DisplayMetrics displaymetrics = new DisplayMetrics();
	wm.getDefaultDisplay().getMetrics(displaymetrics);
	return displaymetrics.heightPixels;
	}
	
	/**
	 * Sets up the logo and the left/right buttons of the top bar for the given activity.
	 */
	public static void fixTopLayout(View v, OnClickListener leftButtonListener, OnClickListener rightButtonListener, String nameOfActivity){
		ImageView logo = (ImageView) v.findViewById(R.id.logo);
		// Tournament mode above 1 or the competition screen wins over the pro logo; otherwise only
		// pro users get a different logo. requestLayout is needed because the height is changed
		// directly on the existing params.
		if(LocalStorage.getTournamentMode() > 1 || nameOfActivity.equals(ActivityLoader.ss18)){
			logo.setImageResource(R.drawable.logo_jalsavan_whatsup_v2);
			logo.getLayoutParams().height = v.getResources().getDimensionPixelSize(R.dimen.small_logo2);
			logo.requestLayout();
		}
		else if(LocalStorage.getIsProUser() == 1){
			logo.setImageResource(R.drawable.ss99_logo_small_pro);
			logo.getLayoutParams().height = v.getResources().getDimensionPixelSize(R.dimen.small_logo);
			logo.requestLayout();
		}
		
		RelativeLayout rightButtonLayout = (RelativeLayout) v.findViewById(R.id.buttonRightLayout);
		ImageView leftButton = (ImageView) v.findViewById(R.id.buttonLeft);
		ImageView rightButton = (ImageView) rightButtonLayout.findViewById(R.id.buttonRight);

		if(leftButtonListener != null)
			leftButton.setOnClickListener(leftButtonListener);
		if(rightButtonListener != null)
			rightButton.setOnClickListener(rightButtonListener);
				
		L.debug("nameOfActivity:"+nameOfActivity);
		// These screens show a back arrow on the left. Variants such as SS9ChatActivityDelete or
		// SS12InAppActivityAd are not in this list, so their left button keeps whatever it already
		// showed.
		if(nameOfActivity.equals("SS4NewGameActivity") ||
			nameOfActivity.equals("SS5FacebookFriendsActivity") ||
			nameOfActivity.equals("SS6RunningGameActivity") ||
			nameOfActivity.equals("SS6RunningGameActivityNoChat") ||
			nameOfActivity.equals("SS9ChatActivity") ||
			nameOfActivity.equals("SS10SettingsActivity") ||
			nameOfActivity.equals("SS11StatisticActivity") ||
			nameOfActivity.equals("SS12InAppActivity") ||
			nameOfActivity.equals("SS13ShowQuestionResultActivity") ||
			nameOfActivity.equals("SS14SuggestQuestionsActivity") ||
			nameOfActivity.equals("SS15ChatPartnerActivity") ||
			nameOfActivity.equals("SS16ProfilesActivity") ||
			nameOfActivity.equals("SS16ProfilesActivityNoChat") ||
			nameOfActivity.equals("SS16ProfilesActivityChat") ||
			nameOfActivity.equals("SS18CompetitionActivity")){
			leftButton.setImageResource(R.drawable.ss99_button_back_state);
			leftButton.setVisibility(View.VISIBLE);
		}

		// activity 3
		if(nameOfActivity.equals("SS3GamesUpdatedActivity")){
			leftButton.setImageResource(R.drawable.ss3_button_settings_state);
			rightButton.setImageResource(R.drawable.ss3_button_statistics_state);
				
			leftButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);
		}
		
		// activity 6
		if(nameOfActivity.equals("SS6RunningGameActivity")){
			rightButton.setImageResource(R.drawable.ss6_button_chat_state);
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setClickable(true);
		}
		else if(nameOfActivity.equals("SS6RunningGameActivityNoChat")){
			rightButton.setImageResource(R.drawable.ss6_button_chat_pushed);
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setClickable(false);
		}
		// activity 9
		if(nameOfActivity.equals("SS9ChatActivity")){
			rightButton.setImageResource(R.drawable.ss9_button_recyclebin_pushed);
			rightButton.setClickable(false);
			rightButton.setVisibility(View.VISIBLE);
		}
		// activity 9
		if(nameOfActivity.equals("SS9ChatActivityDelete")){
			rightButton.setImageResource(R.drawable.ss9_button_recyclebin_state);
			rightButton.setClickable(true);
			rightButton.setVisibility(View.VISIBLE);
		}		
		// activity 10
		if(nameOfActivity.equals("SS10SettingsActivity")){
			L.debug("fixTopLayout");
			if(rightButtonListener != null){
				L.debug("rightButton != null");
				rightButton.setImageResource(R.drawable.ss10_button_profile_state);
				rightButton.setClickable(true);
				rightButton.setVisibility(View.VISIBLE);
			}else{
				L.debug("rightButton == null");
				rightButton.setVisibility(View.GONE);
			}
		}
		// activity 11
		if(nameOfActivity.equals("SS11StatisticActivity")){
			rightButton.setImageResource(R.drawable.ss11_button_challenges_state);
			rightButton.setVisibility(View.VISIBLE);
		}
		else if(nameOfActivity.equals("SS11StatisticActivityNoChallenges")){
			rightButton.setVisibility(View.GONE);
		}		
		// activity 12 showAd
		if(nameOfActivity.equals("SS12InAppActivityAd")){
			rightButton.setImageResource(R.drawable.ss12_button_cancel);
			rightButton.setVisibility(View.VISIBLE);
		}

		// activity 16
		if(nameOfActivity.equals("SS16ProfilesActivityChat")){
			rightButton.setImageResource(R.drawable.ss6_button_chat_state);
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setClickable(true);			
		}
		else if(nameOfActivity.equals("SS16ProfilesActivityNoChat")){
			rightButton.setImageResource(R.drawable.ss6_button_chat_pushed);
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setClickable(false);
		}			
		
	}
	
	/**
	 * Shows the notification badge on the right button of the top bar.
	 */
	public static void fixTopLayoutNotifications(View v, int drawable){
		RelativeLayout rightButtonLayout = (RelativeLayout) v.findViewById(R.id.buttonRightLayout);
		ImageView notification = (ImageView) rightButtonLayout.findViewById(R.id.notification);
		
		notification.setImageResource(drawable);
		notification.setVisibility(View.VISIBLE);
	}

	/**
	 * Wires the four social buttons. Each plays the click sound first; like, tweet and follow open
	 * a VIEW intent, while share goes through Facebook login when needed. The activity and
	 * uiHelper are captured by the listeners and used at click time.
	 */
	public static void fixSocialLayout(View v, final UiLifecycleHelper uiHelper, final Activity act){
		ImageView fbLike = (ImageView) v.findViewById(R.id.socialFbLike);			    
		fbLike.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();


				Uri uri = Uri.parse(Tools.FB_LIKE_PAGE).buildUpon().build();
				act.startActivity(new Intent(Intent.ACTION_VIEW, uri));
				
			}
		});
		
		ImageView fbShare = (ImageView) v.findViewById(R.id.socialFbShare);			    
		fbShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();
				
				Session session = ParseFacebookUtils.getSession();

				// check if session exist
				if(session == null || !session.isOpened()) {
					L.debug("session does not exists");
					// log in first, then share
					List<String> permissions = Arrays.asList("email", "user_friends");
					ParseFacebookUtils.logIn(permissions, act, new LogInCallback() {
						@Override
						public void done(ParseUser user, ParseException err) {								
							if (user != null) {
								Session session = ParseFacebookUtils.getSession();
								Tools.presentFbShareDialog(uiHelper, act, session);			
							}
						}
					});
				}
				else{
					L.debug(session.toString());
					presentFbShareDialog(uiHelper, act, session);
				}
			}
		});
		
		ImageView twTweet = (ImageView) v.findViewById(R.id.socialTwitterTweet);			    
		twTweet.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();
				
				String twitterText = act.getString(R.string.twitter_tweet);
				// The %username placeholder in the tweet text is replaced with the stored
				// username.
				twitterText = twitterText.replace("%username", LocalStorage.getUsername());
				
				// appendQueryParameter URL-encodes the text, so spaces and symbols in the message
				// survive.
				Uri uri = Uri.parse(Tools.TWITTER_TWEET_URL).buildUpon()
					.appendQueryParameter(TWITTER_TWEET_TEXT_PARAMETER, twitterText)
					.build();
				act.startActivity(new Intent(Intent.ACTION_VIEW, uri));
				
			}
		});
		
		ImageView twFollow = (ImageView) v.findViewById(R.id.socialTwitterFollow);			    
		twFollow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();
				
				Uri uri = Uri.parse(Tools.TWITTER_FOLLOW);
				act.startActivity(new Intent(Intent.ACTION_VIEW, uri));
				
			}
		});
	}

	/**
	 * Shares the share page link, natively if the Facebook app is present.
	 * @param uiHelper
	 * @param act
	 * @param session
	 */
	static void presentFbShareDialog(UiLifecycleHelper uiHelper, 
			final Activity act, Session session) {
		
		L.debug("session exists");
		
		if (FacebookDialog.canPresentShareDialog(act, 
			FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			
			// build native dialog
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(act)
			.setLink(FB_SHARE_PAGE)
			.build();
			
			// Tracking the pending call lets uiHelper match the result that comes back, which only
			// works if the activity forwards its activity results to uiHelper.
			uiHelper.trackPendingDialogCall(shareDialog.present());
		} else {
			// fall back to the web feed dialog without the fb app
			Bundle params = new Bundle();
			params.putString("link", FB_SHARE_PAGE);
		    
			WebDialog feedDialog = (
                new WebDialog.FeedDialogBuilder(act, session, params))
            .build();
			feedDialog.show();
		}
	}
	
	/**
	 * Shares a Bitmap image through the Facebook app.
	 */
	public static void presentFbShareDialogForPics(UiLifecycleHelper uiHelper, 
			final Activity act, Bitmap bit) {
		
		Session session = ParseFacebookUtils.getSession();
		if(session != null) {
			L.debug("session exist");
			if (FacebookDialog.canPresentShareDialog(act, 
				FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {			
				L.debug("fb app exist");
				FacebookDialog.PhotoShareDialogBuilder shareDialog = new FacebookDialog.PhotoShareDialogBuilder(act)
					.addPhotos(Arrays.asList(bit));
				uiHelper.trackPendingDialogCall(
						shareDialog.build().present());
			}else {
				L.debug("fb app not exist");
				String fbMissing = act.getResources().getString(R.string.ss4_facebook_missing);
				Tools.toast(act.getApplicationContext(), fbMissing);				
			}			    	
		}else {
			String fbMissing = act.getResources().getString(R.string.ss4_facebook_missing);
			Tools.toast(act.getApplicationContext(), fbMissing);				
		}
	}
	
	/**
	 * resize image for better performance
	 */
	@SuppressWarnings("deprecation")
	public void scalePic2(Context ctx, int resource, ImageView destination, int wP, int hP) {

	    // Get the dimensions of the View
	    int targetW = 0, targetH = 0;
	    if(wP > 0) targetW = convertToPx(ctx, wP);
	    if(hP > 0) targetH = convertToPx(ctx, hP);
	    L.debug("targetW:"+targetW+" targetH:"+targetH);

	    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	    bmOptions.inJustDecodeBounds = true;
	    Bitmap bitmap;
	    // draw the drawable to get its intrinsic size
	    Drawable d = ctx.getResources().getDrawable(resource);
		// The drawable is drawn once at its intrinsic size only to read its width and height; that
		// bitmap is replaced by the decode below.
		bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		d.draw(canvas);
	    int photoW = bitmap.getWidth();
	    int photoH = bitmap.getHeight();
	    L.debug("photoW:"+photoW+" photoH:"+photoH);
	    
	    // Determine how much to scale down the image
	    if(targetH == 0 || targetW == 0) {
	        float aspect = (float) photoW / photoH;
	        if(targetH == 0) {
	            targetH = Math.round(targetW / aspect);
	        } else {
	            targetW = Math.round(targetH * aspect);
	        }
	    }
	    int scaleFactor = (targetW == 0 || targetH == 0) ? 1 : Math.min(photoW / targetW, photoH / targetH);
	    
	    // Decode the image file into a Bitmap sized to fill the view
	    bmOptions.inJustDecodeBounds = false;
	    bmOptions.inSampleSize = scaleFactor;
	    bmOptions.inPurgeable = true;
	    bitmap = BitmapFactory.decodeResource(ctx.getResources(), resource, bmOptions);
	    destination.setImageBitmap(bitmap);
	}

	/**
	 * call this function to display for free users the IAB to purchase PRO
	 */
	public static void displayNoProAlert(final Context c, final String classFrom){
		String msg = c.getString(R.string.ss4_no_pro);
		if(classFrom.equals("ss11"))
			msg = c.getString(R.string.ss11_no_pro);			
	    final CustomAlertDialog alert = new CustomAlertDialog(c);
	    alert.setText(msg);
	    alert.setCancelable(false);
	    alert.setYes(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();
				alert.dismiss();
				((Activity)c).finish();
				Tools.startIABActivity((Activity) c, classFrom);
			}
	    });
	    alert.setNo(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();
				alert.dismiss();
			}
	    });
	    alert.show();		
	}
	
	public static void hideKeyboard(Activity act) {
		InputMethodManager inputManager = (InputMethodManager)
                act.getSystemService(Context.INPUT_METHOD_SERVICE); 

		// The soft keyboard is hidden through the activity window's token, which is there whether
		// or not some view has focus.
		inputManager.hideSoftInputFromWindow(act.getWindow().getDecorView().getWindowToken(), 0);		
	}

	public static void showKeyboard(Activity act, EditText et) {
		InputMethodManager inputManager = (InputMethodManager)
                act.getSystemService(Context.INPUT_METHOD_SERVICE);

		// The field takes focus first, as the keyboard is only shown for a focused view.
		et.requestFocus();
		inputManager.showSoftInput(et, 0);
	}
	
	/**
	 * AlphaAnimation
	 */
	public static void setAlpha(View v){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			AlphaAnimation alpha = new AlphaAnimation(0.65F, 0.65F);
			alpha.setDuration(0); // Make animation instant
			alpha.setFillAfter(true); // Tell it to persist after the animation ends
			v.startAnimation(alpha);
		}
		else
			v.setAlpha(0.65F/1.0F);
	}
	
	// XOR every char with the key
	public static String stringTransform(String s, int key) {
		// Only the low 16 bits of the key matter after the char cast, and applying the method
		// twice with the same key gives back the input.
		char [] ch = s.toCharArray(); 
		for (int i=0; i<ch.length; i++) 
			ch[i] = (char) (ch[i] ^ key); 
		return String.valueOf(ch); 
	}
	
	
	/**
	 * Shows the message as a custom toast, repeated for longer text. The Handler is bound to the
	 * calling thread's looper, so the caller needs one, normally the UI thread; the extra thread
	 * only posts the runnable back to it.
	 */
	public static void toast(final Context ctx, final String msg) {
		 L.debug("toast");
		Handler mHandler = new Handler();
		// Create runnable for posting
		final Runnable long_toast_run = new Runnable() {
			public void run() {
				try {
					L.debug("toast-in");
					int toastLengh = 1;
					// One show per message under 20 characters; longer ones get (length/20)/2 + 1,
					// e.g. 85 characters give 4/2 + 1 = 3 shows.
					if (msg.length() >= 20)
						toastLengh = ((msg.length() / 20) / 2) + 1;
					_customToast(ctx, msg, toastLengh);
				} catch (Exception e) {
					Toast toast = Toast.makeText(ctx, msg, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		};
		L.debug("toast2");
		new Thread() {
			public void run() {
				mHandler.post(long_toast_run);
			}
		}.start();
		L.debug("toast3");
	}

	/**
	 * shows the toast repeatedly (at most 10 times) to make it last as long as needed
	 */
	private static void _customToast(Context ctx, String msg, int toastLengh) {		
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View toastLayout = inflater.inflate(R.layout._custom_alert_dialog, null);

		TextView text = (TextView) toastLayout.findViewById(R.id.txt);
		text.setText(msg);
		Toast toast = new Toast(ctx);
		toast.setGravity(Gravity.BOTTOM|Gravity.CENTER, 0, 10);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(toastLayout);
		// The same Toast is shown up to toastLengh times in a row, each with the long duration.
		for (int i = 0; i < toastLengh; i++) {
			toast.show();
			// Stops after the tenth show, so e.g. a 450-character message, which would give 12,
			// stays at 10.
			if ((i + 1) == 10)
				return;
		}
	}
	
	public static boolean isCameraAvailable() {
        // True whenever the platform reports at least one camera, front or back.
        int numOfCams = Camera.getNumberOfCameras();
        if (numOfCams > 0) {
               return true;
        } else {
               return false;
        }
	}
	
    /**
     * For each id-to-name pair under "categoryNames", generates two category pictures, an
     * activated one and a normal one, by drawing the name onto a base image. A picture is
     * generated and saved only when the storage lookup returns no file or a missing one. Without
     * that key nothing happens.
     */
    public static void createEduCategories(JSONObject jsonResult, Context ctx){
    	L.debug("createEduCategories");
        JSONObject topicNames = jsonResult.optJSONObject("categoryNames");
        if(topicNames != null){
        	L.debug(topicNames.toString());
        	for (int i = 0; i < topicNames.length(); i++) {
        		// Keys are read by position from names(), so the id and its name always come from
        		// the same index in the loop.
        		String topicId = topicNames.names().optString(i);
        		// The value is cast to String, so a non-string category name throws
        		// ClassCastException.
        		String topicName = (String) topicNames.opt(topicNames.names().optString(i));
        		File f = null;
        	    
        	    // create selected categories for all categories
        	    f = Storage.retrieveCategoryPicFromExternalStorage(topicId+"_activated");
        	    if(f == null || !f.exists()){
        	    	Bitmap bmp1 = BitmapFactory.decodeResource(ctx.getResources(),
        	                R.drawable.ss99_category_id_99_med_activated);
        	    	bmp1 = putTextOnBitmap(bmp1, topicName, ctx);
        	    	Storage.saveCategoryPicToExternalStorage(bmp1, "category_"+topicId+"_activated");
        	    }
        	    // create not selected categories for all categories
        	    f = Storage.retrieveCategoryPicFromExternalStorage(topicId);
        	    if(f == null || !f.exists()){
        	    	Bitmap bmp2 = BitmapFactory.decodeResource(ctx.getResources(),
        	                R.drawable.ss99_category_id_99_med);
        	    	bmp2 = putTextOnBitmap(bmp2, topicName, ctx);
        	    	Storage.saveCategoryPicToExternalStorage(bmp2, "category_"+topicId);
        	    }
        	}
        }
    }
	
    private static Bitmap putTextOnBitmap(Bitmap bmp1, String topicName, Context ctx) {
    	// Resource bitmaps are decoded immutable, and a Canvas needs a mutable bitmap, so the text
    	// goes onto an ARGB_8888 copy.
    	Bitmap bmp = bmp1.copy(Bitmap.Config.ARGB_8888, true);
		Canvas c = new Canvas(bmp);
		String text = topicName;
		Paint p = new Paint();
		p.setTypeface(Typeface.DEFAULT_BOLD);
		p.setTextSize(30);
		p.setColor(ctx.getResources().getColor(R.color.black));
		// The x offset centres the text horizontally; text wider than the bitmap gives a negative
		// offset and is clipped on both sides.
		int width = (int) p.measureText(text);		
		// Subtracting half of descent plus ascent (ascent is negative) centres the glyphs on the
		// middle line, then the text moves up 10px; e.g. height 100, ascent -28 and descent 7 give
		// 50 + 10.5 - 10 = 50.
		int yPos = (int) ((c.getHeight() / 2) - ((p.descent() + p.ascent()) / 2) - 10);
		c.drawText(text, ((bmp.getWidth()-width) / 2), yPos, p);
		return bmp;
	}

	public static void logHeap() {
		// Dividing by 1048576 turns bytes into MB; the native heap figures are divided as doubles
		// and keep their fractions.
		Double allocated = new Double(Debug.getNativeHeapAllocatedSize()) / 1048576.0;
		Double available = new Double(Debug.getNativeHeapSize()) / 1048576.0;
        Double free = new Double(Debug.getNativeHeapFreeSize()) / 1048576.0;
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        L.debug("tag","debug. =================================");
        L.debug("tag","debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");
        // The runtime figures are divided as longs before wrapping, so they are truncated to whole
        // MB and always print as .00, e.g. 3,500,000 bytes prints 3.00.
        L.debug("tag","debug.memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory() / 1048576)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576)) + "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory() / 1048576)) + "MB free)");
	}

	/**
	 * Unsubscribes from push, clears local storage and logs out of Facebook.
	 * @param applicationContext
	 */
	public static void logout(Context applicationContext) {
		Parse.unsubscribeToPush();
		LocalStorage.clear();
		LocalStorage.callFacebookLogout(applicationContext);	
	}
}
