/*
 * Public-field holder linking a string id and an int uid to a logopath string.
 */
package com.lorvatia.mrj.bean;

public class PhotoBean {
	public String	id;
	public int		uid;
	public String	logopath;
}
