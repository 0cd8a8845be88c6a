/*
 * Returns localized UI strings from the UIStrings resource bundle, loading it on first lookup with
 * a locale whose language matches the static locale code, or the JVM default. A missing or empty
 * entry returns the key itself.
 */
package app;

import java.util.Locale;
import java.util.ResourceBundle;

public class Utility {
	public static String locale = null;
	private static Locale currentLocale = null;
	private static ResourceBundle messages = null;
	
	
	
	/** The name of the resource bundle. */
	private static final String RESOURCE_FILE = "UIStrings";
	
	private static void setupResourceBundle() {
		Locale[] lang = Locale.getAvailableLocales();
		if(locale != null && locale != "") {
			for(int i=0;i<lang.length;i++) {
				// With no break, the last matching locale wins.
				if(lang[i].getLanguage().equals(locale))
					currentLocale = lang[i];
			}
		}
		if(currentLocale == null) {
			currentLocale = Locale.getDefault();
		}
		messages = ResourceBundle.getBundle(RESOURCE_FILE,currentLocale);	
	}
	
	public static String getLocalizedString(String key)
	{
		String value = null;
		
		// Setup runs once, so later changes to locale are ignored.
		if(currentLocale == null)
		{
			setupResourceBundle();
		}
		
		if (messages != null && messages.containsKey(key))
		{
			value = messages.getString(key);
		}
		if (value == null || value.length() == 0)
		{
			value = key;
		}
		return value;
		
	}
}
