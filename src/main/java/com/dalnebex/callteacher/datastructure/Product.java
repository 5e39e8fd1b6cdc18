/*
 * Holds one product of a package as plain data, with its unit, unit price and counts of total,
 * used, locked and available quantity.
 */
package com.dalnebex.callteacher.datastructure;

/**
 * One product of a package: quantities are counted in the product's unit.
 */
public class Product {
	private String id;
	private String name;
	/**
	 * id, name, type, description, unitPrice, quantity and lockQ can be set but not read back
	 * through this class.
	 */
	private String type;
	private String description;
	private String unit;
	private int unitPrice;
	private int quantity;
	private int usedQ;
	private int lockQ;
	/**
	 * Stored as given, not computed from quantity, usedQ and lockQ, so nothing here keeps the four
	 * counts consistent.
	 */
	private int availableQ;

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setUnitPrice(int unitPrice) {
		this.unitPrice = unitPrice;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getUsedQ() {
		return usedQ;
	}

	public void setUsedQ(int usedQ) {
		this.usedQ = usedQ;
	}

	public void setLockQ(int lockQ) {
		this.lockQ = lockQ;
	}

	public int getAvailableQ() {
		return availableQ;
	}

	public void setAvailableQ(int availableQ) {
		this.availableQ = availableQ;
	}
}
