/*
 * Holds the current login's device login ID and user ID; only the login ID can be read back.
 */
package com.obrobex.domain;

/**
 * 当前登录用户
 */
public class User {
	private String loginid;
	private String userid;

	public String getLoginid() {
		return loginid;
	}

	public void setLoginid(String loginid) {
		this.loginid = loginid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}
}
