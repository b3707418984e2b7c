/*
 * Exercises the /system actions on the main REST port through get and put, which prefix /system/.
 * It covers the processor and controller objects, services and runtime objects, file download and
 * removal through alias ids, metrics, OS commands, the SCloud queue, login and adding devices by
 * address. PROC and SCLOUD are XML templates that name a class and fill one field. Tests that
 * change shared state (minRssi, the SCloud url, alias-file and scloud system properties, the
 * device map) restore it in finally blocks.
 */
package com.welmevio.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.welmevio.AgentTestSupport;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.stubs.cloud.CloudEndpointService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

/**
 * /system over HTTP.
 */
public class SystemServiceTest extends AgentTestSupport {

	/**
	 * %d fills minRssi.
	 */
	private static final String PROC = "<processor><class>com.welmevio.spec.model.InventoryProcessor</class><minRssi>%d</minRssi></processor>";

	/**
	 * %s fills the SCloud url.
	 */
	private static final String SCLOUD = "<scloud><class>com.welmevio.spec.advancloud.SCloudInstance</class><url>%s</url></scloud>";

	private static String get(String path) throws Exception {
		return rest("GET", "/system/" + path, null).body;
	}

	private static String put(String path, String body) throws Exception {
		return rest("PUT", "/system/" + path, body).body;
	}

	@Test
	public void firmwareAnswersOK() throws Exception {
		has(get("firmware"), "<result>OK</result>");
	}

	@Test
	public void processorAndController() throws Exception {
		has(get("processor"), "<processor><class>com.welmevio.spec.model.InventoryProcessor</class><minRssi>-100</minRssi>");
		has(get("controller"), "<controller><class>com.welmevio.spec.device.DeviceController</class><processor>");
		has(get("processor/byId/processor"), "<result><class>com.welmevio.spec.model.InventoryProcessor</class><minRssi>-100</minRssi></result>");
		try {
			// Raises minRssi to -60; the started device's inventory then holds tags 01 and 02 but
			// not tag 04.
			has(put("processor/byId/processor", String.format(PROC, -60)), "<minRssi>-60</minRssi>");
			has(rest("GET", "/devices/sim1/start", null).body, "<result>OK</result>");
			String inv = rest("GET", "/devices/sim1/inventory", null).body;
			has(inv, "E20000000000000000000001", "E20000000000000000000002");
			assertFalse(inv, inv.contains("E20000000000000000000004"));
		} finally {
			// Stops sim1 and puts the controller back with minRssi -100, so later tests see the
			// default processor.
			rest("GET", "/devices/sim1/stop", null);
			has(put("controller", "<controller><class>com.welmevio.spec.device.DeviceController</class>" + String.format(PROC, -100) + "</controller>"),
					"<controller><class>com.welmevio.spec.device.DeviceController</class><processor><class>com.welmevio.spec.model.InventoryProcessor</class><minRssi>-100</minRssi>");
		}
		has(get("processor/byId/nope"), "<code>NO_RUNTIME_OBJECT_FOUND</code>");
		has(put("processor/byId/nope", String.format(PROC, 0)), "<code>NO_RUNTIME_OBJECT_FOUND</code>");
		// SCloud exists as an id but is not a processor, so the answer is INTERNAL_ERROR rather
		// than NO_RUNTIME_OBJECT_FOUND.
		has(get("processor/byId/SCloud"), "<code>INTERNAL_ERROR</code>", "not of the expected class type");
	}

	@Test
	public void servicesAndRuntimeObjects() throws Exception {
		has(get("services/ids"), "<item>Scheduler</item>", "<item>SCloud</item>", "<item>HttpRest</item>");
		has(get("services/byId/SCloud"), "<scloud><class>com.welmevio.spec.advancloud.SCloudInstance</class><url>http://127.0.0.1:");
		has(get("runtime/ids"), "<item>SCloud</item>", "<item>processor</item>");
		has(get("runtime/byId/processor"), "<processor><class>");
		has(get("runtime/byClass/com.welmevio.spec.advancloud.SCloudInstance"), "<scloud><class>");
		has(get("runtime/newByClass/com.welmevio.spec.model.InventoryProcessor"), "<processor><class>");
		has(put("runtime/byClass/com.welmevio.spec.model.InventoryProcessor", String.format(PROC, -100)), "<minRssi>-100</minRssi>");

		// Scheduler is a known service id but of a class services/byId refuses; an extra path
		// segment after an id also answers INTERNAL_ERROR.
		has(get("services/byId/Scheduler"), "<code>INTERNAL_ERROR</code>", "Service identified by [Scheduler] is not of the expected class type.");
		has(get("services/byId/SCloud/url"), "<code>INTERNAL_ERROR</code>");
		has(put("services/byId/Nope", "<x/>"), "<code>NO_RUNTIME_OBJECT_FOUND</code>");
		has(get("runtime/byId/nope"), "<code>NO_RUNTIME_OBJECT_FOUND</code>");
		has(get("runtime/byClass/java.lang.Thread"), "<code>NO_RUNTIME_OBJECT_FOUND</code>");
		// newByClass refuses a class it cannot build (String) and one that is not of the expected
		// type.
		has(get("runtime/newByClass/java.lang.String"), "<code>INTERNAL_ERROR</code>");
		has(get("runtime/newByClass/com.welmevio.agent.impl.service.HttpRestService"), "<code>INTERNAL_ERROR</code>", "is not of the expected class type.");
	}

	@Test
	public void paramByIdSetsTheSystemParam() throws Exception {
		// Sets the CONFIGURED system parameter, read back as true through /conf/param; an unknown
		// name also answers OK.
		has(get("param/byId/CONFIGURED"), "<result>OK</result>");
		has(rest("GET", "/conf/param/CONFIGURED", null).body, "<result>true</result>");
		has(get("param/byId/NOPE"), "<result>OK</result>");
	}

	@Test
	public void retrieveFileSendsFoldersAndListsZipped() throws Exception {
		Response r = rest("GET", "/system/fs/retrieveFile/AdvanNetLogDir", null);
		// A folder id is sent as a zip attachment named after the id.
		assertEquals("attachment; filename=\"advannet_AdvanNetLogDir.zip\"", r.conn.getHeaderField("Content-Disposition"));
		assertEquals("application/force-download", r.conn.getContentType());
		// entries downloads the zip again from the same URL; swapping the id fetches the settings
		// folder.
		has(entries(r.conn.getURL().toString()).toString(), "logs/advannet.log");
		has(entries(r.conn.getURL().toString().replace("AdvanNetLogDir", "AdvanNetSettings")).toString(), "advannet.properties");

		File big = File.createTempFile("big", ".log");
		big.deleteOnExit();
		try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
			// A sparse 51 MiB file: 51 * 1024 = 52224 Kb, the size the error message reports.
			f.setLength(51L * 1024 * 1024);
		}
		// Alias-file ids are read from com.welmevio.rest.aliasfile.<id> properties; Missing points
		// at a path that does not exist.
		System.setProperty("com.welmevio.rest.aliasfile.Big", big.getPath());
		System.setProperty("com.welmevio.rest.aliasfile.Missing", big.getPath() + ".none");
		try {
			has(get("fs/retrieveFile/Big"), "ADVANNET_CANNOT_RETRIEVE_FILE: file is too big: 52224 Kb.");
			has(get("fs/retrieveFile/Missing"), "<message>ADVANNET_CANNOT_RETRIEVE_FILE</message>");
		} finally {
			System.clearProperty("com.welmevio.rest.aliasfile.Big");
			System.clearProperty("com.welmevio.rest.aliasfile.Missing");
		}
		// An id with no alias answers ADVANNET_UNKNOWN_FILE_ID followed by the id.
		has(get("fs/retrieveFile/Nope"), "ADVANNET_UNKNOWN_FILE_ID Nope");
	}

	private static List<String> entries(String url) throws Exception {
		// Opens a fresh connection and reads the whole zip into memory before parsing it.
		byte[] zip = new java.net.URL(url).openStream().readAllBytes();
		List<String> l = new ArrayList<String>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// getNextEntry returns null after the last entry, which ends the loop.
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				l.add(e.getName());
			}
		}
		return l;
	}

	@Test
	public void removeFileOfACSVNameEmptiesTheCSVFolder() throws Exception {
		File dir = Files.createTempDirectory("csv").toFile();
		Files.write(new File(dir, "a.csv").toPath(), "x".getBytes(StandardCharsets.UTF_8));
		// Points the CSV alias at the temp folder holding one file, a.csv.
		System.setProperty("com.welmevio.rest.aliasfile.AdvanNetCSVSDir", dir.getPath());
		try {
			// A name that is not a CSV answers OK but leaves the file in place; the name CSV
			// empties the folder.
			has(get("fs/removeFile/a.txt"), "<result>OK</result>");
			assertEquals(1, dir.list().length);
			has(get("fs/removeFile/CSV"), "<result>OK</result>");
			assertEquals(0, dir.list().length);
		} finally {
			System.clearProperty("com.welmevio.rest.aliasfile.AdvanNetCSVSDir");
		}
	}

	@Test
	public void metricsCountTheRequests() throws Exception {
		has(get("runtime/metrics/ids"), "<item>/rest/jsonConf/servingTime</item>", "<item>/rest/requests</item>");
		String a = get("runtime/metrics/rest/requests");
		String b = get("runtime/metrics/rest/requests");
		has(a, "/rest/requests Counter {Count=");
		// Two reads differ because each read is itself counted as a request.
		assertFalse(b, a.equals(b));
		has(get("runtime/metrics/nope"), "<code>NO_RUNTIME_OBJECT_FOUND</code>");
	}

	@Test
	public void osCommandsRunTheirScripts() throws Exception {
		// echo answers the PUT body followed by a newline.
		has(put("os/exec/echo", "hello world"), "<result>hello world\n</result>");
		has(get("os/exec/date"), "<action>os/exec/date</action>", "UTC");
		has(get("os/FactoryReset"), "appliance stand-in: factory-reset requested with []");
		has(get("os/DataReset"), "appliance stand-in: data-reset requested with []");
		has(get("runtime/reboot"), "<result>OK</result>");

		// An unknown command gets a different message on GET than on PUT.
		has(get("os/exec/nope"), "<code>INTERNAL_ERROR</code>", "Command cannot be executed: nope");
		has(put("os/exec/nope", "x"), "Command[nope] cannot be executed: Unknown OS command ID: nope");
	}

	@Test
	public void scloudPingsAndFlushes() throws Exception {
		String cloud = System.getProperty("com.welmevio.cloud.url");
		has(get("scloud/ping"), "<result>OK</result>");
		// Baseline for the count of posts the cloud endpoint has received.
		int posted = CloudEndpointService.posted().size();
		try {
			// A free port has nothing listening, so after this change one item is queued and ping
			// fails.
			has(put("services/byId/SCloud", String.format(SCLOUD, "http://127.0.0.1:" + freePort())), "<queued>1</queued>");
			has(get("scloud/ping"), "<code>INTERNAL_ERROR</code>", "SCloud ping failed.");
		} finally {
			// Restoring the url queues a second item.
			has(put("services/byId/SCloud", String.format(SCLOUD, cloud)), "<queued>2</queued>");
		}
		// shutdownProcessing sends both queued items: the endpoint gets two more posts, the last
		// carrying the restored url, and the queue drops to 0.
		has(get("scloud/shutdownProcessing"), "<result>OK</result>");
		List<String> l = CloudEndpointService.posted();
		assertEquals(posted + 2, l.size());
		has(l.get(l.size() - 1), "POST /scloud ", "<url>" + cloud + "</url>");
		has(get("services/byId/SCloud"), "<queued>0</queued>");

		// An empty advancloud.scloud property makes both scloud actions answer that SCloud is not
		// found.
		System.setProperty("advancloud.scloud", "");
		try {
			has(get("scloud/ping"), "Scloud not found. Command cannot be executed: scloud/ping");
			has(get("scloud/shutdownProcessing"), "Scloud not found.");
		} finally {
			System.clearProperty("advancloud.scloud");
		}
	}

	@Test
	public void loginAnswersTheUser() throws Exception {
		has(put("login", "<user><username>admin</username><password>admin</password></user>"), "<result><user><username>admin</username></user></result>");
		has(put("login", "<user><username>admin</username><password>nope</password></user>"), "<code>INVALID_USER</code>");
	}

	@Test
	public void addByAddressMakesASimulatedDevice() throws Exception {
		try {
			// The form address_simulator_code creates a device whose id is the address; it is
			// removed through reflection in finally, so later tests see only sim1.
			has(get("devices/addByAddress/127.0.0.5_simulator_50.2"), "<device><id>127.0.0.5</id><address>127.0.0.5</address><code>50.2</code>");
		} finally {
			Field f = DeviceManager.class.getDeclaredField("devices");
			f.setAccessible(true);
			((Map) f.get(DeviceManager.getGlobal())).remove("127.0.0.5");
		}
		// sim1's own address returns sim1; an address with no device answers
		// NO_RUNTIME_OBJECT_FOUND.
		has(get("devices/addByAddress/127.0.0.2_nocode"), "<device><id>sim1</id>");
		has(get("devices/addByAddress/127.0.0.9_25.1"), "<code>NO_RUNTIME_OBJECT_FOUND</code>", "Device cannot be found at address: 127.0.0.9");
	}

	@Test
	public void unknownActionAnswersUnknownOperation() throws Exception {
		has(get("nothing"), "<code>UNKNOWN_OPERATION</code>");
	}
}
