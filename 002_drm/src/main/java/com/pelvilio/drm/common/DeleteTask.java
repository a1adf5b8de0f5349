/*
 * Background job that deletes an element's downloaded files. It removes only the files that no
 * other element registered and prunes folders left empty, then drops the element's rows and closes
 * the database. After that it deletes the element's own folder, clears its zip setting and reports
 * the element FINISHED.
 */
package com.pelvilio.drm.common;

import java.io.File;
import java.util.List;

import com.pelvilio.drm.util.AppStatus;
import com.pelvilio.drm.util.FileUtils;
import com.pelvilio.drm.util.Logger;

/**
 * Runnable
 */
final class DeleteTask implements Runnable {
    private FileStore store;
    private Element element;

    DeleteTask(FileStore fs, Element e){
       store = fs;
       element = e;
    }

    @Override
    public final void run() {
       // The permit is released in the finally block, so a failed deletion still gives it back.
       SelectiveDownloadManager.acquirePermit();
       try{
            String elementId = element.getKey();
            // Returns only paths this element alone registered. If course-1 has p1 and p2, and
            // activity-2 also has p2, only p1 is returned, so the shared file stays.
            List<String> paths = store.database.query(elementId);
            for (String p : paths) {
                File f = new File(p);
                f.delete();
                Logger.logDebug("DELETED:"+f.getAbsolutePath());
                 FileUtils.deleteEmptyFolder(f.getParent());
            }
            // Rows are removed after the files. close closes the shared connection, which init
            // reopens later.
            store.database.remove(elementId);
            store.database.close();
            
        }catch(Exception e){
            Logger.logError("Deleting element:"+element.getKey()+e.getMessage());
        }finally{
                   SelectiveDownloadManager.releasePermit();
        }
       

       // This runs after the permit is released and even if the block above threw, so the element
       // is still reported FINISHED.
       String elementId = element.getKey();
       String path = BUpdater.getInstance().resolvePath(elementId);
       Logger.logDebug("Deleting element folders: "+path);
       FileUtils.deleteFolder(new File(path));
       //Delete zip key from BBDD
     
        AppStatus settings = SessionManager.getInstance().getSettings();
        settings.removeParam(BUpdater.getInstance().zipKey(elementId));
        SelectiveDownloadManager.getInstance().finishElement(element.getKey(), ActionCode.FINISHED);
   }
}
