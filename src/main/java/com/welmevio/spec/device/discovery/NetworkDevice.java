package com.welmevio.spec.device.discovery;

import com.welmevio.util.impl.net.DummyNetworkInterface;

/**
 * A device on the network: its network settings, its product code, its type and the version of
 * its discovery protocol.
 */
public class NetworkDevice
{
	public enum Type { READER, GATEWAY }
	
	public enum Version { V1, V2 }
	
	private final Type type;
	
	private final Version version;
	
	private final String code;
	
	private final DummyNetworkInterface network;
	
	public NetworkDevice(Type type, Version version, String code, DummyNetworkInterface network)
	{
		this.type = type;
		this.version = version;
		this.code = code;
		this.network = network;
	}
	
	public Type getType()
	{
		return type;
	}
	
	public Version getVersion()
	{
		return version;
	}
	
	/**
	 * The product code, or null.
	 */
	public String getCode()
	{
		return code;
	}
	
	public DummyNetworkInterface getNetwork()
	{
		return network;
	}
}
