package com.welmevio.spec.message;

import com.welmevio.spec.model.Inventory;

/**
 * A message that carries an inventory.
 */
public interface InventoryMessage
{
	void setInventory(Inventory inventory);
}
