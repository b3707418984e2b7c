/*
 * Drives /devices and /readers on the main REST port against sim1; get and put prefix
 * /devices/sim1/. started() sets SEQUENTIAL read mode, starts the device and returns an inventory;
 * poll retries a read until a text appears, for effects that arrive later. Tests that change
 * settings mostly undo them (read mode, stray tags, actuator rule, frequency, device name), and
 * leaveStopped leaves sim1 connected but not started after the class. The last test builds devices
 * itself and calls the REST adaptor directly, without HTTP.
 */
package com.welmevio.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welmevio.AgentTestSupport;
import com.welmevio.device.impl.DefaultDevice;
import com.welmevio.framework.spec.rest.msg.RESTRequestMessage;
import com.welmevio.framework.spec.rest.msg.RESTResponseMessage;
import com.welmevio.reader.impl.rest.DeviceControllerRESTAdaptor;
import com.welmevio.reader.impl.thingmagic.ThingMagicOEM;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.util.CodeUtil;
import com.welmevio.util.impl.net.DummyNetworkInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.ihg.util.xmap.XMapUtil;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * /devices and /readers over HTTP on the simulated device sim1 (127.0.0.2, tags E2..01 to E2..04).
 */
public class DevicesTest extends AgentTestSupport {

	/**
	 * Adding a digit 1 to 4 gives the EPCs of the four simulated tags.
	 */
	private static final String TAG = "E2000000000000000000000";

	private static String get(String path) throws Exception {
		return rest("GET", "/devices/sim1/" + path, null).body;
	}

	private static String put(String path, String body) throws Exception {
		return rest("PUT", "/devices/sim1/" + path, body).body;
	}

	private static String started() throws Exception {
		// Set before start so a mode left by another test, such as EPC_ALARM, does not change the
		// inventory.
		put("activeReadMode", "SEQUENTIAL");
		has(get("start"), "<result>OK</result>");
		return get("inventory");
	}

	private static void poll(String path, String part) throws Exception {
		// Up to 40 reads 50 ms apart, about two seconds; the final has reports the last answer if
		// the text never came.
		for (int i = 0; i < 40 && !get(path).contains(part); i++) {
			Thread.sleep(50);
		}
		has(get(path), part);
	}

	@AfterClass
	public static void leaveStopped() throws Exception {
		// Runs after every test in the class: shutdown then connect leaves sim1 connected but not
		// started, in SEQUENTIAL mode.
		put("activeReadMode", "SEQUENTIAL");
		get("shutdown");
		get("connect");
	}

	@Test
	public void listsDevicesThenCandidatesAndDetails() throws Exception {
		String list = rest("GET", "/devices", null).body;
		// The list holds managed devices first, then discovered network devices; the next line
		// checks that order.
		has(list, "<device><id>sim1</id><address>127.0.0.2</address><code>25.1</code>", "<networkDevice><type>READER</type><version>V2</version><code>50.1</code><ip>127.0.0.3</ip>");
		assertTrue(list.indexOf("<device>") < list.indexOf("<networkDevice>"));
		// An empty path answers sim1's details.
		has(get(""), "<op>device-details</op>", "<antennas><antenna><port>1</port>");
		has(rest("GET", "/devices/all/details", null).body, "<id>sim1</id>", "<reader><address>127.0.0.2</address>");
	}

	@Test
	public void inventoriesOfTheSimulatedTags() throws Exception {
		has(started(), "<items><deviceId>sim1</deviceId><advanNetId>advannet-sim</advanNetId><op>inventory</op>", TAG + "1", TAG + "4", "<tid>E2801100200000000001</tid>");
		has(get("rawInventory"), "<op>rawInventory</op>", TAG + "3");
		has(get("location"), "<location>sim1-1</location>", "<location>sim1-2</location>");
		has(get("detailed-inventory"), "<location>sim1-2</location>");
		has(get("locationCached"), "<op>locationCached</op>", "<location>sim1-1</location>");
		Response csv = rest("GET", "/devices/sim1/locationCachedCSV", null);
		assertEquals("attachment; filename=\"AdvanNet-sim1.csv\"", csv.conn.getHeaderField("Content-Disposition"));
		// The CSV has a CRLF-ended header, and its first row is sim1, tag 01, antenna 1.
		has(csv.body, "DEVICE,EPC,ANTENNA,RSSI,COUNT,FIRST_SEEN,LAST_SEEN,LOCATION\r\nsim1," + TAG + "1,1,");
		// The JSON is embedded in XML, so its quotes appear as &quot;.
		has(get("jsonMinLocation"), "{&quot;deviceId&quot;:&quot;sim1&quot;,&quot;tags&quot;:[{&quot;epc&quot;:&quot;" + TAG + "1");
		has(rest("GET", "/devices/all/inventory", null).body, "<deviceId>sim1</deviceId>", TAG + "2");
	}

	@Test
	public void lifecycleClearsScheduledActionsAndRuntimeChecksItsXML() throws Exception {
		has(get("validate"), "<device><id>sim1</id><valid>true</valid>");
		// Schedules a stop 60 s ahead; connect then clears the scheduled actions, so the runtime
		// lists none.
		has(put("runtime", "<request><actions><action><op>stop</op><delay>60000</delay></action></actions></request>"), "<action><op>stop</op><delay>60000</delay></action>");
		has(get("connect"), "<action>connect</action><result>OK</result>");
		has(get("runtime"), "<runtime><deviceId>sim1</deviceId><actions></actions></runtime>");
		// An unknown op, truncated XML and text that is not XML are each refused as
		// INVALID_REQUEST.
		has(put("runtime", "<request><actions><action><op>explode</op><delay>1</delay></action></actions></request>"), "<code>INVALID_REQUEST</code>", "Unknown action op: explode");
		has(put("runtime", "<request><actions>"), "<code>INVALID_REQUEST</code>");
		has(put("runtime", "no xml"), "<code>INVALID_REQUEST</code>");
	}

	@Test
	public void parametersOfDeviceReaderAndMCU() throws Exception {
		has(get("parameter"), "<READ_TIMEOUT>200</READ_TIMEOUT><HOLD_TIME>5000</HOLD_TIME>");
		// Both a wrapped and a bare value are accepted; 9999 is outside the 500 to 3150 range that
		// parameterOptions reports.
		has(put("reader/parameter/RF_READ_POWER", "<request>2500</request>"), "<value>2500</value>");
		has(put("reader/parameter/RF_READ_POWER", "9999"), "Power out of range: 9999");
		has(put("reader/parameter/RF_READ_POWER", "3000"), "<value>3000</value>");
		has(get("reader/parameter"), "<REGION>NA</REGION>", "<ANTENNA_PORTS>[1, 2]</ANTENNA_PORTS>");
		has(get("reader/parameterOptions/RF_READ_POWER"), "<map><min>500</min><max>3150</max></map>");
		has(get("MCU/parameter"), "<FIRMWARE_VERSION>2.1.0</FIRMWARE_VERSION>");
		has(put("MCU/parameter/SPEAKER_VOLUME", "70"), "<value>70</value>");
	}

	@Test
	public void mcuLinesAndTheLinesTheBoardLacks() throws Exception {
		has(get("GPI/2"), "<integer><value>1</value></integer>");
		has(get("SENSOR/1"), "<double><value>23.5</value></double>");
		has(put("GPO/1", "<request><value>1</value></request>"), "<result>OK</result>");
		has(put("BUZZER/1", "<request><duration>300</duration></request>"), "<result>OK</result>");
		// The line values reflect the GPO and BUZZER writes just made.
		has(get("MCU/lines"), "<GPO1>1</GPO1>", "<BUZZER1>beep 300 ms");
		// GPI 9 and a speaker tone are lines this board does not have.
		has(get("GPI/9"), "<code>INTERNAL_ERROR</code>", "Unable to access GPI 9");
		has(put("SPEAKER/2", "<request><tone>C5</tone><duration>1</duration></request>"), "<code>INVALID_REQUEST</code>");
	}

	@Test
	public void configurationExportsAreReadBackByTheImports() throws Exception {
		has(get("confSave"), "<result>OK</result>");
		Response raw = rest("GET", "/devices/sim1/confRawExport", null);
		has(raw.conn.getHeaderField("Content-Disposition"), "attachment; filename=\"AdvanNet3.0.0-sim1@02-00-00-00-00-01-");
		has(raw.body, "<device><class>com.welmevio.spec.conf.DeviceConfig</class>");
		// Imports the raw export with the name changed to Dock, reads it back, then restores sim1
		// through confExport and confImport.
		has(put("confImport", raw.body.replace("<NAME>sim1</NAME>", "<NAME>Dock</NAME>")), "<result>OK</result>");
		has(get("parameter/NAME"), "<value>Dock</value>");
		has(put("confImport", get("confExport").replace("<NAME>Dock</NAME>", "<NAME>sim1</NAME>")), "<result>OK</result>");
		has(get("parameter/NAME"), "<value>sim1</value>");
		// confImport refuses an export whose version is changed to 2.0.0, while confImportForce
		// accepts it; a different model code is refused too.
		String old = raw.body.replace("3.0.0_1", "2.0.0");
		has(put("confImport", old), "Unable to import configuration: Device configuration version 2.0.0");
		has(put("confImportForce", old), "<result>OK</result>");
		has(put("confImport", raw.body.replace("<code>25.1", "<code>50.1")), "different system model");
		has(get("confReset"), "<result>OK</result>");
	}

	@Test
	public void strayTagsAndTheEPCAlarmFilter() throws Exception {
		started();
		// A stray tag is dropped from the inventory; the empty list below clears it again.
		has(put("readMode/strayTags", "<request><data><entries><entry><result>" + TAG + "2</result></entry></entries></data></request>"), "<result>OK</result>");
		has(get("readMode/strayTags"), "<item>" + TAG + "2</item>");
		assertFalse(get("inventory").contains(TAG + "2"));
		put("readMode/strayTags", "<request><data><entries/></data></request>");
		// Fails while in SEQUENTIAL mode; after switching to EPC_ALARM the filter list fills with
		// tag 01 later, hence poll.
		has(get("readMode/adFilterTags"), "<code>INTERNAL_ERROR</code>");
		has(put("activeReadMode", "EPC_ALARM"), "<value>EPC_ALARM</value>");
		poll("readMode/adFilterTags", "<item>" + TAG + "1</item>");
		put("activeReadMode", "SEQUENTIAL");
	}

	@Test
	public void deviceModeAndActuatorsOnGPIEvents() throws Exception {
		has(get("events"), "<list><item>GPI</item></list>");
		has(get("actions"), "<item>GPO</item><item>BUZZER</item>");
		has(put("actuatorConf", "<request><action><event>GPI</event><actuator>GPO</actuator><line>2</line><value>1</value></action></request>"),
				"<actuatorConf><action><event>GPI</event><actuator>GPO</actuator><line>2</line>");
		// Pulses GPI 1; the GPO change comes later, so it is polled, and the feed shows both edges
		// of the pulse.
		has(get("dbg/gpi/1"), "<result>OK</result>");
		poll("MCU/lines", "<GPO2>1</GPO2>");
		has(rest("GET", "/syndicate", null).body, "Device[sim1] GPI[1] low to high", "Device[sim1] GPI[1] high to low");
		// A rule for a missing GPO line is refused; the empty request clears the rule.
		has(put("actuatorConf", "<request><action><event>GPI</event><actuator>GPO</actuator><line>7</line></action></request>"), "<code>CONFIGURATION_ERROR</code>", "no GPO line 7");
		put("actuatorConf", "<request><none/></request>");
	}

	@Test
	public void antennasAndNetworkSettings() throws Exception {
		started();
		// Names antenna 1 Dock; the next location read no longer lists tag 03.
		has(put("antennas", "<request><entries><entry><port>1</port><location>Dock</location></entry></entries></request>"), "<location>Dock</location>");
		String located = get("location");
		has(located, "<location>Dock</location>");
		assertFalse(located, located.contains(TAG + "3"));
		// Port 7 is refused, and an empty entry list answers ports 1 and 2.
		has(put("antennas", "<request><entries><entry><port>7</port></entry></entries></request>"), "Unable to add antenna/s");
		has(put("antennas", "<request><entries/></request>"), "<port>1</port>", "<port>2</port>");
		has(put("networkDevice/network", "<request><netmask>255.0.0.0</netmask></request>"), "<network><ip>127.0.0.2</ip><netmask>255.0.0.0</netmask>");
		// 300 is outside an address byte, so the change is refused.
		has(put("networkDevice/network", "<request><ip>300.1.1.1</ip></request>"), "Unable to change network settings: Not an address: 300.1.1.1");
	}

	@Test
	public void tagWritesShowInTheNextInventory() throws Exception {
		started();
		// Rewrites tag 04's EPC; the next inventory shows the new EPC.
		has(get("dev/writeTag/" + TAG + "4/E200000000000000000000FF"), "<result>OK</result>");
		has(get("inventory"), "E200000000000000000000FF");
		// %s is the GEN2_FILTER that picks the tag; the op commissions it back to tag 04's EPC
		// with access password 0000ABCD.
		String op = "<request><data><op><class>com.welmevio.spec.reader.op.CommissionTagOp</class><epc>" + TAG + "4</epc></op>"
				+ "<params><param><id>GEN2_FILTER</id><obj>%s</obj></param><param><id>GEN2_ACCESS_PASSWORD</id><obj>0000ABCD</obj></param></params></data></request>";
		has(put("execOp", String.format(op, "E200000000000000000000FF")), "<result>" + TAG + "4</result>");
		// Hex ABCD is 10*4096 + 11*256 + 12*16 + 13 = 43981, the decimal value read back.
		has(get("reader/parameter/GEN2_ACCESS_PASSWORD"), "<value>43981</value>");
		has(get("inventory"), TAG + "4");
		// A filter or source EPC that matches no tag fails with No tags found.
		has(put("execOp", String.format(op, "E200000000000000000000EE")), "<code>OP_ERROR</code>", "No tags found");
		has(get("dev/writeTag/E200000000000000000000EE/" + TAG + "5"), "<code>INTERNAL_ERROR</code>", "No tags found");
	}

	@Test
	public void rfTestCommandsReachTheModule() throws Exception {
		has(get("dev/freq/902750"), "<result>OK</result>");
		has(get("dev/cw/on"), "<result>OK</result>");
		has(get("dev/rx/off"), "<result>OK</result>");
		has(get("dev/prbs/500"), "<result>OK</result>");
		// The module's raw command log lists, in order, the commands these calls sent.
		has(get("reader/internal/rawCommands"), "<item>C1000DC65E</item><item>9800</item><item>C301</item><item>F807</item><item>C30201F4</item>");
		has(get("reader/parameter/FREQUENCY"), "<item>902750</item>");
		has(get("dev/cw/maybe"), "<code>INVALID_PARAMS</code>");
		// The message names 0x22, the first byte of the hex 2201.
		has(get("dev/cmd/2201"), "<code>INTERNAL_ERROR</code>", "Unimplemented opcode 0x22");
		get("dev/freq/915250");
	}

	@Test
	public void debugInjectionReachesReadModeAndErrorHandler() throws Exception {
		started();
		// The published tag shows its first field as the EPC, its second as the port and its last
		// as the TID.
		has(get("dbg/publish/ABCDEF0123456789:2:0:0:-40:E280AAAA"), "<result>OK</result>");
		has(get("inventory"), "<epc>ABCDEF0123456789</epc>", "<port>2</port>", "<tid>E280AAAA</tid>");
		// 1284 decimal is 5*256 + 4, reported as 0x504.
		has(get("dbg/readererror/1284"), "<result>OK</result>");
		has(get("reader/lastError"), "<result>Reader error code 0x504</result>");
	}

	@Test
	public void otherOperationsGoToTheObjectAdaptor() throws Exception {
		// Paths the controller does not handle go to the object adaptor; antennas/1/port answers
		// 2.
		has(get("antennas/1/port"), "<integer><value>2</value></integer>");
		has(get("nosuch"), "<code>INVALID_TARGET</code>", "Unknown [nosuch]");
		// a delete segment joins the part before it: tags/delete asks for deleteTags
		has(get("tags/delete"), "<action>deleteTags/</action>", "Unknown [deleteTags]");
		has(put("activeReadMode", "BOGUS"), "<code>INVALID_TARGET</code>", "Unknown RFIDOperationMode: BOGUS");
	}

	@Test
	public void readersByAddress() throws Exception {
		has(rest("GET", "/readers", null).body, "<readers><reader><address>127.0.0.2</address><module>ThingMagicOEM</module>");
		has(rest("GET", "/readers/127.0.0.2", null).body, "<reader><address>127.0.0.2</address><module>ThingMagicOEM</module><connected>true</connected></reader>");
		has(rest("GET", "/readers/all", null).body, "<reader><address>127.0.0.2</address>");
		has(rest("GET", "/readers/127.0.0.2/connected", null).body, "<value>true</value>");
		has(rest("GET", "/readers/all/address", null).body, "<result>127.0.0.2</result>");
		// /readers is keyed by address, so the device id sim1 is unknown there.
		has(rest("GET", "/readers/sim1/address", null).body, "<code>UNKNOWN_DEVICE</code>");
	}

	@Test
	public void targetResolution() throws Exception {
		has(rest("GET", "/devices/jsonMinDevices", null).body, "[{&quot;id&quot;:&quot;sim1&quot;,&quot;address&quot;:&quot;127.0.0.2&quot;");
		// all is refused for locationCached; an unknown device id is refused for both read and
		// update.
		has(rest("GET", "/devices/all/locationCached", null).body, "<code>INVALID_PARAMS</code>");
		has(rest("GET", "/devices/nosuch/details", null).body, "<code>UNKNOWN_DEVICE</code>");
		has(rest("PUT", "/devices/nosuch/parameter/NAME", "x").body, "<code>UNKNOWN_DEVICE</code>");
	}

	@Test
	public void inventoryBeforeStartIsNotExecuted() throws Exception {
		get("stop");
		// Polls until started is false; every inventory-type operation is then refused.
		poll("started", "<value>false</value>");
		for (String op : new String[] { "inventory", "rawInventory", "location", "jsonMinLocation" }) {
			has(get(op), "<code>OPERATION_NOT_EXECUTED</code>", "Start device[sim1] before any inventory operation");
		}
	}

	@Test
	public void parametersAreLookedUpByName() throws Exception {
		// Parameter names are matched whatever their case.
		has(get("parameter/hold_time"), "<integer><value>5000</value></integer>");
		has(get("reader/parameter/gen2_session"), "<value>S0</value>");
		has(get("parameter/NOSUCH"), "<code>INTERNAL_ERROR</code>", "Unknown parameter");
	}

	@Test
	public void series50And100RefuseReaderParametersWhileRFIsOnAndNoMACNoConf() throws Exception {
		// Series 50 and 100 devices refuse a reader parameter while started and accept it once
		// stopped, while 25.1 accepts it either way; none of these devices has a MAC, so confSave
		// fails.
		for (String code : new String[] { "50.1", "100.1", "25.1" }) {
			DefaultDevice d = new DefaultDevice("s" + code, new DeviceSpec(CodeUtil.parseCode(code)),
					new NetworkDevice(NetworkDevice.Type.READER, NetworkDevice.Version.V2, code, new DummyNetworkInterface()), new ThingMagicOEM("127.0.0.50"), null);
			d.start();
			DeviceControllerRESTAdaptor a = new DeviceControllerRESTAdaptor();
			RESTResponseMessage m = a.handleUpdate(Set.of(d), "reader/parameter/RF_READ_POWER", List.of(new RESTRequestMessage("", null, "2000")), new HashMap<>());
			has(XMapUtil.toXML(null, m), code.equals("25.1") ? "<value>2000</value>" : "Device[s" + code + "] has active RF operations");
			d.stop();
			assertEquals("OK", a.handleUpdate(Set.of(d), "reader/parameter/RF_READ_POWER", List.of(new RESTRequestMessage("", null, "2000")), new HashMap<>()).getStatus());
			has(String.valueOf(a.handleRead(Set.of(d), "confSave", null, new HashMap<>()).toXMap()), "does not have a MAC address defined");
		}
	}
}
