package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.entity.validate.ObjectDs;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the action of a request: its SQL, attributes, source and target objects.
 */
public class datasqillTransformationAction
{
	/** The request file's keys. */
	private final Properties properties;
	/** Source objects. */
	private final List<ObjectDs> sources;
	/** Target objects. */
	private final List<ObjectDs> targets;

	/**
	 * @param properties The request file's keys
	 */
	datasqillTransformationAction(Properties properties)
	{
		this.properties = properties;
		sources = objects("source.");
		targets = objects("target.");
	}

	/**
	 * @param prefix The key prefix
	 * @return The objects "type id,database id,name" under the prefix
	 */
	private List<ObjectDs> objects(String prefix)
	{
		List<ObjectDs> objects = new ArrayList<ObjectDs>();
		for (String[] fields : datasqillTransformationRequest.numbered(properties, prefix))
		{
			objects.add(new ObjectDs(Long.parseLong(fields[0]), Long.valueOf(fields[1]), fields[2]));
		}
		return objects;
	}

	/**
	 * @return The action's SQL
	 */
	public String getAction()
	{
		return properties.getProperty("action.sql");
	}

	/**
	 * @param name The attribute name
	 * @param defaultValue The value when the attribute is not given
	 * @return The attribute's value
	 */
	public String getAttributesString(String name, String defaultValue)
	{
		return properties.getProperty(name, defaultValue);
	}

	/**
	 * @param objectTypeId The object type id
	 * @return The only target of that type, null when there is none or more than one
	 */
	public ObjectDs getSingleTargetObject(long objectTypeId)
	{
		List<ObjectDs> found = targets.stream().filter(o -> o.objectTypeId() == objectTypeId).toList();
		return (found.size() == 1) ? found.get(0) : null;
	}

	/**
	 * @param objectTypeId The object type id
	 * @return The database id of all sources of that type, null when there is none, -1 when they
	 *         lie in more than one database
	 */
	public Long getSourceServerId(long objectTypeId)
	{
		List<Long> ids = sources.stream().filter(o -> o.objectTypeId() == objectTypeId)
			.map(ObjectDs::databaseId).distinct().toList();
		if (ids.isEmpty())
		{
			return null;
		}
		return (ids.size() == 1) ? ids.get(0) : Long.valueOf(-1);
	}

	/**
	 * @return The id of the host that runs the module
	 */
	public long getExecutingHostId()
	{
		return Long.parseLong(properties.getProperty("host.id"));
	}
}
