package com.welmevio.spec.message;

import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.TagData;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The inventory of one device: its ID and its tags as the items. The message type "inventory"
 * (setting "message.type.inventory").
 */
public class RESTSimpleInventoryResponseMessage extends RESTAdvanNetSupport implements InventoryMessage, DeviceMessage
{
	private String deviceId;
	
	public RESTSimpleInventoryResponseMessage()
	{
		super("items");
	}
	
	public RESTSimpleInventoryResponseMessage(String op, Inventory inventory, String advanNetId)
	{
		this();
		setOp(op);
		setInventory(inventory);
		setAdvanNetId(advanNetId);
	}
	
	/**
	 * Adds the tags of the inventory as items; the device is the inventory's.
	 */
	public void setInventory(Inventory inventory)
	{
		setDeviceId(inventory.getDeviceId());
		for (TagData t : inventory.getItems().values()) addItem(t);
	}
	
	public void setDeviceId(String id)
	{
		this.deviceId = id;
	}
	
	@Override
	public Map<String, Object> toXMap()
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("deviceId", deviceId == null ? "" : deviceId);
		map.putAll(super.toXMap());
		return map;
	}
}
