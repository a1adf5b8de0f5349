/*
 * Tracks downloadable content elements in a shared map keyed by element key, with an update queue
 * and a delete queue that hold those keys, and persists all three as JSON files in the offline
 * folder. init must run first: it migrates legacy Java-serialized files, loads the JSON state,
 * replaces any missing structure with an empty one and starts the updater and delete loops. The
 * loops read the queues directly and end when those are empty. Public calls such as addElement,
 * deleteElement, pauseElement and resumeElement change element state, move keys between queues,
 * restart a stopped loop and save the state. updateElement and applyAction receive download and
 * deletion results and take keys off the queues when work ends.
 */
package com.pelvilio.drm.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

import com.pelvilio.drm.progress.ProgressTracker;
import com.pelvilio.drm.util.AppLogger;
import com.pelvilio.drm.util.FileUtils;
import com.pelvilio.drm.util.OperationKind;
import com.pelvilio.drm.util.RemoteLogger;

/**
 * Singleton manager for selective download. Elements are added with addElement; an updater thread
 * and a delete thread process the pending queues.
 */
public final class SelectiveDownloadManager {


    /**
     * Keys for communication manager with caller
     */
    public static String ACTIVE_FLAG_KEY = "selectiveDownloadActive";
    public static String ERROR_KEY = "error";
    public static String FATAL_KEY = "fatal";
    public static String NOT_SUPPORTED_KEY = "not_supported";
    /**
     * File names for the persisted JSON state and the legacy serialized state
     */
    private static String UPDATE_QUEUE_FILE = "uqj";
    private static String DELETE_QUEUE_FILE = "dqj";
    private static String ELEMENTS_FILE = "elj";
    private static String LEGACY_UPDATE_QUEUE_FILE = "uq";
    private static String LEGACY_DELETE_QUEUE_FILE = "dq";
    private static String LEGACY_ELEMENTS_FILE = "el";
    /**
     * JSON field names for each persisted element; saveElements writes this same set and init
     * reads it back.
     */
    private static String ELEMENT_ID_KEY = "elemid";
    private static String LAST_UPDATE_KEY = "lastupdate";
    private static String ELEMENT_KIND_KEY = "elem";
    private static String DOWNLOAD_TYPE_KEY = "downloadType";
    private static String STATUS_KEY = "status";
    private static String PHASE_KEY = "status_phase";
    private static String STATUS_ERROR_KEY = "status_error";
    /**
     * Holds a single permit, so only one holder at a time can be between acquireSemaphore and
     * releaseSemaphore.
     */
    private static Semaphore semaphore = new Semaphore(1);
    /**
     * UpdaterManager singleton
     */
    private static SelectiveDownloadManager instance = null;
    /**
     * Set once init completes; later init calls only log.
     */
    private boolean initialized = false;
    /**
     * Keys of elements waiting to download, with the head being the next one launched. It is
     * package-visible because UpdaterLoop polls it and stops when it is empty.
     */
    Queue updateQueue = null;
    /**
     * Keys waiting for deletion, polled by DeleteLoop. Keys leave this queue only through
     * applyAction.
     */
    Queue deleteQueue = null;
    /**
     * Element per key, wrapped as a synchronized map by init. Entries from bad JSON are stored
     * with a null value.
     */
    Map elements = null;
    private Thread updaterThread = null;
    private Thread deleteThread = null;
    /**
     * Pause between passes of both the updater loop and the delete loop.
     */
    long loopDelayMillis = 5000L;
    /**
     * Set by init. Every file read and write resolves its name inside this folder, so persistence
     * only works after init.
     */
    private String workFolder;

    /**
     * Singleton private constructor
     */
    private SelectiveDownloadManager() {
    }

    /**
     * Loads the persisted state, migrating legacy serialized files, and starts the loops
     */
    public final void init() {
        if (!initialized) {

            AppLogger.logWarning("--- INIT selective download data (BUpdaterManager) ---");

            // Relative folder with a trailing separator, for example ".offline/" on a '/' system.
            this.workFolder = AppConfig.OFFLINE_DIR + File.separator;

            JSONObject parseJSON;
            try {
                // The legacy el.old file acts as the marker for migration. Each legacy read then
                // tries the base name, then .tmp, then .old through readSerialObject, so "uq" is
                // tried as uq, uq.tmp and uq.old.
                String oldElementsFile = LEGACY_ELEMENTS_FILE + ".old";
                String oldUpdateQueueFile = LEGACY_UPDATE_QUEUE_FILE + ".old";
                String oldDeleteQueueFile = LEGACY_DELETE_QUEUE_FILE + ".old";

                if (FileUtils.fileExists(this.workFolder + oldElementsFile)) {
                    AppLogger.logWarning(" ****************************************************************************");
                    AppLogger.logWarning("---> UpdaterManager (selective download) Migrating from serialization to json");
                    AppLogger.logWarning(" ****************************************************************************");

                    AppLogger.logWarning("-> Loading selective download serialization");
                    // A structure whose files all fail to load stays null. The save methods skip
                    // null structures, and init later replaces them with empty ones.
                    this.updateQueue = (Queue) this.readSerialObject(LEGACY_UPDATE_QUEUE_FILE);
                    this.deleteQueue = (Queue) this.readSerialObject(LEGACY_DELETE_QUEUE_FILE);
                    this.elements = (Map) this.readSerialObject(LEGACY_ELEMENTS_FILE);

                    AppLogger.logWarning("-> Saving selective download");
                    // Writes the migrated structures to the JSON files that the steps below read
                    // back.
                    this.saveState();

                    AppLogger.logWarning("-> Deleting selective download serialization files");
                    // Only the .old copies are removed. Removing el.old means the next init skips
                    // migration.
                    new File(this.workFolder + oldUpdateQueueFile).delete();
                    new File(this.workFolder + oldDeleteQueueFile).delete();
                    new File(this.workFolder + oldElementsFile).delete();

                    AppLogger.logWarning("-> Finish selective download migration");

                } else {
                    AppLogger.logWarning("No migrating selective download");
                }
            } catch (Exception e) {
                AppLogger.logDebug("ERROR migrating selective download from serialization to json: " + e.getMessage());
                RemoteLogger.logGeneral("Error Selective Download migrating:" + e.getMessage(), OperationKind.USER_PERSISTENCE.name());
            }

            // When the elements JSON exists, it replaces whatever the migration put into the map.
            if (FileUtils.fileExists(this.workFolder + ELEMENTS_FILE)) {
                parseJSON = this.readJson(ELEMENTS_FILE);

                // readJson returns null when the file cannot be read. The map is then null here
                // and becomes empty further down.
                if (parseJSON == null) {
                    AppLogger.logWarning("ERROR elements from json is null");
                    elements = null;
                } else {

                    AppLogger.logWarning("Setting elements from json");
                    Iterator keys = parseJSON.keys();
                    // Synchronized because the loops, callbacks and public calls reach the map
                    // from different threads.
                    elements = Collections.synchronizedMap(new HashMap());
                    String next;
                    Element updateElement;
                    while (keys.hasNext()) {
                        next = (String) keys.next();
                        JSONObject jObject = parseJSON.getJSONObject(next);

                        // An entry without an element id is kept under its key with a null value.
                        if (jObject != null && jObject.has(ELEMENT_ID_KEY)) {

                            int intElemId = jObject.getInt(ELEMENT_ID_KEY);

                            String lastUpdate = jObject.getString(LAST_UPDATE_KEY);

                            // valueOf throws on an unknown name, and getInt or getString throw on
                            // a missing field. None of these exceptions is caught here, so they
                            // propagate out of init.
                            ElementType elementKind = ElementType.valueOf(jObject.getString(ELEMENT_KIND_KEY));

                            // The stored number is used as an index into
                            // DownloadType.codeValues(), the same way addElement uses its
                            // argument. saveElements writes getDownloadType() - 1 into this field.
                            int downloadType = DownloadType.codeValues()[(jObject.getInt(DOWNLOAD_TYPE_KEY))];
                            ElementState status = ElementState.valueOf(jObject.getString(STATUS_KEY));
                            ProgressStage phase = ProgressStage.valueOf(jObject.getString(PHASE_KEY));
                            ErrorType error = ErrorType.valueOf(jObject.getString(STATUS_ERROR_KEY));

                            updateElement = new Element(intElemId, elementKind, downloadType, status, phase, error, lastUpdate);

                        } else {
                            AppLogger.logDebug("Bad BUpdaterElement json");
                            RemoteLogger.logGeneral("Selective Download error status creating element bad json", OperationKind.USER_PERSISTENCE.name());
                            updateElement = null;
                        }

                        // The JSON property name becomes the map key, so keys round-trip unchanged
                        // through saveElements.
                        elements.put(next, updateElement);
                    }
                }
                AppLogger.logWarning("Elements: " + this.elements);
            }
            if (FileUtils.fileExists(this.workFolder + UPDATE_QUEUE_FILE)) {
                // loadQueue returns null when the file is unreadable or has no "i" array, and the
                // queue then falls back to an empty one below.
                this.updateQueue = loadQueue(UPDATE_QUEUE_FILE);
                AppLogger.logWarning("Update queue:" + this.updateQueue);
            }
            if (FileUtils.fileExists(this.workFolder + DELETE_QUEUE_FILE)) {
                this.deleteQueue = loadQueue(DELETE_QUEUE_FILE);
                AppLogger.logWarning("Delete queue:" + this.deleteQueue);
            }

            // Fallbacks so the loops and public methods never see a null queue or map after init.
            if (this.updateQueue == null) {
                this.updateQueue = new ConcurrentLinkedQueue();
            }

            if (this.deleteQueue == null) {
                this.deleteQueue = new ConcurrentLinkedQueue();
            }

            if (this.elements == null) {
                this.elements = Collections.synchronizedMap(new HashMap());
            }

            // Each loop ends at once if its queue is empty; enqueueUpdate and enqueueDelete start
            // them again later.
            this.startUpdaterThread();
            this.startDeleteThread();
            this.initialized = true;
        } else {
            AppLogger.logWarning("init updater manager already initiated");
        }
    }

    /**
     * Lazily creates the single instance. Creating it does not load state, which init does
     * separately.
     */
    public static SelectiveDownloadManager getInstance() {
        if (instance == null) {
            instance = new SelectiveDownloadManager();
        }
        return instance;
    }

    /**
     * Does nothing while the current updater thread is alive. Once the loop has exited because its
     * queue emptied, a new thread is created. As a daemon, it does not keep the JVM running.
     */
    private void startUpdaterThread() {

        if (isUpdaterRunning()) {
            return;
        }
        AppLogger.logWarning("Starting and creating updater loop");
        updaterThread = new Thread(new UpdaterLoop(this), "updaterManagerLoopThread");
        updaterThread.setDaemon(true);
        updaterThread.start();
    }


    /**
     * Start delete thread if not already running
     */
    private void startDeleteThread() {

        // Same reuse rule as the updater thread. Deletion also runs at minimum priority, behind
        // download work.
        if (isDeleteRunning()) {
            return;
        }

        // Creating the thread and loop
        deleteThread = new Thread(new DeleteLoop(this), "deleteManagerLoopThread");
        deleteThread.setDaemon(true);
        deleteThread.setPriority(Thread.MIN_PRIORITY);
        deleteThread.start();
    }

    /*-----------------------------------------------------------------------------------------------------------------------------------------------

	MANAGER INTERFACE METHODS

	 */

    /**
     * Add an simple element to the update queue
     *
     * @param intElemKind
     * @param intElemId
     * @param intDownloadType
     */
    public final void addElement(int intElemKind, int intElemId, int intDownloadType) {
        // intElemKind is an ElementType ordinal and intDownloadType an index into
        // DownloadType.codeValues(); out-of-range values throw ArrayIndexOutOfBoundsException. The
        // "0" last update makes any remote timestamp above zero count as newer in
        // compareWithRemote.
        ElementType elementKind = ElementType.values()[intElemKind];
        int downloadType = DownloadType.codeValues()[intDownloadType];
        // A new element starts as READY_TO_DOWNLOAD in the CONNECTING stage with error UNKNOWN.
        enqueueElement(new Element(intElemId, elementKind, downloadType, ElementState.READY_TO_DOWNLOAD, ProgressStage.CONNECTING, ErrorType.UNKNOWN, "0"));
    }

    /**
     * Enqueue for update thread
     *
     * @param newElement
     */
    private void enqueueElement(Element newElement) {


        // An element with the same key replaces the stored one, and enqueueUpdate ignores a key
        // already queued. Adding the same kind and id twice therefore leaves one element, reset to
        // the new state, and one queued key.
        AppLogger.logWarning("adding to upload queue element:" + newElement.getId());

        // Adding to the elements list and update operation
        elements.put(newElement.getKey(), newElement);
        enqueueUpdate(newElement.getKey());
        saveState();
    }

    /**
     * Gets the next element in the update queue
     *
     * @return
     */
    final Element peekUpdateElement() {
        // The head key stays queued. It leaves the queue only through dequeueUpdate, when
        // updateElement reports UPDATED, NO_UPDATES or ERROR, or when the element is paused or
        // deleted. Returns null when the head key has no element.
        if (updateQueue.isEmpty()) {
            return null;
        }
		return (Element) elements.get(updateQueue.element());
    }

    /**
     * Updating properties for an element, updating current status
     *
     * @param elementId
     * @param status
     * @param phase
     * @param lastupdate
     * @param progress
     * @param error
     */
    public final void updateElement(String elementId, ElementState status, ProgressStage phase, String lastupdate,
			double progress, ErrorType error) {

        // The id must be a key in elements, because the looked-up element is used directly.
        Element bUpdaterElement = (Element) elements.get(elementId);
        boolean saveFlag = false;
        ProgressStage oldStage = bUpdaterElement.getStage();
        ElementState oldStatus = bUpdaterElement.getStatus();
        String oldLastUpdate = bUpdaterElement.getLastUpdate();

        // A null argument leaves its field unchanged. Only a changed stage, status or last update
        // sets saveFlag, so a call that changes only progress saves nothing.
        if (phase != null && oldStage != phase) {
            bUpdaterElement.setStage(phase);
            saveFlag = true;
        }

        if (status != null && oldStatus != status) {
            bUpdaterElement.setStatus(status);
            saveFlag = true;
        }

        if (lastupdate != null && oldLastUpdate != lastupdate) {
            bUpdaterElement.setLastUpdate(lastupdate);
            saveFlag = true;
        }

        // Progress is truncated to an int, for example 42.9 becomes 42. It is not part of the
        // persisted JSON.
        bUpdaterElement.setProgress((int) progress);


        // UPDATED, NO_UPDATES and ERROR end the element's turn by removing its key from the update
        // queue, which lets the updater loop move to the next key. Any other status keeps the key
        // queued.
        if (status != null) {
            // ok
            switch (status) {
                case UPDATED:
                    dequeueUpdate(elementId);
                    break;
                case NO_UPDATES:
                    dequeueUpdate(elementId);
                    break;
                case ERROR:

                    AppLogger.logDebug("ERROR selective dowload:" + bUpdaterElement.getKey());

                    // ERROR with no error given is recorded as UNKNOWN.
                    bUpdaterElement.setError(error != null ? error : ErrorType.UNKNOWN);
                    dequeueUpdate(elementId);
                    break;
            }
        }

        if (saveFlag) {
            saveState();
        }
    }

    /**
     * Takes actino over the element
     *
     * @param elementId
     */
    public final void applyAction(String elementId, int action) {

        // Unknown ids are ignored without saving.
        Element element = (Element) elements.get(elementId);
        if (element == null) {
            return;
        }

        // Deletion in progress: mark the element as deleting
        if (action == ActionCode.STARTED) {
            // Marks the element DELETING so DeleteLoop does not start the same deletion again.
            element.setStatus(ElementState.DELETING);
        }

        // Deletion finished: drop the element from the delete queue and the elements
        if (action == ActionCode.FINISHED || action == ActionCode.ABORTED) {
            // Removing the key from the delete queue is what lets DeleteLoop reach its end.
            // ABORTED also drops the element from the map.
            deleteQueue.remove(element.getKey());
            elements.remove(element.getKey());
        }

        // Persisting state
        saveState();
    }

    public final void launchNextElement() {
        AppLogger.logWarning("FINISH ALL, Try LAUCH ELEMENT");
        // The head is launched without being dequeued. Its WORKING and CONNECTING state is set
        // only in memory and is not saved here.
        Element element = peekUpdateElement();
        if (element != null) {
            AppLogger.logWarning(" LAUNCHING first updater element in queue");
            AppLogger.logWarning("==> Launching element:" + element.getId() + " last_update:" + element.getLastUpdate());
            element.setStatus(ElementState.WORKING);
            element.setStage(ProgressStage.CONNECTING);

            // Progress callback from the app context
            ProgressTracker callBack = SessionManager.getInstance().getStatus();
            // The sync receives the element's key, id, type, download type and last update, with
            // the session's progress tracker for callbacks.
            ContentUpdater.getInstance().startSyncWith(false, "courses", callBack, element.getKey(), element.getId(), element.getType(), element.getDownloadType(), element.getLastUpdate());
        }
    }

    /**
     * Compares given elements with local ones. Local elements with an older last update are
     * enqueued for update and local elements missing from the given list are deleted.
     *
     * @param remoteElements
     */
    public final void compareWithRemoteElements(ArrayList remoteElements) {
        // Each list item must be an ElementKey, since compareWithRemote casts every item.
        compareWithRemote(remoteElements);
    }

    /**
     * Get elements from manager
     *
     * @return
     */
    public final Map getElements() {
        // Returns the live synchronized map, not a copy. Iterating it safely needs a lock on the
        // map.
        return this.elements;
    }

    /**
     * Finish element dequeuing and stop download if it's running
     *
     * @param element
     */
    private void releaseElement(Element element) {
        // Pauses the content updater only when it is working on this element's key; a sync for
        // another element keeps running.
        dequeueUpdate(element.getKey());
        if (ContentUpdater.getInstance().isRunningFor(element.getKey())) {
            ContentUpdater.getInstance().pause();
        }
    }

	/*
     * ---------------------------------------------------------------------------------------------------
	 * MANAGER AUXILIAR METHODS
	 * ---------------------------------------------------------------------------------------------------
	 */

    /**
     * If not already enqueued then mark as to update and start updater thread if not running
     *
     * @param elementKey
     */
    private void enqueueUpdate(String elementKey) {
        // The contains check keeps each key queued at most once. The loop thread is only started
        // when a key is actually added.
        if (!this.updateQueue.contains(elementKey)) {
            this.updateQueue.add(elementKey);
            startUpdaterThread();
        }
    }

    /**
     * If not already enqueued then mark as to delete and start delete thread if not running
     *
     * @param elementKey
     */
    private void enqueueDelete(String elementKey) {
        if (!this.deleteQueue.contains(elementKey)) {
            this.deleteQueue.add(elementKey);
            startDeleteThread();
        }
    }

    /**
     * Removes from updateQueue the specified element
     *
     * @param key
     */
    private void dequeueUpdate(String key) {
        // Does nothing when the key is not queued.
        this.updateQueue.remove(key);
    }

    /**
     * Deletes the given elements
     *
     * @param intElemKind
     * @param intElemId
     */
    public final void deleteElement(int intElemKind, int intElemId) {

        // intElemKind is an ElementType ordinal, and an out-of-range value throws. Unknown keys
        // and keys already waiting for deletion are left untouched.
        ElementType elementKind = ElementType.values()[intElemKind];
        String elementKey = Element.buildKey(elementKind, intElemId);
        Element bUpdaterElement = (Element) elements.get(elementKey);

        // Marking to delete
        if (bUpdaterElement != null) {
            if (!this.deleteQueue.contains(elementKey)) {

                // Marking to delete (it starts at deleteThread)
                bUpdaterElement.setStatus(ElementState.READY_TO_DELETE);
                // The download is stopped and the key dequeued before the delete is queued.
                // DeleteLoop then hands the element to FileStore.
                releaseElement(bUpdaterElement);
                enqueueDelete(elementKey);
                AppLogger.logWarning("adding to delete element: " + elementKey);
                saveState();
            }
        }
    }

    /**
     * Pause given element
     *
     * @param intElemKind
     * @param intElemId
     */
    public final void pauseElement(int intElemKind, int intElemId) {

        ElementType elementKind = ElementType.values()[intElemKind];
        String elementKey = Element.buildKey(elementKind, intElemId);
        Element bUpdaterElement = (Element) elements.get(elementKey);

        if (bUpdaterElement != null) {
            // An UPDATED element is not paused. Any other status becomes PAUSED and leaves the
            // update queue.
            if (bUpdaterElement.getStatus() != ElementState.UPDATED) {

                AppLogger.logWarning("pausing element: " + elementKey);

                // Marking to pause and stop download if working
                bUpdaterElement.setStatus(ElementState.PAUSED);
                releaseElement(bUpdaterElement);
                saveState();
            }
        }
    }

    /**
     * Resume given element
     *
     * @param intElemKind
     * @param intElemId
     */
    public final void resumeElement(int intElemKind, int intElemId) {

        ElementType elementKind = ElementType.values()[intElemKind];
        String elementKey = Element.buildKey(elementKind, intElemId);
        Element bUpdaterElement = (Element) elements.get(elementKey);


        if (bUpdaterElement != null) {
            // Only PAUSED elements resume. enqueueElement puts the same object back, queues its
            // key and saves, so the state is written twice on this path.
            if (bUpdaterElement.getStatus() == ElementState.PAUSED) {

                bUpdaterElement.setStatus(ElementState.READY_TO_DOWNLOAD);
                enqueueElement(bUpdaterElement);

                AppLogger.logWarning("continue element: " + elementKey);
                saveState();
            }
        }
    }

	/*-------------------------------------------------------------------------------------------------------------

	DATA PERSITANCE

	 */

    /**
     * Persists the queues and the elements to the filesystem
     */
    private void saveState() {
        // Each of the three files is replaced on its own, so they are not written together as one
        // unit.
        AppLogger.logWarning("Saving selective download data");
        this.saveUpdateQueue(); // blocking call
        this.saveDeleteQueue(); // blocking call
        this.saveElements(); // blocking call
    }


    /**
     * Like the other save methods and saveJson, this is synchronized on the manager, so concurrent
     * saves do not interleave their file writes.
     */
    private synchronized void saveUpdateQueue() {

        if (this.updateQueue == null) {
            AppLogger.logDebug("update queue is null when saving");
            return;
        }

        JSONObject jObject = queueToJson(this.updateQueue);
        saveJson(jObject, UPDATE_QUEUE_FILE);
    }

    /**
     * Load a state with the given filename
     *
     * @param kind
     * @return
     */
    private Queue loadQueue(String kind) {

        // Expects {"i": [keys...]}. It returns null when the file cannot be read or has no "i"
        // array.
        JSONObject jobject = this.readJson(kind);
        if (jobject == null) {
            return null;
        }

        if (jobject.has("i")) {
            Queue ret = new ConcurrentLinkedQueue();

            JSONArray jArray = jobject.getJSONArray("i");
            for (int i = 0; i < jArray.length(); i++) {
                ret.add(jArray.getString(i));
            }

            AppLogger.logWarning("queue " + kind + " set:" + ret);
            return ret;
        }

        return null;
    }

    /**
     * Delete state
     */
    private synchronized void saveDeleteQueue() {

        if (this.deleteQueue == null) {
            AppLogger.logDebug("delete queue is null when saving");
            return;
        }

        JSONObject jObject = queueToJson(this.deleteQueue);
        saveJson(jObject, DELETE_QUEUE_FILE);
    }

    /**
     * Save elements
     */
    private synchronized void saveElements() {

        if (this.elements == null) {
            AppLogger.logDebug("elements is null when saving");
            return;
        }

        JSONObject jObject = new JSONObject();
        // The keys are copied under the map's lock, so other threads may add or remove elements
        // meanwhile; a key removed since is skipped as a null element.
        Iterator iter = new ArrayList(this.elements.keySet()).iterator();


        while (iter.hasNext()) {
            String key = (String) iter.next();

            Element element = (Element) this.elements.get(key);
            if (element == null) {
                AppLogger.logDebug("element null getting elements as json");
                continue;
            }

            AppLogger.logWarning("--> ELEMENT: " + element);
            AppLogger.logWarning("--> elemid original: " + element.getId());

            // Creating jelement
            JSONObject jElement = new JSONObject();
            jElement.put(ELEMENT_ID_KEY, element.getId());
            jElement.put(LAST_UPDATE_KEY, element.getLastUpdate());
            jElement.put(ELEMENT_KIND_KEY, element.getType().name());
            jElement.put(STATUS_KEY, element.getStatus().name());
            jElement.put(PHASE_KEY, element.getStage().name());
            jElement.put(STATUS_ERROR_KEY, element.getError().name());
            // Stored as the download type minus one; init reads this value back as an index into
            // DownloadType.codeValues().
            jElement.put(DOWNLOAD_TYPE_KEY, element.getDownloadType() - 1);

            AppLogger.logWarning("--> elemid: " + jElement);
            jObject.put(key, jElement);
        }

        saveJson(jObject, ELEMENTS_FILE);

    }

    /**
     * Turns a queue into its persisted form; for example, a queue holding a then b becomes
     * {"i":["a","b"]}.
     */
    private static JSONObject queueToJson(Queue queue) {

        JSONObject jObject = new JSONObject();
        JSONArray jArray = new JSONArray();

        Iterator iter = queue.iterator();
        while (iter.hasNext()) {
            jArray.put(iter.next());
        }

        jObject.put("i", jArray);

        return jObject;
    }

    /**
     * Writes to the name plus .tmp, deletes the current file and renames the temp file over it.
     * The result is true whenever no exception was thrown; the delete and rename results are only
     * logged.
     */
    private synchronized boolean saveJson(JSONObject jobject, String filename) {

        AppLogger.logWarning("---> Saving json into file:" + filename);

        boolean ok = false;

        if (filename == null) {
            AppLogger.logDebug(" filename null");
            return ok;
        }
        if (jobject == null) {
            AppLogger.logDebug(" jobject null");
            return ok;
        }

        FileWriter fileWriter = null;
        try {


            File tempFile = new File(this.workFolder + filename + ".tmp");
            File oldFile = new File(this.workFolder + filename);


            // Writing tmp state
            fileWriter = new FileWriter(tempFile);
            fileWriter.write(jobject.toString());
            fileWriter.flush();
            // Closing here flushes the file before the rename. The second close in finally has no
            // effect on an already closed writer.
            fileWriter.close();


            // Delete old
            if (oldFile.exists()) {
                // File.renameTo is platform-dependent when the target exists, so the old file is
                // removed before renaming.
                boolean deleted = oldFile.delete();
                AppLogger.logInfo("deleted:" + deleted);
            }

            // Renaming temp
            if (tempFile.exists()) {
                boolean renamed = tempFile.renameTo(oldFile);
                AppLogger.logInfo("renamed:" + renamed);
            }

            ok = true;
        } catch (Exception e) {
            AppLogger.logDebug("Error saving json to file: " + filename + ":" + e.getMessage());
            RemoteLogger.logGeneral("Selective Download error saving state json" + filename, OperationKind.USER_PERSISTENCE.name());

        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException ex) {
                    AppLogger.logDebug("error closing the filewriter");
                }
            }
        }

        return ok;

    }

    /**
     * Reads the whole file one character at a time with the platform default charset. It returns
     * null when the file cannot be opened or read. Parsing happens outside the try, so malformed
     * content throws from the JSONObject constructor to the caller.
     */
    private JSONObject readJson(String filename) {

        String line = "";
        JSONObject ret = null;

        // Loading last state if exists
        FileReader fileReader = null;
        try {

            fileReader = new FileReader(this.workFolder + filename);
            int i;
            while ((i = fileReader.read()) != -1) {
                line = line.concat(String.valueOf((char) i));
            }

        } catch (Exception e) {
            AppLogger.logDebug("Error reading json file " + filename + ":" + e.getMessage());
            RemoteLogger.logGeneral("Selective download Error reading status: " + filename, OperationKind.USER_PERSISTENCE.name());
            return ret;
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException ex) {
                    AppLogger.logDebug("Error closing file reader json");
                }
            }
        }

        ret = new JSONObject(line);
        return ret;
    }

    /**
     * Reads a Java-serialized object, trying the name itself, then name.tmp, then name.old.
     * Suffixed names do not recurse further, so at most three files are tried. It returns null
     * when none of them can be read.
     */
    private Object readSerialObject(String filename) {
        String suffixTmp = ".tmp";
        String suffixOld = ".old";

        // Trying the file itself first
        Exception firstError = null;
        File file = new File(this.workFolder + filename);
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                ObjectInputStream os = new ObjectInputStream(fis);
                Object ret = os.readObject();
                os.close();
                fis.close();
                return ret;
            } catch (Exception e) {
                FileUtils.closeQuietly(fis);
                AppLogger.logDebug("ERROR loading serial object " + file.getName());
                AppLogger.logDebug(e.getLocalizedMessage());
                firstError = e;
            }
        }

        // Retrying with tmp if filename is not tmp or tmp did not work
        if (!filename.endsWith(suffixTmp) && !filename.endsWith(suffixOld)) {
            // A name ending in .tmp or .old skips this block, so each recursive call only tries
            // its own file.
            Object tmp = readSerialObject(filename + suffixTmp);

            if (tmp != null) {
                return tmp;
            }

            // If tmp did not work try with old if filename is not old
            tmp = readSerialObject(filename + suffixOld);
            if (tmp != null) {
                return tmp;
            }

            if (firstError != null) {
                AppLogger.logDebug("Error al leer db " + filename);
            }
        }

        return null;
    }

    private boolean isUpdaterRunning() {
        if (this.updaterThread != null && this.updaterThread.isAlive()) {
            return true;
        } else
            return false;
    }

    private boolean isDeleteRunning() {
        if (this.deleteThread != null && this.deleteThread.isAlive()) {
            return true;
        } else
            return false;
    }

	/*-----------------------------------------------------------------------------------------------------------------------

	SELECTIVE SYNCHRONIZATION ELEMENTS

	 */

    /**
     * Compares local elements to each unique element
     *
     * @param remoteElements
     */

    private void compareWithRemote(List remoteElements) {

        // Enqueues local elements that have a newer remote version, then removes local elements
        // the remote list does not contain. Remote keys with no local element are not added.
        AppLogger.logWarning(" ----> Checking updateElements");

        boolean update = false;

        // Iterating unique level elements
        Element localElement;
        for (int pos = 0; pos < remoteElements.size(); pos++) {
            ElementKey remoteElement = (ElementKey) remoteElements.get(pos);
            if (this.elements.containsKey(remoteElement.key)) {
                localElement = (Element) this.elements.get(remoteElement.key);

                AppLogger.logWarning("    ----> element:" + localElement.getKey() + " lastupdate:" + localElement.getLastUpdate() + "   - remote lastupdate:" + remoteElement.lastUpdate);

                // Remote element is newer
                if (localElement.getLastUpdate() != null && remoteElement.lastUpdate != null && (Long.parseLong(localElement.getLastUpdate()) < Long
						.parseLong(remoteElement.lastUpdate))) {


                    // Paused elements are not updated
                    if (localElement.getStatus() != ElementState.PAUSED) {
                        AppLogger.logWarning("UPDATING emelent:" + localElement.getKey());
                        enqueueUpdate(localElement.getKey());
                        update = true;
                    }
                }
            }
        }

        // Saving updated elements if anything changed
        if (update) {
            // Only the update queue changed in this loop, so only its file is written.
            saveUpdateQueue();
        }

        // Removing local elements missing from the remote list
        removeMissingElements(remoteElements);
    }

    /**
     * Check if any data persisted is not in the online unique course elements and delete.
     *
     * @param remoteElements
     */
    private void removeMissingElements(List remoteElements) {
        // Iterates a snapshot of the values, so changes made to the map during the loop do not
        // affect it.
        Collection<Element> localElements = new ArrayList<Element>(this.elements.values());
        Boolean isInRemote = Boolean.FALSE;
        for (Element elem : localElements) {
            isInRemote = Boolean.FALSE;

            // Every local element scans the whole remote list, matching keys by equals.
            for (Object item : remoteElements) {
                ElementKey remoteElement = (ElementKey) item;
                if (elem.getKey().equals(remoteElement.key)) {
                    isInRemote = Boolean.TRUE;
                }
            }

            // deleteElement ignores keys already waiting for deletion, so repeated comparisons do
            // not queue a key twice.
            if (!isInRemote) {
                AppLogger.logInfo("----> element to delete: " + elem.getKey());
                // The kind is passed as its ordinal, which deleteElement maps back through
                // ElementType.values() to the same key.
                this.deleteElement(elem.getType().ordinal(), elem.getId());
                isInRemote = Boolean.FALSE;
            }
        }
    }


    /**
     * Acquires a semaphore for the content update processs
     */
    public static void acquireSemaphore() {

        // This blocks until the single permit is free. If interrupted, it still waits for the
        // permit, then sets the interrupt status again for the caller to see.
        try {
            AppLogger.logWarning("Adquiring semaphore, permits:" + semaphore.availablePermits());
            semaphore.acquire();
        } catch (InterruptedException e) {
            AppLogger.logDebug("adquiring semaphore");
            semaphore.acquireUninterruptibly();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Release a semaphore
     */
    public static void releaseSemaphore() {
        AppLogger.logWarning("Releasing semaphore, permits:" + semaphore.availablePermits());
        // Releases only when no permit is free, so permits never exceed one even after extra
        // releases. Any thread can release, because a Semaphore has no owner.
        if (semaphore.availablePermits() < 1) {
            semaphore.release();
        }
    }

}
