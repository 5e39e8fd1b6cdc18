/*
 * Plain holder for a user's balance figures: cards held, points locked by those cards, points
 * remaining, the monthly deadline and points that may be given away. All values are ints that
 * default to 0 until set.
 */
package com.dalnebex.callteacher.datastructure;

/**
 * 用户余额信息
 */
public class Balance {
	// 用户手中的牌数(可以用于兑换点数)
	private int card;
	// 目前锁定的点数(被手中的牌锁定使用时间的点数)
	private int locked;
	// 现有点数(剩余点数)
	private int total;
	// 本月点数截止时间
	private int deadline;
	// (可用于赠送)的点
	private int valid4gift;

	public int getCard() {
		return card;
	}

	public void setCard(int card) {
		this.card = card;
	}

	public int getLocked() {
		return locked;
	}

	public void setLocked(int locked) {
		this.locked = locked;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getDeadline() {
		return deadline;
	}

	/**
	 * The deadline is kept as a bare int with no unit or conversion applied here.
	 */
	public void setDeadline(int deadline) {
		this.deadline = deadline;
	}

	public int getValid4gift() {
		return valid4gift;
	}

	public void setValid4gift(int valid4gift) {
		this.valid4gift = valid4gift;
	}

	@Override
	public String toString() {
		// Prints every field, which makes a parsed response easy to inspect in logs.
		return "Balance [card=" + card + ", locked=" + locked + ", total="
				+ total + ", deadline=" + deadline + ", valid4gift="
				+ valid4gift + "]";
	}

}
