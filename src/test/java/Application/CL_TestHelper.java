package Application;

import Application.Controller.CL_Controller;
import Application.Model.CL_Database;
import Application.Model.CL_Translations;

import Licence.CL_Registry;

import Util.CL_Path;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the program as main does, answers its dialogs and finds its components, for the tests.
 */
public class CL_TestHelper
{
	static
	{
		try
		{
			// The tests' user, under target/, is a new user at each run of the tests.
			Preferences.userNodeForPackage(CL_Registry.class).clear();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static String t(int _iID)
	{
		return CL_Translations.translateByID(_iID, "EN");
	}

	public static void sql(String _sSQL, Object... _values)
	{
		CL_Database.update(_sSQL, _values);
	}

	/**
	 * Saves the parameters (a local server, then the given key and value pairs) and
	 * starts the program anew.
	 */
	public static CL_Controller start(String... _keyValues) throws Exception
	{
		Properties props = new Properties();
		props.setProperty("ServerSMTP", "127.0.0.1");
		props.setProperty("SMTP", "true");
		props.setProperty("CompteSMTP", "sender");
		props.setProperty("PasseSMTP", "secret");
		props.setProperty("From", "sender@example.org");

		for (int i = 0; i < _keyValues.length; i += 2)
			props.setProperty(_keyValues[i], _keyValues[i + 1]);

		new File(CL_Path.getDefault() + "Data").mkdirs();

		try (OutputStream out = new FileOutputStream(CL_Path.getDefault() + "Data/parameters.properties"))
		{
			props.store(out, null);
		}

		if (CL_Application.m_controller != null)
			onEDT(CL_Application.m_controller::dispose);

		onEDT(() -> CL_Application.main(new String[0]));

		return CL_Application.m_controller;
	}

	public static void onEDT(Runnable _runnable) throws Exception
	{
		SwingUtilities.invokeAndWait(_runnable);
	}

	/**
	 * Clicks without waiting, for a click that opens a modal dialog.
	 */
	public static void clickLater(AbstractButton _button)
	{
		SwingUtilities.invokeLater(_button::doClick);
	}

	public static void waitFor(BooleanSupplier _condition) throws Exception
	{
		for (long lEnd = System.currentTimeMillis() + 20000; !_condition.getAsBoolean(); Thread.sleep(50))
			if (System.currentTimeMillis() > lEnd)
				fail("waited 20 s in vain");
	}

	/**
	 * Waits for a window of that class to show.
	 */
	public static <T extends Window> T window(Class<T> _class) throws Exception
	{
		ArrayList<T> al = new ArrayList<T>();

		waitFor(() ->
		{
			for (Window window : Window.getWindows())
				if (_class.isInstance(window) && window.isShowing() && al.isEmpty())
					al.add(_class.cast(window));

			return !al.isEmpty();
		});

		return al.get(0);
	}

	/**
	 * Waits for a message or confirmation dialog, answers it with OK and returns its text.
	 */
	public static String answer() throws Exception
	{
		JOptionPane pane = find(window(JDialog.class), JOptionPane.class, null);
		Object message = pane.getMessage();

		onEDT(() -> pane.setValue(JOptionPane.OK_OPTION));
		waitFor(() -> !pane.isShowing());

		return message instanceof JLabel ? ((JLabel) message).getText() : "" + message;
	}

	/**
	 * The first component of that class, in menus too, whose text is _sText (any text when null).
	 */
	public static <T extends Component> T find(Container _container, Class<T> _class, String _sText)
	{
		ArrayList<T> al = findAll(_container, _class);

		for (T component : al)
			if (_sText == null || (component instanceof JLabel && _sText.equals(((JLabel) component).getText()))
			        || (component instanceof AbstractButton && _sText.equals(((AbstractButton) component).getText())))
				return component;

		return null;
	}

	public static <T extends Component> ArrayList<T> findAll(Container _container, Class<T> _class)
	{
		ArrayList<T> al = new ArrayList<T>();

		for (Component component : _container instanceof JMenu ? ((JMenu) _container).getMenuComponents() : _container.getComponents())
		{
			if (_class.isInstance(component))
				al.add(_class.cast(component));

			if (component instanceof Container)
				al.addAll(findAll((Container) component, _class));
		}

		return al;
	}
}
