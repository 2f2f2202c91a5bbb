/*
 * Takes a deep-link URI, passes tournament links on to screen ss18 with their query values, and
 * finishes at once.
 */
package com.jalsavan.edu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opens the screen addressed by a Parse deep link.
 */
public class ParseDeepLinkActivity extends  Activity {

  public static final String DEEP_LINK = "deepLink";
  
  private static final String SS18 = "ssTournament";
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();

    // Started without a URI, it finishes with nothing opened.
    if(intent == null || intent.getData() == null) {
      finish();
      return;
    }
    L.debug(intent.getData().toString());
    
    Uri data = intent.getData();
    openDeepLink(data);

    finish();
  }

  /**
   * Every bundle gets deepLink set to "1", but only the ssTournament host opens a screen. For
   * example, a query of pin=123&sendPin=1 yields "123" and "1", and a missing parameter is stored
   * as null.
   */
  private void openDeepLink(Uri data) {
	 Bundle b=new Bundle();
	 b.putString(DEEP_LINK, "1");
	 
	if(data.getHost().equals(SS18)){
		String pin = data.getQueryParameter("pin");
		String sendPin = data.getQueryParameter("sendPin");
		
		b.putString("pin", pin);
		b.putString("sendPin", sendPin);
	   	ActivityLoader.load(this, ActivityLoader.ss18,b);
	  }
      
  }

}
