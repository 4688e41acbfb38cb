/*
 * Gives window texts by numeric ID. The first request for a language loads its properties
 * resource, and the result is cached for later calls.
 */
package Application.Model;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Properties;

/**
 * The texts of the windows, by ID, from one properties resource per language.
 */
public class CL_Translations
{
	private static final HashMap<String, Properties> m_hmLanguages = new HashMap<String, Properties>();

	/**
	 * Synchronized because the shared map is read and filled without a lock of its own.
	 */
	public static synchronized String translateByID(int _iID, String _sLang)
	{
		Properties props = m_hmLanguages.get(_sLang);

		if (props == null)
		{
			props = new Properties();

			// The resource name is relative to this class's package. For "EN" it is
			// translations_EN.properties, read as UTF-8.
			try (Reader reader = new InputStreamReader(CL_Translations.class.getResourceAsStream("translations_" + _sLang + ".properties"), StandardCharsets.UTF_8))
			{
				props.load(reader);
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}

			// The language is cached only after a successful load, so a failed load is tried again
			// on the next call.
			m_hmLanguages.put(_sLang, props);
		}

		// An ID that is not in the file gives null.
		return props.getProperty("" + _iID);
	}
}
