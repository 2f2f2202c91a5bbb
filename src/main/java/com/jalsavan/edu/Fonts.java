package com.jalsavan.edu;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces from the app's assets (e.g. "fonts/roboto_bold.ttf"), each loaded once and kept.
 */
public class Fonts {

	private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

	public static Typeface returnFont(Context ctx, String assetPath) {
		// The lock lets callers on different threads share the cache. Each path is loaded once per
		// process.
		synchronized (cache) {
			Typeface tf = cache.get(assetPath);
			if (tf == null) {
				tf = Typeface.createFromAsset(ctx.getAssets(), assetPath);
				cache.put(assetPath, tf);
			}
			return tf;
		}
	}
}
