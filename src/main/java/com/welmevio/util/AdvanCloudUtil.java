package com.welmevio.util;

import com.welmevio.product.adcl.ADCLBusService.ConnectState;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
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
		return answersPing(ch.getString("com.welmevio.cloud.url"), ch.getInt("com.welmevio.cloud.timeout", 1000)) ? ConnectState.CONNECTED : ConnectState.DISCONNECTED;
	}
	
	/**
	 * Whether GET <url>/ping answers 200 within the timeout (ms); false when it cannot be reached.
	 * A missing or malformed URL throws.
	 */
	public static boolean answersPing(String url, int timeout) throws MalformedURLException
	{
		URL ping = new URL(url + "/ping");
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) ping.openConnection();
			c.setConnectTimeout(timeout);
			c.setReadTimeout(timeout);
			return c.getResponseCode() == 200;
		}
		catch (IOException ex) {
			if (log.isDebugEnabled()) log.debug("cloud not reachable at " + ping + ": " + ex.getMessage());
			return false;
		}
		finally {
			if (c != null) c.disconnect();
		}
	}
}
