/*
 * Shows the terms page in a WebView and ignores the back key until the user ticks the checkbox and
 * taps submit. Both showing and accepting the terms are reported to the server through
 * AsyncApiCall, with ids 0 and 1, and the replies are only passed to WebInterface.validateJSON.
 * Accepting stores the opt-in through LocalStorage and loads the screen named by the destination
 * extra.
 */
package com.jalsavan.edu;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;

public class SS17Terms extends ActivityJalsaVan implements AdapterView.OnItemClickListener, AsyncApiCallOnTaskCompleted {

    private boolean aSyncKilled = false;
    final View.OnClickListener defaultBackButton = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Sounds.buttonClick();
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
        aSyncKilled = false;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // On versions before Eclair the back key is routed here to onBackPressed, which does
        // nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            this.onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back is disabled until the terms are accepted
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aSyncKilled = false;
        this.setContentView(R.layout.ss17_terms);
        this.doAfterSetContentView();
        Tools.setupGoogleAnalytics(this);
        // Report that the terms were shown
        new AsyncApiCall(0, SS17Terms.this, true).execute(WebApi.termsShown(this.getApplicationContext()));
        // The launching intent must carry extras that hold a "destination" name; it is passed to
        // ActivityLoader.load after acceptance.
        final String destination = this.getIntent().getExtras().getString("destination");
        final WebView view2Web = (WebView) findViewById(R.id.view2_web);
        final String terms = this.getString(R.string.terms_intro);
        view2Web.loadUrl(terms);
        final ImageView submitx = (ImageView) this.findViewById(R.id.submitx);
        final CheckBox termsCheck = (CheckBox) this.findViewById(R.id.termsCheck);
        submitx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Sounds.buttonClick();
                // Without the tick, only a toast is shown and the screen stays.
                if (!termsCheck.isChecked())
                {
                    Tools.toast(SS17Terms.this.getApplicationContext(), SS17Terms.this.getResources().getString(R.string.ss17_approve_terms));
                }
                else
                {
                    // Report that the terms were accepted
                    new AsyncApiCall(1, SS17Terms.this, true).execute(WebApi.termsAccepted(SS17Terms.this.getApplicationContext()));
                    // The opt-in is stored and the next screen is loaded right away, without
                    // waiting for the reply to the accept report.
                    LocalStorage.setOptInTerms();
                    ActivityLoader.load(SS17Terms.this, destination);
                }
            }
        });
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
    }

    @Override
    public void onTaskCompleted(final int thread, final Bundle vars, final String result) {
    }

    @Override
    public void onTaskCompleted(final int thread, final String result) {
        // The result is validated and otherwise ignored, so a failed report does not change what
        // the screen shows.
        WebInterface.validateJSON(this.getApplicationContext(), result);
    }
}
