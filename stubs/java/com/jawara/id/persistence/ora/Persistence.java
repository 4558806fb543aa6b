/*
 * Stand-in for the persistence library com.jawara.id.persistence, which no registry serves:
 * only what this project calls, written from its callers, over plain JDBC.
 */
package com.jawara.id.persistence.ora;

import com.jawara.id.persistence.anno.Alias;
import com.jawara.id.persistence.anno.Table;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class Persistence {

	/**
	 * One new instance per row of the table that @Table names, each public field set from the
	 * column of the same name, whatever its case.
	 */
	public static <T> List<T> load(Connection con, Class<T> type) throws InstantiationException, IllegalAccessException, SQLException {
		List<T> list = new ArrayList<T>();
		Statement st = con.createStatement();
		ResultSet rs = st.executeQuery("SELECT * FROM " + type.getAnnotation(Table.class).value() + " " + type.getAnnotation(Alias.class).value());
		ResultSetMetaData md = rs.getMetaData();
		while (rs.next()) {
			T item = type.newInstance();
			for (Field field : type.getFields()) {
				for (int i = 1; i <= md.getColumnCount(); i++) {
					if (md.getColumnName(i).equalsIgnoreCase(field.getName()))
						field.set(item, rs.getObject(i, field.getType()));
				}
			}
			list.add(item);
		}
		rs.close();
		st.close();
		return list;
	}

}
