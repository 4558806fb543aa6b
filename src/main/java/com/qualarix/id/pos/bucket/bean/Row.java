/*
 * Holds one row's values as a mutable list of untyped objects.
 */
package com.qualarix.id.pos.bucket.bean;

import java.util.ArrayList;
import java.util.List;

public class Row {

	List<Object> datas = new ArrayList<Object>();

	public List<Object> getDatas() {
		return datas;
	}

}
