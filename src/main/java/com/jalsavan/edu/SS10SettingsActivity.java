/*
 * Builds a settings screen with a main panel (view1) and two sub-panels: view2 shows the terms or
 * rules, and view3 holds the contact form. Panels are switched by visibility, and the view field
 * records which one is shown. onCreate wires every listener: text watchers enable each go button
 * only while its fields are non-empty, and the buttons start AsyncApiCall requests tagged with an
 * operation code. onTaskCompleted validates the JSON result and dispatches on that code to clear
 * fields, store the new password hash or offer the review dialog. The Facebook UiLifecycleHelper
 * is created in onCreate and receives every later lifecycle event.
 */
package com.jalsavan.edu;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.parse.ParseFacebookUtils;
import com.jalsavan.edu.util.CustomAlertDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Settings Activity
 */
public class SS10SettingsActivity extends ActivityJalsaVan implements AsyncApiCallOnTaskCompleted {
	
	/**
	 * Operation code
	 */
	final private Integer CHANGE_PASSWORD_LOADER = 1;
	/**
	 * Operation codes passed to AsyncApiCall and returned as the thread argument of
	 * onTaskCompleted; each value must stay distinct so the callback can tell which request
	 * finished.
	 */
	final private int ASyncSetNewPassword = 0;
	final private int ASyncBlockUser = 1;
	final private int ASyncSendMessage = 2;
	final private int ASyncGetFaq = 3;
	
	/**
	 * Facebook Component
	 */
	private UiLifecycleHelper uiHelper;
	
	/**
	 * Pollfish
	 */
	private Pollfish pollfish;
	
	/**
	 * Global vars
	 * mNewPassword = new password selected by the user
	 * view = controller
	 */
	private String mNewPassword = null;
	/**
	 * Holds 0 while the main panel is shown and 1 while a sub-panel (terms, rules or contact)
	 * replaces it; onBackPressed reads it to choose between leaving the screen and returning to
	 * the main panel.
	 */
	private int view = 0;	
	
	/**
	 * Back button of the main settings view
	 */
	final View.OnClickListener defaultBackButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Sounds.buttonClick();
			// From the main panel, back loads the ss3 screen with the go-back action instead of
			// simply finishing.
			ActivityLoader.load(SS10SettingsActivity.this, ActivityLoader.ss3, ActivityLoader.actionGoBack);
		}
	};
	
	/**
	 * Opens the profile of the current user
	 */
	final View.OnClickListener profileButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Sounds.buttonClick();
			// The ss16 screen receives the current user's name, a gameId of "0" and ss10 as
			// returnTo, so it can navigate back to this screen.
			Bundle bundle = new Bundle();
			bundle.putString("username", LocalStorage.getUsername());
			bundle.putString("gameId", "0");
			bundle.putString("returnTo", ActivityLoader.ss10);
			ActivityLoader.load(SS10SettingsActivity.this, ActivityLoader.ss16, bundle);
		}
	};
	
	/**
	 * Back button of the sub views (terms, rules, contact): returns to the main view
	 */
	final View.OnClickListener alternativeBackButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Sounds.buttonClick();
			LinearLayout view1 = (LinearLayout) findViewById(R.id.view1);
			LinearLayout view2 = (LinearLayout) findViewById(R.id.view2);
			RelativeLayout view3 = (RelativeLayout) findViewById(R.id.view3);
			TextView view2Text = (TextView) findViewById(R.id.view2_text);
			WebView view2Web = (WebView) findViewById(R.id.view2_web);
			ScrollView sv = (ScrollView) findViewById(R.id.ScrollView);
			// Scrolls to the top so the main panel is not shown at the offset left by the
			// sub-panel.
			sv.scrollTo(0, 0);
			
			// Remove the textView and the webView
			view2.setVisibility(View.GONE);
			view3.setVisibility(View.GONE);
			view2Text.setText("");
			view2Text.setVisibility(View.GONE);
			// Below JELLY_BEAN_MR2 clearView empties the web view, and newer versions load
			// about:blank instead; either way the terms page is removed before the panel is
			// hidden.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				view2Web.clearView();
			} else {
				view2Web.loadUrl("about:blank");
			}
			view2Web.setVisibility(View.GONE);
			// Restores the main panel, the default back and profile buttons and view = 0.
			// onBackPressed repeats these steps, so both must be kept in step when a panel is
			// added.
			view1.setVisibility(View.VISIBLE);
			View topLayout = findViewById(R.id.topLayout);
			Tools.fixTopLayout(topLayout, defaultBackButton, profileButton, "SS10SettingsActivity");
			view = 0;
		}
	};
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
	    // The Pollfish object is created once per activity instance, and later resumes reuse it.
	    if ( pollfish == null ) {
	    	pollfish = new Pollfish(this, Pollfish.MODE_SHOW_ICON);
	    }
	    
	    // uiHelper is assigned in onCreate, which always runs before onResume, so it is set here
	    // and in the other lifecycle forwards.
	    uiHelper.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	    // After the Facebook helper is torn down, drawables under ss10_root are unbound and a
	    // garbage collection is requested to release the screen's images.
	    Tools.unbindDrawables(findViewById(R.id.ss10_root));
	    System.gc();
	}
	
	@Override
	protected void onStart() {
	  super.onStart();
	  
	  // GA
	  GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
	  super.onStop();
	  
	  // GA
	  GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results with request code 32665 go to ParseFacebookUtils.finishAuthentication; every
		// other result goes to the Facebook helper, whose dialog callback only logs the error or
		// the success.
		if ( requestCode == 32665 ) {
			ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
		} else {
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ss10_settings);
		
		doAfterSetContentView();
		
		// Top layout
		final View topLayout = findViewById(R.id.topLayout);
		// The top bar starts with the default back and profile listeners; opening a sub-panel
		// swaps in alternativeBackButton with no profile button.
		Tools.fixTopLayout(topLayout, defaultBackButton, profileButton, this.getClass().getSimpleName()); 
		
		// Facebook Component
	    uiHelper = new UiLifecycleHelper(this, null);    
	    // The helper is built with a null status callback and restored from the saved state before
	    // fixSocialLayout receives it.
	    uiHelper.onCreate(savedInstanceState);    		
		View socialLayout = findViewById(R.id.socialLayout);
		Tools.fixSocialLayout(socialLayout, uiHelper, this);		

		// Google Analytics
		Tools.setupGoogleAnalytics(this);
		
		// The screen always opens on the main panel.
		view = 0;
		
		// Font
		Typeface tf = Fonts.returnFont(getApplicationContext(), "fonts/roboto_medium.ttf");
		
		// TOURNAMENT
		if (LocalStorage.getTournamentMode() > 0) {
			// button jalsavan rules
			RelativeLayout tournament = (RelativeLayout) findViewById(R.id.ss10_tournament);
			// The tournament button is shown only when the stored tournament mode is greater than
			// zero and stays hidden otherwise.
			tournament.setVisibility(View.VISIBLE);     	
		}
		
		// Edit text (view1)
		final EditText username_blocktext = (EditText) findViewById(R.id.usernameBlock);
		final EditText oldPasswordText = (EditText) findViewById(R.id.oldPassword);
		final EditText newPasswordText = (EditText) findViewById(R.id.newPassword);
		final EditText newPasswordAgainText = (EditText) findViewById(R.id.newPasswordAgain);
		
		// Layout & Webview
		final LinearLayout view1 = (LinearLayout) findViewById(R.id.view1);
		final LinearLayout view2 = (LinearLayout) findViewById(R.id.view2);
		final RelativeLayout view3 = (RelativeLayout) findViewById(R.id.view3);
		final TextView view2Text = (TextView) findViewById(R.id.view2_text);
		final WebView view2web = (WebView) findViewById(R.id.view2_web);
		final ScrollView sv = (ScrollView) findViewById(R.id.ScrollView);
		
		// Set the font
		oldPasswordText.setTypeface(tf);
		newPasswordText.setTypeface(tf);
		newPasswordAgainText.setTypeface(tf);
		username_blocktext.setTypeface(tf);
		
		// NOTIFICATIONS
		ImageView whatsup = (ImageView) findViewById(R.id.whatsup);
		whatsup.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view) {
		    	Sounds.buttonClick();
		    	ActivityLoader.load(SS10SettingsActivity.this, ActivityLoader.ss18);  
		    }
		});
		
		// IAB ACTIVITY
		ImageView iabView = (ImageView) findViewById(R.id.iabView);
		iabView.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view) {
		    	Sounds.buttonClick();
		    	Tools.startIABActivity(SS10SettingsActivity.this, "ss10");
		    }
		});
		
		// CREATE OWN QUESTION ACTIVITY
		TextView ownQuestion = (TextView) findViewById(R.id.ownQuestion);
		ownQuestion.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view) {
		    	Sounds.buttonClick();
		    	Tools.startOwnQuestionActivity(SS10SettingsActivity.this);
		    }
		});
		
		// TERMS OF USE (view1)
		TextView terms = (TextView) findViewById(R.id.terms);
		terms.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view) {
		    	Sounds.buttonClick();
		    	
		    	// Scroll the layout to top
		    	sv.scrollTo(0, 0);
		    	
		    	view1.setVisibility(View.GONE); 
		    	view2.setVisibility(View.VISIBLE);
		    	// The terms panel loads the URL from the terms_main string into the web view,
		    	// while the rules panel renders the HTML string into the text view; both set view
		    	// to 1.
		    	view2web.loadUrl(getString(R.string.terms_main));
		    	view2web.setVisibility(View.VISIBLE);
				Tools.fixTopLayout(topLayout, alternativeBackButton, null, "SS10SettingsActivity");
				SS10SettingsActivity.this.view = 1;
		    }
		});
		
		// RULES (view1)
		TextView rules = (TextView) findViewById(R.id.rules);
		rules.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view) {
		    	Sounds.buttonClick();
		    	
		    	// Scroll the layout to top
		    	sv.scrollTo(0, 0);
		    	
		    	view1.setVisibility(View.GONE); 
		    	view2.setVisibility(View.VISIBLE);
		    	view2Text.setTextColor(getResources().getColor(R.color.white));
		    	view2Text.setText(Html.fromHtml(getString(R.string.ss10_jalsavan_rules)));
		    	view2Text.setVisibility(View.VISIBLE);
		    	Tools.fixTopLayout(topLayout, alternativeBackButton, null, "SS10SettingsActivity");	    			
		    	SS10SettingsActivity.this.view = 1;
		    }
		});
		
		
		// CONTACT JALSAVAN (view 1)
		final EditText emailText = (EditText) findViewById(R.id.emailText);
		TextView contact = (TextView) findViewById(R.id.contact);
		contact.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view) {
		    	Sounds.buttonClick();
		    	
		    	// Scroll the layout to top
		    	sv.scrollTo(0, 0);
		    	
		    	// The contact panel requests the FAQ with the ASyncGetFaq code; its result may
		    	// open the review dialog through onTaskCompleted, and the keyboard opens on the
		    	// message field.
		    	view1.setVisibility(View.GONE); // Without gone it will reserve the space of hidden layout	
		    	view3.setVisibility(View.VISIBLE);
		    	
		    	// Check if there's any faq
    			new AsyncApiCall(ASyncGetFaq, SS10SettingsActivity.this, false).execute(WebApi.getFAQ());
		    	
				Tools.fixTopLayout(topLayout, alternativeBackButton, null, "SS10SettingsActivity");
				SS10SettingsActivity.this.view = 1;
				
				Tools.showKeyboard(SS10SettingsActivity.this, emailText);
		    }
		});
		
		
		final ImageView sendEmail = (ImageView) findViewById(R.id.emailOk);
			sendEmail.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View view) {
			    	Tools.hideKeyboard(SS10SettingsActivity.this);
			    	Sounds.buttonClick();	
			    	try { 
			    		// The message is URL-encoded as UTF-8 before it goes into the feedback
			    		// request, so "hi there" is sent as "hi+there". If the encoding is
			    		// refused, a toast is shown and no request is made. On success
			    		// onTaskCompleted clears the field.
			    		String feedBackMessage = URLEncoder.encode(emailText.getText().toString(), "UTF-8");
			    		new AsyncApiCall(ASyncSendMessage, SS10SettingsActivity.this, true).execute(WebApi.sendFeedbackMessage(feedBackMessage));
	    		
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						String emailErrorText = getResources().getString(R.string.ss10_email_error);
						Tools.toast(getApplicationContext(), emailErrorText);
					}
			    }
		});
		
		TextView emailSendOther = (TextView) findViewById(R.id.emailSendOther);
		emailSendOther.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view) {
		    	Sounds.buttonClick();	
		    	// Opens a blank email to the address in ss10_email, with no subject or body,
		    	// through createEmailIntent with fromScratch set to true.
		    	createEmailIntent("", true);
		    }
		});
		
		
		// Button disabled
    	sendEmail.setClickable(false);
		sendEmail.setImageResource(R.drawable.ss99_button_go_big_pushed);

        TextWatcher emailWatcher = new TextWatcher() {
    	   @Override
    	   public void afterTextChanged(Editable s) {
				int textLength = emailText.getText().toString().length();	
				// Check if the text is filled
				if (textLength > 0) {
					sendEmail.setImageResource(R.drawable.ss99_button_go_big_state);
					sendEmail.setClickable(true);
				} else {
		
					sendEmail.setImageResource(R.drawable.ss99_button_go_big_pushed);
					sendEmail.setClickable(false);
				}
    	   }

    	   @Override
    	   public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    	   @Override
    	   public void onTextChanged(CharSequence s, int start, int before, int count) {}
    	};
		
    	emailText.addTextChangedListener(emailWatcher);
		
		
		// ------------- Main Options ------------
		
		// LOGIN LAYOUT
		if (LocalStorage.getType().equals("fb")) {
			RelativeLayout layoutChangePassword = (RelativeLayout) findViewById(R.id.layout_changepassword);
			layoutChangePassword.setVisibility(View.GONE); 
		}
		
		
		// Button sound
		final ImageView soundButton = (ImageView) findViewById(R.id.sound_button);

		// Both toggle images reflect the stored settings at creation time, so they match what a
		// later click reads.
		if (! LocalStorage.getEnabledSound()) {
        	soundButton.setImageResource(R.drawable.ss10_button_sounds_off_state);
        } else {
        	soundButton.setImageResource(R.drawable.ss10_button_sounds_on_state);
        }
		
		// Button notifications
		final ImageView notificationsButton = (ImageView) findViewById(R.id.notifications_button);

		if (! LocalStorage.getEnabledNotifications()) {
        	notificationsButton.setImageResource(R.drawable.ss10_button_notifications_off_state);
        } else {
        	notificationsButton.setImageResource(R.drawable.ss10_button_notifications_on_state);
        }
		
	    soundButton.setOnClickListener(new View.OnClickListener() {
	       public void onClick(View v) {
	    		// The stored value decides the direction of the toggle. The click sound plays only
	    		// when sounds are being turned on, and each direction shows its own toast.
	    		Boolean soundEnabled = LocalStorage.getEnabledSound();
	    		if (! soundEnabled) {
	    			// Enable sounds
	    			LocalStorage.setEnabledSound(true);
	    			Sounds.buttonClick();
	    			soundButton.setImageResource(R.drawable.ss10_button_sounds_on_state);
	    			String soundON = getResources().getString(R.string.ss10_sound_on);
	    			Tools.toast(getApplicationContext(), soundON);
	    		} else {
	    			// Sounds off
	    			LocalStorage.setEnabledSound(false);
	    			soundButton.setImageResource(R.drawable.ss10_button_sounds_off_state);
	    			String soundOff = getResources().getString(R.string.ss10_sound_off);
	    			Tools.toast(getApplicationContext(), soundOff);
	    		}
	       }
	    });
	    
	    // Notification
	    notificationsButton.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// Same toggle pattern for notifications: read the stored flag, store its opposite,
	    		// update the image and show a toast.
	    		Boolean notificationsEnabled = LocalStorage.getEnabledNotifications();
	    		if (! notificationsEnabled) {
	    			// Enable notifications
	    			LocalStorage.setEnabledNotifications(true);
	    			Sounds.buttonClick();
	    			notificationsButton.setImageResource(R.drawable.ss10_button_notifications_on_state);
	    			String notificationON = getResources().getString(R.string.ss10_notifications_on);
	    			Tools.toast(getApplicationContext(), notificationON);
	    		} else {
	    			// Disable notifications
	    			LocalStorage.setEnabledNotifications(false);
	    			notificationsButton.setImageResource(R.drawable.ss10_button_notifications_off_state);
	    			String notificationOff = getResources().getString(R.string.ss10_notifications_off);
	    			Tools.toast(getApplicationContext(), notificationOff);
	    		}
	    	}
	    });
	    
	    // Button block user
	    final ImageView blockUser = (ImageView) findViewById(R.id.block);
	    blockUser.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {  
	    		Tools.hideKeyboard(SS10SettingsActivity.this);
	    		Sounds.buttonClick();
	    		// The field is read again at click time, and the confirmation dialog opens only
	    		// for a non-empty name; the watcher also keeps the button unclickable while the
	    		// field is empty.
	    		EditText username_blocktext = (EditText) findViewById(R.id.usernameBlock);
	    		String username = username_blocktext.getText().toString();
	    		if (username != null && username.length() != 0) {
	    			blockUserDialogBox(username, username_blocktext);
	    		}
	    	}
	    });
	    
    	// The block button starts unclickable until blockUserWatcher sees text in the username
    	// field.
    	blockUser.setClickable(false);

        TextWatcher blockUserWatcher = new TextWatcher() {
    	   @Override
    	   public void afterTextChanged(Editable s) {
				int textLength = username_blocktext.getText().toString().length();
				
				// Check if the text is filled
				if (textLength > 0) {
					blockUser.setImageResource(R.drawable.ss6_button_cancel_state);
					blockUser.setClickable(true);
				} else {
					blockUser.setImageResource(R.drawable.ss6_button_cancel_pushed);
					blockUser.setClickable(false);
				}
    	   }

    	   @Override
    	   public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    	   @Override
    	   public void onTextChanged(CharSequence s, int start, int before, int count) {}
    	};
	    
        username_blocktext.addTextChangedListener(blockUserWatcher);

		
		
		final ImageView changePasswordUser = (ImageView) findViewById(R.id.changePasswordOk);
		changePasswordUser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Tools.hideKeyboard(SS10SettingsActivity.this);
				// Without a connection no validation runs; a NoInternetDialog with an empty run
				// action is shown instead.
				if (WebInterface.hasInternetConnection()) {
					changePasswordHandlerClick();
				} else {
					new NoInternetDialog(SS10SettingsActivity.this) {
		        		@Override
		        		public void run() {
		        		}
		        	};
				}
			}

			private void changePasswordHandlerClick() {
				Sounds.buttonClick();		
    			EditText oldPasswordText = (EditText) findViewById(R.id.oldPassword);
    			String oldPassword = oldPasswordText.getText().toString();
    			
    			EditText newPasswordText = (EditText) findViewById(R.id.newPassword);
    			String newPassword = newPasswordText.getText().toString();
    			
    			EditText newPasswordAgainText = (EditText) findViewById(R.id.newPasswordAgain);
    			String newPasswordAgain = newPasswordAgainText.getText().toString();           
    			// Checks run in order: all three fields filled, the SHA-1 of the old password
    			// equal to the stored hash, both new entries equal, and a new password of at least
    			// 6 characters. The first failed check shows its toast. For example, a correct old
    			// password with "abc12" typed twice fails on length 5 < 6, and no request is sent.
    			if (oldPassword.length() > 0 && newPassword.length() > 0 && newPasswordAgain.length() > 0) {
    				if (WebApi.sha1Hash(oldPassword).equals(LocalStorage.getUserPassword())) {
		    			if (newPasswordAgain.equals(newPassword)) {
		    				if (newPassword.length() < 6) {
		    					String passwordNotValid = getResources().getString(R.string.ss1_password_not_valid);
		    					Tools.toast(getApplicationContext(), passwordNotValid);
						    } else {
						    	// The plain new password is kept in mNewPassword so
						    	// onTaskCompleted can hash and store it once the server result
						    	// arrives.
						    	mNewPassword = newPassword;
								new AsyncApiCall(ASyncSetNewPassword, SS10SettingsActivity.this, true).execute(WebApi.setNewPassword(mNewPassword));
						    }
							
		    			} else {
							Tools.toast(getApplicationContext(), getResources().getString(R.string.ss10_new_password_again_wrong));
		    			}
    				} else {
    					Tools.toast(getApplicationContext(), getResources().getString(R.string.ss10_old_password_wrong));
    				}
    			} else {
    				Tools.toast(getApplicationContext(), getResources().getString(R.string.ss10_fields_are_empty));
    			}
    			
			}
		});
    	// The change-password button starts unclickable until passwordWatcher sees all three
    	// fields filled.
    	changePasswordUser.setClickable(false);
	
        TextWatcher passwordWatcher = new TextWatcher() {
    	   @Override
    	   public void afterTextChanged(Editable s) {
				// One watcher is shared by the three password fields; an edit in any of them
				// re-checks all three lengths, so the button is enabled only when none is empty.
				int textLength1 = oldPasswordText.getText().toString().length();
				int textLength2 = newPasswordText.getText().toString().length();
				int textLength3 = newPasswordAgainText.getText().toString().length();
				
				// Check if all the texts are filled
				if (textLength1 > 0 && textLength2 > 0 && textLength3 > 0) {
					changePasswordUser.setImageResource(R.drawable.ss99_button_go_big_state);
					changePasswordUser.setClickable(true);
				} else {
					changePasswordUser.setImageResource(R.drawable.ss99_button_go_big_pushed);
					changePasswordUser.setClickable(false);
				}
    	   }

    	   @Override
    	   public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    	   @Override
    	   public void onTextChanged(CharSequence s, int start, int before, int count) {}
    	};
    	
        oldPasswordText.addTextChangedListener(passwordWatcher);
        newPasswordText.addTextChangedListener(passwordWatcher);
        newPasswordAgainText.addTextChangedListener(passwordWatcher);

		
		// Logout
		TextView logout = (TextView) findViewById(R.id.logout);
		logout.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view) {
		    	Sounds.buttonClick();
		    	
		    	logoutDialogBox();				
		    }
		});
		
		
	}
	
	

	/**
	 * Email Intent
	 */
	private void createEmailIntent(String emailText, boolean fromScratch) {
		// Builds an ACTION_SEND intent of type message/rfc822 addressed to the ss10_email
		// resource. Subject and body are added only when fromScratch is false. The chooser lets
		// the user pick an app, and if none can handle the intent a toast is shown instead.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL  , new String[]{getResources().getString(R.string.ss10_email)});
		if (! fromScratch) {
			i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.ss10_email_subject));
			i.putExtra(Intent.EXTRA_TEXT   , emailText);
		}
		try {
		    startActivity(Intent.createChooser(i, getResources().getString(R.string.ss10_email_intent)));
		} catch (ActivityNotFoundException ex) {
		    Tools.toast(getApplicationContext(), getResources().getString(R.string.ss10_email_no_app));
 		}
		
	}
	
	/**
	 * Return to the account activity, do logout
	 */
	private void showAccountActivityAndLogout() {
		// After Tools.logout, MainActivity is started and this activity finishes, so back does not
		// return to the settings of the logged-out user.
		Tools.logout(getApplicationContext());
    	Intent intent = new Intent(getApplicationContext(), MainActivity.class);
    	startActivity(intent);
    	finish();		
	}
	
	/**
	 * Ask if you want to block an user
	 * @param username 
	 * @param username_blocktext = editText box
	 */
	private void blockUserDialogBox(final String username, final EditText username_blocktext ){
		// The %username placeholder in the resource text is replaced by the typed name; a text
		// such as "Block %username?" with "bob" becomes "Block bob?".
		String msg = getResources().getString(R.string.ss10_block_user).replace("%username", username);
		final CustomAlertDialog alert = new CustomAlertDialog(this);
		alert.setText(msg);
        alert.setCancelable(false);
        
		alert.setYes(new View.OnClickListener() {
			public void onClick(View v) {
				Sounds.buttonClick();
				
				// Close the dialog
				alert.dismiss();	
				
	    		// The block request is sent only after Yes dismisses the dialog, while No only
	    		// dismisses it. Because the dialog is not cancelable, one of the two buttons must
	    		// be pressed.
	    		new AsyncApiCall(ASyncBlockUser, SS10SettingsActivity.this, true).execute(WebApi.blockUserASync(username));
			}
		});
		
		alert.setNo(new View.OnClickListener() {
			public void onClick(View v) {
				Sounds.buttonClick();
				
				// Close the dialog
				alert.dismiss();	
    			
			}
		});
		alert.show();		

	}
	
	/**
	 * Ask for logout
	 */
	private void logoutDialogBox(){
		String msg = getResources().getString(R.string.ss10_logout_confirmation);
		final CustomAlertDialog alert = new CustomAlertDialog(this);
		alert.setText(msg);
        alert.setCancelable(false);
        
		alert.setYes(new View.OnClickListener() {
			public void onClick(View v) {
				Sounds.buttonClick();
				
				// Close the dialog
				alert.dismiss();	
				
				// The logout runs only after confirmation; No leaves the session untouched.
				showAccountActivityAndLogout();
			}
		});
		
		alert.setNo(new View.OnClickListener() {
			public void onClick(View v) {
				Sounds.buttonClick();
				
				// Close the dialog
				alert.dismiss();	
    			
			}
		});
		alert.show();		

	}
	
	
	/**
	 * Offer to open the review link received with the FAQ
	 */
	private void openFaq(String text, final String url){
		final CustomAlertDialog alert = new CustomAlertDialog(this);
		alert.setText(text);
        alert.setCancelable(false);
        
		alert.setYes(new View.OnClickListener() {
			public void onClick(View v) {
				Sounds.buttonClick();

				// Close the dialog
				alert.dismiss();
				
				// Open the review link
		        Uri uri = Uri.parse(url);
		        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		        startActivity(intent);

			}
		});
		
		alert.setNo(new View.OnClickListener() {
			public void onClick(View v) {
				Sounds.buttonClick();
			
				// Close the dialog
				alert.dismiss();

			}
		});
		alert.show();		

	}
	
	
	/**
	 * Handling the device buttons (back)
	 */
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// If api supports > 5 and callback is not registered explicitly, parent will handle press
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	        onBackPressed();
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	
    /**
     * When press back
     */
    @Override
    public void onBackPressed() {
    	// On the main panel, back returns to the games activity; on a sub-panel it repeats
    	// alternativeBackButton's reset steps, except for the scroll to the top.
    	if (view == 0) {
    		Tools.goBackGamesActivity(this);
    	} else {
			final LinearLayout view1 = (LinearLayout) findViewById(R.id.view1);
			final LinearLayout view2 = (LinearLayout) findViewById(R.id.view2);
			final RelativeLayout view3 = (RelativeLayout) findViewById(R.id.view3);
			final TextView view2Text = (TextView) findViewById(R.id.view2_text);
			final WebView view2Web = (WebView) findViewById(R.id.view2_web);

	    	
	    	// Remove the textView or the webView
	    	view2.setVisibility(View.GONE);
	    	view3.setVisibility(View.GONE);
	    	view2Text.setText("");
	    	view2Text.setVisibility(View.GONE);
	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
	    		view2Web.clearView();
	    	} else {
	    		view2Web.loadUrl("about:blank");
	    	}
	    	view2Web.setVisibility(View.GONE);
	    	view1.setVisibility(View.VISIBLE);
	    	View topLayout = findViewById(R.id.topLayout);
			Tools.fixTopLayout(topLayout, defaultBackButton, profileButton, this.getClass().getSimpleName());
	    	view = 0;
    	}
    }
	
	/**
	 * Asynchronous operation callback (required)
	 */
	@Override
	public void onTaskCompleted(int thread, String result) {
	 	// validateJSON yields null for a result it rejects, and then no branch runs, so the fields
	 	// keep their text for another try.
	 	JSONObject jsonResult = WebInterface.validateJSON(getApplicationContext(), result);
		
		if (jsonResult != null){	 	
			if (thread == ASyncSetNewPassword) {		
				// Update login information because passwords changed
				LocalStorage.setEmailLogin(LocalStorage.getEmail(), WebApi.sha1Hash(mNewPassword), LocalStorage.getUsername(), LocalStorage.getGender());
				LocalStorage.setUserLogin(true);		
				
    			EditText oldPasswordText = (EditText) findViewById(R.id.oldPassword);
    			EditText newPasswordText = (EditText) findViewById(R.id.newPassword);
    			EditText newPasswordAgainText = (EditText) findViewById(R.id.newPasswordAgain);
    			ImageView changePasswordUser = (ImageView) findViewById(R.id.changePasswordOk);
				// Reset labels
				oldPasswordText.setText("");
				newPasswordText.setText("");
				newPasswordAgainText.setText("");
				changePasswordUser.setClickable(true);
				
			} else if (thread == ASyncBlockUser) {
				EditText username_blocktext = (EditText) findViewById(R.id.usernameBlock);
    			username_blocktext.setText("");
			} else if (thread == ASyncSendMessage) {
				EditText emailText = (EditText) findViewById(R.id.emailText);
				emailText.setText("");
			} else if (thread == ASyncGetFaq){
				// optInt defaults to 0 when the key is missing, so only an explicit value of 1
				// opens the review dialog, with the message and link read from msgReview and
				// reviewLink.
				int showMsgReviewBox = jsonResult.optInt("showMsgReviewBox", 0);
				
				if (showMsgReviewBox == 1){
					String msg = jsonResult.optString("msgReview");
					String url = jsonResult.optString("reviewLink");
					
					if (msg != null && url != null){
						openFaq(msg, url);
					}
				}
			}

			
		}	
	}

	/**
	 * Left with an empty body, so any result delivered through this three-argument form is ignored
	 * by this screen.
	 */
	@Override
	public void onTaskCompleted(int thread, Bundle vars, String result) {

	}
	
}
