/*
 * Groups Table objects in a mutable list that callers fill through the getter.
 */
package com.qualarix.id.pos.bucket.bean;

import java.util.ArrayList;
import java.util.List;

public class Bucket {
	
	List<Table> tabels = new ArrayList<Table>();

	public List<Table> getTabels() {
		return tabels;
	}

}
