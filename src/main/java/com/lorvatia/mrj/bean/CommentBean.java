/*
 * Public-field holder pairing a comment string with an int uid, a username and a createtime
 * string.
 */
package com.lorvatia.mrj.bean;

public class CommentBean {
	public String	comment;
	public int		uid;
	public String	createtime;
	public String	username;
}
