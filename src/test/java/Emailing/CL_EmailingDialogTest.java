/*
 * Drives the emailing window end to end. Each test stores one e-mail and five recipient rows,
 * restarts the program with parameters that point at a local server, chooses rows in the assistant
 * and sends. It then checks the received messages, the SENT and ERROR flags, the error list and
 * the trial counter. GreenMail serves SMTP and SMTPS on free ports for the whole class.
 * CL_TestServer takes its place where a server must refuse a recipient or hold back its reply.
 */
package Emailing;

import static Application.CL_TestHelper.answer;
import static Application.CL_TestHelper.clickLater;
import static Application.CL_TestHelper.find;
import static Application.CL_TestHelper.onEDT;
import static Application.CL_TestHelper.sql;
import static Application.CL_TestHelper.start;
import static Application.CL_TestHelper.t;
import static Application.CL_TestHelper.waitFor;
import static Application.CL_TestHelper.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Application.CL_Application;
import Application.Model.CL_Database;

import Licence.CL_Registry;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the emailing window, through the program as main starts it, with GreenMail as the
 * server.
 */
class CL_EmailingDialogTest
{
	/**
	 * Shared by every test. It is emptied before each one so that message counts start at zero.
	 */
	private static GreenMail m_greenMail = null;

	/**
	 * The emailing frame of the program that open last started.
	 */
	private CL_EmailingDialog m_dlg = null;

	@BeforeAll
	static void startServer() throws Exception
	{
		// The send run takes the JVM's default SSL socket factory: it is made to trust GreenMail's own certificate.
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// Loads the keystore that ships inside the GreenMail library.
		keyStore.load(GreenMail.class.getResourceAsStream("/greenmail.p12"), "changeit".toCharArray());

		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(keyStore);

		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trustManagers.getTrustManagers(), null);
		// This replaces the default for the whole JVM, so every SSL socket opened later trusts
		// that certificate.
		SSLContext.setDefault(context);

		// Dynamic ports avoid clashes with ports already in use. open passes the SMTP port on as
		// PortSMTP.
		m_greenMail = new GreenMail(new ServerSetup[] { ServerSetupTest.SMTP.dynamicPort(), ServerSetupTest.SMTPS.dynamicPort() });
		// Matches the From, CompteSMTP and PasseSMTP values that CL_TestHelper.start saves.
		m_greenMail.setUser("sender@example.org", "sender", "secret");
		m_greenMail.start();
	}

	@AfterAll
	static void stopServer() throws Exception
	{
		m_greenMail.stop();
		// Disposes of the main window left by the last test's start.
		onEDT(CL_Application.m_controller::dispose);
	}

	@BeforeEach
	void store() throws Exception
	{
		m_greenMail.purgeEmailFromAllMailboxes();

		// Empties all three tables, so each test starts from the same rows.
		sql("DELETE FROM ATTACHEDFILES");
		sql("DELETE FROM DATAS");
		sql("DELETE FROM EMAILS");

		// With row 1, the subject becomes "Hello Name1" and the text "Dear Name1 Last1 of Acme,
		// ...".
		sql("INSERT INTO EMAILS (ID, OBJET, TEXTE, ISHTML) VALUES (1, 'Hello !!PRENOM!!', 'Dear !!PRENOM!! !!NOM!! of !!SOCIETE!!, write to !!FROM_OR_REPLYTO!!.', FALSE)");

		// Row IDs 1 to 5 sit at list positions 0 to 4. Row 2 is malformed, and row 4 is refused by
		// CL_TestServer.
		String[] asEmails = { "ann@example.org", "not-an-address", "bob@example.org", "reject@example.org", "dan@example.org" };

		for (int i = 0; i < asEmails.length; i++)
			sql("INSERT INTO DATAS (ID, SOCIETY, FIRSTNAME, LASTNAME, EMAIL) VALUES (?, ?, ?, ?, ?)", i + 1, "Acme", "Name" + (i + 1), "Last" + (i + 1), asEmails[i]);
	}

	/**
	 * Starts the program and shows the emailing window from the menu.
	 */
	private void open(String... _keyValues) throws Exception
	{
		// PortSMTP comes first because start sets the pairs in order, so a PortSMTP in _keyValues
		// overrides it.
		ArrayList<String> al = new ArrayList<String>(List.of("PortSMTP", "" + m_greenMail.getSmtp().getPort()));
		al.addAll(List.of(_keyValues));

		start(al.toArray(new String[0]));

		// start builds a new controller, so the frame must be looked up again each time.
		this.m_dlg = CL_Application.m_controller.getEmailingDlg();

		showFromMenu();
	}

	private void showFromMenu() throws Exception
	{
		// Clicking the menu item refreshes the stored e-mails and shows the frame.
		onEDT(find(CL_Application.m_controller.getJMenuBar(), JMenuItem.class, t(33))::doClick);
	}

	private JButton button(int _iID)
	{
		// Buttons are found by their exact translated text.
		return find(this.m_dlg, JButton.class, t(_iID));
	}

	/**
	 * Chooses rows in the assistant of the Datas button, by their place in the list.
	 */
	private void chooseRows(int... _indices) throws Exception
	{
		// Clicked later because the assistant is modal: a click through invokeAndWait would block
		// the test until the dialog closed.
		clickLater(button(57));

		CL_EmailingAssistantDialog assistant = window(CL_EmailingAssistantDialog.class);

		onEDT(() ->
		{
			// Positions, not IDs: position i is row i + 1.
			find(assistant, JList.class, null).setSelectedIndices(_indices);
			// OK is clicked in the same EDT task as the selection, so it reads exactly that
			// selection.
			find(assistant, JButton.class, t(303)).doClick();
		});
	}

	/**
	 * Clicks Send, confirms, and returns the text of the dialog that ends the run.
	 */
	private String send() throws Exception
	{
		// Clicked later because the confirmation dialog that follows is modal.
		clickLater(button(77));

		// The first dialog, text 88, is the confirmation. answer presses OK on it, and the second
		// answer returns the closing text.
		assertEquals(t(88), answer());

		return answer();
	}

	private ArrayList<String> errors()
	{
		ArrayList<String> al = new ArrayList<String>();
		// The window's only JList, which the tests read as the error list.
		JList lst = find(this.m_dlg, JList.class, null);

		for (int i = 0; i < lst.getModel().getSize(); i++)
			al.add("" + lst.getModel().getElementAt(i));

		return al;
	}

	private static String flags(int _iID)
	{
		// Reads the flags straight from the table. For example, a sent row gives "sent true, error
		// false".
		return CL_Database.select("SELECT SENT, ERROR FROM DATAS WHERE ID = ?", rs -> "sent " + rs.getBoolean(1) + ", error " + rs.getBoolean(2), _iID).get(0);
	}

	//====================================================================================================================

	@Test
	void startShowsStoredSubjectsAndRefreshKeepsSelection() throws Exception
	{
		// A second e-mail, so the selection can be moved to position 1.
		sql("INSERT INTO EMAILS (ID, OBJET, TEXTE) VALUES (2, 'Second', 'x')");

		open();

		JComboBox cbo = find(this.m_dlg, JComboBox.class, null);

		assertTrue(this.m_dlg.isVisible());
		assertEquals(2, cbo.getItemCount());
		assertEquals("Hello !!PRENOM!!", cbo.getItemAt(0));

		// After a new e-mail is stored and the menu is used again, the combo box holds 3 items and
		// still selects "Second".
		onEDT(() -> cbo.setSelectedIndex(1));
		sql("INSERT INTO EMAILS (ID, OBJET, TEXTE) VALUES (3, 'Third', 'x')");
		showFromMenu();

		assertEquals(3, cbo.getItemCount());
		assertEquals("Third", cbo.getItemAt(2));
		assertEquals("Second", cbo.getSelectedItem());
	}

	@Test
	void datasButtonHandsSelectedRowsOverAndEmptiesErrors() throws Exception
	{
		open();

		JList lst = find(this.m_dlg, JList.class, null);
		// An entry made beforehand must be gone once rows are chosen.
		onEDT(() -> ((DefaultListModel) lst.getModel()).addElement("an earlier error"));

		chooseRows(0, 2);

		// Label text 79 followed by " 0/2" is expected after choosing two rows.
		assertTrue(find(this.m_dlg, JLabel.class, t(79) + " 0/2") != null);
		assertEquals(0, lst.getModel().getSize());
	}

	@Test
	void sendRefusedWithoutRowsOrWithMissingAttachment() throws Exception
	{
		open();

		// With no rows chosen, no modal dialog is expected, so a direct click is used. Label 78
		// turns red.
		onEDT(button(77)::doClick);

		assertEquals(Color.RED, find(this.m_dlg, JLabel.class, t(78)).getForeground());

		// An attachment path that does not exist for e-mail 1.
		sql("INSERT INTO ATTACHEDFILES (ID, EMAILID, ATTACHEDFILE) VALUES (1, 1, 'missing/offer.pdf')");

		chooseRows(0);
		clickLater(button(77));

		assertEquals(t(159) + " (missing/offer.pdf)", answer());

		// An empty EDT task lets the events already queued run before the colour is read.
		onEDT(() -> {});
		assertEquals(Color.BLUE, find(this.m_dlg, JLabel.class, t(78)).getForeground());
		assertTrue(button(77).isVisible());
		assertEquals(0, m_greenMail.getReceivedMessages().length);
	}

	@Test
	void sendsOneMessagePerRowWithAttachmentAndListsMalformedAddress() throws Exception
	{
		// Created in the working directory. Its absolute path is stored.
		File file = new File("offer.txt");
		Files.writeString(file.toPath(), "the offer");
		sql("INSERT INTO ATTACHEDFILES (ID, EMAILID, ATTACHEDFILE) VALUES (1, 1, ?)", file.getAbsolutePath());
		// The missing file of another e-mail, whose ID is that of the third row, concerns no row.
		sql("INSERT INTO EMAILS (ID, OBJET, TEXTE) VALUES (3, 'Other', 'x')");
		sql("INSERT INTO ATTACHEDFILES (ID, EMAILID, ATTACHEDFILE) VALUES (2, 3, 'missing/other.pdf')");

		// Read first, so the check can compare the counter before and after the run.
		int iLimit = CL_Registry.getLimit();

		open();
		// Chooses rows 1, 2 and 3. Row 2's address is malformed.
		chooseRows(0, 1, 2);

		assertEquals(t(107), send());

		MimeMessage[] messages = m_greenMail.getReceivedMessages();
		assertEquals(2, messages.length);

		for (int i = 0; i < 2; i++)
		{
			// i = 0 is row 1 (Name1) and i = 1 is row 3 (Name3).
			String sName = "Name" + (1 + 2 * i);
			MimeMultipart mp = (MimeMultipart) messages[i].getContent();
			// Line ends are made "\n" so that the check on the text's start does not depend on
			// CRLF.
			String sBody = ("" + mp.getBodyPart(0).getContent()).replace("\r\n", "\n");

			assertEquals("Hello " + sName, messages[i].getSubject());
			assertEquals(i == 0 ? "ann@example.org" : "bob@example.org", messages[i].getAllRecipients()[0].toString());
			// The trial footer follows the text after a blank line.
			assertTrue(sBody.startsWith("Dear " + sName + " Last" + (1 + 2 * i) + " of Acme, write to sender@example.org.\n\n"), sBody);
			// The placeholder sentence and blank line alone come to fewer than 80 characters, so
			// the text must go on past them.
			assertTrue(sBody.length() > 80, sBody);
			// The attachment carries the file's name without its folders.
			assertEquals("offer.txt", mp.getBodyPart(1).getFileName());
			assertEquals("the offer", mp.getBodyPart(1).getContent());
		}

		assertEquals("sent true, error false", flags(1));
		assertEquals("sent false, error true", flags(2));
		assertEquals("sent true, error false", flags(3));

		assertEquals(1, errors().size());
		// The entry starts with "1 - 2 (" and ends with the malformed address and text 131.
		assertTrue(errors().get(0).startsWith("1 - 2 ("), errors().get(0));
		assertTrue(errors().get(0).endsWith(") not-an-address >> " + t(131)), errors().get(0));

		// The counter drops by the 2 messages that went out, not by the 3 rows chosen.
		assertEquals(iLimit - 2, CL_Registry.getLimit());
	}

	@Test
	void htmlImageGoesOutWithItsSendSourceAndOptionalHeaders() throws Exception
	{
		// The img src is the attached file's name, and its HTMLSEND value should replace it in the
		// sent text.
		sql("UPDATE EMAILS SET ISHTML = TRUE, TEXTE = ? WHERE ID = 1", "<html><body><p>Hi !!PRENOM!!, !!FROM_OR_REPLYTO!!</p><img id=\"IMG5\" src=\"logo.png\"></body></html>");
		sql("INSERT INTO ATTACHEDFILES (ID, EMAILID, ATTACHEDFILE, HTMLSEND) VALUES (5, 1, 'logo.png', 'http://images.example.org/logo.png')");

		// Ticks every optional header and gives a separate reply address.
		open("IsReplyTo", "true", "ReplyTo", "replies@example.org", "Priority", "true", "RECEIPT", "true", "ConfirmRead", "true");
		chooseRows(0);

		assertEquals(t(107), send());

		MimeMessage message = m_greenMail.getReceivedMessages()[0];
		MimeMultipart mp = (MimeMultipart) message.getContent();
		String sBody = "" + mp.getBodyPart(0).getContent();

		// The image is no attachment: the body is the only part.
		assertEquals(1, mp.getCount());
		assertTrue(mp.getBodyPart(0).isMimeType("text/html"));
		assertTrue(sBody.contains("Hi Name1, replies@example.org"), sBody);
		// The src now holds the HTMLSEND value, and the local name is gone.
		assertTrue(sBody.contains("src=\"http://images.example.org/logo.png\""), sBody);
		assertFalse(sBody.contains("\"logo.png\""), sBody);

		// Reply-To carries the ReplyTo value, X-Priority is 1, and both receipt headers carry the
		// From address.
		assertEquals("replies@example.org", message.getHeader("Reply-To", null));
		assertEquals("1", message.getHeader("X-Priority", null));
		assertEquals("sender@example.org", message.getHeader("Return-DeliveryReceipt-To", null));
		assertEquals("sender@example.org", message.getHeader("Disposition-Notification-To", null));
	}

	@Test
	void errorMaximumEndsRun() throws Exception
	{
		// With an error maximum of 1, the malformed row 2 ends the run, so row 3 is neither sent
		// nor flagged.
		open("Errors", "1");
		chooseRows(1, 2);

		assertEquals(t(107), send());

		assertEquals(1, errors().size());
		assertEquals(0, m_greenMail.getReceivedMessages().length);
		assertEquals("sent false, error false", flags(3));
	}

	@Test
	void stopEndsRunAfterCurrentMessage() throws Exception
	{
		// The held server answers the first message's data only after m_release is counted down.
		CL_TestServer server = new CL_TestServer(true);

		// Overrides GreenMail's port, so the program talks to CL_TestServer.
		open("PortSMTP", "" + server.m_socket.getLocalPort());
		// Chooses rows 1, 3 and 5.
		chooseRows(0, 2, 4);
		clickLater(button(77));
		assertEquals(t(88), answer());

		// Waits until the first message's data has arrived, so the run is in the middle of a
		// message when button 98 is clicked.
		assertTrue(server.m_received.await(20, TimeUnit.SECONDS));
		onEDT(button(98)::doClick);
		// No second run may start beside the one that finishes its message.
		assertFalse(button(77).isVisible());
		// Lets the server answer. The run then ends with text 107, and only ann's message has gone
		// out.
		server.m_release.countDown();

		assertEquals(t(107), answer());
		assertEquals(List.of("<ann@example.org>"), server.m_alDelivered);
		assertTrue(button(77).isVisible());
		// Closing the socket makes accept fail, which ends the server thread's loop.
		server.m_socket.close();
	}

	@Test
	void refusedRecipientIsListedAndRunGoesOn() throws Exception
	{
		// Not held: m_release starts at 0, so its await returns at once.
		CL_TestServer server = new CL_TestServer(false);

		open("PortSMTP", "" + server.m_socket.getLocalPort());
		// Chooses rows 1, 4 and 5. Row 4 gets "550 refused", yet row 5 still goes out afterwards.
		chooseRows(0, 3, 4);

		assertEquals(t(107), send());

		assertEquals(List.of("<ann@example.org>", "<dan@example.org>"), server.m_alDelivered);
		assertEquals(1, errors().size());
		assertTrue(errors().get(0).contains(" reject@example.org >> "), errors().get(0));
		server.m_socket.close();
	}

	@Test
	void noTrialSendsLeftSendsNothingAndBringsSendBack() throws Exception
	{
		int iLimit = CL_Registry.getLimit();
		// Set before the program starts and restored in finally, so later tests keep their trial
		// sends.
		CL_Registry.setLimit(0);

		try
		{
			open();
			chooseRows(0);
			clickLater(button(77));

			assertEquals(t(88), answer());
			// The second dialog is text 225 followed by the remaining count in brackets.
			assertEquals(t(225) + " (0)", answer());

			// Polls until Send is visible again and button 98 is hidden.
			waitFor(() -> button(77).isVisible() && !button(98).isVisible());
			assertEquals(0, m_greenMail.getReceivedMessages().length);
			assertEquals(0, CL_Registry.getLimit());
		}
		finally
		{
			CL_Registry.setLimit(iLimit);
		}
	}

	@Test
	void smtpsWithSSL() throws Exception
	{
		// SMTP is off and SMTPS with SSL is on, at GreenMail's SMTPS port. This works only because
		// startServer set the trusting SSL default.
		open("SMTP", "false", "SMTPS", "true", "SMTPSSL", "true", "PortSMTP", "" + m_greenMail.getSmtps().getPort());
		chooseRows(0);

		assertEquals(t(107), send());

		assertEquals(1, m_greenMail.getReceivedMessages().length);
		assertEquals("sent true, error false", flags(1));
	}

	@Test
	void shutdownAtEndOfRunCallsTheCommand() throws Exception
	{
		// Never reach the real command: the stand-in in stubs/ must come first on PATH.
		assertEquals(new File("../../stubs").getCanonicalPath(), System.getenv("PATH").split(File.pathSeparator)[0]);

		File log = new File("shutdown.log");
		// Deletes an old log, so waitFor only sees the log written by this run.
		log.delete();

		open();
		chooseRows(0);
		// Checkbox 126 is ticked before sending, and the command is expected once the run ends.
		onEDT(() -> find(this.m_dlg, JCheckBox.class, t(126)).setSelected(true));
		clickLater(button(77));
		assertEquals(t(88), answer());

		waitFor(log::exists);
		// The same arguments that CL_OS.shutdown passes to the command.
		assertEquals("shutdown -h now", Files.readString(log.toPath()).trim());
		assertEquals(1, m_greenMail.getReceivedMessages().length);
	}

	/**
	 * A few lines of SMTP server, for what GreenMail does not do: it refuses the recipients whose
	 * address begins with "reject", and can hold its answer to the first message until it is released.
	 */
	static class CL_TestServer extends Thread
	{
		/**
		 * Port 0 takes a free port. The socket listens on loopback only, with a backlog of 50.
		 */
		ServerSocket m_socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		/**
		 * Synchronized because the server thread adds to it while the test thread reads it.
		 */
		List<String> m_alDelivered = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Counted down when a message's data ends. Later messages leave it at 0.
		 */
		CountDownLatch m_received = new CountDownLatch(1);
		/**
		 * A count of 1 holds each message's reply until release; a count of 0 never waits.
		 */
		CountDownLatch m_release = null;

		CL_TestServer(boolean _isHeld) throws Exception
		{
			this.m_release = new CountDownLatch(_isHeld ? 1 : 0);
			// A daemon thread, so a server that is never closed does not keep the JVM alive.
			this.setDaemon(true);
			this.start();
		}

		public void run()
		{
			// Serves one connection after another. Exceptions, including the one that closing the
			// socket causes, are dropped.
			while (!this.m_socket.isClosed())
			{
				try (Socket socket = this.m_socket.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream())); OutputStream out = socket.getOutputStream())
				{
					String sRecipient = null;
					// sLine starts as "", which matches no command, so the greeting "220 test" is
					// written before anything is read.
					String sReply = "220 test";

					// The loop ends at the end of the stream or once QUIT has set sReply to null.
					for (String sLine = ""; sLine != null && sReply != null; sLine = in.readLine())
					{
						if (sLine.startsWith("RCPT"))
							sReply = sLine.contains("<reject") ? "550 refused" : "250 " + (sRecipient = sLine.substring(sLine.indexOf('<')));
						else if (sLine.startsWith("DATA"))
						{
							// Written at once, because the message lines that follow get no
							// replies until the lone "." line.
							out.write("354 go on\r\n".getBytes());

							while (!".".equals(in.readLine()))
							{
							}

							this.m_received.countDown();
							this.m_release.await();
							// Records the last recipient that was accepted, one for each message
							// delivered.
							this.m_alDelivered.add(sRecipient);
							sReply = "250 delivered";
						}
						else if (sLine.startsWith("QUIT"))
							sReply = null;
						else if (!sLine.isEmpty())
							sReply = "250 test";

						// Answers every line. QUIT gets "221 bye", and then the loop stops.
						out.write(((sReply == null ? "221 bye" : sReply) + "\r\n").getBytes());
					}
				}
				catch (Exception e)
				{
				}
			}
		}
	}
}
