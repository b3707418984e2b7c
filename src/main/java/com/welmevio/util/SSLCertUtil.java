/*
 * Parses a PEM certificate and stores it as a certificate entry in the keystore named by the REST
 * service's HTTPS settings. It loads the existing keystore file or starts an empty store, then
 * writes the whole store back.
 */
package com.welmevio.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.FileUtil;
import net.ihg.util.log.ClassLog;

public class SSLCertUtil {

	private static final ClassLog log = ClassLog.getClassLog("[SSL]");

	/**
	 * Adds a PEM certificate to the HTTPS keystore of the REST service (its settings
	 * "httpsKeyStore" and "httpsKeyStorePassword"); the keystore file is made if missing.
	 */
	public static void importCertificate(String pem) throws Exception {
		ConfigurationHelper ch = new ConfigurationHelper("service.HttpRest.");
		File file = new File(ch.getString("httpsKeyStore", "lib/AdvanNetKeystore"));
		// The same password opens the existing store and protects the rewritten one.
		char[] password = ch.getString("httpsKeyStorePassword", "KEYSTORE_PASSWORD_PLACEHOLDER").toCharArray();

		// Input that is not a certificate makes generateCertificate throw before the keystore file
		// is touched.
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));

		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				ks.load(in, password);
			}
		} else {
			// A null stream gives an empty keystore; the parent directory is made so that the
			// store can be written there.
			ks.load(null, password);
			if (file.getParentFile() != null) FileUtil.makeSureDirectoryExists(file.getParentFile());
		}
		// The alias comes from the serial number in hex, e.g. serial 255 gives "imported-ff"; a
		// later certificate with the same serial replaces a certificate entry under this alias.
		String alias = "imported-" + cert.getSerialNumber().toString(16);
		ks.setCertificateEntry(alias, cert);
		// The file is rewritten in full, from the loaded entries plus the new one.
		try (OutputStream out = new FileOutputStream(file)) {
			ks.store(out, password);
		}
		log.info("Certificate " + cert.getSubjectX500Principal() + " imported as [" + alias + "] into " + file);
	}
}
