/* Stand-in for the config-manager host's trace sink. */
package com.hp.nis.doloader;

public interface TracerIF {
	void trace(int level, String message);
}
