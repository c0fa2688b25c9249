package de.softquadrat.datasqill.modules;

/**
 * Stand-in for the framework's statistic: one named value that a module reports.
 *
 * @param hostId The host (or database) the value was measured on
 * @param name The statistic name
 * @param value The value
 */
public record datasqillStatistic(long hostId, String name, long value)
{
}
