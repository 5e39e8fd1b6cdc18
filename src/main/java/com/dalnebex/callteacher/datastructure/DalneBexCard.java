/*
 * Stores one coin card's dates, balances and flags as plain data, and turns its expiry date and
 * balance into the status value when buildStatus is called.
 */
package com.dalnebex.callteacher.datastructure;

import com.dalnebex.callteacher.utils.DateUtils;

import java.text.ParseException;

/**
 * A coin card of the user. buildStatus derives the status shown on the card from its expiry
 * date and balance: -2 expired, -1 overdraft, 0 exhausted, 1 usable.
 */
public class DalneBexCard {
	private String id;
	private String type;
	private String cardActivationDate;
	private String cardExpirationDate;
	private int balance;
	private int lockedBalance;
	private int parBalance;
	/**
	 * Stays 0 until buildStatus runs and has no setter, so buildStatus is the only code here that
	 * changes it.
	 */
	private int status;
	private boolean active;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCardActivationDate() {
		return cardActivationDate;
	}

	public void setCardActivationDate(String cardActivationDate) {
		this.cardActivationDate = cardActivationDate;
	}

	public String getCardExpirationDate() {
		return cardExpirationDate;
	}

	public void setCardExpirationDate(String cardExpirationDate) {
		this.cardExpirationDate = cardExpirationDate;
	}

	public int getBalance() {
		return balance;
	}

	public void setBalance(int balance) {
		this.balance = balance;
	}

	public void setLockedBalance(int lockedBalance) {
		this.lockedBalance = lockedBalance;
	}

	public int getParBalance() {
		return parBalance;
	}

	public void setParBalance(int parBalance) {
		this.parBalance = parBalance;
	}

	public int getStatus() {
		return status;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void buildStatus() {
		boolean expired;
		try {
			expired = DateUtils.isExpired(cardExpirationDate);
		} catch (ParseException e) {
			expired = false;
		}
		// Expiry is checked before the balance, so an expired card with balance 30 still gets -2.
		if (expired) {
			status = -2;
		} else if (balance < 0) {
			status = -1;
		} else if (balance == 0) {
			status = 0;
		} else {
			status = 1;
		}
	}
}
