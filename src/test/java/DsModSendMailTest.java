/*
 * Tests a mail-sending module end to end, with an in-memory H2 database as the source and a
 * GreenMail SMTP server on port 3025 as the receiver. Each test passes its own lines to run, which
 * writes them under the common keys into a request file, loads it through
 * datasqillProgramStart.load and executes the module. The test then checks the answer, the mails
 * received and rows written by triggers. The tables are shared by all tests, while each test
 * expects to count received mails from zero.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import de.softquadrat.datasqill.modules.datasqillProgramStart;
import de.softquadrat.datasqill.modules.datasqillStatistic;
import de.softquadrat.datasqill.modules.datasqillTransformationAnswer;
import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each job of the module on request files read as the start reads them, on H2 and GreenMail.
 */
class DsModSendMailTest
{
	/** The source database. */
	private static final String URL = "jdbc:h2:mem:mailtest;DB_CLOSE_DELAY=-1";
	/** SMTP server. */
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);
	/** Folder for request files. */
	@TempDir
	static Path dir;
	/** Keeps the in-memory database open. */
	private static Connection connection;

	@BeforeAll
	static void createTables() throws Exception
	{
		// This connection stays open for the whole class, so the named in-memory database and its
		// tables are still there when the module opens its own connections.
		connection = DriverManager.getConnection(URL);
		connection.createStatement().execute(
			"create table persons(name varchar(20), email varchar(40), born date, paid timestamp, amount decimal(10,2));"
			+ "insert into persons values ('Ann', 'ann@example.org', date '1990-05-17', timestamp '2026-01-02 03:04:05', 12.5),"
			+ " ('Bob', 'bob@example.org', null, null, 3);"
			+ "create table events(id int); create table log(id int auto_increment, msg varchar(20))");
	}

	/** Writes the common keys and the given lines into a request file and runs the module on it. */
	private static datasqillTransformationAnswer run(String... lines) throws Exception
	{
		Path file = Files.createTempFile(dir, "request", ".properties");
		// Properties keeps the last value of a repeated key, so a test's Subject or Mail Body line
		// replaces the default. The escaped space makes the key read as "Mail Body". The db.1.url
		// key is what lets database 1 of source.1 connect.
		Files.writeString(file, String.join("\n", "request.id=5", "command=Run", "host.id=3", "source.1=1,1,PERSONS",
			"db.1.url=" + URL, "mail.smtp.host=localhost", "mail.smtp.port=3025", "Subject=s", "Mail\\ Body=b",
			"var.greeting=hi", String.join("\n", lines)));
		return new DsModSendMail().execute(datasqillProgramStart.load(file.toString()));
	}

	/** The given part of a received mail, 0 for the body. */
	private static BodyPart part(MimeMessage message, int index) throws Exception
	{
		// The body is always part 0, and attachments follow in the order they were added.
		return ((Multipart) message.getContent()).getBodyPart(index);
	}

	/** Strings out of a column of a query. */
	private static List<String> column(String query) throws Exception
	{
		List<String> values = new ArrayList<String>();
		ResultSet resultSet = connection.createStatement().executeQuery(query);
		while (resultSet.next())
		{
			values.add(resultSet.getString(1));
		}
		return values;
	}

	@Test
	void runSendsOneMailPerRowWithVariables() throws Exception
	{
		datasqillTransformationAnswer answer = run(
			"action.sql=select name, email, born, paid, amount from persons order by name;",
			"target.1=12,0,${email}",
			"Subject=Hi ${name} ${request_id}",
			"Mail\\ Body=${name}|${date:born}|${timestamp:paid}|${number:amount}|${string:name}|${greeting}");

		MimeMessage[] mails = greenMail.getReceivedMessages();
		assertEquals(2, mails.length);
		assertEquals("ann@example.org", mails[0].getAllRecipients()[0].toString());
		assertEquals("Hi Ann 5", mails[0].getSubject());
		// The expected text shows how each prefix is formatted: date and timestamp become SQL
		// literals, number has two decimals (12.5 gives 12.50), and string is quoted.
		assertEquals("Ann|DATE '1990-05-17'|TIMESTAMP '2026-01-02 03:04:05'|12.50|'Ann'|hi", part(mails[0], 0).getContent());
		assertEquals("bob@example.org", mails[1].getAllRecipients()[0].toString());
		// NULL values become empty strings
		assertEquals("Bob|||3.00|'Bob'|hi", part(mails[1], 0).getContent());
		assertEquals(0, answer.getErrorCode());
		assertEquals(2, answer.getRowsProcessed());
		// No triggers are configured here, so only the database statement count and the four
		// durations are expected, in this order.
		assertEquals(Arrays.asList("db_statements", "read_duration", "write_duration", "convert_duration", "first_read_duration"),
			answer.getStatistics().stream().map(datasqillStatistic::name).toList());
	}

	@Test
	void mailListSendsEveryMailToTheFirstRowsAddress() throws Exception
	{
		datasqillTransformationAnswer answer = run(
			"action.sql=select email as ml, name from persons order by name",
			"target.1=4,1,ADMINS",
			"Subject=${name}");

		MimeMessage[] mails = greenMail.getReceivedMessages();
		assertEquals(2, answer.getRowsProcessed());
		assertEquals("ann@example.org", mails[1].getAllRecipients()[0].toString());
		assertEquals("Bob", mails[1].getSubject());
	}

	@Test
	void attachmentsFollowTheirTypeNameAndMimeTypeColumns() throws Exception
	{
		// The file attachment names only doc.txt, and the test relies on it resolving inside the
		// home folder set here.
		System.setProperty("user.home", dir.toString());
		Files.writeString(dir.resolve("doc.txt"), "file text");
		// Attachment Columns is given with a space and an upper-case F, and all four columns are
		// still expected to attach. Unnamed attachments take the column's position in that list: a
		// is attachment_0 and b is attachment_2. The _type value file turns f into a file
		// attachment, and c takes its name and mime type from c_name and c_mimetype.
		run("action.sql=select 'plain' as a, 'doc.txt' as f, 'file' as f_type, X'0102' as b, 'x' as b_type,"
				+ " 'n;m' as c, 'c.csv' as c_name, 'text/csv' as c_mimetype",
			"target.1=12,0,to@example.org, cc@example.org",
			"Attachment\\ Columns=a, F,b,c");

		MimeMessage mail = greenMail.getReceivedMessages()[0];
		assertEquals(2, mail.getAllRecipients().length);
		// Five parts means the body plus the four attachment columns.
		assertEquals(5, ((Multipart) mail.getContent()).getCount());
		String[][] expected = {{"attachment_0", "text/plain"}, {"doc.txt", "text/plain"},
			{"attachment_2", "application/octet-stream"}, {"c.csv", "text/csv"}};
		for (int i = 0; i < expected.length; i++)
		{
			assertEquals(expected[i][0], part(mail, i + 1).getFileName());
			assertTrue(part(mail, i + 1).getContentType().startsWith(expected[i][1]), part(mail, i + 1).getContentType());
		}
		assertEquals("file text", part(mail, 2).getContent());
	}

	@Test
	void validateRunsTriggersAndListsTablesOrReportsTheError() throws Exception
	{
		// The After Validate trigger comes first in the file. The database 2 trigger should be
		// skipped because the source is on database 1.
		String[] lines = {"command=Validate", "target.1=12,0,to@example.org",
			"trigger.1=After Validate,1,insert into log(msg) values ('after')",
			"trigger.2=Before Validate,1,insert into log(msg) values ('before')",
			"trigger.3=Before Validate,2,insert into log(msg) values ('other db')",
			"action.sql=select p.name, e.id from persons p, events e"};
		datasqillTransformationAnswer answer = run(lines);

		assertEquals(0, answer.getErrorCode());
		// The dependencies are the tables of the result columns, in column order.
		assertEquals(Arrays.asList("PERSONS", "EVENTS"), answer.getDependencies());
		// The log shows that Before Validate ran before After Validate, whatever the file order.
		assertEquals(Arrays.asList("before", "after"), column("select msg from log order by id"));
		assertEquals(0, greenMail.getReceivedMessages().length);

		// Index 5 is the action.sql line, so this second run differs only in its query.
		lines[5] = "action.sql=select * from missing";
		answer = run(lines);
		// A query that fails to prepare gives error code -1, with the database's message and the
		// query. The dependency list comes from a new answer, so it is empty.
		assertEquals(-1, answer.getErrorCode());
		assertTrue(answer.getErrorMessage().contains("MISSING"), answer.getErrorMessage());
		assertEquals("select * from missing", answer.getResultingStatement());
		assertTrue(answer.getDependencies().isEmpty());
	}

	@Test
	void afterSourceOpenTriggerRunsBeforeTheQueryWithCommonVariables() throws Exception
	{
		// The trigger inserts 5 into events before the query runs, so the query finds exactly that
		// one row. The ${command} variable must resolve to Run for the row to match.
		datasqillTransformationAnswer answer = run(
			"trigger.1=After Source Open,1,insert into events values (${request_id})",
			"action.sql=select 'x@example.org' as email from events where id = ${request_id} and '${command}' = 'Run'",
			"target.1=12,0,${email}");

		assertEquals(1, answer.getRowsProcessed());
		assertEquals(1, greenMail.getReceivedMessages().length);
	}

	@Test
	void refusals() throws Exception
	{
		String sql = "action.sql=select email from persons";
		// A type 4 and a type 12 target together are refused with -101.
		datasqillTransformationAnswer answer = run(sql, "target.1=4,1,L", "target.2=12,0,a@example.org");
		assertEquals(-101, answer.getErrorCode());
		// Without any target the error is -102.
		answer = run(sql);
		assertEquals(-102, answer.getErrorCode());
		// two targets of one type are one too many
		answer = run(sql, "target.1=12,0,a@example.org", "target.2=12,0,b@example.org");
		assertEquals(-102, answer.getErrorCode());
		// source.1 now has type 2, so no source of type 1 remains.
		answer = run(sql, "target.1=12,0,a@example.org", "source.1=2,1,PERSONS");
		assertEquals(-103, answer.getErrorCode());
		assertEquals("Sources databases missing", answer.getErrorMessage());
		// A second type 1 source on database 2 spreads the sources over two databases.
		answer = run(sql, "target.1=12,0,a@example.org", "source.2=1,2,OTHER");
		assertEquals(-103, answer.getErrorCode());
		assertEquals("Sources in different databases are not supported", answer.getErrorMessage());
		// None of the refused requests sends a mail.
		assertEquals(0, greenMail.getReceivedMessages().length);
	}
}
