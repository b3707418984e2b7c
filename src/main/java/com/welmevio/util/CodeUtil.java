package com.welmevio.util;

import com.welmevio.spec.code.WelmevioCode;
import com.welmevio.spec.code.WelmevioCodeException;
import com.welmevio.spec.device.DeviceSpec;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CodeUtil {

	private static final Pattern CODE = Pattern.compile("(\\d+)\\.(\\d+)");

	/**
	 * Parses a product code "<series>.<variant>" (digits each, e.g. "25.1").
	 */
	public static WelmevioCode parseCode(String code) throws WelmevioCodeException {
		Matcher m = CODE.matcher(code == null ? "" : code.trim());
		if (!m.matches()) throw new WelmevioCodeException("Invalid code: " + code);
		return new WelmevioCode(m.group(1), m.group(2));
	}

	/**
	 * The spec of a device of the product code.
	 */
	public static DeviceSpec resolveSpec(WelmevioCode code) {
		return new DeviceSpec(code);
	}

	/**
	 * Whether the device's product code is of the series (the part before the dot).
	 */
	public static boolean isTechSeries(DeviceSpec spec, String series) {
		return spec != null && spec.getCode() != null && spec.getCode().getSeries().equals(series);
	}
}
