/*
 * Parses one HTTP request read from a raw socket and answers it for a local DRM content server.
 * processSocket calls process, which parses the request line, the headers and any URL-encoded or
 * multipart body into a DRMRequest; multipart file parts are saved to temporary files. processMain
 * then routes the request: licence and session redirects, dispatch to a handler class loaded by
 * reflection, or resolution to a file under the session root directory. An existing file is served
 * locally with If-Modified-Since and byte-range support, and non-plain files go through
 * EncManager. A missing file, a directory, or any file while go-online is active is proxied from a
 * remote URL instead. Every response is written through sendHeader and closed by finish, and the
 * instance fields hold the state of one connection.
 */
package com.pelvilio.drm.handler;

import com.pelvilio.drm.http.Downloader;
import com.pelvilio.drm.http.DownloadResult;
import com.pelvilio.drm.common.AppConfig;
import com.pelvilio.drm.common.SessionManager;
import com.pelvilio.drm.common.DownloadException;
import com.pelvilio.drm.common.DrmException;
import com.pelvilio.drm.common.Environment;
import com.pelvilio.drm.enc.EncManager;
import com.pelvilio.drm.util.AppLogger;
import com.pelvilio.drm.util.AppStatus;
import com.pelvilio.drm.util.FileUtils;
import com.pelvilio.drm.util.ResourceUrls;
import com.pelvilio.drm.util.Translations;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.commons.io.output.TeeOutputStream;

public class HandlerItf {
    
    
    /**
     * Status lines that sendHeader writes after "HTTP/1.1 ". addCacheHeadersForFile compares the
     * status with HTTP_OK and HTTP_NOT_MODIFIED using !=, which compares references, so callers
     * must pass these constants themselves and not equal strings built elsewhere.
     */
    public final static String
            HTTP_OK = "200 OK",
		    HTTP_PARTIAL_CONTENT = "206 Partial Content",
			HTTP_REDIRECT = "301 Moved Permanently",
		    HTTP_NOT_MODIFIED = "304 Not Modified",
            HTTP_FORBIDDEN = "403 Forbidden",
			HTTP_NOT_FOUND = "404 Not Found",
			HTTP_BADREQUEST = "400 Bad Request",
		  	HTTP_INTERNAL_ERROR = "500 Internal Server Error",
            HTTP_NOT_IMPLEMENTED = "501 Not Implemented",
			HTTP_RANGE_NOT_SATISFIABLE = "416 Requested Range Not Satisfiable";
    
    /**
     * Socket streams are assigned at the start of process() and stay null until then.
     * processSocket and finish test out for null before they write anything.
     */
    private InputStream in;
    private OutputStream out;
    /**
     * Every finish call sets this flag. finish(true) uses it to log a connection that no response
     * method closed, and finish(false) uses it to log a second close.
     */
    private boolean finished = false;
    /**
     * sendHeader sets this as its first step. finish reads it to decide whether a fallback 500
     * response must still be written.
     */
    private boolean headerSended = false;
    private SessionManager settings;
    /**
     * Holds the parsed request once process() has returned. The field is package-private, so other
     * classes in this package can reach it through this instance.
     */
    DRMRequest req;
    /**
     * EncManager is used as a shared singleton. It is called from both the proxy path and the
     * local-file path.
     */
    private EncManager encManager = EncManager.getInstance();
    private static final int cache_time = 60;
    
    
    
   /**
    * Runs once per accepted connection: parse, route, then close. Any exception from parsing or
    * routing becomes a 500 page, but only when the output stream was opened. An IOException while
    * sending that page is dropped, because finish(true) below still closes both streams.
    */
   public void processSocket(Socket socket){
        settings = SessionManager.getInstance();
					
		try {
			// process returns null for an empty read or a missing input stream. processMain then
			// returns at once, and only finish(true) runs.
			req = process(socket);
			processMain();
					
        } catch (Exception ex) {
                    AppLogger.logException(ex);
			try {
                if (out != null)  {
					sendError(HTTP_INTERNAL_ERROR,"SERVER INTERNAL ERROR: "+ex.getMessage());
                }
            } catch (IOException e) {
            }
		}
		
        // Runs after both the normal path and the failed path. On the normal path a response
        // method has already called finish(), so this call only closes the streams again. If
        // nothing finished the connection, this call logs it and writes the fallback 500 when no
        // header was sent.
        finish(true);
    }
    
    
    /**
     * Checks the licence and login state for the requested path
     * @return true if a response has already been sent, false in other case
     */
    private boolean needCheckLicencia(String urlPath) throws DrmException,IOException {
        // The session settings object is needed only on the expiry-alert branch, where the alert
        // time is saved.
        AppStatus appStatus = settings.getSettings();
        String ext = ResourceUrls.getFileExtension(urlPath);
        
        // Only .htm and .html requests go through the expiry checks. Scripts, images and other
        // assets skip them and keep loading.
        if ( ext.equals("htm") || ext.equals("html") ) {
                        
			if ( settings.isAboutToExpire() ) {
                  // When online, the client gets a script that navigates window.top to the login
                  // operation, so a page inside a frame replaces the whole window. The return
                  // parameter is the URL-encoded home path.
                  if ( !SessionManager.isOffline() ) {
                      sendTopRedirect("/drm:DRMlogin?return="+FileUtils.urlEncode(settings.getHomePath()));
                      return true;
                  } else if ( settings.isTimedOut() ) {
                             appStatus.setLastAlertTime(Long.valueOf(System.currentTimeMillis()));
                             appStatus.save();
                             redirectAlertMessage(Translations.translate("need_network_soon"),urlPath);
                             return true;   
                  }
			}
        } else if ( urlPath.equals(settings.getHomePath())) {
                      if ( !settings.isActive() ) {
                              redirectLoginPage();
					    } 
        }  
        return false;
    }
    
    /**
     * User is not authenticated and not in login page dir 
     */
    private boolean checkRedirectLoginPage(String urlPath){
                // The file name decides the matches below; "/a/index.html" gives "index.html",
                // which starts with "index.".
                String fileName = ResourceUrls.getFileName(urlPath);
                // Three cases send the client to login. First, any index.* page outside /login/
                // when not in LMS mode. Second, the /login/ index page of an expired session that
                // has no status parameter. Third, the /login/ index page when a stored login
                // exists but no u parameter was given.
                if ( ( !settings.isLms() && 
                        !urlPath.startsWith("/login/") &&
                        fileName.startsWith("index.") ) || 
                   ( urlPath.startsWith("/login/") &&
                     fileName.startsWith("index.") &&  
                     settings.isExpired() &&
                     req.getParam("status") == null ) ||
                   ( urlPath.startsWith("/login/") &&
                     fileName.startsWith("index.") && 
                     settings.getSettings().getLogin() != null &&
                     req.getParam("u") == null )  )  {
                            return true;
                      }
                return false;
    }
    
    /**
     * User is authenticated and good session but try access to login page
     * (index.php|index.html)
     */
    private boolean checkRedirectLauncherPage(String urlPath){
         // All six conditions must hold. The request is the login index page, the session is
         // active in LMS mode, and none of errorLocal, showlogin or logout is present. An explicit
         // logout or a login error therefore still reaches the login page.
         if ( urlPath.startsWith("/login/index.") && 
        		 settings.isActive() && 
        		 settings.isLms() &&
                 req.getParam("errorLocal") == null &&
                 req.getParam("showlogin") == null &&
                 req.getParam("logout") == null ) {
				 return true;
         }
         return false;
    }
    
    /**
     * Returns true whenever the request names a handler, even when loading or running it failed.
     * In that case a 400 has already been sent, and processMain stops in either case.
     */
    private boolean processDRMHandler(DRMRequest req) throws IOException {
        String handler =  req.getHandler() ;
        if (  handler == null) {
        	return false;
        }
        try {
            // The class name is built from the handler name in upper case; handler "abc" loads
            // com.pelvilio.drm.handler.ABCHandler.
            String className = "com.pelvilio.drm.handler."+handler.toUpperCase()+"Handler";
            
            // The class must extend BaseHandler and have a constructor taking HandlerItf. This
            // instance is passed in, so the handler answers through its send and redirect methods.
            // A missing class, a wrong type or a missing constructor all end in the 400 below.
            BaseHandler objHandler = (BaseHandler) Class.forName(className). getDeclaredConstructor(HandlerItf.class). newInstance(this);
            // Calls whose operation is DRMstatus are invoked without an info log line.
            if ( !req.getOperation().equals("DRMstatus") ) {
                AppLogger.logInfo("invoke " + handler + ":" +  req.getOperation());
            }
            objHandler.process();
	    } catch (Exception ex) {
	    	// Exceptions thrown by objHandler.process() also land here, so a handler failure
	    	// reaches the client as a 400 rather than a 500.
	    	AppLogger.logExceptionWithMessage(ex,"Error ejecutar handler "+handler);
	    	sendError(HTTP_BADREQUEST, "BAD REQUEST: Syntax error");
	    }
        return true;
    }
    
    
    /**
     * Serves the request as a proxy
     * @return true if the response was sent, false if the local file must be served
     */
    private boolean processDownloadFile(String urlPath,File localFile,String rangeHeader,String uri,String method) throws DownloadException,IOException{
        // The remote URL is resolved from the raw request URL, not from the decoded urlPath passed
        // in.
        String remoteUrl = ResourceUrls.resolveResourcePath(req.getURL());
        String filename = ResourceUrls.getFileName(urlPath);
        // This is null unless the request is a generic file upload (upload_swf.php or
        // uploadFile.upload). It is passed to Downloader.fetchResult either way.
        SFileUploadData sfile =  createSFileUploadData();
        boolean isGoOnline = settings.getSettings().isGoOnlineActive();
        
        // isUploadingRWResource implies isUploadFileGeneric, so sfile is non-null here. The copy
        // into localdata runs before the offline check, so the upload is kept locally in both
        // modes.
        if (isUploadingRWResource()){
        	copyRWResource(sfile.getPath(), sfile.getFilename());
        }
        
        // Requests for *extended.dat under /localdata/pdf are answered with an empty JSON object
        // and never reach the network.
        if ( remoteUrl.contains("/localdata/pdf") && filename.endsWith("extended.dat") ) {
            AppLogger.logDebug("Avoid downloading annotations, sending empty json");
            sendCmd("application/json", "{}");
            return true;
        }
	    // Offline handling, checked in this order. An r/w upload is acknowledged with "OK" plus
	    // the file name. In go-online mode an existing local file is served. Page requests (.php,
	    // .htm, .html) outside user uploads get a translated error page. Everything else gets a
	    // 404 that names the local path.
	    if  (SessionManager.isOffline() ) {
	            if ( isUploadingRWResource() ) {
	                AppLogger.logWarning("SEND OK r/w");
	                sendCmd("OK"+sfile.getFilename());
	                return true;
				}
                //Use localFile if goOnline available
                if ( isGoOnline && localFile.exists() ) {
                    AppLogger.logWarning("isGoonline and is offline, trying local one");
                    return false;
                }
                if ( !ResourceUrls.isUserUploadPath(remoteUrl) && ( filename.endsWith(".php") || filename.endsWith(".htm") || filename.endsWith(".html")) ) {
                    sendError(HTTP_NOT_FOUND, "<body><h1>"+Translations.translate("url_req_err2_d")+"</h1></body>");
                    return true;
                }
                // The local path is HTML-escaped because it is placed inside the text/html error
                // body; a path containing "<b>" is shown as "&lt;b&gt;".
                sendError(HTTP_NOT_FOUND,Translations.translate("error_file_not_found")+ " : "+localFile.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"));
                return true;
	    }
		         
		// A whole download is chosen only when there is no Range header, the URL is a user-upload
		// path and the method is not HEAD. The file is stored locally, and returning false lets
		// processMain serve it with serveFile.
		if ( rangeHeader == null && ResourceUrls.isUserUploadPath(remoteUrl) && !("head".equals(req.getMethod().toLowerCase())) )	{
		    //case no stream, download it
		    AppLogger.logWarning("   download file in proxy");
            // For a file that must be encrypted, the plain download goes to a sibling file;
            // "/x/a.mp4" is fetched to "/x/a.mp4.tmp", and the result is then written to
            // "/x/a.mp4". Other files are downloaded straight to the final path.
            String tmpExtension = this.isEncrypted(urlPath) ? ".tmp":"";  //donwload en .tmp if need encryption
            File tmpLocalFile = new File(localFile.getAbsolutePath()+tmpExtension);
            Downloader.downloadFile(remoteUrl, 7,  tmpLocalFile.getAbsolutePath());
            //donwload clear text if necessary encrypt
            if ( isEncrypted(urlPath) ) {
                 AppLogger.logWarning("   \t encrypting: " + remoteUrl) ;
                 FileInputStream fin = new FileInputStream(tmpLocalFile);
                 FileOutputStream fout = new FileOutputStream(localFile);
                 encManager.encrypt(fin, fout);
                 fin.close();
                 tmpLocalFile.delete();
            }
            return false;  //serve it
	    }
		AppLogger.logWarning("   stream file in proxy");
		HashMap<String,Object> params = new HashMap<String,Object>();
		// A null method counts as not POST, so its parameters are appended to the query string.
		boolean isPost = (req.getMethod() != null && req.getMethod().toLowerCase().equals("post")) ?true:false;
		if ( !ResourceUrls.isUserUploadPath(remoteUrl) ) {
            if ( !isPost && !req.getParams().isEmpty() && !remoteUrl.contains("?") ) {
                  remoteUrl += "?";
            }

            for ( String key:req.getParams().keySet())  {
                    String value = (String) req.getParams().get(key);
                    if ( isPost ) {
                        params.put(key, value);
                    } else {
                        remoteUrl += "&"+key+"="+FileUtils.encodeParam(value);
					}
            }
            // Only non-user-upload URLs are rewritten by transformCoursePlayerUrl, after the
            // parameters have been added.
            remoteUrl = ResourceUrls.transformCoursePlayerUrl(remoteUrl);
		}
					
        DownloadResult remoteResponse;
		try {
            // The Range header, the POST parameters, the upload data and the original method are
            // all forwarded, so the remote server sees the same kind of request.
            remoteResponse = Downloader.fetchResult(remoteUrl, 20,rangeHeader,params, sfile,req.getMethod());
        } catch ( DownloadException dex ) {
            AppLogger.logDebug("Error getting stream as proxy DRMException" + dex.getMessage());
	        // An upstream 404 is sent back as a 404. Any other DownloadException falls back to an
	        // existing local file in go-online mode, or is rethrown so processSocket answers with
	        // a 500.
	        if ( dex.code == HttpURLConnection.HTTP_NOT_FOUND ) {
	            sendError(HTTP_NOT_FOUND,HTTP_NOT_FOUND);
	            return true;
	        }
	        if ( isGoOnline && FileUtils.fileExists(localFile.getAbsolutePath()) ) {
	            AppLogger.logWarning("isGoonline trying local one:" + remoteUrl);
	            return false;
	        }
            throw dex;
        } catch ( Exception ex ) {
            if ( isGoOnline && FileUtils.fileExists(localFile.getAbsolutePath()) ) {
                AppLogger.logDebug("Error getting stream as proxy Exception:" + ex.getMessage());
				AppLogger.logWarning("isGoonline trying local one:" + remoteUrl);
				return false;
			}
            throw ex;
		}
		HashMap<String,String> responseHeaders = remoteResponse.headers;
		String lastModified = remoteResponse.headers.get("Last-Modified");
		String modifiedSince = req.getHeader("If-Modified-Since");
		// A 304 is produced locally only when the client sent no Range header and its
		// If-Modified-Since string equals the upstream Last-Modified string exactly. No date
		// parsing is done.
		if ( rangeHeader == null && modifiedSince != null && modifiedSince.equals(lastModified)) {
			AppLogger.logInfo("Devolver 304 not modified: " + urlPath);
			sendHeader(HTTP_NOT_MODIFIED, remoteResponse.contentType, -1,uri,lastModified,responseHeaders);
		} else {
			File tmpLocalFile =null;
		    // The upstream status code, message, content type, length and headers are relayed.
		    // sendHeader only adds header names that are missing, so upstream values win over its
		    // defaults.
		    sendHeader(remoteResponse.statusCode+" "+remoteResponse.statusMessage, remoteResponse.contentType, remoteResponse.contentLength,uri,lastModified,responseHeaders);
            if ( remoteResponse.statusCode!=HttpURLConnection.HTTP_NOT_MODIFIED ) {
                // In go-online mode with an existing local file, the stream is also recorded so
                // the local copy is refreshed. Otherwise tmpLocalFile stays null and only the
                // client receives data.
                if ( isGoOnline && FileUtils.fileExists(localFile.getAbsolutePath()) ) {
                    String tmpExtension = this.isEncrypted(urlPath) ? ".tmp":"";  //donwload en .tmp if need encryption
                    tmpLocalFile = new File(localFile.getAbsolutePath()+tmpExtension);
                }

                OutputStream tmpOut = tmpLocalFile == null ? null : new FileOutputStream(tmpLocalFile);
                // TeeOutputStream writes each copied chunk to both the client stream and the file,
                // so one read of the remote stream serves both.
                boolean status = FileUtils.copyStream(remoteResponse.stream, tmpOut == null ? out : new TeeOutputStream(out, tmpOut));
                FileUtils.closeQuietly(tmpOut);
                AppLogger.logInfo("remote stream Length:"+ remoteResponse.contentLength);
                AppLogger.logInfo("Copying remote stream ("+status+"):"+urlPath);
                // Re-encryption runs only when a recording was made. For unencrypted files the
                // recording went straight to localFile, so nothing more is needed.
                if ( tmpLocalFile!=null && isEncrypted(urlPath) ) {
                      AppLogger.logWarning("   \t encrypting: " + remoteUrl) ;
                      FileInputStream fin = new FileInputStream(tmpLocalFile);
                      FileOutputStream fout = new FileOutputStream(localFile);
                      encManager.encrypt(fin, fout);
                      fin.close();
                      tmpLocalFile.delete();
                }
            } else {
                   AppLogger.logInfo("status 304 do not copy remote stream");
                   FileUtils.closeQuietly(out);
                   FileUtils.closeQuietly(remoteResponse.stream);
            }
		}
        // Closes the response here because returning true tells processMain not to call finish
        // itself.
        finish();
        return true;
    }
    
      /**
       * Serves a local file, in this order: a conditional 304, an optional pass through
       * encManager, an optional byte range, then the header and the body. Range support depends on
       * acceptRange.
       */
      private void serveFile(File f,String rangeHeader,String urlPath, String uri) throws IOException {
                InputStream fis = null;
		long contentLength,rangeLength;
                String ifModifiedSince  = req.getHeader("If-Modified-Since");
                // getModifiedStr(File) truncates to whole seconds, so this string can equal an
                // If-Modified-Since value echoed back from an earlier Last-Modified.
                String lastModified = getModifiedStr(f);
                String mime = FileUtils.getMimeType(f);
                long start = 0L;
                long end;
                String status = HTTP_OK;
                HashMap<String,String> header = new HashMap<String,String>(); 


                
                // A request with a Range header never gets a 304, even when the dates match.
                if ( ifModifiedSince != null && ifModifiedSince.equals(lastModified) && rangeHeader==null ) {
                    AppLogger.logInfo("Devolver 304 not modified: " + urlPath);
                    status = HTTP_NOT_MODIFIED;
                    sendHeader(status, mime,-1L,uri,lastModified);
                    return;
                } else {
                                if ( !this.isEncrypted(urlPath)  ) {
                                     AppLogger.logInfo("Send File not encrypted: " + urlPath);
                                     fis = new FileInputStream(f);
                                     contentLength = f.length();
                                }else {
                                        // The whole encManager output is buffered in memory.
                                        // contentLength is the size of that output, not
                                        // f.length(), so ranges refer to the processed bytes.
                                        AppLogger.logInfo("Send File encrypted: " + urlPath);
                                       FileInputStream fin = new FileInputStream(f);
                                       ByteArrayOutputStream fout = new ByteArrayOutputStream();
                                        encManager.encrypt(fin, fout);
                                        fis = new ByteArrayInputStream(fout.toByteArray());
                                        contentLength = fout.size();
                                }
                                // With no usable range, end is contentLength and the copy below
                                // gets start 0 and end contentLength + 1.
                                end = contentLength;
                                
                                // "bytes=100-199" gives start 100 and end 199. When '-' is the
                                // first character, as in "bytes=-500", nothing is parsed, so start
                                // stays 0 and end stays contentLength.
                                if ( rangeHeader!=null && rangeHeader.startsWith("bytes=")) {
                                        rangeHeader = rangeHeader.substring("bytes=".length());
                                        int minus = rangeHeader.indexOf('-');
                                        try {
                                            if (minus > 0) {
                                                start = Long.parseLong(rangeHeader.substring(0, minus));
                                                end = Long.parseLong(rangeHeader.substring(minus+1));
                                            }
                                        } catch (NumberFormatException ignored) {
                                            end = -1L;
                                        }
                                }
                                // Change return code and add Content-Range header when skipping is requested
                                if ( acceptRange() ) {
                                    if ( rangeHeader != null && start >= 0 ) {
                                        // When start is at or past the end, for example start 1000
                                        // on 1000 bytes, a 416 header with no body is sent and the
                                        // stream is closed.
                                        if ( start >= contentLength ) {
                                                 status = HTTP_RANGE_NOT_SATISFIABLE;
                                                 header.put("Content-Range", "bytes 0-0/" + contentLength);
                                                 FileUtils.closeQuietly(fis);
                                                 sendHeader(status,mime,-1L,uri,lastModified,header);
                                                 return;
                                        } else {
                                            // Example with 1000 bytes and "bytes=100-": end
                                            // becomes 999, rangeLength becomes 900, and the
                                            // Content-Range is "bytes 100-999/1000".
                                            if ( end < 0 ) {
                                                    end = contentLength-1;
                                            }
                                            rangeLength = end-start+1;
                                            if ( rangeLength < 0 ) {
                                                rangeLength = 0;
                                            }
                                            status = HTTP_PARTIAL_CONTENT;
                                            // This Content-Length in the header map takes
                                            // precedence over contentLength passed to sendHeader,
                                            // because addHeader never replaces a name that is
                                            // already present.
                                            header.put("Content-Length", String.valueOf(rangeLength));
                                            header.put("Content-Range", "bytes " + start + "-" +
                                                    end + "/" + contentLength);
                                            header.put("Accept-Ranges", "bytes");
                                            AppLogger.logWarning("HAS RANGE:"+start+"-"+end);
                                        }

                                    }
                                }
                                /* Sending File*/
                                AppLogger.logInfo("Sending header");
                                sendHeader(status, mime, contentLength,uri,lastModified,header);
                                AppLogger.logInfo("Copying stream");
                                // The copy covers start up to end + 1, matching the inclusive end
                                // used in Content-Range.
                                FileUtils.copyRange(fis, out, start, end + 1);
                    }
		
	} //end serveFile
      
      /**
       * Protected hook. An override returning false makes serveFile ignore Range and always answer
       * 200 with the whole body.
       */
      protected boolean acceptRange(){
          return true;
      }
      
      /**
       * Every path is encrypted unless FileUtils reports it as a plain file or a local asset. The
       * same rule decides encryption when storing downloads and when serving.
       */
      protected boolean isEncrypted(String urlpath) {
          if ( !FileUtils.isPlainFile(urlpath) && !FileUtils.isLocalAsset(urlpath)) {
                   return true;
          }
          return false;
      } 
      
      
            
      /**
     * Program index.html or index.htm if exists but not file was requested
     * @return the path to the index file, or null if there is none
     * @throws DrmException
     */
    private String processModifyPath(String urlPath) throws DownloadException{
        // Looks for an index page under a decoded directory path. "/course" checks
        // "/course/index.html" first, then "/course/index.htm", and returns null when neither
        // exists on disk.
        File rootDir = SessionManager.getRootDir();
        String localPath= null;
        String sep = urlPath.endsWith("/")?"":"/";
        File lHtml =  new File(rootDir, FileUtils.toFilePath(urlPath+sep+"index.html"));
        // index.html takes precedence over index.htm
        if ( lHtml.exists() ){
				localPath = urlPath.concat(sep).concat("index.html");
        } else {
               File lHtm =  new File(rootDir, FileUtils.toFilePath(urlPath+sep+"index.htm"));
               if ( lHtm.exists() ){
                       localPath = urlPath.concat(sep).concat("index.htm");
               }
        }
        return localPath;
    }
      
      
     
    /**
     * Routes a parsed request in a fixed order: licence checks, the root redirect, handler
     * dispatch, index resolution, the login and launcher redirects, path containment, then the
     * proxy or a local file. Each step that answers returns early, because the answering method
     * has already closed the streams.
     */
    private void processMain() throws DrmException,DownloadException,IOException {
        boolean isDone ;
        
        if ( req == null ) {
            return;
        }

        String uri = req.getURL();
        if ( uri == null ){
            return;
        }
        
        req.log();
        

        // urlNoParams drives the checks and the redirects. localUri keeps the query and is what
        // becomes the local path when no index page was substituted.
        uri = req.getURL();
        String urlNoParams = ResourceUrls.stripQuery(uri);
        String localUri = req.getUrlWithQuery();  //uri is no local with parms

                
        if  ( needCheckLicencia(urlNoParams)){
            AppLogger.logError("Licencia finalizada o apunto de finalizar");
            sendError(HTTP_FORBIDDEN,"Licencia finalizada");
            return;
        }
        
        // Default index file requested?
        if (  urlNoParams.equals("/") || urlNoParams.equals("")  ) {
            redirectIndexPage();
            return; 
		}
        
                //DRM Launcher feed Or offDRM online
        isDone = processDRMHandler(req);
        if ( isDone ) {
            return;
        }
        
        File rootFile = SessionManager.getRootDir();
        // The path is percent-decoded before the index lookup and the redirect checks; "/a%20b/"
        // becomes "/a b/".
        String parsedurlPath = FileUtils.decodeUrl(urlNoParams);
        String rangeHeader = req.getHeader("Range");
        // Program index.html if exists but not file was requested
        String modifyPath = processModifyPath(parsedurlPath);
        if ( modifyPath != null ) parsedurlPath = modifyPath;
        
        //Check if is index and not login in launcher go to login page
        boolean redirectLogin = checkRedirectLoginPage(parsedurlPath);
        if (redirectLogin) {
            AppLogger.logWarning("Redirecting login page");
            redirectLoginPage();
            return;
        }

        //Check if index.* if User and has success login - authenticated then go to productDir
        boolean redirectIndex = checkRedirectLauncherPage(parsedurlPath);
        if (redirectIndex) {
            AppLogger.logWarning("Redirecting launching page");
            sendRedirect(settings.getHomePath());
            return;
        }
        
        // Resolve the local file for the request
        String path = (modifyPath != null ) ? modifyPath  : localUri;
        String destPath = ResourceUrls.transformUrlToLocalPath( path );
        AppLogger.logInfo("  create file from offlineUri:" + destPath);
        // getCanonicalFile resolves ".." and links, so the containment test below sees the real
        // location; "/x/../../etc" is rejected there.
        File f = new File(destPath).getCanonicalFile();
        
        //fall back to the unminified css
        if ( parsedurlPath.equals("/include/assets/e-min.css")){
                if ( !f.exists()) {
                    parsedurlPath = "/include/assets/e.css";
                    f = new File(rootFile, parsedurlPath).getCanonicalFile();
                }
        }
        // Any file outside the root directory gets a 403 before it is read or proxied.
        if ( !isInsideFolder(rootFile, f) ) {
            sendError(HTTP_FORBIDDEN,HTTP_FORBIDDEN);
            return;
        }
                
        // check goOnline resource is recalculate from real file system
        boolean isGoOnline = settings.getSettings().isGoOnlineActive();
        
        // The proxy is used when the file is missing, is a directory, or go-online is active.
        // Go-online proxies even existing files and falls back to them on failure.
        if (!f.exists() || f.isDirectory() || isGoOnline ) {
            AppLogger.logInfo("--> Acting as proxy");
            if ( isGoOnline ){
                AppLogger.logWarning("is GoOnline path:" + parsedurlPath );
                AppLogger.logWarning("is GoOnline file:" +f.getAbsolutePath() );
            }
            isDone = processDownloadFile(parsedurlPath,f,rangeHeader,uri,req.getMethod());   
        }
        // isDone still holds false from the handler step when the proxy was skipped, or false from
        // processDownloadFile when a local file should be served.
        if ( isDone ) {

            return;
        }

        AppLogger.logWarning("  serve file");
        
        
        // serveFile does not close the connection itself, so finish() follows. Its 304 and 416
        // early returns also reach this finish.
        serveFile(f,rangeHeader,parsedurlPath,uri);
        finish();
                
    }
          
    /**
     * Normal close, used by every response method. finish(true) is reserved for processSocket's
     * final call.
     */
    protected void finish() {
        finish(false);
    }
    
    private void logFinishError(String msg){
          String uri = null;
         if ( req!=null ) {
             uri = req.getURL();
         } 
         if ( uri != null ) {
              msg += ": "+uri;
         }
         AppLogger.logError(msg);
    }
    
    /**
     * Logs an unexpected state, marks the connection finished, writes a fallback 500 when no
     * header has gone out, then closes input and output. Later writes to out will fail, so each
     * response must be complete before this runs.
     */
    protected void finish(boolean inFinal) {
			if ( inFinal ) {
                if ( !finished && req  != null ) {
                    //Not finished error
                    logFinishError("Socket no cerrado correctamente " + req.getURL());
                }
			} else if ( finished ) {
					//Already finished error
                    logFinishError("Socket cerrado dos veces " + req.getURL());
			}
		
			finished = true;
			try {
				// errMsg is pure ASCII, so its char count equals its UTF-8 byte count and is valid
				// as Content-Length.
				if ( !this.headerSended ){
                                        String errMsg = "SERVER INTERNAL ERROR: no header sended <hr>Pelvilio DRM Server";
                                        if (out != null) {
                                            sendHeader(HTTP_INTERNAL_ERROR,"text/html",errMsg.length());
                                            out.write(errMsg.getBytes("UTF-8"));
                                        }
                                }
			} catch (Exception ignored) {}
			
			// Closing in also ends the socket input. Failures are logged and do not stop out from
			// being flushed and closed.
			if ( in != null ) {
				try{
					in.close();
				} catch ( Exception e) {
                                    AppLogger.logException(e);
                                }
			}
			if ( out != null ) {
				try{
                                        out.flush();
					out.close();
				} catch ( Exception e) {
                                   AppLogger.logException(e);
                                }
			}
	}
        
        public void sendCmd(String response) throws IOException {
           sendCmd("text/html",response);
        }
        
	/**
	 * Content-Length counts UTF-8 bytes, not chars: "é" counts as 2. The body is written and the
	 * connection closed in the same call.
	 */
	public void sendCmd(String mime,String response) throws IOException {
                sendHeader(HTTP_OK,mime,response.getBytes("UTF-8").length);
                out.write(response.getBytes("UTF-8"));
                finish();
	}
    
         public void redirectInitPage()  throws IOException {
              this.sendRedirect("/drm:DRMinit");
        }
    
        public void redirectLoginPage()  throws IOException {
            // The login URL comes entirely from the session manager's buildLoginUrl.
            String location = settings.buildLoginUrl();
            sendRedirect(location);
         }
        
        public void redirectLoginPageWithErrorLocal(String error)  throws IOException {
             String location = settings.buildLoginUrl();
             // The error code is set as the errorLocal query parameter on the login URL.
             location = ResourceUrls.setQueryParam(location, "errorLocal",error);
             sendRedirect(location);
         }
    
        public void redirectWebAccess()  throws IOException {
            sendRedirect(SessionManager.getColaboradorUrl());
         }
    
          
        /**
         * Error codes passed to the login page as errorLocal
         */
        public enum CPT_ERROR {
            err_about_to_expire, err_expire
        }

        public void cptManageErrors(HandlerItf.CPT_ERROR error) throws IOException{
            redirectLoginPageWithErrorLocal(error.name());
        
        }
        
        /**
         * Both values are URL-encoded, giving "/blink:alert?msg=<message>&url=<returnUrl>".
         */
        public void redirectAlertMessage(String message,String returnUrl) throws IOException {
            String location = "/blink:alert";
            location += "?msg="+FileUtils.urlEncode(message);
            location += "&url="+FileUtils.urlEncode(returnUrl);
            sendRedirect(location);
         }
       
        
        public void redirectIndexPage()  throws IOException {
            sendRedirect(settings.getPageUrl());
        }
        
        /**
         * Chooses cache headers. With no uri, the response is never cached. For /useruploads2/ in
         * the pro or formacion environment with a status other than OK or 304, a max-age header
         * and a one-hour Expires are used. Otherwise a Last-Modified means revalidate each time,
         * and no Last-Modified means no caching. addHeader keeps any value the caller already set.
         */
        private void addCacheHeadersForFile(String status,HashMap<String,String> headers,String uri,String lastModified) {
            
            if ( uri == null ) {
				addHeader(headers,"Cache-Control","no-store, no-cache, must-revalidate");
				addHeader(headers,"Expires","Mon, 26 Jul 1997 05:00:00 GMT");
			} else {
                        // The non-short-circuit & evaluates both sides; the result is the same as
                        // && because the operands are plain booleans.
                        boolean isFormacion = uri.startsWith("/useruploads2/")& ((AppConfig.DEFAULT_ENVIRONMENT==(Environment.pro)) || (AppConfig.DEFAULT_ENVIRONMENT==(Environment.formacion)));
			boolean cacheFormacion =  isFormacion & (status!=HTTP_OK & status!=HTTP_NOT_MODIFIED);
			// Paths under /localdata/ drop Last-Modified, so they get the no-store branch unless
			// the formacion case applies.
			if ( uri.startsWith("/localdata/") ){
                                lastModified = null;
                        }
			if (  cacheFormacion  ) {
					addHeader(headers,"Cache-Control","max-age=83600" );
                    // The Expires value is one hour ahead, 60*60*1000 ms, formatted like
                    // Last-Modified.
                    addHeader(headers,"Expires",getModifiedStr(new Date(System.currentTimeMillis()+(60*60*1000))));
                    if ( lastModified!=null ) {
                    	addHeader(headers,"Last-Modified",lastModified);
					}
            } else   {
                    if ( lastModified!=null ) {
                            addHeader(headers,"Last-Modified",lastModified);
                            addHeader(headers,"Cache-Control","must-revalidate");
                            // An Expires date in the past marks the response as already stale, so
                            // clients revalidate it with If-Modified-Since.
                            addHeader(headers,"Expires","Mon, 26 Jul 1997 05:00:00 GMT");
                    } else {
                            addHeader(headers,"Cache-Control","no-store, no-cache, must-revalidate");
                            addHeader(headers,"Expires","Mon, 26 Jul 1997 05:00:00 GMT");
                    }
            }
			}
        }
        
        /**
         * The first value set for a name wins, and later calls with the same name are ignored.
         * Header names are matched case-sensitively here.
         */
        private void addHeader( HashMap<String,String> headers,String name,String value) {
            if ( !headers.containsKey(name) ) {
                headers.put(name,value);
            }
        }
        
        /**
         * Removes the header only when its value equals the given value. The exact name is tried
         * first, then the lower-case name, so "Transfer-Encoding" or "transfer-encoding" with
         * "chunked" is dropped.
         */
        private void removeHeader( HashMap<String,String> headers,String name,String value ) {
            String headerValue = headers.get(name);
            if (headerValue==null) {
                name = name.toLowerCase();
                headerValue = headers.get(name);
            }
            if ( value!=null && value.equals(headerValue) ) {
                headers.remove(name);
            }
        }
        
        /**
         * The short overloads fill uri, lastModified and headers with null, which leads to
         * no-cache headers and no Last-Modified.
         */
        public void sendHeader(String status,String mime, long length) throws IOException {
            this.sendHeader(status, mime, length,null);
        }
        
        
        public void sendHeader(String status,String mime, long length, String uri) throws IOException {
            this.sendHeader(status, mime, length, uri,null);
        }
        
        public void sendHeader(String status,String mime, long length, String uri, String lastModified ) throws IOException {
            this.sendHeader(status, mime, length, uri, lastModified,null);
        }
        
        /**
         * A single shared formatter, with an English locale so day and month names match HTTP
         * dates. It is used only inside synchronized blocks, because SimpleDateFormat is not
         * thread-safe.
         */
        private static final SimpleDateFormat modified_sdf;
        static {
            modified_sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z",Locale.ENGLISH);
        }

		private String getModifiedStr(File f){
			long lastModified = f.lastModified();
			// Milliseconds are truncated, for example 12345 ms becomes 12000 ms, so the string
			// matches second-precision If-Modified-Since values.
			lastModified = (lastModified/1000)*1000; //remove ms

			return getModifiedStr(lastModified);
		}

        private String getModifiedStr(long lastModified){
            Date date = new Date(lastModified);
            synchronized (modified_sdf) {
                return modified_sdf.format(date);
            }
		}
        
        private String getModifiedStr(Date date){
            synchronized (modified_sdf) {
                return modified_sdf.format(date);
            }
		}

        
        /**
         * Writes the status line and headers and flushes them. The caller's map is copied, so it
         * is never changed. Caller headers take precedence, then content type and length, CORS and
         * keep-alive, then cache headers. A chunked Transfer-Encoding is removed.
         */
        public void sendHeader(String status,String mime, long length, String uri, String lastModified,HashMap<String,String> headers )  throws IOException {

              headerSended = true;
              if ( headers == null ) {
                headers = new HashMap<String,String>();
              } 
            
              HashMap<String,String>  responseHeaders = new HashMap<String,String>( headers);
              if ( mime!=null ) {
                 addHeader(responseHeaders,"Content-Type",mime);
              }
              // A length of 0 or less, such as the -1 passed for 304 and 416, leaves out
              // Content-Length.
              if ( length>0 ) {
                  addHeader(responseHeaders,"Content-Length",String.valueOf(length));
              }
              addHeader(responseHeaders,"Access-Control-Allow-Origin","*");
              addHeader(responseHeaders,"Connection","keep-alive");
              addCacheHeadersForFile(status,responseHeaders,uri,lastModified);
              removeHeader(responseHeaders,"Transfer-Encoding","chunked");
              //be sure remove extension in ajax get applications for localdata and useruplous2
              String ext = null;
              // Adds text/html for .htm and .html URIs only when no Content-Type has been set yet,
              // which means mime was null and the caller supplied none.
              if ( uri!=null && ((ext = ResourceUrls.getFileExtension(uri)).equals("htm") || ext.equals("html")) ) {
                     addHeader(responseHeaders,"Content-Type","text/html");
              }
            
              StringBuilder buff = new StringBuilder();
    
              // The status string follows "HTTP/1.1 " as given. The headers come out in HashMap
              // iteration order, which is not defined.
              buff.append("HTTP/1.1 ").append(status).append("\r\n");
              out.write(buff.toString().getBytes("UTF-8"));
              
              for ( String key: responseHeaders.keySet()){
                  out.write( (key+": "+responseHeaders.get(key)+"\r\n").getBytes("UTF-8")  ) ;
              }

              out.write("\r\n".getBytes("UTF-8") );
              // Flushed so the header reaches the client before a long body copy starts.
              out.flush();
        }
        
        /**
         * Sends a 301 with a lower-case "location" header and a meta refresh body that points to
         * the same URL for clients that show the body.
         */
        public void sendRedirect(String urlPath) throws IOException{
            String msg = "<meta http-equiv='refresh' content='0;url="+urlPath+"' />";
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("location", urlPath);
          sendHeader(HTTP_REDIRECT,"text/html",msg.getBytes("UTF-8").length,null,null,headers);
          out.write(msg.getBytes("UTF-8"));
          finish(); 
        }
        
        /**
         * Sends a page that refreshes to urlPath after 2 seconds, including the
         * INSTALLING... text and the install suffix when the install is active
         * @param isInstallActive
         * @param urlPath
         * @throws IOException
         */
        public void sendInstallProgressPureOffline(boolean isInstallActive,String urlPath) throws IOException{
           // Answers 200, not a redirect, so the page is shown and refreshes to urlPath after 2
           // seconds. The location header is sent as well.
           String msg = "<meta http-equiv='refresh' content='2;url="+urlPath+"' />";
           if ( isInstallActive ) {
                 msg = msg.concat("INSTALLING...");
                 msg = msg.concat(this.settings.getStatusHtml());
           }
           HashMap<String, String> headers = new HashMap<String, String>();
           headers.put("location", urlPath);
           sendHeader(HTTP_OK,"text/html",msg.getBytes("UTF-8").length,null,null,headers);
           out.write(msg.getBytes("UTF-8"));
           finish(); 
        }
        
        /**
         * Sends 200 with a script that sets window.top.location, so a request made inside a frame
         * moves the whole window.
         */
        public void sendTopRedirect(String urlPath) throws IOException{
            String msg="";
            
                msg += "<html><body>";
                 msg += "<script>"; 
                 msg += "window.top.location.href='"+urlPath+"'" ;
                 msg += "</script>";
                 msg += "</body</html";
            sendHeader(HTTP_OK,"text/html",msg.getBytes("UTF-8").length);
          out.write(msg.getBytes("UTF-8"));
          finish(); 
        }
    
    
	/**
	 * Appends the server footer to msg, then sends it as text/html with the given status and
	 * closes the connection.
	 */
	public void sendError(String status,String msg) throws IOException {
		msg +="<hr>Pelvilio DRM Server";
                sendHeader(status,"text/html",msg.getBytes("UTF-8").length);
                out.write(msg.getBytes("UTF-8"));
                finish();
	}
    
    
    
    /**
     * Parses the request from the socket. The request line and headers come from the first read
     * only, of at most 8192 bytes, so they must arrive in that first chunk. Body bytes already in
     * that chunk are kept, and the rest is read up to Content-Length.
     */
    private DRMRequest process(Socket mySocket) throws IOException {
        String uri,method;
        
        // Read the request line
			out = mySocket.getOutputStream();
			in = mySocket.getInputStream();
	        if ( in == null) {
	            return null;
	        }

                int bufsize = 8192;
                byte[] buf = new byte[bufsize];
                int splitbyte = 0;
                // A first read of 0 or -1 bytes yields null, and processMain then does nothing.
                int rlen = in.read(buf, 0, bufsize);
                 if ( rlen<=0 ) {
                    return null;
                }

                ByteArrayInputStream hbis = new ByteArrayInputStream(buf, 0, rlen);
                BufferedReader hin = new BufferedReader( new InputStreamReader(hbis));
                HashMap<String,String> pre = new HashMap<String,String>();
                HashMap<String,Object> params = new HashMap<String,Object>();
                HashMap<String,String> headers = new HashMap<String,String>();
                HashMap<String,String> files = new HashMap<String,String>();


                // Header parsing uses the platform default charset, while the body below is read
                // as UTF-8.
                decodeHeader(hin, pre, params, headers);
                method = pre.get("method");
                uri = pre.get("uri");
                // Without a Content-Length header, size stays Long.MAX_VALUE. A value outside int
                // range fails Integer.parseInt and leaves size unchanged as well.
                long size = Long.MAX_VALUE;
                String contentLength = headers.get("content-length");
                if (contentLength != null) {
                    try { size = Integer.parseInt(contentLength); }
                    catch (NumberFormatException ex) {}
                }
                byte[] postLine = null;
                byte[] pbuf = new byte[512];
                boolean fbreak = false;
                // Scans for CRLF CRLF. A '\r' not followed by the full sequence resumes the scan
                // after the bytes it checked.
                for (; splitbyte < rlen; splitbyte++) {
                    if (buf[splitbyte] == '\r') { 
                        splitbyte++; if ( buf[splitbyte] != '\n') continue;
                        splitbyte++; if ( buf[splitbyte] != '\r') continue;
                        splitbyte++; if ( buf[splitbyte] != '\n') continue;
                        fbreak = true;
                        break;
                    }
                }
                // The loop stops on the final '\n', so the increment moves splitbyte to the first
                // body byte. A terminator ending at index 99 gives a body start of 100.
                splitbyte++;
                ByteArrayOutputStream baos = null;
                if ( fbreak ) {
                    baos = new ByteArrayOutputStream();
                    baos.write(buf, splitbyte, rlen-splitbyte);
                    // Body bytes already read are counted against Content-Length. With
                    // Content-Length 300 and 50 body bytes in the first chunk, 250 more are read.
                    if ( splitbyte<rlen ) {
                        size -= rlen-splitbyte;
                    } else if (!fbreak || size == Long.MAX_VALUE){
                        size = 0L;
                    } 
                    pbuf = new byte[512];
                    // Reads 512 bytes at a time until size reaches 0 or the stream ends. Without
                    // Content-Length and with body bytes in the first chunk, reading goes on until
                    // end of stream.
                    while ( rlen >= 0 && size > 0 ) {
                        rlen = in.read(pbuf, 0, pbuf.length);
                        if ( rlen < 0 ) break;
                        size -= rlen;
                        baos.write(pbuf, 0, rlen);
                    }
                    postLine = baos.toByteArray();
                    ByteArrayInputStream bis = new ByteArrayInputStream( postLine );
                    BufferedReader bin = new BufferedReader(new InputStreamReader( bis,"UTF-8"));

                    if (method.equalsIgnoreCase("POST")){
                        String contentType = "";
                        String contentTypeHeader = headers.get("content-type");
                        // "multipart/form-data; boundary=XYZ" splits on ';' and ' ' into
                        // "multipart/form-data" and "boundary=XYZ". A missing header counts as an
                        // empty type.
                        StringTokenizer st = new StringTokenizer( contentTypeHeader==null?"":contentTypeHeader, "; " );
                        if ( st.hasMoreTokens() ) {
                            contentType = st.nextToken();
                        }

                        if ( contentType.equalsIgnoreCase("multipart/form-data") ) {
                            if ( !st.hasMoreTokens())
                                    sendError(HTTP_BADREQUEST, "BAD REQUEST: Content type is multipart/form-data but boundary missing. Usage: GET /example/file.html");
                            // The second token must have the form name=value, and the part after
                            // '=' becomes the boundary: "XYZ" from "boundary=XYZ".
                            String boundaryExp = st.nextToken();
                            StringTokenizer boundaryTokens = new StringTokenizer(boundaryExp, "=");
                            if (boundaryTokens.countTokens() != 2) {
                                    sendError(HTTP_BADREQUEST, "BAD REQUEST: Content type is multipart/form-data but boundary syntax error. Usage: GET /example/file.html");
                            }
                            boundaryTokens.nextToken();
                            String boundary = boundaryTokens.nextToken();

                            // The raw bytes are passed along with the reader: text fields come
                            // from the reader lines, and file parts are cut from the raw bytes.
                            decodeMultipartData(boundary, postLine, bin, params, files);
                        } else {
                            // A non-multipart POST body is read as URL-encoded text until it ends
                            // with CRLF or the reader is exhausted. It is then trimmed and decoded
                            // into params, next to any query parameters.
                            String content = ""; 
                            char chunk[] = new char[512];
                            int read = bin.read(chunk);

                            while ( read >= 0 && !content.endsWith("\r\n") ) {
                                content += String.valueOf(chunk, 0, read);
                                if ( read > 0 ) {
                                    read = bin.read(chunk);
                                }
                            }
                            content = content.trim();
                            decodeParms(content, params );
                        }
                    }
			}

            // Query, form and multipart fields all share one params map, so a body field replaces
            // a query field with the same name.
            return new DRMRequest(uri, method, headers, params, files);
    
    }
    
    
    /**
     * Decodes the sent headers and loads the data into Key/value pairs
     */
    private void decodeHeader(BufferedReader in, HashMap<String,String> pre,HashMap<String,Object> params, HashMap<String,String> headers)
    {  try{
            // A missing request line leaves pre empty, so method and uri come back null.
            String inLine = in.readLine();
            if (inLine == null)  {
                return;
            }
            StringTokenizer st = new StringTokenizer( inLine );
            if ( !st.hasMoreTokens() )
                    sendError( HTTP_BADREQUEST, "BAD REQUEST: Syntax error. Usage: GET /example/file.html" );

                String method = st.nextToken();
                pre.put("method", method);
                
                if ( !st.hasMoreTokens() ) {
                    sendError( HTTP_BADREQUEST, "BAD REQUEST: Missing URI. Usage: GET /example/file.html" );
                }
                
                String uri = st.nextToken();

                // Decode parameters from the URI
                int qmi = uri.indexOf( '?' );
                // "/a%20b?x=1&y=2" gives params x=1 and y=2 and the uri "/a b". The query is split
                // before percent-decoding, so an encoded '?' stays in the path.
                if ( qmi >= 0 ) {
                    decodeParms( uri.substring( qmi+1 ), params );
                    uri = decodePercent( uri.substring( 0, qmi ));
                } else {
                    uri = decodePercent(uri);
                }

                // Header lines are read only when the request line has a third token, the protocol
                // version. Reading stops at the first blank line.
                if ( st.hasMoreTokens()) {
			String line = in.readLine();
			while ( line != null && line.trim().length() > 0 ) {
				int p = line.indexOf(':');
                                // Names are lower-cased and trimmed, so lookups such as
                                // "content-length" work whatever case the client used. A repeated
                                // header keeps its last value.
                                headers.put(line.substring(0,p).trim().toLowerCase(), line.substring(p+1).trim());
                                line = in.readLine();
				}
			}
                pre.put("uri", uri );
            }
            catch ( IOException ioe ) {
                try {
                        sendError( HTTP_INTERNAL_ERROR, "SERVER INTERNAL ERROR: IOException: "+ioe.getMessage() );
                } catch ( Throwable t ) {}
            }
    }

    /**
     * Decodes the Multipart Body data and put it
     * into Key/Value pairs.
     */
    @SuppressWarnings("unchecked")
    private void decodeMultipartData(String boundary, byte[] file_data, BufferedReader in, HashMap<String,Object> params, HashMap<String,String> files)
    {
                try{
                    // Byte offsets where each boundary starts in the raw body. File parts are cut
                    // from these offsets because the reader has turned the bytes into text lines.
                    int[] section = getBoundaryPositions(file_data,boundary.getBytes("UTF-8"));
                    // pcount becomes n + 1 at the nth part, so part n spans from section[n-1] to
                    // section[n].
                    int pcount = 1;

                    String inLine = in.readLine();
                    while ( inLine != null ) {
                        int pos = inLine.indexOf( boundary );
                        if ( pos == -1 ) {
                          sendError( HTTP_BADREQUEST, "BAD REQUEST: Content type is multipart/form-data but next chunk does not start with boundary. Usage: GET /example/file.html" );
                        }
                        pcount++;
                        HashMap<String,String> item = new HashMap<String,String>();
                        // The part headers are read up to the blank line. Their names are
                        // lower-cased like the request headers.
                        inLine = in.readLine();
                         while ( inLine != null && inLine.trim().length() > 0 ) {
                          int p = inLine.indexOf( ':' );
                          if ( p != -1 )
                            item.put( inLine.substring( 0, p ).trim().toLowerCase(),inLine.substring( p+1 ).trim());
                          inLine = in.readLine();
                        }
                        // Input that ends inside the part headers stops parsing, and the fields
                        // read so far are kept.
                        if ( inLine == null ) {
                            break;
                        }
                        String contentDisposition = item.get("content-disposition");
                        if ( contentDisposition == null )
                        {
                            sendError( HTTP_BADREQUEST, "BAD REQUEST: Content type is multipart/form-data but no content-disposition info found. Usage: GET /example/file.html" );
                        }
                        StringTokenizer st = new StringTokenizer( contentDisposition, ";" );
                        HashMap<String,String> disposition = new HashMap<String,String>();
                        while ( st.hasMoreTokens()) {
                                String token = st.nextToken();
                                int p = token.indexOf( '=' );
                                if ( p!=-1 )
                                    disposition.put( token.substring( 0, p ).trim().toLowerCase(), token.substring( p+1 ).trim() );
                        }
                        String pname = disposition.get("name");
                        // The surrounding quotes are removed: name="field" becomes field.
                        pname = pname.substring( 1, pname.length() - 1 );

                        String value = "";
                        // A part without Content-Type is a text field. Its lines are joined
                        // without line breaks up to the next boundary line.
                        if ( item.get("content-type") == null ) {
                            while ( inLine != null && inLine.indexOf( boundary ) == -1 ) {
                                inLine = in.readLine();
                                if ( inLine != null ) {
                                  int boundaryPos = inLine.indexOf( boundary );
                                  if ( boundaryPos == -1 )
                                      value += inLine;
                                  else {
                                      // The two characters before the boundary, the "--" prefix,
                                      // are cut off. Only when the boundary shares a line with
                                      // value text does that text survive.
                                      value += inLine.substring( 0, boundaryPos - 2 );
                                  }
                                }
                            }
                        } else{
                                if ( pcount > section.length ) {
                                    sendError( HTTP_INTERNAL_ERROR, "Error processing request" );
                                }
                                // Body bytes start after the part's blank line. The length drops
                                // the 4 bytes "\r\n--" that come before the next boundary:
                                // section[1] = 500 with a body start of 120 saves 376 bytes.
                                int offsetStart = stripMultipartHeaders(file_data, section[pcount-2]);
                                String path = saveTmpFile(file_data, offsetStart, section[pcount-1]-offsetStart-4);
                                files.put(pname, path);
                                // The file name, with its quotes removed, becomes the parameter
                                // value, while files maps the field name to the temporary file
                                // path.
                                value = disposition.get("filename");
                                value = value.substring( 1, value.length() - 1 );
                                do {
                                        inLine = in.readLine();
                                } while ( inLine != null && inLine.indexOf( boundary ) == -1 );
                        }

                        // Every part value is percent-decoded before it is stored, file names
                        // included.
                        params.put(pname, decodePercent(value));
                    }
            } catch ( IOException ioe ) {
                try {
                   sendError( HTTP_INTERNAL_ERROR, "SERVER INTERNAL ERROR: IOException: "+ioe.getMessage() );
                } catch ( Throwable t ) {}
            }
    }
    
    /*returns begin of section position*/
    public int[] getBoundaryPositions(byte[] b, byte[] boundary) {
         // A byte matcher that restarts after a partial match. In "xAAB" with boundary "AB", the
         // mismatch at index 2 steps back one byte, so the match at 2 is found and [2] is
         // returned. Matches do not overlap.
         int matchcount = 0;
         int matchbyte = -1;
         List matchbytes = new ArrayList();
         for (int i=0; i<b.length; i++) {
            if (b[i] == boundary[matchcount]) {
               if (matchcount == 0)
                  matchbyte = i;
               matchcount++;
               if (matchcount==boundary.length) {
                   matchbytes.add(Integer.valueOf(matchbyte));
                   matchcount = 0;
                   matchbyte = -1;
               }
            } else {
                  i -= matchcount;
                  matchcount = 0;
                  matchbyte = -1;
            }
         }
         int[] ret = new int[matchbytes.size()];
         for (int i=0; i < ret.length; i++) {
            ret[i] = (Integer)matchbytes.get(i);
         }
         return ret;
      }
    
    /**
     * Copies len bytes from offset into a new temporary file with prefix "sm_" in java.io.tmpdir
     * and returns its absolute path. If len is 0 or less, or writing fails, it returns "".
     */
    String saveTmpFile(byte[] b, int offset, int len){
            String path = "";
            if (len > 0) {
                byte[] data = new byte[len];
                int start = offset;
                // Copying stops at the end of b. Any remaining bytes of data stay zero and are
                // still written.
                for (int i = 0; i < data.length && start < b.length; i++) {
                    data[i] = b[start];
                    start++;
                }
                String tempdir = System.getProperty("java.io.tmpdir");
                File tempFile;
                try {
                    tempFile = File.createTempFile("sm_", "", new File(tempdir));
                    OutputStream os = new FileOutputStream(tempFile);
                    os.write(data);
                    os.close();
                    path = tempFile.getAbsolutePath();
                }catch (Exception ex){
                    AppLogger.logException(ex);
                }
            }
          return path;
    }
    
    
    /*returns real content body start position*/
    int stripMultipartHeaders(byte[] b, int offset) {
      // Returns the index after the first CRLF CRLF at or after offset: with "\r\n\r\n" at bytes
      // 40 to 43, it returns 44.
      int i = 0;
      for (i = offset; i < b.length; i++) {
         if (b[i] == '\r' && b[++i] == '\n' && b[++i] == '\r' && b[++i] == '\n')
            break;
      }
      return i+1;
    }
    
    
    /**
     * Decodes percent-encoded name=value pairs separated by '&' and adds them to params.
     */
       private void decodeParms(String parms, HashMap<String,Object> params) {
        // "a=1&b&a=2" gives a=2. Entries without '=' are skipped, and a later duplicate replaces
        // an earlier one. Names are trimmed after decoding, and values are not.
        if (parms == null) {
            return;
        }
        final StringTokenizer st = new StringTokenizer(parms, "&");
        while (st.hasMoreTokens()) {
            final String e = st.nextToken();
            final int sep = e.indexOf('=');
            if (sep >= 0) {
                params.put(decodePercent(e.substring(0, sep)).trim(), decodePercent(e.substring(sep + 1)));
            }
        }
    }
        
    /**
     * Decode percent encoded String values.
     * 
     * @param str
     *            the percent encoded String
     * @return expanded form of the input, for example "foo%20bar" becomes "foo bar"
     */
    private String decodePercent(String str){
      // Decoding is delegated to FileUtils.decodeUrl.
      return FileUtils.decodeUrl(str);
    }
    
    
    
    
    private boolean isUploadFileGeneric(){
            // A request counts as a generic upload when the URL contains upload_swf.php or the URL
            // with its query contains uploadFile.upload.
            if ( !(req.getURL().contains("upload_swf.php") || req.getUrlWithQuery().contains("uploadFile.upload")) ) {
                    return false;
            }
            return true;
    }
        
    /*
     * Builds the upload data of a generic file upload request, or null if it is not one
	 */
    private SFileUploadData createSFileUploadData(){
        // Null for every other request. processDownloadFile passes this null on to the downloader.
        if ( !isUploadFileGeneric() ) {
                return null;
        }

        //find the name of file data
        HashMap params =  req.getParams();
        // The multipart field that holds the file is "Filedata" for upload_swf.php and "files"
        // otherwise.
        String filedataName = getFileDataNameFromMultipart();
        String filePath = req.getFile(filedataName);
        String contentType = "application/octet-stream";
        String encodeType = "UTF-8";
        String filename = (String)params.get(filedataName);

        // contentType and encodeType are fixed values. The full parameter map is passed on
        // unchanged.
        return new SFileUploadData(filedataName,filePath,filename,contentType,encodeType,params);
    }
    
        
    private String getFileDataNameFromMultipart(){
        String filedataName = "files";
        if ( req.getURL().contains("upload_swf.php") ){
                filedataName = "Filedata";		
        } 
        return filedataName;
            
    }
        
    /*
     * check intent to upload a r/w resource in server
     */
    private boolean isRWResource(){
        // An upload is a read/write resource only when app is "work" and an idActivity is present.
        if ( "work".equals(req.getParam("app")) && req.getParam("idActivity") != null ) {
                return true;
        } else {
                return false;
        }
    }
        
    private boolean isUploadingRWResource(){

        if ( isUploadFileGeneric() && isRWResource() ) {
              return true;
        } else {
            return false;
        }

    }
        
    /**
     * Copies the uploaded temporary file into /localdata/r/w/<idActivity>/<origName>, creating the
     * folder first. An idActivity or name that resolves outside those folders is logged and
     * skipped.
     */
    private void  copyRWResource(String origUrl, String origName ){
        String idActivity = req.getParam("idActivity");
        if (isRWResource()){
                AppLogger.logWarning("Copying localdata resource");
                String root = ResourceUrls.prependLocalDataRoot("/localdata/r/w/");
                String path = ResourceUrls.prependLocalDataRoot("/localdata/r/w/"+idActivity+"/");
                File file = new File(path);
                File target = new File(path,origName);
                // Two checks: the activity folder must lie under the r/w root, and the target must
                // lie in that folder. "../x" in either value fails one of them.
                if ( !isInsideFolder(new File(root), file) || !isInsideFolder(file, target) ) {
                        AppLogger.logWarning("Rejected localdata resource path: " + target.getPath());
                        return;
                }
                if ( !file.exists() ){
                        file.mkdirs();
                }
                FileUtils.copyFile(new File(origUrl), target);
        }
    }
    
    /**
     * Compares canonical paths with a trailing separator, so "/root2/a" is not inside "/root". The
     * base itself is not inside, and a canonicalization error counts as outside.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException ex) {
            return false;
        }
    }
    
    
   
}
