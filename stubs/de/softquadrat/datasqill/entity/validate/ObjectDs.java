package de.softquadrat.datasqill.entity.validate;

/**
 * Stand-in for the framework's object: a source or target object of an action.
 *
 * @param objectTypeId The object type id
 * @param databaseId The database that holds the object
 * @param objectName The object name
 */
public record ObjectDs(long objectTypeId, Long databaseId, String objectName)
{
	/**
	 * @return The object name
	 */
	public String getObjectName()
	{
		return objectName;
	}
}
