/*
 * Map screen that only forwards onCreate to ActivityMapBase.
 */
package com.lanribex.grip.ui;

import android.os.Bundle;

public class ActivityMap extends ActivityMapBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
