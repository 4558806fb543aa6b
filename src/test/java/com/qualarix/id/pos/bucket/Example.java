/*
 * Sets up a source table ITEM and a keyed destination table POS_ITEM, stores one query for ITEM in
 * QUERY_TABLE, and reads a bucket with the :STORE and :MIN parameters. It prints each table's
 * columns and rows, then saves the bucket through a second connection and prints POS_ITEM. The
 * steps must run in this order, since getBucket reads QUERY_TABLE and ITEM and saveBucket writes
 * into POS_ITEM.
 */
package com.qualarix.id.pos.bucket;

import java.sql.Connection;

import com.qualarix.id.pos.bucket.bean.Bucket;
import com.qualarix.id.pos.bucket.bean.Col;
import com.qualarix.id.pos.bucket.bean.Param;
import com.qualarix.id.pos.bucket.bean.Table;

/**
 * The caller's part, once: a source table and a stored query, a bucket read with the parameters
 * and saved into a destination table. Run it as the README says.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Connection source = Db.connect(true);
		Db.createQueryTable(source);
		Db.run(source, "DROP TABLE IF EXISTS ITEM, POS_ITEM");
		Db.run(source, "CREATE TABLE ITEM (CODE VARCHAR(10), NAME VARCHAR(40), PRICE NUMERIC, STORE VARCHAR(10))");
		Db.run(source, "INSERT INTO ITEM VALUES (?, ?, ?, ?), (?, ?, ?, ?), (?, ?, ?, ?)",
				"A1", "Coffee", 12, "S1", "B2", "Tea", 8, "S1", "C3", "Juice", 15, "S2");
		Db.run(source, "CREATE TABLE POS_ITEM (CODE VARCHAR(10) PRIMARY KEY, NAME VARCHAR(40), PRICE NUMERIC, STORE VARCHAR(10))");
		Db.run(source, "INSERT INTO POS_ITEM VALUES (?, ?, ?, ?)", "A1", "Coffee", 10, "S1");
		// Values follow Db.addQuery's column order, ending at DEST_TABLE POS_ITEM; the process
		// columns stay null.
		Db.addQuery(source, 1, "ITEM", "POS", "A", "T", "T", "T", "SELECT CODE, NAME, PRICE, STORE FROM ITEM WHERE STORE = :STORE AND PRICE > :MIN",
				"POS_ITEM");

		Param param = new Param();
		// Keys keep the colon as written in the query; with S1 and 5, rows A1 and B2 match, and
		// C3, in S2, does not.
		param.getMapParam().put(":STORE", "S1");
		param.getMapParam().put(":MIN", 5);
		System.out.println("Parameters:\n" + param);

		BucketServices services = new BucketServices();
		Bucket bucket = services.getBucket(source, null, null, null, null, true, null, param.getMapParam());
		for (Table table : bucket.getTabels()) {
			System.out.println("Table " + table.getName() + " (" + table.getDestTable() + ")");
			for (Col col : table.getCols())
				System.out.println("   " + col.getName() + " " + col.getType());
			System.out.println("   " + Db.rows(table));
		}

		Connection destination = Db.connect(false);
		services.saveBucket(destination, bucket);
		System.out.println("POS_ITEM after saving: " + Db.rows(services.getTable(destination, "SELECT * FROM POS_ITEM ORDER BY CODE", "POS_ITEM")));
		destination.close();
		source.close();
	}

}
