package com.zennomex.util;

import com.quatetix.MasDatabaseServlet;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Hands out database connections: the host's DataSource once MasDatabaseServlet is initialised,
 * otherwise a JDBC connection from the settings in Interface.properties.
 */
public class DBUtil {

	public static Connection getConnection() throws SQLException {
		if (MasDatabaseServlet.servletInit()) {
			return MasDatabaseServlet.getConnection();
		}
		Properties prop = new Properties();
		try (InputStream in = DBUtil.class.getClassLoader().getResourceAsStream("Interface.properties")) {
			prop.load(in);
		} catch (IOException e) {
			throw new SQLException("Interface.properties could not be read", e);
		}
		return DriverManager.getConnection(prop.getProperty("jdbc_url"), prop.getProperty("jdbc_user"),
				prop.getProperty("jdbc_password"));
	}

	/**
	 * Closes a ResultSet, Statement or Connection; null is ignored and errors are only printed.
	 */
	public static void close(AutoCloseable resource) {
		if (resource == null) {
			return;
		}
		try {
			resource.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
