/*
 * Loads every stored e-mail in ID order, one bean for each EMAILS row.
 */
package Application.Model;

import Bean.CL_BeanEmail;

import java.util.ArrayList;

public class CL_Emails
{
	public static ArrayList<CL_BeanEmail> selectAll()
	{
		return CL_Database.select("SELECT ID, OBJET, TEXTE, ISHTML FROM EMAILS ORDER BY ID", rs -> new CL_BeanEmail(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getBoolean(4)));
	}
}
