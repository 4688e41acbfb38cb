package Util;

import java.io.IOException;

public class CL_OS
{
	/**
	 * Powers the machine off through the system's "shutdown" command, looked up on PATH.
	 */
	public static void shutdown()
	{
		try
		{
			new ProcessBuilder("shutdown", "-h", "now").inheritIO().start().waitFor();
		}
		catch (IOException | InterruptedException e)
		{
			e.printStackTrace();
		}
	}
}
