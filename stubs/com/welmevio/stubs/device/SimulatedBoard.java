// Stand-in for a device's MCU board (GPI, GPO, buzzer, speaker and sensor lines): the lines that the
// settings under its prefix ("device.mcu.") list by number ("gpi", "gpo", "buzzer", "speaker",
// "sensor"), the GPI inputs and sensor readings from "gpi.<n>" and "sensor.<n>"; what the outputs,
// buzzer and speaker are told is kept as the state of their lines.
package com.welmevio.stubs.device;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.util.ParamUtil;
import com.welmevio.spec.mcu.BuzzerFeature;
import com.welmevio.spec.mcu.GPIFeature;
import com.welmevio.spec.mcu.GPOFeature;
import com.welmevio.spec.mcu.MCU;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.mcu.MCUFeature;
import com.welmevio.spec.mcu.MCUParam;
import com.welmevio.spec.mcu.SensorFeature;
import com.welmevio.spec.mcu.SpeakerFeature;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;

public class SimulatedBoard extends InitializableBase implements MCU {
	private final List<Line> lines = new ArrayList<>();
	private final Map<String, Object> states = new LinkedHashMap<>();
	private final Map<MCUParam, Object> params = new EnumMap<>(MCUParam.class);

	@Override
	public void onInit() {
		ConfigurationHelper ch = getConfigurationHelper();
		for (String n : StringUtil.toList(ch.getString("gpi"), ",")) add(new Gpi(n), ch.getInt("gpi." + n, 0));
		for (String n : StringUtil.toList(ch.getString("gpo"), ",")) add(new Gpo(n), 0);
		for (String n : StringUtil.toList(ch.getString("buzzer"), ",")) add(new Buzzer(n), "");
		for (String n : StringUtil.toList(ch.getString("speaker"), ",")) add(new Speaker(n), "");
		for (String n : StringUtil.toList(ch.getString("sensor"), ",")) add(new Sensor(n), Double.valueOf(ch.getString("sensor." + n, "0")));
		params.put(MCUParam.FIRMWARE_VERSION, ch.getString("firmware", "1.0"));
		params.put(MCUParam.BUZZER_VOLUME, ch.getInt("buzzerVolume", 50));
		params.put(MCUParam.SPEAKER_VOLUME, ch.getInt("speakerVolume", 50));
	}

	private void add(Line l, Object state) {
		lines.add(l);
		states.put(l.name, state);
	}

	public MCUFeature getFeature(Class<? extends MCUFeature> type, int line) {
		for (Line l : lines) {
			if (type.isInstance(l) && l.n == line) return l;
		}
		return null;
	}

	/** The state of every line, by name (GPI1, GPO1, ...). */
	public synchronized Map<String, Object> getLines() {
		return new LinkedHashMap<>(states);
	}

	public synchronized Object getParameter(Param p) throws MCUException {
		if (!(p instanceof MCUParam)) throw new MCUException("Unknown MCU parameter: " + p);
		return params.get(p);
	}

	/** The volumes take 0 to 100; the firmware version is read only. */
	public synchronized void setParameter(Param p, Object value) throws MCUException {
		if (!(p instanceof MCUParam)) throw new MCUException("Unknown MCU parameter: " + p);
		if (p == MCUParam.FIRMWARE_VERSION) throw new MCUException("FIRMWARE_VERSION is read only");
		int v;
		try {
			v = (Integer) ParamUtil.toValue(value, params.get(p));
		} catch (RuntimeException e) {
			throw new MCUException("Invalid value for " + p + ": " + value);
		}
		if (v < 0 || v > 100) throw new MCUException(p + " must be 0 to 100: " + v);
		params.put((MCUParam) p, v);
	}

	private abstract class Line implements MCUFeature {
		final String name;
		final int n;

		Line(String kind, String n) {
			this.n = Integer.parseInt(n);
			this.name = kind + n;
		}

		public Object execute(Map request) throws MCUException {
			synchronized (SimulatedBoard.this) {
				return act(request);
			}
		}

		/** An input answers its state. */
		Object act(Map request) throws MCUException {
			return states.get(name);
		}
	}

	private class Gpi extends Line implements GPIFeature {
		Gpi(String n) {
			super("GPI", n);
		}
	}

	private class Sensor extends Line implements SensorFeature {
		Sensor(String n) {
			super("SENSOR", n);
		}
	}

	private class Gpo extends Line implements GPOFeature {
		Gpo(String n) {
			super("GPO", n);
		}

		Object act(Map request) throws MCUException {
			int v = ObjectHelper.figureOutInteger(request == null ? null : request.get("value"), -1);
			if (v != 0 && v != 1) throw new MCUException(name + ": value must be 0 or 1");
			states.put(name, v);
			return v;
		}
	}

	private class Buzzer extends Line implements BuzzerFeature {
		Buzzer(String n) {
			super("BUZZER", n);
		}

		Object act(Map request) throws MCUException {
			int d = ObjectHelper.figureOutInteger(request == null ? null : request.get("duration"), -1);
			if (d < 0) throw new MCUException(name + ": duration (ms) required");
			states.put(name, "beep " + d + " ms, volume " + params.get(MCUParam.BUZZER_VOLUME));
			return null;
		}
	}

	private class Speaker extends Line implements SpeakerFeature {
		Speaker(String n) {
			super("SPEAKER", n);
		}

		Object act(Map request) throws MCUException {
			int d = ObjectHelper.figureOutInteger(request == null ? null : request.get("duration"), -1);
			Object tone = request == null ? null : request.get("tone");
			if (d < 0 || ObjectHelper.isVoid(tone)) throw new MCUException(name + ": tone and duration (ms) required");
			states.put(name, "tone " + tone + ", " + d + " ms, volume " + params.get(MCUParam.SPEAKER_VOLUME));
			return null;
		}
	}
}
