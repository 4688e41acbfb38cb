/*
 * Reads every recipient row in ID order and sets a row's SENT or ERROR flag. Each call runs one
 * statement through CL_Database.
 */
package Application.Model;

import Bean.CL_BeanData;

import java.util.ArrayList;

public class CL_Datas
{
	public static ArrayList<CL_BeanData> selectAll()
	{
		return CL_Database.select("SELECT ID, SOCIETY, FIRSTNAME, LASTNAME, ADDRESS, POSTALCODE, TOWN, PHONE, GSM, FAX, EMAIL, OTHER FROM DATAS ORDER BY ID",
		        rs -> new CL_BeanData(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8), rs.getString(9),
		                rs.getString(10), rs.getString(11), rs.getString(12)));
	}

	/**
	 * Changes one row by its key. An ID with no row changes nothing and raises no error.
	 */
	public static void setSENTByID(int _iID, boolean _value)
	{
		CL_Database.update("UPDATE DATAS SET SENT = ? WHERE ID = ?", _value, _iID);
	}

	public static void setERRORByID(int _iID, boolean _value)
	{
		CL_Database.update("UPDATE DATAS SET ERROR = ? WHERE ID = ?", _value, _iID);
	}
}
