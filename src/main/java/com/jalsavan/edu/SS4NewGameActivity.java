/*
 * Lets the player start a new game against a random opponent, a typed username, a Facebook friend,
 * a recent opponent, or an online player inside a chosen level range, and sends invitation text
 * through WhatsApp, Viber or a share chooser. onCreate wires the pickers and buttons, fills the
 * recent-opponent list from local storage and sends the friends request. Replies to AsyncApiCall
 * requests come back through onTaskCompleted, which tells them apart by the ids 0, 1 and 2. The
 * random game and the invitations use inline AsyncTasks instead. The aSyncKilled flag is cleared
 * in onCreate, onStart and onResume and set in onPause, onStop and onDestroy, so replies that
 * arrive while the screen is not in front are dropped.
 */
package com.jalsavan.edu;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.jalsavan.edu.util.CustomAlertDialog;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.simonvt.numberpicker.NumberPicker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SS4NewGameActivity extends ActivityJalsaVan implements OnItemClickListener, AsyncApiCallOnTaskCompleted {
    /**
     * Rows for the friends list. This same list backs the friends adapter, so onItemClick can use
     * the clicked position as an index into it.
     */
    private List<SS4ListItemFriendsRow> SS4ListItemFriendsRows;
    /**
     * Rows for the recent-opponents list, one per distinct username, built once in onCreate from
     * stored past opponents.
     */
    private List<SS4ListItemFriendsRow> SS4ListItemPastUserRows;
    /**
     * Rows for the online-player search results. It is recreated on each search and refilled when
     * the reply arrives.
     */
    private List<SS4ListItemFriendsRow> SS4ListItemPlayerRows;

    /**
     * Display name and package prefix pairs passed to shareWithApp. The name picks the invitation
     * type and fills the missing-app message, and the package picks the target activity.
     */
    private final String NAME_WHATSAPP = "WhatsApp";
    private final String PNAME_WHATSAPP = "com.whatsapp";

    private final String NAME_VIBER = "Viber";
    private final String PNAME_VIBER = "com.viber.voip";
    
    /**
     * Request ids passed to AsyncApiCall and handed back as the thread argument of
     * onTaskCompleted. They must stay distinct because they are the only way a reply is matched to
     * its request.
     */
    private int ASyncStartNewGameAgainstPlayer = 0;
    private int ASyncGetFriends = 1;
    private int ASyncGetPlayersOnline = 2;

    /**
     * Opponent name for the pending game request. startGameAgainstPlayer sets it when the user
     * confirms, and onTaskCompleted reads it to cache the new game with that name.
     */
    private String newGameUsername = "";

    /**
     * While true, onTaskCompleted ignores every reply. A request that finishes while the activity
     * is paused or stopped therefore changes no views and starts no activity.
     */
    private boolean aSyncKilled = false;

    private Pollfish pollfish = null;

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
        // Also set in onPause. Stop comes after pause, so this keeps the flag set until onStart or
        // onResume clears it again.
        aSyncKilled = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        aSyncKilled = true;
    }
    
    public void onResume() {
        super.onResume();

        // Created only on the first resume. Later resumes reuse the same instance.
        if ( pollfish == null ) {
            pollfish = new Pollfish(this, Pollfish.MODE_SHOW_ICON);
        }

        aSyncKilled = false;
    }

    /**
     * Styles the picker's text by reflection. It looks up a private field named
     * mSelectorWheelPaint on the picker's runtime class, sets its paint size and the size and bold
     * face of the child EditText, then redraws. The size is in pixels, which matches the
     * getDimension values passed in onCreate. getDeclaredField finds only fields declared by that
     * exact class, so a subclass or a missing field throws NoSuchFieldException. That exception is
     * swallowed and the loop tries the next child.
     */
    public static boolean setNumberPickerTextSize(NumberPicker number_picker, float size) {
        int count = number_picker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = number_picker.getChildAt(i);
            // Only an EditText child triggers the change. A picker with no such child falls
            // through to false untouched.
            if (child instanceof EditText)
                try {
                    Field selectorWheelPaintField = number_picker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(number_picker)).setTextSize(size);
                    ((EditText) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                    ((EditText)child).setTypeface(null,Typeface.BOLD);
                    number_picker.invalidate();
                    // Stops at the first EditText styled, so at most one child is changed per
                    // call.
                    return true;
                } catch (NoSuchFieldException e) {
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                }
        }
        // Reached when no EditText child exists or every reflection attempt failed. The callers in
        // onCreate ignore this result.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // resets aSyncKilled
        aSyncKilled = false;

        setContentView(R.layout.ss4_newgame);
        // Runs after the layout is inflated so that the shared setup can find the views.
        doAfterSetContentView();

        // fix top section
        final View topLayout = findViewById(R.id.topLayout);
        // defaultBackButton is a field initializer, so it is already assigned when onCreate runs.
        // The search view later swaps it for alternativeBackButton.
        Tools.fixTopLayout(topLayout, defaultBackButton, null, this.getClass().getSimpleName());

        Tools.setupGoogleAnalytics(this);

        ImageView sl = (ImageView) findViewById(R.id.searchLevel);

        final NumberPicker np1 = (NumberPicker) findViewById(R.id.numberPicker1);
        final NumberPicker np2 = (NumberPicker) findViewById(R.id.numberPicker2);

        // Both pickers span levels 1 to Avatar.MAX_AVATAR. np1 starts at 1 and np2 at the maximum,
        // so the first search covers every level.
        np1.setMaxValue(Avatar.MAX_AVATAR);
        np1.setMinValue(1);
        np1.setValue(1);
        np1.setFocusable(true);
        np1.setFocusableInTouchMode(true);
        // Each listener compares its new value with the other picker's current value. The search
        // button is greyed and disabled while the minimum is above the maximum. For example, np1
        // moved to 6 with np2 at 4 disables it, and moving np2 up to 6 enables it again.
        np1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (np2.getValue() < newVal) {
                    sl.setImageResource(R.drawable.ss99_button_go_middle_pushed);
                    sl.setEnabled(false);
                } else {
                    sl.setImageResource(R.drawable.ss99_button_go_middle_state);
                    sl.setEnabled(true);
                }
            }
        });
        
        // getDimension returns pixels, which is the unit setNumberPickerTextSize applies to the
        // EditText.
        setNumberPickerTextSize(np1,getResources().getDimension(R.dimen.SS4ScrollTextSize));

        L.debug("SS4ScrollTextSize:"+getResources().getDimension(R.dimen.SS4ScrollTextSize));

        np2.setMaxValue(Avatar.MAX_AVATAR);
        np2.setMinValue(1);
        np2.setValue(Avatar.MAX_AVATAR);
        np2.setFocusable(true);
        np2.setFocusableInTouchMode(true);
        np2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (np1.getValue() > newVal) {
                    sl.setImageResource(R.drawable.ss99_button_go_middle_pushed);
                    sl.setEnabled(false);
                } else {
                    sl.setImageResource(R.drawable.ss99_button_go_middle_state);
                    sl.setEnabled(true);
                }
            }
        });

        setNumberPickerTextSize(np2,getResources().getDimension(R.dimen.SS4ScrollTextSize));

        JSONArray friends = new JSONArray();
        // Stored recent opponents. The value can be null when nothing was saved, and the
        // past-opponents code below checks for that.
        JSONArray pastUserOpponents = LocalStorage.retrieveJSONArray("prefs_user_past_opponents");

        Typeface tf = Fonts.returnFont(getApplicationContext(),"fonts/roboto_medium.ttf");

        final EditText username_edittext = (EditText) findViewById(R.id.username);
        // Fonts.returnFont may yield null. In that case the field keeps its default face.
        if ( tf != null ) {
            username_edittext.setTypeface(tf);
        }

        ImageView facebookButton = (ImageView) findViewById(R.id.facebook);
        facebookButton.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {

                if (WebInterface.hasInternetConnection()) {
                    Sounds.buttonClick();
                    // Friends can be listed only for an account whose login type is "fb". Any
                    // other type shows a toast instead.
                    if ( LocalStorage.getType().equals("fb") ) {
                        Tools.startFacebookFriendsActivity(SS4NewGameActivity.this);
                    } else {
                        String fbMissing = getResources().getString(R.string.ss4_facebook_missing);
                        Tools.toast(getApplicationContext(), fbMissing);
                    }
                } else {
                    new NoInternetDialog(SS4NewGameActivity.this) {
                        public void run() {

                        }
                    };
                }
            }
        });

        ImageView whatsAppButton = (ImageView) findViewById(R.id.whatsapp);

        ImageView viberAppButton = (ImageView) findViewById(R.id.vyber);

        // Tournament mode hides the WhatsApp and Viber buttons and leaves them without listeners.
        // The generic share button below stays active in every mode.
        if ( LocalStorage.getTournamentMode() > 0 ) {
            whatsAppButton.setVisibility(View.GONE);
            viberAppButton.setVisibility(View.GONE);
        } else {

            whatsAppButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View v) {
                    Sounds.buttonClick();
                    if (WebInterface.hasInternetConnection()) {
                        // The internet check runs on the UI thread before any request is sent.
                        // Without a connection only the dialog appears.
                        shareWithApp(NAME_WHATSAPP, PNAME_WHATSAPP);
                    } else {
                        new NoInternetDialog(SS4NewGameActivity.this) {
                            public void run() {

                            }
                        };
                    }
                }
            });

            viberAppButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View v) {
                    Sounds.buttonClick();
                    if (WebInterface.hasInternetConnection()) {
                        shareWithApp(NAME_VIBER, PNAME_VIBER);
                    } else {
                        new NoInternetDialog(SS4NewGameActivity.this) {
                            public void run() {

                            }
                        };
                    }
                }
            });
        }

        ImageView extraAppButton = (ImageView) findViewById(R.id.extra);

        extraAppButton.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {
                Sounds.buttonClick();
                if (WebInterface.hasInternetConnection()) {

                    // Fetches the invitation text in the background. A share chooser is opened
                    // only when the reply has success "1". A missing key throws JSONException,
                    // which is caught, and nothing is shown.
                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            return WebApi.getInviteText("&type=other");
                        }

                        @Override
                        protected void onPostExecute(JSONObject invitation) {
                            try {

                                // The chooser opens only for success "1". Any other value leaves
                                // the screen unchanged.
                                if (invitation.getString("success").equals("1") ) {

                                    String shareBody = invitation.getString("invitationText");
                                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    sharingIntent.setType("text/plain");
                                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
                                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                                    startActivity(Intent.createChooser(sharingIntent, "share"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }.execute();
                } else {
                    new NoInternetDialog(SS4NewGameActivity.this) {
                        public void run() {

                        }
                    };
                }
            }
        });

        ImageView randomGame = (ImageView) findViewById(R.id.random);
        randomGame.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {
                Sounds.buttonClick();
                if (WebInterface.hasInternetConnection()) {
                    // The internet check comes first. Without a connection the confirmation dialog
                    // from startRandomGame never opens.
                    startRandomGame();
                } else {
                    new NoInternetDialog(SS4NewGameActivity.this) {
                        public void run() {

                        }
                    };
                }
            }
        });

        sl.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {
                Sounds.buttonClick();

                // validates user is pro member
                int isProUser = LocalStorage.getIsProUser();
                // Searching online players needs a pro account. A value of 0 shows the upgrade
                // alert and sends no request.
                if (isProUser == 0) {
                    Tools.displayNoProAlert(SS4NewGameActivity.this, "ss4");
                } else {
                    FrameLayout section1 = (FrameLayout) findViewById(R.id.section1);
                    FrameLayout section4 = (FrameLayout) findViewById(R.id.section4);

                    FrameLayout listfriends = (FrameLayout) findViewById(R.id.listfriends);
                    RelativeLayout listfriendsBottom = (RelativeLayout) findViewById(R.id.listfriends_bottom);

                    FrameLayout listoppo = (FrameLayout) findViewById(R.id.listoppo);
                    RelativeLayout listoppoBottom = (RelativeLayout) findViewById(R.id.listoppo_bottom);

                    // Hides the default sections and both lists so that only the search results
                    // area remains visible. alternativeBackButton reverses these same six views.
                    section1.setVisibility(View.GONE);
                    section4.setVisibility(View.GONE);
                    listfriends.setVisibility(View.GONE);
                    listfriendsBottom.setVisibility(View.GONE);
                    listoppo.setVisibility(View.GONE);
                    listoppoBottom.setVisibility(View.GONE);

                    int levelMin = np1.getValue();
                    int levelMax = np2.getValue();

                    // Orders the bounds whatever the picker positions. For example, np1 at 7 and
                    // np2 at 4 give levelMin 4 and levelMax 7.
                    if (np1.getValue() > np2.getValue()) {
                        levelMin = np2.getValue();
                        levelMax = np1.getValue();
                    }

                    // A fresh list is created before the request. onTaskCompleted clears and
                    // refills this list when the reply arrives.
                    SS4ListItemPlayerRows = new ArrayList<SS4ListItemFriendsRow>();
                    new AsyncApiCall(ASyncGetPlayersOnline, SS4NewGameActivity.this, true).execute(WebApi.getPlayersOnline(levelMin, levelMax));

                    final View topLayout = findViewById(R.id.topLayout);
                    // Back now returns to the default sections instead of leaving the screen.
                    Tools.fixTopLayout(topLayout, alternativeBackButton, null, SS4NewGameActivity.this.getClass().getSimpleName());
                }
            }
        });

        final ImageView usernameGame = (ImageView) findViewById(R.id.usernameGame);

        usernameGame.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {
                Sounds.buttonClick();

                String username = username_edittext.getText().toString();
                if (username != null && username.length() != 0) {
                    // Cleared at once; the name is assigned again only when the user confirms in
                    // startGameAgainstPlayer. Unlike the list path, this path does not check the
                    // internet connection first.
                    newGameUsername = "";
                    startGameAgainstPlayer(username);

                }
            }
        });
        // Starts unclickable because the field is empty. The watcher below enables the button as
        // soon as text is entered.
        usernameGame.setClickable(false);

        TextWatcher watcher = new TextWatcher() {


            @Override
            public void afterTextChanged(Editable s) {
                int textLength = username_edittext.getText().toString().length();

                // Any non-empty text, including spaces, makes the button clickable and shows its
                // active image. Clearing the text reverts both.
                if (textLength > 0) {
                    usernameGame.setImageResource(R.drawable.ss99_button_go_middle_state);
                    usernameGame.setClickable(true);
                } else {
                    usernameGame.setImageResource(R.drawable.ss99_button_go_middle_pushed);
                    usernameGame.setClickable(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {


            }
        };
        username_edittext.addTextChangedListener(watcher);

        SS4ListItemFriendsRows = new ArrayList<SS4ListItemFriendsRow>();
        // Friends are fetched once per creation. The reply is handled in onTaskCompleted under
        // ASyncGetFriends and appends to this freshly created list.
        new AsyncApiCall(ASyncGetFriends, this, true).execute(WebApi.getFriends());

        SS4ListItemPastUserRows = new ArrayList<SS4ListItemFriendsRow>();

        // Hides the recent-opponents section when storage holds nothing. A non-empty array keeps
        // the section visible even if its rows later fail to parse.
        if (pastUserOpponents == null || pastUserOpponents.length() < 1) {
            FrameLayout listoppo = (FrameLayout) findViewById(R.id.listoppo);
            listoppo.setVisibility(View.GONE);
            RelativeLayout listoppo_bottom = (RelativeLayout) findViewById(R.id.listoppo_bottom);
            listoppo_bottom.setVisibility(View.GONE);
        }

        if(pastUserOpponents!=null){
            Map<String, Integer> shownOpponents = new HashMap<String, Integer>();
            int pastUserOpponentsLength = pastUserOpponents.length();
            // At most the first 20 stored entries are read. The cap counts entries read, not
            // distinct names, so 20 entries of one name yield a single row.
            if(pastUserOpponentsLength > 20) {
                pastUserOpponentsLength = 20;
            }
            for(int i = 0 ; i < pastUserOpponentsLength; i++){
                try {
                    JSONObject row = pastUserOpponents.getJSONObject(i);
                    String opponentUsername = row.getString("opponentUsername");
                    int avatarIdOpponent = row.getInt("avatarIdOpponent");
                    // Badge and picture are optional and default to 0 and the empty string. A
                    // missing username or avatar id throws JSONException, which skips only that
                    // entry.
                    int avatarBadgeIdOpponent = row.optInt("avatarBadgeIdOpponent", 0);
                    String opponentProfilePic = row.optString("opponentProfilePic");

                    // The map acts as a set of names already shown, so the first entry for a name
                    // wins. For example, entries ann, bob, ann give the rows ann and bob.
                    if (!shownOpponents.containsKey(opponentUsername) ) {
                        shownOpponents.put(opponentUsername,1);
                        SS4ListItemFriendsRow item = new SS4ListItemFriendsRow(opponentUsername, avatarIdOpponent, avatarBadgeIdOpponent, opponentProfilePic);
                        SS4ListItemPastUserRows.add(item);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The adapter is built from the same list instance that onItemClick indexes, and
            // getListViewSize is called after the adapter is set.
            ListView mylistview2 = (ListView) findViewById(R.id.listPastPlayers);
            SS4ListItemFriendsAdapter adapter = new SS4ListItemFriendsAdapter(getApplicationContext(), this, SS4ListItemPastUserRows);
            mylistview2.setAdapter(adapter);
            Tools.getListViewSize(mylistview2);
            mylistview2.setOnItemClickListener(this);
        }

        // Help on top of transparent layer 
        final RelativeLayout transparentHelp = (RelativeLayout) findViewById(R.id.transparentHelp);
    	
    	// Accessed up to 3 times
        int accessed = LocalStorage.accessedSS4();
        
        // The help overlay appears only while accessedSS4 returns 3 or less.
        if ( accessed <= 3 ) {
        	// Adding 0.5 before the int cast rounds to the nearest pixel, so 120.6 px becomes 121
        	// instead of 120.
        	int help1Width = (int) (getResources().getDimension(R.dimen.SS4Help1Width)+0.5f);
        	int help1Height = (int) (getResources().getDimension(R.dimen.SS4Help1Height)+0.5f);
        	int help2Width = (int) (getResources().getDimension(R.dimen.SS4Help2Width)+0.5f);
        	int help2Height = (int) (getResources().getDimension(R.dimen.SS4Help2Height)+0.5f);
        	
        	ImageView help1 = (ImageView) findViewById(R.id.help1);
        	Picasso.with(this).load(R.drawable.ss4_help_new_random_game).resize(help1Width, help1Height).into(help1);
        	
        	ImageView help2 = (ImageView) findViewById(R.id.help2);
        	Picasso.with(this).load(R.drawable.ss4_help_see_facebook_friends).resize(help2Width, help2Height).into(help2);        	
        	
        	transparentHelp.setVisibility(View.VISIBLE);
        }

        // Set even when the overlay stays hidden. A tap anywhere on the overlay dismisses it for
        // this visit.
        transparentHelp.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            	transparentHelp.setVisibility(View.GONE);
            }	
        });        
        
    }

    /**
     * Asks for confirmation before requesting a random game. The dialog cannot be cancelled, so it
     * closes only through yes or no, and only yes sends the request.
     */
    private void startRandomGame() {

        String msg=getResources().getString(R.string.ss4_new_random_game);

        final CustomAlertDialog alert = new CustomAlertDialog(SS4NewGameActivity.this);
        alert.setText(msg);
        alert.setCancelable(false);
        alert.setYes(new OnClickListener() {


            @Override
            public void onClick(View v) {
                Sounds.buttonClick();
                alert.dismiss();
                // The random-game request runs in the background, and its reply is read on the UI
                // thread. Any failure to parse the reply is only logged.
                new AsyncTask<Void, Void, JSONObject>() {
                    @Override
                    protected JSONObject doInBackground(Void... params) {
                        return WebApi.startNewRandomGame();
                    }

                    @Override
                    protected void onPostExecute(JSONObject randomGame) {
                        try {

                            // showMsgBox is required. If the key is missing, getInt throws before
                            // success is checked, so no game starts. A value of 1 toasts the
                            // server message whether or not the game started.
                            int showMsgBox = randomGame.getInt("showMsgBox");
                            if ( showMsgBox == 1 ) {
                                String msg = randomGame.getString("msg");
                                Tools.toast(getApplicationContext(), msg);
                            }

                            if ( randomGame.getString("success").equals("1") ) {
                                int gameId = randomGame.getInt("gameId");
                                // A random game has no known opponent yet, so the game is cached
                                // with an empty name.
                                Cache.newGame(gameId, "");
                                JSONArray topics = randomGame.getJSONArray("categoryIds");

                                // Cache the topics and topic ids
                                Cache.topics(gameId,topics);
                                // Passes the id as the raw string from the reply and the topic ids
                                // as JSON text, the same shape the player-game path builds with
                                // String.valueOf.
                                Tools.startTopicActivity(SS4NewGameActivity.this, randomGame.getString("gameId"), topics.toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }.execute();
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

    /**
     * Confirms a game against the given username and, on yes, sends the request under
     * ASyncStartNewGameAgainstPlayer. The reply is processed in onTaskCompleted.
     */
    private void startGameAgainstPlayer(final String username) {

        String msg=getResources().getString(R.string.ss4_new_game);
        // The message resource carries a %username placeholder. Each occurrence is replaced, so a
        // template with two placeholders shows the name twice.
        msg = msg.replace("%username", username);

        final CustomAlertDialog alert = new CustomAlertDialog(SS4NewGameActivity.this);
        alert.setText(msg);
        alert.setCancelable(false);
        alert.setYes(new OnClickListener() {


            @Override
            public void onClick(View v) {
                Sounds.buttonClick();
                alert.dismiss();
                new AsyncApiCall(ASyncStartNewGameAgainstPlayer, SS4NewGameActivity.this, true).execute(WebApi.startNewGameAgainstPlayerASync(username));
                // Assigned right after the request is handed to AsyncApiCall. onTaskCompleted
                // reads it when the reply arrives and caches the game under this name.
                newGameUsername = username;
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

    /**
     * Sets aSyncKilled before the lists are cleared and set to null, so a late reply cannot reach
     * onTaskCompleted's list code after teardown.
     */
    public void onDestroy() {
        super.onDestroy();

        aSyncKilled = true;

        if ( SS4ListItemFriendsRows != null ) {
            SS4ListItemFriendsRows.clear();
            SS4ListItemFriendsRows = null;
        }

        if ( SS4ListItemPastUserRows  != null ) {
            SS4ListItemPastUserRows.clear();
            SS4ListItemPastUserRows = null;
        }

        if ( SS4ListItemPlayerRows  != null ) {
            SS4ListItemPlayerRows.clear();
            SS4ListItemPlayerRows = null;
        }

        // Releases the drawables under the root view once the lists are gone.
        Tools.unbindDrawables(findViewById(R.id.ss4_root));

        // Only a request to the collector. The Java runtime may ignore it.
        System.gc();
    }

    /**
     * Handles taps from all three lists, because each adapter installs this activity as its
     * listener. The clicked ListView's id selects the backing row list, and position indexes into
     * it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        String username=null;
        Sounds.buttonClick();

        // An unknown parent id leaves username null, so the tap does nothing past the click sound.
        if (parent.getId() ==  R.id.listFriends ) {
            username = SS4ListItemFriendsRows.get(position).getUsername();
        } else if (parent.getId() == R.id.listPastPlayers )  {
            username = SS4ListItemPastUserRows.get(position).getUsername();
        } else if (parent.getId() == R.id.listPlayers)  {
            username = SS4ListItemPlayerRows.get(position).getUsername();
        }

        // Unlike the typed-name path, a list tap checks the connection before showing the
        // confirmation dialog.
        if (username != null && username.length() != 0) {
            if (WebInterface.hasInternetConnection()) {
                startGameAgainstPlayer(username);
            } else {
                new NoInternetDialog(SS4NewGameActivity.this) {
                    public void run() {

                    }
                };
            }
        }
    }

    // back button overridden methods
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only on platforms below ECLAIR does a first back key press call onBackPressed directly.
        // Newer platforms route back through the default handling instead.
        if ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ECLAIR)
                && (keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            onBackPressed();

        }
        // The key is always passed on to the default handling, including after the call above.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back always leaves for the games screen, even while search results are showing. Only the
     * top-bar button returns to the default sections.
     */
    @Override
    public void onBackPressed() {
        Tools.goBackGamesActivity(SS4NewGameActivity.this);
    }

    /**
     * Fetches app-specific invitation text in the background, then sends it straight to the first
     * installed activity whose package matches packageName. If none matches, it shows a toast
     * naming the app.
     */
    private void shareWithApp(final String appName, final String packageName)
    {
        // The invitation text is fetched in the background and used on the UI thread.
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                JSONObject invitation;
                // Only the exact name "Viber" picks the viber type. Every other name, WhatsApp
                // included, asks for the whatsapp text.
                if ( appName.equals("Viber") ) {
                    invitation = WebApi.getInviteText("&type=viber");
                } else {
                    invitation = WebApi.getInviteText("&type=whatsapp");
                }
                return invitation;
            }

            @Override
            protected void onPostExecute(JSONObject invitation) {
                try {

                    if (invitation.getString("success").equals("1") ) {
                        final String invitationText = invitation.getString("invitationText");

                        final Intent sendIntent = new Intent(
                                android.content.Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, invitationText);
                        // Lists every activity that accepts a plain-text ACTION_SEND. The search
                        // below scans these in the order the package manager returns them.
                        List<ResolveInfo> matches = App.getContextOfApplication()
                                .getApplicationContext().getPackageManager()
                                .queryIntentActivities(sendIntent, 0);
                        boolean appFound = false;
                        for (final ResolveInfo info : matches) {
                            // Prefix match, so a longer package name that begins with packageName
                            // also counts. The first match in list order is used.
                            if (info.activityInfo.packageName
                                    .startsWith(packageName)) {
                                final ComponentName name = new ComponentName(
                                        info.activityInfo.applicationInfo.packageName,
                                        info.activityInfo.name);
                                sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
                                // from the application context, not from this activity.
                                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                // The explicit component makes the send go straight to the matched
                                // activity with no chooser.
                                sendIntent.setComponent(name);
                                appFound = true;
                                break;
                            }
                        }
                        if (appFound) {
                            App.getContextOfApplication().startActivity(sendIntent);
                        } else {
                            String appMissing = App
                                    .getContextOfApplication().getResources()
                                    .getString(R.string.ss4_app_missing);
                            // The %app placeholder is replaced by the display name, such as
                            // WhatsApp or Viber.
                            appMissing = appMissing.replace("%app", appName);
                            Tools.toast(getApplicationContext(), appMissing);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Replies that carry a Bundle are not used by this screen and are ignored.
     */
    @Override
    public void onTaskCompleted(int thread, Bundle vars, String result) {
    }

    /**
     * Single dispatch point for the three AsyncApiCall requests. The reply is validated, dropped
     * if invalid or if aSyncKilled is set, and then routed by the thread id. Ids other than 0, 1
     * and 2 fall through with no effect.
     */
    @Override
    public void onTaskCompleted(int thread, String result) {

        // validateJSON returns null for a reply it rejects, and null is ignored below.
        JSONObject jsonResult = WebInterface.validateJSON(getApplicationContext(), result);

        if ( jsonResult != null && !aSyncKilled ) {

            if ( thread == ASyncStartNewGameAgainstPlayer ) {

                int success = jsonResult.optInt("success",0);
                int gameId = jsonResult.optInt("gameId",0);
                JSONArray topics = jsonResult.optJSONArray("categoryIds");

                // All three conditions must hold. Missing keys default to 0 or null through the
                // opt calls, so an incomplete reply starts nothing.
                if ( success == 1 && gameId > 0 && topics != null ) {
                    // Cache the newGame
                    Cache.newGame(gameId, newGameUsername);

                    // Cache the topics and topic ids
                    Cache.topics(gameId,topics);

                    // Start the topic selection activity
                    Tools.startTopicActivity(this, String.valueOf(gameId), topics.toString());
                }
            } else  if (thread == ASyncGetFriends) {

                FrameLayout listfriends = (FrameLayout) findViewById(R.id.listfriends);
                RelativeLayout listfriends_bottom = (RelativeLayout) findViewById(R.id.listfriends_bottom);

                int success = jsonResult.optInt("success",0);
                JSONArray friends = jsonResult.optJSONArray("friends");

                // Any success other than 1, or an empty friends array, leaves the friends section
                // as the layout defined it.
                if ( success == 1 ) {

                    if ( friends != null && friends.length() > 0 ) {
                        listfriends.setVisibility(View.VISIBLE);
                        listfriends_bottom.setVisibility(View.VISIBLE);

                        // Rows that are not JSON objects are skipped. Missing fields default to 0
                        // or the empty string, so a friend with no username still gets a row.
                        for (int i = 0 ; i < friends.length(); i++) {
                            JSONObject f = friends.optJSONObject(i);

                            if ( f != null ) {
                                int avatarBadgeId = f.optInt("avatarBadgeIdOpponent", 0);
                                int avatarId = f.optInt("avatarId",0);
                                String username = f.optString("username","");
                                String opponentProfilePic = f.optString("opponentProfilePic","");

                                // The fifth argument gives friend rows the small cancel button
                                // drawable. Online player rows pass 0 there instead.
                                SS4ListItemFriendsRow item = new SS4ListItemFriendsRow(username, avatarId, avatarBadgeId, opponentProfilePic, R.drawable.ss4_button_cancel_small_state);
                                SS4ListItemFriendsRows.add(item);

                                L.debug("JalsaVan", username);
                            }
                        }

                        ListView mylistview = (ListView) findViewById(R.id.listFriends);
                        SS4ListItemFriendsAdapter adapter = new SS4ListItemFriendsAdapter(getApplicationContext(), this, SS4ListItemFriendsRows);
                        mylistview.setAdapter(adapter);
                        Tools.getListViewSize(mylistview);
                        mylistview.setOnItemClickListener(this);
                    }
                }
            } else if ( thread == ASyncGetPlayersOnline ) {

                // A reply without an onlinePlayers array leaves the previous results and their
                // visibility unchanged.
                JSONArray players = jsonResult.optJSONArray("onlinePlayers");

                if ( players != null ) {

                    FrameLayout section3 = (FrameLayout) findViewById(R.id.section3);
                    RelativeLayout section3Bottom = (RelativeLayout) findViewById(R.id.section3_bottom);

                    ListView mylistview = (ListView) findViewById(R.id.listPlayers);

                    // Clears the old rows and hides the results area first. The area reappears
                    // only if the new reply has at least one player.
                    SS4ListItemPlayerRows.clear();
                    section3.setVisibility(View.GONE);
                    section3Bottom.setVisibility(View.GONE);

                    if ( players.length() > 0  ) {

                        section3.setVisibility(View.VISIBLE);
                        section3Bottom.setVisibility(View.VISIBLE);

                        for (int i = 0 ; i < players.length(); i++) {
                            JSONObject f = players.optJSONObject(i);

                            if ( f != null ) {
                                int avatarBadgeId = f.optInt("avatarBadgeIdOpponent", 0);
                                int avatarId = f.optInt("avatarId",0);
                                String username = f.optString("username","");
                                String opponentProfilePic = f.optString("opponentProfilePic","");

                                SS4ListItemFriendsRow item = new SS4ListItemFriendsRow(username, avatarId, avatarBadgeId, opponentProfilePic, 0);
                                SS4ListItemPlayerRows.add(item);

                                L.debug("JalsaVan", username);
                            }
                        }
                    }

                    // A new adapter is set even for an empty result, so the list shows the cleared
                    // rows instead of stale ones.
                    SS4ListItemFriendsAdapter adapter = new SS4ListItemFriendsAdapter(getApplicationContext(), this, SS4ListItemPlayerRows);
                    mylistview.setAdapter(adapter);
                    Tools.getListViewSize(mylistview);
                    mylistview.setOnItemClickListener(this);
                }
            }
        }
    }

    /**
     * Default top-bar back action. It leaves for the games screen, the same as the hardware back
     * key.
     */
    final OnClickListener defaultBackButton = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            Sounds.buttonClick();
            Tools.goBackGamesActivity(SS4NewGameActivity.this);
        }
    };

    /**
     * Top-bar back action used while search results are shown. It restores the default sections,
     * hides the results, and installs defaultBackButton again.
     */
    final OnClickListener alternativeBackButton = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            Sounds.buttonClick();

            FrameLayout section1 = (FrameLayout) findViewById(R.id.section1);
            FrameLayout section4 = (FrameLayout) findViewById(R.id.section4);

            FrameLayout listfriends = (FrameLayout) findViewById(R.id.listfriends);
            RelativeLayout listfriendsBottom = (RelativeLayout) findViewById(R.id.listfriends_bottom);

            FrameLayout listoppo = (FrameLayout) findViewById(R.id.listoppo);
            RelativeLayout listoppoBottom = (RelativeLayout) findViewById(R.id.listoppo_bottom);

            section1.setVisibility(View.VISIBLE);
            section4.setVisibility(View.VISIBLE);

            // A list is shown again only if it has rows, so an empty friends or recent list stays
            // hidden as it was before the search.
            if ( SS4ListItemFriendsRows != null && SS4ListItemFriendsRows.size() > 0 ) {
                listfriends.setVisibility(View.VISIBLE);
                listfriendsBottom.setVisibility(View.VISIBLE);
            }

            if ( SS4ListItemPastUserRows != null && SS4ListItemPastUserRows.size() > 0 ) {
                listoppo.setVisibility(View.VISIBLE);
                listoppoBottom.setVisibility(View.VISIBLE);
            }

            FrameLayout section3 = (FrameLayout) findViewById(R.id.section3);
            RelativeLayout section3Bottom = (RelativeLayout) findViewById(R.id.section3_bottom);
            section3.setVisibility(View.GONE);
            section3Bottom.setVisibility(View.GONE);

            final View topLayout = findViewById(R.id.topLayout);
            Tools.fixTopLayout(topLayout, defaultBackButton, null, SS4NewGameActivity.this.getClass().getSimpleName());
        }
    };
}
