package com.pelvilio.drm.util;

import com.pelvilio.drm.DRMServer;
import com.pelvilio.drm.TrayIconDorkbox;
import com.pelvilio.drm.common.AppConfig;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.file.Files;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/*
 * Utilidades de ficheros, rutas, URLs y fechas
 */
public final class FileUtils {

	/**
	 * Date format of the platform, e.g. "2026-01-31 10:00:00" in end_access and last_update.
	 */
	private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
	static {
		String[] types = {
				"htm", "text/html", "html", "text/html", "css", "text/css", "js", "application/javascript",
				"json", "application/json", "xml", "text/xml", "txt", "text/plain", "dat", "text/plain",
				"png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif",
				"svg", "image/svg+xml", "ico", "image/x-icon", "pdf", "application/pdf",
				"mp3", "audio/mpeg", "ogg", "audio/ogg", "wav", "audio/wav", "mp4", "video/mp4",
				"webm", "video/webm", "woff", "font/woff", "woff2", "font/woff2", "ttf", "font/ttf",
				"swf", "application/x-shockwave-flash", "zip", "application/zip",
				"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" };
		for (int i = 0; i < types.length; i += 2) {
			MIME_TYPES.put(types[i], types[i + 1]);
		}
	}

	private static String deviceUuid = null;

	private FileUtils() {
	}

	//-------------------------------------- URLS --------------------------------------//

	public static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String encode(String value) {
		return urlEncode(value);
	}

	public static String encodeParam(String value) {
		return urlEncode(value);
	}

	public static String encodeUrl(String value) {
		return urlEncode(value);
	}

	public static String decodeUrl(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The "return" parameter of DRMlogin, decoded into the URL to redirect to.
	 */
	public static String resolveRedirectUrl(String url) {
		return decodeUrl(url);
	}

	/**
	 * File system path of a code source URL path: "%20" and the like are decoded, "+" stays, and
	 * the leading slash of "/C:/..." is dropped.
	 */
	public static String decodePath(String path) {
		String decoded = decodeUrl(path.replace("+", "%2B"));
		if (decoded.matches("^/[A-Za-z]:.*")) {
			decoded = decoded.substring(1);
		}
		return decoded;
	}

	//-------------------------------------- PATHS --------------------------------------//

	/**
	 * Path with '/' separators, no empty, "." or ".." segments, and a leading '/'. A trailing '/'
	 * is kept.
	 */
	public static String toFilePath(String path) {
		StringBuilder sb = new StringBuilder();
		String unix = path.replace('\\', '/');
		for (String segment : unix.split("/")) {
			if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
				continue;
			}
			sb.append('/').append(segment);
		}
		if (unix.endsWith("/")) {
			sb.append('/');
		}
		return sb.toString();
	}

	/**
	 * toFilePath with the platform separator, for use as a child of a folder.
	 */
	public static String toPath(String path) {
		return toFilePath(path).replace('/', File.separatorChar);
	}

	/**
	 * toPath without the leading separator.
	 */
	public static String toRelativePath(String path) {
		String p = toFilePath(path);
		return (p.startsWith("/") ? p.substring(1) : p).replace('/', File.separatorChar);
	}

	/**
	 * Local file path of a normalized URL path: the query is dropped and the path made a platform
	 * path.
	 */
	public static String adjustPath(String path) {
		return toPath(SyncUrlHelper.stripQuery(path));
	}

	public static boolean fileExists(String path) {
		return new File(path).exists();
	}

	/**
	 * Hex MD5 of the path (32 characters); SyncUrlHelper.toCachePath builds the cache path of a
	 * page from it.
	 */
	public static String hashPath(String path) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(path.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * True when the upload has a copy in the localdata folder: the same path with "useruploads"
	 * replaced by "localdata" exists under the root dir.
	 */
	public static boolean hasLocalData(String url) {
		String path = SyncUrlHelper.stripQuery(url);
		int i = path.indexOf("/useruploads/");
		if (i == -1) {
			return false;
		}
		path = "/localdata/" + path.substring(i + "/useruploads/".length());
		return new File(AppConfig.offlineFolder, toRelativePath(path)).isFile();
	}

	/**
	 * Files stored as they are written locally: localdata and uploads read from it.
	 */
	public static boolean isPlainFile(String path) {
		return toFilePath(path).startsWith("/localdata/") || hasLocalData(path);
	}

	/**
	 * Files copied out of the application jar or written by the server itself.
	 */
	public static boolean isLocalAsset(String path) {
		String p = toFilePath(path);
		return p.startsWith("/blink/") || p.startsWith("/login/");
	}

	/**
	 * File name for a downloaded URL: its last path segment, with unsafe characters replaced.
	 */
	public static String toLocalFileName(String url) {
		String name = SyncUrlHelper.getFileName(url);
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.isEmpty() || name.equals(".") || name.equals("..")) {
			name = hashPath(url);
		}
		return name;
	}

	public static String getMimeType(File file) {
		String type = MIME_TYPES.get(SyncUrlHelper.getExtension(file.getName()));
		if (type == null) {
			type = URLConnection.guessContentTypeFromName(file.getName());
		}
		return (type == null) ? "application/octet-stream" : type;
	}

	//-------------------------------------- FILES --------------------------------------//

	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nada que hacer
			}
		}
	}

	public static boolean deleteRecursive(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		return file.delete();
	}

	public static boolean deleteRecursively(File file) {
		return deleteRecursive(file);
	}

	public static boolean deleteFolder(File folder) {
		return deleteRecursive(folder);
	}

	/**
	 * Deletes the folder if it is empty, then its parents while they are empty, up to the root
	 * dir, which stays.
	 */
	public static void deleteEmptyFolder(String path) {
		File root = new File(AppConfig.offlineFolder).getAbsoluteFile();
		File folder = (path == null) ? null : new File(path).getAbsoluteFile();
		while (folder != null && !folder.equals(root)) {
			String[] children = folder.list();
			if (children == null || children.length > 0 || !folder.delete()) {
				return;
			}
			folder = folder.getParentFile();
		}
	}

	public static void writeBytes(File file, byte[] data, boolean append) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		FileOutputStream fos = new FileOutputStream(file, append);
		try {
			fos.write(data);
		} finally {
			fos.close();
		}
	}

	public static void writeFile(File file, byte[] data, boolean append) {
		try {
			writeBytes(file, data, append);
		} catch (IOException e) {
			Logger.logExceptionWithMessage(e, "Error writing " + file);
		}
	}

	public static boolean copyFile(File from, File to) {
		InputStream in = null;
		try {
			in = new FileInputStream(from);
			return copyStream(in, new FileOutputStream(to), true);
		} catch (IOException e) {
			closeQuietly(in);
			Logger.logExceptionWithMessage(e, "Error copying " + from + " to " + to);
			return false;
		}
	}

	/**
	 * Copies in to out and closes in; out stays open. False when the copy failed.
	 */
	public static boolean copyStream(InputStream in, OutputStream out) {
		return copyStream(in, out, false);
	}

	private static boolean copyStream(InputStream in, OutputStream out, boolean closeOut) {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.flush();
			return true;
		} catch (IOException e) {
			Logger.logError("Error copying stream: " + e.getMessage());
			return false;
		} finally {
			closeQuietly(in);
			if (closeOut) {
				closeQuietly(out);
			}
		}
	}

	/**
	 * Copies bytes from to toExcl-1 of in to out (fewer if in ends first) and closes in.
	 */
	public static void copyRange(InputStream in, OutputStream out, long from, long toExcl) throws IOException {
		try {
			InputStream range = new SubrangeInputStream(new BufferedInputStream(in), from, toExcl);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = range.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.flush();
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * Copies the resources under jarPrefix (e.g. "blink/") out of the application jar, or out of
	 * the classes dir when run from classes, to destUnderRoot (e.g. "/blink/") under the root dir.
	 * A prefix with no resources copies nothing.
	 */
	public static void copyResources(String jarPrefix, String destUnderRoot) throws IOException {
		File source = new File(decodePath(FileUtils.class.getProtectionDomain().getCodeSource().getLocation().getPath()));
		File dest = new File(AppConfig.offlineFolder, toRelativePath(destUnderRoot));
		if (source.isDirectory()) {
			copyFolder(new File(source, jarPrefix), dest);
			return;
		}
		JarFile jar = new JarFile(source);
		try {
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				String name = entry.getName();
				if (entry.isDirectory() || !name.startsWith(jarPrefix) || name.length() == jarPrefix.length()) {
					continue;
				}
				File target = new File(dest, toRelativePath(name.substring(jarPrefix.length())));
				target.getParentFile().mkdirs();
				if (!copyStream(jar.getInputStream(entry), new FileOutputStream(target), true)) {
					throw new IOException("Error copying " + name);
				}
			}
		} finally {
			jar.close();
		}
	}

	private static void copyFolder(File from, File to) throws IOException {
		File[] children = from.listFiles();
		if (children == null) {
			return;
		}
		to.mkdirs();
		for (File child : children) {
			File target = new File(to, child.getName());
			if (child.isDirectory()) {
				copyFolder(child, target);
			} else if (!copyFile(child, target)) {
				throw new IOException("Error copying " + child);
			}
		}
	}

	/**
	 * Creates the data folder.
	 */
	public static void initFiles() {
		new File(AppConfig.dataFolder).mkdirs();
	}

	/**
	 * Identifier of this installation, generated once and kept in the data folder as "uuid".
	 */
	public static synchronized String getDeviceUuid() {
		if (deviceUuid != null) {
			return deviceUuid;
		}
		File file = new File(AppConfig.dataFolder, "uuid");
		try {
			if (file.isFile()) {
				deviceUuid = new String(Files.readAllBytes(file.toPath()), "UTF-8").trim();
			}
			if (deviceUuid == null || deviceUuid.isEmpty()) {
				deviceUuid = UUID.randomUUID().toString();
				writeBytes(file, deviceUuid.getBytes("UTF-8"), false);
			}
		} catch (IOException e) {
			Logger.logExceptionWithMessage(e, "Error keeping the device uuid");
			if (deviceUuid == null || deviceUuid.isEmpty()) {
				deviceUuid = UUID.randomUUID().toString();
			}
		}
		return deviceUuid;
	}

	public static boolean hasEnoughSpace(long bytes) {
		File dir = new File(AppConfig.offlineFolder).getAbsoluteFile();
		while (dir != null && !dir.exists()) {
			dir = dir.getParentFile();
		}
		return dir != null && dir.getUsableSpace() >= bytes;
	}

	/**
	 * Bytes to megabytes.
	 */
	public static double toSizeUnit(long bytes) {
		return bytes / (1024.0 * 1024.0);
	}

	/**
	 * Megabytes as text, e.g. "12.50 MB".
	 */
	public static String formatSize(double megabytes) {
		return String.format(Locale.ENGLISH, "%.2f MB", megabytes);
	}

	//-------------------------------------- DATES --------------------------------------//

	/**
	 * Parses a platform date such as "2026-01-31 10:00:00"; null gives null.
	 */
	public static Date parseDate(String date) {
		if (date == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(SERVER_DATE_FORMAT).parse(date);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Bad date: " + date, e);
		}
	}

	/**
	 * The date in the platform format; null gives null.
	 */
	public static String toServerDate(Date date) {
		return (date == null) ? null : new SimpleDateFormat(SERVER_DATE_FORMAT).format(date);
	}

	//-------------------------------------- DESKTOP --------------------------------------//

	public static boolean isTrayAvailable() {
		try {
			return !GraphicsEnvironment.isHeadless() && java.awt.SystemTray.isSupported();
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Shows the tray icon whose Quit item stops this server; where there is no tray it only logs.
	 */
	public static void registerTray(DRMServer server) {
		try {
			new TrayIconDorkbox();
		} catch (Throwable t) {
			Logger.logError("Tray icon not available: " + t);
		}
	}

	public static void openBrowser(URL url) throws Exception {
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			Desktop.getDesktop().browse(url.toURI());
		} else {
			Runtime.getRuntime().exec(new String[] { "xdg-open", url.toString() });
		}
	}
}
