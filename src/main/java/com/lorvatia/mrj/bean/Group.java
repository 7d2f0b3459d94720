/*
 * Member group with a read-only id and a settable name, so a rename can update it in place.
 */
package com.lorvatia.mrj.bean;

/**
 * 会员分组
 */
public class Group {
	private int	id;
	private String	name;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
