/*
 * Passes message and confirmation dialogs straight to JOptionPane, so the program's dialogs all go
 * through one class.
 */
package Util;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * The program's message and confirmation dialogs.
 */
public class CL_OptionPane
{
	public static void showMessageDialog(Component _parent, Object _message, String _sTitle, int _iType)
	{
		JOptionPane.showMessageDialog(_parent, _message, _sTitle, _iType);
	}

	public static int showConfirmDialog(Component _parent, Object _message, String _sTitle, int _iOptions)
	{
		// Returns JOptionPane's answer constant, for example OK_OPTION or CANCEL_OPTION, or
		// CLOSED_OPTION when the dialog is closed.
		return JOptionPane.showConfirmDialog(_parent, _message, _sTitle, _iOptions);
	}
}
