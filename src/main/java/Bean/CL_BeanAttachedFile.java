package Bean;

/**
 * A file of a stored e-mail. With an HTMLSEND source, it is an image of the HTML text rather than a
 * file to attach.
 */
public class CL_BeanAttachedFile
{
	private int m_iID = 0;
	private String m_sAttachedFile = null;
	private String m_sHTMLSend = null;

	public CL_BeanAttachedFile(int _iID, String _sAttachedFile, String _sHTMLSend)
	{
		this.m_iID = _iID;
		this.m_sAttachedFile = _sAttachedFile;
		this.m_sHTMLSend = _sHTMLSend;
	}

	public int getID()
	{
		return this.m_iID;
	}

	public String getAttachedFile()
	{
		return this.m_sAttachedFile;
	}

	public String getHTMLSend()
	{
		return this.m_sHTMLSend;
	}
}
