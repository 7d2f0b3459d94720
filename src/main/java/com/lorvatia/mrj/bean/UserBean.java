/*
 * Serializable public-field record of one user; HomeFragment reads its uid and category to choose
 * which home layout to show.
 */
package com.lorvatia.mrj.bean;

import java.io.Serializable;

/**
 * 用户
 */
public class UserBean implements Serializable {
	private static final long	serialVersionUID	= 1L;
	public String				uid;
	public int					id;
	/** 登录用的用户名 */
	public String				userName;
	/** 用户的名字 */
	public String				name				= "游客";
	public String				password;
	public String				logoPath;
	public String				address;
	public String				phone;
	public String				validCode;
	public String				sex					= "2";
	/**
	 * Defaults to "1", which HomeFragment handles like a guest; "3" and "2" select the two
	 * order-calendar layouts there.
	 */
	public String				category			= "1";
	public String				primit;
	public String				lat;
	public String				lon;
	public String				cardNega;
	public String				cardPosi;
	public String				userType;
	public String				cardno;
}
