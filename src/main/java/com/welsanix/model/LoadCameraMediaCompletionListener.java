/*
 * Callback that LoadCameraMedia runs on the UI thread after a finished load.
 */
package com.welsanix.model;

public interface LoadCameraMediaCompletionListener {

	void resultCallback(Long result);

}
