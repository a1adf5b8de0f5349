package com.pelvilio.drm.util;

import com.pelvilio.drm.DRMServer;
import com.pelvilio.drm.common.DownloadException;
import com.pelvilio.drm.common.ElementType;
import com.pelvilio.drm.common.SessionManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SyncUrlHelper
{
	//Logs
	LogEventType logType;
	String message;

	String detail = null;
	/**
	 * Payload that gets the creation timestamp under "fecha" in the constructor.
	 */
	JSONObject data = new JSONObject();
	private String extra = null;
	String email = null;


	//-------------------------------------- INIT --------------------------------------//

	private SyncUrlHelper(LogEventType logType, String message)
	{
		this.logType = logType;
		this.message = message;
		// The timestamp is taken when the event is created, not when the sender thread runs, so it
		// does not depend on thread scheduling.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		this.data.put("fecha", sdf.format(new Date()));
	}

	private void send()
	{
		// Each event starts its own thread and the caller does not wait for it. All fields must be
		// set before send, because the LogSender reads this object from the new thread.
		Thread t = new Thread(new LogSender(this));
		t.start();
	}

	//-------------------------------------- LOGS --------------------------------------//

	//Error en login
	public static void logLoginError(String email, String result)
	{
		// Login errors without an email are never logged.
		if (email == null || email.isEmpty())
			return;

		SyncUrlHelper synLog = new SyncUrlHelper(LogEventType.LOG_APP_ERROR_LOGIN, "error login");
		synLog.detail = result;
		synLog.email = email;
		synLog.send();
	}

	//Sincronizado
	public static void logSynchronize(String message)
	{
		SyncUrlHelper synLog = new SyncUrlHelper(LogEventType.LOG_APP_SYNCHRONIZE, message);
		synLog.send();
	}

	/**
	 * Keeps the text before the first space, then the part after the last dot. For
	 * "java.io.IOException: disk full" this gives "IOException:", with the colon kept. Any
	 * exception, such as on null input, yields "".
	 */
	private static String getShortClass(String exc)
	{
		try
		{
			exc = exc.split(" ")[0];
			String excEnd[] = exc.split("\\.");
			exc = excEnd[excEnd.length - 1];
		} catch (Exception e)
		{
			exc = "";
		}
		return exc;
	}

	private static String getBlinkLogFromThrowable(Throwable e)
	{
		return getShortClass(e.toString()) + " " + e.getMessage();
	}

	/**
	 * Print exception on blinkMobile format +(short class Name) + ” ” + exMsg
	 * Appends up to three nested causes using same format
	 */
	public static String logException(Exception e)
	{
		Throwable ex = e;
		String logTxt = getBlinkLogFromThrowable(e);
		int numCauses = 3;

		// numCauses is checked before it is decremented, so causes are added while it is 3, 2 and
		// 1. That caps the chain at three causes, and it stops sooner if getCause returns null.
		do
		{
			ex = ex.getCause();
			if (ex == null || numCauses-- <= 0)
				break;

			logTxt += " | " + getBlinkLogFromThrowable(ex);
		} while (true);

		Logger.logDebug("Blink Log:" + logTxt);

		return logTxt;
	}

	/**
	 * Resolve a path to a local server url when possible
	 */
	public static String resolveLocalPath(String path)
	{
		// Order matters: an existing offline file wins, then user uploads, then main-server or
		// relative URLs become local-server URLs. URLs on any other host are returned unchanged.
		String offlinePath = SyncUrlHelper.resolveOfflinePath(path);

		if (isExistingFile(offlinePath))
			return SyncUrlHelper.toLocalUrl(path);

		if (SyncUrlHelper.isUserUpload(path))
		{
			return SyncUrlHelper.buildUploadUrl(path);
		}

		//case any url
		if (path.startsWith(DRMServer.getUrlServer()) || isLocalUrl(path))
		{
			path = SyncUrlHelper.toLocalUrl(path);
		}

		return path;
	}

	public static String buildDiffUrl(String lastUpdate, String scope, boolean forced, int elemid, ElementType elem, int synchromode)
	{
		String url;
		// {uuid} is filled by addAuthParams. The others are filled below, and a null or empty
		// value drops its whole "&name={..}" pair.
		String urlParams = "/LMS/downloaderPlus.php?op=getdiff&device=browser&last_update={last_update}&scope={scope}&forced={forced}&UUID={uuid}";

		if (elem != null)
			urlParams += "&elemid={elemid}&elem={elem}&synchromode={synchromode}";
		else
			urlParams += "&synchromode={synchromode}";

		// Runs first so the server prefix and uuid are in place. Device params are then appended
		// with "&", because the template already has "?".
		url = SyncUrlHelper.addAuthParams(urlParams, DRMServer.getUrlServer());
		url = SyncUrlHelper.fillPlaceholder(url, "last_update", lastUpdate, true);
		url = SyncUrlHelper.fillPlaceholder(url, "scope", scope, true);

		url = SyncUrlHelper.fillPlaceholder(url, "forced", (forced) ? "1" : "0", true);
		if (elem != null)
		{
			url = SyncUrlHelper.fillPlaceholder(url, "elemid", Integer.toString(elemid), true);
			url = SyncUrlHelper.fillPlaceholder(url, "elem", (elem == null) ? null : elem.name().toLowerCase(Locale.ENGLISH), true);
		}
		// Sent one lower than given; for example, 1 becomes "0".
		url = SyncUrlHelper.fillPlaceholder(url, "synchromode", Integer.toString(synchromode - 1), true);

		return url;
	}

	/**
	 * Build upload url
	 */
	public static String buildUploadUrl(String absPath)
	{
		absPath = SyncUrlHelper.normalizePath(absPath, false);
		String ret;
		String blinkHost = SessionManager.getInstance().getSettings().getBlinkResourcesHost();

		// Without a resources host, "/useruploads/a b.pdf" becomes "/a%20b.pdf", goes into the
		// ID/{userToken} template unencoded so its slashes stay, and is prefixed with the main
		// server.
		if (blinkHost == null)
		{
			blinkHost = DRMServer.getUrlServer();
			String childPath = absPath;
			if (childPath.startsWith("/useruploads/"))
			{
				//transform, keeping the leading slash
				childPath = childPath.substring("/useruploads".length());
			}
			childPath = childPath.replace(" ", "%20");
			ret = "/useruploads/ID/{userToken}/{path}";

			// The path is filled first, so the device params follow a query the path already carries.
			ret = fillPlaceholder(ret, "path", childPath, false);
			ret = addAuthParams(ret, blinkHost);
		} else
		{
			// With a resources host, the normalized path is appended to it. Device params are
			// added only if that host starts with the main server URL.
			ret = addAuthParams(absPath, blinkHost);
		}

		ret = collapseSlashes(ret);
		return ret;
	}

	/**
	 * buildDownloadOkUrl
	 *
	 * @param status         "status" download state
	 * @param lastUpdate     "last_update"
	 * @param scope          "scope", "lms2" is sent as "lms"
	 * @param phase          "phase" download phase
	 * @param downloadsTimes "downloadsZipsTime"
	 */
	public static String buildDownloadOkUrl(String status, String lastUpdate, String scope, int phase, int downloadsTimes)
	{
		// scope must be non-null, because equals is called on it below.
		String url = "/LMS/downloaderOK.php?last_update={last_update}&UUID={uuid}&status={status}&scope={scope}&phase={phase}&downloadsZipsTime={downloadsZipsTime}";

		url = addAuthParams(url, DRMServer.getUrlServer());
		url = fillPlaceholder(url, "status", status, true);
		url = fillPlaceholder(url, "last_update", lastUpdate, true);
		url = fillPlaceholder(url, "scope", (scope.equals("lms2")) ? "lms" : scope, true);
		url = fillPlaceholder(url, "phase", String.valueOf(phase), true);
		url = fillPlaceholder(url, "downloadsZipsTime", String.valueOf(downloadsTimes), true);

		return url;
	}

	/**
	 * Turns flattened page names back into PHP queries. For example,
	 * "coursePlayer/clases2_idclase_12_idcurso_7.htm" becomes
	 * "coursePlayer/clases2.php?idclase=12&idcurso=7".
	 */
	public static String buildCourseUrl(String absPath)
	{
		//Digital book and class pages
		if (absPath.contains("librodigital_html_") || absPath.contains("coursePlayer/clases2_"))
		{
			absPath = absPath.replace("librodigital_html_", "librodigital_html.php?");
			absPath = absPath.replace("clases2_", "clases2.php?");
			absPath = absPath.replace("idclase_", "idclase=");
			absPath = absPath.replace("_idcurso_", "&idcurso=");
			absPath = absPath.replace(".htm", "");
		}
		// The query is kept (toAbsolute is false), so addAuthParams appends its params with "&".
		absPath = normalizePath(absPath, false);
		absPath = SyncUrlHelper.addAuthParams(absPath, DRMServer.getUrlServer());
		return absPath;
	}

	/**
	 * Resolve the offline file path of a url or path
	 * http://<server>/xxxx or /path/to/xxx
	 */
	public static String resolveOfflinePath(String path)
	{
		String ret = path;

		if (SyncUrlHelper.isUserUpload(ret))
		{  //rebuild path only for uploads
			// contains only pre-filters: a key such as "xoffp" passes here but fails the exact key
			// match below, leaving paramValue null and falling back to the original path.
			if (ret.contains("offp="))
			{
				String paramKey = "offp";
				String paramValue = null;
				for (String c : SyncUrlHelper.getQuery(ret).split("&"))
				{
					if (c.indexOf("=") == -1)
						continue;
					String key = c.substring(0, c.indexOf("="));
					Logger.logTrace("   -paramKey:" + key);

					if (key.equals(paramKey))
					{
						paramValue = c.substring(c.indexOf("=") + 1);
						Logger.logTrace("   -paramValue:" + paramValue);

						break;
					}
				}

				// A value with a ".." segment, split on either slash kind, is rejected so the
				// result cannot climb out of /useruploads2/.
				if (paramValue != null && hasParentSegment(paramValue))
				{
					paramValue = null;
				}

				if (paramValue != null)
				{
					paramValue = "/useruploads2/" + paramValue;
				}
				ret = paramValue;
				Logger.logTrace("offp:" + ret);
			} else
			{

				if (FileUtils.hasLocalData(ret))
				{
					// Replaces every occurrence of "useruploads", not only the leading folder.
					ret = ret.replace("useruploads", "localdata");
				}
			}
		} else
		{
			Logger.logTrace("url to transform:" + ret);
			// normalizePath with true drops the query and hash, so the query is read separately
			// from the original string for transformPath.
			String fName = FileUtils.toFilePath(normalizePath(ret, true));
			String query = SyncUrlHelper.getQuery(ret);

			String offlinePath = normalizeSeparators(transformPath(fName, getFileName(ret), query));
			offlinePath = SyncUrlHelper.toCachePath(offlinePath);
			String absOfflinePath = prependBaseDir(offlinePath);

			Logger.logTrace("PATH transformed:" + offlinePath);

			ret = null;
			// The cache path is used only if the file actually exists under the base dir.
			// Otherwise ret stays null and the original path is used below.
			if (FileUtils.fileExists(absOfflinePath))
			{
				ret = offlinePath;
				Logger.logTrace("Transformed path exists:" + ret);
			}
		}

		if (ret == null)
			ret = path;

		return prependBaseDir(FileUtils.adjustPath(normalizePath(ret, false)));
	}

	/**
	 * Normalize path, and return local server url
	 */
	public static String toLocalUrl(String path)
	{
		return toLocalServerUrl(normalizePath(path, false));
	}

	/**
	 * Return absolute path, for its use with write methods when needed
	 * Normalize path, and return absolute path
	 */
	public static String toAbsolutePath(String path)
	{
		// Uses the work dir rather than the root dir used by prependBaseDir. The result is null if
		// the work dir cannot be resolved.
		return prependStorageDir(normalizePath(path, true));
	}

	public static String toServerUrl(String path)
	{
		return SyncUrlHelper.addAuthParams(path, DRMServer.getUrlServer());
	}

	public static String addAuthParams(String url, String prefix)
	{
		url = prefix + url;
		SessionManager session = SessionManager.getInstance();
		String token = session.getSettings().getIdSessionDirect();
		// A null token becomes "", which fillPlaceholder treats as absent and removes the
		// "name={userToken}" pair.
		token = (token == null) ? "" : token;
		url = SyncUrlHelper.fillPlaceholder(url, "userToken", token, true);
		url = SyncUrlHelper.fillPlaceholder(url, "uuid", FileUtils.getDeviceUuid(), true);
		url = SyncUrlHelper.fillPlaceholder(url, "lang", LanguageManager.getInstance().getLangName(), true);

		//only case server params
		if (url.startsWith(DRMServer.getUrlServer()))
		{
			String params = "";
			String idSesionDirect = SessionManager.getInstance().getSettings().getIdSessionDirect();
			if (idSesionDirect != null && !idSesionDirect.isEmpty()
					&& !url.contains("IDSESSIONDIRECT=") && !url.contains("contrasena="))
				params += "&" + "IDSESSIONDIRECT=" + idSesionDirect;
			if (!url.contains("app="))
				params += "&" + "app=" + "blinkoffline";
			if (!url.contains("device="))
				params += "&" + "device=" + "blinkoffline";
			if (!url.contains("appBundleVersion="))
				params += "&" + "appBundleVersion=" + "4.15";
			if (!url.contains("bd=") && session.getSettings().getDomain() != null)
				params += "&" + "bd=" + session.getSettings().getDomain();
			if (!url.contains("modo="))
				params += "&" + "modo=" + "4";
			if (!url.contains("offlinePort="))
				params += "&" + "offlinePort=" + DRMServer.getPort();
			if (!url.contains("deviceType="))
				params += "&" + "deviceType=" + "pc";
			// lang and appRealVersion are appended only when at least one earlier param was added.
			if (!params.isEmpty())
			{
				if (!url.contains("lang="))
					params += "&" + "lang=" + LanguageManager.getInstance().getLangName();
				if (!url.contains("appRealVersion="))
					params += "&" + "appRealVersion=" + FileUtils.urlEncode("59" + " (" + DRMServer.getVersion() + ")");
			}

			// instance is appended whenever course ids exist, without checking whether the URL
			// already has it.
			String courseIds = SessionManager.getCourseIdsString();
			if (courseIds != null)
			{
				courseIds = FileUtils.urlEncode(courseIds);
				params += "&" + "instance=" + courseIds;
			}

			// Params were built with a leading "&", which is dropped when the URL has no query
			// yet.
			if (!params.isEmpty())
				if (url.contains("?"))
					url += params;
				else
					url += "?" + params.substring(1);
		}

		url = collapseSlashes(url);
		return url;
	}

	//-------------------------------------- UTILITY --------------------------------------//

	private static String toLocalServerUrl(String url)
	{
		url = DRMServer.getLocalUrlServer() + url;
		return SyncUrlHelper.collapseSlashes(url);
	}

	public static String prependBaseDir(String url)
	{
		return collapseSlashes(getBaseDir().concat(url));
	}

	public static String prependStorageDir(String url)
	{
		try
		{
			url = SessionManager.getWorkDir().getAbsolutePath() + url;
			return collapseSlashes(url);
		} catch (DownloadException e)
		{
			// The exception is logged here, and the caller gets null.
			Logger.logException(e);
		}
		return null;
	}

	/**
	 * Return path form basedir
	 *
	 * @param path       Path to validate
	 * @param toAbsolute Strip query and hash parts
	 */
	private static String normalizePath(String path, boolean toAbsolute)
	{
		// Traducimos de URL FILE:// a storage normal
		if (path.startsWith("file://"))
		{
			path = path.substring("file://".length());
		}

		String ret = path;

		//cases with local coincidence
		if (path.length() >= 3)
		{
			if (path.startsWith(getBaseDir()))
			{
				ret = path.substring(getBaseDir().length());
			} else if (path.substring(0, 3).equals("../"))
			{
				// Keeps the slash, so "../x" becomes "/x".
				ret = path.substring(2);
			} else if (path.startsWith("http://") || path.startsWith("https://"))
			{
				ret = path.substring(path.indexOf("://") + "://".length());
				ret = ret.substring(ret.indexOf("/") + 1);
			}
		}

		//Strip query and Hash parts
		if (toAbsolute)
		{
			ret = stripQuery(ret);
			int anchorIndex = ret.indexOf("#");
			if (anchorIndex != -1)
			{
				ret = ret.substring(0, anchorIndex);
			}
		}

		//relative path
		if (!ret.isEmpty() && !ret.substring(0, 1).equals("/"))
		{
			ret = "/" + ret;
		}

		//user uploads
		if (ret.startsWith("/useruploads/ID/"))
		{
			// Drops the segment after ID, so "/useruploads/ID/tok/f.pdf" becomes
			// "/useruploads/f.pdf", the form isUserUpload checks for.
			ret = ret.substring("/useruploads/ID/".length());
			ret = ret.substring(ret.indexOf("/") + 1);
			ret = "/useruploads/" + ret;
		}

		//remove double slash
		ret = ret.replaceAll("/+", "/");

		return ret;
	}

	public static String stripQuery(String path)
	{
		int pIndex;
		if ((pIndex = path.indexOf("?")) != -1)
			path = path.substring(0, pIndex);
		return path;
	}

	public static String getQuery(String path)
	{
		int pIndex;
		if ((pIndex = path.indexOf("?")) == -1)
			return "";
		return path.substring(pIndex + 1);
	}

	private static boolean hasParentSegment(String path)
	{
		for (String segment : path.split("[/\\\\]"))
		{
			if (segment.equals(".."))
				return true;
		}
		return false;
	}

	public static boolean isExistingFile(String path)
	{
		path = SyncUrlHelper.stripQuery(path);
		File f = new File(path);
		return (f.exists() && f.isFile());
	}

	public static boolean isUserUpload(String path)
	{
		String blinkHost = SessionManager.getInstance().getSettings().getBlinkResourcesHost();
		if (blinkHost != null && path.startsWith(blinkHost))
			path = path.substring(blinkHost.length());
		path = normalizePath(path, false);
		return path.startsWith("/useruploads/");
	}

	public static boolean isLocalUrl(String path)
	{
		if (path.startsWith(DRMServer.getLocalUrlServer()))
			return true;
		if (path.contains("://"))
			return false;
		return true;
	}

	public static String setQueryParam(String url, String name, String value)
	{
		String ret = SyncUrlHelper.getQuery(url);
		url = SyncUrlHelper.stripQuery(url);
		// The lookbehind matches name only at the query start or after "&". For "b=2&a=1", setting
		// b=3 removes "b=2&" and gives "a=1&b=3". A "?" is always added, even if there was no
		// query before.
		ret = ret.replaceAll("(?<![^&])" + name + "=.*?($|&)", "");
		ret = ret.replaceFirst("&$", "");
		ret = (ret.trim().isEmpty()) ? name + "=" + value : ret + "&" + name + "=" + value;

		return url + '?' + ret;
	}

	//Collapse repeated slashes, except right after ':'
	private static String collapseSlashes(String str)
	{
		str = str.replaceAll("([^:])/+", "$1/");
		return str;
	}

	public static String fillPlaceholder(String url, String placeholder, String value, boolean encode)
	{
		if (value == null || value.isEmpty())
			return url.replaceAll("&?[\\w]+=\\{" + placeholder + "\\}", "");//remove the whole param holding the placeholder

		value = (encode) ? FileUtils.urlEncode(value) : value;
		// Replaces every occurrence of the token, so a placeholder used twice gets the same value
		// in both places.
		url = url.replace("{" + placeholder + "}", value);

		return url;
	}

	public static String normalizeSeparators(String path)
	{
		// For example, "a\\b//c" becomes "/a/b/c".
		path = path.replace('\\', '/');
		if (!path.startsWith("/"))
			path = "/" + path;
		path = path.replaceAll("/+", "/");
		return path;
	}

	public static String toCachePath(String path)
	{
		// Paths already shaped like "/xx/yy/..." pass through unchanged. Every result below has
		// that shape, so a second call does nothing.
		if (path.startsWith("/localdata/") || (path.length() > 6 && path.charAt(3) == '/' && path.charAt(6) == '/'))
			return path;

		String fName = FileUtils.hashPath(path);
		// The hash h gives "/h[0..1]/h[2..3]/" plus h from index 7 on. Characters 4 to 6 are not
		// used. The extension is taken from the last dot anywhere in the input path.
		String cachePath = "/" + fName.substring(0, 2) + "/" + fName.substring(2, 4) + "/" + fName.substring(7);
		int i = path.lastIndexOf('.');
		if (i != -1)
			cachePath += path.substring(i);
		return cachePath;
	}

	private static String getBaseDir()
	{
		try
		{
			// The root dir is the base that normalizePath strips and prependBaseDir adds. Any
			// failure yields null.
			return SessionManager.getRootDir().getAbsolutePath();
		} catch (Exception e)
		{
			return null;
		}
	}

	public static String getFileName(String path)
	{
		path = stripQuery(path);

		int fileNameIndex;
		if ((fileNameIndex = path.lastIndexOf('/')) != -1)
		{
			path = path.substring(fileNameIndex + 1);
		}

		return path;
	}

	public static String getExtension(String path)
	{
		String fullName = getFileName(path);
		int extIndex = fullName.lastIndexOf('.');
		if (extIndex != -1)
		{
			// Lowercased and without the dot; "" when the file name has none.
			return fullName.substring(extIndex + 1).toLowerCase();
		}
		return "";
	}

	public static String buildLoginUrl()
	{
		String urlPath = "/LMS/login2.php";

		// Gives the local server URL
		// "/LMS/login2.php?phaseOfflinePc=downloadLMS&offlinePort=<port>".
		String url = toLocalServerUrl(urlPath);
		url = setQueryParam(url, "phaseOfflinePc", "downloadLMS");
		return setQueryParam(url, "offlinePort", Integer.toString(DRMServer.getPort()));
	}

	private static String transformPath(String url, String fName, String query)
	{
		String prefix;
		String extension;

		prefix = "";

		//Generate a unique file name depending on the params related with the interactivity
		List<String> params = new ArrayList<String>();
		// Params that do not identify content are dropped. They match by "name=" prefix, so a bare
		// "popup" without "=" is kept.
		for (String param : query.split("&"))
		{
			if (param.startsWith("as=")
					|| param.startsWith("modo=")
					|| ("curso2.php".equals(fName) && param.startsWith("idtema="))
					|| (("clases2.php".equals(fName) || "curso2.php".equals(fName)) && param.startsWith("editar=")))
			{
				continue;
			}

			if ("clases2.php".equals(fName) && (param.startsWith("popup=") || param.startsWith("numSec=")))
			{
				continue;
			}
			if ("curso2.php".equals(fName) &&
					(param.startsWith("idalumno=")
							|| param.startsWith("popup=")
							|| param.startsWith("numSec=")))
			{
				continue;
			}
			if (fName.contains("scormAPI") && (param.startsWith("popup=") || param.startsWith("numSec=")))
			{
				continue;
			}
			if ("librodigital_html.php".equals(fName) && param.startsWith("pag="))
			{
				continue;
			}

			// For these two pages every param is dropped, so all their URLs share one file name.
			if ("webclass.html.php".equals(fName) || "epubviewer.html.php".equals(fName))
			{
				continue;
			}

			if (!param.startsWith("_") && !param.isEmpty())
				params.add(param);
		}

		//Sort params
		Collections.sort(params);

		//build param values for file name
		for (String param : params)
		{
			prefix += param + "_";
		}

		// For example, query "idcurso=7&modo=4&b=2" on "/LMS/curso2.php" keeps "b=2" and
		// "idcurso=7", producing "/LMS/curso2_b_2_idcurso_7.htm". With no params, the name ends in
		// "_.htm".
		if (!prefix.isEmpty())
			prefix = prefix.substring(0, prefix.length() - 1);
		String postfix = prefix.replace("=", "_");

		fName = fName.replace(".php", "");

		//extension
		if (fName.contains(".json"))
		{
			extension = "json";
		} else if (fName.contains(".js"))
		{
			extension = "js";
		} else if (fName.contains("executeexportexcel"))
		{
			extension = "xlsx";
		} else
		{
			extension = "htm";
		}

		fName = fName.replace(".", "_");

		url = stripQuery(url);
		int pathIndex;
		String path = ((pathIndex = url.lastIndexOf('/')) != -1) ? url.substring(0, pathIndex + 1) : url;
		String result = path + fName + '_' + postfix + "." + extension;
		Logger.logTrace("==>PATH TRANSFORM:" + result);

		return result;
	}
}
