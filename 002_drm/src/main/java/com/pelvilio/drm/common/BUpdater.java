/*
 * Keeps a local folder of course content in step with a remote server, running each pass on one
 * background daemon thread per shared instance. startSync checks a settings flag, records the
 * request (scope, element id, sync mode, since-date), picks the download folder and starts the
 * thread. performSync uploads recently changed local data, fetches a JSON diff listing zips and
 * files, checks free space, then downloads, unzips and verifies each pending item under a shared
 * permit. One boolean flag per item is kept in the settings store so an interrupted pass can
 * resume and skip finished items. runSync wraps performSync, reports OK or ERROR to the server,
 * and updates the progress tracker; pause, stopSync and interruptDownload cancel downloads and
 * wait for the thread to end.
 */
package com.pelvilio.drm.common;

import com.pelvilio.drm.handler.SFileUploadData;
import com.pelvilio.drm.http.Downloader;
import com.pelvilio.drm.progress.ProgressReporter;
import com.pelvilio.drm.progress.ProgressTracker;
import com.pelvilio.drm.progress.ScaledProgress;
import com.pelvilio.drm.util.LanguageManager;
import com.pelvilio.drm.util.AppStatus;
import com.pelvilio.drm.util.FileUtils;
import com.pelvilio.drm.util.Logger;
import com.pelvilio.drm.util.SyncUrlHelper;
import com.pelvilio.drm.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This es responsible of download and update the pelvilio structure in
 * the students folder, contacting with the blink learning download servers,
 */
public final class BUpdater {

  /**
   * Shared instance returned by getInstance; it is replaced whenever the session object it was
   * built with is no longer the current one.
   */
  private static BUpdater instance;
  /**
   * Session captured at construction; getInstance compares it by identity with the current session
   * to decide whether to rebuild.
   */
  private SessionManager session;
  /**
   * Inidicator of if the thread syncro thread is running or not.
   */
  volatile boolean running = false;
  /**
   * Thread of the latest pass; interruptDownload and stopSync interrupt and join it, and it is
   * kept after the pass ends.
   */
  private Thread syncThread = null;
  /**
   * Stage reached so far, sent to the server in the OK or ERROR status report; runSync resets it
   * to -1 before each pass and downloadElement sets it back to 1 on every download.
   */
  int currentStep = -1; // 1 Downloading 2 Unzipping
  /**
   * Static, so the forced flag from the latest startSync call is shared by every instance and read
   * when the diff URL is built.
   */
  private static boolean forced = false;
  AppStatus userStore;
  /**
   * Combined with a scope or element id to form the settings key, e.g. scope "courses" gives
   * "zipsDownloadedcourses".
   */
  private static String zipsPrefix = "zipsDownloaded"; //Prefix of the userStore keys that keep the download progress
  private static String filesPrefix = "filesDownloaded"; //Prefix of the userStore keys that keep the file download progress
  /**
   * Non-null only for a pass started for one element; hasUniqueId turns on per-element folders,
   * progress keys and file registration, and skips the upload step.
   */
  private String idUnique = null;
  private int elementId = -1;
  private ElementType elementType = null;
  private int syncMode = ModeConstants.VALUE_ONE;
  private String sinceDate = null;
  /**
   * tempPath is the session work directory plus a separator; downloadDir is where zips are saved
   * for the current pass and is reassigned by startSync.
   */
  private String tempPath, downloadDir;
  private String subfolder = "generic";
  private String scope;
  ProgressTracker progressListener;
  /**
   * Raised only while pause or stopSync wait on interruptDownload, so a per-element pass that
   * fails during that wait is not shown as failed.
   */
  boolean pausing = false;

  /**
   * Reads the settings store and tracker from the current session; if the work directory cannot be
   * found the error is only logged and both paths stay null.
   */
  private BUpdater() {
    session = SessionManager.getInstance();
    userStore = session.getSettings();

    try {
      tempPath = SessionManager.getWorkDir() + File.separator;
      downloadDir = tempPath;
    } catch (DownloadException ex) {
      Logger.logError("Getting temporal path in BUpdater" + ex.getMessage());
    }
    progressListener = session.status;
  }

  /**
   * Rebuilds the singleton when SessionManager.getInstance returns a different object than the one
   * this instance captured, so state never carries over between sessions.
   */
  static public BUpdater getInstance() {
    if (instance == null || instance.session != SessionManager.getInstance()) {
      instance = new BUpdater();
    }
    return instance;
  }

  /**
   * Runs a full sync using the scope stored in the settings.
   */
  public void sync(boolean forcedSync) {
    this.syncWithScope(forcedSync, session.getSettings().getScope());
  }

  /**
   * Uses sync mode two when the session has selective download on and mode one otherwise, with no
   * element id or since-date, so startSync derives the date from the stored last update.
   */
  public void syncWithScope(boolean forcedSync, String scope) {
    int mode = ModeConstants.VALUE_ONE;
    if (session.isSelectiveDownload()) {
      mode = ModeConstants.VALUE_TWO;
    }
    startSync(forcedSync, scope, progressListener, null, -1, null, mode, null);
  }

  public synchronized void startSync(boolean forcedSync, String scope, ProgressTracker prgListener,
                        String idUnique, int elementId, ElementType elementType, int syncMode, String sinceDate) {

    // Start the thread ONLY IF IS NOT RUNNING PREVIOUSLY
    // and only when the lowest bit of valid_modes is set
    Object validModes;
    // Synchronized with the running check so two callers cannot both start a thread; e.g.
    // valid_modes 3 (3 & 1 = 1) starts a pass while 2 (2 & 1 = 0) or a missing value only logs.
    if (!running && (validModes = userStore.get("valid_modes")) != null && (((Integer) validModes).intValue() & 1) == 1) {
      Logger.logDebug("Sincronizando con el servidor...");

      BUpdater.forced = forcedSync;
      this.scope = scope;
      progressListener = prgListener;
      this.idUnique = idUnique;
      this.elementId = elementId;
      this.elementType = elementType;
      this.syncMode = syncMode;
      this.sinceDate = sinceDate;

      // The "lms2" scope tracks its own last-update date, so it resumes from getLastUpdateLms
      // while every other scope uses getLastUpdate.
      if (this.sinceDate == null) {
        this.sinceDate = "lms2".equals(scope) ? FileUtils.toServerDate(userStore.getLastUpdateLms())
                                            : FileUtils.toServerDate(userStore.getLastUpdate());
      }
      // Reset before setting the element id and scope so earlier passes leave no state in the
      // tracker.
      progressListener.reset();

      if (idUnique != null) {
        progressListener.setElementId(idUnique);
      }
      progressListener.setScope(scope);

      // check if exist the temporal directory
      String path = tempPath;
      // Folder choice: with an element id it is tempPath/<id>/, with selective download it is
      // tempPath/generic/, otherwise tempPath itself; the first two are created if absent.
      if (this.hasUniqueId()) {
        BUpdater.ensureDirectory(path = this.resolvePath(this.idUnique));
      } else if (session.isSelectiveDownload()) {
        BUpdater.ensureDirectory(path = tempPath.concat(subfolder).concat(File.separator));
      }
      downloadDir = path;

      //Crear un thread para la descarga
      syncThread = new Thread(new FolderCleanupTask(this), "SynchThread");
      // Daemon so a running sync does not keep the JVM alive on exit.
      syncThread.setDaemon(true);
      // Set before start so a second startSync call arriving before the thread runs is refused.
      running = true;
      syncThread.start();
    } else {
      Logger.logDebug("  BUpdater already running idUnique:" + this.idUnique);
    }
  }

  public boolean isRunning() {
    return running;
  }

  /**
   * Builds the settings key holding per-zip done flags for a scope or element id.
   */
  static public String zipKey(String scope) {
    return BUpdater.zipsPrefix.concat(scope);
  }

  void performSync() throws DownloadException {
    // Per-element keys are used only when selective download is on and an element id is set;
    // otherwise progress is kept per scope, so a later pass of the same scope resumes it.
    String key = session.isSelectiveDownload() && this.hasUniqueId() ? BUpdater.zipKey(this.idUnique) : BUpdater.zipKey(this.scope);
    String fileKey = session.isSelectiveDownload() && this.hasUniqueId() ? BUpdater.filesPrefix.concat(this.idUnique) : BUpdater.filesPrefix.concat(this.scope);
    // Flags saved by an earlier interrupted pass; null when none were stored or saveProgress
    // removed them after a complete pass.
    boolean[] zipsDownloaded = (boolean[]) userStore.get(key);
    boolean[] filesDownloaded = (boolean[]) userStore.get(fileKey);
    // Tracks whether the permit was acquired, so the finally block releases it only in that case.
    boolean permitHeld = false;
    try {
      String msjLabel = this.isLmsScope() ? "downloader_progress_label_0_lms"
                                          : "downloader_progress_label_0";
      progressListener.setMessage(LanguageManager.getString(msjLabel));
      progressListener.setProgress(0);
      currentStep = 1;
      progressListener.setStatus(ElementState.WORKING);
      progressListener.setStage(ProgressStage.CONNECTING);

      // Local changes are uploaded only on full syncs; then the execution time is stored truncated
      // to a multiple of ten seconds, e.g. 1234567 ms becomes 1230000.
      if (!this.hasUniqueId()) {
        Logger.logDebug(".. 1.Uploading data");
        uploadLocalChanges();
        userStore.put("executionTime", System.currentTimeMillis() / 10000 * 10000);
      }

      //Obtener lista de zips  a descargar
      Logger.logDebug(".. 2.Getting zips list to download");
      String url = SyncUrlHelper.buildDiffUrl(sinceDate, scope, forced, elementId, elementType, syncMode);
      JSONObject json = Downloader.fetchJson(url, 90);

      // An ERROR result blocks the tracker with the server message (or "ERROR"), clears the stored
      // session id and saves before failing with ACCESS_ERROR.
      if (json.has("result") && json.get("result").equals("ERROR")) {
        Logger.logError("ERROR User Bloqued");
        String result = "ERROR";
        if (json.has("msg")) {
          result = json.getString("msg");
        }
        progressListener.block(result);


        userStore.clearIdSessionDirect();
        userStore.save();
        throw new DownloadException(DownloadException.ACCESS_ERROR);
      }

      if (json.has("new_messages")) {
        userStore.put("new_messages", json.getInt("new_messages"));
      }

      // Each course in the diff becomes an ElementKey of type course with its global update date;
      // supportsLightDownload defaults to false when absent, and the list goes to
      // SelectiveDownloadManager.
      if (json.has("elements")) {
        List<ElementKey> list = new ArrayList<ElementKey>();
        JSONObject JSONElements = json.getJSONObject("elements");
        JSONArray JSONCourses = (JSONElements.has("courses")) ? json.getJSONObject("elements").getJSONArray("courses") : new JSONArray();
        ElementType courseType = ElementType.course;

        for (int i = 0; i < JSONCourses.length(); i++) {
          JSONObject element = JSONCourses.getJSONObject(i);
          int id = element.getInt("id");
          String lastUpdate = element.getString("global_date_updated");
          boolean supportsLightDownload = element.has("supportsLightDownload") ? JSONCourses.getJSONObject(i).getBoolean("supportsLightDownload") : false;
          list.add(new ElementKey(id, courseType, lastUpdate, supportsLightDownload));
        }
        SelectiveDownloadManager.getInstance().checkUpdates(list);
      }

      long totalSize = 0;
      long pendingDownload = 0;
      long filesTotalSize = 0;
      long filesPendingDownload = 0;

      // The zips array is required; files is optional and left null when absent, which skips every
      // file step below.
      JSONArray zips = (JSONArray) json.get("zips");
      JSONArray files = json.has("files") ? (JSONArray) json.get("files") : null;

      //zipsDownloaded[i] = true: means zip download and unzip OK
      int zipCount = zips.length();
      // A fresh all-false array is made when nothing was stored, so every zip counts as pending.
      if (zipsDownloaded == null) {
        zipsDownloaded = new boolean[zipCount];
      }

      // First pass over the zips only totals sizes; a zip with a bad size adds 0. Example: sizes
      // 300 and 700 with the first flagged done give total 1000 and pending 700.
      for (int index = 0; index < zipCount; index++) {
        JSONObject zip = zips.getJSONObject(index);
        long size = 0;
        try {
          size = zip.getLong("size");
        } catch (Exception ex) {
          Logger.logError("size field incorrect");
        }
        totalSize += size;
        //zipsDownloaded[i] = true: means zip download and unzip OK
        if (!zipsDownloaded[index]) {
          pendingDownload += size;
        }
      }

      // Same totals for files, added afterwards so percentages below are fractions of zips plus
      // files together.
      if (files != null) {
        int filesCount = files.length();
        if (filesDownloaded == null) {
          filesDownloaded = new boolean[filesCount];
        }

        for (int index = 0; index < filesCount; index++) {
          JSONObject file = files.getJSONObject(index);
          long size = 0;
          try {
            size = file.getLong("size");
          } catch (Exception ex) {
            Logger.logError("size field incorrect");
          }
          filesTotalSize += size;
          if (!filesDownloaded[index]) {
            filesPendingDownload += size;
          }
        }
      }
      totalSize += filesTotalSize;
      pendingDownload += filesPendingDownload;

      // The space check uses only the bytes still pending, not the full total.
      if (!FileUtils.hasEnoughSpace(pendingDownload)) {
        progressListener.fail(LanguageManager.getString("error_free_space")
                              + FileUtils.formatSize(FileUtils.toSizeUnit(pendingDownload)));
        progressListener.setError(ErrorType.NO_SPACE);
        throw new DownloadException(DownloadException.GENERAL_ERROR, "NO ESPACE");
      }

      msjLabel = this.isLmsScope() ? "downloader_progress_label_2_lms"
                                   : "downloader_progress_label_2";
      progressListener.setMessage(LanguageManager.getString(msjLabel));
      progressListener.setProgress(1);
      progressListener.setStage(ProgressStage.DOWNLOADING);
      //GET LOCK
      SelectiveDownloadManager.acquirePermit();
      permitHeld = true;
      //Descargar Zips
      if (zips != null) {
        Logger.logDebug("PROCESSING zips");
        if (zipCount > 0) {
          currentStep = 2;
          if (zipsDownloaded == null) {
            zipsDownloaded = new boolean[zipCount];
          }

          long takenBytes = 0;
          // Second pass over the zips downloads, unzips and verifies each; takenBytes accumulates
          // every zip's size, done or not, so skipped ones still advance the bar.
          for (int i = 0; i < zipCount; i++) {
            JSONObject zip = zips.getJSONObject(i);
            String unzipKey = zip.getString("key");
            // An empty key string is passed to unzip as null.
            if (unzipKey != null && unzipKey.isEmpty()) {
              unzipKey = null;
            }

            String urlzip = zip.getString("url");
            long size = 0;
            String md5value = null;
            try {
              size = zip.getLong("size");
              md5value = zip.getString("hash");
            } catch (Exception ex) {
              Logger.logInfo("Campo size/hash incorrecto.");
            }

            String prefix = null;
            if (zip.has("prefix")) {
              prefix = zip.getString("prefix");
            }

            // A zip already flagged done only moves the bar to its end, e.g. taken 300, size 200,
            // total 1000 gives 100 * 500 / 1000 = 50.
            if (zipsDownloaded[i]) {
              //IF item was previously downloaded just show that fileProgress
              progressListener.setProgress(100 * (takenBytes + size) / totalSize);
            } else {
              Logger.logDebug("Descargando fichero " + (i + 1) + "/" + zipCount);
              // Thread.interrupted both tests and clears the flag, so each check point between
              // steps turns an interrupt into THREAD_CLOSED only once.
              if (Thread.interrupted()) {
                throw new DownloadException(DownloadException.THREAD_CLOSED);
              }
              //Descargar el Zip
              double range = 100.0 * size / totalSize;
              String zipLocalFile = FileUtils.toLocalFileName(urlzip);

              // The local name comes from the URL and is placed in the download folder picked by
              // startSync.
              String fileZipDest = downloadDir + zipLocalFile;
              //Normal Progress Tracker
              ScaledProgress progressTracker = new ScaledProgress(progressListener, range);

              try {
                if (Thread.interrupted()) {
                  throw new DownloadException(DownloadException.THREAD_CLOSED);
                }
                downloadElement(fileZipDest, urlzip, md5value, progressTracker);

                String prefixToRemove = prefix;

                currentStep = 2;

                if (prefixToRemove == null) {
                  prefixToRemove = "";
                }
                //Descomprimir Zip
                if (Thread.interrupted()) {
                  throw new DownloadException(DownloadException.THREAD_CLOSED);
                }
                Logger.logTrace("->Unzipping...");
                long ini = System.currentTimeMillis();
                // The unzip reports through a second ScaledProgress with 50 nested inside this
                // zip's tracker; a null prefix was turned into "" so unzip always receives a
                // string.
                ZipUtils.unzip(fileZipDest, unzipKey, prefixToRemove, new ScaledProgress(progressTracker, 50));
                long fin = System.currentTimeMillis();
                Logger.logTrace("<-...Unzipped");
                Logger.logTrace("Tiempo DEC local:" + (fin - ini));

              } catch (DownloadException ex) {
                Logger.logError("Error 1 al instalar zip " + urlzip + ": " + ex.getCause());
                throw new DownloadException(ex.code,
                                            "Error al instalar zip " + urlzip, ex);
              } catch (Exception ex) {
                Logger.logError("Error 2 al instalar zip " + urlzip + ": " + ex.getCause());
                throw new DownloadException(DownloadException.GENERAL_ERROR,
                                            "Error al instalar zip " + urlzip, ex);
              }

              // The zip is marked done only if the saved archive still exists with exactly the
              // size the server listed; the flags are saved at once so an interrupt after this
              // point does not download it again.
              if (new File(downloadDir + zipLocalFile).exists() && new File(downloadDir + zipLocalFile).length() == size) {
                zipsDownloaded[i] = true;
                userStore.put(key, zipsDownloaded);
                userStore.save();
              } else {
                throw new DownloadException(DownloadException.GENERAL_ERROR);
              }
            }
            takenBytes += size;
          } //end for
        } //end -  if (zipCount > 0)
      }  //end - Descargar zips

      // Files follow the same pattern as zips but are saved straight to their resolved offline
      // path and are not unzipped.
      if (files != null) {
        Logger.logDebug("PROCESSING files");
        int filesCount = files.length();

        if (filesCount > 0) {
          currentStep = 2;
          if (filesDownloaded.length == 0) {
            filesDownloaded = new boolean[filesCount];
          }
          long takenBytes = 0;
          for (int i = 0; i < filesCount; i++) {
            JSONObject file = files.getJSONObject(i);
            String path = file.getString("path");
            SyncUrlHelper.buildCourseUrl(file.getString("path"));
            String urlfile = file.getString("url");
            long size = 0;
            String md5value = null;

            try {
              size = file.getLong("size");
              md5value = file.getString("hash");
            } catch (Exception ex) {
              Logger.logInfo("Campo size/hash incorrecto.");
            }

            String prefix = null;
            if (file.has("prefix")) {
              prefix = file.getString("prefix");
            }
            // A file already flagged done only moves the bar, computed against the same combined
            // total as the zips.
            if (filesDownloaded[i]) {
              //IF item was previously downloaded just show that fileProgress
              progressListener.setProgress(100 * (takenBytes + size) / totalSize);
            } else {
              Logger.logDebug("Descargando fichero file " + (i + 1) + "/" + filesCount);
              if (Thread.interrupted()) {
                throw new DownloadException(DownloadException.THREAD_CLOSED);
              }
              double range = 100.0 * size / totalSize;
              String urlToDownload;
              String filePath;
              // User uploads and course items both resolve to the same offline path; they differ
              // only in the URL, which for uploads is built from the path and for course items is
              // taken from the diff.
              if (SyncUrlHelper.isUserUpload(path)) {
                filePath = SyncUrlHelper.resolveOfflinePath(path);
                urlToDownload = SyncUrlHelper.buildUploadUrl(path);
                Logger.logTrace("\nFilepath: " + filePath + "\n");
                Logger.logTrace("Urlfile: " + urlToDownload + "\n");
              } else {
                //it is a normal item course
                filePath = SyncUrlHelper.resolveOfflinePath(path);
                urlToDownload = urlfile;
              }

              //Descargar el File
              downloadElement(filePath, urlToDownload, md5value, new ScaledProgress(progressListener, range));

              // Marked done only when the saved file exists with the listed size; otherwise the
              // pass fails with GENERAL_ERROR.
              if (new File(filePath).exists() && new File(filePath).length() == size) {

                filesDownloaded[i] = true;
                userStore.put(fileKey, filesDownloaded);
                userStore.save();

                // Per-element passes also record each file in the FileStore under the element id;
                // a failure there is only logged and does not stop the pass.
                if (this.hasUniqueId()) {
                  try {
                    FileStore.getInstance().addFile(idUnique, filePath);
                  } catch (Exception ex) {
                    Logger.logError("Adding to data base:" + ex.getMessage());
                  }
                }
              } else {
                throw new DownloadException(DownloadException.GENERAL_ERROR);
              }
            }
            takenBytes += size;
          } //files
        } //end -  if (filesCount > 0)

        FileStore.getInstance().close();
      }  //end - Descargar files

      // A per-element pass only passes the server date to the tracker; a full pass stores it as
      // the new last-update date(s) and advances the scope.
      String lastUpdate = (String) json.get("last_update");

      if (this.hasUniqueId()) {
        progressListener.setLastUpdate(lastUpdate);
      } else {
        // The date is always stored as last_update_lms, and as last_update only outside the lms
        // scopes; scope then moves lms or lms2 to courses, and courses to all, so the next sync
        // widens its coverage.
        Date lastUpdateDate = FileUtils.parseDate(lastUpdate);
        userStore.put("last_update_lms", lastUpdateDate);
        if (!scope.equals("lms") && !scope.equals("lms2")) {
          userStore.put("last_update", lastUpdateDate);
        }
        if (scope.equals("lms") || scope.equals("lms2")) {
          userStore.put("scope", "courses");

        } else if (scope.equals("courses")) {
          userStore.put("scope", "all");

        }
      }

      // update the landing page
      String lastLaunchPage = session.getHomePath();
      // The launcher page is stored as given, including null when the diff has none, and the home
      // path is read before and after to set launcherPageChanged.
      String newLaunchPage = (json.has("launcherPage") ? json.getString("launcherPage") : null);
      userStore.put("launcherPage", newLaunchPage);
      if (!lastLaunchPage.equals(session.getHomePath())) {
        userStore.put("launcherPageChanged", true);

      }

      // In pro mode the download folder is deleted after a successful pass.
      if (SessionManager.isPro()) {
        Logger.logDebug(".. Borrar directorio Temp");
        FileUtils.deleteRecursively(new File(downloadDir));
      }

      // Reached only when every zip and file is done, so the bar ends at 100.
      progressListener.setProgress(100);
    } catch (SocketTimeoutException ex) {
      progressListener.fail(LanguageManager.getString("error_unknown_downloading"));
      throw new DownloadException(DownloadException.TIMEOUT_ERROR,
                                  LanguageManager.getString("error_unknown_downloading"), ex);
    } catch (DownloadException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new DownloadException(DownloadException.GENERAL_ERROR, ex);
    } finally {
      // Runs on success and failure alike, so flags finished before an error stay stored for the
      // next pass.
      saveProgress(zipsDownloaded, key);
      saveProgress(filesDownloaded, fileKey);
      if (permitHeld) {
        SelectiveDownloadManager.releasePermit();
      }
    }
  }

  /**
   * Removes the key when every flag is true so the next pass starts clean, e.g. [true, true] is
   * removed while [true, false] is stored; a null array stores nothing, but the store is saved
   * regardless.
   */
  private void saveProgress(boolean[] flags, String key) throws DownloadException {
    // delete the progress if all the elements were downloaded
    if (flags != null) {
      boolean save = true;
      for (int i = 0; i < flags.length; i++) {
        if (!flags[i]) {
          save = false;
          break;
        }
      }
      if (save) {
        userStore.remove(key);
      } else {
        userStore.put(key, flags);
      }
    }
    userStore.save();
  }

  /**
   * Collects local files changed after the stored execution time, zips them, uploads the zip, then
   * reports the last message sync; returns at once when offline or when no execution time was
   * stored (value 0).
   */
  public void uploadLocalChanges() throws DownloadException, IOException {

    if (SessionManager.isOffline()) return;

    long executionTime = userStore.getExecutionTime();
    if (executionTime == 0) {
      return;
    }

    String localDataDir = SyncUrlHelper.prependBaseDir("/localdata/");
    String absLocalDataPath = new File(localDataDir).getAbsolutePath();
    // Length of the absolute localdata path; substring(basePathSize + 1) then gives names relative
    // to it, e.g. "/base/localdata/a.dat" becomes "a.dat".
    int basePathSize = absLocalDataPath.length();

    List<String> filenames = new ArrayList<String>();
    File dir = new File(SyncUrlHelper.prependBaseDir("/localdata/"));
    if (dir.exists()) {

      // Only top-level .dat files are taken here; subfolders are handled by the later scans.
      File[] files = dir.listFiles();
      for (File f : files) {

        if (f.isFile() && f.getName().endsWith(".dat")) {
          if (f.lastModified() > executionTime) {
            filenames.add(f.getAbsolutePath().substring(basePathSize + 1));         //+1 to remove the /
          }
        }
      }
    }
    //Scorm datamodel.js files
    dir = new File(SyncUrlHelper.prependBaseDir("/localdata/include/javascript"));
    if (dir.exists()) {
      File[] files = dir.listFiles();
      for (File f : files) {
        if (f.isFile() && f.getName().startsWith("scormAPI") && f.getName().endsWith(".js")) {
          if (f.lastModified() > executionTime) {
            filenames.add(f.getAbsolutePath().substring(basePathSize + 1));         //+1 to remove the /
          }
        }
      }
    }

    //User image file
    int userId = userStore.getUserId();
    // The user id fills the placeholder, giving an image path such as images_gen/u42.png for user
    // 42.
    String userImagePath = SyncUrlHelper.prependBaseDir("/localdata//images_gen/u{userid}.png");
    userImagePath = SyncUrlHelper.fillPlaceholder(userImagePath, "userid", String.valueOf(userId), true);
    File userImageFile = new File(userImagePath);

    if (userImageFile.exists()) {
      if (userImageFile.lastModified() > executionTime) {
        filenames.add(userImageFile.getAbsolutePath().substring(basePathSize + 1));         //+1 to remove the /
      }
    }

    //files inside the /r/w/ subfolders
    dir = new File(SyncUrlHelper.prependBaseDir("/localdata/r/w/"));
    if (dir.exists()) {
      Logger.logDebug("check adding /r/w resources to upload");
      File[] directories = dir.listFiles();
      for (File folder : directories) {
        if (folder.isDirectory()) {
          File[] files = folder.listFiles();
          for (File f : files) {
            if (f.lastModified() > executionTime) {
              filenames.add(f.getAbsolutePath().substring(basePathSize + 1));         //+1 to remove the /
              Logger.logDebug("adding:" + f.getAbsolutePath().substring(basePathSize + 1));
            }
          }
        }
      }
    }

    if (!filenames.isEmpty()) {
      // The zip is built from the relative names against localdata, uploaded with a timestamp in
      // seconds, and deleted afterwards.
      File uploadZip = new File(SyncUrlHelper.toAbsolutePath("/upload.zip"));
      ZipUtils.zipFiles(uploadZip, filenames, localDataDir);

      HashMap<String, String> args = new HashMap<String, String>();
      SFileUploadData toUpload = new SFileUploadData("data", uploadZip.getAbsolutePath(), "upload.zip", "application/zip", "UTF-8", args);

      Logger.logDebug("Subir uploadzip ");
      String uploadurl = SyncUrlHelper.toServerUrl("/LMS/uploaderPlus.php?op=sendzip&clientTimeStamp={clientTimeStamp}");
      uploadurl = SyncUrlHelper.fillPlaceholder(uploadurl, "clientTimeStamp", String.valueOf(System.currentTimeMillis() / 1000), true);
      Downloader.upload(uploadurl, 90, toUpload, true);

      uploadZip.delete();
    }

    // The last-message update is sent only when a last sync value other than "0" is stored, and
    // its result is not checked.
    if (!userStore.getLastSyncro().equals("0")) {
      String lastSync = userStore.getLastSyncro();
      String url = SyncUrlHelper.toServerUrl("/LMS/uploaderPlus.php?op=lastmessagesupdate&lastsyncro={lastsyncro}");
      url = SyncUrlHelper.fillPlaceholder(url, "lastsyncro", lastSync, true);
      Downloader.sendSilently(url, 20, true);
    }
  }

  /**
   * Downloads one URL to a file with hash check, trying at most twice (retry 1, maxRetry 2), with
   * a two-second wait before the second try, and only when the failure was a
   * SocketTimeoutException.
   */
  private void downloadElement(String filename, String url, String md5value, ProgressReporter progressListener) throws DownloadException {

    try {
      boolean finished = false;
      boolean doRetry = true;
      int retry = 1, maxRetry = 2;
      currentStep = 1;
      DownloadException exception = null;
      // A null tracker is replaced so the ScaledProgress below always wraps an object.
      if (progressListener == null) {
        progressListener = new ProgressTracker();
      }
      long ini = System.currentTimeMillis();
      Logger.logTrace("Downloading ...");
      while (!finished && doRetry) {
        try {
          if (Thread.interrupted()) {
            throw new DownloadException(DownloadException.THREAD_CLOSED);
          }
          Downloader.downloadFileTo(url, 30, filename, new ScaledProgress(progressListener, 50), md5value);
          finished = true;
        } catch (Exception ex) {
          // Once any attempt fails with a DownloadException it is kept and rethrown, and its code
          // decides whether a timeout is retried.
          if (ex instanceof DownloadException) {
            exception = (DownloadException) ex;
          }
          Logger.logError("Error Downloading : " + url.toString());
          if ((exception == null || exception.code == DownloadException.CONNECTIVITY_ERROR) && ex instanceof SocketTimeoutException) {
            if (retry < maxRetry) {
              retry++;
              try {
                Logger.logError("Waiting to rety...");
                Thread.sleep(2000);
              } catch (Exception interrupted) {
                throw new DownloadException(DownloadException.THREAD_CLOSED);
              }
            } else {
              doRetry = false;
            }
          } else {
            doRetry = false;
          }
        }
      }
      long fin = System.currentTimeMillis();
      // Whole seconds spent, success or not, are added to the running total that runSync sends in
      // the status report and then resets.
      int downloadTime = (int) ((fin - ini) / 1000);
      userStore.setDownloadsZipsTime(userStore.getDownloadsZipsTime() + downloadTime);

      // On final failure the kept DownloadException wins; otherwise CONNECTIVITY_ERROR if the
      // session is offline, else GENERAL_ERROR.
      if (!finished) {
        if (exception != null) {
          throw exception;
        } else if (SessionManager.isOffline()) {
          throw new DownloadException(DownloadException.CONNECTIVITY_ERROR);
        } else {
          throw new DownloadException(DownloadException.GENERAL_ERROR, "Error downloading element " + url);
        }
      } else {
        Logger.logTrace("<-Downloaded");
      }
    } catch (DownloadException ex) {
      Logger.logError("Error 1 downloading element " + url + ": " + ex.getCause());
      throw new DownloadException(ex.code,
                                  "Error 1 downloading Zip or File " + url, ex);
    } catch (Exception ex) {
      Logger.logError("Error 2 downloading element " + url + ": " + ex.getCause());
      throw new DownloadException(DownloadException.GENERAL_ERROR,
                                  "Error 2 downloading Zip or File " + url, ex);
    }
  }

  /**
   * Reads the scope stored in the settings, not the scope of the current pass, to choose the lms
   * progress labels.
   */
  private boolean isLmsScope() {
    if (userStore != null && (userStore.getScope().equals("lms") || userStore.getScope().equals("lms2"))) {
      return true;
    }
    return false;
  }

  /**
   * Cancels the current pass, stores scope lms2, and starts a forced sync that therefore runs with
   * lms2; after waiting for that thread it syncs again, and if the first full pass succeeded the
   * stored scope has moved to courses.
   */
  public void stopSync() {
    pausing = true; //take care of life cycle
    interruptDownload();
    userStore.put("scope", "lms2"); //STOP DOWNLOAD LMS COURSES
    try {
      userStore.save();
    } catch (DownloadException ex) {
      Logger.logException(ex);
    }
    pausing = false;
    sync(true);
    try {
      if (syncThread != null) {
        syncThread.join();
      }
    } catch (InterruptedException ex) {
    }
    sync(true);
  }

  /**
   * Stops the thread and waits for it; pausing stays true during the wait, so a per-element pass
   * ends without showing a failure.
   */
  public void pause() {
    //Pause the downloading thread
    Logger.logDebug("Pausing download from bupdater");
    pausing = true;
    interruptDownload();
    pausing = false;
  }

  /**
   * Cancels all Downloader transfers before interrupting so blocked network calls return, then
   * blocks until the thread ends; does nothing if no thread is alive.
   */
  public void interruptDownload() {
    if (syncThread != null && syncThread.isAlive()) {
      Downloader.cancelAll();
      syncThread.interrupt();
      try {
        syncThread.join();
      } catch (InterruptedException ex) {
      }
    }
  }

  public boolean hasUniqueId() {
    if (idUnique != null) {
      return true;
    }
    return false;
  }

  /**
   * Per-element folder under the work directory, e.g. id "abc" gives tempPath + "abc" + separator.
   */
  public String resolvePath(String uuid) {
    return tempPath.concat(uuid).concat(File.separator);
  }

  static private void ensureDirectory(String tmpPath) {
    File f = new File(tmpPath);
    if (!f.exists()) {
      f.mkdirs();
    }
  }

  /**
   * True only while a pass runs for exactly this element id; a null id always gives false.
   */
  public boolean isRunningFor(String uid) {
    if (running && uid != null && uid.equals(this.idUnique)) {
      return true;
    } else {
      return false;
    }
  }

  public String getIdUnique() {
    return idUnique;
  }

  // Body of the synchronization thread
  void runSync() {
    // Sets running again so the flag is true even when this method is entered without startSync.
    running = true;
    try {
      // Full syncs record their start time in last_update_user; per-element passes do not.
      if (!this.hasUniqueId()) {
        userStore.put("last_update_user", System.currentTimeMillis());
      }
      currentStep = -1;
      Logger.logDebug("Starting update...");
      // When offline, performSync is skipped but the pass still ends as done, and a full sync
      // still sends an OK report.
      if (!SessionManager.isOffline()) {
        progressListener.setMessage("Sincronizando...");
        performSync();
        userStore.save();
      }
      Logger.logDebug("... Finish update");
      // UPDATED is set only if nothing marked the tracker failed during the pass.
      progressListener.markDone();
      if (!progressListener.isFailed()) {
        progressListener.setStatus(ElementState.UPDATED);
      }
      // The accumulated download seconds are read, reset to 0 and sent in the OK report, which
      // full syncs alone send; a failure to report is only logged.
      int downloadTime = userStore.getDownloadsZipsTime();
      userStore.setDownloadsZipsTime(0);
      if (!this.hasUniqueId()) {
        try {
          Downloader.touch(SyncUrlHelper.buildDownloadOkUrl("OK",
              FileUtils.toServerDate(userStore.getLastUpdate()), userStore.getScope(), currentStep, downloadTime), 5);
        } catch (Exception ex) {
          Logger.logError("Impossible to call server to set status");
        }
      }
      try {
        userStore.save();
      } catch (Exception ex) {
        Logger.logExceptionWithMessage(ex, "No se ha podido guardar la configuraci\u00c3\u00b3n del usuario");
      }
    } catch (DownloadException ex) {
      // Interrupts (THREAD_CLOSED) and per-element passes send no ERROR report; other failures of
      // full syncs are logged and reported, with any report error ignored.
      if (ex.code != DownloadException.THREAD_CLOSED && !this.hasUniqueId()) {
        SyncUrlHelper.logSynchronize(SyncUrlHelper.logException(ex));
        try {
          Downloader.touch(SyncUrlHelper.buildDownloadOkUrl("ERROR",
              FileUtils.toServerDate(userStore.getLastUpdate()), userStore.getScope(), currentStep, userStore.getDownloadsZipsTime()), 5);
        } catch (Exception ignored) {
          // the status report is best effort
        }
      }
      // The generic failure is shown only if no earlier step already failed the tracker, and for a
      // per-element pass only when it is not being paused.
      if (!progressListener.isFailed() && (!this.hasUniqueId() || !pausing)) {
        Logger.logDebug("ERROR DOWNLOADING .....");
        progressListener.fail(LanguageManager.getString("error_unknown_downloading"));
        progressListener.setError(ErrorType.UNKNOWN);
      }
      Logger.logExceptionWithMessage(ex, "Problema en la sincronizaci\u00c3\u00b3n con el servidor...");
    } catch (Exception ex) {
      SyncUrlHelper.logSynchronize(SyncUrlHelper.logException(ex));
      try {
        Downloader.touch(SyncUrlHelper.buildDownloadOkUrl("ERROR",
            FileUtils.toServerDate(userStore.getLastUpdate()), userStore.getScope(), currentStep, userStore.getDownloadsZipsTime()), 5);
      } catch (Exception ignored) {
        // the status report is best effort
      }
      if (!progressListener.isFailed()) {
        progressListener.failUnknown();
      }
      Logger.logExceptionWithMessage(ex, "Problema en la sincronizaci\u00c3\u00b3n con el servidor...");
    }
    // Cleared on every path since both catch blocks finish normally, so a new pass can start
    // afterwards.
    running = false;
    progressListener.flushIfComplete();
  }

}
