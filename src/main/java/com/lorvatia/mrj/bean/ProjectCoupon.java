/*
 * Describes one project voucher: ticket and project ids, project name, duration, price text,
 * remaining count, due time and an expired flag kept as text. Only surplusAmount can be changed
 * through a setter; the other fields can only be filled by deserialization or reflection.
 */
package com.lorvatia.mrj.bean;

import java.io.Serializable;

/**
 * 项目券
 */
public class ProjectCoupon implements Serializable {
	private static final long	serialVersionUID	= 1L;
	private int	ticketId;
	private int	projectId;
	private String	projectName;
	private int	projectTime;
	private String	price;
	private int	surplusAmount;
	private String	dueTime;
	private String	isExpired;

	public int getTicketId() {
		return ticketId;
	}

	public int getProjectId() {
		return projectId;
	}

	public String getProjectName() {
		return projectName;
	}

	public int getProjectTime() {
		return projectTime;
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

	public String getDueTime() {
		return dueTime;
	}

	public String getIsExpired() {
		return isExpired;
	}
}
