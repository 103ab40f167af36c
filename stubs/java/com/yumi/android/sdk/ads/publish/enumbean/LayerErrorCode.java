/*
 * Stand-in for the Yumi ad SDK's error codes (stubs/, not the real SDK): the only failure the
 * stand-in ads give is an empty ad id.
 */
package com.yumi.android.sdk.ads.publish.enumbean;

public enum LayerErrorCode {
	ERROR_INVALID(1);

	private final int code;

	LayerErrorCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
