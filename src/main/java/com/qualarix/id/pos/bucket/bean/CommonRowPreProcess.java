/*
 * Implements RowProcess as two overridable hooks run in order: execute sends the row through pre,
 * then returns what post gives back.
 */
package com.qualarix.id.pos.bucket.bean;

import com.qualarix.id.pos.bucket.process.RowProcess;

public class CommonRowPreProcess implements RowProcess {


	@Override
	public Row execute(Table table, Row row) {
		// The table argument reaches neither hook.
		row = pre(row);
		return post(row);
	}

	/**
	 * Default Method
	 */
	public Row pre(Row row){
		return row;
	}
	
	/**
	 * Default Method
	 */
	public Row post(Row row){
		return row;
	}

}
