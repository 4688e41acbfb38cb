/*
 * Edits the send settings: seven text fields and seven check boxes, each kept in a map under its
 * key in the properties file. The constructor fills them from the file, Save writes all of them
 * back, and Close only hides the frame. The getters read the live components, so the send run sees
 * unsaved edits as well.
 */
package Parameters;

import Application.CL_Application;
import Application.Model.CL_Translations;

import Constants.CL_Constants;

import Util.CL_AWT;
import Util.CL_OptionPane;
import Util.CL_Path;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The settings that the send run reads. They are read from "Data/parameters.properties" when the
 * window is made, and written there by the Save button.
 */
public class CL_ParametersDialog extends JInternalFrame implements ActionListener, CL_Constants
{
	private static final long serialVersionUID = 1L;

	/**
	 * Keys of the text fields in the file, labelled by translations 310 and on.
	 */
	private static final String[] TEXTS = { "ServerSMTP", "PortSMTP", "CompteSMTP", "PasseSMTP", "From", "ReplyTo", "Errors" };

	/**
	 * Keys of the check boxes in the file, labelled by translations 317 and on.
	 */
	private static final String[] CHECKS = { "SMTP", "SMTPS", "SMTPSSL", "IsReplyTo", "Priority", "RECEIPT", "ConfirmRead" };

	/**
	 * Filled in the constructor. A getter whose key is missing from TEXTS or CHECKS would get null
	 * here and fail.
	 */
	private HashMap<String, JTextField> m_hmTexts = new HashMap<String, JTextField>();
	private HashMap<String, JCheckBox> m_hmChecks = new HashMap<String, JCheckBox>();
	private JButton m_btnSave = null;
	private JButton m_btnClose = null;

	public CL_ParametersDialog()
	{
		this.setFont(CL_Constants.FONT_ARIAL_PLAIN_13);
		this.setTitle(CL_Translations.translateByID(302, CL_Application.m_sLang));

		Properties props = new Properties();

		// A file that is missing or cannot be read leaves props empty, and every field gets its
		// default.
		try (FileInputStream in = new FileInputStream(getFile()))
		{
			props.load(in);
		}
		catch (IOException e)
		{
			// Nothing saved yet: the fields stay empty.
		}

		//================================================================================================================

		JPanel pnl = new JPanel();

		pnl.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.ipadx = 15;
		c.ipady = 4;

		for (int i = 0; i < TEXTS.length; i++)
		{
			// Only the password field hides its characters.
			JTextField txt = TEXTS[i].equals("PasseSMTP") ? new JPasswordField(30) : new JTextField(30);
			txt.setFont(CL_Constants.FONT_ARIAL_PLAIN_13);
			// A key that is missing gives an empty field.
			txt.setText(props.getProperty(TEXTS[i], ""));

			this.m_hmTexts.put(TEXTS[i], txt);

			c.gridx = 0;
			c.gridy = i;
			// Label IDs run in step with TEXTS. For example, i = 6 ("Errors") takes translation
			// 316.
			pnl.add(CL_AWT.createLabel(CL_Translations.translateByID(310 + i, CL_Application.m_sLang)), c);
			c.gridx = 1;
			pnl.add(txt, c);
		}

		//================================================================================================================

		c.gridx = 0;
		// Each check box and button below spans both the label column and the field column.
		c.gridwidth = 2;

		for (int i = 0; i < CHECKS.length; i++)
		{
			JCheckBox chk = CL_AWT.createCheckBox600(CL_Translations.translateByID(317 + i, CL_Application.m_sLang));
			// parseBoolean of a missing key (null) is false. Only "true", in any case, ticks the
			// box.
			chk.setSelected(Boolean.parseBoolean(props.getProperty(CHECKS[i])));

			this.m_hmChecks.put(CHECKS[i], chk);

			// The check boxes follow the text rows. The first one goes on row 7, the last on row
			// 13.
			c.gridy = TEXTS.length + i;
			pnl.add(chk, c);
		}

		//================================================================================================================

		c.gridy = TEXTS.length + CHECKS.length;
		// The Save button goes on row 14, and Close on row 15 below it.
		pnl.add(this.m_btnSave = CL_AWT.createButton600(this, CL_Translations.translateByID(324, CL_Application.m_sLang)), c);

		c.gridy += 1;
		pnl.add(this.m_btnClose = CL_AWT.createButton600(this, CL_Translations.translateByID(76, CL_Application.m_sLang)), c);

		//================================================================================================================

		this.getContentPane().add(pnl);

		this.pack();
		this.setResizable(false);
		// The frame stays hidden until the menu item shows it.
		this.setVisible(false);
	}

	private static String getFile()
	{
		// Relative to the working directory, the same folder CL_Database uses for its "Data/"
		// store.
		return CL_Path.getDefault() + "Data/parameters.properties";
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == this.m_btnSave)
		{
			// Builds the file afresh from the components, so the file is fully rewritten with each
			// key.
			Properties props = new Properties();

			for (String sKey : TEXTS)
				props.setProperty(sKey, this.m_hmTexts.get(sKey).getText());

			for (String sKey : CHECKS)
				props.setProperty(sKey, "" + this.m_hmChecks.get(sKey).isSelected());

			// Creates "Data/" if it does not exist yet, so the first save can open its file.
			new File(getFile()).getParentFile().mkdirs();

			try (FileOutputStream out = new FileOutputStream(getFile()))
			{
				props.store(out, null);
			}
			catch (IOException e1)
			{
				// On a write failure, the error text is shown in a dialog over the main window,
				// and the fields keep their values.
				CL_OptionPane.showMessageDialog(CL_Application.m_controller, CL_AWT.createLabel(e1.getMessage()), this.getTitle(), JOptionPane.ERROR_MESSAGE);
			}
		}
		else if (e.getSource() == this.m_btnClose)
		{
			// Hides the frame instead of disposing of it, so the getters keep working after it is
			// closed.
			this.setVisible(false);
		}
	}

	//====================================================================================================================

	public String getServerSMTP()
	{
		// Returns the text as it is typed, with no trimming and whether or not it was saved.
		return this.m_hmTexts.get("ServerSMTP").getText();
	}

	public String getPortSMTP()
	{
		return this.m_hmTexts.get("PortSMTP").getText();
	}

	public String getCompteSMTP()
	{
		return this.m_hmTexts.get("CompteSMTP").getText();
	}

	public String getPasseSMTP()
	{
		return this.m_hmTexts.get("PasseSMTP").getText();
	}

	public String getFrom()
	{
		return this.m_hmTexts.get("From").getText();
	}

	public String getReplyTo()
	{
		return this.m_hmTexts.get("ReplyTo").getText();
	}

	/**
	 * The error count that stops a run, 0 for none (also when the field holds no number).
	 */
	public int getErrors()
	{
		try
		{
			// For example, " 3 " gives 3. An empty field or "abc" gives 0 through the catch below.
			// A negative number such as "-1" is returned as it is.
			return Integer.parseInt(this.m_hmTexts.get("Errors").getText().trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public boolean isSMTP()
	{
		return this.m_hmChecks.get("SMTP").isSelected();
	}

	public boolean isSMTPS()
	{
		return this.m_hmChecks.get("SMTPS").isSelected();
	}

	public boolean getSMTPSSL()
	{
		return this.m_hmChecks.get("SMTPSSL").isSelected();
	}

	public boolean getIsReplyTo()
	{
		return this.m_hmChecks.get("IsReplyTo").isSelected();
	}

	public boolean getPriority()
	{
		return this.m_hmChecks.get("Priority").isSelected();
	}

	public boolean getRECEIPT()
	{
		return this.m_hmChecks.get("RECEIPT").isSelected();
	}

	public boolean getConfirmRead()
	{
		return this.m_hmChecks.get("ConfirmRead").isSelected();
	}
}
