import de.datasqill.dsproxy.DsProxyConnection;
import de.softquadrat.datasqill.entity.trigger.TriggerStatement;
import de.softquadrat.datasqill.entity.validate.ObjectDs;
import de.softquadrat.datasqill.mail.DatasqillMail;
import de.softquadrat.datasqill.modulelibrary.DatabaseRuntimeInterface;
import de.softquadrat.datasqill.modules.datasqillDBValidate;
import de.softquadrat.datasqill.modules.datasqillProgram;
import de.softquadrat.datasqill.modules.datasqillProgramStart;
import de.softquadrat.datasqill.modules.datasqillStatistic;
import de.softquadrat.datasqill.modules.datasqillTransformationAnswer;
import de.softquadrat.datasqill.modules.datasqillTransformationRequest;
import de.softquadrat.datasqill.variables.FmVariableManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Send mail module for datasqill.
 * Each line of the result set is one mail.
 */
public class DsModSendMail
	implements datasqillProgram
{
	private static final Logger LOGGER = Logger.getLogger("de.softquadrat.datasqill.modules");

	/** Memory usage cache. */
	private long memoryUsage = 0;
	/** Time to measure read time. */
	private long startTime;
	
	/** Duration of first access */
	private long firstFetchTime = 0;
	/** Access time on open, fetch and close Statement. */
	private long readTime = 0;
	/** Access time on write. */
	private long writeTime = 0;
	/** Time spent substituting variables in subject, body and address. */
	private long convertTime = 0;
	/** Trigger statements */
	private List<TriggerStatement> trigStmt;
	/** Variable manager */
	private FmVariableManager variableManager;
	/** List of statistics. */
	private List<datasqillStatistic> statList = new ArrayList<datasqillStatistic>();
	/** TA answer */
	private datasqillTransformationAnswer response;
	
	/**
     * Changes all occurances of all ${xxx} and ${xxx:yyy} substrings in 
     * all strings of a string array in one step
     * 
     * @param modStrings The strings on which to perform the changes
	 * @param variableName The variable name, starting with ${ and ending with }
     * @param Value The new value of the variable
     */
    static void replaceVariables(
    		String[] modStrings, 
    		String variableName, 
    		String Value)
    {
		for (int i=0; i<modStrings.length;i++)
		{
            // String.replace replaces every literal occurrence, not a pattern. A null value
            // becomes an empty string.
            modStrings[i] = modStrings[i].replace(variableName, (Value == null) ? "" : Value);
		}
    }
    
	/**
	 * When doRun is false, nothing is sent. The query is only validated between the "Before
	 * Validate" and "After Validate" triggers.
	 */
	public void Sendmail (
			boolean doRun,
			DsProxyConnection dbConSourceDb,
			String query,
			String senderAddress,
			String senderAlias,
			String mailAddressName,
			String subject, 
			String mailBody, 
			String mailBodyMimeType,
			String attachmentColumns)
	throws Exception
	{
		if (doRun)
		{
			// use try with ressources to autoclose all ressources
			int rowsProcessed = 0;
			
			try (PreparedStatement selectStatement = dbConSourceDb.prepareStatement(query))
			{
				try (ResultSet resultSet = selectStatement.executeQuery())
				{
					// Determine column indices
					ResultSetMetaData metaData = resultSet.getMetaData();
					int columnCount = metaData.getColumnCount();
					// for each column name store the position
					Map<String,Integer> columnNameToNumber = new HashMap<String,Integer>();
					for (int colNo = 1; colNo <= columnCount; colNo++)
					{
						// Names are lower-cased. If two columns share a name, the later one wins.
						columnNameToNumber.put(
								metaData.getColumnName(colNo).toLowerCase(),
								colNo
						);
					}
					
					String[] attachmentColumnsNames = null;
					if (attachmentColumns != null)
					{
						attachmentColumnsNames = attachmentColumns.split(",");
					}
					
					// for all rows in the result set
					String homeDirectory = System.getProperty("user.home");
					while (resultSet.next())
					{
						// save time on fetching the first row
						if (rowsProcessed == 0)
						{
							// Measured from the start of execute, not from the start of
							// this query.
							firstFetchTime = System.nanoTime() - startTime;
						}
						
						// The first row's read time runs from the start of execute, so it also
						// counts opening the connection, the triggers and any mail list query.
						// Later rows count from the previous send to the next fetch, in
						// nanoseconds.
						readTime = readTime + System.nanoTime() - startTime;
						startTime = System.nanoTime();
						
						// The templates are copied again for every row, so one row's values never
						// carry over into the next mail.
						String[] modStrings = new String[3];
						modStrings[0] = subject;
						modStrings[1] = mailBody;
						modStrings[2] = mailAddressName;
						
						// for each column in the row
						for (int colNo = 1; colNo <= columnCount; colNo++)
						{
							// Column type and name in lower case, value as string
							String columnType = metaData.getColumnTypeName(colNo).toLowerCase();
							String columnName = metaData.getColumnName(colNo).toLowerCase();
							String stringValue = resultSet.getString(colNo);
							
							// Plain ${col} is replaced first, then ${date:col}, ${timestamp:col},
							// ${number:col} and ${string:col}. A SQL NULL becomes an empty string
							// here, in ${number:col} and in ${string:col}.
							replaceVariables(modStrings, "${" + columnName + "}", stringValue);
							
						    // This matches only type names that are exactly "date" or "timestamp"
						    // after lower-casing.
						    if ("date".equals(columnType) || "timestamp".equals(columnType))
						    {
								// Perform additional substitutions in case a column is a date or timestamp
								Timestamp resultTimestamp = resultSet.getTimestamp(colNo);
								if (resultTimestamp == null)
								{
									replaceVariables(modStrings, "${date:" + columnName + "}", null);
									replaceVariables(modStrings, "${timestamp:" + columnName + "}", null);
								}
								else
								{
									// The fields come from the JVM default time zone, so the
									// rendered values depend on it.
									Calendar cal = Calendar.getInstance(); // locale-specific
									cal.setTime(resultTimestamp);
									int year = cal.get(Calendar.YEAR);
									// Calendar.MONTH counts from 0, so January becomes 1.
									int month = cal.get(Calendar.MONTH) + 1;
									int day = cal.get(Calendar.DAY_OF_MONTH);
									int hour = cal.get(Calendar.HOUR_OF_DAY);
									int minute = cal.get(Calendar.MINUTE);
									int second = cal.get(Calendar.SECOND);
									
									// $date:xxx
									replaceVariables(modStrings, "${date:" + columnName + "}", String.format("DATE '%4d-%02d-%02d'", year, month, day));
									// $timestamp:xxx
									replaceVariables(modStrings, "${timestamp:" + columnName + "}", String.format("TIMESTAMP '%4d-%02d-%02d %02d:%02d:%02d'", year, month, day, hour, minute, second));
								}
						    }
						    
							// $number:xxx Perform additional Substitutions in case of a number
							replaceVariables(modStrings, "${number:" + columnName + "}", stringValue);
						    
							// $string:xxx Perform additional Substitutions in case of a string
							replaceVariables(modStrings, "${string:" + columnName + "}", (stringValue == null) ? null : "'" + stringValue + "'");
						}

						// Replace all Variables $xxx in subject, body and address
						modStrings[0] = variableManager.processTemplate(modStrings[0]);
						// At finest level the substituted content of each mail is written to the
						// log.
						LOGGER.finest("effective subject: " + modStrings[0]);
						modStrings[1] = variableManager.processTemplate(modStrings[1]);
						LOGGER.finest("effective body: " + modStrings[1]);
						modStrings[2] = variableManager.processTemplate(modStrings[2]);
						LOGGER.finest("effective address: " + modStrings[2]);
						
						// Prepare mail
						convertTime = convertTime + System.nanoTime() - startTime;
						startTime = System.nanoTime();
						
						// The address template is also resolved per row, so each row can go to its
						// own recipient.
						DatasqillMail mail = new DatasqillMail(
								senderAddress, 
								senderAlias,
								modStrings[2],
								modStrings[0],
								modStrings[1],
								mailBodyMimeType
						);
						
						if (attachmentColumnsNames != null)
						{
							for (int i=0; i<attachmentColumnsNames.length; i++)
							{
								String columnName = attachmentColumnsNames[i].trim().toLowerCase();
								
								// Names from the attribute are trimmed and lower-cased, as the map
								// keys are lower-case column names.
								if (columnNameToNumber.containsKey(columnName))
								{
									String attachment_name;
									String attachment_type = "char";
									String attachment_mimetype = null;
									
									if (columnNameToNumber.containsKey(columnName + "_name"))
									{
										attachment_name = resultSet.getString(columnNameToNumber.get(columnName + "_name"));
									}
									else
									{
										attachment_name = null;
									}
									
									if (columnNameToNumber.containsKey(columnName + "_type"))
									{
										attachment_type = resultSet.getString(columnNameToNumber.get(columnName + "_type"));
									}

									if (columnNameToNumber.containsKey(columnName + "_mimetype"))
									{
										attachment_mimetype = resultSet.getString(columnNameToNumber.get(columnName + "_mimetype"));
									}
									
									// Without a _type column the type is "char". A _type column
									// holding NULL or any other value falls through to the binary
									// branch.
									if ("char".equals(attachment_type))
									{
								    	// LOB is a Character LOB
								    	if (attachment_name == null)
								    	{
								    		// The default name uses the position in the attachment
								    		// list. For example, the second listed column becomes
								    		// attachment_1.
								    		attachment_name = "attachment_" + i;
								    	}
								    	if (attachment_mimetype == null)
								    	{
								    		attachment_mimetype = "text/plain";
								    	}
										
										mail.addStringAttachment(
											resultSet.getString(columnNameToNumber.get(columnName)),
											attachment_name,
											attachment_mimetype
										);
									}
									else if ("file".equals(attachment_type))
									{
								    	if (attachment_name == null)
								    	{
								    		attachment_name = resultSet.getString(columnNameToNumber.get(columnName));
								    	}
								    	
										mail.addFileAttachment(
											homeDirectory + "/" + resultSet.getString(columnNameToNumber.get(columnName)),
											attachment_name
										);
									}
									else
									{
								    	// LOB is a Binary LOB
								    	if (attachment_mimetype == null)
								    	{
								    		attachment_mimetype = "application/octet-stream";
								    	}
								    	if (attachment_name == null)
								    	{
								    		attachment_name = "attachment_" + i;
								    	}
								    	
										byte[] binaryData = resultSet.getBytes(columnNameToNumber.get(columnName));
										
										mail.addBinaryAttachment(
											binaryData,
											attachment_name,
											attachment_mimetype
										);
									}
								}
							}
						}
						
						// Send mail
						mail.send();
						
						writeTime = writeTime + System.nanoTime() - startTime;
						startTime = System.nanoTime();
						
						rowsProcessed++;
					}
				}
			}
			
			// An exception from send stops the loop and propagates, so this count is never set for
			// a failed run.
			response.setRowsProcessed(rowsProcessed);
			
			DatabaseRuntimeInterface.addDatabaseStatistics(dbConSourceDb, response);
		}
		else
		{
			// in validate mode
			DatabaseRuntimeInterface.runTrigger(
				dbConSourceDb, 
				"Before Validate",
				dbConSourceDb.getDatabaseID(),
				trigStmt, 
				variableManager, 
				statList
			);
			if (datasqillDBValidate
				.validateSQLStatement(
					dbConSourceDb,
					response,
					query
				)
			)
			{
				
				// Set the return code of the remaining sub statements
				try
				{
					datasqillDBValidate.setStatementDependency(
						dbConSourceDb,
						response,
						query
					);
				}
				catch (Exception ex)
				{
					// A failure while setting dependencies is reported in the response instead of
					// being thrown. The stack trace goes into the resulting statement field.
					response.setErrorCode(-104);
					response.setErrorMessage(ex.getMessage());
					response.setResultingStatement(Arrays.toString(ex.getStackTrace()));
				}
			}
			
			DatabaseRuntimeInterface.runTrigger(
				dbConSourceDb, 
				"After Validate",
				dbConSourceDb.getDatabaseID(),
				trigStmt, 
				variableManager, 
				statList
			);
		}
	}
	
	/**
	 * Builds the response, checks the targets and the source, opens the source connection and runs
	 * Sendmail. Early error returns (-101, -102, -103) carry no statistics.
	 */
	public datasqillTransformationAnswer execute(
		datasqillTransformationRequest request
	)
	throws Exception
	{
		startTime = System.nanoTime();
		
		// datasqill variables
		response = new datasqillTransformationAnswer(
			request.getRequestId(), 
			0L, 
			"Module Send Mail", 
			null, 
			0L, 
			null, 
			-1L, 
			null,
			null
		);
		trigStmt = request.getTriggerStatementList(); 
		variableManager = new FmVariableManager(getVariableManager(request));
		
		// Check prerequisites
		// A predefined array id 4 contains the mail list
		ObjectDs mailList = request.getAction().getSingleTargetObject(4);

		// Or an explicit object with object type id 12
		ObjectDs mailAddress = request.getAction().getSingleTargetObject(12);
		
		// Only one of the target types is allowed but at least one
		if (mailList != null && mailAddress != null)
		{
			response.setErrorCode(-101);
			response.setErrorMessage("Too many targets given");
			return response;
		}
		if (mailList == null && mailAddress == null)
		{
			response.setErrorCode(-102);
			response.setErrorMessage("Missing target or too many targets given");
			return response;
		}
		
		// get source database connection. Only a single one is supported.
		Long sourceDatabaseId = request.getAction().getSourceServerId(1);		
		// -1 stands for sources spread over more than one database. Only a single source
		// connection is supported.
		if (
			(sourceDatabaseId == null) || 
			(sourceDatabaseId == -1)
		)
		{
			response.setErrorCode(-103);
			if( sourceDatabaseId == null )
			{
				response.setErrorMessage("Sources databases missing");
			}
			else
			{
				response.setErrorMessage("Sources in different databases are not supported");
			}
			return response;
		}
		else
		{
			// Mail attributes
			String query = request.getAction().getAction().replaceAll("[; \r\n\t]*$", "");
			
			// Mail header data
			String senderAddress = request.getAction().getAttributesString("Sender Address", "datasqill@unknown-domain.de");
			String senderAlias = request.getAction().getAttributesString("Sender Alias", "datasqill");
			String subject = request.getAction().getAttributesString("Subject", "${mail_subject}");
			String mailBody = request.getAction().getAttributesString("Mail Body", "${mail_body}");
			String mailBodyMimeType = request.getAction().getAttributesString("Mail Body Mime Type", "text/plain");
			
			// attachment columns
			String attachmentColumns = request.getAction().getAttributesString("Attachment Columns", null);
			
			// Open source database connection
			LOGGER.fine("Before Open Source DB");
			
			// use try with ressources to autoclose all ressources
			try (DsProxyConnection dbConSourceDb = DsProxyConnection.createConnection(sourceDatabaseId))
			{
				DatabaseRuntimeInterface.setCommonVariables(request, variableManager, dbConSourceDb, null);

				DatabaseRuntimeInterface.runTrigger(
					dbConSourceDb, 
					"After Source Open",
					sourceDatabaseId,
					trigStmt, 
					variableManager, 
					statList
				);
				LOGGER.fine("After Open Source DB");
				// fetch data and write mails
				String mailAddressName = null;
				
				// Variables are resolved only after setCommonVariables, so the common variables
				// are available in the query.
				query = variableManager.processTemplate(query);
				LOGGER.finest("effective query: " + query);
				
				if (mailList != null)
				{
					// If a mail list is given, fetch the address from the query
					if (dbConSourceDb != null)
					{
						// use try with ressources to autoclose all ressources
						try (PreparedStatement selectMailStatement = dbConSourceDb.prepareStatement(query))
						{
							try (ResultSet resultSet = selectMailStatement.executeQuery())
							{
								// immediately fetch the first row
								if (resultSet.next())
								{
									// The query runs once here only to read column "ml" of the
									// first row as the recipient. Sendmail runs it again for the
									// mails. If there are no rows, no address is set and nothing
									// is sent or validated.
									mailAddressName = resultSet.getString("ml");
								}
							}
						}
					}
				}
				else
				{
					if (mailAddress != null)
					{
						// If an explicit mail address is given, use it
						mailAddressName = mailAddress.getObjectName();
					}
				}
				
				if (
					dbConSourceDb != null &&
					mailAddressName != null
				)
				{
					// Only the exact command "Run" sends mail. Any other command validates the
					// query.
					Sendmail (
							"Run".equals(request.getCommand()),
							dbConSourceDb,
							query,
							senderAddress,
							senderAlias,
							mailAddressName,
							subject, 
							mailBody, 
							mailBodyMimeType,
							attachmentColumns);
				}
			}
			
			// Prepare statictics data
			long hostId = request.getAction().getExecutingHostId();
											
			if (memoryUsage != 0) 
			{
				statList.add(
					new datasqillStatistic(
						hostId, 
						"java_memory", 
						memoryUsage
					)
				);
			}
			// Only non-zero timings are reported, in nanoseconds.
			if (readTime != 0) 
			{
				statList.add(
					new datasqillStatistic(
						hostId, 
						"read_duration", 
						readTime
					)
				);
			}
			if (writeTime != 0) 
			{
				statList.add(
					new datasqillStatistic(
						hostId, 
						"write_duration", 
						writeTime
					)
				);
			}
			if (convertTime != 0) 
			{
				statList.add(
					new datasqillStatistic(
						hostId, 
						"convert_duration", 
						convertTime
					)
				);
			}
			if (firstFetchTime != 0) 
			{
				statList.add(
					new datasqillStatistic(
						hostId, 
						"first_read_duration", 
						firstFetchTime
					)
				);
			}

			if (!statList.isEmpty())
			{
				// add statistic to the response
				response.setStatistics(statList);
			}
		
			return response;
		}	
	}
	
    /**
     * Main method. Creates an instance of this class and 
     * runs it through  datasqillProgramStart
     * which handles all application relevant details.
     * 
     * @param args Arguments, see datasqillProgramStart.init
     */
    public static void main(String[] args)
    {
    	datasqillProgramStart.init(args, new DsModSendMail());
    }	
}
