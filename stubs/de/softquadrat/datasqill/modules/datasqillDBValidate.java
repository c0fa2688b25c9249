package de.softquadrat.datasqill.modules;

import de.datasqill.dsproxy.DsProxyConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the framework's statement validation: checks a query on its database without
 * running it.
 */
public class datasqillDBValidate
{
	/**
	 * Prepares the query and reads its result metadata. On a database error the answer gets error
	 * code -1, the database's message and the query.
	 *
	 * @param connection The database
	 * @param answer The answer
	 * @param query The query
	 * @return Whether the query is valid
	 */
	public static boolean validateSQLStatement(
		DsProxyConnection connection,
		datasqillTransformationAnswer answer,
		String query)
	{
		try
		{
			readTables(connection, query);
			return true;
		}
		catch (SQLException ex)
		{
			answer.setErrorCode(-1);
			answer.setErrorMessage(ex.getMessage());
			answer.setResultingStatement(query);
			return false;
		}
	}

	/**
	 * Adds the tables the query reads to the answer's dependencies.
	 *
	 * @param connection The database
	 * @param answer The answer
	 * @param query The query
	 */
	public static void setStatementDependency(
		DsProxyConnection connection,
		datasqillTransformationAnswer answer,
		String query)
	throws SQLException
	{
		answer.getDependencies().addAll(readTables(connection, query));
	}

	/**
	 * @param connection The database
	 * @param query The query, prepared but not run
	 * @return The distinct table names of the query's result columns
	 */
	private static Set<String> readTables(DsProxyConnection connection, String query)
	throws SQLException
	{
		Set<String> tables = new LinkedHashSet<String>();
		try (PreparedStatement statement = connection.prepareStatement(query))
		{
			ResultSetMetaData metaData = statement.getMetaData();
			for (int colNo = 1; colNo <= metaData.getColumnCount(); colNo++)
			{
				if (!metaData.getTableName(colNo).isEmpty())
				{
					tables.add(metaData.getTableName(colNo));
				}
			}
		}
		return tables;
	}
}
