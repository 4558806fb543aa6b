/*
 * Tests saveBucket: each test fills SRC_ITEM, stores a query aimed at DEST_ITEM or DEST_LOG, reads
 * a bucket on the autocommitting con and saves it through dest, which is opened without
 * autocommit. Results are read back on con, so they show only what dest has committed. setUp
 * clears the shared log that the nested process classes write to.
 */
package com.qualarix.id.pos.bucket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.qualarix.id.pos.bucket.bean.Bucket;
import com.qualarix.id.pos.bucket.bean.CommonRowPreProcess;
import com.qualarix.id.pos.bucket.bean.Row;
import com.qualarix.id.pos.bucket.bean.Table;
import com.qualarix.id.pos.bucket.process.BatchProcess;
import com.qualarix.id.pos.bucket.process.RowProcess;

public class SaveBucketTest {

	static final Date DAY = Date.valueOf("2026-12-01");
	/**
	 * Columns in DEST_ITEM's order, so the rows fit that table as they are.
	 */
	static final String SELECT_ITEMS = "SELECT ID, CODE, NAME, PRICE, VALID_FROM FROM SRC_ITEM ORDER BY ID";
	/**
	 * Static because the process classes are named by class in QUERY_TABLE and hold no reference
	 * to the test.
	 */
	static List<String> log = new ArrayList<String>();

	Connection con;
	Connection dest;
	BucketServices services = new BucketServices();

	@Before
	public void setUp() throws Exception {
		con = Db.connect(true);
		dest = Db.connect(false);
		Db.createQueryTable(con);
		Db.run(con, "DROP TABLE IF EXISTS SRC_ITEM, DEST_ITEM, DEST_LOG");
		Db.run(con, "CREATE TABLE SRC_ITEM (ID NUMERIC, CODE VARCHAR(10), NAME VARCHAR(40), PRICE NUMERIC, VALID_FROM DATE)");
		// ID is the primary key and CODE is unique, so a row can match an existing one either way.
		Db.run(con, "CREATE TABLE DEST_ITEM (ID NUMERIC PRIMARY KEY, CODE VARCHAR(10) UNIQUE, NAME VARCHAR(40), PRICE NUMERIC, VALID_FROM DATE)");
		// With no key, every row is inserted; the NOT NULL name makes a row with a null name fail.
		Db.run(con, "CREATE TABLE DEST_LOG (CODE VARCHAR(10), NAME VARCHAR(40) NOT NULL)");
		log.clear();
	}

	@After
	public void tearDown() throws Exception {
		con.close();
		dest.close();
	}

	@Test
	public void saveBucketInsertsOrUpdatesByKeyAndByUniqueConstraint() throws Exception {
		Db.run(con, "INSERT INTO DEST_ITEM VALUES (?, ?, ?, ?, ?), (?, ?, ?, ?, ?)", 1, "A", "old", 1, DAY, 2, "B", "old", 2, DAY);
		// ID 1 matches by key and takes the new code A1; ID 3 matches nothing and is inserted; ID
		// 20 matches no key, but its code B matches row 2, which the expected rows show replaced
		// by ID 20.
		Db.run(con, "INSERT INTO SRC_ITEM VALUES (?, ?, ?, ?, ?), (?, ?, ?, ?, ?), (?, ?, ?, ?, ?)",
				1, "A1", "US$ 5", 5, DAY,
				3, "C", "new", null, null,
				20, "B", "by unique", 20, DAY);
		Db.addQuery(con, 1, "ITEM", "POS", "A", "T", "T", "T", SELECT_ITEMS, "DEST_ITEM");

		services.saveBucket(dest, services.getBucket(con, null, null, null, null, null, null, new HashMap<String, Object>()));

		assertEquals("[[1, A1, US$ 5, 5, 2026-12-01], [3, C, new, null, null], [20, B, by unique, 20, 2026-12-01]]",
				Db.rows(services.getTable(con, "SELECT * FROM DEST_ITEM ORDER BY ID", "DEST_ITEM")));
	}

	@Test
	public void withoutKeysRowsAreInsertedAndAFailingRowIsReported() throws Exception {
		Db.run(con, "INSERT INTO SRC_ITEM VALUES (?, ?, ?, ?, ?)", 2, "B", "b", 2, DAY);
		Db.addQuery(con, 1, "ITEM", "POS", "A", "T", "T", "T", "SELECT CODE, NAME FROM SRC_ITEM ORDER BY CODE DESC", "DEST_LOG");
		Bucket bucket = services.getBucket(con, null, null, null, null, null, null, new HashMap<String, Object>());
		services.saveBucket(dest, bucket);
		// With no key to match, the same B row is inserted on each save.
		services.saveBucket(dest, bucket);

		Db.run(con, "INSERT INTO SRC_ITEM VALUES (?, ?, ?, ?, ?)", 1, "A", null, 1, DAY);
		try {
			// Rows come in CODE DESC order, B then A; the expected table holds no third B, so this
			// save's B does not remain after A fails.
			services.saveBucket(dest, services.getBucket(con, null, null, null, null, null, null, new HashMap<String, Object>()));
			fail();
		} catch (SQLException e) {
		}

		assertEquals("[[B, b], [B, b]]", Db.rows(services.getTable(con, "SELECT * FROM DEST_LOG", "DEST_LOG")));
	}

	@Test(expected = ClassNotFoundException.class)
	public void aMissingPostProcessIsReported() throws Exception {
		// PRE_PROCESS is null and POST_PROCESS names a class that does not exist.
		Db.addQuery(con, 1, "ITEM", "POS", "A", "T", "T", "T", SELECT_ITEMS, "DEST_ITEM", null, "no.such.Post");

		services.saveBucket(dest, services.getBucket(con, null, null, null, null, null, null, new HashMap<String, Object>()));
	}

	@Test
	public void theProcessClassesRunAroundTheTableAndEachRow() throws Exception {
		Db.run(con, "INSERT INTO SRC_ITEM VALUES (?, ?, ?, ?, ?), (?, ?, ?, ?, ?)", 1, "A", "apple", 1, DAY, 2, "SKIP", "skipped", 2, DAY);
		// In column order: AddRow runs before the table, Finish after it, UpperName before each
		// row and LogRow after each row.
		Db.addQuery(con, 1, "ITEM", "POS", "A", "T", "T", "T", SELECT_ITEMS, "DEST_ITEM",
				AddRow.class.getName(), Finish.class.getName(), UpperName.class.getName(), LogRow.class.getName());

		services.saveBucket(dest, services.getBucket(con, null, null, null, null, null, null, new HashMap<String, Object>()));

		// AddRow's row Z gets its name upper-cased, so the row processes run on the table AddRow
		// returns; the SKIP row, dropped by UpperName, is not saved.
		assertEquals("[[1, A, APPLE, 1, 2026-12-01], [9, Z, ADDED, null, null]]",
				Db.rows(services.getTable(con, "SELECT * FROM DEST_ITEM ORDER BY ID", "DEST_ITEM")));
		// LogRow runs for A and Z but not for the skipped row, and Finish runs once after all
		// rows.
		assertEquals("[row A, row Z, post ITEM]", log.toString());
	}

	/**
	 * Hands back another table: the same columns, rows and processes, and one row more.
	 */
	public static class AddRow implements BatchProcess {
		@Override
		public Table execute(Table table) {
			// The copy holds the same Row objects and carries the destination and the later
			// processes, but not the pre process.
			Table copy = new Table(table.getName());
			copy.setDestTable(table.getDestTable());
			copy.setPostProcess(table.getPostProcess());
			copy.setRowPreProcess(table.getRowPreProcess());
			copy.setRowPostProcess(table.getRowPostProcess());
			copy.getCols().addAll(table.getCols());
			copy.getRows().addAll(table.getRows());
			Row row = new Row();
			row.getDatas().addAll(Arrays.asList(new BigDecimal(9), "Z", "added", null, null));
			copy.getRows().add(row);
			return copy;
		}
	}

	public static class UpperName extends CommonRowPreProcess {
		@Override
		public Row pre(Row row) {
			// Index 1 is CODE and index 2 is NAME under SELECT_ITEMS; returning null leaves the
			// row out.
			if ("SKIP".equals(row.getDatas().get(1)))
				return null;
			row.getDatas().set(2, ((String) row.getDatas().get(2)).toUpperCase());
			return row;
		}
	}

	public static class LogRow implements RowProcess {
		@Override
		public Row execute(Table table, Row row) {
			log.add("row " + row.getDatas().get(1));
			return row;
		}
	}

	public static class Finish implements BatchProcess {
		@Override
		public Table execute(Table table) {
			log.add("post " + table.getName());
			return table;
		}
	}

}
