/*
 * Describes one store or technician entry: uid, store id and name, display name, address, logo
 * path, star and national levels, isCome, fee, distance, order count and user type. It is
 * Serializable so it can be passed between screens. Only uid, name, address, logo path, both
 * levels and isCome have setters.
 */
package com.lorvatia.mrj.bean;

import java.io.Serializable;

/**
 * 门店或技师
 */
public class ShopOrTechnician implements Serializable {
	private static final long	serialVersionUID	= 1L;
	/**
	 * uid is the only numeric field. Every other value is a String, so fee, distance or orders
	 * must be parsed by the caller, and a null means the field was never filled.
	 */
	private int	uid;
	private String	storeid;
	private String	storename;
	private String	name;
	private String	address;
	private String	logoPath;
	private String	starLevel;
	private String	nationalLevel;
	private String	isCome;
	private String	fee;
	private String	distance;
	private String	orders;
	private String	userType;

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getStoreid() {
		return storeid;
	}

	public String getStorename() {
		return storename;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getLogoPath() {
		return logoPath;
	}

	public void setLogoPath(String logoPath) {
		this.logoPath = logoPath;
	}

	public String getStarLevel() {
		return starLevel;
	}

	public void setStarLevel(String starLevel) {
		this.starLevel = starLevel;
	}

	public String getNationalLevel() {
		return nationalLevel;
	}

	public void setNationalLevel(String nationalLevel) {
		this.nationalLevel = nationalLevel;
	}

	public String getIsCome() {
		return isCome;
	}

	public void setIsCome(String isCome) {
		this.isCome = isCome;
	}

	public String getFee() {
		return fee;
	}

	public String getDistance() {
		return distance;
	}

	public String getOrders() {
		return orders;
	}

	public String getUserType() {
		return userType;
	}
}
