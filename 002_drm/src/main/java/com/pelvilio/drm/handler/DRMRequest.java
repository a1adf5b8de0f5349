/*
 * Wraps one incoming request. The constructor rewrites legacy /LMS/ajax.php and /rest/ paths into
 * handler:operation form. It then splits the URL into the handler name and the operation, which
 * BaseHandler.process invokes by name. log writes the parameters to the trace log with login
 * secrets masked.
 */
package com.pelvilio.drm.handler;

import com.pelvilio.drm.util.Logger;

import java.util.HashMap;
import java.util.Iterator;

public class DRMRequest {
	private HashMap params = new HashMap();
	private HashMap headers = new HashMap();
	private HashMap files = new HashMap();
	private String querystring;
	private String url, method;
	private String handler    = null;
	private String op;
	private String urlFull;
	
	public DRMRequest(String url, String method, HashMap headers, HashMap params, HashMap files) 
	{		
			
		this.method = method;
		this.headers = headers;
		this.params = params;
		this.files = files;

		//check for old type url to convert to rest
		if (url.equals("/LMS/ajax.php") && getParam("op", "").equals("commitSCORM")) {
			url = "/blink:commitSCORM";
	    } else if (url.equals("/LMS/ajax.php") && getParam("op", "").equals("saveAnnots")) {
	    	// Para guardar anotaciones clasicas de pdf
	    	url = "/blink:saveAnnots";
	    } else if (url.equals("/LMS/ajax.php") && getParam("op", "").equals("getAnnots")) {
	    	// Para leer anotaciones clasicas de pdf
	    	String idClass = getParam("idclase","");
	    	// idclase must be a single name segment or it is dropped: 12 gives
	    	// /localdata/pdf12extended.dat, while ../x gives /localdata/pdfextended.dat.
	    	if (!isSingleNameSegment(idClass)) {
	    		idClass = "";
	    	}
	    	url = "/localdata/pdf"+idClass+"extended.dat";
		} else if (url.startsWith("/rest/")) {
			// params is the map stored above, so getParam sees the added entry: /rest/user/info
			// gives protocol user/info and URL /blink:rest.
			params.put("protocol", url.substring(6));
			url = "/blink:rest";
		}
		
		this.url = url;
		
		// Built before the query string is cut off, so it keeps any query in the URL.
		this.urlFull = createFullUrl(url, params);
		
		
		querystring = "";
		//Obtencion de la cadena de consulta.
		
		if (url.indexOf('?') != -1) {
			querystring = url.substring(url.indexOf('?') + 1);
			url = url.substring(0, url.indexOf('?'));
			this.url = url;
		}
		if (url.indexOf(':') != -1) {
			// The handler is the segment between the last slash before the first colon and that
			// colon, so /drm:DRMinit gives drm; with no colon it stays null, and op becomes the
			// whole path because indexOf returns -1.
			handler = url.substring(url.lastIndexOf('/', url.indexOf(':')) + 1, url.indexOf(':'));
		}
		
		op = url.substring(url.indexOf(':') + 1);
		if (op.indexOf('?') != -1) {
			op = op.substring(0, op.indexOf('?'));
		}
		
	}
	
	/**
	 * Rejects slashes, backslashes, ?, : and .. so the value holds only a bare name.
	 */
	static boolean isSingleNameSegment(String value) {
		return value.indexOf('/') == -1 && value.indexOf('\\') == -1
				&& value.indexOf('?') == -1 && value.indexOf(':') == -1
				&& !value.contains("..");
	}
	
	private String createFullUrl(final String url, final HashMap params) {
		if (params.isEmpty()) {
			return url;
		}
		
		// /drm:DRMlogin with a=1 and b=2 becomes /drm:DRMlogin?a=1&b=2 once the trailing & is cut;
		// pair order follows HashMap iteration.
		String fullUrl = url.concat(url.indexOf('?') == -1 ? "?" : "&");
		Iterator it = params.keySet().iterator();
		while (it.hasNext()) {
			final String key = (String)it.next();
			final String value = (String)params.get(key);
			fullUrl = fullUrl.concat(key).concat("=").concat(value).concat("&");
		}
		fullUrl = fullUrl.substring(0,fullUrl.length() -1 );
		
		return fullUrl;
	}
	
	public void log() {
		
		if (url.equals("/drm:DRMstatus")) {
			// no lo anotamos en el log
		} else if (url.equals("/drm:DRMlogin")) {
			// no anotamos la contraseña ni los tokens de sesion en el log
			HashMap newParams = new HashMap(params);
			if (newParams.containsKey("contrasena")) {
				newParams.put("contrasena", "xxxxxxxxx");
			}
			if (newParams.containsKey("userToken")) {
				newParams.put("userToken", "xxxxxxxxx");
			}
			if (newParams.containsKey("IDSESSIONDIRECT")) {
				newParams.put("IDSESSIONDIRECT", "xxxxxxxxx");
			}
			Logger.logTrace("request: " + url + " " + newParams);
		} else {
			Logger.logTrace("request: " + url + " " + params);
		}
	}
	
	public String getParam(String key) {
		return getParam(key, null);
	}
	
	public String getParam(String key, String defValue) {
		String value = (String) this.params.get(key);
		return value == null ? defValue: value;
	}
	
	public String getHeader(String key) {
		// The lower-cased key is tried first, then the key as given.
		String value = (String) this.headers.get(key.toLowerCase());
		if (value == null) {
			value = (String) this.headers.get(key);
		}
		return value;
	}
	
	public String getFile(String key) {
		return (String) this.files.get(key);
	}

	public HashMap<String, String> getParams() {
		return params;
	}
		
	public String getQueryString() {
		return querystring;
	}
	
	public String getOperation() {
		return op;

	}
	
	public String getURL() {
		return url;
	}
	
	public void setURL(String url) {
		this.url = url;
	}
	
	public String getHandler() {
		return handler;
	}
	
	public String getMethod() {
		return method;
	}
	
	public String getUrlWithQuery() {
		return urlFull;
	}
}
