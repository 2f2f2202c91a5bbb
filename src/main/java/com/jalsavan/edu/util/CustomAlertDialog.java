package com.jalsavan.edu.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jalsavan.edu.R;

/**
 * The app's alert dialog on the _custom_alert_dialog layout: a text with a yes button and an
 * optional no button. Each button is shown only once its click listener is set; the listeners
 * dismiss the dialog themselves.
 */
public class CustomAlertDialog extends Dialog {

	private final TextView text;
	private final View yesButton;
	private final View noButton;

	public CustomAlertDialog(Context context) {
		super(context);
		// Must come before setContentView; requesting a window feature after the content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout._custom_alert_dialog);
		// the layout draws its own background
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		text = (TextView) findViewById(R.id.txt);
		yesButton = findViewById(R.id.dialogButtonYes);
		noButton = findViewById(R.id.dialogButtonNo);
		// Both start hidden, so a dialog given only setYes shows a single button.
		yesButton.setVisibility(View.GONE);
		noButton.setVisibility(View.GONE);
	}

	public void setText(String msg) {
		text.setText(msg);
	}

	public void setYes(View.OnClickListener listener) {
		// The listener replaces any earlier one; the dialog does not close by itself on the click.
		yesButton.setOnClickListener(listener);
		yesButton.setVisibility(View.VISIBLE);
	}

	public void setNo(View.OnClickListener listener) {
		noButton.setOnClickListener(listener);
		noButton.setVisibility(View.VISIBLE);
	}
}
