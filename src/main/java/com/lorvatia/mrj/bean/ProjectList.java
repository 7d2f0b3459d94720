/*
 * Serializable holder that groups a list of ProjectBean entries under one firstname string.
 */
package com.lorvatia.mrj.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 项目列表
 */
public class ProjectList implements Serializable {
	private static final long serialVersionUID = 1L;
	public String				firstname;
	public List<ProjectBean>	projectlist;
}
