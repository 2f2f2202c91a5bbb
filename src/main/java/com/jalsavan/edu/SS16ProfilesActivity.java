package com.jalsavan.edu;

import android.os.Bundle;

/**
 * Profile screen of a player. For now it only opens on its layout.
 */
public class SS16ProfilesActivity extends ActivityJalsaVan {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ss16_profiles);
		doAfterSetContentView();
	}
}
