/*
 * Maps rows of the QUERY_TABLE database table, under alias T, onto public fields named after its
 * columns, with each @Type giving the column's database type. ID, DEST_TABLE and the four process
 * columns mirror the id, destination and process settings held on the bean Table.
 */
package com.qualarix.id.pos.bucket.table;

import com.jawara.id.persistence.anno.Alias;
import com.jawara.id.persistence.anno.Table;
import com.jawara.id.persistence.anno.Type;

import java.math.BigDecimal;

@Table("QUERY_TABLE")
@Alias("T")
public class QUERY_TABLE {

	/**
	 * NUMBER columns map to BigDecimal and VARCHAR2 columns to String.
	 */
	@Type("NUMBER")
	public BigDecimal ID;
	@Type("VARCHAR2")
	public String TABLE_NAME;
	@Type("VARCHAR2")
	public String TABLE_FUNC;
	@Type("VARCHAR2")
	public String SQL_QUERY;
	@Type("VARCHAR2")
	public String STATUS;
	@Type("VARCHAR2")
	public String SETUP;
	@Type("VARCHAR2")
	public String SYNC;
	@Type("VARCHAR2")
	public String DAILY;
	@Type("VARCHAR2")
	public String SQL_COUNT;
	@Type("NUMBER")
	public BigDecimal LINE_NO;
	@Type("NUMBER")
	public BigDecimal GROUP_QUERY_ID;
	@Type("VARCHAR2")
	public String FIELD_NAME;
	@Type("VARCHAR2")
	public String OWNER;
	@Type("VARCHAR2")
	public String DEST_TABLE;
	@Type("VARCHAR2")
	public String PRE_PROCESS;
	@Type("VARCHAR2")
	public String POST_PROCESS;
	@Type("VARCHAR2")
	public String ROW_PRE_PROCESS;
	@Type("VARCHAR2")
	public String ROW_POST_PROCESS;

}
