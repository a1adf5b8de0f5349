package com.pelvilio.drm.common;

/**
 * Excepción del DRM.
 */
@SuppressWarnings("serial")
public final class DrmException extends Exception {

	//
	// Attributes
	//

	/** Indica si el mensaje de error se asignó explícitamente. */
	private boolean explicitMessage = false;

	/** Código del error. */
	public int code;

	/** Detalle del error, información "técnica" del error. */
	public String detail = null;

	//
	// Constantes
	//

	/** Código de error de acceso. */
	public static int errorAccess = 1;

	/** Código de error de conectividad. */
	public static int errorConnectivity = 2;

	/** Código de error general. */
	public static int errorGeneral = 3;

	/** Código de error por tiempo de espera agotado. */
	public static int errorTimeout = 4;

	/** Código de hilo cerrado. */
	public static int threadClosed = 10;

	//
	// Constructores
	//

	/**
	 * Constructor a utilizar para cuando se requiere un mensaje por defecto
	 * para un código de error.
	 * <p>
	 *
	 * @param code
	 *            Un código de error.
	 */
	public DrmException(final int code) {
		// The arguments (int, String) select the (code, message) constructor, so a default message
		// leaves explicitMessage false. Codes are matched against the static fields when the
		// exception is built, and any other code gets "error unknown".
		this(code, (
			code == DrmException.errorAccess ? "error accesso" :
				(code == DrmException.errorConnectivity
					? "error conectividad" :
					(code == DrmException.errorGeneral ? "error general" :
						(code == DrmException.errorTimeout ? "error timeout" :
							(code == DrmException.threadClosed
								? "hilo cerrado" :
								"error unknown"))))));
	}

	/**
	 * Constructor a utilizar cuando se requiere tener definido el mensaje de
	 * error.
	 * <p>
	 *
	 * @param message
	 *            Un mensaje de error.
	 * @param code
	 *            Un código de error.
	 */
	public DrmException(final String message, final int code) {
		super(message);

		this.code = code;

		// Only this (message, code) constructor marks the message as explicit. The (code, message)
		// constructors, which take the same arguments in reverse order, leave it false.
		this.explicitMessage = true;
	}

	/**
	 * Constructor a utilizar cuando se captura una excepción interna.
	 * <p>
	 *
	 * @param code
	 *            Un código que identifique la raza del error de la excepción.
	 * @param cause
	 *            La excepción que se captura en el lugar donde se pretende
	 *            "asociar" un error de este Módulo con el código <tt>code</tt>.
	 */
	public DrmException(final int code, final Exception cause) {
		// Throwable takes its message from the cause's toString(), or null when the cause is null.
		super(cause);

		this.code = code;
	}

	/**
	 * Constructor a utilizar cuando se captura una excepción interna.
	 * <p>
	 *
	 * @param code
	 *            Un código que identifique la raza del error de la excepción.
	 * @param message
	 *            Un mensaje de error.
	 * @param cause
	 *            La excepción que se captura en el lugar donde se pretende
	 *            "asociar" un error de este Módulo con el código <tt>code</tt>.
	 */
	public DrmException(final int code, final String message,
			final Exception cause) {
		super(message, cause);

		this.code = code;
	}

	/**
	 * Constructor a utilizar cuando se requiere asignar explícitamente un código
	 * de error.
	 * <p>
	 *
	 * @param code
	 *            Un código de error.
	 * @param message
	 *            Un mensaje de error, específico del estado o situación en que
	 *            ocurrió una condición de error.
	 */
	public DrmException(final int code, final String message) {
		super(message);

		this.code = code;
	}

	/**
	 * Constructor a utilizar cuando se requiere un mensaje por defecto para un
	 * código de error.
	 * <p>
	 *
	 * @param code
	 *            Un código de error.
	 * @param message
	 *            Un mensaje por defecto o genérico.
	 * @param detail
	 *            Mayor detalle del error.
	 */
	public DrmException(final int code, final String message,
			final String detail) {
		super(message);

		this.code = code;
		// The detail is stored apart from the message, and it stays null in every other
		// constructor.
		this.detail = detail;
	}
}
