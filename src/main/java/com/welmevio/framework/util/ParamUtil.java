package com.welmevio.framework.util;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.util.EnumUtil;
import net.ihg.util.HexStringX;
import net.ihg.util.ObjectHelper;

/**
 * Parameters by name, and the values of all the parameters of a holder (a device, a reader or an
 * MCU: an object with getParameter(Param)).
 */
public class ParamUtil
{
	/**
	 * Every parameter of the enum class with its value on the holder, as text, by name.
	 */
	public static Map<String, Object> toNiceXML(Class<? extends Param> c, Object holder) throws ParamException
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		try
		{
			Method m = holder.getClass().getMethod("getParameter", Param.class);
			
			for (Param p : c.getEnumConstants()) map.put(p.toString(), toText(m.invoke(holder, p)));
		}
		catch (InvocationTargetException e)
		{
			throw new ParamException("Unable to read the parameters of " + ObjectHelper.printClass(holder) + ": " + e.getCause().getMessage(), e.getCause());
		}
		catch (Exception e)
		{
			throw new ParamException("Unable to read the parameters of " + ObjectHelper.printClass(holder), e);
		}
		return map;
	}
	
	public static Param getParamForId(Class c, String id)
	{
		return getParamForId(new Class[] { c }, id);
	}
	
	/**
	 * The first parameter of the enum classes whose name is the ID (ignoring case), or null.
	 */
	public static Param getParamForId(Class[] classes, String id)
	{
		for (Class c : classes)
		{
			Object p = EnumUtil.getEnumForString(c, id);
			if (p != null) return (Param) p;
		}
		return null;
	}
	
	/**
	 * A value from a request made to fit the current value: a map of one entry stands for its
	 * value, and text becomes a number when the current value is one.
	 */
	public static Object toValue(Object value, Object current)
	{
		while (value instanceof Map && ((Map) value).size() == 1) value = ((Map) value).values().iterator().next();
		
		if (value instanceof String && current instanceof Integer) return Integer.valueOf(((String) value).trim());
		if (value instanceof String && current instanceof Double) return Double.valueOf(((String) value).trim());
		return value;
	}
	
	private static String toText(Object o)
	{
		if (o == null) return "";
		if (o instanceof byte[]) return HexStringX.printHex((byte[]) o);
		return ObjectHelper.toString(o);
	}
}
