/*
 * Pairs a name with a mutable Table list; the no-argument constructor leaves the name null, and no
 * setter exists to set it later.
 */
package com.qualarix.id.pos.bucket.bean;

import java.util.ArrayList;
import java.util.List;

public class BussinessUnit {

	String name;
	public BussinessUnit(){}
	public BussinessUnit(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	List<Table> tabels = new ArrayList<Table>();
	public List<Table> getTabels() {
		return tabels;
	}
	
}
