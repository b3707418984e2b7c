// Stand-in for the devices that answer discovery on the network: the setting "devices" under its
// prefix ("device.discoverer.") lists them, comma-separated, each "<ip>;<MAC>;<product code>;<type>;<version>".
package com.welmevio.stubs.device;

import com.welmevio.spec.device.discovery.DeviceDiscoverer;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.util.impl.net.DummyNetworkInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.ihg.util.EnumUtil;
import net.ihg.util.StringUtil;

public class SimulatedDiscoverer extends DeviceDiscoverer {
	private final List<NetworkDevice> devices = new ArrayList<>();

	@Override
	public void onInit() {
		for (String s : StringUtil.toList(getConfigurationHelper().getString("devices"), ",")) {
			String[] f = s.split(";");
			DummyNetworkInterface network = new DummyNetworkInterface();
			network.fromXMap(Map.of("ip", f[0], "mac", f[1]));
			devices.add(new NetworkDevice(EnumUtil.getEnumForString(NetworkDevice.Type.class, f[3]),
					EnumUtil.getEnumForString(NetworkDevice.Version.class, f[4]), f[2], network));
		}
	}

	protected Collection<NetworkDevice> discover() {
		return devices;
	}
}
