/*
 * Holds a sign-up answer, which Gson maps from the JSON keys success and error.
 */
package com.sylavan.vpn.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped sign-up answer.
 */
public class RegistrationMeta {

	@SerializedName("success")
	private boolean success;
	@SerializedName("error")
	private String errorMessage;

	public boolean isSuccess() {
		return success;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
