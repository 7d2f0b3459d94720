/*
 * One followed shop or technician: ids, name, address, logo path, star level, distance, user type
 * and statu, all strings. Only statu has a setter, so it is the one field meant to change after
 * loading.
 */
package com.lorvatia.mrj.bean;

/**
 * 我的关注
 */
public class MyAttention {
	private String	id;
	private String	merchantUserId;
	private String	name;
	private String	address;
	private String	logoPath;
	private String	starLevel;
	private String	distance;
	private String	userType;
	private String	statu;

	public String getId() {
		return id;
	}

	public String getMerchantUserId() {
		return merchantUserId;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getLogoPath() {
		return logoPath;
	}

	public String getStarLevel() {
		return starLevel;
	}

	public String getDistance() {
		return distance;
	}

	public String getUserType() {
		return userType;
	}

	public String getStatu() {
		return statu;
	}

	public void setStatu(String statu) {
		this.statu = statu;
	}
}
