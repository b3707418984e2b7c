// Stand-in for the net.ihg utility library (not served by any registry): creates messages by type name.
package net.ihg.framework.message;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;

public class MessageManager {
	private static final MessageFactory factory = new MessageFactory();

	public static MessageFactory getMessageFactory() {
		return factory;
	}

	public static class MessageFactory {
		/** A new object of the class (or alias) set as message.type.<type>. */
		public Object newInstance(String type) throws MessageException {
			String cls = ConfigurationHelper.getGlobal().getString("message.type." + type);
			if (cls == null || cls.isEmpty()) throw new MessageException("Unknown message type: " + type);
			Object o = ClassFactoryManager.getGlobal().getInstance(cls);
			if (o == null) throw new MessageException("Cannot create message of type " + type + " (" + cls + ")");
			return o;
		}
	}
}
