/*
 * Chooses the interface language, loads its resource bundle and writes the bundle's strings into a
 * lang.js file under the offline folder. apply reloads only when the resolved language differs
 * from the active one, and clearActiveLang forces the next apply to reload. setUserLang is called
 * by AppStatus after loading, which re-runs apply.
 */
package com.pelvilio.drm.util;

import com.pelvilio.drm.common.AppConfig;
import com.pelvilio.drm.common.CountryCode;

import java.io.File;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

public final class LanguageManager {
	private final CountryCode fallbackLang = CountryCode.EN;
	private CountryCode configLang = null;
	private CountryCode systemLang = null;
	private CountryCode userLang = null;
	private CountryCode activeLang = null;
	private ResourceBundle bundle;

	private static LanguageManager instance = null;

	public static void clearActiveLang(){
		getInstance().activeLang = null;
	}
	/**
	 * If apply has not run yet, the bundle is null; the exception is caught and the key itself is
	 * returned.
	 */
	public static String getString(String propiedad){
		try{
			return getInstance().bundle.getString(propiedad);
		}catch(Exception e){
			Logger.logExceptionWithMessage(e, "No existe el string de idioma para '"+propiedad+"'");
		}
		return propiedad;
	}
	
	public LanguageManager(){
		// A default locale such as es_MX becomes ("ES", "MX") and maps to CountryCode.MX.
		systemLang=parseLang(Locale.getDefault().getLanguage().toUpperCase(), Locale.getDefault().getCountry().toUpperCase());
		configLang=AppConfig.defaultRegion;
	}
	
	public static LanguageManager getInstance() {
		if (instance == null) {
			instance = new LanguageManager();
		}
		return(instance);
    }
	
	public final void setUserLang(String userLang){
		// Parsed with no country, so only an exact constant name matches, and the value is not
		// upper-cased here.
		this.userLang=parseLang(userLang, null);
		apply();
	}
	
	/**
	 * Language and country pairs are tried first, for example ("ES", "CO") gives CO. Otherwise the
	 * language must match a constant name; null or unknown input makes valueOf throw, and null is
	 * returned.
	 */
	private static CountryCode parseLang(String lang, String country){
		if(country!=null && !country.isEmpty()){
			if("ES".equals(lang)){
				if("CO".equals(country)) return CountryCode.CO;
				if("MX".equals(country)) return CountryCode.MX;
			}
			if("PT".equals(lang) && "BR".equals(country)) return CountryCode.BR;
			if("FR".equals(lang) && "CA".equals(country)) return CountryCode.FC;
		}
		try{
			return CountryCode.valueOf(lang);
		}catch (Exception e){
			return null;
		}
	}
	
	public final void apply(){
		if(activeLang==null || activeLang!=resolveLang()){
			activeLang=resolveLang();
            // getBundle without a locale argument uses the default locale, so setting it here
            // selects this language's bundle.
            Locale.setDefault(new Locale(activeLang.name().toLowerCase(), ""));
            bundle = ResourceBundle.getBundle("resources.ApplicationResources", new BundleControl());

            // Creación del archivo lang.js
    		String toolbar_color = "#89D321";

    		// Variables para lang.js
    		String langjsContent = "var lang={";
    		File langjs = new File(AppConfig.offlineFolder, FileUtils.toPath("/blink/lang.js"));

    		// Agregar Keys de Strings
    		Enumeration<String> keys = bundle.getKeys();
    		while (keys.hasMoreElements()){
    			String key = keys.nextElement();
    			String value = bundle.getString(key);
    			// Single quotes are escaped so the value stays inside its JavaScript string
    			// literal, for example l'aide becomes 'l\'aide'.
    			langjsContent += "\n" + key + ":'" + value.replace("'", "\\'") + "',";
    		}

    		// Corte de comas y agregar colores
    		langjsContent = langjsContent.substring(0, langjsContent.length() - 1);
    		// The comma after the last entry has just been cut, giving var lang={ ...
    		// key:'value'}; followed by the toolbar colour line.
    		langjsContent += "};" + "\nlang.toolbar_color='" + toolbar_color + "'";

    		// Escritura de Archivo lang.js (con colores)
    		FileUtils.writeFile(langjs, langjsContent.getBytes(), false);
		}
    }
	
	/**
	 * configLang wins whenever it is set, so user and system languages count only when
	 * AppConfig.defaultRegion is null.
	 */
	private CountryCode resolveLang(){
		if(configLang!=null)return configLang;
		if(userLang!=null)return userLang;
		if(systemLang!=null)return systemLang;
		return fallbackLang;
	}

	public final String getLangName(){
		return resolveLang().name();
	}
}
