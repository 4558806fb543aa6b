package com.qualarix.id.pos.bucket;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.qualarix.id.pos.bucket.bean.Row;
import com.qualarix.id.pos.bucket.bean.Table;

/**
 * The caller's part for the tests and the example: connections to the database that
 * stubs/with-database.sh starts, and statements run with their values as parameters.
 */
public class Db {

	public static Connection connect(boolean autoCommit) throws SQLException {
		Connection con = DriverManager.getConnection(System.getenv("BUCKET_JDBC_URL"));
		con.setAutoCommit(autoCommit);
		return con;
	}

	/**
	 * Hands back the connection with each statement that it prepares added to the list.
	 */
	public static Connection recording(Connection con, List<Statement> statements) {
		return (Connection) Proxy.newProxyInstance(Db.class.getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
			try {
				Object result = method.invoke(con, args);
				if (result instanceof Statement)
					statements.add((Statement) result);
				return result;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	public static void run(Connection con, String sql, Object... values) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			ps.setObject(i + 1, values[i]);
		ps.execute();
		ps.close();
	}

	/**
	 * Creates QUERY_TABLE anew from the schema file shipped with the library.
	 */
	public static void createQueryTable(Connection con) throws Exception {
		run(con, "DROP TABLE IF EXISTS QUERY_TABLE");
		InputStream in = Db.class.getResourceAsStream("/sql/QUERY_TABLE.sql");
		run(con, new String(in.readAllBytes(), StandardCharsets.UTF_8));
		in.close();
	}

	/**
	 * Stores one query: ID, TABLE_NAME, TABLE_FUNC, STATUS, SETUP, SYNC, DAILY, SQL_QUERY, DEST_TABLE,
	 * PRE_PROCESS, POST_PROCESS, ROW_PRE_PROCESS and ROW_POST_PROCESS, in that order; those left out are null.
	 */
	public static void addQuery(Connection con, Object... values) throws SQLException {
		run(con, "INSERT INTO QUERY_TABLE (ID, TABLE_NAME, TABLE_FUNC, STATUS, SETUP, SYNC, DAILY, SQL_QUERY, DEST_TABLE, "
				+ "PRE_PROCESS, POST_PROCESS, ROW_PRE_PROCESS, ROW_POST_PROCESS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", Arrays.copyOf(values, 13));
	}

	public static String rows(Table table) {
		List<List<Object>> rows = new ArrayList<List<Object>>();
		for (Row row : table.getRows())
			rows.add(row.getDatas());
		return rows.toString();
	}

}
