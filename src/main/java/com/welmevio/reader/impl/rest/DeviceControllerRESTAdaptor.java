/*
 * Handles REST requests aimed at devices: reads return device details, inventories, parameters and
 * configuration exports, and updates change antennas, network settings, parameters, MCU outputs,
 * runtimes or stored configuration. handleRead picks a branch by matching the op string in order
 * and resolves its targets through getTargets; inventory branches read through the global
 * DeviceController and shape the reply in getInventoryMessage. The dbg/ and dev/ branches inject
 * simulated events or send raw byte commands to a ThingMagicOEM reader. handleUpdate requires
 * exactly one target, applies the change and usually replies by calling handleRead with the same
 * op, so the client gets the state after the change. Ops not matched here go to the inherited
 * slave adaptor, and delete segments are rewritten by transformOpForDelete first.
 */
package com.welmevio.reader.impl.rest;

import com.welmevio.device.impl.DefaultGPIDeviceEvent;
import com.welmevio.device.impl.EPCAlarmReadModeSupport;
import com.welmevio.framework.impl.rest.RESTAdaptorSupport;
import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.framework.spec.rest.RESTConnector;
import com.welmevio.framework.spec.rest.msg.RESTErrorMessage;
import com.welmevio.framework.spec.rest.msg.RESTListResponseMessage;
import com.welmevio.framework.spec.rest.msg.RESTOKResponseMessage;
import com.welmevio.framework.spec.rest.msg.RESTRawResponseMessage;
import com.welmevio.framework.spec.rest.msg.RESTRawStreamResponseMessage;
import com.welmevio.framework.spec.rest.msg.RESTResponseMessage;
import com.welmevio.framework.spec.rest.msg.RESTSimpleResponseMessage;
import com.welmevio.framework.util.ParamUtil;
import com.welmevio.framework.util.RESTUtil;
import com.welmevio.reader.impl.DefaultEvent;
import com.welmevio.reader.impl.thingmagic.ThingMagicOEM;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.conf.ActuatorConf;
import com.welmevio.spec.conf.ConfigurationException;
import com.welmevio.spec.conf.DeviceConfig;
import com.welmevio.spec.conf.DeviceMode;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceController;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.DeviceParam;
import com.welmevio.spec.device.DeviceSetter;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.device.RFIDReadMode;
import com.welmevio.spec.device.calibrator.StrayTagsCalibrator;
import com.welmevio.spec.device.scheduler.DeviceRuntime;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.mcu.BuzzerFeature;
import com.welmevio.spec.mcu.GPIFeature;
import com.welmevio.spec.mcu.GPOFeature;
import com.welmevio.spec.mcu.MCU;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.mcu.MCUFeature;
import com.welmevio.spec.mcu.MCUParam;
import com.welmevio.spec.mcu.SensorFeature;
import com.welmevio.spec.mcu.SpeakerFeature;
import com.welmevio.spec.message.AdvanNetMessage;
import com.welmevio.spec.message.DeviceMessage;
import com.welmevio.spec.message.InventoryMessage;
import com.welmevio.spec.message.RESTAdvanNetSupport;
import com.welmevio.spec.message.RESTSimpleInventoryResponseMessage;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.WelmevioObjectFactory;
import com.welmevio.spec.model.LocatedTagData;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataSetter;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.spec.op.Op;
import com.welmevio.spec.reader.ControllerManager;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.spec.reader.op.CommissionTagOp;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.CSVUtil;
import com.welmevio.util.CodeUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.EventUtil;
import com.welmevio.util.InventoryCoreUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.ReadEventUtil;
import com.welmevio.util.ReaderUtil;
import com.welmevio.util.ResolverUtil;
import com.welmevio.util.TagUtil;
import com.welmevio.util.csv.CSVExporter;
import com.welmevio.util.csv.InMemoryCSVExporter;
import com.welmevio.util.impl.net.DummyNetworkInterface;
import com.welmevio.util.net.NetworkUtil;
import com.thingmagic.Gen2;
import com.thingmagic.ReaderCodeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import net.ihg.framework.message.MessageException;
import net.ihg.framework.message.MessageManager;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.DateUtil;
import net.ihg.util.EnumUtil;
import net.ihg.util.ExceptionUtil;
import net.ihg.util.HexStringX;
import net.ihg.util.IteratorUtil;
import net.ihg.util.MapUtil;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.VersionMismatchException;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;
import net.ihg.util.xmap.XMapUtil;

/**
 * Device related REST calls.
 */
public class DeviceControllerRESTAdaptor extends RESTAdaptorSupport
{
	/**
	 * Message type that getInventoryMessage asks the MessageManager factory for when there are
	 * zero or one inventories. The instance it gets back is cast to RESTListResponseMessage,
	 * InventoryMessage, DeviceMessage, AdvanNetMessage and RESTResponseMessage, so a configured
	 * type has to implement all of them. The default is "inventory".
	 */
	private static final String INVENTORY_MESSAGE_TYPE	= ConfigurationHelper.getGlobal().getString("com.welmevio.rest.InventoryMessageType", "inventory");
	/**
	 * When true, jsonMinLocation skips its check that each requested device is started. The other
	 * inventory ops still reject stopped devices either way.
	 */
	private static final boolean CATALYST_START_PATCH	= ConfigurationHelper.getGlobal().getBoolean("com.welmevio.rest.CatalystCheckStartPatch", false);
	/**
	 * When true, execOp writes the GEN2 access password it found before the operation back to the
	 * device in its finally block.
	 */
	private static final boolean RESET_GEN2_PASS		= ConfigurationHelper.getGlobal().getBoolean("com.welmevio.rest.ResetgGen2AccessPassword", false);
	/**
	 * Passed as is to ReadEventUtil.toWebJSON2 when jsonMinLocation builds its JSON reply.
	 */
	private static final boolean USE_LATEST_IN_TIME		= ConfigurationHelper.getGlobal().getBoolean("com.welmevio.rest.UseLatestInTime", false);
	private static final ClassLog log = ClassLog.getClassLog("[DEVICE_REST]");
	
	/**
	 * Matched with String.contains, so an op that falls through to the slave and contains this
	 * text anywhere is rewritten by transformOpForDelete before it is forwarded.
	 */
	private static final String DELETE_TOKEN = "delete";
	
	
	/**
	 * Runs once when the class loads, so an enabled start-check bypass is visible in the log.
	 */
	static
	{
		if (CATALYST_START_PATCH) log.info("CATALYST_START_PATCH enabled.");
	}
	
	/**
	 * Declares Device as the target type of this adaptor; the handlers still filter targets
	 * through getTargets.
	 */
	@Override
	public Class getTargetClass()
	{
		return Device.class;
	}
	
	/**
	 * Tests the op against each branch in order and returns from the first one that matches.
	 * Because several checks are prefix tests, order matters: "reader/parameterOptions" has to be
	 * tested before "reader/parameter", which would also match it. An op that matches no branch is
	 * forwarded to the slave, or answered with UNKNOWN_OPERATION when there is no slave.
	 */
	@Override
	public RESTResponseMessage handleRead(Object target, String op, Object params, Map<String, Object> ctx) throws Exception
	{
		// getTargets yields an empty collection for a null or unsupported target. The details,
		// inventory, location and jsonMinLocation branches read that empty collection as "all
		// devices".
		Collection<Object> col = getTargets(target);
		DeviceController controller = ControllerManager.getDeviceInstance();
		
		// Logged only in debug mode here, while handleUpdate logs every request.
		if (debug) logOp("GET", target, op, params, ctx);
		
		if (ObjectHelper.isVoid(op) || "details".equals(op))
		{
			RESTListResponseMessage msg = new RESTListResponseMessage("details");
			msg.setTagName("devices");
			msg.setOp("device-details");
			
			// Without explicit targets, details covers every device from DeviceUtil.getAllDevices.
			// Otherwise only the resolved targets are listed, each converted with the same
			// toNiceXML call.
			if (col.size() == 0)
			{
				Collection<? extends Device> allDevs = DeviceUtil.getAllDevices();
				
				for (Device o : allDevs) msg.addItem(DeviceUtil.toNiceXML(o, true));
			}
			else
			{
				for (Object o : col) msg.addItem(DeviceUtil.toNiceXML((Device) o, true));
			}
			
			return msg;
		}
		else if ("inventory".equals(op))
		{
			// With no targets, this list is replaced by controller.readAll(). Otherwise the
			// devices are read one at a time in the order getTargets returned them.
			Collection<Inventory> invs = new ArrayList();
			
			if (col.size() == 0)
			{
				invs = controller.readAll();
			}
			else
			{
				for (Object o : col)
				{
					Device d = (Device) o;
					// A single stopped device aborts the whole request with
					// OPERATION_NOT_EXECUTED, and the inventories already read for earlier devices
					// are discarded.
					if (!d.isStarted()) return new RESTErrorMessage(op, RESTErrorMessage.Error.OPERATION_NOT_EXECUTED, "Start device[" + d.getID() + "] before any inventory operation");
					
					// Devices whose active read mode is SEQUENTIAL are read with NO_CLONES only.
					// All other modes also pass FILTER_ONLY to the controller.
					if (RFIDOperationMode.SEQUENTIAL == d.getActiveReadMode())
						invs.add(controller.read(d, DeviceController.NO_CLONES));
					else
						invs.add(controller.read(d, EnumSet.of(DeviceController.ReadOptions.NO_CLONES, DeviceController.ReadOptions.FILTER_ONLY)));
				}
			}
			
			// The shape of the reply depends on how many inventories were collected; see
			// getInventoryMessage.
			return getInventoryMessage(invs, op);
		}
		else if ("rawInventory".equals(op))
		{
			// Calls Device.rawInventory directly instead of going through the controller, and has
			// no all-devices fallback. With no targets, neither reply branch runs and the method
			// returns null.
			Collection<Inventory> invs = new ArrayList();
			
			for (Object o : col)
			{
				Device d = (Device) o;
				if (!d.isStarted()) return new RESTErrorMessage(op, RESTErrorMessage.Error.OPERATION_NOT_EXECUTED, "Start device[" + d.getID() + "] before any inventory operation");
				invs.add(d.rawInventory());
			}
			
			Object o = null;
			
			// Several inventories are returned as a RESTAdvanNetSupport list tagged "inventories".
			// A single one is returned as a simple inventory message tagged "items". Both carry
			// the AdvanNet ID from the global manager.
			if (invs.size() > 1)
			{
				o = new RESTAdvanNetSupport(op);
				((RESTAdvanNetSupport) o).setTagName("inventories");
				((RESTAdvanNetSupport) o).setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus().getID());
				
				for (Inventory i : invs) 
				{
					((RESTAdvanNetSupport) o).addItem(i);
				}
			}
			else if (invs.size() == 1)
			{
				o = new RESTSimpleInventoryResponseMessage("rawInventory", invs.iterator().next(), AdvanNetManager.getGlobal().getAdvanNetStatus().getID());
				((RESTSimpleInventoryResponseMessage) o).setTagName("items");
				((RESTSimpleInventoryResponseMessage) o).setOp(op);
			}
			
			return (RESTResponseMessage) o;
		}
		else if ("location".equals(op) || "detailed-inventory".equals(op))
		{
			// Reads the same way as the inventory op, then resolves locations on every inventory
			// before replying.
			Collection<Inventory> invs = new ArrayList();
			
			if (col.size() == 0)
			{
				invs = controller.readAll();
			}
			else
			{
				for (Object o : col)
				{
					Device d = (Device) o;
					if (!d.isStarted()) return new RESTErrorMessage(op, RESTErrorMessage.Error.OPERATION_NOT_EXECUTED, "Start device[" + d.getID() + "] before any inventory operation");
					
					if (RFIDOperationMode.SEQUENTIAL == d.getActiveReadMode())
						invs.add(controller.read(d, DeviceController.NO_CLONES));
					else
						invs.add(controller.read(d, EnumSet.of(DeviceController.ReadOptions.NO_CLONES, DeviceController.ReadOptions.FILTER_ONLY)));
				}
			}
			
			for (Inventory i : invs)
			{
				// Each inventory's item values are resolved with the default resolver, and
				// DeviceUtil.updateInventory writes the resulting LocatedTagData list back into
				// the same inventory, so the reply carries the resolved items.
				List<LocatedTagData> items = ResolverUtil.resolveInventory(new ArrayList(i.getItems().values()), ResolverUtil.getDefault());
				DeviceUtil.updateInventory(i, items);
			}
			
			return getInventoryMessage(invs, op);
		}
		else if ("locationCached".equals(op))
		{
			// Uses the controller's cached inventory for one device instead of a fresh read, then
			// resolves locations as the location op does.
			Device device = IteratorUtil.getTheOnlyOne(col.iterator());
			Inventory inv = null;
			
			// Any count other than one, zero included, is answered with INVALID_PARAMS.
			if (col.size() != 1) 
			{
				return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_PARAMS, "More than one device in request.");
			}
			else
			{
				inv = controller.readCached(device);
				List<LocatedTagData> items = ResolverUtil.resolveInventory(new ArrayList(inv.getItems().values()), ResolverUtil.getDefault());
				DeviceUtil.updateInventory(inv, items);
			}
			
			return getInventoryMessage(inv, op);
		}
		else if ("locationCachedCSV".equals(op))
		{
			Device device = IteratorUtil.getTheOnlyOne(col.iterator());
			Inventory inv = null;
			
			if (col.size() != 1) 
			{
				return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_PARAMS, "More than one device in request.");
			}
			else
			{
				inv = controller.readCached(device);
				List<LocatedTagData> items = ResolverUtil.resolveInventory(new ArrayList(inv.getItems().values()), ResolverUtil.getDefault());
				DeviceUtil.updateInventory(inv, items);
			}
			
			// Collects the CSV in memory and turns header names into CSVUtil.Header values through
			// valueOf.
			CSVExporter csv = new InMemoryCSVExporter() 
			{
				public CSVExporter.CSVHeader fromString(String s) { return CSVUtil.Header.valueOf(s); }
			};
			InventoryCoreUtil.toCSV(csv, inv, true, false, true);
			
			// The connector is optional in ctx. Without it the CSV stream is still returned, only
			// without the download headers.
			RESTConnector conn = (RESTConnector) ctx.get("CTX_CONNECTOR");
			
			if (conn != null) 
			{
				// For device ID 7 the file is named "AdvanNet-7.csv". The headers are placed in
				// the connector's protocol map under HTTP_HEADER, and the content type under
				// HTTP_CONTENT_TYPE.
				String filename = "AdvanNet-" + device.getID() + ".csv";
				Map<String, String> headers = new HashMap();
				headers.put("Content-Disposition", "attachment; filename=\"" + filename + "\"");
				
				conn.getProtocol().put("HTTP_HEADER", headers);
				conn.getProtocol().put("HTTP_CONTENT_TYPE", "application/force-download");
			}
			
			// The response streams the exporter's buffered content through its input stream.
			return new RESTRawStreamResponseMessage(csv.getInputStream());
		}
		else if (op.startsWith("dbg/readererror/"))
		{
			System.out.println("publish readererror");
			
			String error = StringUtil.getLastPart(op, "/");
			Device device = IteratorUtil.getTheOnlyOne(col.iterator());
			RFIDReader r = device.getReader();
			
			if (r instanceof ThingMagicOEM)
			{
				ThingMagicOEM oem = (ThingMagicOEM) r;
				// The exception goes to the reader's own handler together with its internal
				// module, so the normal error handling path runs.
				oem.tagReadException(oem.getInternal(), new ReaderCodeException(Short.parseShort(error)));
			}
			
			return new RESTOKResponseMessage(op);
		}
		else if (op.startsWith("dbg/gpi/"))
		{
			System.out.println("publish gpi");
			
			String line = StringUtil.getLastPart(op, "/");
			Device device = IteratorUtil.getTheOnlyOne(col.iterator());
			
			DefaultGPIDeviceEvent gpi = new DefaultGPIDeviceEvent();
			gpi.setLine(Integer.parseInt(line));
			gpi.setDeviceId(device.getID());
			gpi.setAdvanNetId(AdvanNetUtil.getStatus().getID());
			gpi.setLowToHigh(true);
			gpi.setTimeStamp(System.currentTimeMillis());
			gpi.setType(DeviceEvent.EventType.GPI);
				
			AdvanNetManager.getGlobal().getEventManagement().queueEvent(gpi, EventUtil.RUNTIME_ASYNCH_MAX_10);

			// Blocks the request thread for 500 ms between the two edges, so the rising and
			// falling events get distinct timestamps.
			Thread.sleep(500);
			gpi.setTimeStamp(System.currentTimeMillis());
			gpi.setLowToHigh(false);
			AdvanNetManager.getGlobal().getEventManagement().queueEvent(gpi, EventUtil.RUNTIME_ASYNCH_MAX_10);
			
			return new RESTOKResponseMessage(op);
		}
		else if (op.startsWith("dbg/publish/"))
		{
			List<TagData> tags = new ArrayList();
			String tmp = StringUtil.getLastPart(op, "/");
			List<String> epcs = StringUtil.toList(tmp, ",");
			
			for (String s : epcs)
			{
				String epc = null;
				String tid = null;
				int readerPort = 1;
				int mux1 = 0;
				int mux2 = 0;
				int rssi = -50;
				int gpiState = 0;
				
				// The fields are positional, so setting the RSSI means giving port and both mux
				// values too. Integer.parseInt throws on a non-numeric field and aborts the whole
				// request.
				String[] ss = s.split(":");
				
				if (ss.length > 0) epc = ss[0];
				if (ss.length > 1) readerPort = Integer.parseInt(ss[1]);
				if (ss.length > 2) mux1 = Integer.parseInt(ss[2]);
				if (ss.length > 3) mux2 = Integer.parseInt(ss[3]);
				if (ss.length > 4) rssi = Integer.parseInt(ss[4]);
				if (ss.length > 5) tid = ss[5];
				if (ss.length > 6) gpiState = Integer.parseInt(ss[6]);
				
				// String.split drops trailing empty strings, so epc is null only when an entry is
				// made of colons alone. An empty entry yields an empty EPC instead.
				if (epc == null)
				{
					log.error("Invalid epc: " + s); 
					continue;
				}
				
				// The EPC hex text is turned into bytes, the read time is the current time, and
				// the port, mux and RSSI values come from the parsed fields.
				TagData tag = WelmevioObjectFactory.getGlobal().createTagData(HexStringX.getArrayFromHexString(epc), new Date().getTime(), 1, rssi, 0, 0, readerPort, mux1, mux2, null, null);
				
				// The TID is stored in layer 0 only when the created tag supports TagDataSetter;
				// otherwise it is silently dropped.
				if (tid != null) if (tag instanceof TagDataSetter) ((TagDataSetter) tag).setDataInLayer(0, TagDataValueId.TID, tid);
				
				tags.add(tag);
				log.info("[dbg/publish] epc: " + epc);
			}
			
			// The simulated reads are delivered as one TAG_READ event, and only when at least one
			// entry parsed. A read mode that is not an RFIDDeviceCallback ignores them, and OK is
			// returned in every case.
			if (tags.size() > 0)
			{
				Device device = IteratorUtil.getTheOnlyOne(col.iterator());
				RFIDDeviceCallback.Event event = new DefaultEvent(RFIDDeviceCallback.Event.EventType.TAG_READ, tags);
				RFIDReadMode readMode = device.getReadMode();
				
				// hand the simulated reads directly to the read mode callback
				if (readMode instanceof RFIDDeviceCallback) ((RFIDDeviceCallback) readMode).callback(event);
			}
			
			return new RESTOKResponseMessage(op);
		}
		else if (op.startsWith("dev/freq/"))
		{
			String param = StringUtil.getLastPart(op, "/");
			
			try
			{
				int freq = Integer.parseInt(param);
				
				Device device = IteratorUtil.getTheOnlyOne(col.iterator());
				
				if (device.getReader() instanceof ThingMagicOEM)
				{
					// build the command = 0xC1 + freq as the next 4 bytes
					byte[] command = new byte[5];
					
					// Each shift with & 0xFF keeps one byte, from most significant to least
					// significant, so negative values are sent in two's complement.
					command[0] = (byte) 0xC1;
					command[1] = (byte) ((freq >> 24) & 0xFF);
					command[2] = (byte) ((freq >> 16) & 0xFF);
					command[3] = (byte) ((freq >> 8) & 0xFF);
					command[4] = (byte) ((freq >> 0) & 0xFF);
					
					log.info("OEM command " + HexStringX.printHex(command));
					
					device.getReader().setParameter(ReaderParam.OEM_COMMAND, command);
					return new RESTOKResponseMessage(op);
				}
				else
				{
					return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "RFID module not supported: " + device.getReader().getClass().getName());
				}
			}
			catch (Exception e)
			{
				return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, e.getMessage(), e);
			}
		}
		else if (op.startsWith("dev/cw/"))
		{
			String param = StringUtil.getLastPart(op, "/");
			Device device = IteratorUtil.getTheOnlyOne(col.iterator());
			
			if (device.getReader() instanceof ThingMagicOEM)
			{
				if ("on".equalsIgnoreCase(param))
				{
					try
					{
						RFIDReader r = device.getReader();
						if (r instanceof ThingMagicOEM)
						{
							com.thingmagic.Reader reader = ((ThingMagicOEM) r).getInternal();
							log.info("Previous txRxMap");
							// Each row of the txRxMap array holds the antenna number at index 0
							// followed by its remaining entries. The loop only logs them.
							int[][] antennas = (int[][]) reader.paramGet("/reader/antenna/txRxMap");
							
							for (int i = 0; i < antennas.length; i++)
							{
								log.info("antenna[" + antennas[i][0] + "]");
								for (int j = 1; j < antennas[i].length; j++)
								{
									log.info("   " + antennas[i][j] + " ");
								}
							}
							System.out.println("tagOp antenna: " + reader.paramGet("/reader/tagop/antenna"));
						}
						
						// build the command = 0x98 0x00
						byte[] command = new byte[2];
						
						command[0] = (byte) 0x98;
						command[1] = (byte) 0x00;
						
						log.info("OEM command " + HexStringX.printHex(command));
						
						device.getReader().setParameter(ReaderParam.OEM_COMMAND, command);
						// Reads the current RF_READ_POWER and sets it again, between the two
						// commands, so the reader applies its present power value once more. The
						// order of the three calls is kept as written.
						device.getReader().setParameter(ReaderParam.RF_READ_POWER, device.getReader().getParameter(ReaderParam.RF_READ_POWER));
						
						// build the command = 0xC3 0x01
						command = new byte[2];
						
						command[0] = (byte) 0xC3;
						command[1] = (byte) 0x01;
						
						log.info("OEM command " + HexStringX.printHex(command));
						device.getReader().setParameter(ReaderParam.OEM_COMMAND, command);
						
						return new RESTOKResponseMessage(op);
					}
					catch (Exception e)
					{
						return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, e.getMessage(), e);
					}
				}
				else if ("off".equalsIgnoreCase(param))
				{
					try
					{
						// build the command = 0xC3 0x00
						byte[] command = new byte[2];
						
						command[0] = (byte) 0xC3;
						command[1] = (byte) 0x00;
						
						log.info("OEM command " + HexStringX.printHex(command));
						
						device.getReader().setParameter(ReaderParam.OEM_COMMAND, command);
						return new RESTOKResponseMessage(op);
					}
					catch (Exception e)
					{
						return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, e.getMessage(), e);
					}
				}
				else
				{
					return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_PARAMS, "Only valid parameters are: on/off. Unknown: " + param);
				}
			}
			else
			{
				return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "RFID module not supported: " + device.getReader().getClass().getName());
			}
		}
		else if (op.startsWith("dev/rx/"))
		{
			String param = StringUtil.getLastPart(op, "/");
			Device device = IteratorUtil.getTheOnlyOne(col.iterator());
			
			if (device.getReader() instanceof ThingMagicOEM)
			{
				if ("on".equalsIgnoreCase(param))
				{
					try
					{
						RFIDReader r = device.getReader();
						if (r instanceof ThingMagicOEM)
						{
							com.thingmagic.Reader reader = ((ThingMagicOEM) r).getInternal();
							System.out.println("tagOp antenna: " + reader.paramGet("/reader/tagop/antenna"));
						}
						
						// build the command = 0xF8 05 as the first 2 bytes
						byte[] command = new byte[2];
						command[0] = (byte) 0xF8;
						command[1] = (byte) 0x05;
						
						log.info("Rx on OEM command " + HexStringX.printHex(command));
						
						device.getReader().setParameter(ReaderParam.OEM_COMMAND, command);
						return new RESTOKResponseMessage(op);
					}
					catch (Exception e)
					{
						return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, e.getMessage(), e);
					}
				}
				else if ("off".equalsIgnoreCase(param))
				{
					try
					{
						// build the command = 0xF8 07 as the first 2 bytes
						byte[] command = new byte[2];
						command[0] = (byte) 0xF8;
						command[1] = (byte) 0x07;
						
						log.info("Rx off OEM command " + HexStringX.printHex(command));
						
						device.getReader().setParameter(ReaderParam.OEM_COMMAND, command);
						return new RESTOKResponseMessage(op);
					}
					catch (Exception e)
					{
						return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, e.getMessage(), e);
					}
				}
				else
				{
					return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_PARAMS, "Only valid parameters are: on/off. Unknown: " + param);
				}
			}
			else
			{
				return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "RFID module not supported: " + device.getReader().getClass().getName());
			}
		}
		else if (op.startsWith("dev/cmd/"))
		{
			String cmd = StringUtil.getLastPart(op, "/");
			Device device = IteratorUtil.getTheOnlyOne(col.iterator());
			
			if (device.getReader() instanceof ThingMagicOEM)
			{
				try
				{
					RFIDReader r = device.getReader();
					
					if (r instanceof ThingMagicOEM)
					{
						com.thingmagic.Reader reader = ((ThingMagicOEM) r).getInternal();
						System.out.println("tagOp antenna: " + reader.paramGet("/reader/tagop/antenna"));
					}
					
					// the command is given as a hex string
					byte[] command = HexStringX.getArrayFromHexString(cmd);
					log.info("Custom command " + HexStringX.printHex(command));
					
					device.getReader().setParameter(ReaderParam.OEM_COMMAND, command);
					return new RESTOKResponseMessage(op);
				}
				catch (Exception e)
				{
					return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, e.getMessage(), e);
				}
			}
			else
			{
				return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "RFID module not supported: " + device.getReader().getClass().getName());
			}
		}
		else if (op.startsWith("dev/prbs/"))
		{
			String param = StringUtil.getLastPart(op, "/");
			
			try
			{
				short timeout = Short.parseShort(param);
				
				Device device = IteratorUtil.getTheOnlyOne(col.iterator());
				
				if (device.getReader() instanceof ThingMagicOEM)
				{
					// build the command = 0xC3 0x02 + timeout as the next 2 bytes
					byte[] command = new byte[4];
					
					command[0] = (byte) 0xC3;
					command[1] = (byte) 0x02;
					command[2] = (byte) ((timeout >> 8) & 0xFF);
					command[3] = (byte) ((timeout >> 0) & 0xFF);
					
					log.info("OEM command " + HexStringX.printHex(command));
					
					device.getReader().setParameter(ReaderParam.OEM_COMMAND, command);
					return new RESTOKResponseMessage(op);
				}
				else
				{
					return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "RFID module not supported: " + device.getReader().getClass().getName());
				}
			}
			catch (Exception e)
			{
				return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, e.getMessage(), e);
			}
		}
		else if (op.startsWith("dev/writeTag/"))
		{
			String newhexepc = StringUtil.getLastPart(op, "/");
			String op2 = op.substring(0, op.length() - newhexepc.length() - 1);
			String oldhexepc = StringUtil.getLastPart(op2, "/");
			Device device = IteratorUtil.getTheOnlyOne(col.iterator());
			
			RFIDReader reader = device.getReader();
			
			if (reader instanceof ThingMagicOEM)
			{
				com.thingmagic.Reader module = ((ThingMagicOEM) reader).getInternal();
				
				// The old EPC is the filter that selects the tag, and the WriteTag op writes the
				// new EPC into it. A reader that is not a ThingMagicOEM skips all of this and
				// still gets OK.
				Gen2.TagData oldData = new Gen2.TagData(oldhexepc);
				Gen2.TagData newData = new Gen2.TagData(newhexepc);
				Gen2.WriteTag tagOp = new Gen2.WriteTag(newData);
				
				try
				{
					module.executeTagOp(tagOp, oldData);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					
					return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, e.getMessage(), e);
				}
			}
			
			return new RESTOKResponseMessage(op);
		}
		else 
		if ("jsonMinLocation".equals(op)) // returns min location per device
		{
			Collection<Inventory> invs = new ArrayList();
			
			if (col.size() == 0)
			{
				invs = controller.readAll();
			}
			else
			{
				for (Object o : col)
				{
					Device d = (Device) o;
					// With CATALYST_START_PATCH set, a stopped device is read anyway instead of
					// failing the request.
					if (!CATALYST_START_PATCH) if (!d.isStarted()) return new RESTErrorMessage(op, RESTErrorMessage.Error.OPERATION_NOT_EXECUTED, "Start device[" + d.getID() + "] before any inventory operation");
					
					Inventory inv = null;
					if (RFIDOperationMode.SEQUENTIAL == d.getActiveReadMode())
					{
						inv = controller.read(d, DeviceController.NO_CLONES);
					}
					else
					{
						inv = controller.read(d, EnumSet.of(DeviceController.ReadOptions.NO_CLONES, DeviceController.ReadOptions.FILTER_ONLY));
					}
					
					if (d.getReadMode().getMode().equals(RFIDOperationMode.SEQUENTIAL))
					{
						List<LocatedTagData> items = ResolverUtil.resolveInventory(new ArrayList(inv.getItems().values()), ResolverUtil.getDefault());
						DeviceUtil.updateInventory(inv, items);
					}
					
					invs.add(inv);
				}
			}
			
			// Every RESTSimpleResponseMessage built in this class carries the version string
			// "2.3.0" next to its payload.
			return new RESTSimpleResponseMessage(op, "2.3.0", ReadEventUtil.toWebJSON2(invs, USE_LATEST_IN_TIME));
		}
		else 
		if ("jsonMinDevices".equals(op)) // returns min details per all devices
		{
			return new RESTSimpleResponseMessage(op, "2.3.0", DeviceUtil.toJSONMinDevices());
		}
		else if ("validate".equals(op))
		{
			RESTListResponseMessage msg = new RESTListResponseMessage("validate");
			msg.setTagName("results");
			msg.setOp(op);
			
			for (Object o : col)
			{
				Device d = (Device) o;
				msg.addItem(DeviceUtil.toXML(d, d.validate()));
			}
		
			return msg;
		}
		else if ("stop".equals(op))
		{
			RESTOKResponseMessage msg = new RESTOKResponseMessage("stop");
			
			for (Object o : col)
			{
				Device d = (Device) o;
				
				log.info("[GET] Device[" + d.getID() + "] stopping device...");
				((DeviceSetter) d).stopAsynch();
				DeviceManager.getGlobal().getDeviceScheduler().clearActions(d.getID());
			}
			
			return msg;
		}
		else if ("shutdown".equals(op))
		{
			RESTOKResponseMessage msg = new RESTOKResponseMessage("shutdown");
			
			for (Object o : col)
			{
				Device d = (Device) o;
				
				log.info("[GET] Device[" + d.getID() + "] shutting down device...");
				d.shutdown(true);
				DeviceManager.getGlobal().getDeviceScheduler().clearActions(d.getID());
			}
			
			return msg;
		}
		else if ("connect".equals(op))
		{
			RESTOKResponseMessage msg = new RESTOKResponseMessage("connect");
			
			for (Object o : col)
			{
				Device d = (Device) o;
				
				log.info("[GET] Device[" + d.getID() + "] connecting device...");
				d.connect();
				DeviceManager.getGlobal().getDeviceScheduler().clearActions(d.getID());
			}
			
			return msg;
		}
		else if ("start".equals(op))
		{
			try
			{
				RESTOKResponseMessage msg = new RESTOKResponseMessage("start");
				
				for (Object o : col)
				{
					Device d = (Device) o;
					
					log.info("[GET] Device[" + d.getID() + "] starting down device...");
					
					d.start();
					DeviceManager.getGlobal().getDeviceScheduler().clearActions(d.getID());
				}
				
				return msg;
			}
			catch (Exception e)
			{
				return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, e.getMessage(), e);
			}
		}
		else if ("network".equals(op))
		{
			RESTOKResponseMessage msg = new RESTOKResponseMessage("start");
			
			for (Object o : col)
			{
				Device d = (Device) o;
				d.start();
			}
			
			return msg;
		}
		else if ("actuatorConf".equals(op) || op.startsWith("actuatorConf"))
		{
			Device device = IteratorUtil.getTheOnlyOne(col.iterator());
			DeviceMode mode = AdvanNetManager.getGlobal().getConfRuntime().getDeviceMode(device);
			
			List l = new ArrayList();
			l.add(device);
			l.add(mode);
			
			return slave.handleRead(AdvanNetManager.getGlobal().getConfRuntime(), op, l, ctx);
		}
		else if ("events".equals(op) || op.startsWith("event"))
		{
			Device device = IteratorUtil.getTheOnlyOne(col.iterator());
			DeviceMode mode = AdvanNetManager.getGlobal().getConfRuntime().getDeviceMode(device);
			
			if (mode == null) return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "Device mode not found");
			
			return slave.handleRead(mode, "availableE" + op.substring(1), params, ctx);
		}
		else if ("runtime".equals(op))
		{
			Device device = IteratorUtil.getTheOnlyOne(col.iterator());
			DeviceRuntime runtime = DeviceManager.getGlobal().getDeviceRuntime().getRuntimeForDevice(device);
			return new RESTSimpleResponseMessage("runtime", "2.3.0", runtime);
		}
		else if (op.startsWith("reader/parameterOptions"))
		{
			Device d = IteratorUtil.getTheOnlyOne(col.iterator());
			String paramName = StringUtil.getLastPart(op, "/");
			RFIDReader reader = d.getReader();
			Object object = reader.getParameterOptions(EnumUtil.getEnumForString(ReaderParam.class, paramName));
			XMLMarshallable xml = XMLMarshallableUtil.toXMLMarshallable(object);
			return new RESTSimpleResponseMessage(op, "2.3.0", xml);
		}
		else if (op.startsWith("reader/parameter")) 
		{
			Device d = IteratorUtil.getTheOnlyOne(col.iterator());
			String paramName = StringUtil.getLastPart(op.substring("reader/parameter".length(), op.length()), "/");
			RFIDReader reader = d.getReader();
			
			Object object = null;
			
			if (ObjectHelper.isVoid(paramName))
			{
				try
				{
					object = ParamUtil.toNiceXML(ReaderParam.class, reader);
				}
				catch (ParamException e) { log.error("", e); throw new RuntimeException(e); }
			}
			else
			{
				object = reader.getParameter(EnumUtil.getEnumForString(ReaderParam.class, paramName));
			}
			XMLMarshallable xml = XMLMarshallableUtil.toXMLMarshallable(object);
			
			return new RESTSimpleResponseMessage(op, "2.3.0", xml);
		}
		else if (op.startsWith("MCU/parameter")) 
		{
			Device d = IteratorUtil.getTheOnlyOne(col.iterator());
			String paramName = StringUtil.getLastPart(op.substring("MCU/parameter".length(), op.length()), "/");
			MCU mcu = d.getMCU();
			
			Object object = null;
			
			if (ObjectHelper.isVoid(paramName))
			{
				try
				{
					object = ParamUtil.toNiceXML(MCUParam.class, mcu);
				}
				catch (ParamException e) { log.error("", e); throw new RuntimeException(e); }
			}
			else
			{
				object = mcu.getParameter(EnumUtil.getEnumForString(MCUParam.class, paramName));
			}
			
			XMLMarshallable xml = XMLMarshallableUtil.toXMLMarshallable(object);
			
			return new RESTSimpleResponseMessage(op, "2.3.0", xml);
		}
		else if (op.startsWith("parameter")) 
		{
			Device d = IteratorUtil.getTheOnlyOne(col.iterator());
			String paramName = StringUtil.getLastPart(op.substring("parameter".length(), op.length()), "/");
			
			Object object = null;
			
			if (ObjectHelper.isVoid(paramName))
			{
				try
				{
					object = ParamUtil.toNiceXML(DeviceParam.class, d);
				}
				catch (ParamException e) { log.error("", e); throw new RuntimeException(e); }
			}
			else
			{
				object = d.getParameter(EnumUtil.getEnumForString(DeviceParam.class, paramName));
			}
			
			XMLMarshallable xml = XMLMarshallableUtil.toXMLMarshallable(object);
			
			return new RESTSimpleResponseMessage(op, "2.3.0", xml);
		}
		else if (StringUtil.startsWithIgnoreCase(op, "GPI/"))
		{
			Device d = IteratorUtil.getTheOnlyOne(col.iterator());
			String lineString = StringUtil.getLastPart(op, "/");
			int line = ObjectHelper.figureOutInteger(lineString, -1);
			
			if (line != -1)
			{
				MCUFeature feature = d.getMCU().getFeature(GPIFeature.class, line);
				
				if (feature != null)
				{
					try
					{
						Object object = feature.execute(null);
						XMLMarshallable xml = XMLMarshallableUtil.toXMLMarshallable(object);
						
						return new RESTSimpleResponseMessage(op, "2.3.0", xml);
					}
					catch (MCUException e) 
					{ 
						// Access errors are logged through LogUtil.logWithFrequency under a key of
						// class name plus "GPI", and the client gets the exception message.
						LogUtil.logWithFrequency(this.getClass().getName() + "GPI", 200, log, "Error accessing GPI line: " + lineString, 4); 
						return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "Unable to access GPI[" + lineString + "] " + e.getMessage());
					}
				}
			}
			
			return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "Unable to access GPI " + lineString);
		}
		else if (StringUtil.startsWithIgnoreCase(op, "SENSOR/"))
		{
			Device d = IteratorUtil.getTheOnlyOne(col.iterator());
			String lineString = StringUtil.getLastPart(op, "/");
			int line = ObjectHelper.figureOutInteger(lineString, -1);
			
			if (line != -1)
			{
				MCUFeature feature = d.getMCU().getFeature(SensorFeature.class, line);
				
				if (feature != null)
				{
					try
					{
						Object object = feature.execute(null);
						XMLMarshallable xml = XMLMarshallableUtil.toXMLMarshallable(object);
						
						return new RESTSimpleResponseMessage(op, "2.3.0", xml);
					}
					catch (MCUException e) 
					{ 
						LogUtil.logWithFrequency(this.getClass().getName() + "SENSOR", 200, log, "Error accessing GPI line: " + lineString, 4); 
						return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "Unable to access Sensor[" + lineString + "] " + e.getMessage());
					}
				}
			}
			
			return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "Unable to access SENSOR " + lineString);
		}
		else if ("actions".equals(op) || op.startsWith("action"))
		{
			RESTListResponseMessage msg = new RESTListResponseMessage();
			msg.setTagName("actions");
			
			Device device = IteratorUtil.getTheOnlyOne(col.iterator());
			DeviceMode mode = AdvanNetManager.getGlobal().getConfRuntime().getDeviceMode(device);
			
			if (mode == null) 
			{
				return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "Device mode not found");
			}
			
			return slave.handleRead(mode, "availableA" + op.substring(1), params, ctx);
		}
		else if ("confSave".equals(op)) // persist the current device configuration
		{
			Device device = IteratorUtil.getTheOnlyOne(col.iterator());
			byte[] mac = device.getMac();
			
			log.info("Device[" + device.getID() + "] saving current device configuration.");
			
			if (mac == null) return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "Device[" + device.getID() + "] does not have a MAC address defined.");
			
			try
			{
				DeviceConfig sc = AdvanNetManager.getGlobal().getConfRuntime().getRuntimeDeviceConfig(device);
				
				if (!AdvanNetManager.getGlobal().getConfManagement().storeDeviceConfig(sc)) return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "Error persisting device configuration.");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "Error persisting device configuration.");
			}
			
			return new RESTOKResponseMessage(op);
		}
		else if ("confReset".equals(op)) // reset the stored device configuration
		{
			Device device = IteratorUtil.getTheOnlyOne(col.iterator());
			byte[] mac = device.getNetworkDevice().getNetwork().getMacAddress();
			
			log.info("Device[" + device.getID() + "] resetting current device configuration.");
			
			if (mac == null) return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "Device[" + device.getID() + "] does not have a MAC address defined.");
			
			try
			{
				AdvanNetManager.getGlobal().getConfManagement().resetDeviceConfig(mac);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "Error persisting device configuration.");
			}
			
			return new RESTOKResponseMessage(op);
		}
		else if ("confRawExport".equals(op)) // export the device configuration
		{
			RESTConnector conn = (RESTConnector) ctx.get("CTX_CONNECTOR");
			
			try
			{
				Device device = IteratorUtil.getTheOnlyOne(col.iterator());
				
				byte[] mac = DeviceUtil.getMac(device);
				if (mac == null) return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "Device[" + device.getID() + "] does not have a MAC address defined.");
				
				if (conn != null) 
				{
					// Built as "AdvanNet" + short version + "-" + device ID + "@" + formatted MAC
					// + "-" + today's date in yyyyMMdd + ".xml".
					String filename = "AdvanNet" + AdvanNetUtil.getStatus().getVersion().toShortString() + "-" + device.getID() + "@" + 
										NetworkUtil.toFormattedString(mac, true) + "-" + DateUtil.toNiceDateString(new Date(), "yyyyMMdd") + ".xml";
					
					Map<String, String> headers = new HashMap();
					headers.put("Content-Disposition", "attachment; filename=\"" + filename + "\"");
					
					conn.getProtocol().put("HTTP_HEADER", headers);
					conn.getProtocol().put("HTTP_CONTENT_TYPE", "application/force-download");
				}
				
				DeviceConfig sc = AdvanNetManager.getGlobal().getConfRuntime().getRuntimeDeviceConfig(device);
				
				AdvanNetManager.getGlobal().getConfManagement().storeDeviceConfig(sc);
				sc = AdvanNetManager.getGlobal().getConfManagement().loadDeviceConfig(mac);
				
				Map m = sc.toXMap();
				Map mm = new HashMap();
				mm.put("device", m);
				
				return new RESTRawResponseMessage(mm);
			}
			catch (RuntimeException e) 
			{ 
				// Only RuntimeException is caught. The download headers set above are replaced by
				// an empty map and an XML content type, so the error reply is not offered as a
				// file.
				if (conn != null) 
				{
					Map<String, String> headers = new HashMap();
					
					conn.getProtocol().put("HTTP_HEADER", headers);
					conn.getProtocol().put("HTTP_CONTENT_TYPE", "application/xml");
				}
				e.printStackTrace();
				
				return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "Error exporting device configuration.");
			}
		}
		else if ("confExport".equals(op)) // export the device configuration
		{
			RESTConnector conn = (RESTConnector) ctx.get("CTX_CONNECTOR");
			
			try
			{
				Device device = IteratorUtil.getTheOnlyOne(col.iterator());
				byte[] mac = device.getNetworkDevice().getNetwork().getMacAddress();
				
				if (mac == null) return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "Device[" + device.getID() + "] does not have a MAC address defined.");
				
				if (conn != null) 
				{
					String filename = "AdvanNet" + AdvanNetUtil.getStatus().getVersion().toShortString() + "-" + device.getID() + "@" + 
										NetworkUtil.toFormattedString(mac, true) + "-" + DateUtil.toNiceDateString(new Date(), "yyyyMMdd") + ".xml";
					
					log.info("Device[" + device.getID() + "] importing device configuration from file: " + filename);
					
					Map<String, String> headers = new HashMap();
					headers.put("Content-Disposition", "attachment; filename=\"" + filename + "\"");
					
					conn.getProtocol().put("HTTP_HEADER", headers);
					conn.getProtocol().put("HTTP_CONTENT_TYPE", "application/force-download");
				}
				
				DeviceConfig sc = AdvanNetManager.getGlobal().getConfRuntime().getRuntimeDeviceConfig(device);
				
				AdvanNetManager.getGlobal().getConfManagement().storeDeviceConfig(sc);
				sc = AdvanNetManager.getGlobal().getConfManagement().loadDeviceConfig(mac);
				
				Map m = sc.toXMap();
				Map mm = new HashMap();
				mm.put("device", m);
				
				return new RESTSimpleResponseMessage(op, "2.3.0", mm);
			}
			catch (RuntimeException e) 
			{ 
				if (conn != null) 
				{
					Map<String, String> headers = new HashMap();
					
					conn.getProtocol().put("HTTP_HEADER", headers);
					conn.getProtocol().put("HTTP_CONTENT_TYPE", "application/xml");
				}
				e.printStackTrace();
				
				return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "Error exporting device configuration.");
			}
		}
		else if ("readMode/strayTags".equals(op))
		{
			try
			{
				Device device = IteratorUtil.getTheOnlyOne(col.iterator());
				StrayTagsCalibrator cal = (StrayTagsCalibrator) device.getCalibrator("StrayTagsRemover");
				if (cal != null)
				{
					XMLMarshallable xml = XMLMarshallableUtil.toXMLMarshallable(cal.getStrayTags());
					return new RESTSimpleResponseMessage(op, "2.3.0", xml);
				}
				else
				{
					return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "Error retrieving stray tags list. No suitable calibrator found");
				}
			}
			catch (Exception e)
			{
				log.error("", e);
				return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "Error retrieving stray tags list.");
			}
		}
		else if ("readMode/adFilterTags".equals(op))
		{
			try
			{
				// retrieve the ADFilter tags list from the device's effective read mode
				Device device = IteratorUtil.getTheOnlyOne(col.iterator());
				RFIDReadMode opMode = device.getEffectiveReadMode();
				
				if (opMode instanceof EPCAlarmReadModeSupport)
				{
					Set<String> tags = ((EPCAlarmReadModeSupport) opMode).getADFilterTags();
					
					if (tags != null)
					{
						XMLMarshallable xml = XMLMarshallableUtil.toXMLMarshallable(tags);
						return new RESTSimpleResponseMessage(op, "2.3.0", xml);
					}
				}
				
				return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "Error retrieving ADFilter tags list.");
			}
			catch (Exception e)
			{
				log.error("", e);
				return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "Error retrieving ADFilter tags list.");
			}
		}
		
		
		// Fallback for every op not handled above. Exceptions from the rewrite or from the slave
		// become INTERNAL_ERROR.
		try
		{
			String modOp = op;
			
			// Ops such as "antenna/delete" are reshaped into the slave's naming before forwarding;
			// see transformOpForDelete.
			if (op.contains(DELETE_TOKEN)) modOp = transformOpForDelete(op);
			
			if (slave != null)
			{
				// Only the first target reaches the slave. With no targets, iterator().next()
				// throws NoSuchElementException, which the catch below turns into INTERNAL_ERROR.
				if (col.size() > 1) log.warn(" Multiple targets defined. Using only one.");
				
				return slave.handleRead(col.iterator().next(), modOp, params, ctx);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, e);
		}
		
		return new RESTErrorMessage(op, RESTErrorMessage.Error.UNKNOWN_OPERATION);
	}
	
	/**
	 * Outside debug mode, the polling ops jsonMinDevices and jsonMinLocation are not logged, which
	 * keeps them out of the log. In debug mode every op is logged and the full ctx is dumped as
	 * well.
	 */
	private void logOp(String type, Object target, String op, Object params, Map<String, Object> ctx)
	{
		if (debug || (!"jsonMinDevices".equals(op) && !"jsonMinLocation".equals(op))) 
		{
			log.info("[" + type + "] Op[" + op + "] Target[" + target + "] ID[" + ctx.get("CTX_REQUEST_ID") + "] Params: " + params);
		}
		
		if (debug) log.info("Ctx: " + ctx);
	}
	
	/**
	 * Wraps a single inventory so both overloads share one way of choosing the reply shape.
	 */
	private RESTResponseMessage getInventoryMessage(Inventory inv, String op) throws MessageException
	{
		Collection<Inventory> invs = new ArrayList();
		invs.add(inv);
		return getInventoryMessage(invs, op);
	}
	
	/**
	 * Zero inventories give an empty factory message with only the AdvanNet ID. One gives a
	 * factory message that carries the inventory and its device ID. Several give a
	 * RESTAdvanNetSupport named "multideviceInventory" with one item per inventory.
	 */
	private RESTResponseMessage getInventoryMessage(Collection<Inventory> invs, String op) throws MessageException
	{
		Object o = null;
		
		if (invs.size() == 0)
		{
			o = MessageManager.getMessageFactory().newInstance(INVENTORY_MESSAGE_TYPE);
			((RESTListResponseMessage) o).setTagName("items");
			((AdvanNetMessage) o).setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus().getID());
			((RESTResponseMessage) o).setOp(op);
		}
		else if (invs.size() == 1)
		{
			Inventory i = invs.iterator().next();
			
			o = MessageManager.getMessageFactory().newInstance(INVENTORY_MESSAGE_TYPE);
			((RESTListResponseMessage) o).setTagName("items");
			((InventoryMessage) o).setInventory(i);
			((DeviceMessage) o).setDeviceId(i.getDeviceId());
			((AdvanNetMessage) o).setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus().getID());
			((RESTResponseMessage) o).setOp(op);
		}
		else if (invs.size() > 1)
		{
			o = new RESTAdvanNetSupport("multideviceInventory", op, AdvanNetManager.getGlobal().getAdvanNetStatus().getID());
			((RESTAdvanNetSupport) o).setTagName("inventories");
			((RESTAdvanNetSupport) o).setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus().getID());
			
			for (Inventory i : invs) 
			{
				((RESTAdvanNetSupport) o).addItem(i);
			}
		}
		
		
		return (RESTResponseMessage) o;
	}
	
	/**
	 * Merges a segment that starts with "delete" into the segment before it. "a/antenna/delete"
	 * becomes "a/deleteAntenna/", and "antenna/deleteAll" becomes "deleteAntennaAll/". A leading
	 * slash is kept, and the result ends with a slash whenever the op has at least one segment.
	 */
	private String transformOpForDelete(String op)
	{
		StringBuffer newOp = new StringBuffer();
		// StringTokenizer drops the leading separator, so it is put back by hand to keep absolute
		// ops absolute.
		if (op.startsWith("/")) newOp.append("/");
		
		StringTokenizer st = new StringTokenizer(op, "/");
		
		String lastPart = null;
		String s = null;
		
		while (st.hasMoreTokens())
		{
			s = st.nextToken();
			if (ObjectHelper.isVoid(s)) continue;
			
			// The merge needs a pending previous segment. A delete segment that comes first, or
			// right after another merge, is treated as an ordinary segment.
			if (s.startsWith(DELETE_TOKEN) && lastPart != null)
			{
				// The previous segment's first letter is upper-cased and any suffix after "delete"
				// is kept: lastPart "antenna" with s "delete2" gives "deleteAntenna2".
				String newPart = DELETE_TOKEN + lastPart.substring(0, 1).toUpperCase() + lastPart.substring(1) + s.substring(DELETE_TOKEN.length());
				
				newOp.append(newPart);
				newOp.append("/");
				lastPart = null;
			}
			else
			{
				// Output lags one segment behind, because each segment stays pending until the
				// next token shows whether it has to be merged.
				if (!ObjectHelper.isVoid(lastPart)) 
				{
					newOp.append(lastPart);
					newOp.append("/");
					lastPart = s;
				}
				else
					lastPart = s;
			}
		}
		
		// Flushes the last pending segment, which no following delete segment claimed.
		if (lastPart != null)
		{
			newOp.append(lastPart);
			newOp.append("/");
		}
		
		return newOp.toString();
	}
	
	/**
	 * Normalizes the target to a list of devices. Null gives an empty list, a Device gives itself,
	 * and a Collection keeps only its Device elements, silently dropping the rest. Any other type
	 * is logged and gives an empty list.
	 */
	private Collection<Object> getTargets(Object target)
	{
		Collection<Object> devices = new ArrayList();
		if (target == null) return devices;
		
		if (target instanceof Device)
		{
			devices.add(target);
		}
		else if (target instanceof Collection)
		{
			Collection c = (Collection) target;
			
			for (Object o : c)
			{
				if (o instanceof Device) devices.add(o);
			}
		}
		else
			log.warn("getDevices() unsupported type: " + ObjectHelper.printClass(target));
		
		return devices;
	}

	/**
	 * Update entry point. It parses the request body, insists on exactly one device target,
	 * applies the op, and then usually returns handleRead(target, op, null, ctx) so the client
	 * sees the resulting state. Any exception thrown by a branch is logged with op, targets and
	 * params and then rethrown.
	 */
	@Override
	public RESTResponseMessage handleUpdate(Object target, String op, Object params, Map<String, Object> ctx) throws Exception
	{
		logOp("POST", target, op, params, ctx);
		
		Object newParams = null;
		
		try
		{
			// The first parse is the default form, used by the simple branches. Import, stray tag,
			// execOp and slave branches parse the raw params again with getParams(params, true).
			newParams = RESTUtil.getParams(params);
		}
		catch (Exception e)
		{
			return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_REQUEST, "Request is invalid for the " + op + " operation: " + e.getMessage());
		}
		
		Collection<Object> col = getTargets(target);
		
		// Updates are refused for several targets or for none, unlike reads, which accept several
		// or treat none as "all devices".
		if (col.size() > 1)
		{
			log.warn("handleUpdate() trying an update operations in multiple targets. Aborting operation.");
			return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_TARGET, "Multiple targets in PUT operation");
		}
		else if (col.size() == 0)
		{
			log.warn("handleUpdate() no target can be resolved. Aborting operation.");
			return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_TARGET, "Target cannot be resolved in PUT operation");
		}
		
		Object finalTarget = col.iterator().next();
		
		try
		{
			
			// The antenna list replaces the device's antennas. An empty or missing list resets
			// them with setAntennas(null); otherwise they are cleared and each new antenna is
			// added in order.
			if ("antennas".equals(op)) // manage antennas
			{
				if (!(finalTarget instanceof DeviceSetter)) return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_TARGET, "Resolved target is of unexpected type.");
				if (!(newParams instanceof Map)) return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_REQUEST, "Request data is invalid.");
				DeviceSetter ds = (DeviceSetter) finalTarget;
				Map map = (Map) newParams;
				
				List<Antenna> antennas = getAntennas(map, (Device) ds);
				
				// no antennas given: reset the device antennas
				if (antennas == null || antennas.size() == 0)
				{
					ds.setAntennas(null);
				}
				else
				{
					ds.clearAntennas();
					
					for (Antenna antenna : antennas)
					{
						// The first rejected antenna stops the loop; antennas added before it stay
						// on the device.
						if (!ds.addAntenna(antenna)) return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "Unable to add antenna/s into current device.");
					}
				}
			}
			else if ("networkDevice/network".equals(op)) //  manage network changes
			{
				if (!(finalTarget instanceof DeviceSetter)) return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_TARGET, "Resolved target is of unexpected type.");
				if (!(newParams instanceof Map)) return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_REQUEST, "Request is invalid for the " + op + " operation.");
				
				DeviceSetter ds = (DeviceSetter) finalTarget;
				Map map = (Map) newParams;
				if (map.containsKey("request")) map = (Map) map.get("request");
				
				DummyNetworkInterface ns = new DummyNetworkInterface();
				ns.fromXMap(map);
				ns.setActive(true);
				
				try
				{
					DeviceUtil.applyNetworkSettings((Device) ds, ns);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "Unable to change network settings: " + e.getMessage());
				}
			}
			else if ("actuatorConf".equals(op)) // manage actuator related configurations
			{
				Device d = (Device) finalTarget;
				DeviceMode mode = AdvanNetManager.getGlobal().getConfRuntime().getDeviceMode(d);
				
				if (!(newParams instanceof Map)) return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_REQUEST, "Invalid request format.");
				
				Map map = (Map) newParams;
				if (map.containsKey("request")) newParams = map.get("request");
				
				ActuatorConf ac = AdvanNetManager.getGlobal().getConfRuntime().getActuatorConf(d, mode);
				
				try
				{
					ac.verify((Map) newParams);
				}
				catch (ConfigurationException e)
				{
					return new RESTErrorMessage(op, RESTErrorMessage.Error.CONFIGURATION_ERROR, ExceptionUtil.getMessages(e, 3));
				}
				ac.fromXMap((Map) newParams);
				AdvanNetManager.getGlobal().getConfRuntime().setActuatorConf(d, mode, ac);
			}
			else if (op.startsWith("reader/parameter")) // manage reader parameters
			{
				Device d = (Device) finalTarget;
				
				// series 50 and 100 devices reject parameter changes while RF is active
				if ((CodeUtil.isTechSeries(d.getSpec(), "50") || CodeUtil.isTechSeries(d.getSpec(), "100")) && DeviceUtil.isRFOn(d))
				{
					return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "Device[" + d.getID() + "] has active RF operations. Parameters cannot be updated.");
				}
				
				// The ReaderParam is named by the last op segment, and the parsed body is passed
				// as the value unchanged.
				String paramName = StringUtil.getLastPart(op, "/");
				RFIDReader reader = d.getReader();
				reader.setParameter(EnumUtil.getEnumForString(ReaderParam.class, paramName), newParams);
			}
			else if (op.startsWith("MCU/parameter"))
			{
				if (newParams instanceof Map && ((Map) newParams).size() == 0) newParams = ""; // an empty map is treated as an empty string
				
				Device d = (Device) finalTarget;
				String paramName = StringUtil.getLastPart(op, "/");
				MCU mcu = d.getMCU();
				mcu.setParameter(EnumUtil.getEnumForString(MCUParam.class, paramName), newParams);
			}
			else if (op.startsWith("parameter")) // manage device parameters
			{
				Device d = (Device) finalTarget;
				// The DeviceParam is named by the last op segment, and the body is passed on
				// unchanged like the reader and MCU parameters.
				String paramName = StringUtil.getLastPart(op, "/");
				d.setParameter(EnumUtil.getEnumForString(DeviceParam.class, paramName), newParams);
			}
			else if (StringUtil.startsWithIgnoreCase(op, "GPO/"))
			{
				Device d = (Device) finalTarget;
				String lineString = StringUtil.getLastPart(op, "/");
				
				if (newParams instanceof Map)
				{
					Map map = (Map) newParams;
					if (map.containsKey("request")) map = (Map) map.get("request");
					
					int line = ObjectHelper.figureOutInteger(lineString, -1);
					
					if (line != -1)
					{
						MCUFeature feature = d.getMCU().getFeature(GPOFeature.class, line);
						
						if (feature != null)
						{
							feature.execute(map);
							return new RESTSimpleResponseMessage(op, "2.3.0", "OK");
						}
					}
				}
				
				return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_REQUEST, "Error setting GPO value.");
			}
			else if (StringUtil.startsWithIgnoreCase(op, "BUZZER/"))
			{
				Device d = (Device) finalTarget;
				String lineString = StringUtil.getLastPart(op, "/");
				
				if (newParams instanceof Map)
				{
					Map map = (Map) newParams;
					if (map.containsKey("request")) map = (Map) map.get("request");
					
					int line = ObjectHelper.figureOutInteger(lineString, -1);
					
					if (line != -1)
					{
						MCUFeature feature = d.getMCU().getFeature(BuzzerFeature.class, line);
						
						if (feature != null)
						{
							feature.execute(map);
							return new RESTSimpleResponseMessage(op, "2.3.0", "OK");
						}
					}
				}
				
				return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_REQUEST, "Error activating buzzer.");
			}
			else if (StringUtil.startsWithIgnoreCase(op, "SPEAKER/"))
			{
				Device d = (Device) finalTarget;
				String lineString = StringUtil.getLastPart(op, "/");
				
				if (newParams instanceof Map)
				{
					Map map = (Map) newParams;
					if (map.containsKey("request")) map = (Map) map.get("request");
					
					int line = ObjectHelper.figureOutInteger(lineString, -1);
					
					if (line != -1)
					{
						MCUFeature feature = d.getMCU().getFeature(SpeakerFeature.class, line);
						
						if (feature != null)
						{
							feature.execute(map);
							return new RESTSimpleResponseMessage(op, "2.3.0", "OK");
						}
					}
				}
				
				return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_REQUEST, "Error activating speaker");
			}
			else if ("runtime".equals(op))
			{
				Device d = (Device) finalTarget;
				DeviceRuntime runtime = DeviceManager.getGlobal().getDeviceRuntime().getRuntimeForDevice(d);
				
				if (newParams instanceof Map)
				{
					Map map = (Map) newParams;
					if (map.containsKey("request")) map = (Map) map.get("request");
					
					if (runtime != null)
					{
						try
						{
							runtime.verify(map);
						}
						catch (InvalidFormatException e)
						{
							return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_REQUEST, "Invalid xml format: " + e.getMessage());
						}
						
						// deviceId is overwritten with the target's ID, so a body cannot move the
						// runtime to another device. This writes into the request map itself.
						map.put("deviceId", d.getID());
						runtime.fromXMap(map);
					}
				}
				else if (newParams instanceof DeviceRuntime)
				{
					if (runtime != null)
					{
						try
						{
							runtime.verify(((DeviceRuntime) newParams).toXMap());
						}
						catch (InvalidFormatException e)
						{
							return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_REQUEST, "Invalid xml format: " + e.getMessage());
						}
						
						Map tmp = ((DeviceRuntime) newParams).toXMap();
						tmp.put("deviceId", d.getID());
						runtime.fromXMap(tmp);
					}
				}
				else
				{
					return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_REQUEST, "Invalid xml format");
				}
			}
			else if ("confImport".equals(op)) // import the device configuration from XML
			{
				try
				{
					newParams = RESTUtil.getParams(params, true);
				}
				catch (Exception e)
				{
					return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_REQUEST, "Request is invalid for the " + op + " operation: " + e.getMessage());
				}
				
				
				if (!(finalTarget instanceof Device)) return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_TARGET, "Resolved target is of unexpected type.");
				if (!(newParams instanceof DeviceConfig)) return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_REQUEST, "Request is invalid for the " + op + " operation.");
				
				DeviceConfig sc = (DeviceConfig) newParams;
				
				try
				{
					if (!AdvanNetManager.getGlobal().getConfRuntime().applyRuntimeDeviceConfig((Device) finalTarget, sc, false)) 
					{
						return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "Unable to import configuration. Perhaps you are importing the settings from a different system model?");
					}
				}
				catch (VersionMismatchException e)
				{
					return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "Unable to import configuration: " + e.getMessage());
				}
				
				return new RESTOKResponseMessage(op);
			}
			else if ("confImportForce".equals(op)) // import the device configuration from XML
			{
				try
				{
					newParams = RESTUtil.getParams(params, true);
				}
				catch (Exception e)
				{
					return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_REQUEST, "Request is invalid for the " + op + " operation: " + e.getMessage());
				}
				
				
				if (!(finalTarget instanceof Device)) return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_TARGET, "Resolved target is of unexpected type.");
				if (!(newParams instanceof DeviceConfig)) return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_REQUEST, "Request is invalid for the " + op + " operation.");
				
				DeviceConfig sc = (DeviceConfig) newParams;
				
				try
				{
					if (!AdvanNetManager.getGlobal().getConfRuntime().applyRuntimeDeviceConfig((Device) finalTarget, sc, true)) 
					{
						return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "Unable to import configuration. Perhaps you are importing the settings from a different system model?");
					}
				}
				catch (VersionMismatchException e)
				{
					return new RESTErrorMessage(op, RESTErrorMessage.Error.INTERNAL_ERROR, "Unable to import configuration: " + e.getMessage());
				}
				
				return new RESTOKResponseMessage(op);
			}
			else if ("readMode/strayTags".equals(op)) // set the stray tags list
			{
				try
				{
					newParams = RESTUtil.getParams(params, true);
				}
				catch (Exception e)
				{
					return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_REQUEST, "Request is invalid for the " + op + " operation: " + e.getMessage());
				}
				
				if (!(finalTarget instanceof Device)) return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_TARGET, "Resolved target is of unexpected type.");
				
				if (newParams instanceof Map && MapUtil.isTheOnlyKey((Map) newParams, "request")) newParams = ((Map) newParams).get("request");
				
				List<Map> l =  XMapUtil.getMultipleChild((Map) ((Map) newParams).get("data"), "entries", "entry");
				
				Collection<String> epcs = new ArrayList();
				
				if (l != null) 
				{
					for (Map m : l) epcs.add((String) m.get("result"));
				}
				
				StrayTagsCalibrator cal = (StrayTagsCalibrator) ((Device) finalTarget).getCalibrator("StrayTagsRemover");
				
				if (cal != null)
				{
					cal.setStrayTags(epcs);	
				}
				
				return new RESTOKResponseMessage(op);
			}
			else if ("execOp".equals(op))
			{
				try
				{
					newParams = RESTUtil.getParams(params, true);
				}
				catch (Exception e)
				{
					return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_REQUEST, "Request is invalid for the " + op + " operation: " + e.getMessage());
				}
				
				if (!(finalTarget instanceof Device)) return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_TARGET, "Resolved target is of unexpected type.");
				
				if (newParams instanceof Map && MapUtil.isTheOnlyKey((Map) newParams, "request")) newParams = ((Map) newParams).get("request");
				if (newParams instanceof Map && MapUtil.isTheOnlyKey((Map) newParams, "data")) newParams = ((Map) newParams).get("data");
				
				if (newParams instanceof Map)
				{
					Map<Param, Object> additionalParams = new HashMap();
					
					// get the op object
					
					Map mapOp = (Map) ((Map) newParams).get("op");
					// An Op that is also XMLMarshallable is filled from the same map that created
					// it.
					Op operation = (Op) ClassFactoryManager.getGlobal().getInstance(mapOp);
					
					if (operation instanceof XMLMarshallable)
					{
						((XMLMarshallable) operation).fromXMap(mapOp);
					}
					
					// get the params
					Map<String, Object> paramsMap = new HashMap();
					Map<String, ?> map =  XMapUtil.getKeyListAsMap((Map) ((Map) newParams).get("params"), "param", "id");
					
					if (map != null)
					{
						for (String id : map.keySet())
						{
							// Map values are turned into objects through ClassFactoryManager. For
							// a CommissionTagOp, a GEN2_FILTER param goes to the additional params
							// passed to executeOp instead of being set on the device.
							Object tmp = ((Map) map.get(id)).get("obj");
							
							if (tmp instanceof Map)
							{
								Object p = ClassFactoryManager.getGlobal().getInstance((Map) tmp);
								
								if (p instanceof XMLMarshallable) ((XMLMarshallable) p).fromXMap((Map) tmp);
								
								if ("GEN2_FILTER".equals(id) && operation instanceof CommissionTagOp)
									additionalParams.put(ReaderParam.GEN2_FILTER, p);
								else
									paramsMap.put(id, p);
							}
							else
							{
								paramsMap.put(id, tmp);
							}
						}
					}
					
					Integer oldPassword = null;
					Integer newPassword = null;
					Device d = (Device) finalTarget;
					
					// A default access password is inserted when none is given, so the password
					// parameter is set before every operation.
					if (!paramsMap.containsKey(ReaderParam.GEN2_ACCESS_PASSWORD.toString()))
					{
						paramsMap.put(ReaderParam.GEN2_ACCESS_PASSWORD.toString(), "00000000");
					}
					
					for (String id : paramsMap.keySet())
					{
						// Each id is looked up in DeviceParam, then ReaderParam, then MCUParam.
						// Unknown ids are logged and skipped. The values stay set on the device
						// after the op finishes.
						Param p = ParamUtil.getParamForId(new Class[]{DeviceParam.class, ReaderParam.class, MCUParam.class}, id);
						
						if (p == null) 
						{
							log.warn("Unknwown param for id " + id);
							continue;
						}
						
						if (ReaderParam.GEN2_ACCESS_PASSWORD.equals(p))
						{
							// The password in effect before this request is kept, with null read
							// as 0, so the finally block can restore it. The new value is
							// converted from its string form by TagUtil.getIntFromPassword.
							oldPassword = (Integer) d.getParameter(ReaderParam.GEN2_ACCESS_PASSWORD);
							if (oldPassword == null) oldPassword = 0;
							d.setParameter(p, TagUtil.getIntFromPassword((String) paramsMap.get(id)));
						}
						else
							d.setParameter(p, paramsMap.get(id));
					}
					
					try
					{
						Object ret = d.executeOp(operation, additionalParams);
						
						// Read again after the op, since the operation may change the password the
						// device holds.
						newPassword = (Integer) d.getParameter(ReaderParam.GEN2_ACCESS_PASSWORD);
						if (newPassword == null) newPassword = 0;
						
						// A non-null result from the op is returned as its string form; otherwise
						// a plain OK is returned.
						if (ret != null) return new RESTSimpleResponseMessage(op, "2.3.0", ObjectHelper.toString(ret));
						return new RESTOKResponseMessage(op);
					}
					catch (DeviceException e)
					{
						return new RESTErrorMessage(op, RESTErrorMessage.Error.OP_ERROR, e.getMessage());
					}
					finally
					{
						// roll back the access password
						if (RESET_GEN2_PASS && oldPassword != newPassword) d.setParameter(ReaderParam.GEN2_ACCESS_PASSWORD, oldPassword);
					}
				}
			}
			else
			{
				// Any other update goes to the slave after the second-form parse and request
				// unwrapping. A reply whose status is not "OK" is returned as is; otherwise the
				// re-read below builds the reply.
				if (slave == null)
				{
					return new RESTErrorMessage(op, RESTErrorMessage.Error.UNKNOWN_OPERATION, "Unknown PUT operation: " + op);
				}
				else
				{
					try
					{
						newParams = RESTUtil.getParams(params, true);
					}
					catch (Exception e)
					{
						return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_REQUEST, "Request is invalid for the " + op + " operation: " + e.getMessage());
					}
					
					if (newParams instanceof Map && MapUtil.isTheOnlyKey((Map) newParams, "request")) newParams = ((Map) newParams).get("request");
					
					RESTResponseMessage res = slave.handleUpdate(finalTarget, op, newParams, ctx);
					
					// if the slave returned an error, return it
					if (!"OK".equals(res.getStatus())) return res;
				}
			}
			
			// Replies with the read view of the same op and original target, with null params.
			return handleRead(target, op, null, ctx);
		}
		catch (Exception e)
		{
			log.error("Error[" + e.getMessage() + "] processing request. Action[" + op + "] Target[" + col + "] Params: " + newParams);
			throw e;
		}
	}
	
	
	/**
	 * Builds antennas from an entries/entry list, looking under "request" first, then "data", else
	 * the map itself. Each entry starts as a zeroed antenna made for the device's reader and is
	 * filled from its map. Antennas that are not XMLMarshallable are skipped, and a missing list
	 * gives an empty list.
	 */
	private List<Antenna> getAntennas(Map newParams, Device d) throws Exception
	{
		List<Antenna> antennas = new ArrayList();
		Map result = newParams;
		
		if (newParams.containsKey("request"))
		{
			result = (Map) newParams.get("request");
		}
		else if (newParams.containsKey("data"))
		{
			result = (Map) newParams.get("data");
		}
		
		List<Map> list = XMapUtil.getMultipleChild(result, "entries", "entry");
		
		if (list == null) return antennas;
		
		for (Map antennaMap : list)
		{
			Antenna antenna = ReaderUtil.createAntenna(d.getReader(), 0, 0, 0, 0);
			
			if (antenna instanceof XMLMarshallable)
			{
				((XMLMarshallable) antenna).fromXMap(antennaMap);
				antennas.add(antenna);
			}
		}
		
		return antennas;
	}
	
	/**
	 * Forwards each resolved device to the slave's handleCreate, ignores the slave's replies and
	 * returns null. With no targets nothing is forwarded.
	 */
	public RESTResponseMessage handleCreate(Object target, String op, Object params, Map<String, Object> ctx) throws Exception
	{
		// resolve target
		Collection<Object> col = getTargets(target);
		
		for (Object obj : col)
		{
			slave.handleCreate(obj, op, params, ctx);
		}
		
		return null;
		
	}
	
	/**
	 * Forwards each resolved device to the slave's handleDelete without any op rewriting, ignores
	 * the slave's replies and returns null.
	 */
	public RESTResponseMessage handleDelete(Object target, String op, Map<String, Object> ctx) throws Exception
	{
		Collection<Object> col = getTargets(target);
		
		for (Object obj : col)
		{
			slave.handleDelete(obj, op, ctx);
		}
		
		return null;
	}
}
