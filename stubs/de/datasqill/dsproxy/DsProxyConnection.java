package de.datasqill.dsproxy;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Stand-in for the framework's database proxy: a JDBC connection opened with the system
 * properties db.ID.url, db.ID.user and db.ID.password, counting the statements it prepares.
 */
public class DsProxyConnection
	implements AutoCloseable
{
	/** The JDBC connection. */
	private final Connection connection;
	/** The database id. */
	private final Long databaseId;
	/** Statements prepared. */
	private long statementCount = 0;

	/**
	 * @param connection The JDBC connection
	 * @param databaseId The database id
	 */
	private DsProxyConnection(Connection connection, Long databaseId)
	{
		this.connection = connection;
		this.databaseId = databaseId;
	}

	/**
	 * @param databaseId The database id
	 * @return A connection to that database
	 */
	public static DsProxyConnection createConnection(Long databaseId)
	throws SQLException
	{
		String key = "db." + databaseId + ".";
		return new DsProxyConnection(
			DriverManager.getConnection(
				System.getProperty(key + "url"),
				System.getProperty(key + "user"),
				System.getProperty(key + "password")),
			databaseId);
	}

	/**
	 * @param sql The SQL
	 * @return The prepared statement
	 */
	public PreparedStatement prepareStatement(String sql)
	throws SQLException
	{
		statementCount++;
		return connection.prepareStatement(sql);
	}

	/**
	 * @return The database id
	 */
	public Long getDatabaseID()
	{
		return databaseId;
	}

	/**
	 * @return The number of statements prepared
	 */
	public long getStatementCount()
	{
		return statementCount;
	}

	/**
	 * Closes the JDBC connection.
	 */
	public void close()
	throws SQLException
	{
		connection.close();
	}
}
