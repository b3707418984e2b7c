package com.welmevio.framework.impl.rest;

import com.welmevio.framework.spec.rest.msg.RESTErrorMessage;
import com.welmevio.framework.spec.rest.msg.RESTOKResponseMessage;
import com.welmevio.framework.spec.rest.msg.RESTResponseMessage;
import com.welmevio.framework.spec.rest.msg.RESTSimpleResponseMessage;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.EnumUtil;
import net.ihg.util.MapUtil;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMLMarshallable;

/**
 * The generic object adaptor: reads, sets, creates and deletes by a path of property names
 * ("antennas/0/name") on its target. A collection of one stands for its element.
 */
public class ObjectRESTAdaptor extends RESTAdaptorSupport {

	private static final ClassLog log = ClassLog.getClassLog("[REST_OBJECT]");

	/**
	 * Reads the property at the path. Params given as a list are the arguments of the path's first
	 * part, e.g. getActuatorConf(device, mode) for "actuatorConf".
	 */
	public RESTResponseMessage handleRead(Object target, String op, Object params, Map<String, Object> ctx) {
		try {
			Object t = single(target);
			String path = toPath(op);
			if (params instanceof List && !((List) params).isEmpty()) {
				t = call(t, StringUtil.getFirstPart(path, "."), ((List) params).toArray());
				path = path.contains(".") ? StringUtil.truncateFirstPart(path, ".") : "";
			}
			return new RESTSimpleResponseMessage(op, "2.3.0", ObjectHelper.invokeCall(t, path));
		} catch (Exception e) {
			return error(op, e);
		}
	}

	/**
	 * Calls the public method named as the property (or its getter) that takes the arguments.
	 */
	private static Object call(Object obj, String name, Object[] args) throws Exception {
		String getter = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method m : obj.getClass().getMethods()) {
			if ((m.getName().equals(name) || m.getName().equals(getter)) && m.getParameterTypes().length == args.length) {
				return m.invoke(obj, args);
			}
		}
		throw new IllegalArgumentException("No property[" + name + "] with " + args.length + " arguments on " + obj.getClass().getSimpleName());
	}

	/**
	 * Sets the property at the path: an XMap on an XMLMarshallable property is read into it, a
	 * value into a map entry or through the property's setter.
	 */
	public RESTResponseMessage handleUpdate(Object target, String op, Object params, Map<String, Object> ctx) {
		try {
			String path = toPath(op);
			Object parent = ObjectHelper.invokeCall(single(target), parentPath(path));
			String name = StringUtil.getLastPart(path, ".");
			Object current = ObjectHelper.invokeCall(parent, name);
			if (params instanceof Map && MapUtil.isTheOnlyKey((Map) params, name)) {
				params = ((Map) params).get(name);
			}
			if (current instanceof XMLMarshallable && params instanceof Map) {
				((XMLMarshallable) current).fromXMap((Map<String, Object>) params);
			} else if (parent instanceof Map) {
				((Map) parent).put(name, params);
			} else {
				setProperty(parent, name, params);
			}
			return new RESTOKResponseMessage(op);
		} catch (Exception e) {
			return error(op, e);
		}
	}

	/**
	 * Adds to the collection at the path an object made from the XMap's "class", or the value.
	 */
	public RESTResponseMessage handleCreate(Object target, String op, Object params, Map<String, Object> ctx) {
		try {
			Collection col = (Collection) ObjectHelper.invokeCall(single(target), toPath(op));
			if (params instanceof Map && ((Map) params).size() == 1 && ((Map) params).values().iterator().next() instanceof Map) {
				params = ((Map) params).values().iterator().next();
			}
			col.add(params instanceof Map ? ClassFactoryManager.getGlobal().getInstance((Map) params) : params);
			return new RESTOKResponseMessage(op);
		} catch (Exception e) {
			return error(op, e);
		}
	}

	/**
	 * Removes the map entry or list element that the path's last part names.
	 */
	public RESTResponseMessage handleDelete(Object target, String op, Map<String, Object> ctx) {
		try {
			String path = toPath(op);
			Object parent = ObjectHelper.invokeCall(single(target), parentPath(path));
			String name = StringUtil.getLastPart(path, ".");
			if (parent instanceof Map) {
				((Map) parent).remove(name);
			} else {
				((List) parent).remove(Integer.parseInt(name));
			}
			return new RESTOKResponseMessage(op);
		} catch (Exception e) {
			return error(op, e);
		}
	}

	private static String parentPath(String path) {
		int i = path.lastIndexOf('.');
		return i < 0 ? "" : path.substring(0, i);
	}

	private static Object single(Object target) {
		if (target instanceof Collection && ((Collection) target).size() == 1) {
			return ((Collection) target).iterator().next();
		}
		return target;
	}

	private static String toPath(String op) {
		return op == null ? "" : StringUtil.replaceChar(op, '/', '.');
	}

	/**
	 * Calls the one-argument setter of the property, turning a text value into the setter's type.
	 */
	private static void setProperty(Object obj, String name, Object value) throws Exception {
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method m : obj.getClass().getMethods()) {
			if (m.getName().equals(setter) && m.getParameterTypes().length == 1) {
				m.invoke(obj, convert(m.getParameterTypes()[0], value));
				return;
			}
		}
		throw new IllegalArgumentException("No property[" + name + "] to set on " + obj.getClass().getSimpleName());
	}

	private static Object convert(Class type, Object value) {
		if (!(value instanceof String) || type == String.class || type == Object.class) {
			return value;
		}
		String s = ((String) value).trim();
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(s);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(s);
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(s);
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(s);
		} else if (type.isEnum()) {
			Object e = EnumUtil.getEnumForString(type, s);
			if (e == null) {
				throw new IllegalArgumentException("Unknown " + type.getSimpleName() + ": " + s);
			}
			return e;
		}
		return value;
	}

	private static RESTResponseMessage error(String op, Exception e) {
		log.warn("Unable to execute[" + op + "]: " + e.getMessage());
		return new RESTErrorMessage(op, RESTErrorMessage.Error.INVALID_TARGET, "Unable to execute[" + op + "]: " + e.getMessage());
	}
}
