package com.welmevio.product.adcl;

/**
 * The ADCL cloud bus. Its connect state is computed by AdvanCloudUtil.isConnected() from whether
 * the cloud endpoint that the settings name (com.welmevio.cloud.url) answers.
 */
public class ADCLBusService
{
	public enum ConnectState { CONNECTED, DISCONNECTED, ERROR }
}
