/*
 * Runs a background content sync with the server and keeps its progress in the user settings.
 * startSyncWith records the request, picks a work directory and starts a daemon thread that runs
 * runSync, which calls downloadAll. downloadAll uploads local changes for general syncs, fetches a
 * JSON diff of zips and files, checks free space, then fetches each zip through installZip
 * (download, then unzip) and each file through downloadFile. After each item it saves a completion
 * flag, so a later run skips finished items. The single instance shares scope, uniqueId, step,
 * status and the progress tracker between the calling thread and the sync thread; pause,
 * interruptDownload and shutdown stop that thread by cancelling downloads and interrupting it.
 */
package com.pelvilio.drm.common;

import com.pelvilio.drm.handler.SFileUploadData;
import com.pelvilio.drm.http.Downloader;
import com.pelvilio.drm.progress.ProgressReporter;
import com.pelvilio.drm.progress.ScaledProgress;
import com.pelvilio.drm.progress.ProgressTracker;
import com.pelvilio.drm.util.AppLogger;
import com.pelvilio.drm.util.AppStatus;
import com.pelvilio.drm.util.ErrorReporter;
import com.pelvilio.drm.util.FileUtils;
import com.pelvilio.drm.util.ResourceUrls;
import com.pelvilio.drm.util.Translations;
import com.pelvilio.drm.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ContentUpdater {
    /**
     * Replaced by getInstance whenever its session is not the current SessionManager instance.
     */
    private static ContentUpdater instance;
    SessionManager session;
    /**
     * Set before the thread starts and cleared at the end of runSync; other threads read it
     * through isRunning and isRunningFor, hence volatile.
     */
    volatile boolean running = false;
    private Thread syncThread = null;
    /**
     * Phase reported to the server in the downloadOk URL: -1 before work starts, 1 while
     * connecting or downloading, 2 once zips or files are being processed or unzipped.
     */
    int step = -1;
    /**
     * Static, so the latest request's force flag applies whatever instance builds the diff URL.
     */
    private static boolean forceSync = false;
    AppStatus prefs;
    /**
     * Settings keys for the per-item completion flag arrays are these prefixes plus the uniqueId
     * or the scope.
     */
    private static String zipsDownloadedPrefix = "zipsDownloaded";
    private static String filesDownloadedPrefix = "filesDownloaded";
    String uniqueId = null;
    private int elementId = -1;
    private ElementType elementType = null;
    private int mode = DownloadType.STANDARD;
    /**
     * Server-format date sent as the start of the diff; filled from the stored last update when
     * the caller passes null.
     */
    private String sinceDate = null;
    private String basePath;
    /**
     * Directory where zips are saved; starts as basePath and is reset by prepareDirectories on
     * each sync request.
     */
    private String workPath;
    private String userFolder = "generic";
    private String scope;
    ProgressTracker progressListener;
    /**
     * True only while pause or shutdown is interrupting the thread; runSync reads it to hold back
     * the failure message for element syncs.
     */
    boolean paused = false;
    /**
     * True when the diff lists no zips and no files; runSync then skips the OK notification to the
     * server.
     */
    boolean nothingToDownload = false;
    /**
     * Last phase entered; its name goes into error reports and the error detail sent to the
     * server.
     */
    SyncStatus status = SyncStatus.UNKNOWN;
    /**
     * Set when a request is turned away because a sync is running or the mode is invalid, and
     * cleared at the start of every request.
     */
    boolean pendingResync = false;

    /**
     * If the work directory cannot be resolved, the error is only logged and basePath and workPath
     * stay null.
     */
    private ContentUpdater() {
        this.session = SessionManager.getInstance();
        this.prefs = this.session.getSettings();
        try {
            this.basePath = SessionManager.getWorkDir() + File.separator;
            this.workPath = this.basePath;
        } catch (DownloadException e) {
            AppLogger.logDebug(
                    new StringBuilder("Getting temporal path in BUpdater").append(e.getMessage()).toString());
        }
        this.progressListener = this.session.getStatus();
    }

    /**
     * Rebuilds the updater when the session object has changed, so settings and status come from
     * the current session.
     */
    public static ContentUpdater getInstance() {
        if (instance == null || instance.session != SessionManager.getInstance()) {
            instance = new ContentUpdater();
        }
        return instance;
    }

    public final void startSync(boolean force) {
        startSyncForScope(force, this.session.getSettings().getScope());
    }

    /**
     * Selective mode is chosen when the session does selective downloads, otherwise standard; no
     * element id or date is passed, so the date comes from settings.
     */
    public final void startSyncForScope(boolean force, String scope) {
        int mode = this.session.isSelectiveDownload() ? DownloadType.SELECTIVE : DownloadType.STANDARD;
        startSyncWith(force, scope, this.progressListener, null, -1, null, mode, null);
    }

    /**
     * Synchronized and sets running before it returns, so two concurrent callers cannot both pass
     * the check and start two threads.
     */
    public final synchronized void startSyncWith(boolean force, String scope, ProgressTracker listener, String uniqueId,
            int elementId, ElementType elementType, int mode, String sinceDate) {
        this.pendingResync = false;
        // A running sync or settings without a valid mode rejects the request; only the
        // pendingResync flag remembers it.
        if (this.running || !this.prefs.hasValidMode()) {
            AppLogger.logWarning(
                    new StringBuilder("  BUpdater already running idUnique:").append(this.uniqueId).toString());
            AppLogger.logWarning("  Do sync again when this one finishes");
            this.pendingResync = true;
            return;
        }
        AppLogger.logWarning("Sincronizando con el servidor...");
        forceSync = force;
        this.scope = scope;
        this.progressListener = listener;
        this.uniqueId = uniqueId;
        this.elementId = elementId;
        this.elementType = elementType;
        this.mode = mode;
        this.sinceDate = sinceDate;
        // With no date given, scope "lms2" uses the last LMS update and every other scope uses the
        // last general update.
        if (this.sinceDate == null) {
            this.sinceDate = "lms2".equals(scope) ? FileUtils.toServerDate(this.prefs.getLastUpdateLms())
                    : FileUtils.toServerDate(this.prefs.getLastUpdate());
        }
        // The tracker may be reused from an earlier sync, so it is reset before the new element id
        // and scope are set.
        this.progressListener.reset();
        if (uniqueId != null) {
            this.progressListener.setElementId(uniqueId);
        }
        this.progressListener.setScope(scope);
        // Must run after uniqueId is stored, because the work directory depends on it.
        prepareDirectories();
        this.syncThread = new Thread(new SyncRunnable(this), "SynchThread");
        this.syncThread.setDaemon(true);
        // Set before start so isRunning is already true for the caller and a second request is
        // rejected at once.
        this.running = true;
        this.syncThread.start();
    }

    public final boolean isRunning() {
        return this.running;
    }

    /**
     * Selective element syncs key by element, others by scope; uniqueId "42" gives
     * "zipsDownloaded42", scope "courses" gives "zipsDownloadedcourses".
     */
    private String zipsStateKey() {
        if (this.session.isSelectiveDownload() && hasUniqueId()) {
            return zipsDownloadedPrefix.concat(this.uniqueId);
        }
        return zipsDownloadedPrefix.concat(this.scope);
    }

    private String filesStateKey() {
        if (this.session.isSelectiveDownload() && hasUniqueId()) {
            return filesDownloadedPrefix.concat(this.uniqueId);
        }
        return filesDownloadedPrefix.concat(this.scope);
    }

    /**
     * Builds only the zips key; callers pass an element id or scope as the suffix.
     */
    public static String prefixedKey(String key) {
        return zipsDownloadedPrefix.concat(key);
    }

    /**
     * Does one full sync pass on the sync thread and converts any failure into a DrmException; the
     * finally block saves completion flags and releases the semaphore on every path.
     */
    final void downloadAll() throws DrmException {
        String zipsKey = zipsStateKey();
        String filesKey = filesStateKey();
        // Flags left by an earlier interrupted run for the same key; null when none were saved.
        boolean[] zipsDownloaded = (boolean[]) this.prefs.get(zipsKey);
        boolean[] filesDownloaded = (boolean[]) this.prefs.get(filesKey);
        // Tracks whether the selective-download semaphore was taken, so finally releases it only
        // after a real acquire.
        boolean semaphoreHeld = false;
        try {
            this.progressListener.setMessage(zeroProgressLabel());
            this.progressListener.setProgress(0.0d);
            this.step = 1;
            this.progressListener.setStatus(ElementState.WORKING);
            this.progressListener.setStage(ProgressStage.CONNECTING);
            // Local changes are uploaded only for general syncs; executionTime is then stored
            // rounded down to ten seconds, e.g. 1234567 ms becomes 1230000.
            if (!hasUniqueId()) {
                AppLogger.logWarning(".. 1.Uploading data");
                this.status = SyncStatus.UPLOADING;
                uploadLocalChanges();
                this.prefs.put("executionTime", Long.valueOf((System.currentTimeMillis() / 10000) * 10000));
            }
            AppLogger.logWarning(".. 2.Getting zips list to download");
            this.status = SyncStatus.DOWNLOADERPLUS_CONNECTING;
            String url = ResourceUrls.buildDiffUrl(this.sinceDate, this.scope, forceSync, this.elementId, this.elementType,
                    this.mode);
            JSONObject json = Downloader.fetchJson(url, 90);
            String message = "ERROR";
            // A result of "ERROR" means access was refused: the tracker is blocked with the server
            // message, the session is cleared and saved, and errorAccess is thrown, which the
            // DrmException catch rethrows unchanged.
            if (json.has("result") && json.get("result").equals("ERROR")) {
                AppLogger.logDebug("ERROR User Bloqued");
                if (json.has("msg")) {
                    message = json.getString("msg");
                }
                this.progressListener.block(message);
                this.prefs.clearSession();
                this.prefs.save();
                this.status = SyncStatus.USER_BLOCKED;
                throw new DrmException(DrmException.errorAccess);
            }
            if (json.has("new_messages")) {
                this.prefs.put("new_messages", Integer.valueOf(json.getInt("new_messages")));
            }
            // Course entries are passed to the selective download manager for comparison with
            // local elements.
            if (json.has("elements")) {
                saveCourses(json);
            }
            // Sizes are summed before any download: the total counts every item, the pending size
            // skips flagged ones; zips of 100 and 300 with the first done give total 400 and
            // pending 300.
            long totalZipsSize = 0;
            long totalFilesSize = 0;
            long pendingZipsSize = 0;
            long pendingFilesSize = 0;
            JSONArray zipsArray = (JSONArray) json.get("zips");
            JSONArray filesArray = json.has("files") ? (JSONArray) json.get("files") : null;
            int zipCount = zipsArray.length();
            // With no saved flags, a fresh all-false array sized to the current zip count is used.
            if (zipsDownloaded == null) {
                zipsDownloaded = new boolean[zipCount];
            }
            for (int z = 0; z < zipCount; z++) {
                JSONObject zip = zipsArray.getJSONObject(z);
                long zipSize = 0;
                try {
                    zipSize = zip.getLong("size");
                } catch (Exception e) {
                    AppLogger.logDebug("size field incorrect");
                }
                totalZipsSize += zipSize;
                pendingZipsSize += zipsDownloaded[z] ? 0 : zipSize;
            }
            if (filesArray != null) {
                int fileCount = filesArray.length();
                if (filesDownloaded == null) {
                    filesDownloaded = new boolean[fileCount];
                }
                for (int z = 0; z < fileCount; z++) {
                    JSONObject file = filesArray.getJSONObject(z);
                    long fileSize = 0;
                    try {
                        fileSize = file.getLong("size");
                    } catch (Exception e) {
                        AppLogger.logDebug("size field incorrect");
                    }
                    totalFilesSize += fileSize;
                    pendingFilesSize += filesDownloaded[z] ? 0 : fileSize;
                }
            }
            long totalSize = totalZipsSize + totalFilesSize;
            long pendingSize = pendingZipsSize + pendingFilesSize;
            this.nothingToDownload = zipsArray.length() == 0 && (filesArray == null || filesArray.length() == 0);
            // Only the pending size must fit, since finished items are already on disk.
            if (!FileUtils.hasEnoughSpace(pendingSize)) {
                String noSpaceMessage = Translations.translate("error_free_space")
                        + FileUtils.formatSize(FileUtils.toSizeUnit(pendingSize));
                this.progressListener.fail(noSpaceMessage);
                this.progressListener.setError(ErrorType.NO_SPACE);
                this.status = SyncStatus.NO_SPACE;
                throw new DrmException(DrmException.errorGeneral, "NO ESPACE");
            }
            this.progressListener.setMessage(twoProgressLabel());
            this.progressListener.setProgress(1.0d);
            this.progressListener.setStage(ProgressStage.DOWNLOADING);
            // Taken only after the space check and held for every zip and file; released in
            // finally.
            SelectiveDownloadManager.acquireSemaphore();
            semaphoreHeld = true;
            if (zipsArray != null) {
                AppLogger.logWarning("PROCESSING zips");
                int nZips = zipsArray.length();
                if (nZips > 0) {
                    this.step = 2;
                    if (zipsDownloaded == null) {
                        zipsDownloaded = new boolean[nZips];
                    }
                    long sizeDownloadedAux = 0;
                    for (int z = 0; z < nZips; z++) {
                        JSONObject zip = zipsArray.getJSONObject(z);
                        String key = zip.getString("key");
                        if (key != null && key.isEmpty()) {
                            key = null;
                        }
                        String zipUrl = zip.getString("url");
                        long zipSize = 0;
                        String sha1 = null;
                        this.status = SyncStatus.DOWNLOADING_ZIP;
                        try {
                            zipSize = zip.getLong("size");
                            sha1 = zip.getString("hash");
                        } catch (Exception e) {
                            AppLogger.logError("Campo size/hash incorrecto.");
                        }
                        String prefixFile = null;
                        if (zip.has("prefix")) {
                            prefixFile = zip.getString("prefix");
                        }
                        // Finished items are not fetched again; progress moves to the end of the
                        // item, e.g. 100 done before plus this 100 of 400 gives 50.
                        if (zipsDownloaded[z]) {
                            double percent = 100L * (sizeDownloadedAux + zipSize) / totalSize;
                            this.progressListener.setProgress(percent);
                        } else {
                            AppLogger.logWarning(new StringBuilder("Descargando fichero ").append(z + 1).append("/")
                                    .append(nZips).toString());
                            if (Thread.interrupted()) {
                                throw new DrmException(DrmException.threadClosed);
                            }
                            // This item's share of the total is the scale handed to
                            // ScaledProgress, e.g. 300 of 400 gives 75.0.
                            double percent = 100.0 * zipSize / totalSize;
                            String zipFileName = FileUtils.toLocalFileName(zipUrl);
                            // The zip is saved under workPath with a local name derived from its
                            // URL.
                            installZip(this.workPath + zipFileName, zipUrl, key, sha1, prefixFile,
                                    new ScaledProgress(this.progressListener, percent));
                            File f = new File(this.workPath + zipFileName);
                            // The saved zip must still exist with exactly the listed size,
                            // otherwise the run fails with a general error.
                            if (!f.exists() || f.length() != zipSize) {
                                throw new DrmException(DrmException.errorGeneral);
                            }
                            // The flag is saved right after each item, so a later failure or
                            // interruption keeps the work already done.
                            zipsDownloaded[z] = true;
                            this.prefs.put(zipsKey, zipsDownloaded);
                            this.prefs.save();
                        }
                        // Grows for every item, fetched or skipped, so later skipped items report
                        // the correct cumulative share.
                        sizeDownloadedAux += zipSize;
                    }
                }
            }
            if (filesArray != null) {
                AppLogger.logWarning("PROCESSING files");
                int nFiles = filesArray.length();
                if (nFiles > 0) {
                    this.step = 2;
                    if (filesDownloaded.length == 0) {
                        filesDownloaded = new boolean[nFiles];
                    }
                    long sizeDownloadedAux = 0;
                    for (int z = 0; z < nFiles; z++) {
                        JSONObject file = filesArray.getJSONObject(z);
                        String filepath = file.getString("path");
                        ResourceUrls.transformCoursePlayerUrl(file.getString("path"));
                        String fileUrl = file.getString("url");
                        long fileSize = 0;
                        String sha1 = null;
                        try {
                            fileSize = file.getLong("size");
                            sha1 = file.getString("hash");
                        } catch (Exception e) {
                            AppLogger.logError("Campo size/hash incorrecto.");
                        }
                        if (file.has("prefix")) {
                            file.getString("prefix");
                        }
                        if (filesDownloaded[z]) {
                            double percent = 100L * (sizeDownloadedAux + fileSize) / totalSize;
                            this.progressListener.setProgress(percent);
                        } else {
                            AppLogger.logWarning(new StringBuilder("Descargando fichero file ").append(z + 1)
                                    .append("/").append(nFiles).toString());
                            if (Thread.interrupted()) {
                                throw new DrmException(DrmException.threadClosed);
                            }
                            double percent = 100.0 * fileSize / totalSize;
                            String localPath;
                            String urlDownload;
                            // User-upload paths are turned into a local path and a resolved
                            // download URL; other entries use the listed path and URL as given.
                            if (ResourceUrls.isUserUploadPath(filepath)) {
                                localPath = ResourceUrls.transformUrlToLocalPath(filepath);
                                urlDownload = ResourceUrls.resolveUserUploadUrl(filepath);
                                AppLogger.logInfo(new StringBuilder("\nFilepath: ").append(localPath).append("\n")
                                        .toString());
                                AppLogger.logInfo(new StringBuilder("Urlfile: ").append(urlDownload).append("\n")
                                        .toString());
                            } else {
                                urlDownload = fileUrl;
                                localPath = filepath;
                            }
                            downloadFile(localPath, urlDownload, sha1,
                                    new ScaledProgress(this.progressListener, percent));
                            // Like zips, a file missing or of a different size than listed fails
                            // the whole run.
                            File f = new File(localPath);
                            if (!f.exists() || f.length() != fileSize) {
                                throw new DrmException(DrmException.errorGeneral);
                            }
                            filesDownloaded[z] = true;
                            this.prefs.put(filesKey, filesDownloaded);
                            this.prefs.save();
                            // Element syncs record each downloaded file in FileStore under the
                            // uniqueId; a failure there is only logged.
                            if (hasUniqueId()) {
                                try {
                                    FileStore.getInstance().addFile(this.uniqueId, localPath);
                                } catch (Exception e) {
                                    AppLogger.logDebug(
                                            new StringBuilder("Adding to data base:").append(e.getMessage()).toString());
                                }
                            }
                        }
                        sizeDownloadedAux += fileSize;
                    }
                }
                FileStore.getInstance().close();
            }
            // Element syncs hand the new date to the tracker; general syncs always store
            // last_update_lms and store last_update only outside "lms" and "lms2".
            String newDateString = (String) json.get("last_update");
            if (hasUniqueId()) {
                this.progressListener.setLastUpdate(newDateString);
            } else {
                Date lastUpdate = FileUtils.parseDate(newDateString);
                this.prefs.put("last_update_lms", lastUpdate);
                if (!this.scope.equals("lms") && !this.scope.equals("lms2")) {
                    this.prefs.put("last_update", lastUpdate);
                }
                // Scope moves on after a general sync: "lms" or "lms2" becomes "courses",
                // "courses" becomes "all", any other value stays.
                if (!this.scope.equals("lms") && !this.scope.equals("lms2")) {
                    if (this.scope.equals("courses")) {
                        this.prefs.put("scope", "all");
                    }
                } else {
                    this.prefs.put("scope", "courses");
                }
            }
            // The home path is read before and after the new launcherPage is stored; a difference
            // sets launcherPageChanged.
            String prevLauncherPage = this.session.getHomePath();
            this.prefs.put("launcherPage",
                    json.has("launcherPage") ? json.getString("launcherPage") : null);
            if (!prevLauncherPage.equals(this.session.getHomePath())) {
                this.prefs.put("launcherPageChanged", Boolean.TRUE);
            }
            // Pro sessions delete the whole work directory, including downloaded zips, once the
            // sync succeeds.
            if (SessionManager.isPro()) {
                AppLogger.logWarning(".. Borrar directorio Temp");
                FileUtils.deleteRecursively(new File(this.workPath));
            }
            this.progressListener.setProgress(100.0);
        } catch (SocketTimeoutException e) {
            this.progressListener.fail(Translations.translate("error_unknown_downloading"));
            throw new DrmException(DrmException.errorTimeout,
                    Translations.translate("error_unknown_downloading"), e);
        } catch (DrmException e) {
            throw e;
        } catch (Exception e) {
            throw new DrmException(DrmException.errorGeneral, e);
        } finally {
            saveProgress(zipsDownloaded, zipsKey);
            saveProgress(filesDownloaded, filesKey);
            if (semaphoreHeld) {
                SelectiveDownloadManager.releaseSemaphore();
            }
        }
    }

    /**
     * An array with every flag true removes the key so the next sync starts fresh; an empty array
     * also counts as done; a partial array is stored; null stores nothing; settings are saved in
     * every case.
     */
    private void saveProgress(boolean[] completed, String key) throws DrmException {
        if (completed != null) {
            boolean allDone = true;
            for (boolean entry : completed) {
                if (!entry) {
                    allDone = false;
                    break;
                }
            }
            if (allDone) {
                this.prefs.remove(key);
            } else {
                this.prefs.put(key, completed);
            }
        }
        this.prefs.save();
    }

    /**
     * Picks the LMS wording when the scope in settings, not this.scope, is "lms" or "lms2".
     */
    private String zeroProgressLabel() {
        String key = isLmsScope() ? "downloader_progress_label_0_lms" : "downloader_progress_label_0";
        return Translations.translate(key);
    }

    private String twoProgressLabel() {
        String key = isLmsScope() ? "downloader_progress_label_2_lms" : "downloader_progress_label_2";
        return Translations.translate(key);
    }

    /**
     * Zips local data changed since the last execution time, sends it to the server, then asks for
     * messages since the last sync. Offline sessions or a zero execution time do nothing.
     */
    public final void uploadLocalChanges() throws DownloadException, IOException {
        if (SessionManager.isOffline()) {
            return;
        }
        long updateTime = this.prefs.getExecutionTime();
        if (updateTime == 0) {
            return;
        }
        String commonPath = ResourceUrls.prependLocalDataRoot("/localdata/");
        // Entry names are relative to the localdata root: for root "/d/localdata" (length 12) the
        // file "/d/localdata/a.dat" becomes substring(13), "a.dat".
        int commonLength = new File(commonPath).getAbsolutePath().length();
        ArrayList<String> entries = new ArrayList<>();
        File localdataDir = new File(ResourceUrls.prependLocalDataRoot("/localdata/"));
        if (localdataDir.exists()) {
            File[] fileList = localdataDir.listFiles();
            for (File f : fileList) {
                // Only top-level .dat files changed after the threshold are included.
                if (f.isFile() && f.getName().endsWith(".dat") && f.lastModified() > updateTime) {
                    entries.add(f.getAbsolutePath().substring(commonLength + 1));
                }
            }
        }
        localdataDir = new File(ResourceUrls.prependLocalDataRoot("/localdata/include/javascript"));
        if (localdataDir.exists()) {
            File[] fileList = localdataDir.listFiles();
            for (File f : fileList) {
                // SCORM API scripts are picked by name prefix "scormAPI" and suffix ".js".
                if (f.isFile() && f.getName().startsWith("scormAPI") && f.getName().endsWith(".js") && f.lastModified() > updateTime) {
                    entries.add(f.getAbsolutePath().substring(commonLength + 1));
                }
            }
        }
        // The user image is included when newer than the threshold; its name is cut with the same
        // localdata prefix length.
        File userImage = new File(ResourceUrls.getUserImagePath(this.prefs.getUserId()));
        if (userImage.exists() && userImage.lastModified() > updateTime) {
            entries.add(userImage.getAbsolutePath().substring(commonLength + 1));
        }
        // Goes one level into each subdirectory of r/w and adds every child, file or directory,
        // changed after the threshold.
        localdataDir = new File(ResourceUrls.prependLocalDataRoot("/localdata/r/w/"));
        if (localdataDir.exists()) {
            AppLogger.logWarning("check adding /r/w resources to upload");
            File[] fileList = localdataDir.listFiles();
            for (File f : fileList) {
                if (f.isDirectory()) {
                    File[] childList = f.listFiles();
                    for (File ff : childList) {
                        if (ff.lastModified() > updateTime) {
                            entries.add(ff.getAbsolutePath().substring(commonLength + 1));
                            AppLogger.logWarning("adding:" + ff.getAbsolutePath().substring(commonLength + 1));
                        }
                    }
                }
            }
        }
        if (!entries.isEmpty()) {
            File fileUpload = new File(ResourceUrls.toLocalFilePath("/upload.zip"));
            ZipUtils.zipFiles(fileUpload, entries, commonPath);
            HashMap httpParams = new HashMap<>();
            SFileUploadData sFileUploadData = new SFileUploadData("data", fileUpload.getAbsolutePath(), "upload.zip", "application/zip", "UTF-8", httpParams);
            AppLogger.logWarning("Subir uploadzip ");
            // The placeholder is replaced with the client time in seconds.
            String placeholderUrl = ResourceUrls.toServerUrl("/LMS/uploaderPlus.php?op=sendzip&clientTimeStamp={clientTimeStamp}");
            Downloader.upload(
                    ResourceUrls.replacePlaceholder(placeholderUrl, "clientTimeStamp", String.valueOf(System.currentTimeMillis() / 1000), true), 90,
                    sFileUploadData, true);
            // The zip is deleted only after upload returns; an exception from upload leaves it on
            // disk.
            fileUpload.delete();
        }
        // A stored last sync value other than "0" triggers a messages request whose outcome is not
        // used.
        if (!this.prefs.getLastSyncSeconds().equals("0")) {
            Downloader.sendSilently(ResourceUrls.buildLastMessagesUrl(this.prefs.getLastSyncSeconds()), 20, true);
        }
    }

    /**
     * Downloads uri to the local path urlfile with a hash check, trying at most twice, and wraps
     * every failure in a DrmException that keeps the original code.
     */
    private void downloadFile(String urlfile, String uri, String sha1, ProgressReporter progressCallback)
            throws DrmException {
        try {
            this.step = 1;
            boolean success = false;
            boolean tryConnection = true;
            int attempt = 1;
            // A null callback gets a fresh tracker, so the progress calls below always have a
            // target.
            ProgressReporter progress = progressCallback;
            if (progress == null) {
                progress = new ProgressTracker();
            }
            DrmException error = null;
            long startTime = System.currentTimeMillis();
            AppLogger.logInfo("Downloading ...");
            while (!success && tryConnection) {
                try {
                    if (Thread.interrupted()) {
                        throw new DrmException(DrmException.threadClosed);
                    }
                    // The download reports through a 50.0 scale of the caller's progress;
                    // installZip scales the unzip to 50.0 as well.
                    Downloader.downloadFileTo(uri, 30, urlfile, new ScaledProgress(progress, 50.0), sha1);
                    success = true;
                } catch (Exception e) {
                    if (e instanceof DrmException) {
                        error = (DrmException) e;
                    }
                    AppLogger.logDebug(new StringBuilder("Error Downloading : ").append(uri.toString()).toString());
                    // Only socket timeouts are retried
                    if (error != null && error.code != DrmException.errorConnectivity
                            || !(e instanceof SocketTimeoutException)) {
                        tryConnection = false;
                        continue;
                    }
                    // Attempt 1 failing with a timeout becomes attempt 2 after a two-second wait;
                    // a second failure ends the loop.
                    if (attempt >= 2) {
                        tryConnection = false;
                        continue;
                    }
                    attempt++;
                    AppLogger.logDebug("Waiting to rety...");
                    try {
                        Thread.sleep(2000L);
                    } catch (Exception interrupted) {
                        throw new DrmException(DrmException.threadClosed);
                    }
                }
            }
            // Elapsed seconds, including retries and waits, are added to a running counter that
            // runSync reports and then resets.
            long seconds = (System.currentTimeMillis() - startTime) / 1000;
            this.prefs.addDownloadsZipsTime((int) seconds);
            // On failure the last DrmException is rethrown if there was one; otherwise an offline
            // session gives errorConnectivity and any other case errorGeneral.
            if (!success) {
                if (error != null) {
                    throw error;
                }
                if (SessionManager.isOffline()) {
                    throw new DrmException(DrmException.errorConnectivity);
                }
                throw new DrmException(DrmException.errorGeneral,
                        new StringBuilder("Error downloading element ").append(uri).toString());
            }
            AppLogger.logInfo("<-Downloaded");
        } catch (DrmException e) {
            AppLogger.logDebug(new StringBuilder("Error 1 downloading element ").append(uri).append(": ")
                    .append(e.getCause()).toString());
            throw new DrmException(e.code,
                    new StringBuilder("Error 1 downloading Zip or File ").append(uri).toString(), e);
        } catch (Exception e) {
            AppLogger.logDebug(new StringBuilder("Error 2 downloading element ").append(uri).append(": ")
                    .append(e.getCause()).toString());
            throw new DrmException(DrmException.errorGeneral,
                    new StringBuilder("Error 2 downloading Zip or File ").append(uri).toString(), e);
        }
    }

    /**
     * Downloads the zip to filename, then unzips it with the given key, removing prefix from entry
     * paths; a null prefix becomes an empty string.
     */
    private void installZip(String filename, String uri, String key, String sha1, String prefix, ScaledProgress loader) throws DrmException {
        try {
            String prefixToRemove;
            if (Thread.interrupted()) {
                throw new DrmException(DrmException.threadClosed);
            }
            downloadFile(filename, uri, sha1, loader);
            this.step = 2;
            if (prefix == null) {
                prefixToRemove = "";
            } else {
                prefixToRemove = prefix;
            }
            // Checked again between download and unzip so an interrupt stops the work before
            // extraction starts.
            if (Thread.interrupted()) {
                throw new DrmException(DrmException.threadClosed);
            }
            AppLogger.logInfo("->Unzipping...");
            long start = System.currentTimeMillis();
            this.status = SyncStatus.UNZIPPING;
            // The unzip reports through a 50.0 scale of the same loader used for the download.
            ZipUtils.unzip(filename, key, prefixToRemove, new ScaledProgress(loader, 50.0));
            long end = System.currentTimeMillis();
            AppLogger.logInfo("<-...Unzipped");
            AppLogger.logInfo(new StringBuilder("Tiempo DEC local:").append(end - start).toString());
        } catch (DrmException e) {
            AppLogger.logDebug(
                    new StringBuilder("Error 1 al instalar zip ").append(uri).append(": ").append(e.getCause()).toString());
            throw new DrmException(e.code,
                    new StringBuilder("Error al instalar zip ").append(uri).toString(), e);
        } catch (Exception e) {
            AppLogger.logDebug(
                    new StringBuilder("Error 2 al instalar zip ").append(uri).append(": ").append(e.getCause()).toString());
            throw new DrmException(DrmException.errorGeneral,
                    new StringBuilder("Error al instalar zip ").append(uri).toString(), e);
        }
    }

    /**
     * True when the settings scope is "lms" or "lms2"; null settings give false.
     */
    private boolean isLmsScope() {
        if (this.prefs != null && (this.prefs.getScope().equals("lms") || this.prefs.getScope().equals("lms2"))) {
            return true;
        }
        return false;
    }

    /**
     * Stops the current sync, saves scope "lms2", then starts a forced sync, waits for its thread
     * to end, and requests another forced sync.
     */
    public final void shutdown() {
        this.paused = true;
        interruptDownload();
        this.prefs.put("scope", "lms2");
        try {
            this.prefs.save();
        } catch (DrmException e) {
            AppLogger.logException(e);
        }
        this.paused = false;
        // Scope comes from settings here, so this sync runs with "lms2".
        startSync(true);
        try {
            if (this.syncThread != null) {
                this.syncThread.join();
            }
        } catch (InterruptedException e) {
        }
        // runSync clears running before its thread ends, so after the join this request passes the
        // running check.
        startSync(true);
    }

    public final void pause() {
        AppLogger.logWarning("Pausing download from bupdater");
        // Because interruptDownload joins the thread, runSync's error handling runs while paused
        // is still true and can hold back the failure message.
        this.paused = true;
        interruptDownload();
        this.paused = false;
    }

    /**
     * Cancels open downloads before interrupting so blocked network calls return; join then waits
     * for runSync to finish, and an interrupt of the calling thread ends the wait silently.
     */
    public final void interruptDownload() {
        if (this.syncThread != null && this.syncThread.isAlive()) {
            Downloader.cancelAll();
            this.syncThread.interrupt();
            try {
                this.syncThread.join();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Element syncs use basePath/uniqueId/, selective general syncs use basePath plus the user
     * folder, others use basePath itself; chosen directories are created when missing.
     */
    private void prepareDirectories() {
        String dir = this.basePath;
        if (hasUniqueId()) {
            dir = resolvePath(this.uniqueId);
            ensureDirectory(dir);
        } else if (this.session.isSelectiveDownload()) {
            dir = dir.concat(this.userFolder).concat(File.separator);
            ensureDirectory(dir);
        }
        this.workPath = dir;
    }

    public final boolean hasUniqueId() {
        return this.uniqueId != null;
    }

    /**
     * Base path "/w/" and id "7" give "/w/7/".
     */
    public final String resolvePath(String id) {
        return this.basePath.concat(id).concat(File.separator);
    }

    private static void ensureDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * True only while a sync for exactly this element id is running; null never matches.
     */
    public final boolean isRunningFor(String id) {
        return this.running && id != null && id.equals(this.uniqueId);
    }

    /**
     * Builds a key for each course with its id, global update date and light-download flag; a
     * missing courses list sends an empty list, so the comparison still runs.
     */
    private static void saveCourses(JSONObject json) {
        JSONArray coursesArray;
        ArrayList<ElementKey> remoteElements = new ArrayList<>();
        if (json.getJSONObject("elements").has("courses")) {
            coursesArray = json.getJSONObject("elements").getJSONArray("courses");
        } else {
            coursesArray = new JSONArray();
        }
        ElementType kind = ElementType.course;
        int i = 0;
        while (i < coursesArray.length()) {
            JSONObject course = coursesArray.getJSONObject(i);
            int id = course.getInt("id");
            String globalDateUpdated = course.getString("global_date_updated");
            boolean supportsLightDownload = false;
            if (course.has("supportsLightDownload")) {
                supportsLightDownload = course.getBoolean("supportsLightDownload");
            }
            ElementKey element = new ElementKey(id, kind, globalDateUpdated, supportsLightDownload);
            remoteElements.add(element);
            i++;
        }
        SelectiveDownloadManager.getInstance().compareWithRemoteElements(remoteElements);
    }

    public final String getUniqueId() {
        return this.uniqueId;
    }

    // Work done by the sync thread: runs the download and reports the result to the server.
    static void runSync(ContentUpdater updater) {
        // Also set by startSyncWith before start; set here again so it holds for the whole run.
        updater.running = true;
        try {
            // Only general syncs record when the user last updated.
            if (!updater.hasUniqueId()) {
                updater.prefs.put("last_update_user", Long.valueOf(System.currentTimeMillis()));
            }
            updater.step = -1;
            AppLogger.logWarning("Starting update...");
            // Offline sessions skip the download but still mark the tracker done and report to the
            // server.
            if (!SessionManager.isOffline()) {
                updater.progressListener.setMessage("Sincronizando...");
                updater.downloadAll();
                updater.prefs.save();
            }
            AppLogger.logWarning("... Finish update");
            updater.progressListener.markDone();
            // A tracker already failed during the run keeps its failed state instead of showing
            // updated.
            if (!updater.progressListener.isFailed()) {
                updater.progressListener.setStatus(ElementState.UPDATED);
            }
            // The counter is read and reset before the report, so each report carries only this
            // run's download time.
            int zipsTime = updater.prefs.getDownloadsZipsTime();
            updater.prefs.setDownloadsZipsTime(0);
            // The server is told OK only when the diff had something to download; a failed call is
            // only logged.
            if (!updater.nothingToDownload) {
                AppLogger.logWarning("----> Sending downloaderOK");
                String detail = null;
                try {
                    Downloader.touch(ResourceUrls.buildDownloadOkUrl("OK",
                            FileUtils.toServerDate(updater.prefs.getLastUpdate()), updater.prefs.getScope(),
                            updater.step, zipsTime, updater.uniqueId, detail), 5);
                } catch (Exception e) {
                    AppLogger.logDebug("Impossible to call server to set status");
                }
            }
            try {
                updater.prefs.save();
            } catch (Exception e) {
                AppLogger.logExceptionWithMessage(e, "No se ha podido guardar la configuraci\u00c3\u00b3n del usuario");
            }
        } catch (DrmException e) {
            // Interruptions (threadClosed) are neither reported locally nor sent to the server as
            // errors.
            if (e.code != DrmException.threadClosed) {
                String trace = ErrorReporter.stackTraceOf(e);
                ErrorReporter.report(trace, updater.status.name());
                String detail = new StringBuilder().append(updater.status.name()).append("-")
                        .append(e.getMessage()).toString();
                try {
                    Downloader.touch(ResourceUrls.buildDownloadOkUrl("ERROR",
                            FileUtils.toServerDate(updater.prefs.getLastUpdate()), updater.prefs.getScope(),
                            updater.step, updater.prefs.getDownloadsZipsTime(), updater.uniqueId, detail), 5);
                } catch (Exception ignored) {
                }
            }
            // The generic failure message is shown only if nothing failed the tracker already, and
            // for element syncs only when not paused.
            if (!updater.progressListener.isFailed() && (!updater.hasUniqueId() || !updater.paused)) {
                AppLogger.logWarning("ERROR DOWNLOADING .....");
                updater.progressListener.fail(Translations.translate("error_unknown_downloading"));
                updater.progressListener.setError(ErrorType.UNKNOWN);
            }
            AppLogger.logExceptionWithMessage(e, "Problema en la sincronizaci\u00c3\u00b3n con el servidor...");
        } catch (Exception e) {
            String trace = ErrorReporter.stackTraceOf(e);
            ErrorReporter.report(trace, updater.status.name());
            String detail = new StringBuilder().append(updater.status).append("-").append(e.getMessage())
                    .toString();
            try {
                Downloader.touch(ResourceUrls.buildDownloadOkUrl("ERROR",
                        FileUtils.toServerDate(updater.prefs.getLastUpdate()), updater.prefs.getScope(),
                        updater.step, updater.prefs.getDownloadsZipsTime(), updater.uniqueId, detail), 5);
            } catch (Exception ignored) {
            }
            // Non-DrmException errors use failUnknown unless the tracker already failed.
            if (!updater.progressListener.isFailed()) {
                updater.progressListener.failUnknown();
            }
            AppLogger.logExceptionWithMessage(e, "Problema en la sincronizaci\u00c3\u00b3n con el servidor...");
        }
        // Reached after success or either catch, so running is always cleared before the tracker's
        // completion hook runs.
        updater.running = false;
        updater.progressListener.flushIfComplete();
    }
}
