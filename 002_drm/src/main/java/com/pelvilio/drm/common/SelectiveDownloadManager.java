package com.pelvilio.drm.common;

import com.pelvilio.drm.progress.ProgressTracker;
import com.pelvilio.drm.util.Logger;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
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

/**
 * Keeps every element in a map by key, plus an update queue and a delete queue that hold keys
 * only. Each change is written to three files under the offline folder. Two daemon threads drain
 * the queues and end when their queue is empty.
 */
public final class SelectiveDownloadManager
{
    private static SelectiveDownloadManager instance = null;
    private boolean initialized = false;
    Queue updateQueue = null;
    Queue deleteQueue = null;
    Map elements = null;
    Thread updaterThread = null; // a thread for autoupdate
    private Thread deleterThread = null; // a thread for deletions

    long pollInterval = 5000;
    private String folder;
    /**
     * Static, so every caller of acquirePermit and releasePermit shares it. With one permit at
     * start, only one holder runs at a time.
     */
    private static Semaphore permits = new Semaphore(1);

    public static String activeEvent = "selectiveDownloadActive";
    public static String errorEvent = "error";
    public static String fatalEvent = "fatal";
    public static String notSupportedEvent = "not_supported";

    // Files to save/load data
    private static String updateQueueFile = "uq";
    private static String deleteQueueFile = "dq";
    private static String elementsFile = "el";

    private SelectiveDownloadManager()
    {

    };

    /**
     * Calling this again is a no-op. Whether this is a fresh start depends only on the elements
     * file. If that file cannot be read, both queues are replaced with empty ones too, even if
     * they loaded.
     */
    public final void init()
    {
        if (initialized)
        {
            Logger.logDebug("init updater manager already initiated");
            return;
        }
        Logger.logDebug("Init update manager");
        // Ends with a separator because the file names are appended directly.
        folder = AppConfig.offlineFolder + File.separator;
        
        
        Logger.logDebug("Loading selective download data");
        updateQueue = (Queue) readFile(updateQueueFile);
        deleteQueue = (Queue) readFile(deleteQueueFile);
        elements = (Map) readFile(elementsFile);
        if (elements == null) // en caso de no existir
        {
            Logger.logDebug("selective download data init");
            updateQueue = new ConcurrentLinkedQueue();
            deleteQueue = new ConcurrentLinkedQueue();
            elements = Collections.synchronizedMap(new HashMap());
        }

        startUpdaterThread();
        startDeleterThread();
        initialized = true;
    }

    /**
     * Only creates the object. The queues and map stay null until init runs.
     */
    public static SelectiveDownloadManager getInstance()
    {
        if (instance == null)
        {
            instance = new SelectiveDownloadManager();
        }
        return instance;
    }

    /**
     * Only one updater thread lives at a time. The loop stops when the queue empties, so this is
     * called again after each add to restart it.
     */
    private void startUpdaterThread()
    {

        if (updaterThread != null && updaterThread.isAlive())
        {
            // ya esta activo el hilo
            return;
        }

        Logger.logDebug("Starting and creating updater loop");
        updaterThread = new Thread(new UpdaterLoop(this), "updaterManagerLoopThread");
        updaterThread.setDaemon(true); // para que se cierre el hilo al
        // cerrar el proceso
        updaterThread.start();

    }

    private void startDeleterThread()
    {

        if (deleterThread != null && deleterThread.isAlive())
        {
            // ya esta activo el hilo
            return;
        }
        deleterThread = new Thread(new DeleterLoop(this), "deleteManagerLoopThread");
        deleterThread.setDaemon(true); // para que se cierre el hilo al
        // cerrar el proceso
        deleterThread.setPriority(Thread.MIN_PRIORITY);
        deleterThread.start();

    }

    /**
     * kind indexes ElementType and mode indexes ModeConstants.VALUES. A value out of range throws
     * ArrayIndexOutOfBoundsException. The last update "0" makes any positive remote label count as
     * newer.
     */
    public final void enqueueDownload(int kind, int elementId, int mode)
    {
        ElementType type = ElementType.values()[kind];
        int downloadType = ModeConstants.VALUES[mode];

        // sin fecha de actualizacion para forzar un update
        Element e = new Element(elementId, type, downloadType, ElementState.READY_TO_DOWNLOAD,
                ProgressStage.CONNECTING, ErrorType.UNKNOWN, "0");
        addToUpdateQueue(e);
    }

    /**
     * An element with the same key replaces the one already in the map. The key is queued only
     * once.
     */
    private void addToUpdateQueue(Element e)
    {
        Logger.logDebug("adding to upload queue element:" + e.getId());
        elements.put(e.getKey(), e);
        queueForUpdate(e.getKey());

        saveState();

    }

    /**
     * Does not remove the head. Returns null when the queue is empty or when its key has no
     * element in the map.
     */
    final Element peekUpdateElement()
    {

        Element e;

        if (updateQueue.isEmpty())
        {
            e = null;
        }
        else
        {
            e = (Element) elements.get(updateQueue.element());
        }

        return e;

    }

    /**
     * The key must be in the map, or reading the old stage throws NullPointerException. A null
     * status, stage or last update leaves that field unchanged.
     */
    public final void updateElement(String key, ElementState eleStatus, ProgressStage eleStage,
            String lastUpdate, double progress, ErrorType error)
    {

        // cogemos el elemento
        Element e = (Element) elements.get(key);
        ProgressStage oldStage = e.getStage();
        ElementState oldStatus = e.getStatus();
        String oldLastUpdate = e.getLastUpdate();

        // we need some change to save data
        boolean change = false;

        if (eleStage != null && oldStage != eleStage)
        {
            e.setStage(eleStage);
            change = true;
        }

        if (eleStatus != null && oldStatus != eleStatus)
        {
            e.setStatus(eleStatus);
            change = true;
        }

        if (lastUpdate != null && oldLastUpdate != lastUpdate)
        {
            e.setLastUpdate(lastUpdate);
            change = true;
        }
        
        // Progress alone never counts as a change, so it is written to disk only with the next
        // change of stage, status or last update. The cast truncates, so 99.9 becomes 99.
        e.setProgress((int)progress);

        // procesamos el estado
        if (eleStatus != null)
        {
            switch (eleStatus)
            {
                case UPDATED:
                {
                    // en los estados finales ya no hay update
                    dequeueUpdate(key);
                    break;
                }
                case NO_UPDATES:
                {
                    dequeueUpdate(key);
                    break;
                }
                case ERROR:
                {
                    Logger.logError("ERROR selective dowload:" + e.getKey());
                    // errores...
                    if (error == null)
                    {
                        error = ErrorType.UNKNOWN;

                    }
                    e.setError(error);

                    // queremos quitar el error para reintentarlo en otro
                    // momento.
                    if (error != ErrorType.NO_SPACE)
                    {
                        // intentarlo con otro
                        if (updateQueue.remove(key))
                        {
                            updateQueue.offer(key);
                        }
                        // as its errored, start next updater in list
                        startUpdaterThread();
                    }
                    else
                    {
                        // With no space left, the element leaves the queue but stays in the map
                        // with its error.
                        dequeueUpdate(key);

                    }
                    break;
                }

            }
        }

        if (change)
        {
            // salvamos el estado
            saveState();
        }

    }

    /**
     * STARTED marks the element DELETING so the deleter loop stops launching it. FINISHED or
     * ABORTED drops the key from the delete queue and the map. State is saved on every call, even
     * for other codes.
     */
    public final void finishElement(String key, int action)
    {
        Element e = (Element) elements.get(key);

        // si es una terminacion con el wroker.
        if (e == null)
        {
            return;
        }

        // el worker se ha iniciado ponemos el estado en removing
        if (action == ActionCode.STARTED)
        {
            e.setStatus(ElementState.DELETING);
        }

        if (action == ActionCode.FINISHED || action == ActionCode.ABORTED)
        {
            deleteQueue.remove(e.getKey());
            elements.remove(e.getKey());
        }

        // salvamos el estado
        saveState();
    }

    /**
     * The head stays queued while it runs. It leaves only when updateElement reports UPDATED,
     * NO_UPDATES or NO_SPACE.
     */
    public final void launchNextElement()
    {
        // si hemos liberado uno
        // miramos si hay cola para lanzar otro
        // Todo: verificar que nunca quede ningun elemento en working.
        Logger.logDebug("FINISH ALL, Try LAUCH ELEMENT");
        Element e = peekUpdateElement();
        if (e != null)
        {
            Logger.logDebug(" LAUNCHING first updater element in queue");
            launchElement(e);
        }

    }

    public final Map getElements()
    {
        return elements;
    }

    /**
     * The running sync is paused only if it belongs to this key. Other work keeps going.
     */
    private void releaseElement(Element e)
    {
        // liberarlo de la cola de lanzado
        dequeueUpdate(e.getKey());
        // si esta lanzado, quitarlo
        if (BUpdater.getInstance().isRunningFor(e.getKey()))
        {
            BUpdater.getInstance().pause();
        }
    }

    /**
     * The status set here is not saved. Disk keeps the previous state until the next save.
     */
    private void launchElement(Element e)
    {

        Logger
                .logDebug("==> Launching element:" + e.getId() + " last_update:" + e.getLastUpdate());

        e.setStatus(ElementState.WORKING);
        e.setStage(ProgressStage.CONNECTING);
        ProgressTracker status = SessionManager.getInstance().status;
        // iniciarlo
        BUpdater.getInstance().startSync(false, "courses", status, e.getKey(),
                e.getId(), e.getType(), e.getDownloadType(), e.getLastUpdate());

    }

    private void queueForUpdate(String key)
    {

        // lo ponemos para actualizarlo en la cola (el hilo se encargará de
        // irlo activando)
        if (!updateQueue.contains(key))
        {
            updateQueue.add(key);
            // as there are elements in queue star checker thread
            startUpdaterThread();

        }

    }

    private void dequeueUpdate(String key)
    {
        updateQueue.remove(key);
    }

    /**
     * Unknown elements and keys already queued for deletion are ignored. The element is released
     * before it is queued, so no update keeps writing it during deletion.
     */
    public final void queueForDelete(int kind, int elementId)
    {
        ElementType type = ElementType.values()[kind];

        String key = Element.buildKey(type, elementId);
        Element e = (Element) elements.get(key);

        // cogemos el elmento
        if (e == null)
        {
            return;
        }

        // comprobamos si esta cola para borrar.
        if (deleteQueue.contains(key))
        {
            return;
        }

        // cogemos el elemento y lo ponemos como ready to remove
        e.setStatus(ElementState.READY_TO_DELETE);
        // lo cogemos para borrarlo en la cola
        releaseElement(e);

        queueForDelete(key);
        Logger.logDebug("adding to delete element: " + key);
        saveState();

    }

    /**
     * An element that is already UPDATED is not paused.
     */
    public final void pauseElement(int kind, int elementId)
    {
        ElementType type = ElementType.values()[kind];

        String key = Element.buildKey(type, elementId);
        Element e = (Element) elements.get(key);
        // cogemos el elemento
        if (e == null || e.getStatus() == ElementState.UPDATED)
        {
            return;
        }
        Logger.logDebug("pausing element: " + key);
        e.setStatus(ElementState.PAUSED);
        // sacarlo de la cola de update y del que este en curso
        releaseElement(e);

        saveState();
    }

    /**
     * Only a PAUSED element resumes.
     */
    public final void resumeElement(int kind, int elementId)
    {
        ElementType type = ElementType.values()[kind];

        String key = Element.buildKey(type, elementId);
        Element e = (Element) elements.get(key);
        // cogemos el elemento
        if (e == null || e.getStatus() != ElementState.PAUSED)
        {
            return;
        }

        // poerlo en cola de update
        e.setStatus(ElementState.READY_TO_DOWNLOAD);
        // ir a la cola de descarga
        addToUpdateQueue(e);

        Logger.logDebug("continue element: " + key);

        saveState();
    }

    private void queueForDelete(String key)
    {
        if (!deleteQueue.contains(key))
        {
            deleteQueue.add(key);
            startDeleterThread();
        }

    }

    /**
     * Three separate files, each a full snapshot, written in a fixed order.
     */
    private void saveState()
    {
        Logger.logDebug("Saving selective download data");
        saveUpdateQueue();
        saveDeleteQueue();
        saveElements();

    }

    private synchronized void saveUpdateQueue()
    {
        writeFile(updateQueueFile, updateQueue);
    }

    private synchronized void saveDeleteQueue()
    {
        writeFile(deleteQueueFile, deleteQueue);
    }

    private synchronized void saveElements()
    {
        writeFile(elementsFile, elements);
    }

    /**
     * Writes name.tmp, deletes name.old, renames the main file to .old, then renames .tmp to main.
     * If it stops between renames, a complete copy remains in .tmp or .old, and readFile falls
     * back to it. Rename results are not checked. Returns false on any exception.
     */
    private boolean writeFile(String collectionName, Object collection)
    {
        String ENDING = ".tmp";
        String ENDING_OLD = ".old";
        // trycatch principal -> se puede producir por no haber sitio para
        // el fichero
        try
        {

            // creamos el fichero de la base de datos
            Logger.logDebug("---> Creando fichero:" + collectionName);
            File wfile = new File(folder + collectionName + ENDING);
            // para salvar nos copiamos en el writer
            FileOutputStream dataWriter = new FileOutputStream(wfile);
            try
            {
                ObjectOutputStream objWriter = new ObjectOutputStream(dataWriter);
                objWriter.writeObject(collection);
                // cerramos el fichero
                objWriter.close();
            }
            finally
            {
                dataWriter.close();
            }

            // una vez cerrado
            // cambiamos el nombre con el original

            File dbfile = new File(folder + collectionName);

            File oldfile = new File(folder + collectionName + ENDING_OLD);

            // si existe el viejo lo borramos
            if (oldfile.exists())
            {
                oldfile.delete();
            }
            // si existe el principal le ponemos el old
            if (dbfile.exists())
            {
                dbfile.renameTo(oldfile);
            }

            // cambiamos el .tmp por el principal
            File newfile = new File(folder + collectionName + ENDING);
            newfile.renameTo(dbfile);

            // devolvemos true al ser todo correcto
            return true;
        }
        catch (Exception e)
        {
            Logger.logError("Error al salvar db " + collectionName + ":" + e.getMessage());
            // el fichero ha quedado corrupto, no se ha podido grabar
            // entero por problemas de espacio o lo que sea..
            return false;

        }

    }

    /**
     * Tries the main file, then .tmp, then .old. Returns null if none can be read, and init treats
     * a null elements map as a fresh start.
     */
    private Object readFile(String collectionName)
    {
        // check main file.
        String ENDING = ".tmp";
        String ENDING_OLD = ".old";
        Object collection = null;

        // primero intentamos abrir el principal.
        Exception error = null;
        try
        {
            File dbfile = new File(folder + collectionName);
            if (dbfile.exists())
            {

                FileInputStream dataReader = new FileInputStream(dbfile);
                try
                {
                    ObjectInputStream objReader = new ObjectInputStream(dataReader);

                    collection = objReader.readObject();

                    // cerramos los streams
                    objReader.close();
                }
                finally
                {
                    dataReader.close();
                }

                // si lo hemos podido leer salimos con datos
                return collection;
            }
        }
        catch (Exception e)
        {
            error = e;

        }

        // no miramos los viejos si el que leemos es un viejo o
        // temporal.
        if (collectionName.endsWith(ENDING) || collectionName.endsWith(ENDING_OLD))
        {
            return null;
        }

        // intentamos leerlo en el fichero .tmp.
        collection = readFile(collectionName + ENDING);
        if (collection != null)
        {
            return collection;
        }

        // intentamos leerlo del fallback
        collection = readFile(collectionName + ENDING_OLD);
        if (collection != null)
        {
            return collection;
        }

        if (error != null)
        {
            Logger.logError("Error al leer db " + collectionName);
        }
        // el fichero ha quedado corrupto, no se ha podido grabar
        // entero por problemas de espacio o lo que sea..
        return null;

    }

    // checkupdates
    public final void checkUpdates(List remoteElements)
    {
        Logger.logDebug(" ----> Checking updateElements");

        boolean updateQueueDirty = false;
        Iterator it = remoteElements.iterator();

        while (it.hasNext())
        {
            ElementKey remote = (ElementKey) it.next();

            // miramos si esta en el elementsmap
            if (!elements.containsKey(remote.key))
            {
                // continue to next until we find
                continue;
            }

            // cogemos el elemento
            Element e = (Element) elements.get(remote.key);

            Logger.logDebug("    ----> element:" + e.getKey() + " lastupdate:" + e.getLastUpdate()
                    + "   - remote lastupdate:" + remote.lastUpdate);
            // comprobamos la fecha del let update (modificacion del servidor)
            if (e.getLastUpdate() != null && remote.lastUpdate != null)
            {

                // Tenemos el elemento:
                // comrpobamos si el last update es anterior al del
                // servidor
                if (Long.parseLong(e.getLastUpdate()) < Long.parseLong(remote.lastUpdate))
                {
                    if (e.getStatus() != ElementState.PAUSED)
                    {
                        // CON UPDATES
                        Logger.logDebug("UPDATING emelent:" + e.getKey());
                        queueForUpdate(e.getKey());

                        updateQueueDirty = true;
                    }
                }
            }
        }

        if (updateQueueDirty)
        {
            // Only the update queue changed here. Deletions below save their own state.
            saveUpdateQueue();
        }

        // recorremos la coleccion de elementos para crear una
        // coleccion de elementos que se deben eliminar.
        deleteMissingElements(remoteElements);
    }

    /**
     * Compares every local element with every remote entry. Each element that is not found is
     * queued for deletion, and state is saved each time.
     */
    private void deleteMissingElements(List remoteElements)
    {

        // recorremos la coleccion de elementos para crear una
        // coleccion de elementos que se deben eliminar.
        // A copy taken under the map's lock, so the deleter may remove elements meanwhile.
        Collection collection = new ArrayList(elements.values());

        // comprobamos si existe el elemento local en la coleccion remota
        Iterator it = collection.iterator();
        Iterator it2;
        Element e;
        ElementKey remote;

        Boolean available = false;
        while (it.hasNext())
        {
            e = (Element) it.next();
            available = false;
            // recorremos el iterador de elementos remotos
            it2 = remoteElements.iterator();
            while (it2.hasNext())
            {
                remote = (ElementKey) it2.next();
                // si el dato del key (antiguo id) es el mismo que
                // el del remoto ponemos el available a true
                if (e.getKey().equals(remote.key))
                {
                    available = true;
                }
            }

            // si no se ha encontrado lo añadimos al docuemto de
            // elementos a borrar
            if (!available)
            {
                Logger.logTrace("----> element to delete: " + e.getKey());
                queueForDelete(e.getType().ordinal(), e.getId());

                available = false;
            }

        }

    }

    /**
     * If interrupted, it logs, still waits for the permit and keeps the thread's interrupted
     * status for the caller.
     */
    public static void acquirePermit()
    {
        try
        {
            Logger.logDebug("Adquiring semaphore, permits:" + permits.availablePermits());
            permits.acquire();
        }
        catch (InterruptedException ex)
        {
            Logger.logError("adquiring semaphore");
            permits.acquireUninterruptibly();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The release is skipped while the permit is free, so a release without a holder adds none.
     */
    public static void releasePermit()
    {
        Logger.logDebug("Releasing semaphore, permits:" + permits.availablePermits());
        if (permits.availablePermits() < 1)
        {
            permits.release();
        }
    }

}
