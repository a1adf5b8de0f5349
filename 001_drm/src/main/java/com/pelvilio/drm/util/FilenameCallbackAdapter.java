package com.pelvilio.drm.util;

import java.lang.reflect.Method;

/**
 * Specialization of {@link OSXAdapter} that passes the file name of an event
 * to the target method.
 */
final class FilenameCallbackAdapter extends OSXAdapter {
    FilenameCallbackAdapter(final String proxySignature, final Object target, final Method handler) {
        super(proxySignature, target, handler);
    }

    // Reads the file name from the event and invokes the target method with it
    @Override
    public final boolean callTarget(Object event) {
        if (event != null) {
            try {
                // getDeclaredMethod finds only methods declared by the event's own class, not
                // inherited ones.
                Method getFilenameMethod = event.getClass().getDeclaredMethod("getFilename", (Class<?>[]) null);
                String filename = (String)getFilenameMethod.invoke(event, (Object[]) null);
                targetMethod.invoke(targetObject, filename);
            }
            // Failures are logged
            catch (Exception ex) { AppLogger.logException(ex); }
        }
        // This always returns true, even for a null event or a failed call.
        return true;
    }
}
