/*
 * Runs a local server on the first free port from the given one upward, accepting only loopback
 * connections and giving each one its own daemon ConnectionThread. The constructor binds the port,
 * stores it in static state that getPort and the tray and browser helpers read, then starts the
 * accept loop on this thread. That loop first launches the browser, then checks every two seconds
 * for a kill file. It runs until stopServer clears the static running flag; stopServer also
 * closes, newest first, the log streams that main registered. main parses flags, sends standard
 * output and error to a log file, and creates the server.
 */
package com.pelvilio.drm;

import com.pelvilio.drm.common.AppConfig;
import com.pelvilio.drm.common.Environment;
import com.pelvilio.drm.common.SessionManager;
import com.pelvilio.drm.enc.EncManager;
import com.pelvilio.drm.util.FileUtils;
import com.pelvilio.drm.util.LanguageManager;
import com.pelvilio.drm.util.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.crypto.CipherOutputStream;

/**
* Servidor DRM local: escucha en 127.0.0.1 y atiende solo peticiones de la propia máquina.
*/
public class DRMServer extends Thread {

    /**
     * The constructor sets this from the saved "hostSelected" setting when present, else from its
     * argument, else from the default host.
     */
    private static String URL_SERVER = null;
    
    private ServerSocket _serverSocket;
    
    /**
     * Static and volatile so that a call to stopServer from another thread, or from the kill-file
     * check, is seen by the accept loop; no code here sets it back to true.
     */
    private static volatile boolean _running = true;
    
    /**
     * Path added to the local address whenever the browser is opened; a non-null pathToRegister
     * replaces it.
     */
    String pathToOpen = "/drm:DRMinit";
    
    /**
     * Log streams in the order main opens them (file, cipher stream if any, PrintStream), so
     * stopServer can close them in reverse, outermost first.
     */
    private static List outs = new ArrayList();

    /**
     * Uses the default host, no register path, port 8080 and no language.
     */
    public DRMServer() throws IOException {        
        this("https://www.edu-platform.example", null, 8080, null);
    }

    public DRMServer(String url_server, String pathToRegister, int puerto, String lang) throws IOException {
        super("OSXAdapter");
        int puerto_base = puerto;
        boolean puertoDisponible = false;

        // Mirar si existe la propiedad hostSelected, sino la inicializa con el parametro
        String menuHostSelected = SessionManager.getInstance().getSettings().getParam("hostSelected");
        URL_SERVER = (menuHostSelected!=null ? menuHostSelected : (url_server!=null?url_server:"https://www.edu-platform.example"));

        if (pathToRegister!=null){
            pathToOpen = pathToRegister;
        }
        
        if (lang != null) {
            LanguageManager.getInstance().setUserLang(lang);
        }

        // Each attempt tries to bind the port. If the port is busy, it asks whatever runs there to
        // exit, waits 4 s and tries the same port once more before moving on. If 8080 stays busy,
        // the next port is 8081; after 100 failed ports the constructor throws.
        int intentosPuertos = 0;
        while (intentosPuertos < MAX_ATTEMPTS_PORTS && !puertoDisponible) {
            try {
                _serverSocket = new ServerSocket(puerto_base);
                puertoDisponible = true;
            } catch (Exception e) {
                Logger.logInfo("Puerto "+ puerto_base + " ocupado.");
                //intentar matar con httpexit el servidor que se ejecuta
                sendStopCommand(puerto_base);
                //Establecer un timeout para que se cierre la aplicacion de DRM anterior
                try {
                    Thread.sleep(4000);
                    _serverSocket = new ServerSocket(puerto_base);
                    puertoDisponible = true;
                } catch(Exception ex) {
                    puerto_base = puerto_base + 1;
                    intentosPuertos++;
                }                
            }
        }

        if (!puertoDisponible) {
            throw new IOException("No ports available");
        }

        Logger.logDebug("Iniciar servidor en puerto " + puerto_base);
        // Stored before start() so that the browser thread and getPort see the bound port.
        _port = puerto_base;
        
        // The accept loop then runs on this thread, so the constructor returns without blocking.
        this.start();
        if (FileUtils.isTrayAvailable()) { // si hay bandeja del sistema, registrar el icono
            FileUtils.registerTray(this);
        }
        
    }

    /**
     * Returns the default host until URL_SERVER has been set.
     */
    public static String getUrlServer() {
        if (URL_SERVER == null) {
            return "https://www.edu-platform.example";
        }
        return URL_SERVER;
    }

    public static void setUrlServer(String urlServer) {
        URL_SERVER = urlServer;
    }

    static public String getLocalUrlServer() {
        return "http://127.0.0.1:" + getPort();
    }

    // Puerto escuchado por el servidor
    private static int _port = 0;

    public static int getPort() {
        return _port;
    }
    
    /**
     * Limit on the number of ports tried; starting from 8080, the last port tried is 8179.
     */
    private static int MAX_ATTEMPTS_PORTS = 100;

    public void run() {
        Logger.logDebug("Locale: " + Locale.getDefault());
        // The "t" prefix is dropped again by BrowserLaunchThread to recover the port.
        new BrowserLaunchThread(this, "t" + _port).start();
            
        while (_running) {
            try {
                // The 2 s accept timeout lets the loop recheck _running and the kill file even
                // when no client connects.
                _serverSocket.setSoTimeout(2000);
                try {
                    Socket socket = _serverSocket.accept();
                    InetAddress directionRemota = socket.getInetAddress();
                    // Only loopback connections are served; any other connection is closed without
                    // a reply.
                    if (directionRemota.isLoopbackAddress()) { 
           
                        Thread conThread = new ConnectionThread(this, socket);
                        // Daemon threads, so open connections do not keep the JVM running after
                        // the loop ends.
                        conThread.setDaemon(true);
                        conThread.start();
                    } else {
                        Logger.logInfo("No es referer interno: " + directionRemota);
                        // No es una petición interna: cerramos directamente el socket
                        socket.close();
                    }                                         
                } catch (InterruptedIOException iioe) {
                    // hubo un timeout => comprobar si existe el fichero kill
                    File f = new File(AppConfig.offlineFolder + "/kill");
                    // An accept timeout is an InterruptedIOException, so it lands here. A file
                    // named kill in the offline folder stops the server, and the file is then
                    // deleted so that the next start is not stopped too.
                    if (f.exists()) {
                        Logger.logDebug("Kill server");
                        stopServer();
                        f.delete();
                    }
                }
            } catch (SocketTimeoutException skt) {
            } catch (Exception e) {
                Logger.logExceptionWithMessage(e, "Error general al atender petici\u00c3\u00b3n");
            }
        }
        Logger.logDebug("Server parado");
        // Closing the listening socket after the loop frees the port.
        if (_serverSocket != null) {
            try {
                _serverSocket.close();
            } catch (IOException e) {
                Logger.logExceptionWithMessage(e, "Error cerrando socket servidor");
            }
        }
    }

    /**
     * Reads the "version" property from bldrm.version in the working directory. Returns "0" if the
     * file is missing or cannot be read, and null if the file has no such key.
     */
    public static String getVersion() {

        String _versionDRM = "0";
        File archivoVersionDRM = new File("bldrm.version");
        try {
            if (archivoVersionDRM.exists()) {
                Properties versionProps = new Properties();
                try (FileInputStream versionIn = new FileInputStream(archivoVersionDRM)) {
                    versionProps.load(versionIn);
                }
                _versionDRM = versionProps.getProperty("version");
            }
        } catch (Exception e) {
            Logger.logExceptionWithMessage(e, "Error al leer versi\u00c3\u00b3n");
        }

        return _versionDRM;
    }

    /**
     * @param args argumentos.
     * @throws IOException En el caso de que el puerto esté ocupado.
     */
    public static void main(String[] args) throws IOException {

        String host = "https://www.edu-platform.example";
        int puerto = 8080;
        boolean logToConsole = false;
        String lang = null;

        // Lets the HttpURLConnection in sendStopCommand use the system's proxy settings.
        System.setProperty("java.net.useSystemProxies", "true");
        
        EncManager.getInstance().checkStatus(); 

        // Each flag's value follows it directly: "-hHOST", "-p8081", "-lLANG". "-logconsole" is
        // tested before "-l", so it is not read as a language. A non-numeric "-p" value throws out
        // of main.
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-h")) {
                host = args[i].substring(2);
            } else if (args[i].startsWith("-p")) {
                puerto = Integer.parseInt(args[i].substring(2));
            } else if (args[i].startsWith("-logconsole")) {
                logToConsole = true;
            } else if (args[i].startsWith("-idcurso-")) {
                // substring(9) removes "-idcurso-": "-idcurso-12-34" gives the list ["12","34"]
                // and the first ID "12".
                List list = Arrays.asList(args[i].substring(9).split("-"));
                String idcurso = (String)list.get(0);
                
                Logger.logDebug("IDCURSO:"+list);
                SessionManager.setCourseIds(list);
                SessionManager.ignoreMessage(idcurso);
            } else if (args[i].startsWith("-l")) {
                lang = args[i].substring(2);
            }
        }
 
        // Unless -logconsole is given, output and errors go to log.txt in the working directory,
        // which is overwritten on each run. In the pro environment the text passes through
        // EncManager's encrypting stream.
        if (!logToConsole) {
            String baseDir = "";
            // With baseDir empty, no separator is added, so the name is just "log.txt".
            String fileName = baseDir
                + ("".equals(baseDir) ? "" : File.separator)
                + "log.txt";
            
            Logger.logDebug("Log file:"+fileName);
            
            FileOutputStream fileOut = new FileOutputStream(fileName, false);
            // Streams are added in wrapping order, so the reverse loop in stopServer closes the
            // PrintStream first and the file last.
            outs.add(fileOut);
            PrintStream log = null;
            
            if (AppConfig.environment == Environment.pro) {
                CipherOutputStream cos = EncManager.getInstance().openEncryptingStream(fileOut);
                outs.add(cos);
                log = new PrintStream(cos);
            } else {
                log = new PrintStream(fileOut);
            }
            outs.add(log);
            System.setErr(log);
            System.setOut(log);
        }
 

        String version = getVersion();
        SessionManager.getInstance();

        printAppConfigurationLog();
        
        // The non-daemon server thread started by the constructor keeps the process alive after
        // main returns.
        new DRMServer(host, null, puerto, lang);
        Logger.logDebug("Starting EduApp v:"+version+" "+host);
        
    }

    public static void printAppConfigurationLog() {    
        Logger.logDebug("APP_NAME: eduappoffline");
        Logger.logDebug("APP SUBNAME:");
        Logger.logDebug("ENTORNO:" + AppConfig.environment);
        Logger.logDebug("APP INSTANCENAME:" + SessionManager.getInstance().getCourseIdsString() );
        Logger.logDebug("APP IDENTIFICATION:" + SessionManager.getInstance().getSessionKey());      
        Logger.logDebug("VERSION: 59");      
        Logger.logDebug("PURE OFFLINE: false");
        Logger.logDebug("BOOKSZIPS: false");
        Logger.logDebug("UPDATE CONTENT: true");
        Logger.logDebug("REMOTE LOGIN: true");
        
    }

    /**
     * Asks a server on the given local port to exit by requesting /drm:DRMexit with this session's
     * encoded key as identification. Any error, including having no server on that port, is only
     * logged, and the response code is logged without being checked.
     */
    public static void sendStopCommand(int port) {
         
        try {
            String key = FileUtils.encode(SessionManager.getInstance().getSessionKey());
            String stopUrlServer = "http://127.0.0.1:" + port + "/drm:DRMexit" + "?identification=" + key;
            URL obj = new URL(stopUrlServer);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(5000);
      
            con.connect();
            int responseCode = con.getResponseCode();
            Logger.logDebug("exit: " + responseCode);
        } catch (Exception e) {
            Logger.logError("Error exit:" + e.getMessage());
        }
         
    }
 
    public static boolean isRunning() {
        return _running;
    }
    
    
    /**
     * Clearing the flag ends the accept loop within its 2 s timeout. The log streams are then
     * closed newest first, and the session is stopped.
     */
    public static void stopServer() {
        _running = false;
        for (int i = outs.size()-1; i>=0; i--) {
            try {
                ((Closeable)outs.get(i)).close();
            } catch (IOException ex) {
                Logger.logException(ex);
            }
        }

        SessionManager.getInstance().stopSession();
    }

    /**
     * Stops the server and always returns true.
     */
    public boolean quit() {
        stopServer();
        return true;
    }

    /**
     * Opens the start page again on the bound port; errors are logged and the result is true
     * either way.
     */
    public boolean reopen() {
        try {
            FileUtils.openBrowser(new URL("http://127.0.0.1:" + _port + pathToOpen));
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        return true;
    }
}
