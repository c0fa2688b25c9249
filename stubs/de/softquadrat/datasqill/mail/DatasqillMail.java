package de.softquadrat.datasqill.mail;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.activation.FileDataSource;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.IOException;

/**
 * Stand-in for the framework's mail: one mail with a body and attachments, sent by SMTP with the
 * system properties mail.smtp.host and mail.smtp.port.
 */
public class DatasqillMail
{
	/** The message. */
	private final MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
	/** Body and attachments. */
	private final MimeMultipart parts = new MimeMultipart();

	/**
	 * @param senderAddress The sender's address
	 * @param senderAlias The sender's name
	 * @param recipients Comma-separated recipient addresses
	 * @param subject The subject
	 * @param body The body
	 * @param bodyMimeType The body's mime type
	 */
	public DatasqillMail(
		String senderAddress,
		String senderAlias,
		String recipients,
		String subject,
		String body,
		String bodyMimeType)
	throws MessagingException, IOException
	{
		message.setFrom(new InternetAddress(senderAddress, senderAlias, "UTF-8"));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
		message.setSubject(subject, "UTF-8");
		MimeBodyPart part = new MimeBodyPart();
		part.setDataHandler(new DataHandler(new ByteArrayDataSource(body, bodyMimeType + "; charset=UTF-8")));
		parts.addBodyPart(part);
	}

	/**
	 * @param source The attachment's data
	 * @param name The attachment's file name
	 */
	private void addAttachment(DataSource source, String name)
	throws MessagingException
	{
		MimeBodyPart part = new MimeBodyPart();
		part.setDataHandler(new DataHandler(source));
		part.setFileName(name);
		parts.addBodyPart(part);
	}

	/**
	 * @param text The attachment's text
	 * @param name The attachment's file name
	 * @param mimeType The attachment's mime type
	 */
	public void addStringAttachment(String text, String name, String mimeType)
	throws MessagingException, IOException
	{
		addAttachment(new ByteArrayDataSource(text, mimeType + "; charset=UTF-8"), name);
	}

	/**
	 * @param path The file, its mime type taken from its name
	 * @param name The attachment's file name
	 */
	public void addFileAttachment(String path, String name)
	throws MessagingException
	{
		addAttachment(new FileDataSource(path), name);
	}

	/**
	 * @param data The attachment's bytes
	 * @param name The attachment's file name
	 * @param mimeType The attachment's mime type
	 */
	public void addBinaryAttachment(byte[] data, String name, String mimeType)
	throws MessagingException
	{
		addAttachment(new ByteArrayDataSource(data, mimeType), name);
	}

	/**
	 * Sends the mail.
	 */
	public void send()
	throws MessagingException
	{
		message.setContent(parts);
		Transport.send(message);
	}
}
