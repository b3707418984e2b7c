package com.welmevio.spec.code;

/**
 * A product code "<series>.<variant>", e.g. "25.1"; the series is the device's tech series.
 */
public class WelmevioCode {

	private final String series;

	private final String variant;

	public WelmevioCode(String series, String variant) {
		this.series = series;
		this.variant = variant;
	}

	public String getSeries() {
		return series;
	}

	@Override
	public String toString() {
		return series + "." + variant;
	}
}
