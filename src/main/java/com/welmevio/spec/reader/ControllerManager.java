package com.welmevio.spec.reader;

import com.welmevio.spec.device.DeviceController;
import com.welmevio.spec.model.InventoryProcessor;

import net.ihg.util.ConfigurationHelper;

public class ControllerManager
{
	/**
	 * The device controller, with the inventory processor of the setting controller.processor.
	 */
	private static final DeviceController deviceController = new DeviceController((InventoryProcessor) new ConfigurationHelper("controller.").getObject("processor"));
	
	public static DeviceController getDeviceInstance()
	{
		return deviceController;
	}
}
