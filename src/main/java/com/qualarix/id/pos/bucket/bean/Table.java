/*
 * Describes one table as a name, live column and row lists, a numeric id, a destination table name
 * and four process names kept as plain strings.
 */
package com.qualarix.id.pos.bucket.bean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class Table {

	String name;
	List<Col> cols = new ArrayList<Col>();
	List<Row> rows = new ArrayList<Row>();
	/**
	 * Starts at zero, so getId returns null only after setId(null).
	 */
	BigDecimal id = BigDecimal.ZERO;
	String destTable;
	/**
	 * Process names are only stored here; nothing in this class resolves or runs them.
	 */
	String preProcess;
	String postProcess;
	String rowPreProcess;
	String rowPostProcess;

	public String getDestTable() {
		return destTable;
	}

	public void setDestTable(String destTable) {
		this.destTable = destTable;
	}

	public String getPreProcess() {
		return preProcess;
	}

	public void setPreProcess(String preProcess) {
		this.preProcess = preProcess;
	}

	public String getPostProcess() {
		return postProcess;
	}

	public void setPostProcess(String postProcess) {
		this.postProcess = postProcess;
	}

	public String getRowPreProcess() {
		return rowPreProcess;
	}

	public void setRowPreProcess(String rowPreProcess) {
		this.rowPreProcess = rowPreProcess;
	}

	public String getRowPostProcess() {
		return rowPostProcess;
	}

	public void setRowPostProcess(String rowPostProcess) {
		this.rowPostProcess = rowPostProcess;
	}

	public BigDecimal getId() {
		return id;
	}

	public void setId(BigDecimal id) {
		this.id = id;
	}

	/**
	 * Leaves name null; name has no setter, so only the String constructor sets it.
	 */
	public Table() {
	}

	public Table(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the live list; callers add columns and rows by mutating these lists.
	 */
	public List<Col> getCols() {
		return cols;
	}

	public List<Row> getRows() {
		return rows;
	}

}
