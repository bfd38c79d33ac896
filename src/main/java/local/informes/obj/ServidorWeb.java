package local.informes.obj;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Servidor local del cliente de informes: recibe los documentos que exporta ExportadorCliente y
 * los sirve por HTTP al navegador.
 *
 * Escucha en el puerto de la propiedad sicas.informes.puerto.exportacion (23888 si no está o no
 * es un número) de la máquina local. Cada conexión empieza por:
 * - "EXP": un documento exportado. Cabecera de 16 bytes: "EXP", el formato en 3 bytes ("PDF", o
 *   "XLS" para XLSX, cuya cuarta letra pisa la longitud) y la longitud en 10 dígitos; después,
 *   los bytes del documento.
 * - "GET": una petición HTTP de un documento recibido, por la URL que da recuperaUrl.
 */
public class ServidorWeb implements Runnable {

    static Logger logger = Logger.getLogger(ServidorWeb.class.getName());

    private static final String TIPO_PDF = "application/pdf";
    private static final String TIPO_XLSX
            = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    /** Tiempo máximo (ms) que recuperaUrl espera a que llegue el documento. */
    private static final long ESPERA_DOCUMENTO = 60000;

    private static ServidorWeb instancia = null;

    private ServerSocket servidor;
    private boolean escuchando = false;
    /** Documentos recibidos: ruta ("/informeN.pdf") a {tipo de contenido, bytes}. */
    private HashMap documentos = new HashMap();
    private int recibidos = 0;
    private int entregados = 0;
    private String ultimaUrl = null;

    private ServidorWeb() throws IOException {
        int puerto;
        try {
            puerto = Integer.parseInt(System.getProperty("sicas.informes.puerto.exportacion"));
        } catch (NumberFormatException nfe) {
            puerto = 23888;
        }
        servidor = new ServerSocket(puerto, 50, InetAddress.getLocalHost());
        logger.debug("Servidor de exportación en " + servidor.getLocalSocketAddress());
    }

    /**
     * Devuelve el servidor, que queda escuchando desde que se crea; atiende las conexiones cuando
     * se lanza en una hebra (run).
     */
    public static synchronized ServidorWeb obtenInstancia() throws IOException {
        if (instancia == null) {
            instancia = new ServidorWeb();
        }
        return instancia;
    }

    /**
     * Atiende conexiones, cada una en su hebra. Si otra hebra ya las atiende, termina en seguida.
     */
    public void run() {
        synchronized (this) {
            if (escuchando) {
                return;
            }
            escuchando = true;
        }
        try {
            while (true) {
                final Socket s = servidor.accept();
                Thread hebra = new Thread() {
                    public void run() {
                        atiende(s);
                    }
                };
                hebra.setDaemon(true);
                hebra.start();
            }
        } catch (IOException ioe) {
            logger.error("El servidor de exportación deja de escuchar", ioe);
        } finally {
            synchronized (this) {
                escuchando = false;
            }
        }
    }

    /**
     * Devuelve la URL del documento que se acaba de enviar; espera a que haya llegado entero.
     */
    public synchronized String recuperaUrl() throws IOException, InterruptedException {
        long limite = System.currentTimeMillis() + ESPERA_DOCUMENTO;
        while (recibidos == entregados) {
            long resto = limite - System.currentTimeMillis();
            if (resto <= 0) {
                throw new IOException("No ha llegado el documento exportado");
            }
            wait(resto);
        }
        entregados = recibidos;
        return ultimaUrl;
    }

    private void atiende(Socket s) {
        try {
            DataInputStream dis = new DataInputStream(
                    new BufferedInputStream(s.getInputStream()));
            byte[] orden = new byte[3];
            dis.readFully(orden);
            String tipoConexion = new String(orden, "ISO-8859-1");
            if (tipoConexion.equals("EXP")) {
                recibe(dis);
            } else if (tipoConexion.equals("GET")) {
                sirve(dis, s.getOutputStream());
            } else {
                logger.warn("Conexión desconocida: " + tipoConexion);
            }
        } catch (IOException ioe) {
            logger.error("Error en la conexión con " + s.getRemoteSocketAddress(), ioe);
        } finally {
            try {
                s.close();
            } catch (IOException ioe) {
                logger.debug(ioe.getMessage());
            }
        }
    }

    private void recibe(DataInputStream dis) throws IOException {
        byte[] cabecera = new byte[13];
        dis.readFully(cabecera);
        String formato = new String(cabecera, 0, 3, "ISO-8859-1");
        int longitud = Integer.parseInt(new String(cabecera, 3, 10, "ISO-8859-1"));
        String extension;
        String tipo;
        if (formato.equals("PDF")) {
            extension = "pdf";
            tipo = TIPO_PDF;
        } else if (formato.equals("XLS")) {
            extension = "xlsx";
            tipo = TIPO_XLSX;
        } else {
            logger.error("Formato de exportación desconocido: " + formato);
            return;
        }
        byte[] documento = new byte[longitud];
        dis.readFully(documento);
        synchronized (this) {
            recibidos++;
            String nombre = "/informe" + recibidos + "." + extension;
            documentos.put(nombre, new Object[] {tipo, documento});
            ultimaUrl = "http://" + servidor.getInetAddress().getHostAddress() + ":"
                    + servidor.getLocalPort() + nombre;
            logger.debug("Recibido " + longitud + " bytes: " + ultimaUrl);
            notifyAll();
        }
    }

    private void sirve(InputStream is, OutputStream os) throws IOException {
        // Resto de la línea de petición (" /informeN.pdf HTTP/1.1") y cabeceras hasta la vacía
        String ruta = leeLinea(is).trim();
        if (ruta.indexOf(' ') >= 0) {
            ruta = ruta.substring(0, ruta.indexOf(' '));
        }
        if (ruta.indexOf('?') >= 0) {
            ruta = ruta.substring(0, ruta.indexOf('?'));
        }
        while (leeLinea(is).length() > 0) {
        }
        Object[] documento;
        synchronized (this) {
            documento = (Object[]) documentos.get(ruta);
        }
        if (documento == null) {
            os.write(("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n"
                    + "Connection: close\r\n\r\n").getBytes("ISO-8859-1"));
        } else {
            byte[] bytes = (byte[]) documento[1];
            os.write(("HTTP/1.1 200 OK\r\nContent-Type: " + documento[0]
                    + "\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            os.write(bytes);
        }
        os.flush();
    }

    /** Lee una línea terminada en "\n" (sin "\r\n"); al final del flujo, lo leído. */
    private static String leeLinea(InputStream is) throws IOException {
        StringBuffer linea = new StringBuffer();
        int c;
        while ((c = is.read()) != -1 && c != '\n') {
            if (c != '\r') {
                linea.append((char) c);
            }
        }
        return linea.toString();
    }
}
