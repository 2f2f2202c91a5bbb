/*
 * Collects a username and an avatar gender to finish creating an account after an email or FB
 * sign-up step whose details arrive as intent extras. onCreate reads the extras, wires the avatar
 * buttons to the gender field and both go buttons to one listener, and a text watcher switches the
 * buttons between a disabled glowing state and an enabled one. A go press checks connectivity,
 * then onMainOkButtonClicked checks the name and gender and, by the type extra, calls newUserEmail
 * or newUserFb. Each sends the data to the server, shows any message, and on success stores the
 * login, subscribes to push and opens ss17.
 */
package com.jalsavan.edu;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SS2UsernameActivity extends ActivityJalsaVan {

    private ImageView mainOkButton;

    private ImageView avatarBoyButton;

    private ImageView avatarGirlButton;

    /**
     * Empty until an avatar is picked; onMainOkButtonClicked sends nothing while it is empty, and
     * it is sent with either account type.
     */
    private String gender = "";

    /**
     * Reset to empty in the FB branch of onCreate; the name sent to the server is read from the
     * username field instead.
     */
    private String fbUsername = "";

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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Tools.setupGoogleAnalytics(this);

        // getExtras() must not be null and "type" must be present, since type.equals is called
        // below without a null check.
        final String email = this.getIntent().getExtras().getString("email");

        final String password = this.getIntent().getExtras().getString("password");

        final String type = this.getIntent().getExtras().getString("type");

        final String username = this.getIntent().getExtras().getString("username");

        // This local shadows the gender field; it only drives the avatar preselection in the FB
        // branch, while the field is set through the avatar handlers.
        String gender = this.getIntent().getExtras().getString("gender");

        final String fbid = this.getIntent().getExtras().getString("fbid");

        final String fbname = this.getIntent().getExtras().getString("fbname");

        final String fullname = this.getIntent().getExtras().getString("fullname");

        final String timezone = this.getIntent().getExtras().getString("timezone");

        final String locale = this.getIntent().getExtras().getString("locale");

        final String ageRangeMin = this.getIntent().getExtras().getString("ageRangeMin");

        final String ageRangeMax = this.getIntent().getExtras().getString("ageRangeMax");

        final String fBuserAccessToken = this.getIntent().getExtras().getString("fBuserAccessToken");

        L.debug("JalsaVan", "username activity email: " + email);
        L.debug("JalsaVan", "username activity type: " + type);
        L.debug("JalsaVan", "username activity username: " + username);
        L.debug("JalsaVan", "username activity gender: " + gender);
        L.debug("JalsaVan", "username activity fbid: " + fbid);
        L.debug("JalsaVan", "username activity name: " + fbname);
        L.debug("JalsaVan", "username activity name: " + fullname);
        L.debug("JalsaVan", "username activity timezone: " + timezone);
        L.debug("JalsaVan", "username activity locale: " + locale);
        L.debug("JalsaVan", "username activity ageRangeMin: " + ageRangeMin);
        L.debug("JalsaVan", "username activity ageRangeMax: " + ageRangeMax);

        setContentView(R.layout.ss2_main_username);
        doAfterSetContentView();

        Typeface tf = Fonts.returnFont(getApplicationContext(), "fonts/roboto_medium.ttf");
        final EditText username_edittext = (EditText) findViewById(R.id.username);
        username_edittext.setTypeface(tf);

        avatarBoyButton = (ImageView) this.findViewById(R.id.avatarBoy);
        avatarBoyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Sounds.buttonClick();
                onAvatarBoyButtonButtonClicked();
            }
        });

        avatarGirlButton = (ImageView) this.findViewById(R.id.avatarGirl);
        avatarGirlButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Sounds.buttonClick();
                onAvatarGirlButtonButtonClicked();
            }
        });

        mainOkButton = (ImageView) this.findViewById(R.id.mainOk);
        final ImageView mainOkButton2 = (ImageView) this.findViewById(R.id.mainOk2);
        // One listener serves both go buttons; a press on mainOk2 first hides mainOk.
        OnClickListener onClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.equals(mainOkButton2))
                    mainOkButton.setVisibility(View.INVISIBLE);
                Sounds.buttonClick();
                // Without a connection nothing is sent and a NoInternetDialog with an empty run is
                // shown instead.
                if (WebInterface.hasInternetConnection()) {
                    String fullnameEncoded = "";
                    // The full name is URL-encoded as UTF-8 before it goes on; if encoding throws,
                    // the empty string is passed.
                    try {
                        fullnameEncoded = URLEncoder.encode(fullname, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    ;
                    // The current field text goes in as the fbUsername argument, which newUserFb
                    // sends as the FB username.
                    onMainOkButtonClicked(email, password, type, fbid, fbname, username_edittext.getText().toString(), fullnameEncoded, timezone, locale, ageRangeMin, ageRangeMax, fBuserAccessToken);
                }
                else {
                    new NoInternetDialog(SS2UsernameActivity.this) {
                        @Override
                        public void run() {
                        }
                    };
                }
            }
        };
        mainOkButton.setOnClickListener(onClick);
        mainOkButton2.setOnClickListener(onClick);

        // Both go buttons start unclickable; only the watcher makes mainOk clickable, once the
        // field holds text.
        mainOkButton.setClickable(false);
        mainOkButton2.setClickable(false);

        final Animation animation = Tools.getButtonGlowAnimation(mainOkButton, mainOkButton2);

        // An empty field shows mainOk pushed and disabled with mainOk2 visible and glowing; any
        // text enables mainOk and stops the glow animation.
        username_edittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                int textLength = username_edittext.getText().toString().length();

                if (textLength == 0) {
                    mainOkButton.setImageResource(R.drawable.ss99_button_go_big_pushed);
                    mainOkButton.setClickable(false);

                    mainOkButton2.setImageResource(R.drawable.ss99_button_go_big_glow_state);
                    mainOkButton2.setVisibility(View.VISIBLE);
                    mainOkButton2.startAnimation(animation);
                } else {
                    mainOkButton.setImageResource(R.drawable.ss99_button_go_big_state);
                    mainOkButton.setClickable(true);
                    mainOkButton.setPressed(false);

                    mainOkButton2.clearAnimation();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // For FB users the field is cleared, which fires the watcher and puts the buttons in the
        // empty state; a gender extra equal to AVATAR_MALE or AVATAR_FEMALE preselects that
        // avatar, and a missing or other value leaves none selected.
        if (type.equals(Tools.USER_FB)) {

            if (gender == null) {
                gender = "";
            }
            fbUsername = "";
            username_edittext.setText("");
            if (gender.length() > 0) {
                if (gender.equals(Tools.AVATAR_MALE)) {
                    onAvatarBoyButtonButtonClicked();
                } else if (gender.equals(Tools.AVATAR_FEMALE)) {
                    onAvatarGirlButtonButtonClicked();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ok;
        // Below ECLAIR a first back press goes to onBackPressed and is consumed; otherwise the key
        // is passed to super.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
            ok = true;
        } else {
            ok = super.onKeyDown(keyCode, event);
        }
        return ok;
    }

    @Override
    public void onBackPressed() {
        // Opens MainActivity and finishes this one, so it is taken off the back stack.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Marks the male avatar active and the female inactive, and records AVATAR_MALE as the gender
     * sent on registration.
     */
    private void onAvatarBoyButtonButtonClicked() {
        avatarBoyButton.setImageResource(R.drawable.ss2_button_avatar_male_active);
        avatarGirlButton.setImageResource(R.drawable.ss2_button_avatar_female_inactive);
        gender = Tools.AVATAR_MALE;
    }

    /**
     * Mirror of the male handler, recording AVATAR_FEMALE.
     */
    private void onAvatarGirlButtonButtonClicked() {
        avatarBoyButton.setImageResource(R.drawable.ss2_button_avatar_male_inactive);
        avatarGirlButton.setImageResource(R.drawable.ss2_button_avatar_female_active);
        gender = Tools.AVATAR_FEMALE;
    }

    private void onMainOkButtonClicked(String email, String password, String type, String fbid, String fbname, String fbUsername, String fullname, String timezone, String locale, String ageRangeMin, String ageRangeMax, String fBuserAccessToken) {

        final EditText username_edittext = (EditText) findViewById(R.id.username);
        String username = username_edittext.getText().toString();

        // Checks run in order: an empty name shows ss2_empty_username, then a missing gender shows
        // ss2_select_avatar; only when both pass is a request sent, and a type other than
        // USER_EMAIL or USER_FB sends nothing.
        if (username == null || username.length() == 0) {
            String pickUsername = getResources().getString(R.string.ss2_empty_username);
            Tools.toast(getApplicationContext(), pickUsername);
        } else if (gender.length() == 0) {
            String selectAvatar = getResources().getString(R.string.ss2_select_avatar);
            Tools.toast(getApplicationContext(), selectAvatar);
        } else {

            if (type.equals(Tools.USER_EMAIL)) {
                newUserEmail(email, password, username);
            } else if (type.equals(Tools.USER_FB)) {
                newUserFb(email, username, fbid, fbname, fbUsername, fullname, timezone, locale, ageRangeMin, ageRangeMax, fBuserAccessToken);
            }
        }
    }

    private void newUserEmail(String email, String password, String username) {
        // The server reply comes back as a JSONObject from this call; "success" and "showMsgBox"
        // are required, and a missing one throws JSONException, which is printed and nothing else
        // happens.
        JSONObject response = WebApi.newUserEmailType(getApplicationContext(), email, password, username, gender);
        L.debug(response.toString());

        try {
            String success = response.getString("success");
            int showMsgBox = response.getInt("showMsgBox");
            // The message and the success result are independent, so a reply can show a toast and
            // still log in; a non-empty suggestedUsername replaces the field text, which re-runs
            // the watcher.
            if (showMsgBox == 1) {
                String msg = response.getString("msg");
                Tools.toast(getApplicationContext(), msg);

                String suggestedUsername = response.optString("suggestedUsername");
                if (suggestedUsername.length() > 0 && !suggestedUsername.equals(null)) {
                    EditText username_edittext = (EditText) findViewById(R.id.username);
                    username_edittext.setText(suggestedUsername);
                }
            }
            if (success.equals("1")) {
                // Stores the password only as the result of WebApi.sha1Hash, then marks the user
                // logged in and subscribes to push before opening ss17 with ss3 passed as
                // "destination".
                LocalStorage.setEmailLogin(email, WebApi.sha1Hash(password), username, gender);
                LocalStorage.setUserLogin(true);
                Parse.subscribeToPush();
                Bundle bundle=new Bundle();
                bundle.putString("destination", ActivityLoader.ss3);
                ActivityLoader.load(this, ActivityLoader.ss17, bundle);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void newUserFb(String email, String username, String fbid, String fbname, String fBusername, String fullname, String timezone, String locale, String ageRangeMin, String ageRangeMax, String fBuserAccessToken) {
        // Same reply handling as newUserEmail, without the suggested-name step; here the message
        // is also written to the debug log.
        JSONObject response = WebApi.newUserFbType(getApplicationContext(), email, fbid, username, fBusername, gender, fullname, timezone, locale, ageRangeMin, ageRangeMax, fBuserAccessToken);
        try {
            String success = response.getString("success");
            int showMsgBox = response.getInt("showMsgBox");
            if (showMsgBox == 1) {
                String msg = response.getString("msg");
                Tools.toast(getApplicationContext(), msg);
                L.debug("JalsaVan", msg);
            }
            if (success.equals("1")) {
                LocalStorage.setUserLogin(true);
                // Stores the FB id, email, chosen username, gender and access token; no password
                // is kept for this account type.
                LocalStorage.setFbLogin(fbid, email, fBusername, gender, fBuserAccessToken);
                Parse.subscribeToPush();
                Bundle bundle=new Bundle();
                bundle.putString("destination", ActivityLoader.ss3);
                ActivityLoader.load(this, ActivityLoader.ss17, bundle);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
