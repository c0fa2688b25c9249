package de.softquadrat.datasqill.modulelibrary;

import de.datasqill.dsproxy.DsProxyConnection;
import de.softquadrat.datasqill.entity.trigger.TriggerStatement;
import de.softquadrat.datasqill.modules.datasqillStatistic;
import de.softquadrat.datasqill.modules.datasqillTransformationAnswer;
import de.softquadrat.datasqill.modules.datasqillTransformationRequest;
import de.softquadrat.datasqill.variables.FmVariableManager;

import java.sql.PreparedStatement;
import java.util.List;

/**
 * Stand-in for the framework's database runtime: common variables, triggers and database
 * statistics.
 */
public class DatabaseRuntimeInterface
{
	/**
	 * Sets the variables every template may use: request_id, command and source_database_id.
	 *
	 * @param request The request
	 * @param variableManager The variable manager
	 * @param sourceConnection The source database
	 * @param targetConnection The target database, not used here
	 */
	public static void setCommonVariables(
		datasqillTransformationRequest request,
		FmVariableManager variableManager,
		DsProxyConnection sourceConnection,
		DsProxyConnection targetConnection)
	{
		variableManager.setVariable("request_id", String.valueOf(request.getRequestId()));
		variableManager.setVariable("command", request.getCommand());
		variableManager.setVariable("source_database_id", String.valueOf(sourceConnection.getDatabaseID()));
	}

	/**
	 * Runs in list order each statement of the trigger for the database, its SQL resolved by the
	 * variable manager, and adds a statistic with its update count.
	 *
	 * @param connection The database to run on
	 * @param triggerName The trigger name
	 * @param databaseId The database id the statements must have
	 * @param statements All trigger statements
	 * @param variableManager The variable manager
	 * @param statList The statistics
	 */
	public static void runTrigger(
		DsProxyConnection connection,
		String triggerName,
		Long databaseId,
		List<TriggerStatement> statements,
		FmVariableManager variableManager,
		List<datasqillStatistic> statList)
	throws Exception
	{
		for (TriggerStatement statement : statements)
		{
			if (statement.triggerName().equals(triggerName) && statement.databaseId().equals(databaseId))
			{
				try (PreparedStatement trigger = connection.prepareStatement(variableManager.processTemplate(statement.sql())))
				{
					trigger.execute();
					statList.add(new datasqillStatistic(databaseId, triggerName, trigger.getUpdateCount()));
				}
			}
		}
	}

	/**
	 * Adds the number of statements the connection prepared to the answer's statistics.
	 *
	 * @param connection The database
	 * @param answer The answer
	 */
	public static void addDatabaseStatistics(DsProxyConnection connection, datasqillTransformationAnswer answer)
	{
		answer.getStatistics().add(
			new datasqillStatistic(connection.getDatabaseID(), "db_statements", connection.getStatementCount()));
	}
}
