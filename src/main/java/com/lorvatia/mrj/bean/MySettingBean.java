/*
 * User settings kept as strings: sex, nationalLevel, isCome, fee, startTime, endTime, path,
 * alipay, bankName and bankCard. Every field except nationalLevel has a setter, so a settings
 * screen can edit the rest in place while nationalLevel stays as loaded.
 */
package com.lorvatia.mrj.bean;

/**
 * 我的设置
 */
public class MySettingBean {
	private String	sex;
	private String	nationalLevel;
	private String	isCome;
	private String	fee;
	/**
	 * startTime and endTime are plain strings; nothing here checks their format or order.
	 */
	private String	startTime;
	private String	endTime;
	private String	path;
	private String	alipay;
	private String	bankName;
	private String	bankCard;

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getNationalLevel() {
		return nationalLevel;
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

	public void setFee(String fee) {
		this.fee = fee;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getAlipay() {
		return alipay;
	}

	public void setAlipay(String alipay) {
		this.alipay = alipay;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public String getBankCard() {
		return bankCard;
	}

	public void setBankCard(String bankCard) {
		this.bankCard = bankCard;
	}
}
