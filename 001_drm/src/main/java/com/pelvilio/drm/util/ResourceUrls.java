package com.pelvilio.drm.util;

import com.pelvilio.drm.DRMServer;
import com.pelvilio.drm.common.SessionManager;
import com.pelvilio.drm.common.DownloadException;
import com.pelvilio.drm.common.ElementType;
import com.pelvilio.drm.common.SyncCallback;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Resource URL construction and local/remote path resolution utilities.
 */
public class ResourceUrls implements SyncCallback {

    /* -------------------------------------------------------------------------
     * Public API — these are the main resolution entry points
     * ------------------------------------------------------------------------- */

    /**
     * Resolves a blink server URL or relative path to a locally accessible resource URL
     * if the file exists locally, to the user upload URL for user uploads, and otherwise
     * to a local resource URL for server or local URLs. Any other URL is returned as-is.
     */
    public static String resolveResourcePath(String url) {
        // The cached-copy check runs first, so a URL with a local file wins over the upload and
        // server rules; it goes through transformUrlToLocalPath, which may hit the disk.
        if (isLocalFileUrl(url)) {
            return toLocalResourceUrl(url);
        }
        if (isUserUploadPath(url)) {
            return resolveUserUploadUrl(url);
        }
        // URLs on the remote server and local or relative ones are served through the local
        // server; absolute URLs on any other host come back unchanged.
        if (url.startsWith(DRMServer.getUrlServer()) || isLocalOrRelativeUrl(url)) {
            return toLocalResourceUrl(url);
        }
        return url;
    }

    /**
     * Builds the server URL used to fetch the incremental diff (structural sync).
     *
     * <p>Adds {@code elemid} and {@code elem} only when an element kind is given.
     */
    public static String buildDiffUrl(String lastSyncro, String scope, boolean forced, int idCurso,
            ElementType elementKind, int synchromode) {
        // Two templates keep elemid and elem out of the query entirely when no element kind is
        // given.
        String template = elementKind != null
            ? "/LMS/downloaderPlus.php?op=getdiff&device=browser&last_update={last_update}&scope={scope}&forced={forced}&UUID={uuid}&elemid={elemid}&elem={elem}&synchromode={synchromode}"
            : "/LMS/downloaderPlus.php?op=getdiff&device=browser&last_update={last_update}&scope={scope}&forced={forced}&UUID={uuid}&synchromode={synchromode}";

        // buildRequestUrl fills {uuid} first. The template already holds "device=", so
        // appendRequestParams does not add device=blinkoffline here.
        String url = buildRequestUrl(template, DRMServer.getUrlServer());
        // A null or empty value removes the whole "&last_update={last_update}" pair rather than
        // leaving an empty parameter.
        url = replacePlaceholder(url, "last_update", lastSyncro, true);
        url = replacePlaceholder(url, "scope", scope, true);
        url = replacePlaceholder(url, "forced", forced ? "1" : "0", true);
        if (elementKind != null) {
            url = replacePlaceholder(url, "elemid", Integer.toString(idCurso), true);
            url = replacePlaceholder(url, "elem", elementKind == null ? null : elementKind.name().toLowerCase(Locale.ENGLISH), true);
        }
        // The server receives one less than synchromode; for example, 3 is sent as
        // synchromode=2.
        url = replacePlaceholder(url, "synchromode", Integer.toString(synchromode - 1), true);
        return url;
    }

    /**
     * Resolves a user upload path to its full URL, either on the blink resources host
     * when configured or under {@code /useruploads/ID/} on the server.
     */
    public static String resolveUserUploadUrl(String resourcePath) {
        // normalizePath turns "/useruploads/ID/<token>/a.png" into "/useruploads/a.png", so the
        // prefix test below sees one form.
        resourcePath = normalizePath(resourcePath, false);
        String blinkResourcesHost = SessionManager.getInstance().getSettings().getBlinkResourcesHost();
        String resolved;
        if (blinkResourcesHost == null) {
            String urlServer = DRMServer.getUrlServer();
            if (resourcePath.startsWith("/useruploads/")) {
                // Keeps the leading slash of the remaining path
                resourcePath = resourcePath.substring(12);
            }
            // Only spaces are escaped, because {path} is filled without encoding so that its
            // slashes survive.
            String encodedResourcePath = resourcePath.replace(" ", "%20");
            // {userToken} is filled inside buildRequestUrl. The path keeps its leading slash,
            // which gives ".../<token>//a%20b.png" until it is collapsed. The path is filled
            // first, so the device params follow a query string the path already carries.
            resolved = replacePlaceholder("/useruploads/ID/{userToken}/{path}", "path", encodedResourcePath, false);
            resolved = buildRequestUrl(resolved, urlServer);
        } else {
            resolved = buildRequestUrl(resourcePath, blinkResourcesHost);
        }
        // This collapses the doubled slash between the token and the path.
        return collapseSlashes(resolved);
    }

    /**
     * Resolves the local file path for a user's generated image.
     */
    public static String getUserImagePath(int userId) {
        String gen_path = "/localdata//images_gen/u{userid}.png";
        // The doubled slash in the template is collapsed here; userId 42 ends as "<data
        // root>/localdata/images_gen/u42.png".
        gen_path = prependLocalDataRoot(gen_path);
        gen_path = replacePlaceholder(gen_path, "userid", String.valueOf(userId), true);
        return gen_path;
    }

    /* -------------------------------------------------------------------------
     * Public API — URL builders for upload/transmit operations
     * ------------------------------------------------------------------------- */

    /**
     * Builds the URL for checking the last messages update on the server.
     */
    public static String buildLastMessagesUrl(String lastSyncro) {
        String url = "/LMS/uploaderPlus.php?op=lastmessagesupdate&lastsyncro={lastsyncro}";
        url = buildRequestUrl(url, DRMServer.getUrlServer());
        url = replacePlaceholder(url, "lastsyncro", lastSyncro, true);
        return url;
    }

    /**
     * Builds the URL reporting download status to the server.
     */
    public static String buildDownloadOkUrl(String status, String lastSync,
        String scope, int phase, int downloadsZipsTime, String idElement, String errorMsg) {
        String okURL = "/LMS/downloaderOK.php?last_update={last_update}&UUID={uuid}&status={status}&scope={scope}&phase={phase}&downloadsZipsTime={downloadsZipsTime}";
        okURL = buildRequestUrl(okURL, DRMServer.getUrlServer());
        okURL = replacePlaceholder(okURL, "status", status, true);
        okURL = replacePlaceholder(okURL, "last_update", lastSync, true);
        // The scope must not be null. "lms2" is reported as "lms".
        okURL = replacePlaceholder(okURL, "scope", scope.equals("lms2") ? "lms" : scope, true);
        okURL = replacePlaceholder(okURL, "phase", String.valueOf(phase), true);
        okURL = replacePlaceholder(okURL, "downloadsZipsTime", String.valueOf(downloadsZipsTime), true);
        // These two are added after buildRequestUrl, so appendRequestParams never sees them. The
        // error text is encoded as a query value.
        if (idElement != null) {
            okURL += "&idElement=" + idElement;
        }
        if (errorMsg != null) {
            okURL += "&errorInfo=" + FileUtils.encode(errorMsg);
        }
        return okURL;
    }

    /* -------------------------------------------------------------------------
     * Public API — Course player URL transformation
     * ------------------------------------------------------------------------- */

    /**
     * Transforms a course player URL like {@code coursePlayer/clases2_idclase_XX_idcurso_YY.htm}
     * into the {@code ?} query-string form expected by the player backend.
     */
    public static String transformCoursePlayerUrl(String url) {
        // For example, "coursePlayer/clases2_idclase_12_idcurso_34.htm" becomes
        // "coursePlayer/clases2.php?idclase=12&idcurso=34".
        if (url.contains("librodigital_html_") || url.contains("coursePlayer/clases2_")) {
            url = url.replace("librodigital_html_", "librodigital_html.php?");
            url = url.replace("clases2_", "clases2.php?");
            url = url.replace("idclase_", "idclase=");
            url = url.replace("_idcurso_", "&idcurso=");
            url = url.replace(".htm", "");
        }

        // Normalize before appending params so callers receive a clean, fully-qualified URL
        url = normalizePath(url, false);
        // The host stripped by normalizePath is replaced by the server URL, and auth and device
        // params are added.
        return buildRequestUrl(url, DRMServer.getUrlServer());
    }

    /* -------------------------------------------------------------------------
     * Public API — URL → local file path transformation (for locally-cached HTTP responses)
     * ------------------------------------------------------------------------- */

    /**
     * Transforms an HTTP URL into the local file path of its cached copy, using the
     * hashed path when that file exists and the URL itself otherwise.
     */
    public static String transformUrlToLocalPath(String url) {
        String localPath;

        if (isUserUploadPath(url)) {
            // An offp parameter names the cached file directly, relative to /useruploads2/.
            if (url.contains("offp=")) {
                String param="offp";
                String queryString = getQueryString(url);
                String[] params = queryString.split("&");

                String offp = null;
                for (String p : params) {
                    // A part without "=" (a flag or an empty part) holds no offp value.
                    if (p.indexOf("=") == -1) {
                        continue;
                    }
                    String key = p.substring(0, p.indexOf("="));
                    AppLogger.logInfo("   -paramKey:"+key);
                    if (key.equals(param)) {
                        // The value is everything after the first "=", so "offp=a=b" yields "a=b".
                        offp=p.substring(p.indexOf("=")+1);
                        AppLogger.logInfo("   -paramValue:"+offp);
                        break;
                    }
                }
                if (offp != null) {
                    offp="/useruploads2/"+ offp;
                    // A value that climbs out with "..", such as "../x", normalizes to "/x" and is
                    // dropped, so the original URL is used instead.
                    if (!isWithinFolder(offp, "/useruploads2/")) {
                        offp = null;
                    }
                }
                AppLogger.logInfo("offp:" + offp);

                localPath = offp;

            } else if (FileUtils.hasLocalData(url)) {
                // Localizable uploads are read from the localdata folder
                localPath = url.replace("useruploads", "localdata");
            } else {
                localPath = url;
            }
        } else {
            AppLogger.logInfo("url to transform:" + url);

            // This keeps only the directory of the URL path, with host, query and fragment
            // removed; the file name is rebuilt below.
            String urlPath = normalizePath(url, true);
            urlPath = FileUtils.toFilePath(urlPath);
            String queryString = getQueryString(url);
            String filename = getFileName(url);

            // Filter query params to build a stable cache key
            String qs = "";
            List<String> listParameters = new ArrayList<String>();
            String[] arrayParameters = queryString.split("&");
            for (String param : arrayParameters) {
                // When skip is true, the parameter is left out of the cache key.
                boolean skip = false;
                // Excluded generically
                if (param.startsWith("as=") || param.startsWith("modo=")) {
                    skip = true;
                }
                if ("curso2.php".equals(filename) && param.startsWith("idtema=")) {
                    skip = true;
                }
                if ("clases2.php".equals(filename) || "curso2.php".equals(filename)) {
                    if (param.startsWith("editar=")) {
                        skip = true;
                    }
                }
                // clases2.php
                if ("clases2.php".equals(filename)) {
                    if (param.startsWith("popup=")) {
                        skip = true;
                    }
                    if (param.startsWith("numSec=")) {
                        skip = true;
                    }
                   
                }

                // curso2.php
                if ("curso2.php".equals(filename)) {
                	
                	if (param.startsWith("idalumno=")) {
                        skip = true;
                    }
                   
                    if (param.startsWith("popup=")) {
                        skip = true;
                    }
                    if (param.startsWith("numSec=")) {
                        skip = true;
                    }
                   
                }
                
                
                if (filename.contains("scormAPI")) {
                    if (param.startsWith("popup=")) {
                        skip = true;
                    }
                    if (param.startsWith("numSec=")) {
                        skip = true;
                    }
                }

                // librodigital_html.php
                if ("librodigital_html.php".equals(filename)) {
                    if (param.startsWith("pag=")) {
                        skip = true;
                    }
                }


                // webclass.html.php and epubviewer.html.php
                if ("webclass.html.php".equals(filename) || "epubviewer.html.php".equals(filename)) {
                    // Viewer pages drop every parameter, so their key ends in "_" with no query
                    // part.
                    skip = true;
                }

                if (param.startsWith("_")) {
                    skip = true;
                }

                // An URL without a query string splits into one empty entry, which is skipped
                // here.
                if (!skip && !param.startsWith("_") && !param.isEmpty()) {
                    listParameters.add(param);

                }
            }

            // Sorting makes the key independent of parameter order: "b=2&a=1" and "a=1&b=2" both
            // give "a_1_b_2".
            Collections.sort(listParameters);
            for (String param : listParameters) {
                qs = qs + param + "_";
            }
            if (!qs.isEmpty()) {
                // This drops the trailing "_" added after the last parameter.
                qs = qs.substring(0, qs.length() - 1);
            }

            // Replace = with _ to build the file name
            qs = qs.replace("=", "_");

            String extension;
            // ".json" is tested before ".js" because it contains ".js". For example,
            // "data.json.php" becomes json and "curso2.php" becomes htm.
            String pageName=filename.replace(".php","");
            if(pageName.contains(".json")) {
                extension = "json";
            }else if (pageName.contains(".js")) {
                extension= "js";
            }else if (pageName.contains("executeexportexcel")){
                    extension= "xlsx";
            }else{
                extension = "htm";
            }

            // Remaining dots become underscores, so the only dot left is before the chosen
            // extension.
            filename = pageName.replace(".",  "_");

            String basePath = urlPath;
            basePath = stripQuery(basePath);
            int lastSlash = basePath.lastIndexOf('/');
            if (lastSlash != -1) {
                basePath = basePath.substring(0, lastSlash + 1);
            }

            // For example, "curso2" with "idcurso=5&as=1" gives "<dir>/curso2_idcurso_5.htm". With
            // no kept parameters it gives "curso2_.htm".
            basePath = basePath + filename + "_" + qs + "." + extension;

            AppLogger.logInfo("==>PATH TRANSFORM:" + basePath);

            String transformedPath= toUnixPath(basePath);

            // Check transformed path
          	localPath = toHashedPath(transformedPath);
            AppLogger.logInfo("PATH transformed:"+localPath);
            String transformedFullPath= prependLocalDataRoot(localPath);
         
            if (!FileUtils.fileExists(transformedFullPath)) {
            	localPath=null;
            }
            else {
            	  AppLogger.logInfo("Transformed path exists:"+localPath);
            }
        }

        // Fall back to the original URL when no local path was found
        if (localPath == null) {
            localPath = url;
        }

        // Returns the full local data path
        localPath = normalizePath(localPath, false);
        return prependLocalDataRoot(FileUtils.adjustPath(localPath));
    }

    /* -------------------------------------------------------------------------
     * Public API — URL normalization primitives
     * ------------------------------------------------------------------------- */

    /**
     * Converts any blink URL (absolute http://…, relative, or absolute path) to a locally
     * serveable absolute URL using the local server root.
     */
    public static String toLocalResourceUrl(String inputUrl) {
        inputUrl = normalizePath(inputUrl, false);
        return prependLocalServerUrl(inputUrl);
    }

    /**
     * Converts any blink URL to a file system absolute path under the storage root.
     *
     * <p>Strips query params and fragments before mapping to file name.
     */
    public static String toLocalFilePath(String url) {
        url = normalizePath(url, true);
        // This is null when the storage root cannot be obtained.
        url = prependStorageRoot(url);

        return url;
    }

    /**
     * Converts an HTTP/HTTPS or relative blink URL to an absolute server URL.
     */
    public static String toServerUrl(String inputUrl) {
        return buildRequestUrl(inputUrl, DRMServer.getUrlServer());
    }

    /* -------------------------------------------------------------------------
     * Private helpers
     * ------------------------------------------------------------------------- */

    /**
     * Prepends the base URL, then fills the auth placeholders and appends the request params.
     */
    private static String buildRequestUrl(String url, String baseUrl) {
        // The base goes first because appendRequestParams only acts on URLs that start with the
        // server URL; placeholders are filled before params are appended.
        url = baseUrl + url;
        url = appendAuthParams(url);
        url = appendRequestParams(url);
        return collapseSlashes(url);
    }

    /**
     * Builds the local resource URL ({@code http://localhost:PORT/path}).
     */
    private static String prependLocalServerUrl(String url) {
        url = DRMServer.getLocalUrlServer() + url;
        url = collapseSlashes(url);
        return url;
    }

    /**
     * Prepends the local data directory path as a file system prefix.
     */
    public static String prependLocalDataRoot(String url) {
        // getLocalDataRoot returns null when the root is unavailable, and concat then throws
        // NullPointerException.
        return collapseSlashes(getLocalDataRoot().concat(url));
    }

    private static String prependStorageRoot(String path) {
        try {
            // On DownloadException the error is logged and null is returned.
            return collapseSlashes(SessionManager.getWorkDir().getAbsolutePath() + path);
        } catch (DownloadException e) {
            AppLogger.logException(e);
            return null;
        }
    }

    /**
     * Extracts the path component from any form of blink URL or relative path.
     * Optionally strips the query string ({@code ?} and beyond) and the fragment.
     *
     * <p>Handles:
     * <ul>
     *   <li>{@code file:///path} → strips scheme</li>
     *   <li>{@code http://host/path} → takes path after host</li>
     *   <li>{@code ../path} → strips one parent</li>
     *   <li>{@code /path} → leaves as is</li>
     * </ul>
     */
    private static String normalizePath(String value, boolean stripQueryString) {
        String normalized = value;

        // Remove the "file://" URI scheme so the remaining string is treated as an OS path
        if (normalized.startsWith("file://")) {
            normalized = normalized.substring(7);
        }

        // Strings shorter than three characters skip prefix handling and only get a leading slash.
        if (normalized.length() >= 3) {
            if (normalized.startsWith(getLocalDataRoot())) {
                normalized = normalized.substring(getLocalDataRoot().length());
            } else if (normalized.substring(0, 3).equals("../")) {
                // substring(2) keeps the slash: "../img/a.png" becomes "/img/a.png".
                normalized = normalized.substring(2);
            } else if (normalized.startsWith("http://") || normalized.startsWith("https://")) {
                int slash;
                String urlWithoutProtocol;
                urlWithoutProtocol = normalized.substring(normalized.indexOf("://") + 3);

                slash = urlWithoutProtocol.indexOf("/") + 1;
                normalized = urlWithoutProtocol.substring(slash);
            }
        }

        if (stripQueryString) {
            normalized = stripFragment(stripQuery(normalized));
        }
        // An empty result stays empty instead of becoming "/".
        if (!normalized.isEmpty() && !normalized.substring(0, 1).equals("/")) {
            normalized = "/" + normalized;
        }

        if (normalized.startsWith("/useruploads/ID/")) {
            // "/useruploads/ID/tok/a/b.png" becomes "/useruploads/a/b.png". With no slash after
            // the token, the token itself is kept as the path.
            String tokenAndPath = normalized.substring("/useruploads/ID/".length());
            int pathStart = tokenAndPath.indexOf("/") + 1;
            String pathAfterId = tokenAndPath.substring(pathStart);
            normalized = "/useruploads/" + pathAfterId;
        }

        // Collapse multiple consecutive slashes into one
        normalized = normalized.replaceAll("/+", "/");

        return normalized;
    }

    /**
     * Returns {@code true} if the path, once its dot segments are resolved, lies inside the folder.
     */
    private static boolean isWithinFolder(String path, String folder) {
        try {
            // Backslashes are unified so "..\" counts as a parent step. Path.startsWith compares
            // whole segments, so "/useruploads2x" does not match.
            Path base = Paths.get(folder).normalize();
            return Paths.get(path.replace('\\', '/')).normalize().startsWith(base);
        } catch (InvalidPathException e) {
            // A string that cannot be parsed as a path counts as outside the folder.
            return false;
        }
    }

    /**
     * Strips the query string ({@code ?} and beyond) from a URL.
     */
    public static String stripQuery(String url) {
        // The query starts at the first "?".
        int qIndex = url.indexOf("?");
        if (qIndex != -1) {
            return url.substring(0, qIndex);
        }
        return url;
    }

    private static String getQueryString(String url) {
        int qIndex = url.indexOf("?");
        if (qIndex == -1) {
            return ""; // No query string
        }
        return url.substring(qIndex + 1);
    }

    /**
     * Strips the fragment ({@code #} and beyond) from a URL.
     */
    private static String stripFragment(String url) {
        int fIndex = url.indexOf("#");
        if (fIndex != -1) {
            return url.substring(0, fIndex);
        }
        return url;
    }

    /**
     * Returns {@code true} if the URL refers to a file that exists on the local disk.
     */
    private static boolean isLocalFileUrl(String url) {
        return isExistingFile(transformUrlToLocalPath(url));
    }

    public static boolean isExistingFile (String path) {
        path = stripQuery(path);
        File f;
        // Directories do not count, only existing regular files.
        if ((f = new File(path)).exists() && f.isFile()) {
            return true;
        }
        return false;
    }

    /**
     * Returns {@code true} if the URL is a user-upload path (starts with
     * {@code useruploads/} after stripping the blinkResourcesHost prefix).
     */
    public static boolean isUserUploadPath(String resourceUrl) {
        // Strip blinkResourcesHost prefix if present
        String blinkResourcesHost = SessionManager.getInstance().getSettings().getBlinkResourcesHost();
        // The resources host is removed before normalizing so that upload URLs served from it are
        // recognised.
        if (blinkResourcesHost != null && resourceUrl.startsWith(blinkResourcesHost)) {
            resourceUrl = resourceUrl.substring(blinkResourcesHost.length());
        }
        resourceUrl = normalizePath(resourceUrl, false);
        return resourceUrl.startsWith("/useruploads/");
    }

    /**
     * Returns {@code true} if the URL starts with the local URL server origin,
     * or if it is a relative path (does not contain {@code ://}).
     */
    public static boolean isLocalOrRelativeUrl(String url) {
        // Anything without "://" counts as relative, whatever its scheme.
        if (!url.startsWith(DRMServer.getLocalUrlServer()) && url.contains("://")) {
            return false;
        }
        return true;
    }

    /**
     * Fills the {@code userToken}, {@code uuid} and {@code lang} placeholders of the URL.
     */
    private static String appendAuthParams(String url) {
        SessionManager session = SessionManager.getInstance();

        String userToken = session.getSettings().getSessionId();
        String uuid = FileUtils.getDeviceUuid();
        String lang = Translations.getInstance().getLanguageName();

        // A missing session becomes empty, and replacePlaceholder then removes any
        // "key={userToken}" pair.
        if (userToken == null) {
            userToken = "";
        }

        url = replacePlaceholder(url, "userToken", userToken, true);
        url = replacePlaceholder(url, "uuid", uuid, true);
        url = replacePlaceholder(url, "lang", lang, true);

        return url;
    }

    /**
     * Appends device parameters (IDSESSIONDIRECT, app, device, appBundleVersion, bd, modo,
     * offlinePort, deviceType, UUID, lang, appRealVersion, instance) to a base URL that points to blink.
     */
    private static String appendRequestParams(String url) {
        // Only server URLs get device params; local and resources-host URLs pass through
        // unchanged.
        if (!url.startsWith(DRMServer.getUrlServer())) {
            return url;
        }

        String queryToAppend = "";
        
        SessionManager session = SessionManager.getInstance();
        
        
        String sessionToken = session.getSettings().getSessionId();
        // No session is added when the URL already carries one or sends a contrasena parameter.
        if (sessionToken != null && !sessionToken.isEmpty() && !url.contains("IDSESSIONDIRECT=") && !url.contains("contrasena=")) {
        	queryToAppend += "&IDSESSIONDIRECT=" + sessionToken;
        }

        // Each check is a plain substring test, so any key ending in the same text suppresses the
        // default.
        if (!url.contains("app=")) {
        	queryToAppend += "&app=blinkoffline";
        }
        if (!url.contains("device=")) {
        	queryToAppend += "&device=blinkoffline";
        }
        if (!url.contains("appBundleVersion=")) {
        	queryToAppend += "&appBundleVersion=4.20";
        }
        if (!url.contains("bd=") && session.getSettings().getDomain() != null) {
        	queryToAppend += "&bd=" + session.getSettings().getDomain();
        }
        if (!url.contains("modo=")) {
        	queryToAppend += "&modo=4";
        }
        if (!url.contains("offlinePort=")) {
        	queryToAppend += "&offlinePort=" + DRMServer.getPort();
        }
        if (!url.contains("deviceType=")) {
        	queryToAppend += "&deviceType=pc";
        }
        if (url.contains("/LMS/login.php")) {
            if (!url.contains("UUID=")) {
                queryToAppend += "&UUID=" + FileUtils.getDeviceUuid();
            }
        }
        // lang and appRealVersion are added only when some other param was appended.
        if (!queryToAppend.isEmpty()) {
            if (!url.contains("lang=")) {
            	queryToAppend += "&lang=" + Translations.getInstance().getLanguageName();
            }
            if (!url.contains("appRealVersion=")) {
            	// The value is encoded from "61 (<version>)".
            	queryToAppend += "&appRealVersion=" + FileUtils.encode(61+" ("+ DRMServer.getVersion()+")");
            }
        }
        // instance is added whenever an instance id exists, even if nothing else was appended.
        String instanceId=SessionManager.getCourseIdsString();
        if (instanceId!= null) {
            instanceId = FileUtils.encode(instanceId);
            queryToAppend += "&instance=" + instanceId;
        }
        if (!queryToAppend.isEmpty()) {
            if (url.contains("?")) {
            	url += queryToAppend;
            } else {
            	// Without a query string, the first "&" becomes "?".
            	url += "?" + queryToAppend.substring(1);
            }
        }

        return url;
    }

    /**
     * Sets or replaces a query parameter on a URL string.
     *
     * @param url   the URL to modify
     * @param key   the parameter name
     * @param value the parameter value
     * @return the URL with the parameter added or replaced
     */
    public static String setQueryParam(String url, String key, String value) {
        String qs = getQueryString(url);
        String base = stripQuery(url);
        // Remove existing occurrence
        qs = qs.replaceAll("(?<![^&])" + key + "=.*?($|&)", "").replaceFirst("&$", "");
        // With an empty query this gives "base?key=value".
        return base + "?" + (qs.trim().isEmpty() ? key + "=" + value : qs + "&" + key + "=" + value);
    }

    /**
     * Collapses consecutive slashes in a URL, preserving double-slash after scheme.
     * E.g. {@code http://host//path} → {@code http://host/path}
     */
    private static String collapseSlashes(String url) {
        return url.replaceAll("([^:])/+", "$1/");
    }

    /**
     * Replaces a {@code {name}} placeholder in a URL string, or removes the query
     * parameter if the value is null/empty.
     *
     * @param url   the URL string containing {@code {name}} placeholders
     * @param name  placeholder name (without braces)
     * @param value the value to substitute
     * @param doEncode if true, URL-encodes the value before substitution
     * @return the modified URL
     */
    public static String replacePlaceholder(String url, String name, String value, boolean doEncode) {
        if (value == null || value.isEmpty()) {
            // This removes "&key={name}" or "key={name}"; a placeholder that does not follow "="
            // stays as written.
            return url.replaceAll("&?[\\w]+=\\{" + name + "\\}", "");
        }
        if (doEncode) {
            value = FileUtils.encode(value);
        }
        // This replaces every occurrence, not only the first.
        url = url.replace("{" + name + "}", value);
        return url;
    }
    
    
    /*
     * File URLs 
     */
    
    /**
     * Converts a file path to UNIX format (forward slashes, leading slash, no repeated slashes).
     */
	public static String toUnixPath(String path) {
    	String unixPath = path.replace('\\', '/');
        if (!unixPath.startsWith("/")) {
        	unixPath = "/" + unixPath;
        }
        // Collapse multiple consecutive slashes into one
        unixPath= unixPath.replaceAll("/+", "/");
        return unixPath;
    }
    
    /**
     * Converts a blink file path to a hashed path format, keeping its extension.
     */
    public static String toHashedPath(String path) {
        if (isHashedPath(path)) {
            return path;
        }
        String fileName = FileUtils.hashPath(path);

        // Characters 0–1 and 2–3 become two directory levels and the name resumes at index 7, so
        // "abcdefghij" gives "/ab/cd/hij".
        String nestedPath = "/" + fileName.substring(0, 2) + "/" + fileName.substring(2, 4) + "/" + fileName.substring(7);

        int extensionIndex = path.lastIndexOf('.');
        if (extensionIndex != -1) {
            // The extension comes from the last dot of the unhashed path, for example ".htm".
            nestedPath += path.substring(extensionIndex);
        }

        return nestedPath;
    }

    /**
     * Returns true if the path is under {@code /localdata/} or already in hashed format.
     */
    private static boolean isHashedPath(String path) {
        // A path like "/ab/cd/hij" has slashes at 3 and 6, so hashing an already hashed path
        // returns it unchanged.
        if (path.startsWith("/localdata/") || (path.length() > 6 && path.charAt(3) == '/' && path.charAt(6) == '/') ) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns the local data root directory path as a string.
     *
     * @return local data root path, or null if not available
     */
    private static String getLocalDataRoot() {
        try {
            return SessionManager.getRootDir().getAbsolutePath();
        } catch (Exception e) {
            // Any failure reading the data root gives null.
            return null;
        }
    }
    
    /**
     * Extracts the filename from a URL (last path segment).
     */
    public static String getFileName(String url) {
    	// Remove query string
    	url = stripQuery(url);

    	int lastSlash = url.lastIndexOf('/');
        // Without a slash, the whole query-free string is the file name.
        return lastSlash != -1 ? url.substring(lastSlash + 1) : url;
    }
    
    

    /**
     * Extracts the extension from a path (last dot segment).
     * Returns empty string if no extension found.
     */
    public static String getFileExtension(String path) {
        String fileName = getFileName(path);
        int dotIndex = fileName.lastIndexOf('.');
        // The extension is lowercased: "a.tar.GZ" gives "gz".
        return dotIndex != -1 ? fileName.substring(dotIndex + 1).toLowerCase() : "";
    }
    
    /* =========================================================================
     * Login URL helpers
     * ========================================================================= */
    
    
        /**
         * Returns the local login page URL with the offline phase and port parameters.
         *
         * @return Local login page URL
         */
        public static String getLoginUrl() {
        	 String url = prependLocalServerUrl("/LMS/login2.php");

             // Add offline session phase
             url = setQueryParam(url, "phaseOfflinePc", "downloadLMS");

             // Add server port
            url = setQueryParam(url, "offlinePort", Integer.toString(DRMServer.getPort()));

            return url;
        }

		@Override
		public void reset() {
		
			
		}

		@Override
		public void onEvent(String event, String jsonMessage) {
			
			
		}

		/**
		 * This always returns 0.
		 */
		@Override
		public int getStatusCode(String tag) {
			
			return 0;
		}

		@Override
		public List getItems(String tag) {
			
			// A new empty list is returned on each call.
			return new ArrayList();
		}
    }
