package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Cocos2d-x engine's activity, which is not here: no GL view and no GL thread.
 * It keeps the running activity for getContext(), and runOnGLThread runs the task at once.
 */
public class Cocos2dxActivity extends Activity {
	private static Context sContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
	}

	public static Context getContext() {
		return sContext;
	}

	public void runOnGLThread(final Runnable pRunnable) {
		// Cocos2d-x queues this task for its GL render thread rather than running it at once.
		pRunnable.run();
	}
}
