/*
 * Static helpers for plain HTTP reads and for screening backend JSON replies.
 * hasInternetConnection and getUrl fetch on a new thread and join it, so the caller still waits
 * for the read to end; hasInternetConnectionASync fetches on the calling thread with timeouts.
 * executeWeb chains getUrl with URL encryption and reply decryption to build a JSONObject.
 * validateJSON checks an already fetched reply, shows server messages or an error toast, and
 * returns null for anything that is not a successful object.
 */
package com.jalsavan.edu;

import android.content.Context;
import android.content.Intent;

import com.jalsavan.edu.util.ApiCrypter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class WebInterface {

	
	
	/**
	 * True only when the fetched body is exactly "1"; a failed fetch gives an empty body and so
	 * false.
	 */
	public static boolean hasInternetConnection()
	{
		if(WebInterface.getUrl("http://connectivity.triviaapp.example/").equals("1")){
			L.debug("JalsaVan", "Internet Connection Working!");
			return true;
		}
		L.debug("JalsaVan", "No Internet Connection!");
		return false;
	}
	
	public static boolean hasInternetConnectionASync() { 
	    URL url;
	    HttpURLConnection con = null;
		// The request runs on the calling thread; the 3-second connect and 10-second read limits
		// bound how long it blocks, and any exception counts as no connection.
		try {
			url = new URL("http://connectivity.triviaapp.example/");
		    con = (HttpURLConnection) url.openConnection();
		    con.setConnectTimeout(3000);  // 3 secs
		    con.setReadTimeout(10000);  // 10 secs
		    String res = readStream(con.getInputStream());
		    con.disconnect();
		    if(res.equals("1")){
				L.debug("JalsaVan", "Internet Connection Working!");
				return true;
			}
			L.debug("JalsaVan", "No Internet Connection!");
			return false;
		} catch (Exception e) { 
			L.debug("JalsaVan", "No or bad Internet Connection!");
			if (con != null) {
				con.disconnect();
			}
		    return false; 
		} 
	}
	
	/**
	 * Lines are joined with no separator, so a body of "1" plus newline reads as "1"; an
	 * IOException mid-read returns an empty string because text is appended only after the loop.
	 */
	private static String readStream(InputStream in) {
		  BufferedReader reader = null;
		  StringBuilder sb = new StringBuilder();
		  try {
			  reader = new BufferedReader(new InputStreamReader(in));
			  String result="";
			  String line = "";
			  while ((line = reader.readLine()) != null) {
			   result += line;
			  }
			  sb.append(result);
		  } catch (IOException e) {
		   e.printStackTrace();
		  } finally {
		   if (reader != null) {
		    try {
		     reader.close();
		    } catch (IOException e) {
		     e.printStackTrace();
		    }
		   }
		  }
		  return sb.toString();
	 }
	
	public static String getUrl(final String url) {
		L.debug("JalsaVan",url);
		final StringBuilder sb = new StringBuilder();
		// The network call happens on this new thread while the caller waits in join below.
		Thread thread = new Thread(new Runnable() {
     	   @Override
            public void run() {
       		   InputStream is = null;
               BufferedReader reader = null;
               try {
                       is = (InputStream) new URL(url).getContent();
                       reader = new BufferedReader(new InputStreamReader(is));

                       String result = reader.readLine();
                       String line;
                       while ((line = reader.readLine()) != null) {
                           result += line;
                       }
                       sb.append(result);
               } catch (Exception e) {
                       e.printStackTrace();
               } finally {
	                           if (is != null) {
	                                   try {
	                                           is.close();
	                                   } catch (IOException e) {
	                                           e.printStackTrace();
	                                   }
	                           }
	                           if (reader != null) {
	                                   try {
	                                           reader.close();
	                                   } catch (IOException e) {
	                                           e.printStackTrace();
	                                   }
	                           }
               }

       		   }
       });
		thread.start();
	    try { 
	        thread.join();
	    } catch (InterruptedException e) { 
	        e.printStackTrace();
	    }	
		// If the fetch threw before appending, sb is still empty and an empty string is returned.
		String result = sb.toString();
		L.debug("JalsaVan",result);
		return result;
	}
	
	public static JSONObject executeWeb(String url) {
		
			String result = getUrl(WebApi.encryptedUrl(url));
			try {
				// If decryption throws, result keeps the raw fetched text and parsing is tried on
				// that.
				result = new String(new ApiCrypter().decrypt(result), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			JSONObject json=null;
			try {
				json = new JSONObject(result.trim()); 
			} catch (JSONException e) {
		        try {
					return new JSONObject("{}");
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
		    }
			return json;
	}
	
	public static JSONObject validateJSON(Context applicationContext, String result){
		
		L.debug("validate json");
		boolean msgShownAlready = false;
		JSONObject json=null;
		
		
		//see if the result is not empty, if it is then catch it.
		if (!result.isEmpty()) {
			try {
				json = new JSONObject(result);
				int showMsgBox = json.optInt("showMsgBox",0);
				// A server message is toasted only when showMsgBox is 1 and msg is non-empty;
				// msgShownAlready then stops the generic error toast from doubling it.
				if (showMsgBox == 1) {
					String msg = json.optString("msg","");
					if (!msg.isEmpty()) {
						Tools.toast(applicationContext, msg);
						msgShownAlready = true;
					}
				}
				int success = json.optInt("success",0);
				if(success==1){
				
				} else {
					// The marker is searched anywhere in the raw text; FLAG_ACTIVITY_NEW_TASK is
					// needed because the context passed in may not be an activity.
					if(result.contains("psg-03")){
						Tools.logout(applicationContext);
						Intent intent = new Intent(applicationContext, MainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						applicationContext.startActivity(intent);
					}
					WebInterface.catchJSONException(applicationContext,result, msgShownAlready);
					// Clearing result makes the final parse step skip, so any reply whose success
					// is not 1 returns null.
					result = null;
					json = null;
				}
			} catch (JSONException e) {
				WebInterface.catchJSONException(applicationContext, result, msgShownAlready);
				result = null;
				json = null;
			}	
		}
		else {
			WebInterface.catchJSONException(applicationContext, result, msgShownAlready);
		}
		// Only a reply with success 1 reaches here, and it is parsed a second time into a fresh
		// object.
		if (result != null && !result.isEmpty()) {
			json = WebInterface.makeJSON(applicationContext, result, msgShownAlready);
		}
		return json;
	}
	
	private static JSONObject makeJSON(Context applicationContext, String result, boolean msgShownAlready) {
		try {
			return new JSONObject(result);
		} catch (JSONException e) {
			WebInterface.catchJSONException(applicationContext, result, msgShownAlready);
		}
		return null;
	}
	
	private static void catchJSONException(Context applicationContext, String result, boolean msgShownAlready) {
		if (!msgShownAlready) {
			Tools.toast(applicationContext, applicationContext.getResources().getString(R.string.error_backend));
		}
	}
	
	
}
