/*
 * Shows a form for suggesting a quiz question. The user picks a category from a dialog list, fills
 * in a question and four answers, accepts the terms and submits. The submit handler checks the
 * fields in a fixed order, URL-encodes them and starts an AsyncApiCall built from
 * WebApi.submitQuestion, with this activity as the callback. onTaskCompleted clears the form when
 * the reply passes WebInterface.validateJSON. A second panel shows the terms page in a WebView,
 * and the view field records which panel is visible, so both the top back button and the system
 * back key either leave the screen or return to the form.
 */
package com.jalsavan.edu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SS14SuggestQuestionsActivity extends ActivityJalsaVan implements AsyncApiCallOnTaskCompleted {
    /**
     * Set in onPause and onDestroy and cleared in onResume and onCreate; onTaskCompleted reads it
     * so a reply that arrives while the screen is not in front leaves the form untouched.
     */
    private boolean aSyncKilled = false;
    /**
     * Passed as the first argument of AsyncApiCall for the submit request; the completion handler
     * does not inspect it.
     */
    private int ASyncSuggestQuestion = 0;
    /**
     * Id of the chosen category, taken from the categories map. 0 means none has been picked yet,
     * because map ids start at 1, and submit refuses to send while it is 0.
     */
    private int categoryInt = 0;
    /**
     * 0 while the form panel (view1) is shown and 1 while the terms panel (view2) is shown;
     * onBackPressed uses it to choose between leaving and returning to the form.
     */
    private int view = 0;
    private Pollfish pollfish = null;

    /**
     * Top-bar back handler for the form panel; it leaves to the settings screen.
     */
    final View.OnClickListener defaultBackButton = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            Sounds.buttonClick();
            Tools.goBackSettings(SS14SuggestQuestionsActivity.this);
        }
    };

    /**
     * Top-bar back handler installed while the terms panel is visible, so the button returns to
     * the form instead of leaving.
     */
    final View.OnClickListener alternativeBackButton = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            SS14SuggestQuestionsActivity.this.performAlternativeButtonClick();
        }
    };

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
    public void onResume() {
        super.onResume();
        // Created on the first resume and kept across later resumes.
        if(pollfish == null) {
            pollfish = new Pollfish(this, Pollfish.MODE_SHOW_ICON);
        }
        this.aSyncKilled = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.aSyncKilled = true;
        // Releases the drawables under the root view once the activity is gone.
        Tools.unbindDrawables(findViewById(R.id.ss14_root));
        System.gc();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.aSyncKilled =true;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.ss14_suggest_question);
        this.doAfterSetContentView();
        final View topLayout = this.findViewById(R.id.topLayout);
        // Installs the default back handler; the terms link later swaps it for
        // alternativeBackButton, and performAlternativeButtonClick swaps it back.
        Tools.fixTopLayout(topLayout, this.defaultBackButton, null, this.getClass().getSimpleName() );
        Tools.setupGoogleAnalytics(this);
        this.view = 0;
        this.aSyncKilled = false;
        final HashMap<String, Integer> categories = new HashMap<String, Integer>();

        final String[] arraySpinnerTemp = this.getResources().getStringArray(R.array.categories);
        final List<String> listTemp = new ArrayList<String>();
        // Entries "-" are separators; category ids follow the position in the resource array
        for (int i = 0; i < arraySpinnerTemp.length; i++) {
            if (!arraySpinnerTemp[i].equals("-")) {
                // Example: with the array {"Maths", "-", "Art"}, Maths maps to 1 and Art maps to
                // 3, while the list shown holds only Maths and Art.
                categories.put(arraySpinnerTemp[i], i + 1);
                listTemp.add(arraySpinnerTemp[i]);
            }
        }
        final String[] arraySpinner = listTemp.toArray(new String[listTemp.size()]);
        L.debug(categories.toString());
        // The adapter holds the filtered names, so a dialog position indexes arraySpinner and not
        // the raw resource array.
        final ArrayAdapter<?> adapter = new ArrayAdapter<Object>(this, R.layout._custom_spinner_item, arraySpinner);
        final TextView s = (TextView) this.findViewById(R.id.spinner);
        // The category field is a plain TextView that opens a single-choice dialog in place of a
        // real spinner.
        s.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                new AlertDialog.Builder(SS14SuggestQuestionsActivity.this)
                        .setTitle(SS14SuggestQuestionsActivity.this.getResources().getString(R.string.ss14_category))
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                s.setText(arraySpinner[which]);
                                // The id is looked up by the chosen text, so with the example
                                // above, picking "Art" (list position 1) sets categoryInt to 3.
                                SS14SuggestQuestionsActivity.this.categoryInt = categories.get(s.getText().toString());
                                dialog.dismiss();
                            }
                        }).create().show();
            }
        });
        final EditText q = (EditText) this.findViewById(R.id.question);
        final EditText a1 = (EditText) this.findViewById(R.id.answer_1_text);
        final EditText a2 = (EditText) this.findViewById(R.id.answer_2_text);
        final EditText a3 = (EditText) this.findViewById(R.id.answer_3_text);
        final EditText a4 = (EditText) this.findViewById(R.id.answer_4_text);
        final CheckBox termsCheck = (CheckBox) this.findViewById(R.id.termsCheck);
        final ImageView submit = (ImageView) this.findViewById(R.id.submitx);
        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                L.debug("fire");
                L.debug("categoryId:" + SS14SuggestQuestionsActivity.this.categoryInt);
                // The checks run in order and stop at the first failure, so a tap shows at most
                // one toast.
                if (SS14SuggestQuestionsActivity.this.categoryInt == 0)
                {
                    Tools.toast(SS14SuggestQuestionsActivity.this.getApplicationContext(), SS14SuggestQuestionsActivity.this.getResources().getString(R.string.ss14_missing_category));
                }
                else
                {
                    String question = q.getText().toString();
                    String answer1 = a1.getText().toString();
                    String answer2 = a2.getText().toString();
                    String answer3 = a3.getText().toString();
                    String answer4 = a4.getText().toString();
                    if (question.length() == 0)
                    {
                        Tools.toast(SS14SuggestQuestionsActivity.this.getApplicationContext(), SS14SuggestQuestionsActivity.this.getResources().getString(R.string.ss14_missing_question));
                    }
                    else if (answer1.length() == 0)
                    {
                        Tools.toast(SS14SuggestQuestionsActivity.this.getApplicationContext(), SS14SuggestQuestionsActivity.this.getResources().getString(R.string.ss14_missing_right_answer));
                    }
                    else if (answer2.length() == 0)
                    {
                        Tools.toast(SS14SuggestQuestionsActivity.this.getApplicationContext(), SS14SuggestQuestionsActivity.this.getResources().getString(R.string.ss14_missing_wrong_answer1));
                    }
                    else if (answer3.length() == 0)
                    {
                        Tools.toast(SS14SuggestQuestionsActivity.this.getApplicationContext(), SS14SuggestQuestionsActivity.this.getResources().getString(R.string.ss14_missing_wrong_answer2));
                    }
                    else if (answer4.length() == 0)
                    {
                        Tools.toast(SS14SuggestQuestionsActivity.this.getApplicationContext(), SS14SuggestQuestionsActivity.this.getResources().getString(R.string.ss14_missing_wrong_answer3));
                    }
                    else if (!termsCheck.isChecked())
                    {
                        Tools.toast(SS14SuggestQuestionsActivity.this.getApplicationContext(), SS14SuggestQuestionsActivity.this.getResources().getString(R.string.ss14_approve_terms));
                    }
                    else
                    {
                        try
                        {
                            // Each value is percent-encoded before it goes into the request; for
                            // example "a b&c" becomes "a+b%26c".
                            answer1 = URLEncoder.encode(answer1, "UTF-8");
                            answer2 = URLEncoder.encode(answer2, "UTF-8");
                            answer3 = URLEncoder.encode(answer3, "UTF-8");
                            answer4 = URLEncoder.encode(answer4, "UTF-8");
                            question = URLEncoder.encode(question, "UTF-8");
                            // The keyboard is closed before the request starts, so the form is
                            // fully visible while the call runs.
                            Tools.hideKeyboard(SS14SuggestQuestionsActivity.this);
                            a4.onEditorAction(EditorInfo.IME_ACTION_DONE); // Just To make sure that keyboard has been dismissed
                            // Start lengthy operation in a background thread
                            new AsyncApiCall(SS14SuggestQuestionsActivity.this.ASyncSuggestQuestion, SS14SuggestQuestionsActivity.this, true).execute(WebApi.submitQuestion(answer1, answer2, answer3, answer4, question, SS14SuggestQuestionsActivity.this.categoryInt));
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            // UTF-8 is a charset every Java platform must support, so this branch
                            // is not expected to run; if it did, no request would be sent.
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        final TextView terms = (TextView) this.findViewById(R.id.terms);
        // The terms link hides the form, shows the web panel with the terms URL from resources and
        // switches the back handler. Together with performAlternativeButtonClick it toggles view
        // between 0 and 1.
        terms.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final LinearLayout view1 = (LinearLayout) SS14SuggestQuestionsActivity.this.findViewById(R.id.view1);
                view1.setVisibility(View.GONE);
                final WebView view2web = (WebView) SS14SuggestQuestionsActivity.this.findViewById(R.id.view2_web);
                final LinearLayout view2 = (LinearLayout) SS14SuggestQuestionsActivity.this.findViewById(R.id.view2);
                view2.setVisibility(View.VISIBLE);
                view2web.loadUrl(SS14SuggestQuestionsActivity.this.getString(R.string.terms_questions));
                Tools.fixTopLayout(topLayout, SS14SuggestQuestionsActivity.this.alternativeBackButton, null, SS14SuggestQuestionsActivity.this.getClass().getSimpleName() );
                SS14SuggestQuestionsActivity.this.view = 1;
            }
        });
    }

    /**
     * Reverses the terms link. It scrolls the form back to the top, hides the web panel and
     * empties its page, shows the form, restores the default back handler and sets view back to 0.
     * It is called by the alternative top-bar button and by onBackPressed while view is 1.
     */
    protected void performAlternativeButtonClick(){
        Sounds.buttonClick();
        final LinearLayout view1 = (LinearLayout) findViewById(R.id.view1);
        final LinearLayout view2 = (LinearLayout) findViewById(R.id.view2);
        final WebView view2web = (WebView) findViewById(R.id.view2_web);
        final ScrollView sv = (ScrollView) findViewById(R.id.ScrollView);
        sv.scrollTo(0, 0);
        view2.setVisibility(View.GONE);
        // On versions below Jelly Bean MR2 clearView empties the page; later versions load a blank
        // page instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            view2web.clearView();
        } else {
            view2web.loadUrl("about:blank");
        }
        view1.setVisibility(View.VISIBLE);
        final View topLayout = this.findViewById(R.id.topLayout);
        Tools.fixTopLayout(topLayout, this.defaultBackButton, null, this.getClass().getSimpleName() );
        this.view = 0;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Before Eclair the framework does not call onBackPressed for the back key, so the first
        // press (repeat count 0) calls it here; the event still goes on to the superclass.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            this.onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // When view is 0, back leaves to settings; when it is 1, back closes the terms panel and
        // stays on this screen.
        if (this.view == 0) {
            Tools.goBackSettings(SS14SuggestQuestionsActivity.this);
        } else {
            this.performAlternativeButtonClick();
        }
    }

    @Override
    public void onTaskCompleted(final int thread, final Bundle vars, final String result) {
    }

    @Override
    public void onTaskCompleted(final int thread, final String result) {
        // validateJSON returns null for a reply it rejects; in that case the form keeps its
        // contents, so the user can submit again.
        final JSONObject jsonResult = WebInterface.validateJSON(this.getApplicationContext(), result);
        if (jsonResult != null && !this.aSyncKilled) {
            final EditText q = (EditText) this.findViewById(R.id.question);
            final EditText a1 = (EditText) this.findViewById(R.id.answer_1_text);
            final EditText a2 = (EditText) this.findViewById(R.id.answer_2_text);
            final EditText a3 = (EditText) this.findViewById(R.id.answer_3_text);
            final EditText a4 = (EditText) this.findViewById(R.id.answer_4_text);
            final TextView s = (TextView) this.findViewById(R.id.spinner);
            final CheckBox termsCheck = (CheckBox) this.findViewById(R.id.termsCheck);
            q.setText("");
            a1.setText("");
            a2.setText("");
            a3.setText("");
            a4.setText("");
            // The category field shows its title text again after a successful submit.
            s.setText(this.getString(R.string.ss14_category));
            termsCheck.setChecked(false);
        }
    }

}
