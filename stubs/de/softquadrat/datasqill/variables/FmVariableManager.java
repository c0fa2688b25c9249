package de.softquadrat.datasqill.variables;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

/**
 * Stand-in for the framework's variable manager: named string variables that resolve in
 * FreeMarker templates.
 */
public class FmVariableManager
{
	/** FreeMarker configuration. */
	private static final Configuration CONFIGURATION = new Configuration(Configuration.VERSION_2_3_32);
	/** Variables by name. */
	private final Map<String, String> variables;

	/**
	 * @param variables The request's variables
	 */
	public FmVariableManager(Map<String, String> variables)
	{
		this.variables = variables;
	}

	/**
	 * @param name The variable name
	 * @param value The value
	 */
	public void setVariable(String name, String value)
	{
		variables.put(name, value);
	}

	/**
	 * @param text A FreeMarker template
	 * @return The text with the variables resolved
	 */
	public String processTemplate(String text)
	throws IOException, TemplateException
	{
		StringWriter out = new StringWriter();
		new Template(null, text, CONFIGURATION).process(variables, out);
		return out.toString();
	}
}
