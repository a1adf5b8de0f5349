/*
 * A ResourceBundle.Control that reads a bundle's .properties resource as UTF-8 text through a
 * PropertyResourceBundle.
 */
package com.pelvilio.drm.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class BundleControl extends ResourceBundle.Control {

	// Lee los .properties en UTF-8
	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload) throws IOException {
		// The format argument is not used, and the name is always built as .properties. Base name
		// msgs with locale es becomes msgs_es.properties.
		InputStream in = loader.getResourceAsStream(toResourceName(toBundleName(baseName, locale), "properties"));
		// null tells the bundle lookup that this locale has no bundle, so it moves on to the next
		// candidate.
		if (in == null)
			return null;
		try {
			return new PropertyResourceBundle(new InputStreamReader(in, "UTF-8"));
		} finally {
			in.close();
		}
	}
}
