/*
 * Defines a whole-table step that takes a Table and returns the resulting Table.
 */
package com.qualarix.id.pos.bucket.process;

import com.qualarix.id.pos.bucket.bean.Table;

public interface BatchProcess {
	
	Table execute(Table table);

}
