/* Stand-in for the config-manager agent: hands out its tracer, which prints to standard output. */
package com.hp.nis.cfgmgr.agent;

import com.hp.nis.doloader.TracerIF;

public class ConfigManagerAgentComponent {
	private static final TracerIF TRACER = (level, message) -> System.out.println("[" + level + "] " + message);

	public static TracerIF getTracer() {
		return TRACER;
	}
}
