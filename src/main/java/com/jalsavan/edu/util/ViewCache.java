/*
 * Caches views looked up by resource id in the given Activity, with one SparseArray per view type,
 * so repeated lookups skip findViewById.
 */
package com.jalsavan.edu.util;

import android.app.Activity;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/* 
 * Class that makes it easier to get views.
 * 
 * Saves the found references in a list so they can be reused faster.
 */
public class ViewCache {

	private SparseArray<TextView> tv;
	private SparseArray<ImageView> iv;
	private SparseArray<RelativeLayout> rl;
	private Activity act;

	public ViewCache(Activity act) {
		tv = new SparseArray<TextView>();
		iv = new SparseArray<ImageView>();
		rl = new SparseArray<RelativeLayout>();
		this.act = act;
	}

	/**
	 * On a cache miss the view is fetched, cast and stored. A null result is stored too but reads
	 * back as null, so the lookup repeats next time. Returns null after destroy.
	 */
	public TextView findTextViewById(int res) {
		
		TextView retRes;
		if (tv == null) retRes = null;
		else {
			retRes = tv.get(res);
			if (retRes == null) {
				// If a view of another class has that id, the cast throws ClassCastException.
				retRes = (TextView) act.findViewById(res); 
				tv.put(res, retRes);
			}
		}
		return retRes;

	}

	public ImageView findImageViewById(int res) {
		ImageView retRes;
		
		if (iv == null) retRes = null;
		else {
			retRes = iv.get(res);
			if (retRes == null) {
				retRes = (ImageView) act.findViewById(res); 
				iv.put(res, retRes);
			}
		}
		return retRes;

	}
	
	public RelativeLayout findRelativeLayoutById(int res) {

		RelativeLayout retRes;
		
		if (rl == null) retRes = null;
		else {
			retRes = rl.get(res);
			if (retRes == null) {
				retRes = (RelativeLayout) act.findViewById(res); 
				rl.put(res, retRes);
			}
		}
		return retRes;
		
	}
	
	/**
	 * Clears and drops all three caches; after this the find methods return null instead of
	 * looking views up.
	 */
	public void destroy() {
		tv.clear();
		tv = null;
		
		iv.clear();
		iv = null;
		
		rl.clear();
		rl = null;
	}
	
}
