package com.welmevio.spec.device;

import com.welmevio.spec.model.Antenna;

import java.util.List;

/**
 * The changes that can be made to a device.
 */
public interface DeviceSetter
{
	/**
	 * Stops the device in another thread.
	 */
	void stopAsynch();
	
	/**
	 * Sets the antennas; null gives the reader's antenna ports.
	 */
	void setAntennas(List<Antenna> antennas) throws DeviceException;
	
	void clearAntennas();
	
	/**
	 * Adds the antenna; false when the reader has no such port.
	 */
	boolean addAntenna(Antenna antenna) throws DeviceException;
	
	void setActiveReadMode(RFIDOperationMode mode) throws DeviceException;
	
	void setActiveDeviceMode(String id);
}
