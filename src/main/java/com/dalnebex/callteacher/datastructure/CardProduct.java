/*
 * Describes one purchasable product: an id, a name such as "一年", a description, and three doubles
 * for the pay price, the retail price and the coins it grants. It has only getters and setters,
 * with no checks on the values.
 */
package com.dalnebex.callteacher.datastructure;

/**
 * 产品的属性
 */
public class CardProduct {
	// 产品标识
	private String id;
	// 支付价格
	private double payPrice;
	// 名称,如"一年","半年"
	private String name;
	// 描述
	private String description;
	// 零售价
	private double salePrice;
	// 星币数
	private double zingCurrency;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The pay price and the retail price are separate fields, so a discount shows as payPrice
	 * below salePrice; nothing here enforces that order.
	 */
	public double getPayPrice() {
		return payPrice;
	}

	public void setPayPrice(double payPrice) {
		this.payPrice = payPrice;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * 获取星币数
	 */
	public double getZingCurrency() {
		// Coins are held as a double, so fractional amounts survive parsing.
		return zingCurrency;
	}

	/**
	 * 设置星币数
	 */
	public void setZingCurrency(double zingCurrency) {
		this.zingCurrency = zingCurrency;
	}

	/**
	 * 获取零售价
	 */
	public double getSalePrice() {
		return salePrice;
	}

	/**
	 * 设置零售价
	 */
	public void setSalePrice(double salePrice) {
		this.salePrice = salePrice;
	}
}
