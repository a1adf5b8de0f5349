package com.pelvilio.drm.util;

import java.lang.reflect.Method;

/*
 * Clase para soportar los eventos de SO en OSX
 */
final class OsxFileOpenAdapter extends OSXAdapter {

	OsxFileOpenAdapter(String theProxySpec, Object theTarget, Method theHandler) {
		super(theProxySpec, theTarget, theHandler);
	}

	/**
	 * Reads the file name by reflection and passes it to the target method. It returns true even
	 * for a null event or when reflection fails, which is logged.
	 */
	public final boolean callTarget(Object appleEvent) {
		if (appleEvent != null) {
			try {
				Method  getFilenameMethod = appleEvent.getClass().getDeclaredMethod("getFilename", (Class[])null);
				String  filename = (String) getFilenameMethod.invoke(appleEvent, (Object[])null);
				this.targetMethod.invoke(this.targetObject, filename);
			} catch(Exception ex ) {
				Logger.logException(ex);
			}
		}
		return(true);
	}
}
