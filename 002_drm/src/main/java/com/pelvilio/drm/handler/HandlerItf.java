/*
 * Serves one HTTP request per accepted socket by reading the raw request bytes, parsing them into
 * a DRMRequest and routing it through licence checks, named DRM command handlers, login and
 * launcher redirects, local file serving or proxying to the remote server. The parsed request, the
 * socket streams and the session live in instance fields, so processSocket must run first and an
 * instance handles a single request. Local files may be decrypted and cut to a byte range. Missing
 * files are fetched remotely, and user uploads are stored locally encrypted. Responses are written
 * through sendHeader and then closed by finish, which also writes a fallback 500 when no header
 * went out.
 */
package com.pelvilio.drm.handler;

import com.pelvilio.drm.common.AppConfig;
import com.pelvilio.drm.common.DownloadException;
import com.pelvilio.drm.common.Environment;
import com.pelvilio.drm.common.SessionManager;
import com.pelvilio.drm.http.DownloadResult;
import com.pelvilio.drm.http.Downloader;
import com.pelvilio.drm.enc.EncManager;
import com.pelvilio.drm.util.AppStatus;
import com.pelvilio.drm.util.FileUtils;
import com.pelvilio.drm.util.LanguageManager;
import com.pelvilio.drm.util.Logger;
import com.pelvilio.drm.util.SyncUrlHelper;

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

public class HandlerItf {

	/**
	 * Status texts that sendHeader writes after "HTTP/1.0 ". addCacheHeadersForFile compares
	 * status against HTTP_OK and HTTP_NOT_MODIFIED with !=, which compares object references
	 * rather than text.
	 */
	public static final String HTTP_OK = "200 OK";
	public static final String HTTP_PARTIAL_CONTENT = "206 Partial Content";
	public static final String HTTP_REDIRECT = "301 Moved Permanently";
	public static final String HTTP_NOT_MODIFIED = "304 Not Modified";
	public static final String HTTP_FORBIDDEN = "403 Forbidden";
	public static final String HTTP_NOT_FOUND = "404 Not Found";
	public static final String HTTP_BADREQUEST = "400 Bad Request";
	public static final String HTTP_INTERNAL_ERROR = "500 Internal Server Error";
	public static final String HTTP_NOT_IMPLEMENTED = "501 Not Implemented";
	public static final String HTTP_RANGE_NOT_SATISFIABLE = "416 Requested Range Not Satisfiable";

	/**
	 * Block process of a opened socket
	 *
	 * @param socket
	 */
	public void processSocket(Socket socket) {
		// The session is fetched before parsing because the licence check, the redirect helpers
		// and the login checks all read it.
		session = SessionManager.getInstance();

		// Any exception from parsing or routing is logged and becomes a 500 page, but only when
		// process already opened the output stream; sendError then calls finish itself.
		try {
			// parse the request
			req = process(socket);
			// here we process the http request
			processMain();

		} catch (Exception e) {
			Logger.logException(e);
			try {
				if (out != null)
					sendError(HTTP_INTERNAL_ERROR,
							"SERVER INTERNAL ERROR: " + e.getMessage());
			} catch (IOException ignored) {
			}
		}
		// Runs on every path. When no earlier finish marked the response done for a parsed
		// request, it logs this, and if no header was sent it writes the fallback 500 page.
		finish(true);
	}

	/**
	 * Returns true only for .htm/.html pages whose session is about to expire and only after a
	 * response is sent. Online, a script page sends the top window to DRMlogin with the home path
	 * as return. Offline and timed out, the alert time is saved to settings and the client is
	 * redirected to the alert page. Offline but not yet timed out falls through. For the home path
	 * itself, an inactive session gets a login redirect.
	 */
	private boolean needCheckLicencia(String fileURLNoParams) throws DownloadException, IOException {
		AppStatus settings = session.getSettings();

		String extension = SyncUrlHelper.getExtension(fileURLNoParams);
		if (extension.equals("htm") || extension.equals("html")) {
			if (session.isAboutToExpire()) {
				if (!SessionManager.isOffline()){
					//send blocker, top window
					sendTopRedirect(  "/drm:DRMlogin?return=" + FileUtils.encodeUrl(session.getHomePath()) );
					return true;
				}else if (session.isTimedOut()) {
					settings.setLastAlertedNeedOnlineNetwork( System.currentTimeMillis() );
					settings.save();
					redirectAlertMessage(LanguageManager
							.getString("need_network_soon"), fileURLNoParams );
					return true;
				}

			}
		}else if (fileURLNoParams.equals(session.getHomePath())) {
			if (!session.isActive()){
				redirectLoginPage();
			}
		}

		return false;
	}

	/**
	 * Three cases ask for the login page. A non-LMS session requests any index.* page outside
	 * /login/. An index.* page under /login/ is requested while the session is expired and there
	 * is no status parameter. An index.* page under /login/ is requested while settings hold a
	 * login and there is no u parameter. Example: "/course/index.html" with a non-LMS session
	 * returns true.
	 */
	private boolean checkRedirectLoginPage(String fileURLNoParams) {
		if (!session.isLms() && !fileURLNoParams.startsWith("/login/")
				&& SyncUrlHelper.getFileName(fileURLNoParams).startsWith("index.")) {
			return true;
		}

		if( fileURLNoParams.startsWith("/login/") && SyncUrlHelper.getFileName(fileURLNoParams).startsWith("index.")
				&& session.isExpired() && req.getParam("status")==null){
			return true;
		}

		if( fileURLNoParams.startsWith("/login/") && SyncUrlHelper.getFileName(fileURLNoParams).startsWith("index.")
				&& session.getSettings().getLogin()!=null && req.getParam("u")==null){
			return true;
		}

		return false;
	}

	/**
	 * An active LMS session asking for the login index goes straight to the home path, unless
	 * errorLocal, showlogin or logout is present, which keeps the login page.
	 */
	private boolean checkRedirectLauncherPage(String fileURLNoParams) {
		if (fileURLNoParams.startsWith("/login/index.")
				&& session.isActive() && session.isLms()
				&& req.getParam("errorLocal")==null
				&& req.getParam("showlogin")==null
				&& req.getParam("logout")==null) {
			return true;
		}
		return false;
	}

	/**
	 * The handler name picks a class by convention: "abc" resolves to
	 * com.pelvilio.drm.handler.ABCHandler, built reflectively with this instance as its only
	 * argument. Any failure gives a 400. This includes an unknown class, a missing constructor, an
	 * exception thrown by process, or a null operation. The method returns true whenever a name is
	 * present, so processMain stops either way.
	 */
	private boolean processDRMHandler(DRMRequest req) throws IOException {
		String handlerName = req.getHandler();
		if (handlerName != null) {
			// is a DRM command
			try {
				BaseHandler drmHandler = (BaseHandler)Class.forName("com.pelvilio.drm.handler." +  handlerName.toUpperCase()
						+ "Handler").getDeclaredConstructor(HandlerItf.class).newInstance(this);

				// Operations other than DRMstatus are traced; DRMstatus is left out of the trace
				// log.
				if(!req.getOperation().equals("DRMstatus")){
					Logger.logTrace("invoke " + handlerName +":" + req.getOperation());
				}
				drmHandler.process();

			} catch (Exception e) {
				Logger.logExceptionWithMessage(e,"Error ejecutar handler " + handlerName);
				sendError(HTTP_BADREQUEST, "BAD REQUEST: Syntax error");
			}
			return true;
		}
		return false;
	}

	/**
	 * Called only when the file is missing locally or is a directory. Returns true once a full
	 * response has been sent. Returns false only after a user upload was downloaded and stored
	 * encrypted at file's path, so processMain then serves that new file through serveFile.
	 */
	private boolean processDownloadFile(String fileURLNoParams, File file,	String range, String uri, String method ) {
		try {
			String url = SyncUrlHelper.resolveLocalPath(req.getURL());
			String pathnameNoParams = SyncUrlHelper.getFileName(fileURLNoParams);
			// Null unless the request is a generic upload. isUploadingRWResource implies a generic
			// upload, so fileData is non-null wherever its getters are called below.
			SFileUploadData fileData = createSFileUploadData();

			// The r/w copy runs before the offline check, so it happens online and offline alike.
			if(isUploadingRWResource()){
				copyRWResource(fileData.getPath(), fileData.getFilename());
			}

			// PDF annotation files are never fetched; the client receives an empty JSON object
			// instead.
			if (url.contains("/localdata/pdf") && pathnameNoParams.endsWith("extended.dat")){
				Logger.logError("Avoid downloading annotations, sending empty json");
				//send empty annotations
				sendCmd("application/json", "{}");
				return true;
			}


			// Offline, nothing can be fetched. r/w uploads are acknowledged with "OK" plus the
			// file name. Non-upload .php/.htm/.html pages get a 404 with a localized page.
			// Anything else gets a 404 naming the missing file.
			if (SessionManager.isOffline() ) {
				if(isUploadingRWResource()){
					Logger.logDebug("SEND OK r/w");
					sendCmd("OK"+fileData.getFilename());
				}else if (!SyncUrlHelper.isUserUpload(url)
						&& ( pathnameNoParams.endsWith(".php")
								|| pathnameNoParams.endsWith(".htm")
								|| pathnameNoParams.endsWith(".html"))) {
					sendError(HTTP_NOT_FOUND,  "<body><h1>"
							+ LanguageManager.getString("url_req_err2_d")
							+ "</h1></body>");

				} else {
					// The file path is HTML-escaped before being placed into the HTML body.
					sendError(HTTP_NOT_FOUND, LanguageManager
							.getString("error_file_not_found")
							+ " : " + file.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"));
				}
				return true;
			}

			// Whole (no Range) non-HEAD requests for user uploads are downloaded to a ".tmp"
			// sibling. That file is encrypted into the target path and then deleted. Returning
			// false lets serveFile decrypt and send the new file.
			if(range==null && SyncUrlHelper.isUserUpload(url)
					&& !"head".equals(req.getMethod().toLowerCase())){
				//download user file and encrypt
				File tmpFile = new File(file.getAbsolutePath()+".tmp");
				Downloader.downloadFile(url, 7, tmpFile.getAbsolutePath());


				FileInputStream fin = new FileInputStream(tmpFile);
				FileOutputStream fout = new FileOutputStream(file);
				encManager.encrypt(fin, fout);
				fin.close();
				tmpFile.delete();
				return false;
			}


			// download file
			Logger.logTrace("Acting as proxy");
			// Proxy path. For non-user-upload URLs the client's parameters are forwarded: in
			// postParams for POST, otherwise appended to the query. Example: GET "/c/p.php" with
			// a=1 becomes "/c/p.php?&a=" plus the encoded value. A "?" is added only when the URL
			// has none, and HashMap order decides the parameter order.
			HashMap<String, String> postParams = new HashMap<String, String>();
			if (!SyncUrlHelper.isUserUpload(url)) {
				boolean isPost = (req.getMethod() != null && req.getMethod().toLowerCase().equals("post"));
				if (!isPost && !req.getParams().isEmpty() && !url.contains("?")) {
					url += "?";
				}
				for (String parKey : req.getParams().keySet()) {
					String value = req.getParams().get(parKey);
					if (isPost) {
						postParams.put(parKey, value);
					} else {
						url += "&" + parKey + "=" + FileUtils.encodeParam(value);
					}
				}
				url = SyncUrlHelper.buildCourseUrl(url);
			}
			DownloadResult result;
			// A remote 404 becomes a local 404. Other DownloadExceptions propagate through the
			// outer catch to processSocket's 500 handler.
			try {
				result = 	Downloader.fetchResult(url, 20, range,
						postParams,fileData, req.getMethod());
			} catch (DownloadException e) {
				if (e.code == HttpURLConnection.HTTP_NOT_FOUND) {
					sendError(HTTP_NOT_FOUND, HTTP_NOT_FOUND);
					return true;
				} else {
					throw e;
				}
			}

			HashMap<String, String> headers = result.headers;

			// The 304 check is an exact string comparison between the client's If-Modified-Since
			// and the remote Last-Modified. It is skipped whenever a Range is present.
			String lastModified = result.headers.get("Last-Modified");
			String oldModify = req.getHeader("If-Modified-Since");
			if ((range == null && oldModify!=null && oldModify.equals(lastModified))) {
				Logger.logTrace("Devolver 304 not modified: "
						+ fileURLNoParams);
				sendHeader(HTTP_NOT_MODIFIED, result.contentType,
						-1, uri,
						lastModified, headers);

			} else {
				// The status line is rebuilt from the remote code and message, for example "200
				// OK". Remote headers are passed along, and because addHeader never overwrites,
				// they win over sendHeader's defaults for the same key.
				sendHeader(result.statusCode + " "
						+ result.statusMessage, result.contentType,
						result.contentLength, uri,
						lastModified, headers);

				boolean ok = FileUtils.copyStream(result.stream, out);
				Logger.logTrace("remote stream Length:"
						+ result.contentLength);
				Logger.logTrace("Copying remote stream (" + ok
						+ "):" + fileURLNoParams);
			}// end if lastmodified
			// Closes the streams here; returning true makes processMain return without serving a
			// local file.
			finish();
			return true;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Rethrows any throwable without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable is thrown as is. The
		// RuntimeException return type only lets callers write "throw sneakyThrow(t)".
		throw (T) thrown;
	}

	/**
	 * Sends a local file in one of four ways: a 304, a whole body, a 206 slice or a 416. Encrypted
	 * files are decrypted before ranges are applied, so ranges refer to plaintext offsets.
	 */
	private void serveFile(File file, String range, String fileURLNoParams, String uri) throws IOException {

		String oldModify = req.getHeader("If-Modified-Since");
		String lastModified = getModifiedStr(file);
		InputStream is = null;
		String status = HTTP_OK;
		String contentType = FileUtils.getMimeType(file);
		long contentLength = 0;
		HashMap<String, String> headers = new HashMap<String, String>();

		// Exact string match against getModifiedStr's format. It only succeeds when the client
		// echoes the Last-Modified value this server sent earlier.
		if (oldModify!=null && oldModify.equals(lastModified) && range==null) {
			Logger.logTrace("Devolver 304 not modified: "
					+ fileURLNoParams);
			sendHeader(HTTP_NOT_MODIFIED, contentType, -1, uri, lastModified);
			return;
		}

		// encrypted?
		if (!isEncrypted(fileURLNoParams)) {
			Logger.logTrace("Send File not encrypted: " + fileURLNoParams);

			is = new FileInputStream(file);
			contentLength = file.length();

		} else {
			// The whole file is decrypted into memory so its plaintext length is known and any
			// slice can be read from the byte array. Memory use equals the plaintext size.
			Logger.logTrace("Send File encrypted: " + fileURLNoParams);
			// tenemos un fichero encriptado, hay que intentar recibir rangos
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			InputStream ins = new FileInputStream(file);
			encManager.decrypt(ins, baos);
			is = new ByteArrayInputStream(baos.toByteArray());
			contentLength = baos.size();
		}
		// se comprueba el range
		long firstByte = 0;
		// Only "bytes=first-last" with a number before '-' is parsed, for example "bytes=100-199"
		// gives 100 and 199. For "bytes=100-" the first number parses, the empty second one
		// throws, and lastByte becomes -1, meaning "to the end".
		long lastByte = contentLength;
		if (range != null && range.startsWith("bytes=")) {
			range = range.substring("bytes=".length());
			int minus = range.indexOf('-');
			try {
				if (minus > 0) {
					firstByte = Long.parseLong(range.substring(0, minus));
					lastByte = Long.parseLong(range.substring(minus + 1));
				}
			} catch (NumberFormatException nfe) {
				lastByte = -1L;
			}
		}

		// Whole content is served when ranges are disabled, when no Range header was sent, or when
		// the first byte is negative.
		if (!acceptRange() || range == null || firstByte < 0) {
			// invalid range, serve whole content
		} else if (firstByte >= contentLength) {
			// return request not valid
			status = HTTP_RANGE_NOT_SATISFIABLE;
			// A start at or past the end is rejected. Example: "bytes=5000-" on a 4000-byte body
			// gives a 416 with "bytes 0-0/4000" and no body.
			headers.put("Content-Range", "bytes 0-0/" + contentLength);
			FileUtils.closeQuietly(is);
			sendHeader(status, contentType, -1, uri,
					lastModified, headers);
			return;
		} else {
			// An open-ended range ends at the last byte. Example: "bytes=100-" on 1000 bytes gives
			// 100-999, length 900, Content-Range "bytes 100-999/1000".
			if (lastByte < 0)
				lastByte = contentLength - 1;
			long rangeLength = lastByte - firstByte + 1;
			if (rangeLength < 0)
				rangeLength = 0;

			status = HTTP_PARTIAL_CONTENT;
			// Content-Length is put in first. sendHeader below passes the full length, but
			// addHeader keeps this range length.
			headers.put("Content-Length", "" + rangeLength);
			headers.put("Content-Range", "bytes " + firstByte + "-" + lastByte	+ "/" + contentLength);
			headers.put("Accept-Ranges", "bytes");
			Logger.logDebug("HAS RANGE:" + firstByte + "-" + lastByte);
		}

		sendHeader(status, contentType,	contentLength, uri, lastModified,	headers);

		// copyRange takes an exclusive end, hence lastByte+1.
		FileUtils.copyRange(is, out, firstByte, lastByte+1);
	}

	/**
	 * Maps a directory-like path to its index.html, or failing that index.htm, under the book's
	 * root directory. Returns null when neither exists. Example: "/course" becomes
	 * "/course/index.html" when that file is on disk; "/" is added only when the path lacks a
	 * trailing slash.
	 */
	private String processModifyPath(String fileURLNoParams) throws DownloadException {
		//get root directory of book
		File rootDir = SessionManager.getRootDir();
		String newUri = null;
		String sep =  (fileURLNoParams.endsWith("/"))?"":"/";

		if(new File(rootDir, FileUtils.toFilePath(fileURLNoParams +sep + "index.html")).exists()){
			newUri = fileURLNoParams.concat(sep).concat("index.html");
		}else if (new File(rootDir, FileUtils.toFilePath(fileURLNoParams +sep +"index.htm")).exists()) {
			newUri = fileURLNoParams.concat(sep).concat("index.htm");
		}
		return newUri;
	}

	/**
	 * Process the parsed request
	 *
	 */
	private void processMain() throws DownloadException, IOException {

		// A null request (nothing read) or a missing URL ends without a response here.
		// processSocket's finish(true) then writes the fallback 500.
		if(req==null){
			return;
		}
		String url = req.getURL();
		if(url==null){
			return;
		}
		req.log();

		// fileURLNoParams keeps its percent-encoding. The licence and handler steps use this
		// encoded form, and later steps use the decoded one.
		String fullURL = req.getURL();
		String fullUrlWithQuery = req.getUrlWithQuery();
		String fileURLNoParams = SyncUrlHelper.stripQuery(fullURL);

		//proccess login
		if(needCheckLicencia(fileURLNoParams)){
			Logger.logInfo("Licencia finalizada o apunto de finalizar");
			sendError(HTTP_FORBIDDEN,"Licencia finalizada");
			return;
		}

		// The bare root redirects to the session's page URL.
		if(fileURLNoParams.equals("/") || fileURLNoParams.equals("")){
			redirectIndexPage();
			return;
		}

		// DRM commands are handled before any file lookup, so they never touch the file system.
		if( processDRMHandler(req)){
			return;
		}//end handled

		File rootDir =  SessionManager.getRootDir();
		String fileURLNoParamsDecoded = FileUtils.decodeUrl(fileURLNoParams);
		String localUri =  fullUrlWithQuery;
		String range = req.getHeader("Range");

		// Replacing a directory with its index file lets the login and launcher checks see an
		// "index." file name.
		String newUri = processModifyPath(fileURLNoParamsDecoded);
		if(newUri!=null){
			fileURLNoParamsDecoded = newUri;
		}

		boolean redirected;
		// The assignment inside the condition reuses redirected, which later holds
		// processDownloadFile's result.
		if(  redirected = checkRedirectLoginPage(fileURLNoParamsDecoded)){
			Logger.logDebug("Redirecting login page");
			redirectLoginPage();
			return;
		}
		if(  redirected = checkRedirectLauncherPage(fileURLNoParamsDecoded)){
			Logger.logDebug("Redirecting launching page");
			sendRedirect(session.getHomePath());
			return;
		}

		// The disk path is derived from the full URL with its query, unless an index file was
		// substituted.
		localUri = (newUri!=null)?newUri:localUri;
		String offlineUri = SyncUrlHelper.resolveOfflinePath(localUri);

		Logger.logTrace("  create file from offlineUri:"+offlineUri);
		File file = (new File(offlineUri)).getCanonicalFile();
		// When the minified stylesheet is not on disk, the plain "e.css" under the root directory
		// is used instead.
		if (fileURLNoParamsDecoded.equals("/include/assets/e-min.css")
				&& !file.exists()){

			// no esta en el servidor usamos uno que está seguro en el offline
			fileURLNoParamsDecoded = "/include/assets/e.css";
			file = new File(rootDir, fileURLNoParamsDecoded).getCanonicalFile();
		}
		// The canonical file must lie under the canonical root. This rejects paths that resolve
		// outside it through ".." or links.
		if (!isInsideDir(rootDir.getCanonicalFile(), file)) {
			sendError(HTTP_FORBIDDEN, HTTP_FORBIDDEN);
			return;
		}

		// On false, the user upload was just stored, and control falls through to serve it.
		if ( !file.exists() || file.isDirectory()) {
			Logger.logDebug("  file no local, try downloading");
			redirected = processDownloadFile(fileURLNoParamsDecoded,
					file, range, url, req.getMethod());
			if(redirected){
				return;
			}
		}

		Logger.logTrace("  serve file");
		//send local file
		serveFile(file,range, fileURLNoParamsDecoded,  url);
		finish();
	}

	/**
	 * One shared EncManager instance, set in an instance initializer; it encrypts downloaded user
	 * uploads and decrypts files in serveFile.
	 */
	private EncManager encManager;
	{
		encManager = EncManager.getInstance();
	}

	private static final int cache_time = 60;

	/**
	 * Accepts ranges of bytes, by default true
	 * @return
	 */
	protected boolean acceptRange() {
		// Overridable hook. Returning false makes serveFile ignore Range and always send the whole
		// body.
		return true;
	}

	/**
	 * Check if the file needs decryption. By default all except plain files and local assets
	 * @param localFileName
	 * @return
	 */
	protected boolean isEncrypted(String localFileName) {
		// Overridable hook. Plain files and local assets are sent as stored; every other path is
		// decrypted before sending.
		return !(FileUtils.isPlainFile(localFileName) || FileUtils.isLocalAsset(localFileName));
	}


	/**
	 * finished is set by the first finish call and headerSended by sendHeader. Together they let
	 * the final finish(true) detect responses never completed and add a fallback reply.
	 */
	private boolean finished = false;
	private boolean headerSended = false;

	protected void finish() {
		finish(false);
	}

	/**
	 * Appends the request URL, when known, to the logged message.
	 */
	private void logFinishError(String msg) {
		String uri = null;
		if (req!=null){
			uri = req.getURL();
		}
		if (uri!=null){
			msg +=": " +uri;
		}
		Logger.logInfo(msg);

	}

	/**
	 * Finish response and close/flush all streams
	 * @param errControlSocket Try to detect if finish is called previously
	 */
	protected void finish(boolean errControlSocket) {

		//for developing check times socket is opened
		if (errControlSocket && !finished  && req!= null) {
			// errControlSocket true marks processSocket's final call and logs when nothing
			// finished the response. False marks an ordinary call and logs a second close.
			logFinishError("Socket no cerrado correctamente "+req.getURL());
		}else if(!errControlSocket && finished) {
			logFinishError("Socket cerrado dos veces "+req.getURL());
		}
		finished=true;

		// When no header was sent, a 500 with a fixed ASCII body is written; for ASCII,
		// message.length() equals the byte count.
		if (!headerSended) {
			try {
				String message = "SERVER INTERNAL ERROR: no header sended <hr>Example DRM Server";
				if (out != null) {
					sendHeader(HTTP_INTERNAL_ERROR, "text/html", message
							.length());
					out.write(message.getBytes("UTF-8"));
				}
			} catch (Exception ioe) {
			}
		}
		// Both streams come from the socket. Closing them after a flush ends the connection, so
		// one instance answers exactly one request.
		if (in != null) {
			try {
				in.close();
			} catch (Exception ioe) {
				Logger.logException(ioe);
			}
		}
		if (out != null) {
			try {
				out.flush();
				out.close();
			} catch (Exception ioe) {
				Logger.logException(ioe);
			}
		}
	}

	/**
	 * Send message with text/html contentType
	 * @param message
	 * @throws IOException
	 */
	public void sendCmd(String message) throws IOException {
		sendCmd("text/html", message);
	}

	/**
	 * Send a message with contentType
	 * @param contentType
	 * @param message
	 * @throws IOException
	 */
	public void sendCmd(String contentType, String message) throws IOException {
		// Length comes from the UTF-8 bytes so non-ASCII text is counted correctly. finish then
		// closes the connection.
		sendHeader(HTTP_OK, contentType, message.getBytes("UTF-8").length);
		out.write(message.getBytes("UTF-8"));
		finish();
	}

	/**
	 * Error codes passed to the login page as errorLocal
	 */
	public enum CPT_ERROR {
		/**
		 * Names of these constants are sent as the errorLocal query value by cptManageErrors.
		 */
		err_about_to_expire, err_expire,error_bookzip_no_subscription
	}

	public void redirectInitPage() throws IOException{
		sendRedirect("/drm:DRMinit");
	}
	/**
	 * Send a redirect to corresponding login page
	 */
	public void redirectLoginPage() throws IOException {
		sendRedirect(session.buildLoginUrl());
	}

	/**
	 * Send redirect to login with message CPT_ERROR.
	 * @param cpt
	 * @throws IOException
	 */
	public void redirectLoginPageWithErrorLocal(String cpt) throws IOException {
		// Adds or replaces errorLocal on the session's login URL.
		sendRedirect(SyncUrlHelper.setQueryParam(session.buildLoginUrl() , "errorLocal", cpt));
	}


	/**
	 * Web access
	 * @throws IOException
	 */
	public void redirectWebAccess() throws IOException{
		sendRedirect(SessionManager.getColaboradorUrl());
	}

	public void cptManageErrors(CPT_ERROR cpt) throws IOException {
		// Example: err_expire becomes errorLocal=err_expire on the login URL.
		redirectLoginPageWithErrorLocal(cpt.name());
	}

	/**
	 * Redirect to alert page with message and a link to another page
	 * @param message
	 * @param urlLink
	 * @throws IOException
	 */
	public void redirectAlertMessage(String message, String urlLink) throws IOException {
		// Both the message and the return link are URL-encoded into the query of the alert page.
		String location = "/blink:alert" + "?msg=" + FileUtils.encodeUrl(message);
		sendRedirect( location+ "&url=" + FileUtils.encodeUrl(urlLink));
	}

	/**
	 * Return to home page according to session data.
	 * @throws IOException
	 */
	public void redirectIndexPage() throws IOException {
		sendRedirect(session.getPageUrl());
	}

	/**
	 * Add cache headers according to type and use
	 * @param status
	 * @param headers
	 * @param uri
	 * @param lastModified
	 */
	private void addCacheHeadersForFile(String status,HashMap<String, String> headers, String uri, String lastModified){
		// Responses with no source uri, such as redirects and errors, are never cached. Values
		// already present in headers are kept because addHeader never overwrites.
		if(uri==null){
			addHeader(headers, "Cache-Control", "no-store, no-cache, must-revalidate");
			addHeader(headers, "Expires", "Mon, 26 Jul 1997 05:00:00 GMT");
			return;
		}

		//only user uploaded files in pro and formacion can be cached
		boolean userFiles, publicFiles;
		// The non-short-circuit & evaluates both sides. Both flags start true only for paths under
		// /useruploads2/ in the pro or formacion environment. publicFiles then stays true only
		// when status is neither the HTTP_OK nor the HTTP_NOT_MODIFIED constant object.
		publicFiles = userFiles = uri.startsWith("/useruploads2/")
				&  (AppConfig.environment == Environment.pro
				|| AppConfig.environment == Environment.formacion);
		publicFiles = publicFiles &(status != HandlerItf.HTTP_OK &&
				status != HandlerItf.HTTP_NOT_MODIFIED);

		//no cachear localdata files
		if(uri.startsWith("/localdata/")){
			// Files under /localdata/ never get Last-Modified, so unless public they fall to the
			// no-store branch.
			lastModified = null;
		}
		if(publicFiles){
			addHeader(headers, "Cache-Control", "max-age=83600");
			// Expires is the current time plus one hour, formatted like Last-Modified.
			addHeader(headers, "Expires", getModifiedStr(new Date(System.currentTimeMillis() + 60*60*1000)));

			if(lastModified!=null){
				addHeader(headers, "Last-Modified", lastModified);
			}
		}else if(lastModified!=null){
			// With a Last-Modified value, browsers are told to revalidate and given an expiry in
			// the past. Their If-Modified-Since then reaches serveFile's 304 check.
			addHeader(headers, "Last-Modified", lastModified);
			addHeader(headers, "Cache-Control", "must-revalidate");
			addHeader(headers, "Expires", "Mon, 26 Jul 1997 05:00:00 GMT");
		}else{
			addHeader(headers, "Cache-Control", "no-store, no-cache, must-revalidate");
			addHeader(headers, "Expires", "Mon, 26 Jul 1997 05:00:00 GMT");
		}
	}

	/**
	 * First value wins. Keys are case-sensitive, so "content-type" and "Content-Type" can both end
	 * up in the map.
	 */
	private void addHeader(HashMap<String, String> headers, String key, String value){
		if (!headers.containsKey(key)){
			headers.put(key,value);
		}
	}

	/**
	 * Tries the exact key first, then its lowercase form. The header is removed only when its
	 * value equals value exactly, so "chunked" is removed while "gzip, chunked" stays.
	 */
	private void removeHeader(HashMap<String, String> headers, String key, String value){
		String headerValue = headers.get(key);
		if(headerValue == null){
			//try lowercase
			key = key.toLowerCase();
			headerValue = headers.get(key);
		}
		if (value!=null && value.equals(headerValue)){
			headers.remove(key);
		}
	}

	/**
	 * Send header
	 * @param status
	 * @param mimeType
	 * @param contentLength
	 * @throws IOException
	 */
	public void sendHeader(String status, String mimeType, long contentLength) throws IOException {
		// A null origin means the cache logic emits no-store headers.
		sendHeader(status, mimeType, contentLength, null);
	}

	/**
	 * Send header
	 * @param status
	 * @param mimeType
	 * @param contentLength
	 * @param origin
	 * @throws IOException
	 */
	public void sendHeader(String status, String mimeType, long contentLength, String origin) throws IOException {
		sendHeader(status, mimeType, contentLength,  origin, null);
	}
	/**
	 * Send header
	 * @param status
	 * @param mimeType
	 * @param contentLength
	 * @param originContent
	 * @param lastModified
	 * @throws IOException
	 */
	public void sendHeader(String status, String mimeType, long contentLength, String originContent, String lastModified) throws IOException {

		sendHeader(status,  mimeType,  contentLength,  originContent,  lastModified, null);
	}


	/**
	 * SimpleDateFormat is not thread-safe, so this shared instance is used only inside
	 * synchronized blocks. It formats in the default time zone with a numeric offset.
	 */
	private static final SimpleDateFormat modified_sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
	private String getModifiedStr(File file) {
		//Use a rounded date
		long time = file.lastModified() / 1000 * 1000;
		return getModifiedStr(time);
	}
	private String getModifiedStr(long time) {
		synchronized (modified_sdf) {
			return modified_sdf.format(new Date(time));
		}
	}
	private String getModifiedStr(Date date) {
		synchronized (modified_sdf) {
			return modified_sdf.format(date);
		}
	}


	/**
	 * Send header with headers
	 * @param status
	 * @param mimeType
	 * @param contentLength
	 * @param originContent
	 * @param lastModified
	 * @param headers
	 * @throws IOException
	 */
	public void sendHeader(String status, String mimeType, long contentLength, String originContent, String lastModified, HashMap<String, String> headers) throws IOException {
		// Marked before any write, so finish adds no fallback even if writing fails. The map is
		// copied so the caller's map is left unchanged.
		headerSended = true;
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		headers = new HashMap<String, String>(headers);

		if (mimeType != null) {
			addHeader(headers, "Content-Type", mimeType);
		}
		// Zero or negative lengths, such as the -1 used for 304 and 416, produce no Content-Length
		// header.
		if (contentLength > 0) {
			addHeader(headers, "Content-Length", String.valueOf(contentLength));
		}
		addHeader(headers, "Access-Control-Allow-Origin","*");
		addHeader(headers, "Connection", "keep-alive");

		//gestionamos cache headers
		addCacheHeadersForFile(status, headers, originContent, lastModified);

		removeHeader(headers, "Transfer-Encoding","chunked");
		//force text/html for html files
		if(originContent!=null){
			String ext = SyncUrlHelper.getExtension(originContent);
			if (ext.equals("htm") || ext.equals("html")) {
				addHeader(headers, "Content-Type", "text/html");
			}
		}

		// Header order follows HashMap iteration and is unspecified; an empty line then ends the
		// header block.
		out.write(("HTTP/1.0 " + status + "\r\n").getBytes("UTF-8"));
		for (String key : headers.keySet()) {
			String value = headers.get(key);
			out.write((key + ": " + value + "\r\n").getBytes("UTF-8"));
		}
		out.write("\r\n".getBytes("UTF-8"));
		out.flush();
	}

	/**
	 * send Redirect, use meta refresh and location header
	 * @param url
	 * @throws IOException
	 */
	public void sendRedirect(String url) throws IOException {
		// Sends both a 301 with a lowercase location header and a meta refresh with zero delay.
		// The url is inserted as given.
		String message = "<meta http-equiv='refresh' content='0;url="
				+ url + "' />";

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("location", url);
		sendHeader(HTTP_REDIRECT, "text/html", message
				.getBytes("UTF-8").length,	null, null, headers);
		out.write(message.getBytes("UTF-8"));
		finish();
	}

	/**
	 * Send install progress page with a delayed refresh
	 * @param install
	 * @param url
	 * @throws IOException
	 */
	public void sendInstallProgressPureOffline(boolean install, String url) throws IOException {
		// Returns 200 with a page that refreshes to url after two seconds, so the client keeps
		// polling. During installation the session's status HTML is appended.
		String message = "<meta http-equiv='refresh' content='2;url="
				+ url + "' />";

		if(install){
			message+="INSTALLING...";
			message += session.getStatusHtml();
		}

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("location", url);
		sendHeader(HTTP_OK, "text/html", message
				.getBytes("UTF-8").length,	null, null, headers);
		out.write(message.getBytes("UTF-8"));
		finish();
	}



	/**
	 * Send Top redirect
	 * @param url
	 * @throws IOException
	 */
	public void sendTopRedirect(String url) throws IOException {
		// A script sets the top window's location so that a page loaded inside frames replaces the
		// whole window.
		String message = "";
		message += "<html><body>";
		message += "<script>";
		message += "window.top.location.href='" + url+"'";
		message += "</script>";
		message += "</body</html";
		sendHeader(HTTP_OK, "text/html", message.getBytes("UTF-8").length);
		out.write(message.getBytes("UTF-8"));
		finish();
	}

	/**
	 * Send error and finish
	 * @param errstatus
	 * @param message
	 * @throws IOException
	 */
	public void sendError(String errstatus, String message)	throws IOException {
		// Every error body gets the same footer appended; finish then closes the connection.
		message += "<hr>Example DRM Server";
		sendHeader(errstatus, "text/html", message.getBytes("UTF-8").length);
		out.write(message.getBytes("UTF-8"));
		finish();
	}

	// ----------------------------------------------------------------------//

	DRMRequest req;
	/**
	 * Socket streams, set by process. in is read once for the request, out is used by every send
	 * method, and both are closed by finish.
	 */
	private InputStream in;
	private OutputStream out;
	private SessionManager session;

	/**
	 * Reads at most 8192 bytes in one read, so the request line and headers must arrive in that
	 * first read. out is set before in so later errors can still be sent.
	 */
	private DRMRequest process(Socket sock) throws IOException {

		DRMRequest ret = null;
		out = sock.getOutputStream();
		in = sock.getInputStream();
		if (in == null) {
			return null;
		}
		int bufsize = 8192;
		byte[] buf = new byte[bufsize];
		int rlen = in.read(buf, 0, bufsize);
		if ( rlen <= 0 ) {
			return null;
		}
		// Create a BufferedReader for parsing the header.
		ByteArrayInputStream hbis = new ByteArrayInputStream(buf, 0, rlen);
		BufferedReader hin = new BufferedReader(new InputStreamReader(hbis));
		HashMap<String, String> pre = new HashMap<String, String>();
		HashMap<String, String> params = new HashMap<String, String>();
		HashMap<String, String> headers = new HashMap<String, String>();
		HashMap<String, String> files = new HashMap<String, String>();

		// Decode the header into params and header java properties
		decodeHeader(hin, pre, params, headers);

		String method = pre.get("method");
		String uri = pre.get("uri");

		// Remaining body size. It starts unbounded and is replaced by Content-Length parsed as an
		// int; an unparseable value is ignored.
		long size = Long.MAX_VALUE;

		// If the method is POST, there may be parameters
		// in data section, too, read it: multipart-content
		boolean postLine = false;

		String contentLength = headers.get("content-length");
		if (contentLength != null) {
			try {
				size = Integer.parseInt(contentLength);
			} catch (NumberFormatException ex) {
			}
		}

		int splitbyte = 0;

		// Scans for the CRLF CRLF that ends the headers. Example: "GET / HTTP/1.0\r\n\r\n" has it
		// at 14-17, so splitbyte ends at 17 and the ++ below makes it 18, the first body byte,
		// which here equals rlen.
		while (splitbyte < rlen) {
			if (buf[splitbyte] == '\r' && buf[++splitbyte] == '\n'
					&& buf[++splitbyte] == '\r' && buf[++splitbyte] == '\n') {
				postLine = true;
				break;
			}
			splitbyte++;
		}
		splitbyte++;

		// Read the request body
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// A body is read only when the header end was found in the first read.
		if ( postLine ) {

			// Body bytes already in the first read are kept and subtracted from the remaining
			// size. Example: Content-Length 100 with 40 body bytes already read leaves 60 to read.
			if (splitbyte < rlen) {
				baos.write(buf, splitbyte, rlen - splitbyte);
				if (splitbyte < rlen) {
					size -= rlen - splitbyte;
				}
			} else if (!postLine || size == Long.MAX_VALUE) {
				// No body bytes arrived and there is no Content-Length, so nothing more is read.
				size = 0;
			}

			// Now read all the body
			buf = new byte[512];
			// Reads 512-byte chunks until the declared size is consumed or the stream ends.
			while (rlen >= 0 && size > 0) {
				rlen = in.read(buf, 0, 512);
				if (rlen < 0) break;
				size -= rlen;
				baos.write(buf, 0, rlen);
			}
			// buf now holds just the body, so the multipart byte offsets computed later refer to
			// body positions.
			buf = baos.toByteArray();
			ByteArrayInputStream bis = new ByteArrayInputStream(buf);
			BufferedReader bin = new BufferedReader(new InputStreamReader(bis, "UTF-8"));


			// If the method is POST, there may be parameters
			// in data section, too, read it:
			if (method.equalsIgnoreCase("POST")) {
				// The first token before ';' or space is the media type. For "multipart/form-data;
				// boundary=abc", the next token "boundary=abc" splits on '=' to give "abc".
				String contentType = "";
				String contentTypeHeader = headers.get("content-type");
				StringTokenizer st = new StringTokenizer(contentTypeHeader != null ? contentTypeHeader : "", "; ");
				if (st.hasMoreTokens()) {
					contentType = st.nextToken();
				}

				if (contentType.equalsIgnoreCase("multipart/form-data")) {
					// Handle multipart/form-data
					if (!st.hasMoreTokens()) {
						sendError(HTTP_BADREQUEST, "BAD REQUEST: Content type is multipart/form-data but boundary missing. Usage: GET /example/file.html");
					}
					String boundaryExp = st.nextToken();
					st = new StringTokenizer(boundaryExp, "=");
					if (st.countTokens() != 2) {
						sendError(HTTP_BADREQUEST, "BAD REQUEST: Content type is multipart/form-data but boundary syntax error. Usage: GET /example/file.html");
					}
					st.nextToken();
					String boundary = st.nextToken();

					decodeMultipartData(boundary, buf, bin , params, files);
				} else {
					// A non-multipart POST body is read in 512-char chunks until it ends with CRLF
					// or the stream ends, then trimmed and decoded into params.
					String content = "";
					char chunk[]=new char[512];

					int numRead = bin.read(chunk);
					while ( numRead >= 0 &&
							! content.endsWith("\r\n") ) {
						content += String.valueOf(chunk,0,numRead);
						if(numRead>0){
							numRead = bin.read(chunk);
						}
					}

					content = content.trim();
					decodeParms(content, params);
				}
			}
		}

		//create new requestLine
		ret = new DRMRequest(uri, method, headers, params, files);

		// The parsed uri and method go into the request together with the header, parameter and
		// file maps.
		return ret;
	}

	/**
	 * Decodes the sent headers and loads the data into Key/value pairs
	 */
	private void decodeHeader(BufferedReader in, HashMap<String, String> pre, HashMap<String, String> params, HashMap<String, String> headers) {
		// The request line is "METHOD URI [VERSION]". The query string is decoded into params and
		// the path is percent-decoded.
		try {
			// Read the request line
			String inLine = in.readLine();
			if (inLine == null) {
				return;
			}

			StringTokenizer st = new StringTokenizer(inLine);
			if (!st.hasMoreTokens()) {
				sendError(HTTP_BADREQUEST, "BAD REQUEST: Syntax error. Usage: GET /example/file.html");
			}

			String method = st.nextToken();
			pre.put("method", method);

			if (!st.hasMoreTokens()) {
				sendError(HTTP_BADREQUEST, "BAD REQUEST: Missing URI. Usage: GET /example/file.html");
			}

			String uri = st.nextToken();

			// Decode parameters from the URI
			int qmi = uri.indexOf('?');
			if (qmi >= 0) {
				decodeParms(uri.substring(qmi + 1), params);
				uri = decodePercent(uri.substring(0, qmi));
			} else {
				uri = decodePercent(uri);
			}

			// If there's another token, it's protocol version,
			// followed by HTTP headers. Ignore version but parse headers.
			if (st.hasMoreTokens()) {
				// Headers are read only when a version token follows the URI. Names are lowercased
				// and values trimmed, and a repeated name keeps its last value.
				String line = in.readLine();
				while (line != null && line.trim().length() > 0) {
					int p = line.indexOf(':');
					headers.put(line.substring(0, p).trim().toLowerCase(), line.substring(p + 1).trim());
					line = in.readLine();
				}
			}

			// uri is stored only after the headers parse, so after an IOException pre has no uri.
			pre.put("uri", uri);
		} catch (IOException ioe) {
			try {
				sendError(HTTP_INTERNAL_ERROR, "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Decodes the Multipart Body data and put it into Key/Value pairs.
	 */
	private void decodeMultipartData(String boundary, byte[] fbuf, BufferedReader in, HashMap<String, String> params,	HashMap<String, String> files) {
		// Text lines from the reader supply headers and plain field values. File contents are cut
		// from the raw byte buffer at boundary offsets, so binary data is never passed through
		// character decoding.
		try {

			// boundaryIdxs tabla con los inicios de los límites
			int boundaryIdxs[] = getBoundaryPositions(fbuf, boundary.getBytes("UTF-8"));
			// bposition counts the boundaries reached. After the increment below, the current part
			// lies between boundaryIdxs[bposition-2] and boundaryIdxs[bposition-1]; the first part
			// uses indexes 0 and 1.
			int bposition = 1;
			String mpline = in.readLine();
			while (mpline != null) {

				if (mpline.indexOf(boundary) == -1) {
					sendError(
							HTTP_BADREQUEST,
							"BAD REQUEST: Content type is multipart/form-data but next chunk does not start with boundary. Usage: GET /example/file.html");
				}
				bposition++;

				// Parse the reset of the header lines
				mpline = in.readLine();
				HashMap<String, String> headers = new HashMap<String, String>();
				while (mpline != null && mpline.trim().length() > 0) {
					int p = mpline.indexOf(':');
					if (p != -1) {
						headers.put(mpline.substring(0, p).trim().toLowerCase(), mpline.substring(p + 1).trim());
					}
					mpline = in.readLine();
				}

				if (mpline != null) {
					String contentDisposition = headers.get("content-disposition");
					if (contentDisposition == null) {
						sendError(HTTP_BADREQUEST, "BAD REQUEST: Content type is multipart/form-data but no content-disposition info found. Usage: GET /example/file.html");
					}
					StringTokenizer st = new StringTokenizer(contentDisposition, ";");
					HashMap<String, String> disposition = new HashMap<String, String>();
					while (st.hasMoreTokens()) {
						String token = st.nextToken();
						int p = token.indexOf('=');
						if (p != -1) {
							disposition.put(token.substring(0, p).trim().toLowerCase(), token.substring(p + 1).trim());
						}
					}
					String pname = disposition.get("name");
					// The name value is quoted, and the first and last characters are stripped:
					// name="file" gives file.
					pname = pname.substring(1, pname.length() - 1);

					String value = "";
					// A part without its own content-type is a text field. Its lines are joined
					// without line breaks until the boundary line, where the text before the
					// boundary minus its two-character prefix is kept.
					if (headers.get("content-type") == null) {
						while (mpline != null && mpline.indexOf(boundary) == -1) {
							mpline = in.readLine();
							if (mpline != null) {
								int boundaryPos = mpline.indexOf(boundary);
								if (boundaryPos == -1) {
									value += mpline;
								} else {
									value += mpline.substring(0, boundaryPos - 2);
								}
							}
						}
					} else {
						if (bposition > boundaryIdxs.length) {
							sendError(HTTP_INTERNAL_ERROR, "Error processing request");
						}
						// File data starts after the part's blank header line and ends 4 bytes
						// before the next boundary. Example: data at 300 and boundary at 500 give
						// 196 bytes.
						int offset = stripMultipartHeaders(fbuf, boundaryIdxs[bposition - 2]);
						String path = saveTmpFile(fbuf, offset, boundaryIdxs[bposition - 1] - offset - 4);
						files.put(pname, path);
						// The quoted filename becomes the parameter value, and the temp-file path
						// is stored under the same field name in files.
						value = disposition.get("filename");
						value = value.substring(1, value.length() - 1);
						// Skips the file's text lines until the next boundary, which becomes the
						// next loop's starting line.
						do {
							mpline = in.readLine();
						} while (mpline != null && mpline.indexOf(boundary) == -1);
					}
					params.put(pname, decodePercent(value));
				}
			}
		} catch (IOException ioe) {
			try {
				sendError(HTTP_INTERNAL_ERROR, "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Find the byte positions where multipart boundaries start.
	 */
	public int[] getBoundaryPositions(byte[] b, byte[] boundary) {
		// On a mismatch, i is rewound by the partial match length so every start position is
		// retried. Example: finding "aab" in "aaab" fails at index 2, rewinds, and matches at 1.
		// After a full match the counter resets, so matches never overlap.
		int matchcount = 0;
		int matchbyte = -1;
		List<Integer> matchbytes = new ArrayList<Integer>();
		for (int i = 0; i < b.length; i++) {
			if (b[i] == boundary[matchcount]) {
				if (matchcount == 0) {
					matchbyte = i;
				}
				matchcount++;
				if (matchcount == boundary.length) {
					matchbytes.add(matchbyte);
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
		for (int i = 0; i < ret.length; i++) {
			ret[i] = matchbytes.get(i);
		}
		return ret;
	}

	/**
	 * Saves a part of the buffer to a temporary file and returns its path.
	 */
	String saveTmpFile(byte[] b, int offset, int len) {
		// Copies len bytes from offset, stopping at the end of the buffer, into a new "sm_" file
		// in java.io.tmpdir. Returns "" when len is not positive or writing fails.
		String path = "";
		if (len > 0) {
			byte[] buf = new byte[len];
			int src = offset;
			for (int dst = 0; dst < len && src < b.length; dst++, src++) {
				buf[dst] = b[src];
			}
			String tmpdir = System.getProperty("java.io.tmpdir");
			try {
				File temp = File.createTempFile("sm_",	"", new File(tmpdir));
				OutputStream out = new FileOutputStream(temp);
				out.write(buf);
				out.close();
				path = temp.getAbsolutePath();
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		return path;
	}

	/**
	 * It returns the offset separating multipart file headers from the file's data.
	 */
	int stripMultipartHeaders(byte[] b, int offset) {
		// Finds the CRLF CRLF after offset and returns the index just past it, where the part's
		// data begins.
		int i = 0;
		for (i = offset; i < b.length; i++) {
			if (b[i] == '\r' && b[++i] == '\n' && b[++i] == '\r'	&& b[++i] == '\n') {
				break;
			}
		}
		return i + 1;
	}

	/**
	 * Decodes a percent-encoded string.
	 */
	private String decodePercent(String str) {
		// All percent-decoding here is delegated to FileUtils.decodeUrl.
		return FileUtils.decodeUrl(str);
	}

	/**
	 * Decodes parameters in percent-encoded URI-format ( e.g. "name=Jack%20Daniels&pass=Single%20Malt" ) and
	 * adds them to the given map. NOTE: this doesn't support multiple identical keys.
	 */
	private void decodeParms(String parms, HashMap<String, String> p) {

		// Example: "a=1&b=x%20y" gives a→1 and b→"x y". Pairs without '=' are skipped, keys are
		// trimmed, and a repeated key keeps its last value.
		if (parms == null) {
			return;
		}

		StringTokenizer st = new StringTokenizer(parms, "&");
		while (st.hasMoreTokens()) {
			String e = st.nextToken();
			int sep = e.indexOf('=');

			if (sep >= 0) {
				p.put(decodePercent(e.substring(0, sep)).trim(),
						decodePercent(e.substring(sep + 1)));
			}
		}
	}

	/**
	 * Dectect special uploads
	 *
	 * @return
	 */
	private boolean isUploadFileGeneric() {
		// upload hack

		if (req.getURL().contains("upload_swf.php")
				|| req.getUrlWithQuery().contains("uploadFile.upload")) {
			// An upload is recognized when the path contains upload_swf.php or the full URL
			// contains uploadFile.upload.
			return true;
		}
		return false;
	}

	private SFileUploadData createSFileUploadData() {
		// Null for other requests.
		if (!isUploadFileGeneric()) {
			return null;
		}
		// upload file
		HashMap<String, String> params = req.getParams();
		// The form field is "files", or "Filedata" for upload_swf.php. Its temp-file path comes
		// from the request's files and its original file name from the params, as
		// decodeMultipartData stored them.
		String name = getFileDataNameFromMultipart();
		String filePath = req.getFile(name);
		String origName = params.get(name);
		String contentType = "application/octet-stream";
		String charset = "UTF-8";
		return new SFileUploadData(name, filePath, origName, contentType, charset,params);
	}

	private String getFileDataNameFromMultipart() {
		// upload file
		String name = "files";
		if (req.getURL().contains("upload_swf.php")) {
			name = "Filedata";
		}
		return name;
	}

	private boolean isRWResource(){
		// A read/write resource is one with app=work and an idActivity parameter.
		if ("work".equals(req.getParam("app"))
				&& req.getParam("idActivity") != null) {

			return true;
		} else {
			return false;
		}
	}

	private boolean isUploadingRWResource(){
		if (isUploadFileGeneric() && isRWResource()){
			return true;
		}
		return false;
	}

	/**
	 * Copy an uploaded r/w resource into the localdata folder of its idActivity
	 * @param origUrl
	 * @param origName
	 */
	private void copyRWResource(String origUrl, String origName) {

		// The destination is /localdata/r/w/<idActivity>/<origName> under the base dir. Canonical
		// paths must stay inside the r/w base and the activity dir, so an idActivity such as
		// "../x" is logged and nothing is copied.
		String idActivity = req.getParam("idActivity");

		if (isRWResource()) {
			Logger.logDebug("Copying localdata resource");
			String path = "/localdata/r/w/" + idActivity + "/";
			String dest = SyncUrlHelper.prependBaseDir(path);
			File destDir = new File(dest);
			File destFile = new File(destDir, origName);
			try {
				File baseDir = new File(SyncUrlHelper.prependBaseDir("/localdata/r/w/")).getCanonicalFile();
				File canonicalDestDir = destDir.getCanonicalFile();
				File canonicalDestFile = destFile.getCanonicalFile();
				if (!(canonicalDestDir.equals(baseDir) || isInsideDir(baseDir, canonicalDestDir))
						|| !isInsideDir(canonicalDestDir, canonicalDestFile)) {
					Logger.logError("Invalid localdata resource path: " + path + origName);
					return;
				}
			} catch (IOException e) {
				Logger.logException(e);
				return;
			}
			// The activity directory is created on first use before copying.
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
			FileUtils.copyFile(new File(origUrl), destFile);
		}

	}

	private static boolean isInsideDir(File dir, File target) {
		// A separator is appended so prefix matching respects directory bounds. "/data/root2/a" is
		// not inside "/data/root", and the dir itself is not inside itself, which is why
		// copyRWResource tests equality separately.
		String dirPath = dir.getPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath += File.separator;
		}
		return target.getPath().startsWith(dirPath);
	}
}
