/*
 * Shows two Facebook lists. One holds friends who can be invited, loaded from the Graph
 * invitable_friends path. The other holds friends who already play, loaded from the game server
 * through an AsyncApiCall. Both list views send taps to this activity. A tap on an invitable
 * friend fetches invite text and opens a Facebook requests dialog, while a tap on a player asks
 * the server to start a game and keeps the name in newGameUsername. Server replies come back
 * through onTaskCompleted, keyed by the request number given to AsyncApiCall, and are dropped
 * while aSyncKilled is set.
 */
package com.jalsavan.edu;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.parse.ParseFacebookUtils;
import com.jalsavan.edu.util.CustomAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SS5FacebookFriendsActivity extends ActivityJalsaVan implements AdapterView.OnItemClickListener, AsyncApiCallOnTaskCompleted {
    /**
     * JSON text of each invitable friend, held between the Graph reply and its parsing in
     * populateFriendsList.
     */
    private List<String> facebookFriendsNotInvited;
    private List<String> facebookFriendsPlayers;
    /**
     * Maps a Facebook id to a username; when set, populateFriendsList names player-list rows from
     * it, and a row whose id is not in the map is dropped.
     */
    private HashMap<String, String> facebookFriends;
    /**
     * These row lists are owned here and handed to the two adapters; they are filled in place and
     * the matching adapter is notified afterwards.
     */
    private List<SS5ListItemFriendsRow> SS5ListItemFriendsRows;
    private List <SS5ListItemFriendsRow> SS5ListItemFriendsPlayerRows;
    private MyProgressDialog progressDialog;
    private SS5ListItemFriendsAdapter adapter = null;
    private SS5ListItemFriendsAdapter adapter2 = null;
    /**
     * Request numbers passed to AsyncApiCall and compared in onTaskCompleted to tell the
     * start-game reply from the player-list reply.
     */
    private int ASyncStartNewGameAgainstPlayer = 0;
    private int ASyncGetFbUsers = 1;
    /**
     * Holds the player name from the latest tap, which is read when the start-game reply arrives
     * so the game can be recorded in Cache under that name.
     */
    private String newGameUsername = "";
    /**
     * Set in onPause, onStop and onDestroy, and cleared in onCreate, onStart and onResume.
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
    	
    	// Created on the first resume only and then kept for later resumes.
    	if (pollfish == null) {
    		pollfish = new Pollfish(this, Pollfish.MODE_SHOW_ICON);
    	}
        
        aSyncKilled = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aSyncKilled = false;
        setContentView(R.layout.ss5_fb_players);
        doAfterSetContentView();
        
        View topLayout = findViewById(R.id.topLayout);
        Tools.fixTopLayout(topLayout, defaultBackButton, null, this.getClass().getSimpleName());
        Tools.setupGoogleAnalytics(this);
        
        // The reply to this player-list request is handled in onTaskCompleted under
        // ASyncGetFbUsers.
        new AsyncApiCall(ASyncGetFbUsers, this, true).execute(WebApi.getFBUsers());
        
        SS5ListItemFriendsRows = new ArrayList<SS5ListItemFriendsRow>();
        SS5ListItemFriendsPlayerRows = new ArrayList<SS5ListItemFriendsRow>();

        ListView mylistview = (ListView) findViewById(R.id.listFacebookFriends);
        // Each adapter wraps the very list object the activity fills later, so appending rows and
        // calling notifyDataSetChanged is enough to refresh the view.
        adapter = new SS5ListItemFriendsAdapter(getApplicationContext(), SS5ListItemFriendsRows );
        mylistview.setAdapter(adapter);
        // Both list views use this listener, and onItemClick tells them apart by the parent's view
        // id.
        mylistview.setOnItemClickListener (this);
        
        ListView mylistview2 = (ListView) findViewById(R.id.listFacebookPlayers);
        adapter2 = new SS5ListItemFriendsAdapter(getApplicationContext(), SS5ListItemFriendsPlayerRows );
        mylistview2.setAdapter(adapter2);
        mylistview2.setOnItemClickListener (this);
        
        getInvitableFacebookFriendsInBackground();
    }
      
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before Eclair the framework does not dispatch back presses to onBackPressed, so here the
        // back key is routed to it by hand; the key event still goes to super afterwards.
        if ((android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR)
                && (keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            this.onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onBackPressed() {
        // Back goes to the games screen, while the top bar's back button opens the new-game screen
        // instead.
        Tools.goBackGamesActivity(this);
    }
    
    final View.OnClickListener defaultBackButton = new View.OnClickListener() {
        public void onClick(View v) {
            Sounds.buttonClick();
            Tools.startNewGameActivity(SS5FacebookFriendsActivity.this);
        }
    };
    
    /**
     * Parses each stored JSON string into a row, appends it to listitem and notifies listAdapter
     * once after the loop. A string that does not parse, or lacks picture.data.url or id, throws
     * JSONException, and only that friend is skipped.
     */
    private void populateFriendsList(List<String> facebooklist, List<SS5ListItemFriendsRow> listitem, SS5ListItemFriendsAdapter listAdapter) { 
        JSONObject friend;
        for (int i = 0; i < facebooklist.size(); i++) {
            String friendJSON = facebooklist.get(i);
            try {
                friend = new JSONObject(friendJSON);
                if (friend != null) {
                    String name = friend.optString("name","");
                    // Both values start as the friend's name, but only username may be replaced or
                    // shortened, so the row keeps the full name as well.
                    String username = friend.optString("name","");
                    String opponentProfilePic = friend.getJSONObject("picture").getJSONObject("data").getString("url");
                    String facebookId = friend.getString("id");
                    
                    if (listitem.equals(SS5ListItemFriendsPlayerRows)) {
                        // With the id map set, the shown username is looked up by Facebook id; an
                        // id missing from the map yields null, and the check below then drops the
                        // row.
                        if (facebookFriends != null) {
                            username = facebookFriends.get(facebookId);
                        }
                    }
                    
                    if (username != null) {
                        // Names over 25 characters are cut to their first 24 plus "...", so a
                        // 30-character name becomes 27 characters long.
                        if (username.length() > 25) {
                            username = username.substring(0, 24) + "...";
                        }
                        SS5ListItemFriendsRow item = new SS5ListItemFriendsRow(name, username, opponentProfilePic, facebookId);
                        listitem.add(item);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        listAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy(); 
        aSyncKilled = true;
        
        // Each field is null-checked first because facebookFriendsNotInvited is created only by
        // the Graph callback and facebookFriends may still be null.
        if (facebookFriendsNotInvited != null) {
            facebookFriendsNotInvited.clear();
            facebookFriendsNotInvited = null;
        }
        if (SS5ListItemFriendsRows != null) {
            SS5ListItemFriendsRows.clear();
            SS5ListItemFriendsRows = null;
        }
        if (SS5ListItemFriendsPlayerRows != null) {
            SS5ListItemFriendsPlayerRows.clear();
            SS5ListItemFriendsPlayerRows = null;
        }
        if (facebookFriends != null) {
            facebookFriends.clear();
            facebookFriends = null;
        }
        
        Tools.unbindDrawables(findViewById(R.id.ss5_root));
        System.gc();
    }

    @SuppressWarnings("unused")
    private void getFacebookFriendsInBackground() {
        progressDialog = MyProgressDialog.show(SS5FacebookFriendsActivity.this, "", "", true);
        Session session = ParseFacebookUtils.getSession();
        
        Request request = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
            public void onCompleted(List<GraphUser> users, Response response)
            {
                if (users != null) {
                    facebookFriendsPlayers = new ArrayList<String>();
                    
                    for (GraphUser user : users) {
                        facebookFriendsPlayers.add(user.getInnerJSONObject().toString());
                    }
                    
                    populateFriendsList(facebookFriendsPlayers, SS5ListItemFriendsPlayerRows, adapter2);
                }
                progressDialog.dismiss();
            }
        });
        
        Bundle bundle = new Bundle();
        bundle.putString("fields", "id,picture, name");
        request.setParameters(bundle);
        request.executeAsync();
    }
   
    /**
     * Shows a progress dialog, then asks the Graph API for invitable friends with the id, picture
     * and name fields. The callback stores each entry of the data array as JSON text and fills the
     * invitable list through populateFriendsList.
     */
    private void getInvitableFacebookFriendsInBackground() {
        progressDialog = MyProgressDialog.show(SS5FacebookFriendsActivity.this, "", "", true);
        Session session = ParseFacebookUtils.getSession();
        
        Request request = Request.newGraphPathRequest(session, "/me/invitable_friends", new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                // After onDestroy the lists are cleared and the dialog's window is gone, so a late
                // reply is dropped.
                if (SS5ListItemFriendsRows == null) {
                    return;
                }
                try
                {
                    GraphObject go = response.getGraphObject();
                    
                    // A reply with no graph object leaves the list empty, but the progress dialog
                    // is still dismissed below.
                    if (go != null) {
                        JSONArray jsonArray = go.getInnerJSONObject().getJSONArray("data");
                        facebookFriendsNotInvited = new ArrayList<String>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json_obj = jsonArray.getJSONObject(i);
                            facebookFriendsNotInvited.add(json_obj.toString());
                        }
                        
                        populateFriendsList(facebookFriendsNotInvited, SS5ListItemFriendsRows, adapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached both after a parsed reply and after a JSONException.
                progressDialog.dismiss();
            }
        }); 
        Bundle bundle = new Bundle();
        bundle.putString("fields", "id,picture, name");
        request.setParameters(bundle);
        request.executeAsync();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Sounds.buttonClick();
        SS5ListItemFriendsRow data;
        // Cleared on every tap, so a tap on the invitable list leaves no earlier player name
        // behind.
        newGameUsername = "";
        
        if (parent.getId() == R.id.listFacebookFriends) {
            data = SS5ListItemFriendsRows.get(position);
            // getId returns the Facebook id the row was built with, and it becomes the recipient
            // of the invite.
            String facebookUserId = data.getId();

            if (WebInterface.hasInternetConnection()) {
                sendRequestDialog(facebookUserId);
            } else {
                new com.jalsavan.edu.NoInternetDialog(this) {
                    public void run() {
                    }
                };
            }
        } else if (parent.getId() == R.id.listFacebookPlayers) {
            data = SS5ListItemFriendsPlayerRows.get(position);
            String username = data.getUsername();

            // A row with an empty username, such as a server player whose username key was
            // missing, starts no game.
            if (username != null && username.length() != 0) {
                newGameUsername = username;
                // The reply is matched in onTaskCompleted by ASyncStartNewGameAgainstPlayer, where
                // newGameUsername is read.
                new AsyncApiCall(ASyncStartNewGameAgainstPlayer, this, true).execute(WebApi.startNewGameAgainstPlayerASync(username));
            }
        }
    }
    
    /**
     * Fetches invite text from the server and shows its message when flagged. On success it opens
     * a Facebook requests dialog addressed to the given user id, and the result is reported as a
     * toast.
     */
    private void sendRequestDialog(String userId) {
        Session session = ParseFacebookUtils.getSession();
        JSONObject invitation = WebApi.getInviteText("&type=fbAndroid");
        
        try {
            // getInt throws when showMsgBox is missing or not a number, which also skips the
            // success branch, so no requests dialog opens.
            if (invitation.getInt("showMsgBox") == 1) {
                String msg = invitation.getString("msg");
                showDialogBox(msg).show();
            }
            
            if (invitation.getString("success").equals("1")) {
                String invitationText = invitation.getString("invitationText");
                
                // The message is capped at 128 characters, so a 200-character text keeps only its
                // first 128.
                if (invitationText.length() > 128) {
                    invitationText = invitationText.substring(0, 128);
                }
                
                Bundle params = new Bundle();
                params.putString("title", "Invite Friend");
                params.putString("message", invitationText);
                params.putString("to", userId);
                
                WebDialog requestsDialog = (
                    new WebDialog.RequestsDialogBuilder(this,
                        session,
                        params))
                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                            public void onComplete(Bundle values, FacebookException error) {
                                // A cancel by the user and any other error get different toasts.
                                if (error != null) {
                                    if (error instanceof FacebookOperationCanceledException) {
                                        Toast.makeText(getApplicationContext(), "Request cancelled", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Network Error", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    final String requestId = values.getString("request");
                                    // When there is no error and no request id, the dialog was
                                    // closed without sending, and this is reported as cancelled.
                                    if (requestId != null) {
                                        Toast.makeText(getApplicationContext(), "Request sent", Toast.LENGTH_SHORT).show();
                                        Log.i("TAG", " onComplete req dia ");
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Request cancelled", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }).build();
                requestsDialog.show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds a non-cancelable alert whose only button dismisses it; the caller must call show.
     */
    private CustomAlertDialog showDialogBox(String msg) {
        final CustomAlertDialog alert = new com.jalsavan.edu.util.CustomAlertDialog(SS5FacebookFriendsActivity.this);
        alert.setText(msg);
        alert.setCancelable(false);
        alert.setYes(new View.OnClickListener() {
            public void onClick(View v) {
                Sounds.buttonClick();
                alert.dismiss();
            }
        });
        return alert;
    }

    @Override
    public void onTaskCompleted(int thread, String result) {
        // A null from validateJSON, or a reply that arrives while aSyncKilled is set, is dropped
        // without any action.
        JSONObject jsonResult = WebInterface.validateJSON(this.getApplicationContext(), result);

        if (jsonResult != null && !aSyncKilled) {
            if (thread == ASyncStartNewGameAgainstPlayer) {
                int success = jsonResult.optInt("success", 0);
                int gameId = jsonResult.optInt("gameId", 0);
                JSONArray topics = jsonResult.optJSONArray("categoryIds");
                
                // A game opens only when success is 1, gameId is positive and categoryIds is an
                // array. The game is cached under the remembered name before the topic screen
                // opens with the id and topics passed as strings.
                if (success == 1 && gameId > 0 && topics != null) {
                    Cache.newGame(gameId, newGameUsername);
                    Tools.startTopicActivity(this, String.valueOf(gameId), topics.toString());
                }
            } else if (thread == ASyncGetFbUsers) {
                final String tag = "facebookfriends";
                L.debug(tag + " " + jsonResult.toString());
                
                int success = jsonResult.optInt("success", 0);
                JSONArray fbplayers = jsonResult.optJSONArray("player");
                if (fbplayers != null) {
                    L.debug(fbplayers.toString());
                }
                if (success == 1 && fbplayers != null) {
                    for (int i = 0; i < fbplayers.length(); i++) {
                        JSONObject fbplayer = fbplayers.optJSONObject(i);
                        
                        if (fbplayer != null) {
                            // optString returns an empty string for a missing key, so a player
                            // without fbid still gets a row whose picture address is built from an
                            // empty id.
                            String fbid = fbplayer.optString("fbid");
                            String username = fbplayer.optString("username");
                            // The picture comes from the public Graph picture endpoint for that
                            // id, in square size.
                            String url = "https://graph.facebook.com/" + fbid + "/picture?type=square";
                            // The server username fills both the name and the username of the row.
                            SS5ListItemFriendsRow item = new SS5ListItemFriendsRow(username, username, url, fbid);
                            SS5ListItemFriendsPlayerRows.add(item);
                        }
                    }
                    
                    // Notified once, after all players have been added.
                    adapter2.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onTaskCompleted(int requestId, Bundle params, String result) {}
}
