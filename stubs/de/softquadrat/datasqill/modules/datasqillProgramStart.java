package de.softquadrat.datasqill.modules;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Stand-in for the scheduling server's hand-over to a module process: reads the request from a
 * request file, runs the module and prints its answer.
 */
public class datasqillProgramStart
{
	/**
	 * Reads a request file. Its db.* and mail.* keys, which stand in for the server's repository,
	 * become system properties.
	 *
	 * @param path The request file
	 * @return The request
	 */
	public static datasqillTransformationRequest load(String path)
	throws IOException
	{
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(Path.of(path)))
		{
			properties.load(reader);
		}
		for (String key : properties.stringPropertyNames())
		{
			if (key.startsWith("db.") || key.startsWith("mail."))
			{
				System.setProperty(key, properties.getProperty(key));
			}
		}
		return new datasqillTransformationRequest(properties);
	}

	/**
	 * Runs the program on the request file args[0] and prints the answer. Exits with 1 when the
	 * error code is not 0 or the program throws.
	 *
	 * @param args The request file's path
	 * @param program The module
	 */
	public static void init(String[] args, datasqillProgram program)
	{
		try
		{
			datasqillTransformationAnswer answer = program.execute(load(args[0]));
			System.out.println("request id: " + answer.getRequestId());
			System.out.println("error code: " + answer.getErrorCode());
			System.out.println("error message: " + answer.getErrorMessage());
			System.out.println("resulting statement: " + answer.getResultingStatement());
			System.out.println("rows processed: " + answer.getRowsProcessed());
			for (datasqillStatistic statistic : answer.getStatistics())
			{
				System.out.println("statistic: host " + statistic.hostId() + ", " + statistic.name() + " = " + statistic.value());
			}
			for (String table : answer.getDependencies())
			{
				System.out.println("dependency: " + table);
			}
			if (answer.getErrorCode() != 0)
			{
				System.exit(1);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			System.exit(1);
		}
	}
}
