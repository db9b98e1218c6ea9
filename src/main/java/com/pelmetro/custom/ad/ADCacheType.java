/*
 * Selects which ad image ADItem loads, caches or fetches online.
 */
package com.pelmetro.custom.ad;

public enum ADCacheType {
	ICON,
	BANNER,
	SPOT
}
