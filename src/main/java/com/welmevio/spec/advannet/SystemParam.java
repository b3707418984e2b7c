package com.welmevio.spec.advannet;

import com.welmevio.framework.spec.Param;

/**
 * The system parameters that GET /system/param/byId/<id> sets (to true) in the conf runtime.
 * CONFIGURED: the system has been set up (e.g. by the GUI's first-run steps).
 */
public enum SystemParam implements Param {
	CONFIGURED
}
