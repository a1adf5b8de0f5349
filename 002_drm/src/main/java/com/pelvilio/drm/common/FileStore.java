package com.pelvilio.drm.common;

import com.pelvilio.drm.util.Logger;

/**
 * For SDP
 */
public final class FileStore {

    RecordStore database;
    private static FileStore instance = null;
    private Thread deleteThread;

    /**
     * The store type is fixed on first use by the session's selective-download flag; later changes
     * are not seen.
     */
    private FileStore(){
        if(SessionManager.getInstance().isSelectiveDownload()){
            database = new EmbeddedFilesDataBase();
        }else{
             database = new NoOpSessionStore();
        }
    }

    public static FileStore getInstance() {
        if(instance == null) {
            instance = new FileStore();
        }
        return instance;
    }

     /**Delete all files of one element. Launches a new thread.
     * @param elem element whose files are deleted
     * @return true if the deletion thread was started
     * */
    public final boolean deleteElement(Element elem){
        if (elem == null) return false;
        // STARTED is reported before the thread runs; DeleteTask reports FINISHED at the end.
        SelectiveDownloadManager.getInstance().finishElement(elem.getKey(), ActionCode.STARTED);
        deleteThread = new Thread(new DeleteTask(this,elem), "deleteFilesThread");
        deleteThread.setDaemon(true);
        deleteThread.setPriority(Thread.MIN_PRIORITY);
        deleteThread.start();

        // deleteThread was just assigned, so a non-null element always yields true.
        if(deleteThread != null)  //teorically error cannot occur
            return true;
        else
            return false;
    }
   
     /**Save file in database
     * @param  elementId: element id of compressed file
     * @param  path: full path
     * */
    public final void addFile(String elementId, String path){
        Logger.logDebug("ADDING FILE ID:".concat(elementId).concat(" PATH:").concat(path));
        // In selective download mode, a repeated id and path pair throws from the database.
        database.put(elementId, path);
    }

    public final void close(){
         database.close();
    }
}
