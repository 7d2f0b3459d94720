/*
 * Serializable project entry, so it can travel in intent extras; all ten fields are strings and
 * readable only.
 */
package com.lorvatia.mrj.bean;

import java.io.Serializable;

/**
 * 选择的项目
 */
public class MyProject implements Serializable {
	/**
	 * Fixed at 1, so serialized copies keep matching while the fields stay the same.
	 */
	private static final long	serialVersionUID	= 1L;
	private String	id;
	private String	projectId;
	private String	projectName;
	private String	price;
	private String	projectTime;
	private String	time;
	private String	firstname;
	private String	oneName;
	/**
	 * secondName and secondname are separate fields that differ only in case, each with its own
	 * getter.
	 */
	private String	secondName;
	private String	secondname;

	public String getId() {
		return id;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getPrice() {
		return price;
	}

	public String getProjectTime() {
		return projectTime;
	}

	public String getTime() {
		return time;
	}

	public String getFirstname() {
		return firstname;
	}

	public String getOneName() {
		return oneName;
	}

	public String getSecondName() {
		return secondName;
	}

	public String getSecondname() {
		return secondname;
	}
}
