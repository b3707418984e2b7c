package com.welmevio.spec.device.calibrator;

import java.util.Collection;

/**
 * The EPCs that a device leaves out of its inventories (tags that are always around).
 */
public interface StrayTagsCalibrator
{
	Collection<String> getStrayTags();
	
	void setStrayTags(Collection<String> epcs);
}
