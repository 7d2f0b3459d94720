/*
 * Read-only appointment record of id, start and end time strings and a remark; the record adapter
 * shows the two times joined by a dash.
 */
package com.lorvatia.mrj.bean;

/**
 * 自己添加的预约
 */
public class AddOrderRecord {
	private String	id;
	private String	startTime;
	private String	endTime;
	private String	remark;

	public String getId() {
		return id;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getRemark() {
		return remark;
	}
}
