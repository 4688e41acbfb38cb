package Reception;

/**
 * Mail reception is not part of this program: nothing here sets the flag, so sending never waits.
 */
public class CL_ReceptionDialog
{
	private boolean m_isRunning = false;

	public boolean isRunning()
	{
		return this.m_isRunning;
	}
}
