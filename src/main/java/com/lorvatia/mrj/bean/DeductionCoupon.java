/*
 * Serializable bean for a coupon tied to a project, kept in private fields behind plain getter and
 * setter pairs: project id, name, time and price, a due time, a coupon id and a unit price. Each
 * value except couponId is a String, so callers must parse any price or time themselves.
 */
package com.lorvatia.mrj.bean;

public class DeductionCoupon implements java.io.Serializable {
	private String	projectId;
	private String	projectName;
	private String	projectTime;
	private String	projectPrice;
	private String	dueTime;
	/**
	 * The only numeric field; it reads 0 until setCouponId is called.
	 */
	private int		couponId;
	private String	unitPrice;

	public String getProjectTime() {
		return projectTime;
	}

	public void setProjectTime(String projectTime) {
		this.projectTime = projectTime;
	}

	public String getProjectPrice() {
		return projectPrice;
	}

	public void setProjectPrice(String projectPrice) {
		this.projectPrice = projectPrice;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public int getCouponId() {
		return couponId;
	}

	public void setCouponId(int couponId) {
		this.couponId = couponId;
	}

	public String getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(String unitPrice) {
		this.unitPrice = unitPrice;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getDueTime() {
		return dueTime;
	}

	public void setDueTime(String dueTime) {
		this.dueTime = dueTime;
	}

}
