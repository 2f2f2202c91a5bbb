/*
 * Lists the chat partners returned by the server and opens a chat when a row is tapped. onCreate
 * requests the list through AsyncApiCall and WebApi.getChatPartners. onTaskCompleted turns the
 * chatPartners array into SS15ListItemChatPartnerRow objects, puts them in a new
 * SS15ListItemChatPartnerAdapter on the list view and makes the chat partner section visible.
 * aSyncKilled and replyDropped work as a pair: a valid reply that arrives in the background is
 * discarded and marked, and onResume repeats the request. Back leaves to the games screen.
 */
package com.jalsavan.edu;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("UnnecessaryLocalVariable")
public class SS15ChatPartnerActivity extends ActivityJalsaVan implements AdapterView.OnItemClickListener, AsyncApiCallOnTaskCompleted {
    /**
     * Rows behind the list. The same list object is handed to the adapter and read again by
     * onItemClick, so a position in the list view indexes it directly.
     */
    private List<SS15ListItemChatPartnerRow> SS15ListItemChatPartnerRows;
    private boolean aSyncKilled = false;
    /**
     * True when a valid reply was discarded because aSyncKilled was set; onResume clears it when
     * it sends the request again.
     */
    private boolean replyDropped = false;
    private Pollfish pollfish = null;
    /**
     * First argument of each AsyncApiCall made here; onTaskCompleted does not inspect it.
     */
    private int ASyncGetChatPartners = 0;
    final View.OnClickListener defaultBackButton = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            Sounds.buttonClick();
            Tools.goBackGamesActivity(SS15ChatPartnerActivity.this);
        }
    };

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
        // Set in onStop and onPause, so a reply that lands in the background does not build the
        // list; onResume then asks for it again.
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
        if(pollfish == null) {
            pollfish = new Pollfish(this, Pollfish.MODE_SHOW_ICON);
        }
        this.aSyncKilled = false;
        // A reply dropped while the screen was in the background is asked for again.
        if (this.replyDropped) {
            this.replyDropped = false;
            new AsyncApiCall(this.ASyncGetChatPartners, this, true).execute(WebApi.getChatPartners());
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Before Eclair the back key does not reach onBackPressed on its own, so the first press
        // calls it here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            this.onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        Tools.goBackGamesActivity(SS15ChatPartnerActivity.this);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.aSyncKilled = false;
        this.setContentView(R.layout.ss15_chatpartner);
        this.doAfterSetContentView();
        final View topLayout = this.findViewById(R.id.topLayout);
        Tools.fixTopLayout(topLayout, this.defaultBackButton, null, this.getClass().getSimpleName() );
        Tools.setupGoogleAnalytics(this);
        this.SS15ListItemChatPartnerRows = new ArrayList<SS15ListItemChatPartnerRow>();
        // Start lengthy operation in a background thread
        new AsyncApiCall(this.ASyncGetChatPartners, this, true).execute(WebApi.getChatPartners());
    }

    @Override
    public void onTaskCompleted(final int thread, final Bundle vars, final String result) {
    }

    @Override
    public void onTaskCompleted(final int thread, final String result) {
        final JSONObject jsonResult = WebInterface.validateJSON(this.getApplicationContext(), result);
        // The rows are cleared and rebuilt on every accepted reply, so a repeated request does not
        // add duplicates.
        if ((jsonResult != null) && (!this.aSyncKilled)) {
            final JSONArray chatPartners = jsonResult.optJSONArray("chatPartners");
            this.SS15ListItemChatPartnerRows.clear();
            final RelativeLayout chatpartner = (RelativeLayout) this.findViewById(R.id.chatpartner);
            final ImageView chatpartnerString = (ImageView) this.findViewById(R.id.chatpartner_string);
            // When the array is missing or empty, the list gets no new adapter, but the section
            // below is still made visible.
            if ((chatPartners != null) && (chatPartners.length() > 0)) {
                final ListView mylistview = (ListView) this.findViewById(R.id.listChatPartners);
                for (int i = 0; i < chatPartners.length(); i++) {
                    final JSONObject f = chatPartners.optJSONObject(i);
                    // Entries that are not objects are skipped; missing fields fall back to 0 or
                    // an empty string.
                    if (f != null) {
                        final int avatarBadgeId = f.optInt("avatarBadgeId", 0);
                        final int avatarId = f.optInt("avatarId", 0);
                        final String username = f.optString("username", "");
                        final int chatMessages = f.optInt("chatMessages", 0);
                        final String opponentProfilePic = f.optString("opponentProfilePic", "");
                        // The chatMessages count goes into the row's notification slot, which the
                        // adapter turns into an icon.
                        final SS15ListItemChatPartnerRow item = new SS15ListItemChatPartnerRow(username, avatarId, avatarBadgeId, chatMessages, opponentProfilePic);
                        this.SS15ListItemChatPartnerRows.add(item);
                        L.debug("JalsaVan", username);
                    }
                }
                // A new adapter is built on each reply, over the same rows list.
                final SS15ListItemChatPartnerAdapter adapter = new SS15ListItemChatPartnerAdapter(
                        this.getApplicationContext(), this,
                        this.SS15ListItemChatPartnerRows);
                mylistview.setAdapter(adapter);
                Tools.getListViewSize(mylistview);
                mylistview.setOnItemClickListener(this);
            }
            chatpartner.setVisibility(View.VISIBLE);
            chatpartnerString.setVisibility(View.VISIBLE);
        } else if (jsonResult != null) {
            this.replyDropped = true;
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        String username;
        username = null;
        Sounds.buttonClick();
        // Only clicks from the chat partner list produce a username, and an empty name opens
        // nothing.
        if (parent.getId() == R.id.listChatPartners) {
            username = this.SS15ListItemChatPartnerRows.get(position).getUsername();
        }

        if ((username != null) && (username.length() != 0))
        {
            final int avatarId = this.SS15ListItemChatPartnerRows.get(position).getAvatar();
            L.debug("avatarId:" + avatarId);
            // Only the first character of the avatar id is passed on; for example, avatarId 42
            // sends "4".
            L.debug("avatarId:" + String.valueOf(avatarId).substring(0, 1));
            Tools.startChatActivity(SS15ChatPartnerActivity.this, username, "0", "SS15", "", String.valueOf(avatarId).substring(0, 1));
        }
    }
}
