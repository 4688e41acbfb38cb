/*
 * Holds one DATAS row as CL_Datas.selectAll reads it: the key and eleven text columns, fixed at
 * construction.
 */
package Bean;

/**
 * A recipient row: the fields that the placeholders name and the address.
 */
public class CL_BeanData
{
	/**
	 * The DATAS key, which CL_Datas.setSENTByID and setERRORByID take to flag this row.
	 */
	private int m_iID = 0;
	private String m_sSociety = null;
	private String m_sFirstName = null;
	private String m_sLastName = null;
	private String m_sAddress = null;
	private String m_sPostalCode = null;
	private String m_sTown = null;
	private String m_sPhone = null;
	private String m_sGsm = null;
	private String m_sFax = null;
	private String m_sEmail = null;
	private String m_sOther = null;

	/**
	 * The arguments follow the column order of CL_Datas.selectAll, columns 1 to 12, so a change to
	 * either order must be made in both places. Null columns stay null.
	 */
	public CL_BeanData(int _iID, String _sSociety, String _sFirstName, String _sLastName, String _sAddress, String _sPostalCode, String _sTown, String _sPhone, String _sGsm, String _sFax, String _sEmail, String _sOther)
	{
		this.m_iID = _iID;
		this.m_sSociety = _sSociety;
		this.m_sFirstName = _sFirstName;
		this.m_sLastName = _sLastName;
		this.m_sAddress = _sAddress;
		this.m_sPostalCode = _sPostalCode;
		this.m_sTown = _sTown;
		this.m_sPhone = _sPhone;
		this.m_sGsm = _sGsm;
		this.m_sFax = _sFax;
		this.m_sEmail = _sEmail;
		this.m_sOther = _sOther;
	}

	public int getID()
	{
		return this.m_iID;
	}

	public String getSociety()
	{
		return this.m_sSociety;
	}

	public String getFirstName()
	{
		return this.m_sFirstName;
	}

	public String getLastName()
	{
		return this.m_sLastName;
	}

	public String getAddress()
	{
		return this.m_sAddress;
	}

	public String getPostalCode()
	{
		return this.m_sPostalCode;
	}

	public String getTown()
	{
		return this.m_sTown;
	}

	public String getPhone()
	{
		return this.m_sPhone;
	}

	public String getGsm()
	{
		return this.m_sGsm;
	}

	public String getFax()
	{
		return this.m_sFax;
	}

	/**
	 * Not checked here: a row can hold any text, such as the "not-an-address" that the tests
	 * store.
	 */
	public String getEmail()
	{
		return this.m_sEmail;
	}

	public String getOther()
	{
		return this.m_sOther;
	}
}
