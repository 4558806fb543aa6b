package com.qualarix.id.pos.bucket.bean;

public class Col {

	String name;
	/**
	 * The column's Java class name, as the JDBC driver reports it.
	 */
	String type;

	public Col(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

}
