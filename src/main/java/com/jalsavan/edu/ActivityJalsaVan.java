/*
 * Base activity that, once a subclass has set its content view, paints the root layout's
 * background with a drawable loaded through Picasso, using a black variant in tournament mode 2.
 * It also holds a static breadcrumb list of activity class names that every instance shares.
 */
package com.jalsavan.edu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

/**
 * 
 * 
 *         This is basis for all JalsaVanActivities
 * 
 * 
 * 
 */
public abstract class ActivityJalsaVan extends Activity {

	/* variables and objects */

	// Description of current state in activity graph
	private static ArrayList<String> breadCrumbNavigation = new ArrayList<String>();

	/**
	 * Picasso holds a Target only weakly, so each one is also kept in targetList to stop it being
	 * collected before the bitmap arrives.
	 */
	private Target target;
	private ArrayList<Target> targetList = new ArrayList<Target>(1);

	/* public methods */
	public ActivityJalsaVan() {
	}

	/**
	 * Sets the default background image of the activity.
	 */

	public void doAfterSetContentView(){
		// The default image is the only one that tournament mode 2 swaps for its black variant.
		setBackgroundImage(R.drawable.ss99_background);
	}

	public void doAfterSetContentView(int resId) {
		setBackgroundImage(resId);
	}

	/**
	 * Records the current activity in the breadcrumb navigation to find out
	 * the state in the activities graph.
	 * 
	 */
	private void doActivity() {
		String className = getClass().getSimpleName();

		if (className.equals(ActivityLoader.ss3)) {
			breadCrumbNavigation.clear();
			breadCrumbNavigation.add(className);
		} else {
			// Clean breadCrumbNavigation
			if (breadCrumbNavigation.contains(className)) {
				int keep = breadCrumbNavigation.indexOf(className);
				for (int i = breadCrumbNavigation.size() - 1; i > keep; i--) {
					breadCrumbNavigation.remove(i);
				}
			} else {
				breadCrumbNavigation.add(className);
			}
		}

		L.debug("breadCrumbNavigation:" + breadCrumbNavigation.toString());
	}

	private void setBackgroundImage(int resId) {
		// The first child of android.R.id.content is the layout given to setContentView, so both
		// doAfterSetContentView overloads must be called after it; before that there is no child.
		final ViewGroup viewGroup = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content))
				.getChildAt(0);
		
		// Check tournamentMode and set backgroundImage
		if (LocalStorage.getTournamentMode() == 2 &&
				resId == R.drawable.ss99_background) {
			// Only the default image is swapped: for example, mode 2 with any other resId keeps
			// that image over the default background colour. The colour shows until the bitmap has
			// loaded.
			viewGroup.setBackgroundColor(getResources().getColor(R.color.black));
			resId = R.drawable.ss99_background_black;
		} else {
			viewGroup.setBackgroundColor(getResources().getColor(R.color.default_background));
		}
		target = new Target() {
			@Override
			public void onBitmapFailed(Drawable arg0) {
			}

			@Override
			public void onBitmapLoaded(Bitmap bm, Picasso.LoadedFrom arg1) {
				// setBackground exists from API 16 (Jelly Bean); older versions need
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					viewGroup.setBackground(new BitmapDrawable(getResources(),
							bm));
				} else {
					viewGroup.setBackgroundDrawable(new BitmapDrawable(
							getResources(), bm));
				}
			}

			@Override
			public void onPrepareLoad(Drawable arg0) {
			}
		};
		targetList.add(target);

		
		Picasso.with(this).load(resId)
				.into(target);
	}
}
