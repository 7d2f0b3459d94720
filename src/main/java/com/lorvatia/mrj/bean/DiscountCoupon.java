/*
 * Coupon record with ids, names, string prices, remaining and total counts, a distance, a receive
 * marker, and due and creation times. Only the remaining count and the receive marker have
 * setters, so those are the two fields code can change after loading.
 */
package com.lorvatia.mrj.bean;

/**
 * 抵扣券
 */
public class DiscountCoupon {
	private int	id;
	private int	uid;
	private String	name;
	private String	projectName;
	private String	unitPrice;
	private String	price;
	/**
	 * Remaining count kept beside totalAmount; its setter lets a screen change it without a
	 * reload.
	 */
	private int	surplusAmount;
	private int	totalAmount;
	private double	distance;
	private String	isReceive;
	private String	dueTime;
	private String	createTime;

	public int getId() {
		return id;
	}

	public int getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getUnitPrice() {
		return unitPrice;
	}

	public String getPrice() {
		return price;
	}

	public int getSurplusAmount() {
		return surplusAmount;
	}

	public void setSurplusAmount(int surplusAmount) {
		this.surplusAmount = surplusAmount;
	}

	public int getTotalAmount() {
		return totalAmount;
	}

	public double getDistance() {
		return distance;
	}

	public String getIsReceive() {
		return isReceive;
	}

	public void setIsReceive(String isReceive) {
		this.isReceive = isReceive;
	}

	public String getDueTime() {
		return dueTime;
	}

	public String getCreateTime() {
		return createTime;
	}
}
