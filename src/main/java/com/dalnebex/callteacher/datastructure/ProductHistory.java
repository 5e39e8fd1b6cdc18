package com.dalnebex.callteacher.datastructure;

import java.util.List;

/**
 * One page of the usage record: pageId is the first row of the page, total the number of rows.
 */
public class ProductHistory {
	private int pageId;
	private int total;
	private List<Transaction> transactions;

	public void setPageId(int pageId) {
		this.pageId = pageId;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public List<Transaction> getTransactions() {
		return transactions;
	}

	public void setTransactions(List<Transaction> transactions) {
		this.transactions = transactions;
	}
}
