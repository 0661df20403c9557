/* Stand-in for the host's per-device private data store: only its type is used here. */
package com.hp.jcore.util;

public class PropertyDB {
}
