/*
 * Builds the main window: it creates the emailing, parameters and reception objects once, puts the
 * two internal frames on a desktop pane, and offers a menu whose two items show them. The same
 * objects last for the whole run, so hiding a frame keeps what it holds. The getters give other
 * windows access to them; the assistant, for example, passes its chosen rows to the emailing
 * window through getEmailingDlg.
 */
package Application.Controller;

import Application.CL_Application;
import Application.Model.CL_Translations;

import Emailing.CL_EmailingDialog;

import Parameters.CL_ParametersDialog;

import Reception.CL_ReceptionDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * The main window: its desktop holds the program's internal frames, and its menu shows them.
 */
public class CL_Controller extends JFrame implements ActionListener
{
	private static final long serialVersionUID = 1L;

	private CL_EmailingDialog m_emailingDlg = null;
	private CL_ParametersDialog m_parametersDlg = null;
	private CL_ReceptionDialog m_receptionDlg = null;

	private JMenuItem m_mniEmailing = null;
	private JMenuItem m_mniParameters = null;

	public CL_Controller()
	{
		// The window texts come from CL_Translations in the language set in
		// CL_Application.m_sLang, which must hold its value before this constructor runs.
		this.setTitle(CL_Translations.translateByID(300, CL_Application.m_sLang));
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		this.m_receptionDlg = new CL_ReceptionDialog();
		this.m_parametersDlg = new CL_ParametersDialog();
		// The emailing frame is made last and gets this controller, so the parameters and
		// reception objects already exist when it is built.
		this.m_emailingDlg = new CL_EmailingDialog(this);

		//================================================================================================================

		JDesktopPane desktop = new JDesktopPane();
		// Only the two internal frames go on the desktop. The reception object is not a component
		// and stays off it.
		desktop.add(this.m_emailingDlg);
		desktop.add(this.m_parametersDlg);

		this.setContentPane(desktop);

		//================================================================================================================

		JMenu menu = new JMenu(CL_Translations.translateByID(301, CL_Application.m_sLang));

		menu.add(this.m_mniEmailing = new JMenuItem(CL_Translations.translateByID(33, CL_Application.m_sLang)));
		menu.add(this.m_mniParameters = new JMenuItem(CL_Translations.translateByID(302, CL_Application.m_sLang)));

		// This frame listens to both items, and actionPerformed tells them apart by their source.
		this.m_mniEmailing.addActionListener(this);
		this.m_mniParameters.addActionListener(this);

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(menu);

		this.setJMenuBar(menuBar);

		//================================================================================================================

		this.setSize(900, 850);
		// Centres the window on the screen, because no component is given.
		this.setLocationRelativeTo(null);
	}

	public void actionPerformed(ActionEvent e)
	{
		// Compares references, which works because each menu item is created once and kept in a
		// field.
		if (e.getSource() == this.m_mniEmailing)
		{
			// Picks up the e-mails stored since the window was made.
			this.m_emailingDlg.refresh();
			this.m_emailingDlg.setVisible(true);
		}
		else if (e.getSource() == this.m_mniParameters)
		{
			// Shows the frame as it was left: the parameters frame reads its file only in its
			// constructor.
			this.m_parametersDlg.setVisible(true);
		}
	}

	public CL_EmailingDialog getEmailingDlg()
	{
		return this.m_emailingDlg;
	}

	public CL_ParametersDialog getParametersDlg()
	{
		return this.m_parametersDlg;
	}

	public CL_ReceptionDialog getReceptionDlg()
	{
		return this.m_receptionDlg;
	}
}
