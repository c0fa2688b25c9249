package de.softquadrat.datasqill.modules;

import java.util.Map;

/**
 * Stand-in for the framework's module interface: a module answers one request.
 */
public interface datasqillProgram
{
	/**
	 * Runs the request.
	 *
	 * @param request The request
	 * @return The answer
	 */
	datasqillTransformationAnswer execute(datasqillTransformationRequest request)
	throws Exception;

	/**
	 * @param request The request
	 * @return The request's variables, for the variable manager
	 */
	default Map<String, String> getVariableManager(datasqillTransformationRequest request)
	{
		return request.getVariables();
	}
}
