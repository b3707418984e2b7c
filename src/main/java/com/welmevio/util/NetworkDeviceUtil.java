package com.welmevio.util;

import com.welmevio.spec.device.discovery.DeviceConnectException;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.util.net.NetworkUtil;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;

public class NetworkDeviceUtil
{
	private static final ClassLog log = ClassLog.getClassLog("[NETDEV]");

	/**
	 * Asks a discovered device to take the address NEW_ADDRESS (params also give OLD_ADDRESS,
	 * MAC_ADDRESS, TYPE and VERSION). The device answers only a request for its own MAC and takes
	 * only an address in its current subnet (its netmask, else 255.255.255.0).
	 * @return Whether the device took the new address.
	 * @throws DeviceConnectException No device was found at the old address.
	 */
	public static boolean changeIp(NetworkDevice dev, Map<String, Object> params) throws DeviceConnectException
	{
		if (dev == null)
		{
			throw new DeviceConnectException("No device found at " + ((InetAddress) params.get("OLD_ADDRESS")).getHostAddress());
		}
		byte[] mac = dev.getNetwork().getMacAddress();
		if (mac != null && !Arrays.equals(mac, (byte[]) params.get("MAC_ADDRESS")))
		{
			log.warn("Device " + dev.getNetwork().getAddress() + " does not have the MAC of the request");
			return false;
		}
		Object netmask = dev.getNetwork().toXMap().get("netmask");
		byte[] mask = NetworkUtil.addressFromString(ObjectHelper.isVoid(netmask) ? "255.255.255.0" : (String) netmask);
		byte[] current = NetworkUtil.addressFromString(dev.getNetwork().getAddress());
		InetAddress address = (InetAddress) params.get("NEW_ADDRESS");
		byte[] wanted = address.getAddress();
		for (int i = 0; i < mask.length; i++)
		{
			if ((current[i] & mask[i]) != (wanted[i] & mask[i]))
			{
				log.warn("Device " + dev.getNetwork().getAddress() + " refuses " + address.getHostAddress() + ": another subnet");
				return false;
			}
		}
		log.info("Device " + dev.getNetwork().getAddress() + " changes its address to " + address.getHostAddress());
		dev.getNetwork().fromXMap(Collections.<String, Object>singletonMap("ip", address.getHostAddress()));
		return true;
	}
}
