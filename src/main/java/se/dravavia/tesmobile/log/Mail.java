/*
 * Builds one HTML mail from the setters and sends it over SMTP with JavaMail. Subject, body,
 * sender and recipients are held in fields until send or sendAttcahment runs. Both call the
 * private send, which reads host and port from the default preferences on each call. It then
 * builds a fresh session and message and delivers it with the stored credentials.
 */
package se.dravavia.tesmobile.log;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import se.dravavia.tesmobile.ApplicationState;

/**
 * One HTML mail sent over SMTP with JavaMail. The server is set in the default preferences
 * ("mail_smtp_host", "mail_smtp_port"; localhost:25 when unset). The user name and password are
 * used only if the server offers authentication; STARTTLS is used when the server offers it.
 */
public class Mail {
	public static final String PREF_SMTP_HOST = "mail_smtp_host";
	public static final String PREF_SMTP_PORT = "mail_smtp_port";
	private static final String DEFAULT_SMTP_HOST = "localhost";
	private static final String DEFAULT_SMTP_PORT = "25";
	/**
	 * The connect and read timeouts are both 60 seconds. JavaMail reads these property values as
	 * strings.
	 */
	private static final String TIMEOUT_MS = "60000";

	private final String user;
	private final String password;
	private String subject = "";
	private String body = "";
	private String from;
	/**
	 * Starts empty rather than null, so send builds an empty recipient array when set_to was never
	 * called.
	 */
	private String[] to = new String[0];

	public Mail(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public void set_subject(String subject) {
		this.subject = subject;
	}

	/** The body is HTML. */
	public void set_body(String body) {
		this.body = body;
	}

	public void set_from(String from) {
		this.from = from;
	}

	public void set_to(String[] to) {
		this.to = to;
	}

	public void send() throws Exception {
		send(null);
	}

	/**
	 * Sends the body with the file at filePath attached.
	 */
	public void sendAttcahment(String filePath) throws Exception {
		send(filePath);
	}

	private void send(String attachmentPath) throws Exception {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ApplicationState.getContext());
		String host = prefs.getString(PREF_SMTP_HOST, DEFAULT_SMTP_HOST).trim();
		// A port preference such as " 587 " is trimmed to 587. A value that is not a number makes
		// parseInt throw, and send fails before any connection.
		int port = Integer.parseInt(prefs.getString(PREF_SMTP_PORT, DEFAULT_SMTP_PORT).trim());

		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", String.valueOf(port));
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.connectiontimeout", TIMEOUT_MS);
		props.put("mail.smtp.timeout", TIMEOUT_MS);
		Session session = Session.getInstance(props);

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		InternetAddress[] recipients = new InternetAddress[to.length];
		// Each address is parsed here, so a malformed one throws before the server is contacted.
		for (int i = 0; i < to.length; i++) {
			recipients[i] = new InternetAddress(to[i]);
		}
		message.setRecipients(Message.RecipientType.TO, recipients);
		message.setSubject(subject, "UTF-8");
		message.setSentDate(new Date());
		// Without an attachment the body is the whole message. With one, the multipart holds the
		// HTML body first and the file second.
		if (attachmentPath == null) {
			message.setText(body, "UTF-8", "html");
		} else {
			MimeBodyPart text = new MimeBodyPart();
			text.setText(body, "UTF-8", "html");
			MimeBodyPart file = new MimeBodyPart();
			file.attachFile(attachmentPath);
			MimeMultipart multipart = new MimeMultipart();
			multipart.addBodyPart(text);
			multipart.addBodyPart(file);
			message.setContent(multipart);
		}
		// The instance sendMessage call below does not update headers itself, so saveChanges must
		// run after the content is set.
		message.saveChanges();

		Transport transport = session.getTransport("smtp");
		try {
			// JavaMail authenticates with these only when the server announces AUTH.
			transport.connect(host, port, user, password);
			// getAllRecipients returns the TO addresses set above, the only recipient type used.
			transport.sendMessage(message, message.getAllRecipients());
		} finally {
			// Closing in finally releases the connection even when connect or sendMessage throws.
			transport.close();
		}
	}
}
