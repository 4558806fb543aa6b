/*
 * Defines a per-row step that receives its Table and returns the resulting Row.
 */
package com.qualarix.id.pos.bucket.process;

import com.qualarix.id.pos.bucket.bean.Row;
import com.qualarix.id.pos.bucket.bean.Table;

public interface RowProcess {

	Row execute(Table table, Row row);
	
}
