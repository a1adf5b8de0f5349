package com.pelvilio.drm.handler;

import com.pelvilio.drm.common.DownloadException;
import com.pelvilio.drm.common.SessionManager;
import com.pelvilio.drm.http.DownloadResult;
import com.pelvilio.drm.http.Downloader;
import com.pelvilio.drm.util.FileUtils;
import com.pelvilio.drm.util.LanguageManager;
import com.pelvilio.drm.util.Logger;
import com.pelvilio.drm.util.SyncUrlHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/*
 * Comandos /blink: de las paginas del LMS: alertas, datos SCORM, anotaciones de pdf y llamadas REST.
 * Los datos SCORM y las anotaciones se guardan en /localdata/, de donde se sirven a las paginas y
 * BUpdater.uploadLocalChanges los sube a la plataforma.
 */
public class BLINKHandler extends BaseHandler {

	public BLINKHandler(HandlerItf handler) {
		super(handler);
	}

	/**
	 * Pagina de aviso con el mensaje (msg) y un enlace a la pagina siguiente (url)
	 */
	public void alert() throws IOException {
		String msg = request.getParam("msg", "");
		String url = request.getParam("url", "/");
		sendCmd("<html><head><meta charset=\"utf-8\"><title>EduApp</title></head><body>"
				+ "<p>" + escapeHtml(msg) + "</p>"
				+ "<p><a href=\"" + escapeHtml(url) + "\">" + escapeHtml(LanguageManager.getString("blink_open")) + "</a></p>"
				+ "</body></html>");
	}

	/**
	 * /LMS/ajax.php?op=commitSCORM: guarda el datamodel (data) de la clase en el scormAPI que se lee
	 * de /localdata/include/javascript/scormAPI.js.php?idclase=..&idcurso=..
	 */
	public void commitSCORM() throws IOException {
		String idClass = nameParam("idclase");
		String idCourse = nameParam("idcurso");
		String path = "/localdata/include/javascript/scormAPI_js_idclase_" + idClass + "_idcurso_" + idCourse + ".js";
		Logger.logDebug("commitSCORM " + path);
		FileUtils.writeBytes(new File(SyncUrlHelper.prependBaseDir(path)), request.getParam("data", "").getBytes("UTF-8"), false);
		sendCmd("OK");
	}

	/**
	 * /LMS/ajax.php?op=saveAnnots: guarda las anotaciones (data) de la clase, que op=getAnnots lee de
	 * /localdata/pdf<idclase>extended.dat
	 */
	public void saveAnnots() throws IOException {
		String path = "/localdata/pdf" + nameParam("idclase") + "extended.dat";
		Logger.logDebug("saveAnnots " + path);
		FileUtils.writeBytes(new File(SyncUrlHelper.prependBaseDir(path)), request.getParam("data", "").getBytes("UTF-8"), false);
		sendCmd("OK");
	}

	/**
	 * /rest/<protocol>: online se reenvia a la plataforma y se guarda la respuesta en /localdata/rest/;
	 * sin conexion se responde con la ultima respuesta guardada de la misma peticion
	 */
	public void rest() throws IOException, DownloadException {
		String protocol = request.getParam("protocol");
		HashMap<String, String> params = new HashMap<String, String>(request.getParams());
		params.remove("protocol");
		String method = request.getMethod();
		boolean isPost = method != null && method.toLowerCase().equals("post");

		String query = "";
		for (Map.Entry<String, String> param : new TreeMap<String, String>(params).entrySet()) {
			query += "&" + param.getKey() + "=" + FileUtils.encodeParam(param.getValue());
		}
		File kept = new File(SyncUrlHelper.prependBaseDir("/localdata/rest/"
				+ FileUtils.hashPath(method + " " + protocol + "?" + query) + ".json"));

		if (SessionManager.isOffline()) {
			if (kept.isFile()) {
				sendCmd(FileUtils.getMimeType(kept), new String(Files.readAllBytes(kept.toPath()), "UTF-8"));
			} else {
				sendError(HandlerItf.HTTP_NOT_FOUND, "<body><h1>" + LanguageManager.getString("url_req_err2_d") + "</h1></body>");
			}
			return;
		}

		String url = "/rest/" + protocol;
		if (!isPost && !query.isEmpty()) {
			url += "?" + query.substring(1);
		}
		DownloadResult result;
		try {
			result = Downloader.fetchResult(SyncUrlHelper.toServerUrl(url), 20, null,
					isPost ? params : new HashMap<String, String>(), null, method);
		} catch (DownloadException e) {
			if (e.code == HttpURLConnection.HTTP_NOT_FOUND) {
				sendError(HandlerItf.HTTP_NOT_FOUND, HandlerItf.HTTP_NOT_FOUND);
				return;
			}
			throw e;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		FileUtils.copyStream(result.stream, body);
		FileUtils.writeBytes(kept, body.toByteArray(), false);
		sendCmd(result.contentType, body.toString("UTF-8"));
	}

	/**
	 * Parametro usado como parte de un nombre de fichero; vacio si no lo es (como idclase en getAnnots)
	 */
	private String nameParam(String name) {
		String value = request.getParam(name, "");
		return DRMRequest.isSingleNameSegment(value) ? value : "";
	}

	private static String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
