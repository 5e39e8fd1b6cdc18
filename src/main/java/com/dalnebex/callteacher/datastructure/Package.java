/*
 * Holds one package's description, price, dates, validity flag and product list as plain data.
 */
package com.dalnebex.callteacher.datastructure;

import java.util.List;

/**
 * A package of products that coins buy; canUse is the server's "valid".
 */
public class Package {
	private String id;
	private String name;
	private String description;
	/**
	 * An int price, unlike the double price of OrderForm.
	 */
	private int price;
	/**
	 * Can be set but not read back through this class.
	 */
	private String packageGradeNames;
	private String buyDate;
	private String endDate;
	/**
	 * False until set, so a package built without it counts as not usable.
	 */
	private boolean canUse;
	/**
	 * The setter stores the list reference and the getter returns that same list, so changes
	 * through either side are shared; it stays null until set.
	 */
	private List<Product> packageDetail;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public void setPackageGradeNames(String packageGradeNames) {
		this.packageGradeNames = packageGradeNames;
	}

	public String getBuyDate() {
		return buyDate;
	}

	public void setBuyDate(String buyDate) {
		this.buyDate = buyDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public boolean isCanUse() {
		return canUse;
	}

	public void setCanUse(boolean canUse) {
		this.canUse = canUse;
	}

	public List<Product> getPackageDetail() {
		return packageDetail;
	}

	public void setPackageDetail(List<Product> packageDetail) {
		this.packageDetail = packageDetail;
	}
}
