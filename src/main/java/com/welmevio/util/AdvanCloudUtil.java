package com.welmevio.util;

import com.welmevio.product.adcl.ADCLBusService.ConnectState;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.log.ClassLog;

public class AdvanCloudUtil
{
	private static final ClassLog log = ClassLog.getClassLog("[CLOUD]");

	/**
	 * The ADCL bus state: CONNECTED when GET <com.welmevio.cloud.url>/ping answers 200 within
	 * com.welmevio.cloud.timeout ms (default 1000), DISCONNECTED when it cannot be reached or
	 * answers otherwise. A missing or malformed URL throws.
	 */
	public static ConnectState isConnected() throws IOException
	{
		ConfigurationHelper ch = ConfigurationHelper.getGlobal();
		URL url = new URL(ch.getString("com.welmevio.cloud.url") + "/ping");
		int timeout = ch.getInt("com.welmevio.cloud.timeout", 1000);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setConnectTimeout(timeout);
		c.setReadTimeout(timeout);
		try {
			return c.getResponseCode() == 200 ? ConnectState.CONNECTED : ConnectState.DISCONNECTED;
		}
		catch (IOException ex) {
			if (log.isDebugEnabled()) log.debug("cloud not reachable at " + url + ": " + ex.getMessage());
			return ConnectState.DISCONNECTED;
		}
		finally {
			c.disconnect();
		}
	}
}
