/*
 * Holds one service item as text: ids, names, price, duration, description, brand, logo path, two
 * type ids, a coupon id and ticket ids. Nothing is parsed or checked here, so price and times stay
 * as strings. The class is Serializable, so an instance can be passed between screens as an Intent
 * or Bundle extra.
 */
package com.lorvatia.mrj.bean;

import java.io.Serializable;

/**
 * 项目
 */
public class ProjectBean implements Serializable {
	/**
	 * Fixed at 1 so a serialized copy can still be read after compatible field changes. Change it
	 * only when old copies must be refused.
	 */
	private static final long	serialVersionUID	= 1L;
	/**
	 * id, name, time and secondname have getters but no setters. Within this class, only
	 * deserialization or reflection can fill them.
	 */
	private String	id;
	private String	projectId;
	private String	projectName;
	private String	name;
	private String	price;
	private String	projectTime;
	private String	time;
	private String	memo;
	private String	brand;
	private String	logoPath;
	private String	produectTypeId;
	private String	produectTypeSecondId;
	private String	secondname;
	private String	couponId;
	private String	ticketIds;

	public String getId() {
		return id;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getName() {
		return name;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getProjectTime() {
		return projectTime;
	}

	public void setProjectTime(String projectTime) {
		this.projectTime = projectTime;
	}

	public String getTime() {
		return time;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getLogoPath() {
		return logoPath;
	}

	public void setLogoPath(String logoPath) {
		this.logoPath = logoPath;
	}

	public String getProduectTypeId() {
		return produectTypeId;
	}

	public void setProduectTypeId(String produectTypeId) {
		this.produectTypeId = produectTypeId;
	}

	public String getProduectTypeSecondId() {
		return produectTypeSecondId;
	}

	public void setProduectTypeSecondId(String produectTypeSecondId) {
		this.produectTypeSecondId = produectTypeSecondId;
	}

	public String getSecondname() {
		return secondname;
	}

	public String getCouponId() {
		return couponId;
	}

	public void setCouponId(String couponId) {
		this.couponId = couponId;
	}

	public String getTicketIds() {
		return ticketIds;
	}

	public void setTicketIds(String ticketIds) {
		this.ticketIds = ticketIds;
	}
}
