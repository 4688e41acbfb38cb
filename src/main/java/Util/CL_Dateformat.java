package Util;

import java.text.SimpleDateFormat;

public class CL_Dateformat
{
	/**
	 * A new formatter each call, as SimpleDateFormat is not thread safe.
	 */
	public static SimpleDateFormat getHHmmss()
	{
		return new SimpleDateFormat("HH:mm:ss");
	}
}
