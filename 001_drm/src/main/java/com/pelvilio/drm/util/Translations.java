/*
 * Picks a display language and writes the matching resource bundle as a JavaScript lang object to
 * a lang.js file under AppConfig.OFFLINE_DIR. The constructor records the system and configured
 * languages. setSelectedLanguage records a user choice and calls writeLangScript, which reloads
 * the bundle and rewrites the file only when the chosen language differs from the one last
 * written. translate reads that bundle, so writeLangScript must run first or each key comes back
 * unchanged.
 */
package com.pelvilio.drm.util;

import com.pelvilio.drm.common.CountryCode;
import com.pelvilio.drm.common.AppConfig;

import java.io.File;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

public final class Translations
{
	private final CountryCode defaultLanguage = CountryCode.EN;
	private CountryCode configuredLanguage = null;
	private CountryCode systemLanguage = null;
	private CountryCode selectedLanguage = null;
	private CountryCode activeLanguage = null;

	private ResourceBundle bundle;
	private static Translations instance = null;

	public Translations()
	{
		systemLanguage = resolveLanguage(Locale.getDefault().getLanguage().toUpperCase(), Locale.getDefault().getCountry().toUpperCase());
		configuredLanguage = AppConfig.DEFAULT_COUNTRY;
	}

	public static Translations getInstance()
	{
    		if(instance == null)
    			instance = new Translations();
    		
    		return instance;
	}
	
	public final void setSelectedLanguage(String language)
	{
		selectedLanguage = resolveLanguage(language, null);
		writeLangScript();
	}

	/**
	 * Regional pairs are tried only when a country is given; otherwise, e.g. "ES" with "AR", it
	 * falls through to valueOf("ES"). A code with no enum constant gives null, which
	 * currentLanguage skips.
	 */
	private static CountryCode resolveLanguage(String language, String country)
	{
		if (country != null && !country.isEmpty())
		{
			if ("ES".equals(language))
			{
				if ("CO".equals(country))
					return CountryCode.CO;

				if ("MX".equals(country))
					return CountryCode.MX;
			}

			if ("PT".equals(language))
			{
				if ("BR".equals(country))
					return CountryCode.BR;
			}

			if ("FR".equals(language))
			{
				if ("CA".equals(country))
					return CountryCode.FC;
			}
		}

		try
		{
			return CountryCode.valueOf(language);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public final void writeLangScript()
	{
		if (isLanguageChanged())
		{
			activeLanguage = currentLanguage();

			// Changes the JVM-wide default locale, affecting all later locale-sensitive code,
			// before loading the bundle through BundleControl.
			Locale.setDefault(new Locale(activeLanguage.name().toLowerCase(), ""));
			bundle = ResourceBundle.getBundle("resources.ApplicationResources", new BundleControl());

			String langjsContent = "var lang={";
			File langFile = new File(AppConfig.OFFLINE_DIR, FileUtils.toPath("/blink/lang.js"));
	
			Enumeration bundleKeys = bundle.getKeys();
			while (bundleKeys.hasMoreElements())
			{
				String bundleKey = (String) bundleKeys.nextElement();
				// Values sit inside single-quoted JS strings, so quotes are escaped: l'aide
				// becomes l\'aide.
				langjsContent += "\n" + bundleKey + ":'" + bundle.getString(bundleKey).replace("'", "\\'") + "',";
			}
	
			// Drops the comma after the last entry.
			langjsContent = langjsContent.substring(0, langjsContent.length() - 1);
			langjsContent += "};";
			langjsContent += "\nlang.toolbar_color='#89D321'";

			FileUtils.writeFile(langFile, langjsContent.getBytes(), false);
		}
	}

	private boolean isLanguageChanged()
	{
	    // True when nothing has been written yet or the winning language changed;
	    // clearActiveLanguage forces a rewrite.
	    return !(activeLanguage != null && activeLanguage == currentLanguage());
	}

	private CountryCode currentLanguage()
	{
		// Priority is configured, then selected, then system, then EN, so a non-null
		// AppConfig.DEFAULT_COUNTRY overrides any user selection.
		if (configuredLanguage != null)
			return configuredLanguage;
		if (selectedLanguage != null)
			return selectedLanguage;
		if (systemLanguage != null)
			return systemLanguage;
		else
			return defaultLanguage;
	}

	public final String getLanguageName()
	{
		return currentLanguage().name();
	}

	public static void clearActiveLanguage()
	{
		getInstance().activeLanguage = null;
	}

	public static String translate(String key)
	{
		try
		{
			// A missing key or an unloaded bundle is logged, and the key itself is returned.
			return getInstance().bundle.getString(key);
		}

		catch (Exception e)
		{
			AppLogger.logExceptionWithMessage(e, "No existe el string de idioma para '" + key + "'");
		}

		return key;
	}
}
