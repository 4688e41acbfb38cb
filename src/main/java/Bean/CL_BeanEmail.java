package Bean;

/**
 * A stored e-mail: its subject, its text and whether that text is HTML.
 */
public class CL_BeanEmail
{
	private int m_iID = 0;
	private String m_sObjet = null;
	private String m_sTexte = null;
	private boolean m_isHTML = false;

	public CL_BeanEmail(int _iID, String _sObjet, String _sTexte, boolean _isHTML)
	{
		this.m_iID = _iID;
		this.m_sObjet = _sObjet;
		this.m_sTexte = _sTexte;
		this.m_isHTML = _isHTML;
	}

	public int getID()
	{
		return this.m_iID;
	}

	public String getObjet()
	{
		return this.m_sObjet;
	}

	public String getTexte()
	{
		return this.m_sTexte;
	}

	public boolean getIsHTML()
	{
		return this.m_isHTML;
	}
}
