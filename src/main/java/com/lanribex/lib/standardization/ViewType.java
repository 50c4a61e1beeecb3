/*
 * Ties each view state to a text color resource ID, which callers must resolve.
 */
package com.lanribex.lib.standardization;

public enum ViewType {

	NORMAL(R.color.black),
	PLANNED(R.color.secondary_grey);

	private int mTextColor;

	ViewType(int mTextColor) {
		this.mTextColor = mTextColor;
	}

	public int getTextColor() {
		return mTextColor;
	}
}
