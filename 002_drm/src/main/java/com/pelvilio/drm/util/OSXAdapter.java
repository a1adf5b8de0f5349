package com.pelvilio.drm.util;

import java.lang.reflect.Method;

/*
 * Clase base para soportar los eventos de SO en OSX: llama al método destino sobre el objeto destino
 */
class OSXAdapter {

	protected Object targetObject;
	protected Method targetMethod;

	/**
	 * proxySignature names the OSX event handled; subclasses pass the event to the target in callTarget.
	 */
	OSXAdapter(String proxySignature, Object target, Method handler) {
		this.targetObject = target;
		this.targetMethod = handler;
	}
}
