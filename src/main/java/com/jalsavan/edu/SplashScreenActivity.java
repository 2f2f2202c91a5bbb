/*
 * Decides where the app goes at launch. onCreate posts one delayed task: with no saved login it
 * opens the account screen, otherwise it sends an async check of the cached login. The reply comes
 * back through onTaskCompleted tagged with a request id. That reply either returns the user to the
 * account screen, hands off to ActivityLoader when terms are not accepted, or starts a games
 * request whose encrypted reply is decoded, cached and passed to the games activity.
 */
package com.jalsavan.edu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.badoo.mobile.util.WeakHandler;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.jalsavan.edu.util.ApiCrypter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

public class SplashScreenActivity extends Activity implements AsyncApiCallOnTaskCompleted{

	/**
	 * Delay in milliseconds before the launch decision; onCreate sets it to 0 when a login is
	 * saved, so a returning user skips the 2000 ms pause.
	 */
	private int SPLASH_TIME_OUT = 2000;
	private int CHECK_INTERNET = 0;
	/**
	 * CHECK_LOGIN and LOAD_GAMES are the request ids given to AsyncApiCall and matched in
	 * onTaskCompleted to tell which reply arrived.
	 */
	private int CHECK_LOGIN = 1;
	private int LOAD_GAMES = 2;
	/**
	 * Set in onResume and cleared in onStop, so the no-connection dialog appears only while this
	 * screen is in front.
	 */
	private boolean visible = false;
	private WeakHandler splashHandler = new WeakHandler();
	
	@Override
	protected void onStart() {
		super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		this.visible=false;
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending launch task so it cannot start a request or another activity after
		// this one is gone.
		splashHandler.removeCallbacksAndMessages(null);
		Tools.unbindDrawables(findViewById(R.id.splash_root));
		System.gc();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		this.visible=true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        setContentView(R.layout.splashscreen);
        
        Tools.setupGoogleAnalytics(this);
        
        //If user has already saved his login information, then SPLASH_TIME_OUT
        //is 0.  Else there is a delay for the user to see the home screen of the game.
        if(LocalStorage.getUserLogin())
        	this.SPLASH_TIME_OUT=0;
        
          splashHandler.postDelayed(new Runnable() {
 
            @Override
            public void run() {
            	L.debug("JalsaVan",new LocalStorage().toString());
            	if(LocalStorage.getUserLogin()){
            			// A stored type of exactly "email" picks the email check; any other type
            			// uses the other cached-login request.
            			if(LocalStorage.getType().equals("email"))
            				new AsyncApiCall(CHECK_LOGIN, SplashScreenActivity.this,false).execute(WebApi.checkCachedLoginDataValidEmail(SplashScreenActivity.this));
            			else 
            				new AsyncApiCall(CHECK_LOGIN, SplashScreenActivity.this,false).execute(WebApi.checkCachedLoginValidFacebook(SplashScreenActivity.this));
            	}else{
            		startAccountActivity();
            	}
            }
            
        }, SPLASH_TIME_OUT);	

	}
	
	private void startGamesActivity(String games){
		Parse.subscribeToPush();
		Intent i = new Intent(getApplicationContext(), SS3GamesUpdatedActivity.class);
		i.putExtra("splash", 1);
		i.putExtra("games", games);
		startActivity(i);	
		finish();
	}
	
	private void startAccountActivity() {
		Intent i = new Intent(getApplicationContext(), MainActivity.class);
		i.putExtra("action", "existing_player");
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);

		finish();
	}
	
	@Override
	public void onTaskCompleted(int thread, Bundle vars, String result) {
		
	}	
	
	public void onTaskCompleted(int thread, String result) {
		JSONObject wsResult;
		
		if(thread==LOAD_GAMES){
			try {
				// Games replies arrive encrypted: the decrypted bytes are read as UTF-8 and then
				// URL-decoded; if either step throws, the reply goes on to validation unchanged.
				result = URLDecoder.decode(new String(new ApiCrypter().decrypt(result), "UTF-8"),"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		
		wsResult = WebInterface.validateJSON(this, result);
		if(wsResult != null)
		{
			if(thread==CHECK_LOGIN){
				Tools.createEduCategories(wsResult, this);
				// A missing loginSuccess counts as "0", so the saved login is wiped and the user
				// must sign in again.
				if(wsResult.optString("loginSuccess","0").equals("0")){
					LocalStorage.clear();
					startAccountActivity();
				}else{
					LocalStorage.setIsProUser(wsResult.optInt("isPro", 0));
					LocalStorage.setTournamentMode(wsResult.optInt("tournamentMode", 0));
					// showTerms of 0 records the terms as accepted, so the check below loads
					// games; otherwise the stored flag decides.
					if (wsResult.optInt("showTerms", 0)==0) LocalStorage.setOptInTerms();
					Ads.setStorageParameter(wsResult);
					if(!LocalStorage.getOptInTerms()){
						Bundle bundle = new Bundle();
						bundle.putString("destination", ActivityLoader.ss3);
						ActivityLoader.load(this, ActivityLoader.ss17, bundle);
					}else{
						new AsyncApiCall(LOAD_GAMES, this,false).execute(WebApi.getGames());
					}
				}
			}else if(thread==LOAD_GAMES){
				Cache.games(wsResult);
				L.debug(wsResult.toString());
				startGamesActivity(wsResult.toString());
			}
		}else{
			// validateJSON returned null, meaning the reply was empty, unparseable or not a
			// success.
			if(visible){
				new NoInternetDialogClose(this){};
			}
		}
	}

}
