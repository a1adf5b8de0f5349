package com.pelvilio.drm.util;

/**
 * The constant's name() is sent as the op parameter of the log URL, so renaming a constant changes
 * the value the server receives.
 */
enum LogEventType {

	LOG_APP_OPEN_PDF,						// Log al abrir un PDF
	LOG_APP_OPEN_DIGITAL_BOOK,				// Log al entrar a un libro digital
	LOG_APP_UNZIP,							// Log al descomprimir los contenidos de un PDF multimedia
	LOG_APP_ENCRYPT_PDF,					// Log al encriptar un PDF multimedia
	LOG_APP_SYNCHRONIZE,					// Log de sincronizacion de los Apuntes
	LOG_APP_ERROR_JAVASCRIPT,				// Log de errores en libros digitales
	LOG_APP_ERROR_ONLINE_FILE_NOT_FOUND, 	// Log de error al acceder a un contenido on-line
	LOG_APP_ERROR_LOGIN 					// Log de error al iniciar un sesión asíncrona
}
