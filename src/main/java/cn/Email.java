/*
 * Builds an HTML mail with a timestamp footer and sends it with JavaMail, using host and login
 * details from Config. The constructors parse recipients and append the footer to the body.
 * attachFile only queues file paths. send then assembles the message in order: sender and
 * recipients, HTML body part, then one part per queued file, then connect and transmit. send
 * returns false at the first failed step, logs why, and sends nothing. The static helpers turn
 * address strings into InternetAddress arrays and cache a notification address read from the
 * database.
 */
package cn;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class Email {
	
	private String from;
	/**
	 * A null array means send() leaves that recipient header unset.
	 */
	private InternetAddress[] to = null, cc = null, bcc = null;
	private String subject, body;
	/**
	 * Paths only; the files are first opened in send(), so a missing file is only detected there.
	 */
	private ArrayList<String> attachments = new ArrayList<String>();
	
	/**
	 * A null timestamp is replaced by the current time in java.sql.Timestamp text form (yyyy-mm-dd
	 * hh:mm:ss.fffffffff). The footer also names the default time zone, and the body is treated as
	 * HTML, so it is not escaped.
	 */
	public Email(String from, String to, String cc, String bcc, String subject, String body, String timestamp){
		this.from = from;
		this.to = convertEmailString(to); // Could be NULL
		this.cc = convertEmailString(cc); // Could be NULL
		this.bcc = convertEmailString(bcc); // Could be NULL
		this.subject = subject;
		Calendar cal = Calendar.getInstance();
		if(timestamp == null){
			timestamp = (new java.sql.Timestamp(cal.getTime().getTime())).toString();
		}
		this.body = body + "<br /><br /><span style='font-size: 8px; font-style: italic; color: #eb641a;'> "
				+ timestamp + " (" + cal.getTimeZone().getDisplayName() + ")" + "</span>";
	}
	
	/**
	 * Takes ready-parsed addresses, leaves cc and bcc null, and always stamps the current time.
	 */
	public Email(String from, InternetAddress[] receiverEmails, String subject, String body){
		this.from = from;
		to = receiverEmails;
		this.subject = subject;
		Calendar cal = Calendar.getInstance();
		String timestamp = (new java.sql.Timestamp(cal.getTime().getTime())).toString();
		this.body = body + "<br /><br /><span style='font-size: 8px; font-style: italic; color: #eb641a;'> "
				+ timestamp + " (" + cal.getTimeZone().getDisplayName() + ")" + "</span>";
	}

	public void attachFile(String filename){
		Log.log("Email attachFile adding '"+filename+"'");
		attachments.add(filename);
	}

	/**
	 * Session.getDefaultInstance returns the JVM-wide default session, so properties passed on
	 * later calls do not replace the ones given the first time.
	 */
	public boolean send(){
		Properties props = Config.getMailProperties();
		Session session = Session.getDefaultInstance(props);
		Message message = new MimeMessage(session);
		MimeMultipart multipart = new MimeMultipart("mixed");
		BodyPart messageTextPart = new MimeBodyPart();
		
		// Make ready.
		try {
			message.setFrom(new InternetAddress(from));
			if(to!=null) message.setRecipients(Message.RecipientType.TO, to);
			if(cc!=null) message.setRecipients(Message.RecipientType.CC, cc);
			if(bcc!=null) message.setRecipients(Message.RecipientType.BCC, bcc);
			message.setSubject(subject);
			messageTextPart.setContent(body , "text/html; charset=utf-8");
			multipart.addBodyPart(messageTextPart);
		} catch (MessagingException e) {
			Log.log("Email Failed set recipients.");
			Log.log("from "+from);
			Log.log("to   "+to);
			Log.log("cc   "+cc);
			Log.log("bcc  "+bcc);
			Log.logException(e);
			return false;
		}
		
		// Every attachment gets the same fixed Content-Type header, which replaces the type
		// attachFile chose for it. A file that cannot be read stops the whole send.
		if(attachments.size()>0){
			for(String filename:attachments){
				try {
					Log.log("Email send adding '"+filename+"'");
					MimeBodyPart messageFilePart = new MimeBodyPart();
					messageFilePart.attachFile(new File(filename));
					messageFilePart.setHeader("Content-Type", "text/plain; charset=\"us-ascii\"; name=\"mail.txt\"");
					multipart.addBodyPart(messageFilePart);
					Log.log("Email send added '"+filename+"'");
				} catch (Exception e) {
					Log.log("Email Failed to attach file "+filename);
					Log.logException(e);
					return false;
				}
			}
		}
		
		try {
			message.setContent(multipart);
		} catch (MessagingException e) {
			Log.log("Email Failed set content.");
			Log.logException(e);
			return false;
		}
	
		// The password is deliberately masked in the log.
		Log.log("Transport params: host '"+Config.getMailHost()+"' user '"+Config.getMailUsername()+"' pswd "+"****");
		try (Transport transport = session.getTransport()) {	// closed after sending
			transport.connect(Config.getMailHost(), Config.getMailUsername(), Config.getMailPassword());
			// getAllRecipients gathers the TO, CC and BCC lists set above.
			transport.sendMessage(message,message.getAllRecipients());
			Log.log("Sent message successfully.");
		} catch(MessagingException e){
			Log.log("Email Failed to send email.");
			Log.logException(e);
			return false;
		}
		
		return true;
	}
	
	public static InternetAddress[] convertEmailString(String emailString) {
		InternetAddress[] emails = null;
		
		if(!Utils.isEmpty(emailString)){
			String newFormat = emailString.replaceAll(";", ",");
			try {
				emails = InternetAddress.parse(newFormat);
			} catch (AddressException e) {
				Log.log("Email convertEmailString failed to parse '"+newFormat+"'");
				Log.logException(e);
			}
		}
		return emails;
	}
	
	/**
	 * Unlike convertEmailString, each entry is checked on its own first, so invalid ones are
	 * logged and dropped rather than failing the list. Returns null when no entry is valid.
	 */
	public static InternetAddress[] convertEmailList(String[] emailStrings) {
		InternetAddress[] emails = null;
		
		if(!Utils.isEmpty(emailStrings)){
			ArrayList<String> validEmails = new ArrayList<String>(); // list of valid emails to send mail to. 
			for(String emailString:emailStrings){
				if(isValidEmail(emailString)){ // Validate each email input by looping the array
					validEmails.add(emailString);
				}
			}
			if(validEmails.size()>0){ // Only create emails if at least 1 is available 
				String addresses = String.join(",", validEmails.toArray(new String[0])); // Create comma separated list of emails by joining array of emails with comma
				try {
					emails = InternetAddress.parse(addresses); // Convert string to internetaddress objects.
				} catch (AddressException e1) {
					Log.log("Email convertEmailString failed to parse '"+addresses+"'");
					Log.logException(e1);
				}
			}
		}
		return emails;
	}
	
	/**
	 * Any exception from construction or validate(), including one caused by a null argument,
	 * yields false.
	 */
	public static boolean isValidEmail(String emailAddress) {
		try{
			InternetAddress emailAddr = new InternetAddress(emailAddress);  
			emailAddr.validate();
			return true;
		}catch(Exception ex){
			Log.log("Email '"+emailAddress+"' is not a valid email.");
			return false;
		}
	}

	/**
	 * Static cache shared by every caller of getFromAC.
	 */
	private static String AC_Email = null;
	
	/**
	 * Queries only while AC_Email is null; once it holds a value, later calls return it whatever
	 * system and client they pass. A SQLException leaves it null, so the next call queries again.
	 */
	public static String getFromAC(String system, String client) {
		if(AC_Email == null){
			PreparedStatement ps = DB.prepareStatement("SELECT workflow_notifications_email FROM settings_sod WHERE `system` = ? AND `client` = ? ;");
			try {
				ps.setString(1, system);
				ps.setString(2, client);
				AC_Email = DB.preparedStatementGetOne(ps); 
			} catch (SQLException e) {
				e.printStackTrace();
			} 
		}
		return AC_Email;
	}

}
