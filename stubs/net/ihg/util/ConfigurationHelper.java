// Stand-in for the net.ihg utility library (not served by any registry): prefixed access to the global settings.
package net.ihg.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * All helpers share one global settings table: advannet.properties from the classpath, then the
 * file named by the system property com.welmevio.conf read over it (loaded once, lazily), plus
 * load(). A system property with the same full key overrides a setting.
 */
public class ConfigurationHelper {
	private static Properties settings;
	private static ConfigurationHelper global;

	private final String prefix;

	public ConfigurationHelper(String prefix) {
		this.prefix = prefix == null ? "" : prefix;
	}

	public static synchronized ConfigurationHelper getGlobal() {
		if (global == null) global = new ConfigurationHelper("");
		return global;
	}

	private static synchronized Properties settings() {
		if (settings == null) {
			settings = new Properties();
			URL url = ConfigurationHelper.class.getClassLoader().getResource("advannet.properties");
			if (url == null) url = ClassLoader.getSystemResource("advannet.properties");
			if (url != null) {
				try (InputStream in = url.openStream()) {
					settings.load(in);
				} catch (IOException e) {
					System.err.println("Cannot read " + url + ": " + e);
				}
			}
			String conf = System.getProperty("com.welmevio.conf");
			if (conf != null && !conf.trim().isEmpty()) read(conf.trim());
		}
		return settings;
	}

	private static void read(String file) {
		try (InputStream in = new FileInputStream(file)) {
			settings.load(in);
		} catch (IOException e) {
			System.err.println("Cannot read settings file " + file + ": " + e);
		}
	}

	/** Reads a properties file over the global settings. */
	public static synchronized void load(String file) {
		settings();
		read(file);
	}

	/** The trimmed value of a full key: a system property, else the settings; null if unset. */
	private static String raw(String fullKey) {
		String v = System.getProperty(fullKey);
		if (v == null) v = settings().getProperty(fullKey);
		return v == null ? null : v.trim();
	}

	public String getPrefix() {
		return prefix;
	}

	public ConfigurationHelper getSubHelper(String key) {
		return new ConfigurationHelper(prefix + key + ".");
	}

	public String getString(String key) {
		return raw(prefix + key);
	}

	public String getString(String key, String def) {
		String v = getString(key);
		return v == null ? def : v;
	}

	public int getInt(String key, int def) {
		return ObjectHelper.figureOutInteger(getString(key), def);
	}

	public boolean getBoolean(String key, boolean def) {
		return ObjectHelper.figureOutBoolean(getString(key), def);
	}

	/** The local key under the prefix, else the global key (settings or system property), else def. */
	public String getStringX(String localKey, String globalKey, String def) {
		String v = getString(localKey);
		if (v == null) v = raw(globalKey);
		return v == null ? def : v;
	}

	public boolean getBooleanX(String localKey, String globalKey, boolean def) {
		return ObjectHelper.figureOutBoolean(getStringX(localKey, globalKey, null), def);
	}

	/**
	 * The object whose class name (or alias) is the value of the key, made by ClassFactoryManager;
	 * an InitializableBase is initialized with getSubHelper(key). null if unset or not creatable.
	 */
	public Object getObject(String key) {
		String name = getString(key);
		if (ObjectHelper.isVoid(name)) return null;
		Object o = ClassFactoryManager.getGlobal().getInstance(name);
		if (o instanceof InitializableBase) ((InitializableBase) o).init(getSubHelper(key));
		return o;
	}
}
