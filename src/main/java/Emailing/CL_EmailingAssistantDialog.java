/*
 * Lists every stored recipient row in a modal dialog owned by the main window. The OK button maps
 * the selected list positions back to rows and hands them to the emailing frame through the
 * controller. The rows are read once, in the constructor, and the list items follow the same
 * order, so position i in the list is always row i.
 */
package Emailing;

import Application.CL_Application;
import Application.Controller.CL_Controller;
import Application.Model.CL_Datas;
import Application.Model.CL_Translations;

import Bean.CL_BeanData;

import Constants.CL_Constants;

import Util.CL_AWT;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lists the stored recipient rows. The OK button hands the selected ones to the emailing window.
 */
public class CL_EmailingAssistantDialog extends JDialog implements ActionListener, CL_Constants
{
	private static final long serialVersionUID = 1L;

	private CL_Controller m_controller = null;

	private ArrayList<CL_BeanData> m_alDatas = null;

	private JList m_lstDatas = null;
	private JButton m_btnOK = null;

	public CL_EmailingAssistantDialog(CL_Controller _controller)
	{
		// The true flag makes the dialog modal, so showing it blocks the caller until the dialog
		// closes.
		super(_controller, CL_Translations.translateByID(57, CL_Application.m_sLang), true);

		this.m_controller = _controller;

		//================================================================================================================

		this.m_alDatas = CL_Datas.selectAll();

		DefaultListModel lstModel = new DefaultListModel();

		// Item i of the list is row i of m_alDatas.
		for (int i = 0; i < this.m_alDatas.size(); i++)
		{
			CL_BeanData data = this.m_alDatas.get(i);
			String sText = data.getID() + " -";

			// A null name or society is skipped. The address part is never null, because "<" +
			// null + ">" gives "<null>".
			for (String sField : new String[] { data.getFirstName(), data.getLastName(), data.getSociety(), "<" + data.getEmail() + ">" })
				if (sField != null)
					sText += " " + sField;

			lstModel.addElement(sText);
		}

		this.m_lstDatas = new JList(lstModel);
		// Several rows, including ranges that are not next to each other, can be chosen at once.
		this.m_lstDatas.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		this.m_lstDatas.setFont(CL_Constants.FONT_ARIAL_PLAIN_13);

		JScrollPane scrollList = new JScrollPane(this.m_lstDatas);
		scrollList.setPreferredSize(new Dimension(600, 300));

		//================================================================================================================

		JPanel pnl = new JPanel();

		pnl.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.ipadx = 15;
		c.ipady = 10;

		c.gridx = 0;
		c.gridy = 0;
		pnl.add(CL_AWT.createLabel600(CL_Translations.translateByID(304, CL_Application.m_sLang)), c);
		c.gridy = 1;
		pnl.add(scrollList, c);
		c.gridy = 2;
		pnl.add(this.m_btnOK = CL_AWT.createButton600(this, CL_Translations.translateByID(303, CL_Application.m_sLang)), c);

		this.getContentPane().add(pnl);

		this.pack();
		this.setResizable(false);
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == this.m_btnOK)
		{
			ArrayList<CL_BeanData> al = new ArrayList<CL_BeanData>();

			// getSelectedIndices returns the positions in ascending order, so the rows keep their
			// list order.
			for (int i : this.m_lstDatas.getSelectedIndices())
				al.add(this.m_alDatas.get(i));

			// Hands over a new list of the chosen rows. Choosing nothing hands over an empty list.
			this.m_controller.getEmailingDlg().setDatas(al);

			// Releases the dialog, so a later choice needs a new one.
			this.dispose();
		}
	}
}
