/*
 * Collects the sender, recipients, subject and body through setters, and then sends them in one
 * call to send. send builds a JavaMail session from the SMTP host and port, adds each address as a
 * TO recipient, and hands the message to Transport.
 */
package eklo.tvtrwam;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one plain text mail over SMTP. The server comes from the system properties
 * tvtrwam.smtp.host and tvtrwam.smtp.port.
 */
public class MailSender {
	/**
	 * Empty by default, so send returns false until setTo gives at least one address.
	 */
	private String[] to = new String[0];
	private String from = "";
	private String subject = "";
	private String body = "";

	public void setTo(String[] to) {
		this.to = to;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * Returns false when there is no recipient; a failed delivery throws.
	 */
	public boolean send() throws Exception {
		if (to == null || to.length == 0)
			return false;

		Properties props = new Properties();
		// The defaults apply when a system property is not set; the port is passed as a string.
		props.put("mail.smtp.host", System.getProperty("tvtrwam.smtp.host", "smtp.mail.example"));
		props.put("mail.smtp.port", System.getProperty("tvtrwam.smtp.port", "25"));
		Session session = Session.getInstance(props);

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		for (String address : to)
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
		// The subject and body are both encoded as UTF-8.
		message.setSubject(subject, "UTF-8");
		message.setText(body, "UTF-8");
		message.setSentDate(new Date());
		Transport.send(message);
		return true;
	}
}
