/*
 * Reads ten lines from args.txt into static fields, then builds and sends one HTML email over SMTP
 * with optional file attachments, and records a one-word outcome in status.log. main calls
 * readArguments first, and sendEmail runs only when the nine required lines were all present.
 * sendEmail relies on the static fields that readArguments filled.
 */
package jmail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * All state is static, so a run handles exactly one message, configured from args.txt.
 */
public class JMail {

	//global class messaging properties
	private static String from;
	private static String smtpHost;
	private static String smtpPort;
	private static String smtpType;
	private static String smtpLogin;
	private static String smtpPsw;

	private static String msgSubject;
	private static String msgContent;
	private static String msgTarget;

	/**
	 * Set only when isAtachement is true, and sendEmail reads it only in that case.
	 */
	private static String[] myAttachements;
	private static boolean isAtachement;

	//main point
	public static void main(String[] args) {

		// False when any of the first nine lines is missing or the file cannot be opened or read.
		if(readArguments()) {
			sendEmail();
		}

		else {
			writeStatus("failure");
		}
	}

	//send email function
	private static void sendEmail() {

		ArrayList<MimeBodyPart> attachements = new ArrayList<MimeBodyPart>();

		//configurer les attributs de l'email
		Properties properties = new Properties();
		// Authentication is always requested, so the Authenticator below must supply smtpLogin and
		// smtpPsw.
		properties.put("mail.smtp.auth", "true");
		//TODO : veirfier le type de cryptage
		if("SSL".equals(smtpType)) {
			// The comparison is case-sensitive, so "ssl" or any other value leaves STARTTLS unset.
			properties.put("mail.smtp.starttls.enable", "true");
		}
		properties.put("mail.smtp.host", smtpHost);
		properties.put("mail.smtp.port", smtpPort);

		Session session = Session.getDefaultInstance(properties, new javax.mail.Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(smtpLogin, smtpPsw);
			}
		});

		try {
			MimeMessage message = new MimeMessage(session);
			MimeMultipart multipart = new MimeMultipart();

			// A malformed sender or target address throws a MessagingException subclass, caught
			// below and reported as "failure".
			message.setFrom(new InternetAddress(from));
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(msgTarget));
			message.setSubject(msgSubject);

			MimeBodyPart messaBodyPart = new MimeBodyPart();
			messaBodyPart.setContent(msgContent, "text/html;charset=UTF-8");

			if(isAtachement) {
				for(String a : myAttachements) {
					attachements.add(new MimeBodyPart());
					DataSource ds = new FileDataSource(a);
					attachements.get(attachements.size()-1).setDataHandler(new DataHandler(ds));
					attachements.get(attachements.size()-1).setFileName(new File(a).getName());
					multipart.addBodyPart(attachements.get(attachements.size()-1));

				}
			}

			// Added after the attachments, so the HTML body is the last part of the multipart.
			multipart.addBodyPart(messaBodyPart);
			message.setContent(multipart, "UTF-8");
			// Connects with the session's host, port and credentials; any send failure lands in
			// the catch and writes "failure".
			Transport.send(message);

			writeStatus("sended");

		} catch (MessagingException e) {
			e.printStackTrace();
			writeStatus("failure");
		}
	}

	//read all arguments
	private static boolean readArguments() {

		boolean valRet = true;
		try {
			// A relative path, resolved against the process working directory.
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("args.txt"), "ISO-8859-1"));
			if(reader != null) {
				String line = reader.readLine();
				// The file is read as ISO-8859-1, so each line's chars are its bytes, which are then
				// decoded with the platform default charset. A missing line clears valRet but reading
				// goes on, so later fields stay null.
				if(line != null) from = new String((line).getBytes("ISO-8859-1"));
				else { valRet = false; }
				line = reader.readLine();
				if(line != null) smtpHost = new String((line).getBytes("ISO-8859-1"));
				else { valRet = false; }
				line = reader.readLine();
				if(line != null) smtpPort = new String((line).getBytes("ISO-8859-1"));
				else { valRet = false; }
				line = reader.readLine();
				if(line != null) smtpType = new String((line).getBytes("ISO-8859-1"));
				else { valRet = false; }
				line = reader.readLine();
				if(line != null) smtpLogin = new String((line).getBytes("ISO-8859-1"));
				else { valRet = false; }
				line = reader.readLine();
				if(line != null) smtpPsw = new String((line).getBytes("ISO-8859-1"));
				else { valRet = false; }
				line = reader.readLine();
				if(line != null) msgSubject = new String((line).getBytes("ISO-8859-1"));
				else { valRet = false; }
				line = reader.readLine();
				if(line != null) msgContent = new String((line).getBytes("ISO-8859-1"));
				else { valRet = false; }
				line = reader.readLine();
				if(line != null) msgTarget = new String((line).getBytes("ISO-8859-1"));
				else { valRet = false; }
				line = reader.readLine();
				// An absent or empty tenth line just means no attachments and does not fail the
				// read.
				if(line != null && !line.isEmpty()) {
					// Attachment paths are separated by "@", and any non-empty tenth line sets the
					// attachment flag.
					myAttachements = new String((line).getBytes("ISO-8859-1")).split("@");
					isAtachement = true;
				}
				else { isAtachement = false; }
				reader.close();

			}
			else { valRet = false; }
		} catch (IOException ex) {
			valRet = false;
		}
		return valRet;
	}

	//Write Status file
	private static boolean writeStatus(String status) {
		boolean valRet = true;
		try {

			// Opened without append, so each call truncates status.log and the file holds only the
			// latest status.
			FileWriter fw = new FileWriter("status.log");
			if(fw != null) {
				PrintWriter st = new PrintWriter(fw);
				st.println(status);
				fw.close();
			}
		} catch (IOException ex) {
			valRet = false;
		}

		return valRet;
	}
}
