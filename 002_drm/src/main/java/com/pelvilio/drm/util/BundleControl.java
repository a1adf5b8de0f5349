/*
 * Overrides newBundle so that each .properties bundle is read through a UTF-8 Reader.
 */
package com.pelvilio.drm.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Loads the .properties bundles as UTF-8 text.
 */
public final class BundleControl extends ResourceBundle.Control {

	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader,
			boolean reload) throws IllegalAccessException, InstantiationException, IOException {
		String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
		InputStream stream = loader.getResourceAsStream(resourceName);
		// Returning null tells ResourceBundle that this locale has no bundle, so it goes on to the
		// next candidate.
		if (stream == null) {
			return null;
		}
		try {
			return new PropertyResourceBundle(new InputStreamReader(stream, "UTF-8"));
		} finally {
			// The constructor has loaded every key by this point.
			stream.close();
		}
	}
}
