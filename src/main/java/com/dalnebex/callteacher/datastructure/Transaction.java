/*
 * One spending record: the product's id, description and type, the payment method, the time, the
 * quantity taken from a package, the discount points and an extra description. Numbers are ints
 * and everything else is a string, including the time, which is stored without parsing.
 */
package com.dalnebex.callteacher.datastructure;

/**
 * 消费记录的信息
 */
public class Transaction {
	// 服务套餐的商品数量
	private int costQuantityInPackage;
	// 优惠点数
	private int costCardPoint;
	// 附加描述
	private String desc2;
	// 支付方式
	private String costMethods;
	// 商品标识
	private String productId;
	// 商品描述
	private String productDesc;
	// 商品类型
	private String productType;
	// 消费时间
	private String txTime;

	/**
	 * 获取商品标识
	 */
	public String getProductId() {
		return productId;
	}

	/**
	 * 设置商品标识
	 */
	public void setProductId(String productId) {
		this.productId = productId;
	}

	/**
	 * 获取商品描述信息
	 */
	public String getProductDesc() {
		return productDesc;
	}

	/**
	 * 设置商品描述信息
	 */
	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}

	/**
	 * 获取商品类型
	 */
	public String getProductType() {
		return productType;
	}

	/**
	 * 设置商品类型
	 */
	public void setProductType(String productType) {
		this.productType = productType;
	}

	/**
	 * 获取消费时间
	 */
	public String getTxTime() {
		return txTime;
	}

	/**
	 * 设置消费时间
	 */
	public void setTxTime(String txTime) {
		this.txTime = txTime;
	}

	/**
	 * 获取支付方式
	 */
	public String getCostMethods() {
		return costMethods;
	}

	/**
	 * 设置支付方式
	 */
	public void setCostMethods(String costMethods) {
		// costMethods is free text; no list of allowed payment methods is checked here.
		this.costMethods = costMethods;
	}

	/**
	 * 获取服务套餐的商品数量
	 */
	public int getCostQuantityInPackage() {
		// This is a count of items drawn from a service package, not a price.
		return costQuantityInPackage;
	}

	public void setCostQuantityInPackage(int costQuantityInPackage) {
		this.costQuantityInPackage = costQuantityInPackage;
	}

	/**
	 * These are the discount points recorded for the purchase, separate from the package quantity
	 * above.
	 */
	public int getCostCardPoint() {
		return costCardPoint;
	}

	public void setCostCardPoint(int costCardPoint) {
		this.costCardPoint = costCardPoint;
	}

	/**
	 * Holds the extra free-text description, returned exactly as set.
	 */
	public String getDesc2() {
		return desc2;
	}

	public void setDesc2(String desc2) {
		this.desc2 = desc2;
	}
}
