package com.welmevio.spec.reader;

import com.welmevio.framework.spec.Param;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.op.Op;

import java.util.List;
import java.util.Map;

/**
 * The RFID reader module of a device, at a network address.
 */
public interface RFIDReader
{
	String getAddress();
	
	void connect() throws DeviceException;
	
	void disconnect();
	
	boolean isConnected();
	
	/**
	 * Where the tags read while reading continuously go.
	 */
	void setCallback(RFIDDeviceCallback callback);
	
	/**
	 * The tags read in one read cycle of the time (ms).
	 */
	List<TagData> read(long timeout) throws DeviceException;
	
	void startReading() throws DeviceException;
	
	void stopReading();
	
	Object getParameter(Param p) throws DeviceException;
	
	void setParameter(Param p, Object value) throws DeviceException;
	
	/**
	 * The values the parameter can take, or null.
	 */
	Object getParameterOptions(Param p) throws DeviceException;
	
	/**
	 * Runs the operation on a tag (GEN2_FILTER in the params, else the reader's, selects it).
	 */
	Object executeOp(Op op, Map<Param, Object> params) throws DeviceException;
}
