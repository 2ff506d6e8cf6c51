/*
 * Builds MIME messages and sends them over SMTP with STARTTLS on port 587, logging in with a fixed
 * sender account. The overloads wrap a single address, a fixed address or an array into lists and
 * delegate to the list-based sendMail, which joins each recipient list into one header and adds an
 * optional file attachment. sendMailWithInlineImage builds a related multipart whose HTML refers
 * to the image by content ID. One shared instance comes from get().
 */
package de.melneren.detection;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailService {

	/**
	 * Created on the first call to get() under the class lock and reused after that.
	 */
	private static MailService instance = null;

	// From, ReplyTo
	private final String EMAIL_FROM;
	private final String EMAIL_REPLY_TO;

	private final String GMAIL_EMAIL = "sender@mail.example";
	private final String GMAIL_PASSWORD = "<PASSWORD>";

	/**
	 * The sender and reply-to addresses are fixed when the instance is built.
	 */
	private MailService() {
		EMAIL_FROM = "sender@mail.example";
		EMAIL_REPLY_TO = "sender@mail.example";
	}

	public static MailService get() {
		// Locking on the class object means concurrent first calls still create only one instance.
		synchronized (MailService.class) {
			if(instance == null) {
				instance = new MailService();
			}
			return instance;
		}
	}


	/**
	 * Null recipient lists count as empty, and the inputs are copied first. bodyIn must be
	 * non-null: replaceAll runs outside the try, so a null body throws out of this method.
	 * A failed send is rethrown as RuntimeException.
	 */
	public void sendMail(List<String> toListIn, List<String> ccListIn, List<String> bccListIn, String subject, String bodyIn, File fileAttachment) {

		String body = bodyIn;
		List<String> toList = new ArrayList<String>();
		if(toListIn != null) {
			for(String s: toListIn) {
				toList.add(s);
			}
		}
		List<String> ccList = new ArrayList<String>();
		if(ccListIn != null) {
			for(String s: ccListIn) {
				ccList.add(s);
			}
		}
		List<String> bccList = new ArrayList<String>();
		if(bccListIn != null) {
			for(String s: bccListIn) {
				bccList.add(s);
			}
		}
		// Replace umlauts by HTML entities
		body = body.replaceAll("\u00fc", "&uuml;");
		body = body.replaceAll("\u00e4", "&auml;");
		body = body.replaceAll("\u00f6", "&ouml;");

		body = body.replaceAll("\u00dc", "&Uuml;");
		body = body.replaceAll("\u00c4", "&Auml;");
		body = body.replaceAll("\u00d6", "&Ouml;");
		body = body.replaceAll("\u00df", "&szlig;");

		Properties props;
		Session session;
		try {
			props = new Properties();

			props.put("mail.smtp.starttls.enable", true);
			props.put("mail.smtp.host", "mail.gmx.net");
			props.put("mail.smtp.user", GMAIL_EMAIL);
			props.put("mail.smtp.password", GMAIL_PASSWORD);
			props.put("mail.smtp.port", "587");
			props.put("mail.smtp.auth", true);

			// Login is enabled here, but the host and credentials actually used are the ones
			// passed to connect below.
			session = Session.getDefaultInstance(props, null);
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(EMAIL_FROM)); // From of the mail

			// Build to
			String toString = null;
			if(!toList.isEmpty()) {
				for(String to : toList) {
					if(toString == null) {
						toString = to;
					}
					else {
						toString = toString + ", " + to;
					}
				}
				message.setRecipients(Message.RecipientType.TO, toString);
			}
			message.setSubject(subject);

			// Build cc
			if(!ccList.isEmpty()) {
				String ccString = null;
				for(String cc : ccList) {
					if(ccString == null) {
						ccString = cc;
					}
					else {
						ccString = ccString + ", " + cc;
					}
				}
				message.setRecipients(Message.RecipientType.CC, ccString);
			}

			// Build bcc
			if(!bccList.isEmpty()) {
				String bccString = null;
				for(String bcc : bccList) {
					if(bccString == null) {
						bccString = bcc;
					}
					else {
						bccString = bccString + ", " + bcc;
					}
				}
				message.setRecipients(Message.RecipientType.BCC, bccString);
			}

			MimeBodyPart messageBodyPart = new MimeBodyPart();
			// The charset is set here and the headers that follow override the content type to
			// text/html, so the body is shown as HTML.
			messageBodyPart.setText(body, "ISO-8859-1");
			messageBodyPart.setHeader("Content-Type", "text/html; charset=\"ISO-8859-1\"");
			messageBodyPart.setHeader("Content-Transfer-Encoding", "quoted-printable");
			Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(messageBodyPart);
			// A fresh part is always created but is added only when there is an attachment, so
			// without one the multipart has a single part.
			messageBodyPart = new MimeBodyPart();

			if(fileAttachment != null) {
				DataSource source = new FileDataSource(fileAttachment);
				messageBodyPart.setDataHandler(new DataHandler(source));
				// The attachment keeps the file's own name; the FileDataSource reads the file when
				// the message is written out, so the file must still exist at send time.
				messageBodyPart.setFileName(fileAttachment.getName());
				multipart.addBodyPart(messageBodyPart);
			}

			message.setContent(multipart);

			// ReplyTo
			InternetAddress[] replyAddressArray = new InternetAddress[1];
			replyAddressArray[0] = new InternetAddress(EMAIL_REPLY_TO);
			message.setReplyTo(replyAddressArray);

			// The transport is closed also when sending fails
			try (Transport transport = session.getTransport("smtp")) {
				transport.connect("mail.gmx.net", GMAIL_EMAIL, GMAIL_PASSWORD);
				// getAllRecipients collects the TO, CC and BCC addresses into the delivery
				// envelope.
				transport.sendMessage(message, message.getAllRecipients());
			}

		}
		catch(Exception e) {
			// Any failure, whether an address parse error, a connection error or a send error, is
			// wrapped in an unchecked exception.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sends to one fixed recipient with no CC, BCC or attachment.
	 */
	public void sendMail(String subject, String bodyIn) {
		List<String> toList = new ArrayList<String>();
		toList.add("recipient@mail.example");
		sendMail(toList, new ArrayList<String>(), new ArrayList<String>(), subject, bodyIn, null);

	}

	public void sendMail(String to, String subject, String bodyIn) {
		List<String> toList = new ArrayList<String>();
		// A null address leaves the TO list empty rather than adding null.
		if(to != null) {
			toList.add(to);
		}
		sendMail(toList, new ArrayList<String>(), new ArrayList<String>(), subject, bodyIn, null);

	}

	public void sendMail(String to, String subject, String bodyIn, File fileAttachment, String cc) {

		List<String> toList = new ArrayList<String>();
		if(to != null) {
			toList.add(to);	
		}

		List<String> ccList = new ArrayList<String>();
		if(cc != null) {
			// The single cc address becomes a one-element CC list.
			ccList = new ArrayList<String>(Arrays.asList(cc));
		}

		sendMail(toList, ccList, new ArrayList<String>(), subject, bodyIn, fileAttachment);

	}

	
	public void sendMail(String to, String[] bcc, String subject, String bodyIn, File fileAttachment) {

		List<String> toList = new ArrayList<String>();
		if(to != null) {
			toList.add(to);	
		}

		List<String> bccList = new ArrayList<String>();
		if(bcc != null) {
			// Copying the array into a list keeps later changes to the caller's array out of the
			// message; each element becomes one BCC recipient.
			bccList = new ArrayList<String>(Arrays.asList(bcc));
		}

		sendMail(toList, new ArrayList<String>(), bccList, subject, bodyIn, fileAttachment);

	}

	
	/**
	 * Uses a fixed recipient. As in sendMail, a MessagingException is rethrown as
	 * RuntimeException.
	 */
	public void sendMailWithInlineImage(String subject, String bodyIn, File image) {

		Properties props = new Properties();
		props.put("mail.smtp.starttls.enable", true);
		props.put("mail.smtp.host", "smtp.gmail.com");
		props.put("mail.smtp.user", GMAIL_EMAIL);
		props.put("mail.smtp.password", GMAIL_PASSWORD);
		props.put("mail.smtp.port", "587");
		props.put("mail.smtp.auth", true);

		Session session = Session.getDefaultInstance(props, null);

		try {
			// Building the message
			Message message = new MimeMessage(session);
			// Adding the info - FROM
			message.setFrom(new InternetAddress("recipient@mail.example"));
			// Adding the info - TO
			message.setRecipients(Message.RecipientType.TO,
					InternetAddress.parse("recipient@mail.example"));

			// Adding the info - Subject
			message.setSubject(subject);

			// Building the MimeMultipart object
			MimeMultipart multipart = new MimeMultipart("related");
			BodyPart messageBodyPart = new MimeBodyPart();
			// bodyIn is put into the H1 as-is, without escaping, and "cid:image" points to the
			// part whose Content-ID is <image>.
			String htmlText = "<H1>" + bodyIn + "</H1><img src=\"cid:image\">";
			messageBodyPart.setContent(htmlText, "text/html");
			// adding it to the message
			multipart.addBodyPart(messageBodyPart);

			// The second part (the image)
			messageBodyPart = new MimeBodyPart();
			DataSource fds = new FileDataSource(image);
			messageBodyPart.setDataHandler(new DataHandler(fds));
			messageBodyPart.setHeader("Content-ID", "<image>");

			// adding it to the message
			multipart.addBodyPart(messageBodyPart);

			// Finally building the body of the message
			message.setContent(multipart);

			// As in sendMail, try-with-resources closes the transport even when sending fails.
			try (Transport transport = session.getTransport("smtp")) {
				transport.connect("smtp.gmail.com", GMAIL_EMAIL, GMAIL_PASSWORD);
				transport.sendMessage(message, message.getAllRecipients());
			}


		}
		catch (MessagingException e) {
			throw new RuntimeException(e);
		}
	}

}
