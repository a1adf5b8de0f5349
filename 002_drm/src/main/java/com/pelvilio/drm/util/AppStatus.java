package com.pelvilio.drm.util;

import com.pelvilio.drm.common.AppConfig;
import com.pelvilio.drm.common.DownloadException;
import com.pelvilio.drm.enc.EncManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Date;
import java.util.HashMap;

 /*
  * Clase para guardar valores de propiedades varias
  * incluida la configuración de la aplicación
  * Variables que se guardan como 
  * propiedades principales:
  * lastsyncro: fecha última sincronizacion
  * lastLogin: fecha último acceso con login válido
  * idsessiondirect: identificador de sesión
  * params: configuración y operación con los valores
*/
public final class AppStatus {
	// Variables para los datos provenientes del servidor
	private final static String LAST_ALERT_NEED_ONLINE = "lastAlertedNeedOnlineNetwork";
	private final static String LAST_EXECUTION = "executionTime";
	private final static String LAST_SYNCRO = "lastsyncro";
	private final static String IDSESSION = "idsessiondirect";
	private final static String LAST_LOGIN = "lastLogin";
	private final static String HOME_PATH = "homePath";
	private final static String LAUNCHER_PAGE = "launcherPage";
	private final static String LAUNCHER_PAGE_CHANGED = "launcherPageChanged";
	private final static String LOGIN = "login";
	private final static String TIMER_INTERVAL = "timerInterval";
	private final static String SCOPE = "scope";
	private final static String LAST_UPDATE = "last_update";
	private final static String LAST_UPDATE_USER = "last_update_user";
	private final static String LAST_UPDATE_LMS = "last_update_lms";
	private final static String USER_ID = "userId";
	private final static String MODE_EXPIRATION_PERIOD = "mode_expiration_period";
	private final static String ALERT_EXPIRATION_START = "alert_expiration_start";
	private final static String ALERT_EXPIRATION_PERIOD = "alert_expiration_period";
	private final static String COURSES_ASIGNED = "coursesAsigned";
	// Host de recursos para el usuario loggeado
	private final static String BLINK_RESOURCES_HOST = "blinkResourcesHost";
	private final static String THEME_APP = "themeApp";

	// Variables para el propio estado de la aplicación
	private final static String PARAMS = "params";
	private final static String DOMAIN = "domain";

	private final static String DOWNLOADS_ZIPS_TIME = "downloadsZipsTime";

	/**
	 * Only disableSave() and a failed load set this to false, and no method here sets it back, so
	 * a status file that failed to load is never overwritten.
	 */
	private boolean saveEnabled = true;

	/**
	 * Holds every property; save() serializes this map with Java serialization and then encrypts
	 * it, so stored values must be Serializable.
	 */
	private HashMap values = new HashMap();
	private boolean loadedOk = true;

	private EncManager encManager = null;
	
	/**
	 * The status file is decrypted into memory first and then deserialized. On any failure, values
	 * stays an empty map and saving is disabled.
	 */
	public AppStatus() throws FileNotFoundException {
		encManager = EncManager.getInstance();
		File statusFile = new File(getStatusFilePath());
		// Cargar el contenido desencriptado y deserializado
		if (statusFile.exists()) {
			ObjectInputStream deIs = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			FileInputStream fis = new FileInputStream(statusFile);
			try {
				encManager.decryptFallback(fis, baos);
				deIs = new ObjectInputStream(new ByteArrayInputStream(baos
						.toByteArray()));
				values = (HashMap) deIs.readObject();
			} catch (Exception e) {
				Logger.logDebug("Archivo status mal formado.");
				Logger.logException(e);
				loadedOk = false;
				saveEnabled=false;
			} finally {
				FileUtils.closeQuietly(fis);
				FileUtils.closeQuietly(deIs);
			}
			// Importante para que se mantenga el idioma
			LanguageManager.getInstance().setUserLang((String) values.get("lang"));
			Logger.logDebug("STATUS:"+values.toString());
		}
		// getParams(), getParam() and putParam() rely on this map existing; clear() puts a new one.
		if (get(PARAMS) == null) {
			put(PARAMS, new HashMap());
		}
	}

	/*
	 * Carga el contenido del archivo encriptado y devuelve categoría del error si hubiere 
	 */
	public static int loadStatus(EncManager encManager) throws FileNotFoundException {
		// OK only means decryption worked and the stream header is valid; the map itself is not
		// read. A missing file returns EMPTY, while a file that cannot be opened throws
		// FileNotFoundException.
		final int OK = 1, EMPTY = 2, FORMAT_ERROR = 0, CRYPTO_ERROR = 3;
		File statusFile = new File(getStatusFilePath());
		// Cargar el contenido desencriptado y deserializado
		if (statusFile.exists()) {
			ObjectInputStream deIs = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			FileInputStream fis = new FileInputStream(statusFile);
			try {
				try {
					encManager.decryptFallback(fis, baos);
					deIs = new ObjectInputStream(new ByteArrayInputStream(baos
							.toByteArray()));
				} catch (StreamCorruptedException streamCorrupted) {
					return FORMAT_ERROR;
				} catch (Exception e) {
					return CRYPTO_ERROR;
				}
			} finally {
				FileUtils.closeQuietly(fis);
				FileUtils.closeQuietly(deIs);
			}
			return OK;
		}
		return EMPTY;
	}

	public final boolean isLoaded() {
		return loadedOk;
	}

	/*
	 * Guarda los datos de status.obj, método synchronized para serializar las llamadas (usada por muchos hilos)
	 */
	public final synchronized void save() throws DownloadException {
		FileOutputStream fos = null;
		if(!saveEnabled){
			return;
		}
		Logger.logDebug("Saving Status File...");
		try {
			File file = new File(getStatusFilePath());
			File temp = new File(getStatusFilePath()+".tmp");
			fos = new FileOutputStream(temp);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);

			// Each save stamps the map with the time of writing under "fecha".
			values.put("fecha", new Date());

			oos.writeObject(values);
			oos.close();
			baos.close();
			encManager.encryptFallback(new ByteArrayInputStream(baos.toByteArray()), fos);
				
			if (temp.length() == 0) {
				Logger.logError("Error status.temp 0 kb");
				throw new DownloadException(DownloadException.GENERAL_ERROR, "Error guardando configuracion de usuario");
			}
			file.delete();
			if(!temp.renameTo(file)){
				Logger.logError("Error renaming status");
				throw new DownloadException(DownloadException.GENERAL_ERROR, "Error renombrando configuracion de usuario");
			}
		} catch (Exception err) {
			Logger.logError("Error al grabar el fichero <status.obj>");
			throw new DownloadException(DownloadException.GENERAL_ERROR, err);
		} finally {
			FileUtils.closeQuietly(fos);
		}
	}

	/*
	 * Borra todas las propiedades del status.obj
	 */
	public final synchronized void clear(){
		values = new HashMap();
		put(PARAMS, new HashMap());
	}

	/*
	 * Desactiva el guardado de status.obj
	 */
	public final void disableSave(){
		saveEnabled=false;
	}

	/*
	 * Devuelve el objeto asociado a la clave propKey
	 */
	public final Object get(String propKey) {
		return values.get(propKey);
	}

	/*
	 * Introduce un valor en las propiedades asociandolo a una clave
	 */
	public final synchronized void put(String propKey, Object propValue) {
		values.put(propKey, propValue);
	}

	/*
	 * Borra un valor en las propiedades asociado a una clave
	 */
	public final synchronized void remove(String propKey) {
		values.remove(propKey);
	}

	/*
	 * Devuelve el dominio asociado al dispositivo
	 */
	public final String getDomain() {
		return getString(DOMAIN, AppConfig.defaultDomain);
	}

	/*
	 * Convierte a cadena de texto la estructura de datos
	 */
	public final String toString() {
		return values.toString();
	}
	
	public final int getModeExpirationDays(){
		// Stored in seconds; integer division truncates, e.g. 172800 gives 2 and 100000 gives 1.
		return getInt(MODE_EXPIRATION_PERIOD, 0) / 86400;
	}
	
	public final int getAlertExpirationStartDays(){
		return getInt(ALERT_EXPIRATION_START, 0) / 86400;
	}
	
	public final int getAlertExpirationPeriodHours(){
		// Stored in seconds, e.g. 7200 gives 2 hours; 5400 truncates to 1.
		return getInt(ALERT_EXPIRATION_PERIOD, 0) / 3600;
	}
	
	public final long getLastLogin() {
		return getLong(LAST_LOGIN, 0);
	}
	
	/*
	 * Devuelve el identificador de sesión para el modo direto
	 */
	public final String getIdSessionDirect() {
		return getString(IDSESSION, null);
	}
	/*
	 * Devuelve el ultimo login con el que se entro en la aplicacion
	 */
	public final String getLogin() {
		return getString(LOGIN, null);
	}

	/*
	 * Devuelve el tiempo del ultimo aviso de necesidad de red
	 */
	public final long getLastAlertedNeedOnlineNetwork() {
		return getLong(LAST_ALERT_NEED_ONLINE, 0);
	}

	/*
	 * Devuelve el tiempo de ejecucion
	 */
	public final long getExecutionTime() {
		return getLong(LAST_EXECUTION, 0);
	}

	/*
	 * Devuelve la fecha de última sincronización en segundos
	 */
	public final String getLastSyncro() {
		Date lastSyncro = getDate(LAST_SYNCRO);
		return (lastSyncro == null) ? "0" : String.valueOf(lastSyncro.getTime() / 1000);
	}

	/*
	 * Devuelve la ruta dentro del servidor para acceder al contenido del usuario
	 */
	public final String getHomePath() {
		return getString(HOME_PATH, null);
	}

	/*
	 * Devuelve la página que actúa de launcher, o homePath, o "/blink/" si no hay ninguna
	 */
	public final String getLauncherPage() {
		// An empty string counts as unset at both levels of the fallback.
		String launcherPage = getString(LAUNCHER_PAGE, null);
		if (launcherPage == null || launcherPage.isEmpty()) {
			String homePath = getString(HOME_PATH, null);
			if (homePath == null || homePath.isEmpty()) {
				return "/blink/";
			}
			return homePath;
		} 
		return launcherPage;
	}

	/*
	 * Devuelve true si la página de launcher ha cambiado
	 */
	public final boolean isLauncherPageChanged() {
		Object changed = get(LAUNCHER_PAGE_CHANGED);
		if (changed == null) {
			return false;
		}
		// The stored value must be a Boolean, otherwise ClassCastException.
		return (Boolean)changed;
	}

	/*
	 * Ambito de la sesion, por defecto es LMS
	 */
	public final String getScope() {
		return getString(SCOPE, "lms");
	}

	public final Date getLastUpdate() {
		return getDate(LAST_UPDATE);
	}
	
	
	public final long getLastUpdateUser() {
		return getLong(LAST_UPDATE_USER, 0);
	}

	public final Date getLastUpdateLms() {
		return getDate(LAST_UPDATE_LMS);
	}

	public final int getTimerInterval() {
		return getInt(TIMER_INTERVAL, 0);
	}

	/**
	 * The id may be stored as a String or an Integer; a non-numeric String throws
	 * NumberFormatException.
	 */
	public final int getUserId() {
		Object o = values.get(USER_ID);
		if (o == null) return 0;
		if (String.class.isInstance(o)) return Integer.valueOf((String)o);
		else return (Integer)o;
	}

	public final int getDownloadsZipsTime() {
		return getInt(DOWNLOADS_ZIPS_TIME, 0);
	}

	/*
	 * Si no hay sesion devuelve true, sino false
	 */
	public final boolean hasNoSession() {
		return get(IDSESSION) == null;
	}

	public final void setLastAlertedNeedOnlineNetwork(Long l) {
		put(LAST_ALERT_NEED_ONLINE, l);
	}

	public final void setIdSessionDirect(String sessionDirect) {
		put(IDSESSION, sessionDirect);
	}

	public final void setLogin(String login) {
		put(LOGIN, login);
	}

	public final void setDownloadsZipsTime(int downloadsZipsTime) {
		put(DOWNLOADS_ZIPS_TIME, downloadsZipsTime);
	}

	public final void clearIdSessionDirect() {
		remove(IDSESSION);
	}

	public final BookAssignments getCoursesAssigned() {
		Object o = get(COURSES_ASIGNED);
		return (o==null) ? null : (BookAssignments)o;
	}

	public final String getBlinkResourcesHost() {
		return getString(BLINK_RESOURCES_HOST, null);
	}

	public final String getThemeApp() {
		return getString(THEME_APP, null);
	}

	public final HashMap getParams(){
		return (HashMap) get(PARAMS);
	}

	public final String getParam(String key){
		return (String) getParams().get(key);
	}

	public final synchronized void putParam(String key, String value){
		getParams().put(key, value);
	}

	public final synchronized void removeParam(String key){
		getParams().remove(key);
	}

	/*
	 * Devuelve la ruta al fichero status.obj
	 */
	public static String getStatusFilePath() {
		File externalFile = new File("");
		externalFile.mkdirs();
		String statusPathExternal = externalFile.getAbsolutePath()+File.separator+AppConfig.dataFolder+File.separator+"status.obj";
		Logger.logDebug("status External path"+statusPathExternal);
		return statusPathExternal;
	}

	/* 
	 * Método para pedir valor por propKey, devuelve valor por defecto si no se encuentra
	 */
	private String getString(String propKey, String defaultResult){
		Object value = get(propKey);
		// A stored value of another type throws ClassCastException; the same holds for the int,
		// long and Date getters below.
		return (value == null) ? defaultResult : (String)value;
	}

	/* 
	 * Método para pedir valor por propKey, devuelve 0 si no se encuentra
	 */
	private int getInt(String propKey, int defaultResult){
		Object value = get(propKey);
		return (value == null) ? 0 : (Integer)value;
	}

	/* 
	 * Método para pedir valor por propKey, devuelve 0 si no se encuentra
	 */
	private long getLong(String propKey, long defaultResult){
		Object value = get(propKey);
		return (value == null) ? 0 : (Long)value;
	}

	/* 
	 * Método para pedir valor por propKey, devuelve null si no se encuentra
	 */
	private Date getDate(String propKey){
		Object value = get(propKey);
		return (value == null) ? null : (Date)value;
	}

}
