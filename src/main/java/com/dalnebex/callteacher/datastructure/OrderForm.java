/*
 * Holds one order's number, product name, type, pay method and price as plain data;
 * AliPay.clientPay passes it on to AliClient.pay together with the sign.
 */
package com.dalnebex.callteacher.datastructure;

/**
 * An order built by the shop for a card product: orderId is the order number.
 */
public class OrderForm {
	private String orderId;
	private String productName;
	private String orderType;
	/**
	 * Stored as text; this class does not check it.
	 */
	private String payMethod;
	/**
	 * A double, unlike the int prices of Package and Product.
	 */
	private double orderPrice;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public String getPayMethod() {
		return payMethod;
	}

	public void setPayMethod(String payMethod) {
		this.payMethod = payMethod;
	}

	public double getOrderPrice() {
		return orderPrice;
	}

	public void setOrderPrice(double orderPrice) {
		this.orderPrice = orderPrice;
	}
}
