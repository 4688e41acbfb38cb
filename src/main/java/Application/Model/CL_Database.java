package Application.Model;

import Util.CL_Path;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The store: an embedded H2 database under the program's "Data/" folder. Its tables are made on
 * first use by the schema script.
 */
public class CL_Database
{
	public interface CL_Row<T>
	{
		T read(ResultSet _rs) throws SQLException;
	}

	public static Connection getConnection() throws SQLException
	{
		return DriverManager.getConnection("jdbc:h2:" + CL_Path.getDefault() + "Data/emailing;INIT=RUNSCRIPT FROM 'classpath:Application/Model/schema.sql'");
	}

	/**
	 * Runs a query with its values as parameters and makes a bean of each row.
	 */
	public static <T> ArrayList<T> select(String _sSQL, CL_Row<T> _row, Object... _values)
	{
		ArrayList<T> al = new ArrayList<T>();

		try (Connection con = getConnection(); PreparedStatement stmt = prepare(con, _sSQL, _values); ResultSet rs = stmt.executeQuery())
		{
			while (rs.next())
				al.add(_row.read(rs));
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e);
		}

		return al;
	}

	public static void update(String _sSQL, Object... _values)
	{
		try (Connection con = getConnection(); PreparedStatement stmt = prepare(con, _sSQL, _values))
		{
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static PreparedStatement prepare(Connection _con, String _sSQL, Object... _values) throws SQLException
	{
		PreparedStatement stmt = _con.prepareStatement(_sSQL);

		for (int i = 0; i < _values.length; i++)
			stmt.setObject(i + 1, _values[i]);

		return stmt;
	}
}
