/*
 * One balance or points record with title, amount, use type, remark and creation time, all
 * read-only text. Unlike the other beans, it is not Serializable.
 */
package com.lorvatia.mrj.bean;

/**
 * 余额/积分明细
 */
public class WalletDetail {
	private String	title;
	private String	amount;
	private String	useType;
	private String	remark;
	private String	createTime;

	public String getTitle() {
		return title;
	}

	public String getAmount() {
		return amount;
	}

	public String getUseType() {
		return useType;
	}

	public String getRemark() {
		return remark;
	}

	public String getCreateTime() {
		return createTime;
	}
}
