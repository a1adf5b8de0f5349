package com.pelvilio.drm.http;

import com.pelvilio.drm.util.Logger;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class ProxyResolver {
	private static HashMap proxyCache = new HashMap();
	
    public static Proxy getProxyFor(String url) {
    	// Si la cadena no puede usarse para construir un URI; usar conexion normal
    	URI uri = parseUri(url);
    	if(uri == null)
			return Proxy.NO_PROXY;
    	
    	// Buscar en cache para evitar iterar sobre Proxies y no se repita para el mismo host
    	
    	// Obtener protocolo y dominio
    	String protocol = uri.getScheme();
    	String domain = uri.getAuthority();
    	
    	String key = (protocol != null && domain != null) ? (protocol+domain) : null;
    	if(key == null)
    		return Proxy.NO_PROXY;
    	
    	Proxy proxy = (Proxy) proxyCache.get(key);
    	if(proxy != null)
    		return proxy;

    	proxy = findHttpProxy(uri);
    	
    	// Agregar a cache y retornar
    	proxyCache.put(key, proxy);
    	return proxy;
    }
    
    private static URI parseUri(String uriString) {
    	try {
    		return new URI(uriString);
    	} catch(Exception e) {
    		return null;
    	}
    }
    
    private static Proxy findHttpProxy(URI uri) {
    	
    	Proxy p = Proxy.NO_PROXY;
    	
    	// Habilitar JAVA para obtener los proxy del sistema
		System.setProperty("java.net.useSystemProxies", "true");
		
        List<Proxy> proxyList;
		try {
            proxyList = ProxySelector.getDefault().select(uri);
            if (proxyList != null)
                // iterating over the list..
                for (Iterator iter = proxyList.iterator(); iter.hasNext();) {
                    p = (Proxy) iter.next();
					if(p.type() == Proxy.Type.HTTP) {
						InetSocketAddress address=(InetSocketAddress)p.address();
						Logger.logInfo("Proxy para " + uri.getScheme() + "://" + uri.getHost() + " " + address.getHostName() +":"+address.getPort());             
	            		return p; // Requerimos solo proxy para HTTP
						}
                    }
		} catch (Exception e) {
			// Imposible tener el URI para obtener el proxy
			Logger.logException(e);
		}

		return Proxy.NO_PROXY;
    }
}
