package jmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

public class JMailTest {

	/**
	 * Mixes accented Latin and Cyrillic text so the body assertions also check that non-ASCII
	 * characters survive sending.
	 */
	private static final String HTML = "<p>Héllo <b>wörld</b> Привет</p>";

	//one server for all tests: JavaMail's default session keeps the first host and port
	private static final GreenMail greenMail = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));

	@BeforeClass
	public static void startServer() {
		greenMail.start();
		greenMail.setUser("to@localhost", "login", "secret");
	}

	@AfterClass
	public static void stopServer() {
		greenMail.stop();
	}

	@Before
	public void emptyMailboxes() throws Exception {
		// Purging makes received-message indexes start at zero in every test; sendsHtmlMail relies
		// on this when it reads index 1 for its second send.
		greenMail.purgeEmailFromAllMailboxes();
	}

	//the nine lines of args.txt, with the given password
	private static List<String> args(String password) {
		// The sixth line is the password, so args("wrong") fails authentication against the user
		// registered with "secret"; the ninth line is the recipient.
		return new ArrayList<String>(Arrays.asList("from@localhost", "127.0.0.1", "3025", "NONE", "login",
				password, "Sujet été Привет", HTML, "to@localhost"));
	}

	//writes args.txt (none when lines is null), runs the program and returns the word in status.log
	private static String run(List<String> lines) throws Exception {
		// Both files are deleted first so a stale args.txt or status.log from an earlier run
		// cannot decide the result; with null lines, main runs with no args.txt at all.
		Files.deleteIfExists(Paths.get("args.txt"));
		Files.deleteIfExists(Paths.get("status.log"));
		if(lines != null) {
			Files.write(Paths.get("args.txt"), lines);
		}
		JMail.main(new String[0]);
		return new String(Files.readAllBytes(Paths.get("status.log"))).trim();
	}

	@Test
	public void sendsHtmlMail() throws Exception {
		assertEquals("sended", run(args("secret")));
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("from@localhost", received[0].getFrom()[0].toString());
		assertEquals("to@localhost", received[0].getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("Sujet été Привет", received[0].getSubject());
		// Even without attachments the content is a multipart holding just the HTML part.
		MimeMultipart parts = (MimeMultipart) received[0].getContent();
		assertEquals(1, parts.getCount());
		assertTrue(parts.getBodyPart(0).isMimeType("text/html"));
		assertEquals(HTML, parts.getBodyPart(0).getContent());
		//an empty tenth line attaches nothing
		List<String> lines = args("secret");
		lines.add("");
		assertEquals("sended", run(lines));
		assertEquals(1, ((MimeMultipart) greenMail.getReceivedMessages()[1].getContent()).getCount());
	}

	@Test
	public void attachesFilesBeforeTheBody() throws Exception {
		Files.write(Paths.get("a.txt"), "first".getBytes());
		Files.write(Paths.get("bé.txt"), "second".getBytes());
		List<String> lines = args("secret");
		// The tenth line lists attachments separated by '@', here one absolute path and one
		// relative name; they are expected in listed order, each named after the file alone, with
		// the body last.
		lines.add(Paths.get("a.txt").toAbsolutePath() + "@bé.txt");
		assertEquals("sended", run(lines));
		MimeMultipart parts = (MimeMultipart) greenMail.getReceivedMessages()[0].getContent();
		assertEquals(3, parts.getCount());
		assertEquals("a.txt", parts.getBodyPart(0).getFileName());
		assertEquals("first", parts.getBodyPart(0).getContent());
		assertEquals("bé.txt", parts.getBodyPart(1).getFileName());
		assertEquals("second", parts.getBodyPart(1).getContent());
		assertEquals(HTML, parts.getBodyPart(2).getContent());
	}

	@Test
	public void reportsFailureAndSendsNothing() throws Exception {
		assertEquals("failure", run(null));
		// Dropping the ninth line, the recipient, must fail.
		assertEquals("failure", run(args("secret").subList(0, 8)));
		assertEquals("failure", run(args("wrong")));
		List<String> lines = args("secret");
		lines.add("missing.txt");
		assertEquals("failure", run(lines));
		// Confirms that none of the four failing runs delivered anything.
		assertEquals(0, greenMail.getReceivedMessages().length);
	}
}
