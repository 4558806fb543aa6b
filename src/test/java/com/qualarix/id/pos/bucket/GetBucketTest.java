/*
 * Tests how getBucket picks stored queries from QUERY_TABLE and runs them with a parameter map,
 * and that getTable closes its statement. setUp rebuilds QUERY_TABLE and SRC_ITEM on an
 * autocommitting connection before each test, each test stores its queries through Db.addQuery,
 * and tearDown closes the connection.
 */
package com.qualarix.id.pos.bucket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.qualarix.id.pos.bucket.bean.Bucket;
import com.qualarix.id.pos.bucket.bean.Col;
import com.qualarix.id.pos.bucket.bean.Table;

public class GetBucketTest {

	Connection con;
	BucketServices services = new BucketServices();
	Map<String, Object> noParameters = new HashMap<String, Object>();

	@Before
	public void setUp() throws Exception {
		con = Db.connect(true);
		Db.createQueryTable(con);
		Db.run(con, "DROP TABLE IF EXISTS SRC_ITEM");
		Db.run(con, "CREATE TABLE SRC_ITEM (CODE VARCHAR(10), NAME VARCHAR(40), PRICE NUMERIC, VALID_FROM DATE)");
		// The rows are picked so each filter of the first query drops one: C3 by a price under 5,
		// D4 by a day after 17 December, E5 by a code not in the list; A1's name holds a quote for
		// the :NAME query.
		Db.run(con, "INSERT INTO SRC_ITEM VALUES (?, ?, ?, ?), (?, ?, ?, ?), (?, ?, ?, ?), (?, ?, ?, ?), (?, ?, ?, ?)",
				"A1", "O'Brien", 5, Date.valueOf("2026-12-01"),
				"B2", "Plain", 20, Date.valueOf("2026-12-17"),
				"C3", "Cheap", 1, Date.valueOf("2026-12-01"),
				"D4", "Later", 20, Date.valueOf("2026-12-18"),
				"E5", "Other", 20, Date.valueOf("2026-12-01"));
	}

	@After
	public void tearDown() throws Exception {
		con.close();
	}

	@Test
	public void getBucketRunsTheStoredQueriesWithTheParameters() throws Exception {
		Db.addQuery(con, 1, "ITEM", "POS", "A", "T", "T", "T",
				"SELECT CODE, NAME, PRICE, VALID_FROM FROM SRC_ITEM WHERE CODE = :CODES AND PRICE >= :MIN AND VALID_FROM <= :DAY ORDER BY CODE",
				"DEST_ITEM", "my.Pre", "my.Post", "my.RowPre", "my.RowPost");
		Db.addQuery(con, 2, "OWNER", "POS", "A", "T", "T", "T", "SELECT CODE FROM SRC_ITEM WHERE NAME = :NAME");
		Map<String, Object> parameters = new HashMap<String, Object>();
		// The expected rows show the array is matched against CODE as a list of codes, not as one
		// value.
		parameters.put(":CODES", new String[] { "A1", "B2", "C3", "D4" });
		parameters.put(":MIN", 5);
		// 17 December keeps B2 and drops D4, which is one day later.
		parameters.put(":DAY", new GregorianCalendar(2026, Calendar.DECEMBER, 17).getTime());
		parameters.put(":NAME", "O'Brien");

		Bucket bucket = services.getBucket(con, null, null, null, true, true, true, parameters);

		assertEquals(2, bucket.getTabels().size());
		Table items = bucket.getTabels().get(0);
		assertEquals("ITEM", items.getName());
		List<String> cols = new ArrayList<String>();
		for (Col col : items.getCols())
			cols.add(col.getName() + " " + col.getType());
		// Names come back in lower case and types as the driver's Java classes, with NUMERIC as
		// BigDecimal.
		assertEquals("[code java.lang.String, name java.lang.String, price java.math.BigDecimal, valid_from java.sql.Date]", cols.toString());
		assertEquals("[[A1, O'Brien, 5, 2026-12-01], [B2, Plain, 20, 2026-12-17]]", Db.rows(items));
		// The ID stored from the int 1 comes back as a BigDecimal.
		assertEquals(new BigDecimal(1), items.getId());
		assertEquals(Arrays.asList("DEST_ITEM", "my.Pre", "my.Post", "my.RowPre", "my.RowPost"),
				Arrays.asList(items.getDestTable(), items.getPreProcess(), items.getPostProcess(), items.getRowPreProcess(), items.getRowPostProcess()));
		assertEquals("OWNER", bucket.getTabels().get(1).getName());
		assertEquals("[[A1]]", Db.rows(bucket.getTabels().get(1)));
	}

	@Test
	public void listsAndFlagsLeaveQueriesOut() throws Exception {
		// Queries 2 to 5 each differ from query 1 in one column: table name, function, status and
		// the SYNC flag.
		Db.addQuery(con, 1, "ITEM", "POS", "A", "T", "T", "T", "SELECT 1");
		Db.addQuery(con, 2, "PRICE", "POS", "A", "T", "T", "T", "SELECT 2");
		Db.addQuery(con, 3, "ITEM", "BO", "A", "T", "T", "T", "SELECT 3");
		Db.addQuery(con, 4, "ITEM", "POS", "X", "T", "T", "T", "SELECT 4");
		Db.addQuery(con, 5, "ITEM", "POS", "A", "T", "F", "T", "SELECT 5");
		List<String> tables = Arrays.asList("ITEM");
		List<String> functions = Arrays.asList("POS");
		List<String> status = Arrays.asList("A");

		assertEquals("[1]", ids(services.getBucket(con, tables, functions, status, true, true, true, noParameters)));
		// With these flags, query 5's F no longer leaves it out, while the lists still do.
		assertEquals("[1, 5]", ids(services.getBucket(con, tables, functions, status, null, false, null, noParameters)));
	}

	@Test
	public void aFailingQueryIsReported() throws Exception {
		Db.addQuery(con, 1, "BROKEN", "POS", "A", "T", "T", "T", "SELECT * FROM NO_SUCH_TABLE");
		try {
			// The missing table's SQLException is expected to reach the caller rather than the
			// query being skipped.
			services.getBucket(con, null, null, null, null, null, null, noParameters);
			fail();
		} catch (SQLException e) {
		}
	}

	@Test
	public void getTableClosesItsStatementAlsoWhenTheQueryFails() throws Exception {
		List<Statement> statements = new ArrayList<Statement>();
		// Every Statement the proxy hands out is added to statements, whether it was prepared or
		// created.
		Connection recording = Db.recording(con, statements);
		services.getTable(recording, "SELECT CODE FROM SRC_ITEM", "ITEM");
		try {
			services.getTable(recording, "SELECT * FROM NO_SUCH_TABLE", "BROKEN");
			fail();
		} catch (SQLException e) {
		}
		// One statement per getTable call, both closed, the second although its query threw.
		assertEquals(2, statements.size());
		for (Statement statement : statements)
			assertTrue(statement.isClosed());
	}

	/**
	 * The IDs of the bucket's tables in order, as text such as [1, 5].
	 */
	static String ids(Bucket bucket) {
		List<BigDecimal> ids = new ArrayList<BigDecimal>();
		for (Table table : bucket.getTabels())
			ids.add(table.getId());
		return ids.toString();
	}

}
