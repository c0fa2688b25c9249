package de.softquadrat.datasqill.entity.trigger;

/**
 * Stand-in for the framework's trigger statement: one SQL statement that runs on a database when
 * the trigger of that name fires.
 *
 * @param triggerName The trigger name, such as "After Source Open"
 * @param databaseId The database the statement runs on
 * @param sql The SQL, a template of the variable manager
 */
public record TriggerStatement(String triggerName, Long databaseId, String sql)
{
}
