/*
 * Makes labels, a combo box, buttons and check boxes in the shared 13-point font. The "600"
 * variants keep their natural height but take a preferred width of 600 pixels, so the rows of a
 * grid line up.
 */
package Util;

import Constants.CL_Constants;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Creates the components of the windows in the common font. The "600" ones are 600 pixels wide.
 */
public class CL_AWT implements CL_Constants
{
	public static JLabel createLabel(String _sValue)
	{
		JLabel lbl = new JLabel(_sValue);
		lbl.setFont(FONT_ARIAL_PLAIN_13);

		return lbl;
	}

	public static JLabel createLabel600(String _sValue)
	{
		return width600(createLabel(_sValue));
	}

	public static JComboBox createCombo600()
	{
		JComboBox cbo = new JComboBox();
		cbo.setFont(FONT_ARIAL_PLAIN_13);

		return width600(cbo);
	}

	public static JButton createButton600(ActionListener _listener, String _sValue)
	{
		JButton btn = new JButton(_sValue);
		btn.setFont(FONT_ARIAL_PLAIN_13);
		// The caller's listener is attached here, and it tells buttons apart by event source.
		btn.addActionListener(_listener);

		return width600(btn);
	}

	public static JCheckBox createCheckBox600(String _sValue)
	{
		JCheckBox chk = new JCheckBox(_sValue);
		chk.setFont(FONT_ARIAL_PLAIN_13);

		return width600(chk);
	}

	private static <T extends JComponent> T width600(T _component)
	{
		// The font is set before this call, so the preferred height it keeps already matches the
		// font.
		_component.setPreferredSize(new Dimension(600, _component.getPreferredSize().height));

		return _component;
	}
}
