package com.jalsavan.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void goodCredentialsStoreTheLoginAndOpenTheGamesList() {
		GameServer server = TestSupport.server();
		server.createUser("anna@example.com", WebApi.sha1Hash(TestSupport.PASSWORD), "anna", LocalStorage.USER_GENDER_FEMALE);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.email)).setText("anna@example.com");
		((EditText) main.findViewById(R.id.password)).setText(TestSupport.PASSWORD);
		((EditText) main.findViewById(R.id.groupName)).setText("class 5b");
		main.findViewById(R.id.mainOk).performClick();

		Intent next = TestSupport.nextStarted(main);
		assertEquals(SS3GamesUpdatedActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(LocalStorage.getUserLogin());
		assertEquals("anna", LocalStorage.getUsername());
		assertEquals(WebApi.sha1Hash(TestSupport.PASSWORD), LocalStorage.getUserPassword());
	}
}
