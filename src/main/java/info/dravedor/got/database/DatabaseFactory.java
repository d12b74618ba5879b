/*
 * Builds a Database from a JDBC URL with credentials, an open Connection, a DataSource, or a data
 * area's XML configuration. Every route ends in createDatabase(DataSource, ...), which copies the
 * ignore patterns into a DatabaseConfigImpl. It then picks the MySQL or SQL Server implementation
 * from the URL reported by connection metadata. Pools built here are Druid pools, and they are
 * closed again if no database comes of them.
 */
package info.dravedor.got.database;

import com.alibaba.druid.pool.DruidDataSource;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;

import info.dravedor.got.jdbc.JDBCExecuterImpl;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Objects;
import java.util.TimeZone;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public abstract class DatabaseFactory {

	public static Database createDatabase(String url, String username, String password, Collection<String> ignoreReaderRegexs) {
		// The driver is resolved before any pool exists, so an unknown URL prefix fails without
		// creating one.
		String driverClass = getDriverClass(url);
		if(url.startsWith("jdbc:mysql:")&&url.indexOf("?")==-1) {
			url=url+"?serverTimezone="+TimeZone.getDefault().getID();
		}

		DataSource dataSource = createDataSource(url, username, password, driverClass);
		return createDatabaseOrClose(dataSource, ignoreReaderRegexs);
	}

	public static Database createDatabase(Connection connection, Collection<String> ignoreReaderRegexs) {
		// With suppressClose true, close calls on connections from this source are ignored, so the
		// caller's connection stays open after the metadata check.
		SingleConnectionDataSource dataSource = new SingleConnectionDataSource(connection, true);
		return createDatabase(dataSource, ignoreReaderRegexs);
	}

	public static Database createDatabase(DataSource dataSource, Collection<String> ignoreReaderRegexs) {

		Database database = null;
		DatabaseConfigImpl databaseConfigImpl = new DatabaseConfigImpl();
		// A null collection means no table is ignored.
		if (ignoreReaderRegexs != null) {
			for (String ignoreReaderRegex : ignoreReaderRegexs) {
				databaseConfigImpl.addIgnoreReaderRegex(ignoreReaderRegex);
			}

		}
		// A connection is borrowed only to read the URL from metadata and is returned at the end
		// of the try; only mysql and sqlserver URLs yield a database.
		try (Connection connection = dataSource.getConnection()) {
			String url = connection.getMetaData().getURL();
			if (url.startsWith("jdbc:mysql")) {
				database = new MySQLDatabaseImpl(new JDBCExecuterImpl(dataSource), databaseConfigImpl);
			} else if (url.startsWith("jdbc:sqlserver")) {
				database = new SQLServerDatabaseImpl(new JDBCExecuterImpl(dataSource), databaseConfigImpl);
			} else {
				throw new RuntimeException(String.format("暂不支持的数据库连接【%s】", url));
			}

		} catch (SQLException e) {
			throw new RuntimeException("数据库连接异常!", e);
		}
		return database;
	}

	public static Database createDatabaseFromDataArea(String dataArea, Collection<String> ignoreReaderRegexs) {
		// A null data area is rejected with a NullPointerException carrying this message.
		Objects.requireNonNull(dataArea,"dataArea账套不允许null。");
		DravedorEnvironment dravedorEnvironment = ObjectContainer.getInstance(DravedorEnvironment.class);
		// The data area name picks the file dataArea.<name>.xml under the Dravedor directory.
		File configuration = new File(dravedorEnvironment.getDravedorDir(), "Project/Server/DravedorERP/WEB-INF/config/dataArea/dataArea." + dataArea + ".xml");
		if (!configuration.exists()) {
			throw new RuntimeException(String.format("账套【%s】配置文件不存在。", dataArea));
		}
		DataSource dataSource;
		try {
			// external entities and DTDs are not resolved
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = reader.read(new StringReader(FileUtils.readFileToString(configuration, "UTF-8")));
			Element configurationElement = document.getRootElement();

			// The file must hold hibernate-configuration, then session-factory, with property
			// elements for url, username, password and driver_class; any missing element ends in
			// the RuntimeException below, naming the data area and file.
			Element sessionFactoryElement = configurationElement.element("hibernate-configuration").element("session-factory");
			Element urlElement = (Element) sessionFactoryElement.selectSingleNode("property[@name='hibernate.connection.url']");
			Element usernameElement = (Element) sessionFactoryElement.selectSingleNode("property[@name='hibernate.connection.username']");
			Element passwordElement = (Element) sessionFactoryElement.selectSingleNode("property[@name='hibernate.connection.password']");
			Element driverClassElement = (Element) sessionFactoryElement.selectSingleNode("property[@name='hibernate.connection.driver_class']");

			// Here the driver class comes from the file rather than from the URL, and the URL is
			// not given a time zone.
			dataSource = createDataSource(urlElement.getTextTrim(), usernameElement.getTextTrim(), passwordElement.getTextTrim(), driverClassElement.getTextTrim());
		} catch (Exception e) {
			throw new RuntimeException(String.format("解析账套【%s】配置文件异常【%s】", dataArea, configuration.getAbsolutePath()));
		}

		return createDatabaseOrClose(dataSource, ignoreReaderRegexs);
	}

	/**
	 * The pool made here is closed again when no database comes of it, so its threads end.
	 */
	private static Database createDatabaseOrClose(DataSource dataSource, Collection<String> ignoreReaderRegexs) {
		try {
			// The cast holds because both callers pass a pool made by createDataSource.
			return createDatabase(dataSource, ignoreReaderRegexs);
		} catch (RuntimeException e) {
			((DruidDataSource) dataSource).close();
			throw e;
		}
	}

	private static DataSource createDataSource(String url, String username, String password, String driverClass) {
		DruidDataSource dataSource = new DruidDataSource();
		dataSource.setName("GotDatabase");
		dataSource.setUrl(url);
		dataSource.setUsername(username);
		dataSource.setPassword(password);
		dataSource.setDriverClassName(driverClass);

		// The evictor runs every 10 s; idle connections may be evicted after 60 s and are evicted
		// by 600 s.
		dataSource.setTimeBetweenEvictionRunsMillis(10000);
		dataSource.setMinEvictableIdleTimeMillis(60000);
		dataSource.setMaxEvictableIdleTimeMillis(600000);

		dataSource.setValidationQuery("select 1");
		// Each connection is validated with "select 1" when borrowed and while idle, for at most
		// 5 seconds.
		dataSource.setValidationQueryTimeout(5);
		dataSource.setTestOnBorrow(true);
		dataSource.setTestWhileIdle(true);

		// With abandoned removal off, connections held for a long time are not reclaimed by the
		// pool.
		dataSource.setRemoveAbandoned(false);
		dataSource.setRemoveAbandonedTimeoutMillis(1800000);
		dataSource.setLogAbandoned(true);

		// The pool size follows the processor count; e.g. 8 processors allow at most 8 active
		// connections.
		dataSource.setMaxActive(Runtime.getRuntime().availableProcessors());
		// When connections keep failing, a borrower gets the error instead of waiting forever.
		dataSource.setFailFast(true);
		return dataSource;
	}

	/**
	 * Maps the URL prefix to a driver class name; any other prefix throws before a pool is made.
	 */
	private static String getDriverClass(String url) {
		String driverClass;
		if (url.startsWith("jdbc:mysql")) {
			driverClass = "com.mysql.cj.jdbc.Driver";
		} else if (url.startsWith("jdbc:sqlserver")) {
			driverClass = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
		} else if (url.startsWith("jdbc:oracle")) {
			driverClass = "oracle.jdbc.driver.OracleDriver";
		} else {
			throw new RuntimeException(String.format("无法识别的数据库类型【%s】", url));
		}
		return driverClass;
	}
}
