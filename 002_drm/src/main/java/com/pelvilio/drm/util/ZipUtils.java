package com.pelvilio.drm.util;

import com.pelvilio.drm.common.AppConfig;
import com.pelvilio.drm.common.FileStore;
import com.pelvilio.drm.progress.ProgressReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/*
 * Descompresion de los zips descargados y compresion de los datos locales a subir
 */
public final class ZipUtils {

	private ZipUtils() {
	}

	/**
	 * Extracts the zip under the root dir, keeping the zip. Entry names lose prefixToRemove and
	 * are stored as they come (hashed cache paths or plain paths, content untouched). When key is
	 * not null every extracted file is recorded in the FileStore under key.
	 */
	public static void unzip(String zipPath, String key, String prefixToRemove, ProgressReporter progress) throws IOException {
		File root = new File(AppConfig.offlineFolder);
		ZipFile zip = new ZipFile(zipPath);
		try {
			int total = zip.size();
			int done = 0;
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName();
				if (prefixToRemove != null && !prefixToRemove.isEmpty() && name.startsWith(prefixToRemove)) {
					name = name.substring(prefixToRemove.length());
				}
				String relative = FileUtils.toRelativePath(name);
				if (!relative.isEmpty()) {
					File target = new File(root, relative);
					if (entry.isDirectory()) {
						target.mkdirs();
					} else {
						target.getParentFile().mkdirs();
						FileOutputStream out = new FileOutputStream(target);
						try {
							if (!FileUtils.copyStream(zip.getInputStream(entry), out)) {
								throw new IOException("Error unzipping " + name);
							}
						} finally {
							out.close();
						}
						if (key != null) {
							try {
								FileStore.getInstance().addFile(key, target.getAbsolutePath());
							} catch (Exception ex) {
								Logger.logError("Adding to data base:" + ex.getMessage());
							}
						}
					}
				}
				done++;
				if (progress != null && total > 0) {
					progress.setProgress(100.0 * done / total);
				}
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * Writes the files named relative to baseDir into the zip out, under those names with '/'
	 * separators.
	 */
	public static void zipFiles(File out, List<String> relNames, String baseDir) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out));
		try {
			for (String name : relNames) {
				zos.putNextEntry(new ZipEntry(name.replace(File.separatorChar, '/')));
				if (!FileUtils.copyStream(new FileInputStream(new File(baseDir, name)), zos)) {
					throw new IOException("Error zipping " + name);
				}
				zos.closeEntry();
			}
		} finally {
			zos.close();
		}
	}
}
