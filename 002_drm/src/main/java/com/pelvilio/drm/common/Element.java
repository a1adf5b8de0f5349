package com.pelvilio.drm.common;

import java.io.Serializable;

import com.pelvilio.drm.util.Logger;

/**
 * Serializable record of one element. progress starts at 0, and type and id have no setters.
 */
public final class Element implements Serializable{
    private int progress;
    private int id;
    private ElementType type;
    private int version;
    private ProgressStage stage; //Temporal status
    private ErrorType error;
    private String path;
    private ElementState status; //Indicate if going to download or not
    private String key; //JSON key
        
    public Element(int eid, ElementType etype, int eversion, ElementState st, ProgressStage pt, ErrorType error, String path){
        this.id = eid;
        this.type = etype;
        this.version = eversion;
        this.status = st;
        this.stage = pt;
        this.error = error;
        this.path = path;

        // The key is fixed here, e.g. activity 12 gives activity-12.
        this.key = buildKey(type, id);
    }

    public static String buildKey(ElementType type,int id){
        return type.toString()+"-"+id;
    }

    public final String getKey() {
        return key;
    }

    public final String getPath() {
        return path;
    }

    public final void setPath(String s){
        path = s;
    }
    
    public final ElementType getType() {
        return type;
    }

    public final int getVersion() {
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
        // Path "0" or a deleting state keeps the stored status. Any other path, including null,
        // reports UPDATED, e.g. path "/x" with READY_TO_DOWNLOAD.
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
