package com.welmevio.reader.impl.thingmagic;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.util.ParamUtil;
import com.welmevio.reader.impl.DefaultEvent;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.WelmevioObjectFactory;
import com.welmevio.spec.op.Op;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.spec.reader.op.CommissionTagOp;
import com.thingmagic.Gen2;
import com.thingmagic.ReadExceptionListener;
import com.thingmagic.ReadListener;
import com.thingmagic.Reader;
import com.thingmagic.ReaderException;
import com.thingmagic.TagReadData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.HexStringX;
import net.ihg.util.log.ClassLog;

/**
 * An RFID reader on a ThingMagic OEM module (Mercury API), reached at "tmr://<address>".
 */
public class ThingMagicOEM implements RFIDReader, ReadListener, ReadExceptionListener
{
	private static final ClassLog log = ClassLog.getClassLog("[THINGMAGIC]");
	
	/**
	 * Timeout handed to the module with each raw command that setParameter(OEM_COMMAND) sends.
	 */
	private static final int COMMAND_TIMEOUT = 1000;
	
	private final String address;
	
	/**
	 * Null while disconnected; assigned only after connect() has fully succeeded, so a failed
	 * connect leaves it null.
	 */
	private Reader module;
	
	/**
	 * May be null, in which case tagRead drops its events.
	 */
	private RFIDDeviceCallback callback;
	
	/**
	 * Never sent to the module as a parameter; executeOp uses it as the default tag filter.
	 */
	private String gen2Filter;
	
	/**
	 * Bytes of the last raw command whose cmdRaw call returned without an exception; getParameter
	 * shows them as hex.
	 */
	private byte[] lastCommand;
	
	/**
	 * Set by the module's read-exception listener and never cleared.
	 */
	private String lastError;
	
	public ThingMagicOEM(String address)
	{
		this.address = address;
	}
	
	public String getAddress()
	{
		return address;
	}
	
	/**
	 * The module, null when not connected.
	 */
	public Reader getInternal()
	{
		return module;
	}
	
	/**
	 * The last error the module reported, or null.
	 */
	public String getLastError()
	{
		return lastError;
	}
	
	public synchronized void connect() throws DeviceException
	{
		// A second connect is a no-op, so the listeners are not registered twice.
		if (module != null) return;
		try
		{
			Reader r = Reader.create("tmr://" + address);
			r.connect();
			r.addReadListener(this);
			r.addReadExceptionListener(this);
			// Assigned last, so isConnected() stays false until the module is connected and both
			// listeners are in place.
			module = r;
		}
		catch (ReaderException e)
		{
			throw new DeviceException("Unable to connect the reader at " + address + ": " + e.getMessage(), e);
		}
	}
	
	public synchronized void disconnect()
	{
		if (module == null) return;
		// Stops any background reading before the module is destroyed.
		module.stopReading();
		module.destroy();
		// Clearing the field makes module() throw and lets a later connect() build a new module.
		module = null;
	}
	
	public boolean isConnected()
	{
		return module != null;
	}
	
	private Reader module() throws DeviceException
	{
		// Reads the field once into a local so a concurrent disconnect cannot null it between the
		// check and the return.
		Reader r = module;
		if (r == null) throw new DeviceException("Reader at " + address + " not connected");
		return r;
	}
	
	public void setCallback(RFIDDeviceCallback callback)
	{
		this.callback = callback;
	}
	
	public List<TagData> read(long timeout) throws DeviceException
	{
		try
		{
			List<TagData> tags = new ArrayList<TagData>();
			// Blocking read for the given timeout; each TagReadData becomes a TagData through
			// toTagData.
			for (TagReadData t : module().read(timeout)) tags.add(toTagData(t));
			return tags;
		}
		catch (ReaderException e)
		{
			throw new DeviceException("Reader at " + address + ": " + e.getMessage(), e);
		}
	}
	
	public void startReading() throws DeviceException
	{
		// Continuous reading: tags then arrive through tagRead rather than as a return value.
		module().startReading();
	}
	
	public void stopReading()
	{
		// Unlike startReading, this is a no-op instead of an error when disconnected.
		Reader r = module;
		if (r != null) r.stopReading();
	}
	
	public void tagRead(Reader r, TagReadData t)
	{
		List<TagData> tags = new ArrayList<TagData>();
		tags.add(toTagData(t));
		// Each tag becomes its own one-element TAG_READ event.
		if (callback != null) callback.callback(new DefaultEvent(RFIDDeviceCallback.Event.EventType.TAG_READ, tags));
	}
	
	/**
	 * The reader's error handler: notes and logs the error the module reports.
	 */
	public void tagReadException(Reader r, ReaderException e)
	{
		lastError = e.getMessage();
		log.error("Reader[" + address + "] error: " + lastError);
	}
	
	private static TagData toTagData(TagReadData t)
	{
		// The zeros and the null fill the TagData fields that are not taken from the module's
		// read.
		return WelmevioObjectFactory.getGlobal().createTagData(t.getTag().epcBytes(), t.getTime(), t.getReadCount(), t.getRssi(), t.getFrequency(), t.getPhase(), t.getAntenna(), 0, 0, t.getTIDMemData(), null);
	}
	
	/**
	 * The module parameter of the reader parameter.
	 */
	private static String path(Param p) throws DeviceException
	{
		if (p == ReaderParam.RF_READ_POWER) return "/reader/radio/readPower";
		if (p == ReaderParam.RF_WRITE_POWER) return "/reader/radio/writePower";
		if (p == ReaderParam.REGION) return "/reader/region/id";
		if (p == ReaderParam.FREQUENCY) return "/reader/region/hopTable";
		if (p == ReaderParam.GEN2_SESSION) return "/reader/gen2/session";
		if (p == ReaderParam.GEN2_ACCESS_PASSWORD) return "/reader/gen2/accessPassword";
		if (p == ReaderParam.ANTENNA_PORTS) return "/reader/antenna/portList";
		// GEN2_FILTER and OEM_COMMAND also land here; getParameter and setParameter answer them
		// before calling path().
		throw new DeviceException("Unknown reader parameter: " + p);
	}
	
	public Object getParameter(Param p) throws DeviceException
	{
		if (p == ReaderParam.GEN2_FILTER) return gen2Filter;
		// Null until a raw command has succeeded.
		if (p == ReaderParam.OEM_COMMAND) return lastCommand == null ? null : HexStringX.printHex(lastCommand);
		return paramGet(path(p));
	}
	
	private Object paramGet(String path) throws DeviceException
	{
		try
		{
			return module().paramGet(path);
		}
		catch (ReaderException e)
		{
			// The message names the module path rather than the reader parameter.
			throw new DeviceException(path + ": " + e.getMessage(), e);
		}
	}
	
	/**
	 * OEM_COMMAND sends the bytes to the module; GEN2_FILTER is kept here; the others are set on
	 * the module, text turned into the type of the module's value.
	 */
	public void setParameter(Param p, Object value) throws DeviceException
	{
		try
		{
			if (p == ReaderParam.GEN2_FILTER)
			{
				// No module call is made, so this works while disconnected.
				gen2Filter = (String) ParamUtil.toValue(value, null);
			}
			else if (p == ReaderParam.OEM_COMMAND)
			{
				// A value that is not a byte[] fails its cast as a RuntimeException, which becomes
				// a DeviceException below.
				module().cmdRaw(COMMAND_TIMEOUT, (byte[]) value);
				// Recorded only after cmdRaw returns, so a failed command leaves the previous
				// bytes.
				lastCommand = (byte[]) value;
			}
			else
			{
				String path = path(p);
				// The module's current value is read first so ParamUtil can convert the new value
				// to its type.
				module().paramSet(path, ParamUtil.toValue(value, module().paramGet(path)));
			}
		}
		catch (ReaderException | RuntimeException e)
		{
			throw new DeviceException("Unable to set " + p + ": " + e.getMessage(), e);
		}
	}
	
	public Object getParameterOptions(Param p) throws DeviceException
	{
		if (p == ReaderParam.RF_READ_POWER || p == ReaderParam.RF_WRITE_POWER)
		{
			Map<String, Object> range = new LinkedHashMap<String, Object>();
			// Read and write power share one range, read from the module and returned as text
			// under "min" and "max".
			range.put("min", String.valueOf(paramGet("/reader/radio/powerMin")));
			range.put("max", String.valueOf(paramGet("/reader/radio/powerMax")));
			return range;
		}
		if (p == ReaderParam.REGION) return paramGet("/reader/region/supportedRegions");
		// Other parameters have no options.
		return null;
	}
	
	/**
	 * A CommissionTagOp writes its EPC into the tag that GEN2_FILTER (the op's params, else the
	 * reader's) selects, or into the first tag found; answers the EPC written.
	 */
	public Object executeOp(Op op, Map<Param, Object> params) throws DeviceException
	{
		if (!(op instanceof CommissionTagOp)) throw new DeviceException("Operation not supported: " + op.getClass().getName());
		
		// containsKey rather than get: an explicit null in the op's params means no filter,
		// overriding the reader's filter.
		Object filter = params.containsKey(ReaderParam.GEN2_FILTER) ? params.get(ReaderParam.GEN2_FILTER) : gen2Filter;
		String epc = ((CommissionTagOp) op).getEpc();
		try
		{
			// The filter value is turned into text and used as the EPC of the tag to select; a
			// null filter leaves selection to the module.
			module().executeTagOp(new Gen2.WriteTag(new Gen2.TagData(epc)), filter == null ? null : new Gen2.TagData(String.valueOf(filter)));
			// Returns the EPC requested, not one read back from the tag.
			return epc;
		}
		catch (ReaderException | RuntimeException e)
		{
			throw new DeviceException("Unable to write EPC " + epc + ": " + e.getMessage(), e);
		}
	}
}
