package Licence;

import java.util.prefs.Preferences;

/**
 * The trial sends left, kept in the user's preferences.
 */
public class CL_Registry
{
	private static final int DEFAULT_LIMIT = 50;

	public static int getLimit()
	{
		return Preferences.userNodeForPackage(CL_Registry.class).getInt("limit", DEFAULT_LIMIT);
	}

	public static void setLimit(int _iValue)
	{
		Preferences.userNodeForPackage(CL_Registry.class).putInt("limit", _iValue);
	}
}
