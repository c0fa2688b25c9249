package de.softquadrat.datasqill.modules;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the answer a module hands back to the scheduling server.
 */
public class datasqillTransformationAnswer
{
	/** Request id. */
	private final long requestId;
	/** Error code, 0 for success. */
	private long errorCode;
	/** Error message. */
	private String errorMessage;
	/** The statement that failed. */
	private String resultingStatement;
	/** Rows processed, -1 when none were. */
	private long rowsProcessed;
	/** Statistics. */
	private final List<datasqillStatistic> statistics = new ArrayList<datasqillStatistic>();
	/** Tables the validated statement reads. */
	private final List<String> dependencies = new ArrayList<String>();

	/**
	 * @param requestId The request id
	 * @param errorCode The error code
	 * @param moduleName The module's name, not kept here
	 * @param errorMessage The error message
	 * @param returnCode The server's return code, not kept here
	 * @param resultingStatement The statement that failed
	 * @param rowsProcessed The rows processed
	 * @param statistics Statistics to start with, not kept here (the module passes null)
	 * @param dependencies Tables to start with, not kept here (the module passes null)
	 */
	public datasqillTransformationAnswer(
		long requestId,
		long errorCode,
		String moduleName,
		String errorMessage,
		long returnCode,
		String resultingStatement,
		long rowsProcessed,
		List<datasqillStatistic> statistics,
		List<String> dependencies)
	{
		this.requestId = requestId;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.resultingStatement = resultingStatement;
		this.rowsProcessed = rowsProcessed;
	}

	/**
	 * @return The request id
	 */
	public long getRequestId()
	{
		return requestId;
	}

	/**
	 * @return The error code, 0 for success
	 */
	public long getErrorCode()
	{
		return errorCode;
	}

	/**
	 * @param errorCode The error code
	 */
	public void setErrorCode(long errorCode)
	{
		this.errorCode = errorCode;
	}

	/**
	 * @return The error message
	 */
	public String getErrorMessage()
	{
		return errorMessage;
	}

	/**
	 * @param errorMessage The error message
	 */
	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	/**
	 * @return The statement that failed
	 */
	public String getResultingStatement()
	{
		return resultingStatement;
	}

	/**
	 * @param resultingStatement The statement that failed
	 */
	public void setResultingStatement(String resultingStatement)
	{
		this.resultingStatement = resultingStatement;
	}

	/**
	 * @return The rows processed
	 */
	public long getRowsProcessed()
	{
		return rowsProcessed;
	}

	/**
	 * @param rowsProcessed The rows processed
	 */
	public void setRowsProcessed(long rowsProcessed)
	{
		this.rowsProcessed = rowsProcessed;
	}

	/**
	 * @return The statistics, to which more can be added
	 */
	public List<datasqillStatistic> getStatistics()
	{
		return statistics;
	}

	/**
	 * Adds the statistics after those already held, so the database statistics stay.
	 *
	 * @param statistics The module's statistics
	 */
	public void setStatistics(List<datasqillStatistic> statistics)
	{
		this.statistics.addAll(statistics);
	}

	/**
	 * @return The tables the validated statement reads, to which more can be added
	 */
	public List<String> getDependencies()
	{
		return dependencies;
	}
}
