package Application;

import Application.Controller.CL_Controller;

/**
 * Starts the program: the main window with its internal frames.
 */
public class CL_Application
{
	/**
	 * The language of the translations.
	 */
	public static String m_sLang = "EN";

	public static CL_Controller m_controller = null;

	public static void main(String[] _args)
	{
		m_controller = new CL_Controller();
		m_controller.setVisible(true);
	}
}
