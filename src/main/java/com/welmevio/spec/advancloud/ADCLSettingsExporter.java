package com.welmevio.spec.advancloud;

import java.io.IOException;

/**
 * An object that exports its settings to the cloud (ADCL) once they change.
 */
public interface ADCLSettingsExporter {

	void export() throws IOException;
}
