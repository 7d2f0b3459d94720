/*
 * Serializable wallet entry for one store: remaining and total money and integral as strings, a
 * user type, a project ticket list and a deduction coupon list. The fields are private and exposed
 * through getters and setters, and the lists are stored and returned as given.
 */
package com.lorvatia.mrj.bean;

import java.io.Serializable;
import java.util.List;

public class WalletItem implements Serializable {
	private String	storename;
	private int		uid;
	/**
	 * Starts at -1 rather than the int default of 0, so an unset merchant id differs from any id
	 * set to 0.
	 */
	private int		merchantUserId		= -1;
	private String	surplusIntegral;
	/**
	 * Starts as an empty string, while the other String fields start as null until set.
	 */
	private String	surplusMoney		= "";
	private String	totalMoney;
	private String	totalIntegral;
	private String	userType;
	private List<ProjectCoupon>		ticketlist;
	private List<DeductionCoupon>	couponlist;

	public List<ProjectCoupon> getTicketlist() {
		return ticketlist;
	}

	public void setTicketlist(List<ProjectCoupon> ticketlist) {
		this.ticketlist = ticketlist;
	}

	public List<DeductionCoupon> getCouponlist() {
		return couponlist;
	}

	public void setCouponlist(List<DeductionCoupon> couponlist) {
		this.couponlist = couponlist;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getMerchantUserId() {
		return merchantUserId;
	}

	public void setMerchantUserId(int merchantUserId) {
		this.merchantUserId = merchantUserId;
	}

	public String getStorename() {
		return storename;
	}

	/**
	 * Unlike the other setters, this one returns this, so a call such as new
	 * WalletItem().setStorename(name) yields the item itself.
	 */
	public WalletItem setStorename(String storename) {
		this.storename = storename;
		return this;
	}

	public String getSurplusIntegral() {
		return surplusIntegral;
	}

	public void setSurplusIntegral(String surplusIntegral) {
		this.surplusIntegral = surplusIntegral;
	}

	public String getSurplusMoney() {
		return surplusMoney;
	}

	public void setSurplusMoney(String surplusMoney) {
		this.surplusMoney = surplusMoney;
	}

	public String getTotalMoney() {
		return totalMoney;
	}

	public void setTotalMoney(String totalMoney) {
		this.totalMoney = totalMoney;
	}

	public String getTotalIntegral() {
		return totalIntegral;
	}

	public void setTotalIntegral(String totalIntegral) {
		this.totalIntegral = totalIntegral;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

}
