package com.lorvatia.mrj.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 会员等级列表
 */
public class MyVipList implements Serializable {
	/**
	 * 等级
	 */
	public String groupName;
	/**
	 * 贵宾
	 */
	public List<MyVipBean> children;
}
