/*
 * Finds and caches the path of the configuration file. The first call reads key config.file from
 * the RtvConfigFile resource bundle, falling back to the keyword curpath when the bundle or key is
 * missing. Later calls return the cached value.
 */
package RallaZa;

import java.io.File;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

//--------------------------------------------------------------------------------------------------
// public class RtvConfigFile
//
//--------------------------------------------------------------------------------------------------

public class RtvConfigFile{
	
	public static String szConfigFile = "";

	//----------------------------------------------------------------------------------------------
	// String GetConfigFile()
	//..............................................................................................
	
	public static String GetConfigFile()
	{
		// An empty path means it has not been looked up yet, so a caller who assigns szConfigFile
		// first skips the lookup. The curpath test ignores case and maps to retrieve.ini in the
		// working directory.
		if (szConfigFile.length() == 0) {
			try {
				ResourceBundle rb = ResourceBundle.getBundle("RtvConfigFile");
				szConfigFile = rb.getString("config.file");
			} catch (MissingResourceException e) {
				szConfigFile = "curpath";
			}
			if (szConfigFile.equalsIgnoreCase("curpath"))
				szConfigFile =System.getProperty("user.dir") + File.separator + "retrieve.ini";
		}
		return szConfigFile;
	}
}
