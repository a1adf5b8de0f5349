/*
 * Holds the application's status entries in one map and keeps them in an encrypted JSON file,
 * statusj.obj, under the data directory. The constructor first moves an older encrypted
 * Java-serialized status.obj into the JSON file. It then decrypts statusj.obj and copies the known
 * keys into the map, converting each one by its declared type. Typed getters and setters read and
 * write that map. save() encrypts the map back to disk through a temporary file. A file that fails
 * to load clears the valid and saveEnabled flags, and after that save() does nothing.
 */
package com.pelvilio.drm.util;

import com.pelvilio.drm.common.AppConfig;
import com.pelvilio.drm.common.DrmException;
import com.pelvilio.drm.common.JsonValueType;
import com.pelvilio.drm.enc.EncManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class AppStatus {

    /**
     * Cleared when a status file fails to load, or by disable(). While it is false, save() returns
     * at once, and nothing in this class sets it back to true.
     */
    private boolean saveEnabled = true;

    /**
     * Raw map of every status entry. Each value's type follows how it was loaded: Integer, Long,
     * String, Date, a HashMap for params, or BookLicenses for coursesAsigned. The typed getters
     * cast to those types.
     */
    private HashMap values = new HashMap();

    /**
     * False after either status file fails to decrypt or parse; isValid() reports it.
     */
    private boolean valid = true;

    private EncManager encManager;

// PUBLIC

    public static int checkEncryption(EncManager encManager) throws FileNotFoundException {

        // Result codes: 1 when the file found decrypts (and, for status.obj, begins a valid object
        // stream), 0 on StreamCorruptedException, 2 when neither file exists, and 3 on any other
        // failure. The JSON content is never parsed here.
        int code = 0;
        AppLogger.logWarning(" ----- CHECKING ENCRYPT");

        // statusj.obj is checked first; status.obj is checked only when statusj.obj is missing.
        File statusFile = new File(getStatusFile("statusj.obj"));
        boolean json = true;
        if (!statusFile.exists()) {
            statusFile = new File(getStatusFile("status.obj"));
            json = false;
            AppLogger.logWarning("\tSERIALIZATION STATUS OBJECT EXISTS");
        }
        if (statusFile.exists()) {
            code = 1;

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            FileInputStream fileInputStream = new FileInputStream(statusFile);
            ObjectInputStream objectInputStream = null;
            try {
                encManager.decrypt(fileInputStream, byteArrayOutputStream);
                if (!json) {
                    // Building the ObjectInputStream reads the stream header, and that is where
                    // StreamCorruptedException comes from when the decrypted bytes are not a
                    // serialized object.
                    objectInputStream = new ObjectInputStream(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
                }
            } catch (StreamCorruptedException sc) {
                code = 0;
            } catch (Exception e) {
                code = 3;
            } finally {
                FileUtils.closeQuietly(fileInputStream);
                FileUtils.closeQuietly(objectInputStream);
            }
        } else {
            code = 2;
        }
        return code;
    }

    /**
     * Only a FileNotFoundException from the migration or a DrmException from its save() can
     * escape. Every error in the JSON load is caught here.
     */
    public AppStatus() throws DrmException, FileNotFoundException {

        encManager = EncManager.getInstance();

        // Si existe el fichero serializado se carga , se guarda con json y se borra el serializado
        File oldStatusFile = new File(getStatusFile("status.obj"));
        // The order is load, save as JSON, then delete. A save that throws leaves the constructor
        // before the delete, and a file that fails to load disables save, so in both cases
        // "status.obj" remains.
        if (oldStatusFile.exists()) {
            loadLegacyStatus();
            save();
            if (saveEnabled) {
                oldStatusFile.delete();
            }
        }

        //Carga nuevo archivo  json cifrado
        try {
            File statusFile = new File(getStatusFile("statusj.obj"));
            if (statusFile.exists()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                FileInputStream input = new FileInputStream(statusFile);

                try {
                    // Decrypts the whole file into memory. toString() decodes it with the platform
                    // default charset, the same charset that getBytes() uses in save().
                    encManager.decrypt(input, output);
                    String appStatus = output.toString();
                    JSONObject json = new JSONObject(appStatus);

                    // Each loadValue call copies one key only if the file has it. Keys in the file
                    // that are not listed here are never read, and listed keys that are absent
                    // keep any value left by the legacy migration.
                    loadValue("alert_expiration_period", json, JsonValueType.INT);
                    loadValue("alert_expiration_start", json, JsonValueType.INT);
                    loadValue("blinkResourcesHost", json, JsonValueType.STRING);
                    loadValue("domain", json, JsonValueType.STRING);
                    loadValue("downloadsZipsTime", json, JsonValueType.INT);
                    loadValue("encMethod", json, JsonValueType.INT);
                    loadValue("executionTime", json, JsonValueType.LONG);
                    loadValue("homePath", json, JsonValueType.STRING);
                    loadValue("idsessiondirect", json, JsonValueType.STRING);
                    loadValue("lang", json, JsonValueType.STRING);
                    loadValue("last_update", json, JsonValueType.DATE);
                    loadValue("last_update_lms", json, JsonValueType.DATE);
                    loadValue("last_update_user", json, JsonValueType.LONG);
                    loadValue("lastAlertedNeedOnlineNetwork", json, JsonValueType.LONG);
                    loadValue("lastLogin", json, JsonValueType.LONG);
                    loadValue("lastsyncro", json, JsonValueType.DATE);
                    loadValue("launcherPage", json, JsonValueType.STRING);
                    loadValue("login", json, JsonValueType.STRING);
                    loadValue("mode_expiration_period", json, JsonValueType.INT);
                    loadValue("new_messages", json, JsonValueType.INT);
                    loadValue("nombre", json, JsonValueType.STRING);
                    loadValue("scope", json, JsonValueType.STRING);
                    loadValue("themeApp", json, JsonValueType.STRING);
                    loadValue("timerInterval", json, JsonValueType.INT);
                    loadValue("userId", json, JsonValueType.INT);
                    loadValue("valid_modes", json, JsonValueType.INT);
                    loadValue("fecha", json, JsonValueType.DATE); //fecha del json generado

                    loadValue("params", json, JsonValueType.STRING_MAP);
                    // coursesAsigned must be a JSON array. It becomes a BookLicenses object, which
                    // save() turns back into JSON with toJson().
                    loadValue("coursesAsigned", json, JsonValueType.BOOK_LICENSES);
                    loadValue("goonlineActive", json, JsonValueType.INT);
                } catch (Exception e) {
                    AppLogger.logDebug("Archivo status mal formado.");
                    AppLogger.logException(e);
                    valid = false;
                    saveEnabled = false;
                } finally {
                    FileUtils.closeQuietly(input);
                }
                // Runs even after a load failure and uses whatever lang value is in the map, which
                // may be null.
                Translations.getInstance().setSelectedLanguage((String) values.get("lang"));
                AppLogger.logWarning(" ----- STATUS loaded from json ----- ");
                AppLogger.logWarning(maskedStatus());
            }

            // Makes sure params holds a map whether or not a file existed, because getParam,
            // setParam and removeParam all dereference it.
            if (get("params") == null) {
                put("params", new HashMap());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean isValid() {
        return valid;
    }

    /**
     * Writes to statusj.obj.tmp first and swaps it in for statusj.obj only at the end, so a
     * failure before the swap leaves the old file as it was. put, remove and clear share this
     * lock, but get does not.
     */
    public final synchronized void save() throws DrmException {
        if (!saveEnabled) {
            return;
        }
        FileOutputStream fos = null;
        AppLogger.logWarning("Saving Status File...");
        try {
            File origin = new File(getStatusFile("statusj.obj"));
            File target = new File(getStatusFile("statusj.obj") + ".tmp");
            fos = new FileOutputStream(target);
            // The save time is stored in the live map too, not only in the output.
            values.put("fecha", new Date());
            // Built from the raw map. The Date entries and coursesAsigned are then overwritten
            // below with their string and toJson forms.
            JSONObject json = new JSONObject(values);
            putDate(json, "last_update");
            putDate(json, "last_update_lms");
            putDate(json, "lastsyncro");
            putDate(json, "fecha");

            BookLicenses bl = getCoursesAssigned();
            if (bl != null) {
                json.put("coursesAsigned", bl.toJson());
            }

            AppLogger.logWarning(" --- BSTATUS ---");
            AppLogger.logWarning(" ----- Status ----");
            AppLogger.logWarning(maskedStatus());
            AppLogger.logWarning(" ----- JSON From object Status ----- ");
            AppLogger.logWarning(maskedJson(json));

            ByteArrayInputStream input = new ByteArrayInputStream(json.toString().getBytes());
            encManager.encrypt(input, fos);
            input.close();
            fos.close();
            // An empty .tmp file counts as a failed write. This check runs before the old file is
            // deleted.
            if (target.length() == 0) {
                AppLogger.logDebug("Error status.temp 0 kb");
                throw new DrmException(DrmException.errorGeneral, "Error guardando configuracion de usuario");
            }
            // The old file is removed before the rename. If the rename then fails, the new content
            // exists only in the .tmp file.
            origin.delete();
            if (!target.renameTo(origin)) {
                AppLogger.logDebug("Error renaming status");
                throw new DrmException(DrmException.errorGeneral, "Error renombrando configuracion de usuario");
            }
        } catch (Exception e) {
            AppLogger.logDebug("Error al grabar el fichero <status.obj>");
            AppLogger.logDebug(e.getMessage());
            // Every failure, including the two DrmExceptions thrown above, is rethrown wrapped in
            // a new DrmException.
            throw new DrmException(DrmException.errorGeneral, e);
        } finally {
            FileUtils.closeQuietly(fos);
        }
    }// save

    /**
     * Replaces a Date entry with the string from FileUtils.toServerDate. When the entry is
     * missing, or the conversion returns null, the JSON key is left as it was.
     */
    private void putDate(JSONObject json, String name) {
        Date date = getDate(name);
        if (date != null) {
            final String jsonDate = FileUtils.toServerDate(date);
            if (jsonDate != null) {
                json.put(name, jsonDate);
            }
        }
    }

    /**
     * This also drops "params" and puts a new, empty one in its place.
     */
    public final synchronized void clear() {
        values = new HashMap();
        put("params", new HashMap());
    }

    public final void disable() {
        saveEnabled = false;
    }

    public final Object get(String key) {
        return values.get(key);
    }

    public final synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public final synchronized void remove(String key) {
        values.remove(key);
    }

    public final String getDomain() {
        return getString("domain", AppConfig.DEFAULT_DOMAIN);
    }

    @Override
    public final String toString() {
        return values.toString();
    }

    public final int getModeExpirationDays() {
        int intervaloModo = getInt("mode_expiration_period", 0);
        // The value is stored in seconds, and integer division truncates: 172800 gives 2 days and
        // 100000 gives 1.
        return intervaloModo / 86400;
    }

    public final int getAlertStartDays() {
        int alertStart = getInt("alert_expiration_start", 0);
        // Seconds to whole days, the same way: 259200 gives 3.
        return alertStart / 86400;
    }

    public final int getAlertPeriodHours() {
        int alert_period = getInt("alert_expiration_period", 0);
        // Seconds to whole hours: 7200 gives 2 and 5400 gives 1.
        return alert_period / 3600;
    }

    public final long getLastLogin() {
        return getLong("lastLogin", 0);
    }

    public final String getSessionId() {
        return getString("idsessiondirect", null);
    }

    public final String getLogin() {
        return getString("login", null);
    }

    public final long getLastAlertTime() {
        return getLong("lastAlertedNeedOnlineNetwork", 0);
    }

    public final long getExecutionTime() {
        return getLong("executionTime", 0);
    }

    public final String getLastSyncSeconds() {
        Date lastsyncro = getDate("lastsyncro");
        if (lastsyncro == null) {
            return "0";
        } else {
            // Milliseconds to whole seconds as text: 90500 ms gives "90".
            return String.valueOf(lastsyncro.getTime() / 1000);
        }
    }

    public final String getHomePath() {
        return getString("homePath", null);
    }

    public final String getLauncherPage() {
        // Fallback order: a non-empty launcherPage, else a non-empty homePath, else the fixed
        // "/blink/".
        boolean isNullOrEmptyLauncher = false;
        String launcherPage = getString("launcherPage", null);
        if (launcherPage == null || launcherPage.isEmpty()) {
            isNullOrEmptyLauncher = true;  //No existe el parametro launcherPage
        }
        if (!isNullOrEmptyLauncher) {
            return launcherPage;
        } else {  //coge homePath
            String homePath = getString("homePath", null);
            if (homePath == null || homePath.isEmpty()) {
                return "/blink/";
            } else {
                return homePath;
            }
        }
    }

    public final boolean isLauncherPageChanged() {
        Object value = this.get("launcherPageChanged");
        if (value == null) {
            return false;
        }
        // Unboxes a Boolean, so any other stored type throws ClassCastException. The constructor
        // does not load this key from JSON.
        return (boolean) value;
    }

    public final String getScope() {
        return getString("scope", "lms");
    }

    public final Date getLastUpdate() {
        return getDate("last_update");
    }

    public final long getLastUpdateUser() {
        return getLong("last_update_user", 0);
    }

    public final Date getLastUpdateLms() {
        return getDate("last_update_lms");
    }

    public final boolean hasValidMode() {
        Object o = get("valid_modes");
        if (o == null) {
            return false;
        }

        final int valid_modes = (Integer) o;
        // Only bit 0 counts: 5 (binary 101) gives true and 6 (110) gives false.
        return (valid_modes & 1) == 1;
    }

    public final int getTimerInterval() {
        return getInt("timerInterval", 0);
    }

    public final int getUserId() {
        Object o = values.get("userId");
        if (o == null) {
            return 0;
        } else {
            // userId may be stored as a String or an Integer. "42" gives 42, and a non-numeric
            // string throws NumberFormatException.
            if (String.class.isInstance(o)) {
                return Integer.valueOf((String) o);
            } else {
                return (int) o;
            }
        }
    }

    public final int getDownloadsZipsTime() {
        return getInt("downloadsZipsTime", 0);
    }

    public final boolean hasNoSession() {
        return get("idsessiondirect") == null;
    }

    public final void setLastAlertTime(Long time) {
        put("lastAlertedNeedOnlineNetwork", time);
    }

    public final void setSessionId(final String idsessiondirect) {
        put("idsessiondirect", idsessiondirect);
    }

    public final void setLogin(final String login) {
        put("login", login);
    }

    public final void setDownloadsZipsTime(int timer) {
        put("downloadsZipsTime", timer);
    }

    public final void addDownloadsZipsTime(int timer) {
        int currSeconds = getInt("downloadsZipsTime", 0);
        // A missing entry counts as 0, so adding 15 gives 15; adding 15 to a stored 30 gives 45.
        setDownloadsZipsTime(currSeconds + timer);
    }

    public final void clearSession() {
        remove("idsessiondirect");
    }

    public final BookLicenses getCoursesAssigned() {
        Object val = get("coursesAsigned");
        if (val == null) {
            return null;
        } else {
            return (BookLicenses) val;
        }
    }

    public final String getBlinkResourcesHost() {
        return getString("blinkResourcesHost", null);
    }

    public final String getThemeApp() {
        return getString("themeApp", null);
    }

    public final boolean isGoOnlineActive() {
        if (getInt("goonlineActive", 0) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final HashMap getParams() {
        // The constructor and clear() always put a map here. After remove("params") this returns
        // null, and getParam, setParam and removeParam throw NullPointerException.
        return (HashMap) get("params");
    }

    public final String getParam(String key) {
        return (String) getParams().get(key);
    }

    public final synchronized void setParam(String key, String value) {
        getParams().put(key, value);
    }

    public final synchronized void removeParam(String key) {
        getParams().remove(key);
    }

    // ESTATICOS

    public static String getStatusFileName() {
        return getStatusFile("statusj.obj");
    }

    private static String getStatusFile(String fileName) {
        // The path is resolved against the process working directory, because an empty File's
        // absolute path is that directory. The path is logged on every call.
        File file = new File("");
        file.mkdirs();
        String path = file.getAbsolutePath() + File.separator + AppConfig.DATA_DIR + File.separator + fileName;
        AppLogger.logWarning("status External path" + path);
        return path;
    }

// AUX

    // Status dump for the log, with the session id hidden
    private String maskedStatus() {
        // Masks a copy so the live map keeps the real session id.
        HashMap copy = new HashMap(values);
        if (copy.containsKey("idsessiondirect")) {
            copy.put("idsessiondirect", "***");
        }
        return copy.toString();
    }

    // JSON dump for the log, with the session id hidden
    private static String maskedJson(JSONObject json) {
        // Parsing the JSON text again gives an independent copy to mask.
        JSONObject copy = new JSONObject(json.toString());
        if (copy.has("idsessiondirect")) {
            copy.put("idsessiondirect", "***");
        }
        return copy.toString();
    }

    private String getString(String key, String defaultValue) {
        Object value = values.get(key);
        if (value == null) {
            return defaultValue;
        }
        return (String) value;
    }

    private int getInt(String key, int defaultValue) {
        Object value = values.get(key);
        // The cast needs a stored Integer; a Long entry throws ClassCastException.
        if (value == null) {
            return 0;
        }
        return (int) value;
    }

    /**
     * The stored value must be a Long. An Integer put through put throws ClassCastException.
     */
    private long getLong(String key, long defaultValue) {
        Object value = values.get(key);
        if (value == null) {
            return 0;
        }
        return (long) value;
    }

    private Date getDate(String key) {
        Object fecha = values.get(key);
        if (fecha == null) {
            return null;
        } else {
            return (Date) fecha;
        }
    }

    /**
     * Each type has its own if, so only the branch for the given type runs. A key missing from the
     * JSON leaves any value already in the map unchanged.
     */
    private void loadValue(String key, JSONObject json, int type) {
        if (!json.has(key)) {
            return;
        }
        if (type == JsonValueType.INT) {
            values.put(key, json.getInt(key));
        }
        if (type == JsonValueType.STRING) {
            values.put(key, json.getString(key));
        }
        if (type == JsonValueType.LONG) {
            values.put(key, json.getLong(key));
        }
        if (type == JsonValueType.DATE) {
            String encodedDate = json.getString(key);
            if (encodedDate == null) {
                return;
            }
            // A date string that FileUtils.parseDate cannot read is logged, and the key is not
            // stored.
            Date date = FileUtils.parseDate(encodedDate);
            if (date != null) {
                values.put(key, date);
            } else {
                AppLogger.logDebug("Parsing Date in key:" + key + "with value:" + encodedDate);
            }
        }
        if (type == JsonValueType.STRING_MAP) { //params es jsonobject
            JSONObject jsonObject = json.getJSONObject(key);
            Iterator<?> keys = jsonObject.keys();
            if (keys == null) {
                return;
            }
            // Builds a new map, so any earlier params map is replaced, not merged into.
            HashMap resMap = new HashMap();

            while (keys.hasNext()) {
                String keyName = (String) keys.next();
                String value = jsonObject.getString(keyName);
                resMap.put(keyName, value);
            }
            values.put(key, resMap);
        }

        if (type == JsonValueType.BOOLEAN_LIST) {  //no lo lee
            json.getJSONArray(key);
            List auxList = new ArrayList();
            for (int i = 0; i < json.getJSONArray(key).length(); i++) {
                auxList.add(json.getJSONArray(key).getBoolean(i)); //guarda un boolean true o false en cada pos del array
            }
            values.put(key, auxList);
        }
        if (type == JsonValueType.BOOK_LICENSES) {
            BookLicenses booksLicenses = new BookLicenses(json.getJSONArray(key)); //tiene que recibir un Jsonarray
            values.put(key, booksLicenses);
        }
    }

    /**
     * Replaces the whole map with the deserialized HashMap only when decryption and readObject
     * both succeed. On failure the map is left as it was, and valid is cleared along with
     * saveEnabled.
     */
    private void loadLegacyStatus() throws FileNotFoundException {

        // Si existe el fichero <status.obj> cargamos todos los parametros en memoria
        File statusFile = new File(getStatusFile("status.obj"));
        if (statusFile.exists()) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            FileInputStream fileInputStream = new FileInputStream(statusFile);
            ObjectInputStream objectInputStream = null;
            try {
                encManager.decrypt(fileInputStream, byteArrayOutputStream);
                objectInputStream = new ObjectInputStream(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
                values = (HashMap) objectInputStream.readObject();
            } catch (Exception e) {
                AppLogger.logWarning("Archivo status mal formado.");
                AppLogger.logException(e);
                valid = false;
                saveEnabled = false;
            } finally {
                FileUtils.closeQuietly(fileInputStream);
                FileUtils.closeQuietly(objectInputStream);
            }
            // Applies lang and logs the status even after a failed load.
            Translations.getInstance().setSelectedLanguage((String) values.get("lang"));
            AppLogger.logWarning("STATUS:" + maskedStatus());
        }
        if (get("params") == null) {
            put("params", new HashMap());
        }
    }
}
