/*
 * Reads a system mode from the settings under its configuration prefix, tells whether a product
 * code falls under it, and carries it to and from an XMap. The name, description and codes stay
 * unset or empty until onInit or fromXMap fills them. covers matches a code against the codes list
 * by series or by full code.
 */
package com.welmevio.spec.conf;

import com.welmevio.spec.code.WelmevioCode;
import com.welmevio.util.Specifiable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.StringUtil;
import net.ihg.util.xmap.XMLMarshallable;

/**
 * A system mode: the settings under "conf.systemMode.<name>." give its description and the
 * product codes it applies to ("codes": a series such as "25" covers all its variants, a full
 * code such as "100.1" only itself).
 */
public class SystemMode extends InitializableBase implements XMLMarshallable, Specifiable {

	private String name;

	private String description;

	private final List<String> codes = new ArrayList<String>();

	@Override
	public void onInit() {
		ConfigurationHelper ch = getConfigurationHelper();
		String prefix = ch.getPrefix();
		// The prefix ends with a dot, as in "conf.systemMode.night."; dropping that dot leaves
		// "conf.systemMode.night", whose last dot-separated part, "night", becomes the name.
		name = StringUtil.getLastPart(prefix.substring(0, prefix.length() - 1), ".");
		description = ch.getString("description", "");
		codes.addAll(StringUtil.toList(ch.getString("codes"), ","));
	}

	public boolean covers(WelmevioCode code) {
		// A code of series "25" matches an entry "25" whatever its variant, while "100.1" needs
		// the entry "100.1" or "100".
		return codes.contains(code.getSeries()) || codes.contains(code.toString());
	}

	public Map<String, String> getSpecification() {
		Map<String, String> spec = new LinkedHashMap<String, String>();
		spec.put("name", "text");
		spec.put("description", "text");
		spec.put("codes", "comma-separated product codes: <series> (all its variants) or <series>.<variant>");
		return spec;
	}

	public String getXMLName() {
		return "systemMode";
	}

	public Map<String, Object> toXMap() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("name", name);
		map.put("description", description);
		// The codes go out as one comma-joined string, as "25,100.1", which fromXMap splits back
		// into the list.
		map.put("codes", String.join(",", codes));
		return map;
	}

	public void fromXMap(Map<String, Object> map) {
		name = (String) map.get("name");
		description = (String) map.get("description");
		// Clearing first makes the imported codes replace the current ones rather than add to
		// them.
		codes.clear();
		codes.addAll(StringUtil.toList((String) map.get("codes"), ","));
	}
}
