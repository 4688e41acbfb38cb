/*
 * Sends one stored email template to each row of a recipient list through JavaMail, one message
 * per row, inside a Swing internal frame. The constructor lays the controls out in a single
 * column, and actionPerformed runs controls() and asks for confirmation before it starts
 * sendThread. The worker reads the rows passed in through setDatas, the templates in m_alEmails
 * and the combo selection, and writes its results to storage, the error list and the progress
 * label. m_isAlive is shared by the Stop button and the worker loop; the worker also clears it
 * when the list ends, the error limit is hit or the licence allowance runs out. replaceSymbols
 * fills per-row placeholders, and addPubText or addPubHTML appends a footer when no licence is
 * registered.
 */
package Emailing;

import Application.CL_Application;
import Application.Controller.CL_Controller;
import Application.Model.CL_AttachedFiles;
import Application.Model.CL_Datas;
import Application.Model.CL_Emails;
import Application.Model.CL_Translations;

import Bean.CL_BeanAttachedFile;
import Bean.CL_BeanData;
import Bean.CL_BeanEmail;

import Constants.CL_Constants;

import Licence.CL_Registry;
import Licence.CL_RegistryUser;

import Util.CL_AWT;
import Util.CL_Dateformat;
import Util.CL_OS;
import Util.CL_OptionPane;
import Util.CL_Path;
import Util.CL_Validate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.CharArrayWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Classe Emailing
 */
public class CL_EmailingDialog extends JInternalFrame implements ActionListener, CL_Constants
{
	private static final long serialVersionUID = -7679594664347986420L;

	/**
	 * Gives access to the parameters dialog, which holds the SMTP settings, sender, headers and
	 * error limit, and to the reception dialog, whose running state the worker waits on.
	 */
	private CL_Controller m_controller = null;

	/**
	 * Kept in the same order as the combo items, so combo index i is template i. refresh()
	 * rebuilds both together, and the worker picks its template with getSelectedIndex() into this
	 * list.
	 */
	private ArrayList<CL_BeanEmail> m_alEmails = null;
	/**
	 * Recipient rows, null until setDatas is called. The worker reads row iMessages on each pass
	 * and clears the list when a run ends by itself, so a new selection is needed before Send
	 * passes controls() again.
	 */
	private ArrayList<CL_BeanData> m_alDatas = null;

	/**
	 * getSelectedIndex() returns the first item equal to the selected subject text. If two
	 * templates share a subject, the one listed first is always the one used.
	 */
	private JComboBox m_cboObjets = null;
	private JLabel m_lblSend = null;
	private JLabel m_lblSelect = null;
	private JLabel m_lblEmail = null;
	private JButton m_btnDatas = null;
	private JButton m_btnSend = null;
	private JButton m_btnClose = null;
	private JButton m_btnStop = null;
	private JCheckBox m_chkShutdown = null;
	private JList m_lstErrors = null;
	private DefaultListModel m_lstModel = null;

	/**
	 * Set on Send and by the worker at start. It is cleared by Stop, by a failed transport lookup,
	 * or by the worker's stop conditions. The loop tests it only before each row, so a row already
	 * started is finished.
	 */
	private boolean m_isAlive = false;

	/**
	 * Counts failed rows over one run and numbers each entry in the error list. It is reset only
	 * by the data-selection button, and a non-zero error limit stops the run once this count
	 * reaches it.
	 */
	private int m_iErrors = 0;

	/**
	 * Base text of the progress label. The worker appends " n/total" to it after each sent row.
	 */
	private String m_sSendText = null;

	/**
	 * Delivery outcome of the message in flight: -1 while waiting, 0 delivered, 1 not delivered, 2
	 * partly delivered. It is volatile so that a value written by the listener on the JavaMail
	 * event thread is seen by the worker's polling loop.
	 */
	private static volatile int m_iDeliveryResult = -1;

	/**
	 * Remaining send allowance when no licence is registered. It is copied from the registry at
	 * the start of a run, lowered by one per fully delivered message and written back after the
	 * loop.
	 */
	private int m_iLimit = 0;

	/**
	 * Builds the controls and loads all templates once. The frame is left hidden, so the caller
	 * must show it, and setDatas must be called before a send can pass controls().
	 */
	public CL_EmailingDialog(CL_Controller _controller)
	{
		this.setFont(CL_Constants.FONT_ARIAL_PLAIN_13);
		this.setTitle(CL_Translations.translateByID(33, CL_Application.m_sLang));
		this.setFrameIcon(new ImageIcon(CL_Path.getDefault() + "Images/fastemailer_ico.gif"));

		this.m_controller = _controller;

		//================================================================================================================

		JPanel pnl = new JPanel();

		pnl.setLayout(new GridBagLayout());

		// One constraints object is reused for every component and only gridy changes, so each
		// control gets its own left-aligned row with 15 by 10 pixels of inner padding.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.ipadx = 15;
		c.ipady = 10;

		//================================================================================================================

		c.gridx = 0;
		c.gridy = 0;
		// The label is kept in a field so that controls() can colour it red when no template
		// exists.
		pnl.add(this.m_lblEmail = CL_AWT.createLabel600(CL_Translations.translateByID(65, CL_Application.m_sLang)), c);

		// The combo is filled from this list in the same order, which keeps the combo index and
		// the list index in step.
		this.m_alEmails = CL_Emails.selectAll();

		this.m_cboObjets = CL_AWT.createCombo600();

		for (int i = 0; i < this.m_alEmails.size(); i++)
			this.m_cboObjets.addItem(this.m_alEmails.get(i).getObjet());

		c.gridx = 0;
		c.gridy = 1;
		pnl.add(this.m_cboObjets, c);

		//================================================================================================================

		c.gridx = 0;
		c.gridy = 2;
		// Kept in a field so that controls() can mark it red when no rows have been selected.
		pnl.add(this.m_lblSelect = CL_AWT.createLabel600(CL_Translations.translateByID(78, CL_Application.m_sLang)), c);
		c.gridx = 0;
		c.gridy = 3;
		// Opens the selection assistant. The row list is replaced only through setDatas.
		pnl.add(this.m_btnDatas = CL_AWT.createButton600(this, CL_Translations.translateByID(57, CL_Application.m_sLang)), c);

		// Stored once so that the worker can rebuild the progress label without translating again.
		this.m_sSendText = CL_Translations.translateByID(79, CL_Application.m_sLang);

		c.gridx = 0;
		c.gridy = 4;
		pnl.add(this.m_lblSend = CL_AWT.createLabel600(this.m_sSendText), c);

		c.gridx = 0;
		c.gridy = 5;
		pnl.add(this.m_btnSend = CL_AWT.createButton600(this, CL_Translations.translateByID(77, CL_Application.m_sLang)), c);

		//================================================================================================================

		pnl.add(this.m_btnStop = CL_AWT.createButton600(this, CL_Translations.translateByID(98, CL_Application.m_sLang)), c);
		// Stop is added with Send's constraints and so sits in the same row. The two swap
		// visibility, and Stop starts hidden because no run is active yet.
		this.m_btnStop.setVisible(false);

		//================================================================================================================

		this.m_lstModel = new DefaultListModel();
		this.m_lstErrors = new JList(this.m_lstModel);

		// The list only displays errors. Its model is appended to by the worker while a run goes
		// on.
		this.m_lstErrors.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.m_lstErrors.setFont(CL_Constants.FONT_ARIAL_PLAIN_13);

		JScrollPane scrollList = new JScrollPane(this.m_lstErrors);
		// Gives the error list a fixed 600 by 250 pixel viewport that scrolls as entries grow.
		scrollList.setPreferredSize(new Dimension(600, 250));

		c.gridx = 0;
		c.gridy = 6;
		pnl.add(CL_AWT.createLabel600(CL_Translations.translateByID(80, CL_Application.m_sLang)), c);
		c.gridx = 0;
		c.gridy = 7;
		pnl.add(scrollList, c);

		//================================================================================================================

		c.gridx = 0;
		c.gridy = 8;
		pnl.add(this.m_btnClose = CL_AWT.createButton600(this,  CL_Translations.translateByID(76, CL_Application.m_sLang)), c);

		c.gridx = 0;
		c.gridy = 9;
		// Read by the worker only after its loop ends, so it can still be changed while a run is
		// in progress.
		pnl.add(this.m_chkShutdown = CL_AWT.createCheckBox600(CL_Translations.translateByID(126, CL_Application.m_sLang)), c);

		//================================================================================================================

		this.getContentPane().add(pnl);

		//================================================================================================================

		this.pack();
		this.setResizable(false);
		// The frame stays hidden until the caller shows it.
		this.setVisible(false);
	}

	/**
	 * Checks every precondition for a run and marks the matching label red. It fails when the
	 * combo is empty, when no rows are set or the row list is empty, or when an attached file of
	 * the selected template is missing. With an empty combo the selected index is -1, so it
	 * returns false before the attachment check runs.
	 */
	private boolean controls()
	{
		boolean bReturn = true;

		//================================================================================================================

		this.m_lblEmail.setForeground(Color.BLUE);
		this.m_lblSelect.setForeground(Color.BLUE);

		//================================================================================================================

		if (this.m_cboObjets.getItemCount() == 0)
		{
			this.m_lblEmail.setForeground(Color.RED);

			bReturn = false;
		}

		//================================================================================================================

		if (this.m_alDatas != null)
		{
			// An empty selection is treated like no selection at all.
			if (this.m_alDatas.size() == 0)
			{
				this.m_lblSelect.setForeground(Color.RED);

				bReturn = false;
			}
		}
		else
		{
			this.m_lblSelect.setForeground(Color.RED);

			bReturn = false;
		}

		//================================================================================================================
		// Controlle des 'Fichiers joints'.
		//================================================================================================================

		if (this.m_cboObjets.getSelectedIndex() < 0)
			return false;

		// The attachments are looked up by the ID of the template chosen in the combo, through the
		// parallel index into m_alEmails.
		ArrayList<CL_BeanAttachedFile> alAttachedFiles = CL_AttachedFiles.selectAllByEmailID(this.m_alEmails.get(this.m_cboObjets.getSelectedIndex()).getID());

		for (int l = 0; l < alAttachedFiles.size(); l++)
		{
			File file = new File(alAttachedFiles.get(l).getAttachedFile());

			// Each missing file gets its own error dialog and the loop goes on, so every missing
			// path is reported in one click.
			if (!file.exists())
			{
				bReturn = false;

				CL_OptionPane.showMessageDialog(CL_Application.m_controller, CL_AWT.createLabel(CL_Translations.translateByID(159, CL_Application.m_sLang) + " (" + alAttachedFiles.get(l).getAttachedFile() + ")"), "FastEmailer",
				        JOptionPane.ERROR_MESSAGE);
			}
		}

		//================================================================================================================

		return bReturn;
	}

	/**
	 * Dispatches on which of the four buttons fired. Send, Stop and Close only change flags and
	 * visibility, while the sending itself happens in sendThread.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == this.m_btnSend)
		{
			// Nothing starts unless every control passes and the user confirms with OK.
			if (this.controls())
			{
				int retour = CL_OptionPane.showConfirmDialog(CL_Application.m_controller, CL_AWT.createLabel(CL_Translations.translateByID(88, CL_Application.m_sLang)), "FastEmailer",
				        JOptionPane.OK_CANCEL_OPTION);

				if (retour == JOptionPane.OK_OPTION)
				{
					// The flag is set before the thread starts, so a Stop pressed at once is
					// honoured. The thread sets it again at its start.
					this.m_isAlive = true;

					//========================================================================================================

					new sendThread().start();

					//========================================================================================================

					this.m_btnStop.setVisible(true);
					// The worker swaps these two buttons back when its run ends.
					this.m_btnSend.setVisible(false);
				}
			}
		}
		else if (e.getSource() == this.m_btnStop)
		{
			// A Stop press only has an effect while a run is active.
			if (this.m_isAlive)
			{
				// Stop only clears the flag, and the thread finishes its current message. Send
				// comes back only when the thread ends, so that no second run starts beside it.
				// Unchecking shutdown means a manual stop powers the machine off only if the box
				// is checked again.
				this.m_isAlive = false;

				//========================================================================================================

				this.m_btnStop.setVisible(false);

				//========================================================================================================

				this.m_chkShutdown.setSelected(false);
			}
		}
		else if (e.getSource() == this.m_btnDatas)
		{
			// Choosing new data clears the error list and the error count, so the next run numbers
			// its errors from 1.
			this.m_lstModel.removeAllElements();

			this.m_iErrors = 0;

			//====================================================================================================

			CL_EmailingAssistantDialog assistantDlg = new CL_EmailingAssistantDialog(this.m_controller);
			assistantDlg.setLocationRelativeTo(this.m_controller);
			assistantDlg.setVisible(true);
		}
		else if (e.getSource() == this.m_btnClose)
		{
			// Close only hides the frame, and a run in progress carries on in its thread.
			this.setVisible(false);
		}
	}

	/**
	 * Supplies the SMTP account and password from the parameters dialog whenever the mail session
	 * asks, so the values are read at authentication time, not when the run starts.
	 */
	class MessageAuthenticator extends Authenticator
	{
		public PasswordAuthentication getPasswordAuthentication()
		{
			// Values are fetched from the parameters dialog on every call.
			return new PasswordAuthentication(CL_EmailingDialog.this.m_controller.getParametersDlg().getCompteSMTP(), CL_EmailingDialog.this.m_controller.getParametersDlg().getPasseSMTP());
		}
	}

	/**
	 * Worker for one run. It builds the session and transport, checks the licence allowance,
	 * handles one row per loop pass, then writes the allowance back, restores the buttons, and
	 * either powers the machine off or shows the end dialog. It changes the shared dialog fields
	 * and Swing components directly from this thread.
	 */
	class sendThread extends Thread implements Runnable
	{
		public void run()
		{
			// Properties for the mail session. Only settings for the chosen protocol are added
			// below.
			Properties props = new Properties();

			//================================================================================================================

			props.setProperty("mail.mime.charset", "UTF-8");

			//================================================================================================================
			// SMTP / SMTPS, avec ou sans SSL.
			//================================================================================================================

			if (CL_EmailingDialog.this.m_controller.getParametersDlg().isSMTP())
			{
				// Plain SMTP with authentication switched on, using the configured server and
				// port.
				props.setProperty("mail.transport.protocol", "smtp");
				props.setProperty("mail.smtp.auth", "true");
				props.setProperty("mail.smtp.host", CL_EmailingDialog.this.m_controller.getParametersDlg().getServerSMTP());
				props.setProperty("mail.smtp.port", CL_EmailingDialog.this.m_controller.getParametersDlg().getPortSMTP());

				// With the SSL option, STARTTLS and direct SSL are both enabled, and an SSL socket
				// factory is set on the same port. With fallback false, JavaMail does not retry
				// with a plain socket when the SSL socket cannot be made.
				if (CL_EmailingDialog.this.m_controller.getParametersDlg().getSMTPSSL())
				{
					props.setProperty("mail.smtp.starttls.enable", "true");
					props.setProperty("mail.smtp.ssl.enable", "true");
					props.setProperty("mail.smtp.socketFactory.port", CL_EmailingDialog.this.m_controller.getParametersDlg().getPortSMTP());
					props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
					props.setProperty("mail.smtp.socketFactory.fallback", "false");
				}
			}

			// This check is separate from the one above, so if both protocol options were true the
			// protocol setting would end as smtps, because this block runs last.
			if (CL_EmailingDialog.this.m_controller.getParametersDlg().isSMTPS())
			{
				// The same settings as for SMTP, under the smtps property prefix.
				props.setProperty("mail.transport.protocol", "smtps");
				props.setProperty("mail.smtps.auth", "true");
				props.setProperty("mail.smtps.host", CL_EmailingDialog.this.m_controller.getParametersDlg().getServerSMTP());
				props.setProperty("mail.smtps.port", CL_EmailingDialog.this.m_controller.getParametersDlg().getPortSMTP());

				if (CL_EmailingDialog.this.m_controller.getParametersDlg().getSMTPSSL())
				{
					props.setProperty("mail.smtps.starttls.enable", "true");
					props.setProperty("mail.smtps.ssl.enable", "true");
					props.setProperty("mail.smtps.socketFactory.port", CL_EmailingDialog.this.m_controller.getParametersDlg().getPortSMTP());
					props.setProperty("mail.smtps.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
					props.setProperty("mail.smtps.socketFactory.fallback", "false");
				}
			}

			//================================================================================================================

			CL_EmailingDialog.this.m_isAlive = true;

			Authenticator auth = new MessageAuthenticator();
			// A new session is built for each run, so changed parameters take effect on the next
			// Send.
			Session mailSession = Session.getInstance(props, auth);
			// Stays null if no provider is found for the configured protocol.
			Transport transport = null;

			try
			{
				// The transport is chosen by the mail.transport.protocol value set above.
				transport = mailSession.getTransport();
			}
			catch (NoSuchProviderException e2)
			{
				// The server and port are listed in the error list, and the flag is cleared so
				// that the loop is skipped and the run goes straight to its end steps.
				CL_EmailingDialog.this.m_lstModel.addElement(">>>> SMTP : " + CL_EmailingDialog.this.m_controller.getParametersDlg().getServerSMTP() + "(" + CL_EmailingDialog.this.m_controller.getParametersDlg().getPortSMTP() + ")");

				CL_EmailingDialog.this.m_isAlive = false;
			}

			//================================================================================================================
			// Controlle de la licence.
			//================================================================================================================

			if (!CL_RegistryUser.isLicenceOK)
			{
				// With no licence and no allowance left, the run ends at once: a notice shows the
				// current limit, the buttons are swapped back, and the method returns before the
				// loop, the allowance write-back and the shutdown step.
				if (CL_Registry.getLimit() <= 0)
				{
					CL_EmailingDialog.this.m_isAlive = false;

					CL_OptionPane.showMessageDialog(CL_Application.m_controller, CL_AWT.createLabel(CL_Translations.translateByID(225, CL_Application.m_sLang) + " (" + CL_Registry.getLimit() + ")"),
					        "FastEmailer", JOptionPane.INFORMATION_MESSAGE);

					CL_EmailingDialog.this.m_btnStop.setVisible(false);
					CL_EmailingDialog.this.m_btnSend.setVisible(true);

					return;
				}
			}

			//================================================================================================================
			// Boucle d'envoi tant que l'envoi est actif.
			//================================================================================================================

			if (!CL_RegistryUser.isLicenceOK)
				CL_EmailingDialog.this.m_iLimit = CL_Registry.getLimit();

			// Zero-based index into m_alDatas. It advances once per pass whatever the outcome, so
			// each row is tried once per run.
			int iMessages = 0;

			// Each pass handles the row at iMessages and then checks the stop conditions.
			while (CL_EmailingDialog.this.m_isAlive)
			{
				//============================================================================================================
				// Attend que la réception soit finie.
				//============================================================================================================

				while (CL_EmailingDialog.this.m_controller.getReceptionDlg().isRunning())
				{
					// While reception runs, the progress label shows a waiting text, and the state
					// is checked again every second. The count text comes back only after the next
					// row is sent.
					CL_EmailingDialog.this.m_lblSend.setText(CL_Translations.translateByID(147, CL_Application.m_sLang));

					//========================================================================================================
					// Pause une seconde.
					//========================================================================================================

					try
					{
						// Sleep one second. An interrupt is ignored and the wait goes on.
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
					}

					Thread.yield();
				}

				//============================================================================================================
				// Fichiers joints dans le message.
				//============================================================================================================

				if (attachedFilesIsMissing(CL_EmailingDialog.this.m_alEmails.get(CL_EmailingDialog.this.m_cboObjets.getSelectedIndex()).getID()))
				{
					// The attachments are checked again for each row, since files can disappear
					// during a long run. The row is marked as an error and not sent, and no
					// message is built for it.
					CL_EmailingDialog.this.m_iErrors += 1;

					CL_Datas.setERRORByID(CL_EmailingDialog.this.m_alDatas.get(iMessages).getID(), true);
					CL_Datas.setSENTByID(CL_EmailingDialog.this.m_alDatas.get(iMessages).getID(), false);

					CL_EmailingDialog.this.m_lstModel.addElement(CL_EmailingDialog.this.m_iErrors + " - " +
					        CL_EmailingDialog.this.m_alDatas.get(iMessages).getID() + " (" +
					        CL_Dateformat.getHHmmss().format(new Date()) + ") " +
					        CL_EmailingDialog.this.m_alDatas.get(iMessages).getEmail() +
					        " >> " + CL_Translations.translateByID(159, CL_Application.m_sLang));
				}
				else if (!CL_Validate.isEmailValid(CL_EmailingDialog.this.m_alDatas.get(iMessages).getEmail()))
				{
					// Same handling as a missing attachment, with the invalid-address reason in
					// the list entry.
					CL_EmailingDialog.this.m_iErrors += 1;

					CL_Datas.setERRORByID(CL_EmailingDialog.this.m_alDatas.get(iMessages).getID(), true);
					CL_Datas.setSENTByID(CL_EmailingDialog.this.m_alDatas.get(iMessages).getID(), false);

					CL_EmailingDialog.this.m_lstModel.addElement(CL_EmailingDialog.this.m_iErrors + " - " +
					        CL_EmailingDialog.this.m_alDatas.get(iMessages).getID() + " (" +
					        CL_Dateformat.getHHmmss().format(new Date()) + ") " +
					        CL_EmailingDialog.this.m_alDatas.get(iMessages).getEmail() +
					        " >> " + CL_Translations.translateByID(131, CL_Application.m_sLang));
				}
				else
				{
					try
					{
						//====================================================================================================
						// Envoi.
						//====================================================================================================

						MimeMessage message = new MimeMessage(mailSession);

						//====================================================================================================

						if (CL_EmailingDialog.this.m_controller.getParametersDlg().getPriority())
						{
							// Sets the highest priority header when the priority option is on.
							message.addHeader("X-Priority", "1");
						}

						//====================================================================================================

						if (CL_EmailingDialog.this.m_controller.getParametersDlg().getRECEIPT())
						{
							// Asks for a delivery receipt sent to the From address.
							message.addHeader("Return-DeliveryReceipt-To", CL_EmailingDialog.this.m_controller.getParametersDlg().getFrom());
						}

						//====================================================================================================

						if (CL_EmailingDialog.this.m_controller.getParametersDlg().getConfirmRead())
						{
							// Asks for a read notification sent to the From address.
							message.addHeader("Disposition-Notification-To", CL_EmailingDialog.this.m_controller.getParametersDlg().getFrom());
						}

						//====================================================================================================

						if (CL_EmailingDialog.this.m_controller.getParametersDlg().getIsReplyTo())
						{
							// The reply-to option adds this header, and it also decides which
							// address replaces the FROM_OR_REPLYTO placeholder in the subject and
							// body.
							message.addHeader("Reply-To", CL_EmailingDialog.this.m_controller.getParametersDlg().getReplyTo());
						}

						//====================================================================================================

						message.setFrom(new InternetAddress(CL_EmailingDialog.this.m_controller.getParametersDlg().getFrom()));
						// Each message has exactly one recipient, the email of the current row. A
						// malformed address throws AddressException, which is a MessagingException
						// and so lands in the handler below. The subject then gets the same
						// placeholder filling as the body and is encoded as UTF-8.
						message.addRecipient(Message.RecipientType.TO, new InternetAddress(CL_EmailingDialog.this.m_alDatas.get(iMessages).getEmail()));

						//====================================================================================================

						if (CL_EmailingDialog.this.m_controller.getParametersDlg().getIsReplyTo())
							message.setSubject(replaceSymbols(CL_EmailingDialog.this.m_controller.getParametersDlg().getReplyTo(), CL_EmailingDialog.this.m_alEmails.get(CL_EmailingDialog.this.m_cboObjets.getSelectedIndex())
							        .getObjet(), iMessages), "UTF-8");
						else
							message.setSubject(replaceSymbols(CL_EmailingDialog.this.m_controller.getParametersDlg().getFrom(), CL_EmailingDialog.this.m_alEmails.get(CL_EmailingDialog.this.m_cboObjets.getSelectedIndex())
							        .getObjet(), iMessages), "UTF-8");

						//====================================================================================================

						MimeBodyPart mbp1 = new MimeBodyPart();

						//====================================================================================================

						if (CL_EmailingDialog.this.m_alEmails.get(CL_EmailingDialog.this.m_cboObjets.getSelectedIndex()).getIsHTML())
						{
							// For HTML templates, the text is parsed into an HTMLDocument so that
							// inline images can be pointed at their send location before the HTML
							// is written out again.
							JEditorPane aViewer = new JEditorPane();
							aViewer.setContentType("text/html");

							HTMLEditorKit aKit = new HTMLEditorKit();

							// Texte HTML.
							String sViewer = CL_EmailingDialog.this.m_alEmails.get(CL_EmailingDialog.this.m_cboObjets.getSelectedIndex()).getTexte();

							// The kit is installed before the text is set. Setting an editor kit
							// installs a fresh document, so text set earlier would be thrown away.
							aViewer.setEditorKit(aKit);
							aViewer.setText(sViewer);

							// Only the attachments stored as HTML images of this template are used
							// here.
							ArrayList<CL_BeanAttachedFile> al = CL_AttachedFiles.selectAllHTMLByEmailID(CL_EmailingDialog.this.m_alEmails.get(CL_EmailingDialog.this.m_cboObjets.getSelectedIndex()).getID());

							for (int i = 0; i < al.size(); i++)
							{
								// An image is found by its id attribute, made of "IMG" and the
								// attachment ID. For example, attachment 7 matches an element with
								// id IMG7.
								Element element = ((HTMLDocument) aViewer.getDocument()).getElement("IMG" + al.get(i).getID());

								// A template with no element for that ID is left as it is.
								if (element != null)
								{
									// The element's attributes are copied, SRC is swapped for the
									// send location, and the copy is written back with replace set
									// to true, so the old attribute set is fully replaced.
									MutableAttributeSet attributes = new SimpleAttributeSet(element
									        .getAttributes());

									attributes.removeAttribute(HTML.Attribute.SRC);
									attributes.addAttribute(HTML.Attribute.SRC, al.get(i).getHTMLSend());

									((HTMLDocument) aViewer.getDocument()).setCharacterAttributes(element.getStartOffset(), element.getEndOffset() - element.getStartOffset(), attributes, true);
								}
							}

							// Collects the rewritten HTML. A failed write is ignored, so the body
							// can then hold partial or empty HTML.
							CharArrayWriter writer = new CharArrayWriter();
							try
							{
								// Writes the whole document, from offset 0 to its length.
								aViewer.getEditorKit().write(writer, aViewer.getDocument(), 0, aViewer.getDocument().getLength());
							}
							catch (Exception e1)
							{
							}

							// Placeholders are filled before the footer is appended, so any
							// placeholder in the footer is left as it is. Errors while setting the
							// content are caught here and never reach the MessagingException
							// handler.
							if (CL_EmailingDialog.this.m_controller.getParametersDlg().getIsReplyTo())
							{
								try
								{
									mbp1.setContent(addPubHTML(replaceSymbols(CL_EmailingDialog.this.m_controller.getParametersDlg().getReplyTo(), new String(writer.toCharArray()), iMessages)),
									        "text/html; charset=UTF-8");
								}
								catch (Exception e1)
								{
								}
							}
							else
							{
								try
								{
									mbp1.setContent(addPubHTML(replaceSymbols(CL_EmailingDialog.this.m_controller.getParametersDlg().getFrom(), new String(writer.toCharArray()), iMessages)),
									        "text/html; charset=UTF-8");
								}
								catch (Exception e1)
								{
								}
							}
						}
						else
						{
							// Plain-text templates skip the editor and go straight through
							// placeholder filling and the footer.
							if (CL_EmailingDialog.this.m_controller.getParametersDlg().getIsReplyTo())
								mbp1.setContent(addPubText(replaceSymbols(CL_EmailingDialog.this.m_controller.getParametersDlg().getReplyTo(), CL_EmailingDialog.this.m_alEmails.get(
								        CL_EmailingDialog.this.m_cboObjets.getSelectedIndex()).getTexte(), iMessages)), "text/plain; charset=UTF-8");
							else
								mbp1.setContent(addPubText(replaceSymbols(CL_EmailingDialog.this.m_controller.getParametersDlg().getFrom(), CL_EmailingDialog.this.m_alEmails.get(
								        CL_EmailingDialog.this.m_cboObjets.getSelectedIndex()).getTexte(), iMessages)), "text/plain; charset=UTF-8");
						}

						//====================================================================================================
						// Création de l'objet contenant le corps et les pièces jointes.
						//====================================================================================================

						Multipart mp = new MimeMultipart();
						// The body is the first part, and attachments follow in the order storage
						// returns them.
						mp.addBodyPart(mbp1);

						//====================================================================================================
						// Ajout des pièces jointes.
						//====================================================================================================

						ArrayList<CL_BeanAttachedFile> alAttachedFiles = CL_AttachedFiles.selectAllByEmailID(CL_EmailingDialog.this.m_alEmails.get(CL_EmailingDialog.this.m_cboObjets.getSelectedIndex()).getID());

						// Every attachment of the template is added as its own part.
						for (int l = 0; l < alAttachedFiles.size(); l++)
						{
							MimeBodyPart mbp2 = new MimeBodyPart();

							//============================================================================================

							FileDataSource fds = new FileDataSource(alAttachedFiles.get(l).getAttachedFile());

							//=============================================================================================

							mbp2.setDataHandler(new DataHandler(fds));
							// Only the file's name, without its directory, is given as the
							// attachment name.
							mbp2.setFileName(fds.getName());

							//=============================================================================================

							mp.addBodyPart(mbp2);
						}

						//====================================================================================================

						message.setContent(mp, "application/octet-stream");

						//====================================================================================================

						message.setSentDate(new Date());

						//====================================================================================================
						// Acquittement réussi ou échoué.
						//====================================================================================================

						m_iDeliveryResult = -1;

						//====================================================================================================

						transport.connect();

						//====================================================================================================

						transport.addTransportListener(new TransportListener()
						{
							// The listener is added after connect and before sendMessage, so the
							// event for this message reaches it, and the wait below ends only when
							// one of these methods has run.
							public void messageDelivered(TransportEvent e)
							{
								// A full delivery is the only outcome that counts as sent.
								m_iDeliveryResult = 0;
							}

							public void messageNotDelivered(TransportEvent e)
							{
								// Counted as an error, and the row's error flag is not cleared.
								m_iDeliveryResult = 1;
							}

							public void messagePartiallyDelivered(TransportEvent e)
							{
								// Also counted as an error, just like non-delivery.
								m_iDeliveryResult = 2;
							}
						});

						//====================================================================================================

						transport.sendMessage(message, message.getRecipients(Message.RecipientType.TO));

						//===================================================================================================

						while (m_iDeliveryResult == -1)
						{
							// Poll every 250 ms until a listener has replaced -1. JavaMail
							// delivers transport events on its own dispatch thread, so the result
							// can arrive after sendMessage has returned. Closing the transport ends
							// that thread and can drop an event not yet delivered, so the transport
							// is closed only after this wait. This wait has no timeout.
							try
							{
								// Sleep a quarter second. An interrupt is ignored and polling goes
								// on.
								Thread.sleep(250);
							}
							catch (InterruptedException e)
							{
							}
						}

						//===================================================================================================

						transport.close();

						//====================================================================================================

						CL_Datas.setSENTByID(CL_EmailingDialog.this.m_alDatas.get(iMessages).getID(), m_iDeliveryResult == 0);

						//====================================================================================================

						if (m_iDeliveryResult != 0)
						{
							// Only a result of 0 counts as sent. Partial delivery (2) and non-delivery
							// (1) are both listed as errors. The row's error flag is cleared only
							// on full delivery. The progress label then shows the 1-based
							// position, e.g. "<text> 3/10" after the third of ten rows.
							CL_EmailingDialog.this.m_iErrors += 1;

							//=================================================================================================

							CL_EmailingDialog.this.m_lstModel.addElement(CL_EmailingDialog.this.m_iErrors + " - " +
									CL_EmailingDialog.this.m_alDatas.get(iMessages).getID() + " (" +
									CL_Dateformat.getHHmmss().format(new Date()) + ") " + 
									CL_EmailingDialog.this.m_alDatas.get(iMessages).getEmail() + 
									" >> " + CL_Translations.translateByID(226, CL_Application.m_sLang));
						}
						else
							CL_Datas.setERRORByID(CL_EmailingDialog.this.m_alDatas.get(iMessages).getID(), false);

						//====================================================================================================

						CL_EmailingDialog.this.m_lblSend.setText(CL_EmailingDialog.this.m_sSendText + " " + (iMessages + 1) + "/" + CL_EmailingDialog.this.m_alDatas.size());

						//====================================================================================================
						// Controle limite de la licence.
						//====================================================================================================

						if (!CL_RegistryUser.isLicenceOK)
						{
							// Only a fully delivered message uses up allowance, and the count
							// never goes below 0. For example, a limit of 3 becomes 2 after one
							// delivered message.
							if (m_iDeliveryResult == 0)
								if (CL_EmailingDialog.this.m_iLimit > 0)
									CL_EmailingDialog.this.m_iLimit -= 1;

							// While allowance remains, the run stops only after the last row. Once
							// it reaches 0 the run stops at once. For example, with 10 rows and a
							// limit of 2, the run stops after the second delivery and the rows
							// from the third one on are not sent.
							if (CL_EmailingDialog.this.m_iLimit > 0)
							{
								// True on the last index. With 5 rows, that is after the row at
								// index 4.
								if (iMessages >= CL_EmailingDialog.this.m_alDatas.size() - 1)
								{
									// Arrêt automatique une fois le transfert fini.
									CL_EmailingDialog.this.m_isAlive = false;

									// Clear le vecteur des données.
									CL_EmailingDialog.this.m_alDatas.clear();
								}
							}
							else
							{
								// Arrêt automatique une fois la limite atteinte.
								CL_EmailingDialog.this.m_isAlive = false;

								// Clear le vecteur des données.
								CL_EmailingDialog.this.m_alDatas.clear();
							}
						}
					}
					catch (MessagingException e)
					{
						// Covers building, connecting and sending. The error is counted and its
						// message listed, but the row's SENT and ERROR flags are left as they
						// were. The transport is closed, so that the next row connects anew.
						CL_EmailingDialog.this.m_iErrors += 1;

						//====================================================================================================

						CL_EmailingDialog.this.m_lstModel.addElement(CL_EmailingDialog.this.m_iErrors + " - " + CL_EmailingDialog.this.m_alDatas.get(iMessages).getID() + " (" + CL_Dateformat.getHHmmss().format(new Date())
						        + ") " + CL_EmailingDialog.this.m_alDatas.get(iMessages).getEmail() + " >> " + e.getMessage());

						// Closing after a failure may itself fail, and that failure is ignored.
						try
						{
							transport.close();
						}
						catch (MessagingException e1)
						{
						}
					}
				}

				//============================================================================================================
				// Arrêt automatique une fois le transfert fini.
				//============================================================================================================

				if (iMessages >= CL_EmailingDialog.this.m_alDatas.size() - 1)
				{
					// End of the list: with 5 rows, the run stops after index 4. Clearing empties
					// the same list object passed to setDatas. A manual Stop skips this, so the
					// rows stay and a new Send starts again from row 0.
					CL_EmailingDialog.this.m_isAlive = false;

					CL_EmailingDialog.this.m_alDatas.clear();
				}

				//============================================================================================================
				// Arrêt automatique si nombre d'erreurs = n.
				//============================================================================================================

				if (CL_EmailingDialog.this.m_iErrors >= CL_EmailingDialog.this.m_controller.getParametersDlg().getErrors() && CL_EmailingDialog.this.m_controller.getParametersDlg().getErrors() != 0)
				{
					// A non-zero error limit stops the run once the count reaches it. For example,
					// with a limit of 5 the fifth failed row is the last one tried. A limit of 0
					// turns this check off.
					CL_EmailingDialog.this.m_isAlive = false;

					CL_EmailingDialog.this.m_alDatas.clear();
				}

				//============================================================================================================

				iMessages++;
			}

			//================================================================================================================

			if (!CL_RegistryUser.isLicenceOK)
				CL_Registry.setLimit(CL_EmailingDialog.this.m_iLimit);

			//================================================================================================================

			CL_EmailingDialog.this.m_btnStop.setVisible(false);
			// Every run that reaches the loop's end swaps the buttons back here, including one
			// ended by Stop.
			CL_EmailingDialog.this.m_btnSend.setVisible(true);

			//================================================================================================================
			// Extinction de la machine.
			//================================================================================================================

			if (CL_EmailingDialog.this.m_chkShutdown.isSelected())
			{
				// Before powering off, the worker waits for reception to finish, checking once a
				// second. In this path no end dialog is shown.
				while (CL_EmailingDialog.this.m_controller.getReceptionDlg().isRunning())
				{
					try
					{
						// Sleep one second. An interrupt is ignored.
						Thread.sleep(1000);
					}
					catch (InterruptedException e1)
					{
					}

					Thread.yield();
				}

				// The OS shutdown is left to CL_OS once sending and reception are both over.
				CL_OS.shutdown();
			}
			else
			{
				//============================================================================================================
				// Controle de la licence.
				//============================================================================================================

				if (!CL_RegistryUser.isLicenceOK)
				{
					// The registry was just updated from m_iLimit, so this shows the notice when
					// the run used up the last of the allowance.
					if (CL_Registry.getLimit() <= 0)
						CL_OptionPane.showMessageDialog(CL_Application.m_controller, CL_AWT.createLabel(CL_Translations.translateByID(225, CL_Application.m_sLang) + " (" + CL_Registry.getLimit() + ")"),
						        "FastEmailer", JOptionPane.INFORMATION_MESSAGE);
				}

				//============================================================================================================

				CL_OptionPane.showMessageDialog(CL_EmailingDialog.this.m_controller, CL_Translations.translateByID(107, CL_Application.m_sLang), "FastEmailer", JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}

	/**
	 * Stores the caller's list itself, not a copy, so the worker's clear() at the end of a run
	 * also empties the caller's list. The progress label is reset to "text 0/n". A null argument
	 * throws a NullPointerException at size().
	 */
	public void setDatas(ArrayList<CL_BeanData> _value)
	{
		this.m_alDatas = _value;

		// Uses the same translation as m_sSendText, so the label reads alike before and during a
		// run.
		this.m_lblSend.setText(CL_Translations.translateByID(79, CL_Application.m_sLang) + " 0/" + _value.size());
	}

	/**
	 * Reloads the templates from storage and rebuilds the combo. The earlier selection is restored
	 * by its subject text, which matches the first template with that subject.
	 */
	public void refresh()
	{
		String sTemp = null;

		//================================================================================================================

		if (this.m_cboObjets.getItemCount() > 0)
		{
			// The text is saved before the items are removed, since removing them clears the
			// selection.
			sTemp = this.m_cboObjets.getSelectedItem().toString();

			this.m_cboObjets.removeAllItems();
		}

		//================================================================================================================

		this.m_alEmails = CL_Emails.selectAll();

		for (int i = 0; i < this.m_alEmails.size(); i++)
		{
			// The combo is rebuilt in the same order as m_alEmails, which keeps the two indexes in
			// step.
			this.m_cboObjets.addItem(this.m_alEmails.get(i).getObjet());
		}

		//================================================================================================================

		if (sTemp != null)
		{
			this.m_cboObjets.setSelectedItem(sTemp);
		}
	}

	/**
	 * Replaces each !!NAME!! placeholder with the matching field of row _iValue, one field after
	 * another. A null field leaves its placeholder in the text. For example, "Hello !!PRENOM!!"
	 * becomes "Hello Lee" for a first name of Lee. Since the replacements run in order, a field
	 * value that contains a placeholder handled later is replaced as well.
	 */
	private String replaceSymbols(String _sFrom, String _sText, int _iValue)
	{
		if (this.m_alDatas.get(_iValue).getSociety() != null)
			_sText = _sText.replace("!!" + "SOCIETE" + "!!", this.m_alDatas.get(_iValue).getSociety());

		if (this.m_alDatas.get(_iValue).getFirstName() != null)
			_sText = _sText.replace("!!" + "PRENOM" + "!!", this.m_alDatas.get(_iValue).getFirstName());

		if (this.m_alDatas.get(_iValue).getLastName() != null)
			_sText = _sText.replace("!!" + "NOM" + "!!", this.m_alDatas.get(_iValue).getLastName());

		if (this.m_alDatas.get(_iValue).getAddress() != null)
			_sText = _sText.replace("!!" + "ADRESSE" + "!!", this.m_alDatas.get(_iValue).getAddress());

		if (this.m_alDatas.get(_iValue).getPostalCode() != null)
			_sText = _sText.replace("!!" + "CP" + "!!", this.m_alDatas.get(_iValue).getPostalCode());

		if (this.m_alDatas.get(_iValue).getTown() != null)
			_sText = _sText.replace("!!" + "VILLE" + "!!", this.m_alDatas.get(_iValue).getTown());

		if (this.m_alDatas.get(_iValue).getPhone() != null)
			_sText = _sText.replace("!!" + "TEL" + "!!", this.m_alDatas.get(_iValue).getPhone());

		if (this.m_alDatas.get(_iValue).getGsm() != null)
			_sText = _sText.replace("!!" + "GSM" + "!!", this.m_alDatas.get(_iValue).getGsm());

		if (this.m_alDatas.get(_iValue).getFax() != null)
			_sText = _sText.replace("!!" + "FAX" + "!!", this.m_alDatas.get(_iValue).getFax());

		if (this.m_alDatas.get(_iValue).getEmail() != null)
			_sText = _sText.replace("!!" + "EMAIL" + "!!", this.m_alDatas.get(_iValue).getEmail());

		if (this.m_alDatas.get(_iValue).getOther() != null)
			_sText = _sText.replace("!!" + "AUTRE" + "!!", this.m_alDatas.get(_iValue).getOther());

		//===========================================================================================================
		// From OU ReplyTo.
		//===========================================================================================================

		_sText = _sText.replace("!!" + "FROM_OR_REPLYTO" + "!!", _sFrom);

		// FROM_OR_REPLYTO is always replaced with _sFrom, which is the reply-to or sender address
		// picked by the caller.
		return _sText;
	}

	/**
	 * With a registered licence the text is returned unchanged. Otherwise the footer is appended
	 * after two newlines.
	 */
	private String addPubText(String _sText)
	{
		if (CL_RegistryUser.isLicenceOK)
			return _sText;

		_sText += "\n\n" + "Cet e-mail a \ufffdt\ufffd envoy\ufffd avec le logiciel FastEmailer : https://www.softwarevendor.example/";

		return _sText;
	}

	/**
	 * HTML version of addPubText, which appends the footer after two line breaks.
	 */
	private String addPubHTML(String _sText)
	{
		if (CL_RegistryUser.isLicenceOK)
			return _sText;

		_sText += "<BR/><BR/>" + "Cet e-mail a \ufffdt\ufffd envoy\ufffd avec le logiciel FastEmailer : http:///www.softwarevendor.example";

		return _sText;
	}

	/**
	 * Returns true at the first attachment of the template whose file does not exist. A template
	 * with no attachments returns false. Storage is queried anew on each call.
	 */
	private boolean attachedFilesIsMissing(int _iEmailID)
	{
		ArrayList<CL_BeanAttachedFile> alAttachedFiles = CL_AttachedFiles.selectAllByEmailID(_iEmailID);

		for (int i = 0; i < alAttachedFiles.size(); i++)
		{
			File file = new File(alAttachedFiles.get(i).getAttachedFile());

			if (!file.exists())
				return true;
		}

		return false;
	}
}
