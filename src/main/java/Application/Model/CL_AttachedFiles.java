package Application.Model;

import Bean.CL_BeanAttachedFile;

import java.util.ArrayList;

public class CL_AttachedFiles
{
	/**
	 * The e-mail's files to attach: those without an HTMLSEND source.
	 */
	public static ArrayList<CL_BeanAttachedFile> selectAllByEmailID(int _iEmailID)
	{
		return select("COALESCE(HTMLSEND, '') = ''", _iEmailID);
	}

	/**
	 * The e-mail's HTML images: those with the HTMLSEND source that the sent message gives them.
	 */
	public static ArrayList<CL_BeanAttachedFile> selectAllHTMLByEmailID(int _iEmailID)
	{
		return select("COALESCE(HTMLSEND, '') <> ''", _iEmailID);
	}

	private static ArrayList<CL_BeanAttachedFile> select(String _sWhere, int _iEmailID)
	{
		return CL_Database.select("SELECT ID, ATTACHEDFILE, HTMLSEND FROM ATTACHEDFILES WHERE EMAILID = ? AND " + _sWhere + " ORDER BY ID", rs -> new CL_BeanAttachedFile(rs.getInt(1),
		        rs.getString(2), rs.getString(3)), _iEmailID);
	}
}
