/*
 * One schedule row of id, time and point strings; time and point can be both read and set.
 */
package com.lorvatia.mrj.bean;

/**
 * 日程表的一行
 */
public class MyOrderTableBean {
	private String	id;
	private String	time;
	private String	point;

	/**
	 * id can be set but has no getter here.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getPoint() {
		return point;
	}

	public void setPoint(String point) {
		this.point = point;
	}
}
