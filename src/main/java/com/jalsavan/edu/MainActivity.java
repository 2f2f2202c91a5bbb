/*
 * Runs the email login screen: two text fields decide when the pair of OK images glows, and a
 * click checks the input, asks WebApi for the account's state and then opens the username screen,
 * the opt-in terms screen or ss3 through ActivityLoader. A Facebook path through
 * ParseFacebookUtils fills the static fBuser map and access token and then runs the same kind of
 * account check. After a successful login, details are saved to LocalStorage and
 * Parse.subscribeToPush subscribes the device. The screen also wires a forgot-password link, a
 * sign-up web link and a handler that shows the signing-key hashes.
 */
package com.jalsavan.edu;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.jalsavan.edu.util.CustomAlertDialog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActivityJalsaVan{
    private Dialog progressDialog;
    private ImageView fBloginButton;
    /**
     * Graph fields of the Facebook user as a map. getFacebookUserInBackground sets it on its
     * request thread, and checkFbUserAlreadyHasAccount reads it. It is static, so every instance
     * shares it, and onDestroy sets it to null.
     */
    static Map<String,Object> fBuser;
    /**
     * Facebook session token saved together with fBuser. It starts as an empty string and is null
     * after onDestroy.
     */
    static String fBuserAccessToken = "";
    private ImageView loginButton;
    /**
     * Compared with the action in onCreate and onMainOkButtonClicked to choose the flow for an
     * account that already exists.
     */
    private final String ACTION_EXISTING_ACCOUNT="existing_player";
	/**
	 * The other action: it swaps the title image and, on OK, only asks whether the email is
	 * already registered.
	 */
	private final String ACTION_NEW_PLAYER="new_player";

	
    
	@Override
	  protected void onStart()
	  {
	    super.onStart();

	    // Paired with reportActivityStop in onStop, so Google Analytics sees when the screen
	    // starts and stops.
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	  }

	@Override
	  protected void onStop()
	  {
	    super.onStop();

	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	  }
	
	@Override
   	protected void onDestroy(){
   		// Clears the shared static Facebook state, so a later instance cannot read the previous
   		// user's profile or token.
   		fBuser = null;
   		fBuserAccessToken = null;
   		super.onDestroy();
   	}
	
	/**
	 * Looks up the window flag FLAG_NEEDS_MENU_KEY by reflection, so the field is read only where
	 * the running platform defines it.
	 */
	public static void addLegacyOverflowButton(Window window) {
		  // peekDecorView returns null until the decor view exists, so a call made before
		  // setContentView fails at once with a RuntimeException.
		  if ( window.peekDecorView() == null ) {
		    throw new RuntimeException("Must call addLegacyOverflowButton() after setContentView()");
		  }        
		  try {
		    // getInt(null) reads the value of the static field.
		    window.addFlags(WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").getInt(null));
		  } catch (NoSuchFieldException e) {
		    // Ignore since this field won't exist in most versions of Android
		  } catch (IllegalAccessException e) {
		    // A field that cannot be accessed is logged, and the window stays without the flag.
		    Log.w("JalsaVan", "Could not access FLAG_NEEDS_MENU_KEY in addLegacyOverflowButton()", e);
		  }
	}
	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.ss1_main);
		doAfterSetContentView();
        Tools.setupGoogleAnalytics(this);   
        
    	final EditText password_edittext=(EditText)findViewById(R.id.password);
    	final EditText email_edittext=(EditText)findViewById(R.id.email);
    	
    	// Fills the email field with the last value kept in LocalStorage.
    	email_edittext.setText(LocalStorage.getEmail());
    	    
    	Typeface tf= Fonts.returnFont(getApplicationContext(), "fonts/roboto_medium.ttf");
    	
    	//set font
    	email_edittext.setTypeface(tf);
    	password_edittext.setTypeface(tf);
    	
    	//get TextView
    	final TextView textview2=(TextView)findViewById(R.id.ss1_text2);
    	final TextView textview3=(TextView)findViewById(R.id.ss1_text3);

    
        
    	// The chosen action decides which server check onMainOkButtonClicked makes and whether the
    	// forgot-password link gets a listener.
    	final String action=ACTION_EXISTING_ACCOUNT;
     
        
        if(action.equals(ACTION_NEW_PLAYER))
        {
            // For a new player, the title image is swapped, the forgot-password text is hidden and
            // the prefilled email is cleared.
            final ImageView imageview=(ImageView)findViewById(R.id.ss1_text);
            imageview.setImageResource(R.drawable.ss1_text_new_player);
            textview2.setVisibility(View.INVISIBLE); //hide, so textview can not more clicked
            email_edittext.requestFocus();
            email_edittext.setText("");
        }
        
        loginButton=(ImageView)findViewById(R.id.mainOk);
        // Both OK images share one listener. loginButton2 carries the glow drawable that
        // afterTextChanged sets.
        final ImageView  loginButton2=(ImageView)findViewById(R.id.mainOk2);

        
        /**
         * Listener which is called when one of the login buttons is clicked
         */
        OnClickListener onClick=new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			   	// A click on the glow image hides the base image, so only the glow copy stays
			   	// visible.
			   	if(v.equals(loginButton2))
				{
					loginButton.setVisibility(View.INVISIBLE);
				}

			   	
			   	Sounds.buttonClick(); //play sound on  login button click
			   	
			   	// Login runs only when WebInterface reports a connection, and the action captured
			   	// in onCreate picks the flow.
			   	if(WebInterface.hasInternetConnection()) onMainOkButtonClicked(action);
			   	else {    
			   		//show dialog box for retry
			   		NoInternetDialog dialog = new NoInternetDialog(MainActivity.this){
    					@Override
    					public void run() {

    					}
    				};
			   	}
			   }
			};
		loginButton.setOnClickListener(onClick);
		// Both buttons start unclickable; the glow animation that afterTextChanged starts once both
		// fields hold text makes them clickable (Tools.getButtonGlowAnimation).
		loginButton.setClickable(false);//set this button to not clickable
		
    
		loginButton2.setOnClickListener(onClick);
		loginButton2.setClickable(false);//set this button to not clickable
		
        //set float/glow animation 
		final Animation animation=Tools.getButtonGlowAnimation(loginButton, loginButton2);
		
		
		// One watcher serves both fields. After any edit it reads both lengths again, so the
		// buttons follow the combined state whichever field changed.
		TextWatcher watcher=new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
					
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			    final int email_length = email_edittext.getText().toString().length();
			    final int password_length = password_edittext.getText().toString().length();
			    
                if(email_length>0 && password_length>0)
                {
                  	loginButton.setImageResource(R.drawable.ss99_button_go_big_state);
                  	loginButton2.setImageResource(R.drawable.ss99_button_go_big_glow_state);
					loginButton2.setVisibility(View.VISIBLE);	
					loginButton2.startAnimation(animation);
                }
                else
                {
                	// When either field is empty, the base image shows its pushed drawable and
                	// loses clickability and pressed state, and the glow animation stops.
                	loginButton.setImageResource(R.drawable.ss99_button_go_big_pushed);
                	loginButton.setClickable(false); //reset button to normal state
                	loginButton.setPressed(false);
					loginButton2.clearAnimation();					
                }
			}
		};
    		
    	email_edittext.addTextChangedListener(watcher);
    	password_edittext.addTextChangedListener(watcher);

        L.debug("JalsaVan", "localstorage email: "+LocalStorage.getEmail());
        
        if(action.equals(ACTION_EXISTING_ACCOUNT))
        {
    		// Sends a new password to the typed email.
    		textview2.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// Reads the field again at click time, so the current text is sent and not the
    				// text from onCreate.
    				final EditText email_edittext=(EditText)findViewById(R.id.email);
    				String email=email_edittext.getText().toString();
    				
    				// An empty email only shows a toast, and no request is made.
    				if(email==null || email.length()==0){
    					String email_empty = getResources().getString(R.string.ss1_email_empty);
    					Tools.toast(getApplicationContext(), email_empty); 	
    				}else{
    					if(WebInterface.hasInternetConnection()){
    					JSONObject response=WebApi.sendNewPassword(email);
    					
    					try {
							// A dialog with msg appears only when showMsgBox is 1. If the field is
							// missing, a JSONException is printed and nothing is shown.
							if(response.getInt("showMsgBox")==1){
								String msg=response.getString("msg");
								showDialogBox("", msg).show();
							}
						} catch (JSONException e) {
							
							e.printStackTrace();
						}
    				
    				
    					}
    					else {       	
    		  		  		NoInternetDialog dialog = new NoInternetDialog(MainActivity.this){
    		  					@Override
    		  					public void run() {

    		  					}
    		  		  		}; 
    		  		  	}

    				}
    				
    				
    				
    				
    			}
    		});
        }
        
        
        // Opens the sign-up page named by the edu_no_account_url string through ACTION_VIEW.
        textview3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//open webbrowser
				startActivity(new Intent(android.content.Intent.ACTION_VIEW).setData(Uri.parse( getResources().getString(R.string.edu_no_account_url) )));
				
			}
		});
		

		

    
        
    	
    	
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	
    }


    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    }

	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A resultCode of RESULT_CANCELED is ignored, so a cancelled Facebook login never
        // reaches finishAuthentication.
        if (resultCode != RESULT_CANCELED)
            if (requestCode == 32665) {
                // Only request code 32665 is passed to ParseFacebookUtils.finishAuthentication,
                // which completes the logIn started in onFbLoginButtonClicked.
                // super.onActivityResult is called only in this branch.
                ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
                super.onActivityResult(requestCode, resultCode, data);
            }
    }
    
    
    
    /**
     * called when fb button clicked
     */
    private void onFbLoginButtonClicked(){
    	// Shows an indeterminate progress dialog and keeps it in progressDialog. The login
    	// callback dismisses it and clears the field.
    	progressDialog = ProgressDialog.show(MainActivity.this, "", "Logging in...", true);
    	// Asks Facebook for the email and user_friends permissions.
    	List<String> permissions = Arrays.asList("email","user_friends");

    	ParseFacebookUtils.logIn(permissions,this, new LogInCallback() {
    	  @Override
    	  public void done(ParseUser user, ParseException err) {
    		  
    		  // The null and isShowing checks make sure only a dialog that is still open gets
    		  // dismissed.
    		  if (progressDialog != null && progressDialog.isShowing()) {
    			  progressDialog.dismiss();
    			  progressDialog = null;
    		  }
    		  
    	    // A null user with no error is only logged. If there is an error, its localized
    	    // message is shown as a toast.
    	    if (user == null) {
    	    	L.debug("JalsaVan", "Uh oh. The user cancelled the Facebook login.");
    	    	if(err!=null)
    	    	Tools.toast(getApplicationContext(), err.getLocalizedMessage());
    	    } else if (user.isNew()) {
    	      	L.debug("JalsaVan", "User signed up and logged in through Facebook!");
    	    	// New and returning users take the same three steps. The profile fetch blocks
    	    	// until it is done, the friend request is started, and then the account is
    	    	// checked. The check reads fBuser, so it must run after the profile fetch.
    	    	getFacebookUserInBackground();
				getFacebookFriendsInBackground();
				checkFbUserAlreadyHasAccount();
        	   
    	    } else {
    	    	L.debug("JalsaVan", "User logged in through Facebook!");
    	    	getFacebookUserInBackground();
    	      	getFacebookFriendsInBackground();
				checkFbUserAlreadyHasAccount();
               
        	 
    	    }
    	    
    	   
    	  }

    	});
    	    	
    }
    
    
    
   /**
    * getFacebookUserInBackground() method expects an internet connection to work.
    */
    private static void getFacebookUserInBackground() 
    {
         
                     // The Graph request runs on its own thread, and the join below makes the
                     // caller wait for it. As a result, fBuser and the token are set before this
                     // method returns if the request yielded a user.
                     Thread thread = new Thread(new Runnable() {
                         public void run() {

                             // Any exception in this block is caught and dropped, which leaves
                             // fBuser and the token as they were.
                             try 
                             {
                            	 
                                 final Session session = ParseFacebookUtils.getSession();

                                 Request request = Request.newMeRequest(session,
                                 new Request.GraphUserCallback() 
                                 {


                                	 @Override
			                            	 public void onCompleted(GraphUser user, Response response) 
			                            	 {
			                            		 if (user != null) 
			                            		 {
			                            		 
			                            			 L.debug("JalsaVan", user.toString());
			                            			 // asMap exposes fields such as id, email and gender,
			                            			 // which checkFbUserAlreadyHasAccount reads.
			                            			 fBuser = user.asMap();
			                            			 fBuserAccessToken = session.getAccessToken();
			                            			 L.debug("JalsaVan", "fb access token received");
			                            		 }

			                            	 }
                                 });
                                 Bundle params = request.getParameters();
                                 // Names the profile fields to return, including email and
                                 // age_range.
                                 params.putString("fields",
                                 "id,first_name,gender,last_name,link,locale,name,timezone,updated_time,verified,age_range,email");
                                 request.setParameters(params);
                                 // executeAndWait runs the request synchronously on this worker
                                 // thread.
                                 request.executeAndWait();
                             }
                             catch (Exception e) { }

                         }//run()

                    });//Runnable()
                    thread.start();

            try {
				// If the wait is interrupted, the exception is printed and the method returns,
				// possibly before fBuser is set.
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}    
     }
    
    
/**
 * check if fb user already has account
 */
private void checkFbUserAlreadyHasAccount(){

	// Without a profile from getFacebookUserInBackground there is nothing to check, so the method
	// returns without any message.
	if(fBuser==null) return;
	
	// Sends the Facebook id and token to the server. The reply carries exists and showMsgBox, and
	// a username for known users.
	JSONObject response=WebApi.getUsernameTypeFb(this, (String)fBuser.get("id"),fBuserAccessToken);
				  		
	L.debug("JalsaVan", "Response: "+response.toString());
   
	try {
		
		// exists defaults to "0", so a reply without it is treated as a new Facebook user.
		// showMsgBox has no default, so a reply without it ends the method in the JSONException
		// handler.
		String exists=response.optString("exists","0");
		int showMsgBox=response.getInt("showMsgBox");
		
		if(showMsgBox==1){	
			String msg=response.getString("msg");
			Tools.toast(getApplicationContext(), msg);
		}
			
		if(exists.equals("0"))
		{
		 	//exist = 0 , means username is empty, show username activity
 			L.debug("JalsaVan", "fb user not exist - show username intent");
            // The account has no username yet, so the profile and token are handed to the username
            // screen.
            Tools.startUsernameActivityForFb(this,fBuser,fBuserAccessToken);
	
			
		}else{
			String username=response.getString("username");
			L.debug("JalsaVan", "fb login");
			
			// Saves the Facebook id, email, gender and token with the server's username, then
			// stores the pro and tournament flags, each defaulting to 0.
			LocalStorage.setFbLogin((String)fBuser.get("id"),(String)fBuser.get("email"),username,(String)fBuser.get("gender"),fBuserAccessToken);
			LocalStorage.setUserLogin(true);
			LocalStorage.setIsProUser(response.optInt("isPro", 0));
			LocalStorage.setTournamentMode(response.optInt("tournamentMode", 0));
			Ads.setStorageParameter(response);
			// Runs after the login is saved, because subscribeToPush builds the channel from
			// LocalStorage.getUsername().
			Parse.subscribeToPush();

			
			//show opt-in terms
			if(response.optInt("showTerms",0)==0){
				// A showTerms of 0 records the terms as accepted, so the check below goes straight
				// to ss3.
				LocalStorage.setOptInTerms();
			}
				
				// Without opt-in, ss17 opens first and is passed ss3 as its destination.
				if(!LocalStorage.getOptInTerms())
				{
					Bundle b=new Bundle();
					b.putString("destination",ActivityLoader.ss3);
					ActivityLoader.load(this, ActivityLoader.ss17,b);
				}
				else
				{	
					ActivityLoader.load(this,ActivityLoader.ss3);
				}
	

			
		}
		
			
	} catch (JSONException e) {
		
		 e.printStackTrace();
	}
}

    
private static void getFacebookFriendsInBackground() 
    {
        
        // Uses the session left by ParseFacebookUtils.logIn. This request starts with
        // executeAsync, so the method returns at once.
        Session session = ParseFacebookUtils.getSession();

        Request friendsRequest = Request.newMyFriendsRequest(session,
        new Request.GraphUserListCallback() 
        {


            @Override
            public void onCompleted(List<GraphUser> users, Response response) 
            {


                    }
        });


        // Execute the query asynchronously
        friendsRequest.executeAsync();

    }

public final static boolean isValidEmail(CharSequence target) {
    return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
}
    
    
    /**
     * gets called when login button in this activity(MainActivity) is clicked
     */	
	private void onMainOkButtonClicked(String action){
	
		
		
		final EditText email_edittext=(EditText)findViewById(R.id.email);
		final EditText password_edittext=(EditText)findViewById(R.id.password);
		// The group is sent with the login and stored in LocalStorage only after a successful
		// login.
		final EditText group_edittext=(EditText)findViewById(R.id.groupName);
		
		final String email=email_edittext.getText().toString();
		final String password=password_edittext.getText().toString();
		final String group=group_edittext.getText().toString();
		
        // The checks stop at the first failure, and each failure only shows a toast. For example,
        // "abcde" has length 5 and is rejected.
        if(!isValidEmail(email)){
        	
        	 String emailNotValid=getResources().getString(R.string.ss1_email_not_valid);
        	 Tools.toast(getApplicationContext(), emailNotValid);

        }else if(password.length()<6){
        	
       	 	String passwordNotValid=getResources().getString(R.string.ss1_password_not_valid);
       	 	Tools.toast(getApplicationContext(), passwordNotValid);

        }else{
        
        if(action.equals(ACTION_EXISTING_ACCOUNT))
        {
        	// Sends email, password and group. The reply carries exists, loginSuccess, gender and
        	// showMsgBox, plus username on success.
        	JSONObject response=WebApi.getUsernameTypeEmail(this, email, password,group);
    		

        	//this is only executed on existing user, so we have a response
        	//of edu_categories
        	//check which user has edu licence (from server) and save permanently
        	Tools.createEduCategories(response, this);
	
    	
    		L.debug(response.toString());
        	try {
        		
        		String gender = response.optString("gender", "");
        		String exists=response.optString("exists", "0");
        		String loginSuccess = response.optString("loginSuccess", "0");
      		
        		L.debug("JalsaVan", "exists: "+exists+" loginSuccess: "+loginSuccess);
        		
        		// gender, exists and loginSuccess have defaults but showMsgBox does not, so a
        		// reply without it jumps to the catch. Here it is compared as the string "1".
        		String showMsgBox=response.getString("showMsgBox");
        		
        		if(showMsgBox.equals("1")){
        			L.debug("JalsaVan", "show msgbox");
        			String msg=response.getString("msg");
        			Tools.toast(getApplicationContext(), msg);
        		}
        		
        		//nothing more to do if user does not exist (exists = 0)
        		if(!exists.equals("0")){
        			L.debug("JalsaVan", "user exist "+gender);    
        				
        			//gender "u": user has no username yet, show username activity
        			if(gender.equals("u")){
        				
        				// The username screen gets the typed email and password, blank Facebook
        				// extras and type USER_EMAIL. finish() removes this screen from the back
        				// stack.
        				Intent intent=new Intent(getApplicationContext(),SS2UsernameActivity.class);
        		    	intent.putExtra("email", email);
        		    	intent.putExtra("password", password);
        		    	intent.putExtra("username", "");
        		    	intent.putExtra("gender", "");
        		    	intent.putExtra("fbid", "");
        		    	intent.putExtra("fbname", "");
        		    	intent.putExtra("type", Tools.USER_EMAIL);
        		    	intent.putExtra("fullname", "");
        				intent.putExtra("timezone", "");
        				intent.putExtra("local", "");
        				intent.putExtra("ageRangeMin", "");
        				intent.putExtra("ageRangeMax", "");
        				intent.putExtra("fBuserAccessToken", "");
        				
        				startActivity(intent);
        				overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
        				finish();
        				
        				
        			}//username empty
        			else{//user exist 
        				
        				// A failed login only logs. Any message for the user came from the msg
        				// toast above.
        				if(loginSuccess.equals("0")){
        					L.debug("JalsaVan", "login failed");
        		
        				}else{// loginSuccess= 1 - everything ok
        					
        					L.debug("JalsaVan", "login successful");
           						
           						//login successful, username not empty on server - save info to local storage, go to ss3
           						//save login information
           						String username=response.getString("username");
           						//username saved in local storage called "username";
           						LocalStorage.setEmailLogin(email, WebApi.sha1Hash(password), username,"");
           						// setEmailLogin above stores the value from WebApi.sha1Hash rather
           						// than the typed password, and the group is saved beside it.
           						LocalStorage.setGroup(group);
           						
           						LocalStorage.setUserLogin(true);
           						LocalStorage.setIsProUser(response.optInt("isPro", 0));
           						LocalStorage.setTournamentMode(response.optInt("tournamentMode", 0));
           						Ads.setStorageParameter(response);
           						// Runs after setEmailLogin, because the push channel is built from
           						// the stored username.
           						Parse.subscribeToPush();

           					
           					//show opt-in terms
           					if(response.optInt("showTerms",0)==0){
           						// As in the Facebook path, a showTerms of 0 marks the terms as
           						// accepted before the check.
           						LocalStorage.setOptInTerms();
           					}
           					
           						if(!LocalStorage.getOptInTerms())
           						{
           							Bundle b=new Bundle();
           							b.putString("destination",ActivityLoader.ss3);
           							ActivityLoader.load(this, ActivityLoader.ss17,b);
           						}
           						else
           						{	
           							ActivityLoader.load(this,ActivityLoader.ss3);
           						}
        					
        					
        				}

        			}

        		}

        		} catch (JSONException e) {
       			 	e.printStackTrace();
        		}
        	
       	
        }
        else //new user creates account
        {
        	
        	    // New-player mode only asks whether the email is registered. Both exists and
        	    // showMsgBox must be present, or the JSONException handler ends the method.
        	    JSONObject response=WebApi.checkEmailExists(this, email);

     
        		try {
					
        			String exists=response.getString("exists");
					String showMsgBox=response.getString("showMsgBox");
					
					if(showMsgBox.equals("1")){
		    			L.debug("JalsaVan", "show msgbox");
		    			String msg=response.getString("msg");
		    			Tools.toast(getApplicationContext(), msg);
					}
					
       		  		// An unregistered email goes to the username screen with the same extras as
       		  		// the existing-account case. A registered one stays here with only the
       		  		// server's message.
       		  		if(exists.equals("0"))
            		{
            		 	//exist=0 username is empty, show username activity
            			L.debug("JalsaVan", "user not exist - show username intent");
		                	Intent intent=new Intent(getApplicationContext(),SS2UsernameActivity.class);
		                	intent.putExtra("email", email);
		                	intent.putExtra("password", password);
		                	intent.putExtra("username", "");
		                	intent.putExtra("gender", "");
		                	intent.putExtra("fbid", "");
		                	intent.putExtra("fbname", "");
		                	intent.putExtra("type", Tools.USER_EMAIL);
	        		    	intent.putExtra("fullname", "");
	        				intent.putExtra("timezone", "");
	        				intent.putExtra("local", "");
	        				intent.putExtra("ageRangeMin", "");
	        				intent.putExtra("ageRangeMax", "");
	        				intent.putExtra("fBuserAccessToken", "");
		                	startActivity(intent);
		                	overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
		                	finish();
            		}
            	
            	
					} catch (JSONException e) {
						e.printStackTrace();
					}
        
        	
        }
        }
   }
	
	/**
	 * Returns the dialog without showing it, so callers must call show(). Its yes button plays the
	 * click sound and dismisses it.
	 */
	private CustomAlertDialog showDialogBox(String title,String msg){
		
		final CustomAlertDialog alert = new CustomAlertDialog(MainActivity.this);
		alert.setText(msg);
		alert.setYes(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Sounds.buttonClick();
				alert.dismiss();
				
				
			}
		});
		
		return alert;
	}

	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
			// Returning false keeps the options menu from being displayed.
			return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//create fb keyhash
		int id=item.getItemId();
		
		// Every item is reported as handled by returning true, but only fb_keyhash triggers an
		// action.
		if(id==R.id.fb_keyhash){

			createFacebookKey();
			
		}
		
		
		
		return true;
	}
	
	private void createFacebookKey()
    {
        try 
        {
            // Reads the signing certificates of the package named here. Each certificate gets its
            // own digest and its own dialog.
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.jalsavan.edu",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) 
            {
                // "SHA" gives a 20-byte SHA-1 digest, which encodes to 28 Base64 characters.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT ends the string with a newline.
                String key = Base64.encodeToString(md.digest(), Base64.DEFAULT);               
                
                L.debug("JalsaVan", key);
                
                showDialogBox("Key Hash Facebook", key).show();
             }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }
	
	
}
