// Stand-in for the net.ihg utility library (not served by any registry): logger factory.
package net.ihg.util.log;

public class ClassLogFactory {
	public static ClassLog getLog(String name) {
		return ClassLog.getClassLog(name);
	}
}
