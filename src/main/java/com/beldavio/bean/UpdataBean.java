/*
 * Read-only holder for the newest version's name, download URL and description, with no setters of
 * its own.
 */
package com.beldavio.bean;

/**
 * 后台返回的最新版本信息
 */
public class UpdataBean {
	private String versionName;
	private String downUrl;
	private String description;

	public String getVersionName() {
		return versionName;
	}

	public String getDownUrl() {
		return downUrl;
	}

	public String getDescription() {
		return description;
	}
}
