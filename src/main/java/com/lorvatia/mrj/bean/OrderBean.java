/*
 * Serializable order record: int order and user ids plus strings for names, phone, project,
 * category, secondname, address, start and creation times, memo and status. Only jName and statu
 * have setters, so those are the fields code can change on a loaded order.
 */
package com.lorvatia.mrj.bean;

import java.io.Serializable;

/**
 * 订单
 */
public class OrderBean implements Serializable {
	private static final long	serialVersionUID	= 1L;
	private int	orderId;
	private int	uid;
	private String	name;
	/**
	 * The accessors are getjName and setjName, following the field name as written.
	 */
	private String	jName;
	private String	phone;
	private String	projectName;
	private String	categoryName;
	private String	secondname;
	private String	serviceAddress;
	private String	startTime;
	private String	createTime;
	private String	memo;
	/**
	 * Status is a free string; this class checks no allowed values.
	 */
	private String	statu;

	public int getOrderId() {
		return orderId;
	}

	public int getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getjName() {
		return jName;
	}

	public void setjName(String jName) {
		this.jName = jName;
	}

	public String getPhone() {
		return phone;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getSecondname() {
		return secondname;
	}

	public String getServiceAddress() {
		return serviceAddress;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getMemo() {
		return memo;
	}

	public String getStatu() {
		return statu;
	}

	public void setStatu(String statu) {
		this.statu = statu;
	}
}
