package com.pelvilio.drm.common;

import java.io.Serializable;

import com.pelvilio.drm.util.Logger;

/**
 * Serializable record of one element. progress starts at 0, and type and id have no setters.
 */
public final class Element implements Serializable{
    // Elements are stored in the "el" file, so the field names stay: version holds the download type
    // and path the last update date ("0" before the first download). The serialVersionUID is the
    // value computed before the accessors were renamed, so files saved before still load.
    private static final long serialVersionUID = 5414822900540763069L;
    private int progress;
    private int id;
    private ElementType type;
    private int version;
    private ProgressStage stage; //Temporal status
    private ErrorType error;
    private String path;
    private ElementState status; //Indicate if going to download or not
    private String key; //JSON key
        
    public Element(int eid, ElementType etype, int downloadType, ElementState st, ProgressStage pt, ErrorType error, String lastUpdate){
        this.id = eid;
        this.type = etype;
        this.version = downloadType;
        this.status = st;
        this.stage = pt;
        this.error = error;
        this.path = lastUpdate;

        // The key is fixed here, e.g. activity 12 gives activity-12.
        this.key = buildKey(type, id);
    }

    public static String buildKey(ElementType type,int id){
        return type.toString()+"-"+id;
    }

    public final String getKey() {
        return key;
    }

    public final String getLastUpdate() {
        return path;
    }

    public final void setLastUpdate(String s){
        path = s;
    }
    
    public final ElementType getType() {
        return type;
    }

    public final int getDownloadType() {
        return version;
    }

    public final int getId() {
        return id;
    }

    public final int getProgress() {
        return progress;
    }

    public final void setProgress(int progress) {
        this.progress = progress;
    }

    public final ProgressStage getStage() {
        return stage;
    }

    public final void setStage(ProgressStage stage) {
        this.stage = stage;
    }

    public final ErrorType getError() {
        return error;
    }

    public final void setError(ErrorType error) {
        this.error = error;
    }

    public final ElementState getStatus() {
        return status;
    }

    /**
     * Status is kept only if the element is selected or is being deleted.
     * @return ElementState.UPDATED or the stored status
     */
    public final ElementState resolveStatus(){
        // Last update "0" or a deleting state keeps the stored status. Any other last update,
        // including null, reports UPDATED, e.g. "1500" with READY_TO_DOWNLOAD.
        if(!("0".equals(this.path)) && (this.status == ElementState.READY_TO_DELETE || this.status == ElementState.DELETING) == false){
            Logger.logTrace("element:"+this.id + " ignoring status:"+this.status);
            return ElementState.UPDATED; //IF the element is not going to be selectively downloaded
        }else
            return this.status;
    }

    public final void setStatus(ElementState status) {
        this.status = status;
    }

}
