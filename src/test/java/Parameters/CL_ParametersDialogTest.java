/*
 * Drives the parameters dialog end to end: a menu item opens it, each text field gets its
 * one-based position as text, each checkbox is flipped, and the button labelled t(324) is clicked.
 * A second dialog built afterwards must report the same fourteen values.
 */
package Parameters;

import static Application.CL_TestHelper.find;
import static Application.CL_TestHelper.findAll;
import static Application.CL_TestHelper.onEDT;
import static Application.CL_TestHelper.start;
import static Application.CL_TestHelper.t;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Application.Controller.CL_Controller;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class CL_ParametersDialogTest
{
	/**
	 * The getter order here fixes the order of the expected list in the test.
	 */
	private static List<Object> values(CL_ParametersDialog _dlg)
	{
		return List.of(_dlg.getServerSMTP(), _dlg.getPortSMTP(), _dlg.getCompteSMTP(), _dlg.getPasseSMTP(), _dlg.getFrom(), _dlg.getReplyTo(), _dlg.getErrors(), _dlg.isSMTP(),
		        _dlg.isSMTPS(), _dlg.getSMTPSSL(), _dlg.getIsReplyTo(), _dlg.getPriority(), _dlg.getRECEIPT(), _dlg.getConfirmRead());
	}

	@Test
	void savedValuesAreBackInNewWindow() throws Exception
	{
		CL_Controller controller = start();
		CL_ParametersDialog dlg = controller.getParametersDlg();

		onEDT(() ->
		{
			find(controller.getJMenuBar(), JMenuItem.class, t(302)).doClick();

			ArrayList<JTextField> alTexts = findAll(dlg, JTextField.class);

			for (int i = 0; i < alTexts.size(); i++)
				alTexts.get(i).setText("" + (i + 1));

			for (JCheckBox chk : findAll(dlg, JCheckBox.class))
				chk.setSelected(!chk.isSelected());

			find(dlg, JButton.class, t(324)).doClick();
		});

		// A list holds the dialog made on the event thread, since the lambda cannot assign a local
		// variable.
		ArrayList<CL_ParametersDialog> al = new ArrayList<CL_ParametersDialog>();
		onEDT(() -> al.add(new CL_ParametersDialog()));

		assertTrue(dlg.isVisible());
		// The seventh field reads back as the integer 7, and isSMTP is expected to report false
		// after the flip.
		assertEquals(List.of("1", "2", "3", "4", "5", "6", 7, false, true, true, true, true, true, true), values(dlg));
		// Equality with the freshly built dialog shows that the values outlive the first window.
		assertEquals(values(dlg), values(al.get(0)));

		onEDT(controller::dispose);
	}
}
