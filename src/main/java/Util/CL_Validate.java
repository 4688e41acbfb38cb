package Util;

public class CL_Validate
{
	/**
	 * True for a well-formed address such as "name@domain.org", false for null, empty or malformed.
	 */
	public static boolean isEmailValid(String _sValue)
	{
		return _sValue != null && _sValue.matches("[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}");
	}
}
