/*
 * Immutable holder for one property kept for a user, carrying owner, property name, description
 * and value; the constructor sets all four and there are no setters.
 */
package com.fenrifen.ucid.client;

/**
 * 用户平台保存的用户属性
 */
public class UserPropertyDTO {

	private String user;
	private String property;
	//属性说明
	private String description;
	private String value;

	public UserPropertyDTO(String user, String property, String description, String value) {
		this.user = user;
		this.property = property;
		this.description = description;
		this.value = value;
	}

	public String getUser() {
		return user;
	}

	public String getProperty() {
		return property;
	}

	public String getDescription() {
		return description;
	}

	public String getValue() {
		return value;
	}
}
