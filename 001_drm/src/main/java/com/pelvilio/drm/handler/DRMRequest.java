/*
 * Wraps one HTTP request and derives from its path the handler name and operation that the
 * handlers dispatch on. The constructor first rewrites a few LMS ajax calls and /rest/ paths onto
 * internal addresses. It then splits off the query string, reads the handler from the text before
 * the colon, and reads the operation from the text after it.
 */
package com.pelvilio.drm.handler;

import com.pelvilio.drm.util.AppLogger;

import java.util.HashMap;
import java.util.Iterator;

public class DRMRequest {

	private HashMap params = new HashMap();
	private HashMap headers = new HashMap();
	private HashMap files = new HashMap();
	private String url;
	private String method;
	private String op;
	private String handler = null;
	private String urlFull;
	private String querystring;

	public DRMRequest(String url, String method, HashMap headers, HashMap params, HashMap files) {

		this.method = method;
		this.headers = headers;
		this.params = params;
		this.files = files;
		
		
		// These ajax.php calls are routed by their op parameter; for example, op=commitSCORM
		// becomes /blink:commitSCORM.
		if(url.equals("/LMS/ajax.php") && getParam("op","").equals("commitSCORM")) {
			url="/blink:commitSCORM";
		}
		else if(url.equals("/LMS/ajax.php") && getParam("op","").equals("saveAnnots")) {
			url="/blink:saveAnnots";
			
		}else if(url.equals("/LMS/ajax.php") && getParam("op","").equals("getAnnots")) {
			
			
			String idClase=getParam("idclase","");
			// An idclase containing a slash, a backslash or .. is replaced by empty text, so the
			// path keeps a single file name; idclase=42 yields /localdata/pdf42extended.dat.
			if(!isFileNamePart(idClase)) {
				idClase="";
			}
			url="/localdata/pdf"+idClase+"extended.dat";
			
			
		} else {
			
			if(url.startsWith("/rest/")) {
				
				// The text after /rest/ is stored as the protocol parameter in the same map the
				// request keeps, so /rest/sync becomes protocol=sync with url /blink:rest.
				params.put("protocol", url.substring(6));
				url="/blink:rest";
			}
		}
		this.url = url;

		// The full URL is built while this.url still holds any query text; only the local copy is
		// stripped below.
		urlFull = this.createFullUrl(url, this.params);

		this.querystring="";
		if(url.indexOf('?')!=-1) {
		    
		    this.querystring=url.substring(url.indexOf('?')+1);
			url=url.substring(0, url.indexOf('?'));
		}

		if(url.indexOf(':')!=-1) {
			// For /drm:DRMinit?x=1 this yields querystring x=1, handler drm and op DRMinit. A path
			// with no colon leaves handler null and op equal to the whole path, as with the
			// localdata file above.
			this.handler=url.substring(url.lastIndexOf('/', url.indexOf(':'))+1, url.indexOf(':'));
		}
		
		op=url.substring(url.indexOf(':')+1);
		
		if (op.indexOf('?') != -1) {
		    op = op.substring(0, op.indexOf('?'));
		}
		
	}

	private static boolean isFileNamePart(String value) {
		return value.indexOf('/') == -1
				&& value.indexOf('\\') == -1
				&& !value.contains("..");
	}

	private String createFullUrl(String url, HashMap params) {

		String urlFull;
		
		if (params.isEmpty()) {
			urlFull = url;
		} else {
			
			// Values are appended without encoding, in HashMap order, and the trailing & is
			// removed; for example, {login=a} turns /drm:DRMlogin into /drm:DRMlogin?login=a.
			urlFull = url.concat(url.indexOf('?') == -1 ? "?" : "&");
			
			for(Iterator iter=params.keySet().iterator();iter.hasNext();) {
				String key = (String) iter.next();
				
				urlFull = urlFull.concat(key).concat("=").concat((String) params.get(key)).concat("&");	
			}
			
			urlFull = urlFull.substring(0, urlFull.length()-1);
		}
		
		return urlFull;
	}

	public void log() {

		// Status polls are not logged, and the login password is masked in a copy so the request
		// keeps the real value.
		if (this.url.equals("/drm:DRMstatus"))
			return;

		String path = this.url.indexOf('?') == -1 ? this.url : this.url.substring(0, this.url.indexOf('?'));
		if (path.equals("/drm:DRMlogin")) {

			HashMap newParams = new HashMap(this.params);

			String key = "contrasena";

			if (newParams.containsKey(key))
				newParams.put(key, "xxxxxxxxx");

			AppLogger.logInfo("request: " + path + " " + newParams);

		} else {
			
		    AppLogger.logInfo("request: " + this.url + " "	+ this.params);
		}
	}

	public String getParam(String key) {
		return getParam(key, null);
	}

	public String getParam(String key, String defaultValue) {
		return (this.params.get(key) == null)
				? defaultValue
				: (String) this.params.get(key);
	}

	public String getHeader(String name) {
		// The lower-case name is tried first, then the name as given.
		String header = (String) this.headers.get(name.toLowerCase());
		
		if(header == null)
			header = (String) this.headers.get(name);
		
		return header;
	}

	public String getFile(String name) {
		return (String) this.files.get(name);
	}

	public HashMap<String,Object> getParams() {
		return this.params;
	}

	public String getQueryString() {
		return querystring;
	}
	
	public String getOperation() {
		return this.op;
	}

	public String getURL() {
		return this.url;
	}

	/**
	 * Only the URL changes; handler, operation and full URL keep their parsed values.
	 */
	public void setURL(String url) {
		this.url = url;
	}

	public String getHandler() {
		return this.handler;
	}

	public String getMethod() {
		return this.method;
	}

	public String getUrlWithQuery() {
		return this.urlFull;
	}
	
	public HashMap getHeaders() {
		return headers;
	}
}
