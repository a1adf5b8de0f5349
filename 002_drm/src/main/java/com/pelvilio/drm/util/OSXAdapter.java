package com.pelvilio.drm.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
 * Clase base para soportar los eventos de SO en OSX: llama al método destino sobre el objeto destino
 */
class OSXAdapter {

	protected Object targetObject;
	protected Method targetMethod;

	/**
	 * proxySignature names the OSX event handled; the event is passed to callTarget.
	 */
	OSXAdapter(String proxySignature, Object target, Method handler) {
		this.targetObject = target;
		this.targetMethod = handler;
	}

	/**
	 * Calls the target method without arguments. A Boolean result is returned as is; any other
	 * result counts as handled.
	 */
	public boolean callTarget(Object appleEvent) throws InvocationTargetException, IllegalAccessException {
		Object result = targetMethod.invoke(targetObject, (Object[]) null);
		if (result instanceof Boolean) {
			return ((Boolean) result).booleanValue();
		}
		return true;
	}
}
