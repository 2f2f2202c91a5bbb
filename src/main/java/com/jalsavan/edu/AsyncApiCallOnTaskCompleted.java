/*
 * Callback that receives a task id and its answer string, in one form also with a Bundle.
 */
package com.jalsavan.edu;

import android.os.Bundle;

public interface AsyncApiCallOnTaskCompleted {
	void onTaskCompleted(int id, String answer);
	void onTaskCompleted(int id, Bundle bundle, String answer);
}
