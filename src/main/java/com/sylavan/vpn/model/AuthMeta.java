/*
 * Holds a sign-in answer that Gson maps field by field from the JSON keys success, error, token,
 * creation_time and life_time. The setters let a caller fill in the token and times itself before
 * writing the object back out with toString.
 */
package com.sylavan.vpn.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped sign-in answer. toString gives the JSON that fromJson reads back, which is how the
 * connector stores the account.
 */
public class AuthMeta {

	@SerializedName("success")
	private boolean success;
	@SerializedName("error")
	private String errorMessage;
	@SerializedName("token")
	private String token;
	@SerializedName("creation_time")
	private int creationTime;
	@SerializedName("life_time")
	private int lifeTime;

	public static AuthMeta fromJson(String json) {
		return new Gson().fromJson(json, AuthMeta.class);
	}

	@Override
	public String toString() {
		// Gson leaves out null fields by default, so a null token or error is absent from this
		// text and reads back as null through fromJson.
		return new Gson().toJson(this);
	}

	public boolean isSuccess() {
		return success;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setCreationTime(int creationTime) {
		this.creationTime = creationTime;
	}

	public void setLifeTime(int lifeTime) {
		this.lifeTime = lifeTime;
	}
}
