package Constants;

import java.awt.Font;

/**
 * Constants shared by the windows.
 */
public interface CL_Constants
{
	public static final Font FONT_ARIAL_PLAIN_13 = new Font("Arial", Font.PLAIN, 13);
}
