/*
 * Serializable member record with ids, nickname, phone, remark and total points as strings; only
 * the remark can be changed after loading.
 */
package com.lorvatia.mrj.bean;

import java.io.Serializable;

/**
 * 会员
 */
public class MyVipBean implements Serializable {
	private static final long	serialVersionUID	= 1L;
	private String	id;
	private String	userId;
	private String	nickName;
	private String	phone;
	private String	remark;
	/**
	 * Points are held as a string, so any arithmetic needs parsing first.
	 */
	private String	totalIntegral;

	public String getId() {
		return id;
	}

	public String getUserId() {
		return userId;
	}

	public String getNickName() {
		return nickName;
	}

	public String getPhone() {
		return phone;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getTotalIntegral() {
		return totalIntegral;
	}
}
