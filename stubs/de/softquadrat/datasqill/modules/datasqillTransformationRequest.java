package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.entity.trigger.TriggerStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the request the scheduling server hands to a module, read from a request file
 * (see README.md for its keys).
 */
public class datasqillTransformationRequest
{
	/** The request file's keys. */
	private final Properties properties;
	/** The action. */
	private final datasqillTransformationAction action;
	/** Trigger statements in file order. */
	private final List<TriggerStatement> triggerStatements = new ArrayList<TriggerStatement>();

	/**
	 * @param properties The request file's keys
	 */
	public datasqillTransformationRequest(Properties properties)
	{
		this.properties = properties;
		action = new datasqillTransformationAction(properties);
		for (String[] fields : numbered(properties, "trigger."))
		{
			triggerStatements.add(new TriggerStatement(fields[0], Long.valueOf(fields[1]), fields[2]));
		}
	}

	/**
	 * Reads the keys prefix1, prefix2, ... up to the first missing one, each split at its first
	 * two commas into three fields.
	 *
	 * @param properties The request file's keys
	 * @param prefix The key prefix
	 * @return The fields of each key in order
	 */
	static List<String[]> numbered(Properties properties, String prefix)
	{
		List<String[]> list = new ArrayList<String[]>();
		for (int i = 1; properties.containsKey(prefix + i); i++)
		{
			list.add(properties.getProperty(prefix + i).split(",", 3));
		}
		return list;
	}

	/**
	 * @return The request id
	 */
	public long getRequestId()
	{
		return Long.parseLong(properties.getProperty("request.id"));
	}

	/**
	 * @return The command, such as "Run" or "Validate"
	 */
	public String getCommand()
	{
		return properties.getProperty("command");
	}

	/**
	 * @return The trigger statements in file order
	 */
	public List<TriggerStatement> getTriggerStatementList()
	{
		return triggerStatements;
	}

	/**
	 * @return The action
	 */
	public datasqillTransformationAction getAction()
	{
		return action;
	}

	/**
	 * @return The request variables, the keys var.NAME
	 */
	public Map<String, String> getVariables()
	{
		Map<String, String> variables = new HashMap<String, String>();
		for (String key : properties.stringPropertyNames())
		{
			if (key.startsWith("var."))
			{
				variables.put(key.substring(4), properties.getProperty(key));
			}
		}
		return variables;
	}
}
