package com.welmevio.spec.conf;

import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.util.ObjectHelper;
import net.ihg.util.SoftwareVersion;
import net.ihg.util.xmap.XMLMarshallable;

/**
 * A system configuration: the agent's version and its system parameters. Its XMap names its
 * class, so that an imported one is made again from the XML.
 */
public class SystemConfig implements XMLMarshallable {

	private SoftwareVersion version;

	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public SystemConfig() {
	}

	public SystemConfig(SoftwareVersion version, Map<String, String> params) {
		this.version = version;
		this.params.putAll(params);
	}

	/**
	 * The runtime part of the configuration; a system configuration holds nothing else.
	 */
	public SystemConfig getRuntimeConfig() {
		return this;
	}

	public SoftwareVersion getVersion() {
		return version;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public String getXMLName() {
		return "systemConfig";
	}

	public Map<String, Object> toXMap() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("class", getClass().getName());
		map.put("version", version == null ? "" : version.toString());
		map.put("params", new LinkedHashMap<String, Object>(params));
		return map;
	}

	public void fromXMap(Map<String, Object> map) {
		String v = (String) map.get("version");
		version = ObjectHelper.isVoid(v) ? null : new SoftwareVersion(v);
		params.clear();
		if (map.get("params") instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) map.get("params")).entrySet()) {
				params.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
			}
		}
	}
}
