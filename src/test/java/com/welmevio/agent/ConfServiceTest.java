/*
 * Calls the /conf REST endpoints of the agent started by AgentTestSupport and checks the XML
 * answers and the files the agent writes. The tests share one running agent, its configuration and
 * the temp directory, so a test that changes settings ends with a reset.
 */
package com.welmevio.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welmevio.AgentTestSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import org.junit.Test;

public class ConfServiceTest extends AgentTestSupport {

	private static String get(String path) throws Exception {
		return rest("GET", "/conf/" + path, null).body;
	}

	private static String put(String path, String body) throws Exception {
		return rest("PUT", "/conf/" + path, body).body;
	}

	@Test
	public void systemsListsTheModesOfTheSettings() throws Exception {
		String all = get("systems");
		assertTrue(all, all.contains("<standard>") && all.contains("<longRange>"));
		// longRange lists code 50, which systemModeByCode below resolves from 50.2.
		assertTrue(get("systems/longRange").contains("<codes>50</codes>"));
	}

	@Test
	public void guiFlagsAndParameters() throws Exception {
		assertTrue(get("useLogin").contains("<result>true</result>"));
		assertTrue(get("useSearchIp").contains("<result>false</result>"));
		assertTrue(get("guiParam/refreshSeconds").contains("<result>5</result>"));
		assertTrue(get("param/inventoryTimeout").contains("<result>500</result>"));
		// An unknown name is not an error; its result element is just empty.
		assertTrue(get("guiParam/nope").contains("<result></result>"));
		assertTrue(get("param/nope").contains("<result></result>"));
	}

	@Test
	public void systemModeByCode() throws Exception {
		assertTrue(get("systemModeByCode/25.3").contains("<name>standard</name>"));
		assertTrue(get("systemModeByCode/50.2").contains("<name>longRange</name>"));
	}

	@Test
	public void definitionByClass() throws Exception {
		String def = get("definitionByClass/com.welmevio.spec.conf.SystemMode");
		assertTrue(def, def.contains("<class>com.welmevio.spec.conf.SystemMode</class>") && def.contains("<name>codes</name>"));
		// A class that cannot be found and a class that is found but is not Specifiable give
		// different error codes.
		assertTrue(get("definitionByClass/no.such.Thing").contains("<code>NO_OBJECT_FOUND</code>"));
		assertTrue(get("definitionByClass/java.lang.Object").contains("<code>NO_SPECIFIABLE_OBJECT</code>"));
	}

	@Test
	public void saveStoresTheConfiguration() throws Exception {
		assertTrue(get("save").contains("<result>OK</result>"));
		// The support class pointed conf.dir at tmpDir/conf, so the saved file is read straight
		// from there.
		String stored = new String(Files.readAllBytes(new File(tmpDir, "conf/system.xml").toPath()), "UTF-8");
		assertTrue(stored, stored.contains("<systemConfig>") && stored.contains("<inventoryTimeout>500</inventoryTimeout>"));
	}

	@Test
	public void exportsAreAttachments() throws Exception {
		Response r = rest("GET", "/conf/export", null);
		assertEquals("application/force-download", r.conn.getContentType());
		String disposition = r.conn.getHeaderField("Content-Disposition");
		// The filename holds the version 3.0.0 and eight digits before .xml.
		assertTrue(disposition, disposition.matches("attachment; filename=\"AdvanNet3\\.0\\.0-\\d{8}\\.xml\""));
		assertTrue(r.body, r.body.contains("<response>") && r.body.contains("<systemConfig>"));
		r = rest("GET", "/conf/rawExport", null);
		assertEquals("application/force-download", r.conn.getContentType());
		// Unlike export, rawExport is the bare systemConfig document with no response wrapper,
		// starting right after the XML declaration.
		assertTrue(r.body, r.body.contains("?>\n<systemConfig><class>com.welmevio.spec.conf.SystemConfig</class><version>3.0.0_1</version>"));
	}

	@Test
	public void importShowsInTheNextExportAndResetUndoesIt() throws Exception {
		// The exported language is changed from en to de; once reimported, it must show up in the
		// next export.
		String raw = get("rawExport").replace("<language>en</language>", "<language>de</language>");
		assertTrue(put("import", raw).contains("<result>OK</result>"));
		assertTrue(get("rawExport").contains("<language>de</language>"));
		// importForce takes a file of another version, which plain import rejects in errors().
		String other = raw.replace("<version>3.0.0_1</version>", "<version>2.9.0</version>").replace(">de<", ">fr<");
		assertTrue(put("importForce", other).contains("<result>OK</result>"));
		assertTrue(get("param/language").contains("<result>fr</result>"));

		get("save");
		assertTrue(get("reset").contains("<result>OK</result>"));
		assertFalse(new File(tmpDir, "conf/system.xml").exists());
		assertTrue(get("param/language").contains("<result>en</result>"));
	}

	@Test
	public void importCertificateAddsItToTheKeystore() throws Exception {
		// keytool from the running JDK makes an RSA key pair and exports its certificate as PEM
		// text.
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		File gen = new File(tmpDir, "gen.p12"), pem = new File(tmpDir, "cert.pem");
		run(keytool, "-genkeypair", "-alias", "t", "-keyalg", "RSA", "-dname", "CN=conftest", "-keystore", gen.getPath(), "-storepass", "changeit");
		run(keytool, "-exportcert", "-rfc", "-alias", "t", "-keystore", gen.getPath(), "-storepass", "changeit", "-file", pem.getPath());

		assertTrue(put("importCertificate", new String(Files.readAllBytes(pem.toPath()), "US-ASCII")).contains("<result>OK</result>"));
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		// The support class put the HTTPS keystore under tmpDir; the service's default password
		// opens it.
		try (InputStream in = new FileInputStream(new File(tmpDir, "AdvanNetKeystore"))) {
			ks.load(in, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
		}
		assertEquals(1, ks.size());
	}

	private static void run(String... cmd) throws Exception {
		// Output goes into one stream, and the command must exit with 0.
		assertEquals(0, new ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor());
	}

	@Test
	public void errors() throws Exception {
		// A malformed code is INVALID_REQUEST and is echoed in the message, while a well-formed
		// code with no matching mode gives NO_CONF_OBJECT_FOUND.
		String bad = get("systemModeByCode/25x");
		assertTrue(bad, bad.contains("<code>INVALID_REQUEST</code>") && bad.contains("Invalid Welmevio Code 25x"));
		assertTrue(get("systemModeByCode/100.2").contains("<code>NO_CONF_OBJECT_FOUND</code>"));

		String other = get("rawExport").replace("<version>3.0.0_1</version>", "<version>2.9.0</version>");
		String mismatch = put("import", other);
		// Plain import compares the file's version with the running one and names both in the
		// error.
		assertTrue(mismatch, mismatch.contains("version of the imported file (2.9.0) does not match the current version of this AdvanNet instance: 3.0.0_1"));
		// XML that is not a configuration, and text that is not XML, are both INVALID_REQUEST, the
		// latter even for importForce.
		assertTrue(put("import", "<foo><bar>1</bar></foo>").contains("<code>INVALID_REQUEST</code>"));
		assertTrue(put("importForce", "no configuration").contains("<code>INVALID_REQUEST</code>"));

		String cert = put("importCertificate", "no certificate");
		// A body that is not PEM fails inside the certificate import and comes back as
		// INTERNAL_ERROR.
		assertTrue(cert, cert.contains("<code>INTERNAL_ERROR</code>") && cert.contains("Unable to import certificate"));
	}
}
