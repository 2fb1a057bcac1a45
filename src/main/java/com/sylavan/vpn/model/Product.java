package com.sylavan.vpn.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped product, as the product list and the account's orders give it.
 */
public class Product {

	@SerializedName("title")
	private String title;
	@SerializedName("price")
	private String price;
	@SerializedName("description")
	private String description;
	@SerializedName("link")
	private String link;

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}
}
