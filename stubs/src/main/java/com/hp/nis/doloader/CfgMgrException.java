/* Stand-in for the config-manager host's driver exception: a message and a numeric code. */
package com.hp.nis.doloader;

import java.io.IOException;

public class CfgMgrException extends IOException {
	private final int exceptionCode;

	public CfgMgrException(String message) {
		this(message, 0);
	}

	public CfgMgrException(String message, int code) {
		super(message);
		exceptionCode = code;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
