package com.jalsavan.edu;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.TestLifecycleApplication;

/**
 * App as Robolectric runs it for each test. After a test, the app's background calls still under
 * way finish and deliver their answers within that test, not the next one; the local broadcast
 * manager, a static singleton, is dropped with the receivers that the test's screens left in it;
 * and Parse, which keeps its set-up in static fields, is taken down for the next test's App to
 * initialise it again.
 */
public class TestApp extends App implements TestLifecycleApplication {

	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
		// AsyncTask.execute runs the calls one after another: this one runs when all are done
		FutureTask<Void> lastCall = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(lastCall);
		try {
			// A call stuck for more than 20 s fails here instead of hanging the run.
			lastCall.get(20, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// Delivers the answers that the finished calls posted to the main looper, inside this
		// test.
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
			broadcasts.setAccessible(true);
			// With the singleton dropped, the next getInstance builds a new manager with no old
			// receivers.
			broadcasts.set(null, null);
			// the command cache's own take-down fails off a device, so it is dropped first
			Field queue = com.parse.Parse.class.getDeclaredField("eventuallyQueue");
			queue.setAccessible(true);
			queue.set(null, null);
			// destroy is not public, so it is called by reflection.
			Method destroy = com.parse.Parse.class.getDeclaredMethod("destroy");
			destroy.setAccessible(true);
			destroy.invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
