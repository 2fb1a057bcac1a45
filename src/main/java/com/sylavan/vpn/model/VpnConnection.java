package com.sylavan.vpn.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped connect answer: the OpenVPN config and the auth lines, both Base64-encoded.
 */
public class VpnConnection {

	@SerializedName("auth")
	private String auth;
	@SerializedName("config")
	private String config;

	public String getAuth() {
		return auth;
	}

	public String getConfig() {
		return config;
	}
}
