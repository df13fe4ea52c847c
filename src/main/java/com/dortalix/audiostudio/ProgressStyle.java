/*
 * Lists the spinner and horizontal progress styles, each holding the same integer code as the
 * matching ProgressDialog constant.
 */
package com.dortalix.audiostudio;

public enum ProgressStyle {
	STYLE_HORIZONTAL(1),
	STYLE_SPINNER(0);
	
	private final int value;
	
	ProgressStyle(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return this.value;
	}

}
