package local.informes.obj;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import local.informes.interfaces.InterfaceInformes;
import local.informes.util.CargaPropiedades;
import local.informes.util.MostrarEnPantalla;
import local.informes.util.UtilImpresion;

import net.applet.sithinlet.SiThinlet;
import net.applet.sithinlet.util.Debug;
import net.interfaces.InterfaceAcciones;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.obj.InfoError;
import net.obj.InfoProceso;

import org.apache.log4j.Logger;

/**
 * Permite rellenar en el cliente los objetos necesarios para lanzar los
 * informes (List de parámetros, List de datos, nombre de plantilla e
 * identificador de plantilla) y ejecuta operaciones dependiendo de valores de
 * configuración. Los parámetros dejan una elevada libertad de cumplimentación.
 * Para evaluar la validez de los argumentos proporcionados se definen diversas
 * situaciones funcionales:
 *
 * - listaParametros: debe constar de uno o más elementos (n=0, 1, 2, 3 ...). -
 * listaDatos: puede ser vacía (m=0), o bien tener unos pocos datos o bien
 * muchos
 *
 * Posibles combinaciones: - n=0, m>0: no aporta datos utilizables para generar
 * informes - n=0, m=0: no aporta datos utilizables para generar informes - n=1,
 * m=0: necesitaría $F (caso singular) - n=1, m=1: óptimo, genera informe único
 * con datos sencillos - n=1, m>1: genera un informe con muchas listas de datos
 * - n>1, m=1: genera n copias del informe con los mismos datos - n>1, m>1: si
 * son iguales se emiten n copias del informe, si son distintos, hay que
 * elaborar un informe para cada uno de ellos
 *
 * - plantilla e idPlantilla: puede ser vacío o bien tener valor pero nunca son
 * nulos. Existen dos posibilidades: una en la que la plantilla es "" y se usa
 * el identificador, y otra en la que la plantilla posee el valor solicitado.
 */
public class ClienteInformes extends Thread
        implements InterfaceInformes, InterfaceAcciones {
    /**
     * Request carrier: the generaInforme path adds the argument list to it and putGetInfoProceso
     * sends it. creaInfProc replaces it with a fresh object for each stored-report query, and a
     * communication failure sets it to null.
     */
    private InfoProceso ipDatos = null;
    /**
     * Last server response. It starts as an empty object so generaInforme can return something at
     * once even before the thread has finished; obtenListaInformes and creaInfProc overwrite it.
     */
    private InfoProceso ipDatosRetorno = new InfoProceso(null);
    /**
     * Export result URLs, one slot per exported report. procesaExportacion replaces the array, so
     * its length follows the exported list, and slots whose export failed stay null.
     */
    private URL[] arrayRetorno = null;
    /**
     * A non-null value forces request mode "3" in obtenModoEmision; only "pdf" and "xlsx" lead to
     * any output.
     */
    private String tipoExportacion = null;
    /**
     * Request flags copied from the generaInforme arguments. obtenModoEmision checks visualizar
     * before dialogo when it picks the mode.
     */
    private boolean visualizar = true;
    private boolean dialogo = true;
    /**
     * getServlet appends this to the code base path to form the servlet URL.
     */
    private final static String SERVLET = "Informes";
    private URL codeBase;
    /**
     * When true, generaInforme runs the request on the caller's thread instead of starting this
     * thread. The print paths then overwrite it with the result of Impresion14.imprimir, which is
     * the value generaInformeEspera returns.
     */
    private boolean espera = false;
    /**
     * Listing mode: the data list must be empty, and only parameters and templates are trimmed to
     * the maximum.
     */
    private boolean tipoListado = false;
    /**
     * Template count saved by generaInforme and read later by procesaPeticionResult, possibly on
     * the worker thread, to log how many reports went off-line.
     */
    private int numPlantillas = 0;
    /**
     * Stored mode. It is only ever set to true, so once generaInformeAlmacenable runs, every later
     * request on this object is sent as stored and produces no local output.
     */
    private boolean almacenable = false;
    /**
     * Sent at argument index 9 and as the request key in putGetInfoProceso. generaInforme clears
     * it after copying it, while consultaInformeAlmacenable sets it for its whole day-by-day
     * query.
     */
    private String clase = null;
    /**
     * Filter value sent with the generation arguments at index 10 and with stored-report queries
     * at index 3.
     */
    private String etg_id = null;
    /**
     * Static and shared by every instance. Each constructor writes its message entries here, so
     * the most recently constructed object's values apply to all; keys missing here fall back to
     * the defaults object passed to the Properties constructor.
     */
    public static Properties propiedades
            = new Properties(CargaPropiedades.propiedadesInformes());
    /**
     * True when the plug-in version prefix sorts after "1.3"; generaInforme refuses to run
     * otherwise.
     */
    private static boolean vm_version_1_4;
    /**
     * Template language suffix sent at argument index 7; it stays null when the constructor takes
     * no language.
     */
    private String codigoSufijoIdiomaPlantilla = null;

    static {
        if (Debug.isMensajeEnabled()) {
            Debug.mensaje(
                    "local.informes.obj.ClienteInformes : " + getRevision());
        }
        // Control de la versión de la máquina virtual del plug-in
        String version
                = System.getProperty("javaplugin.version").substring(0, 3);
        // Runs once at class load. The first three characters are compared as strings, so "1.4" or
        // "1.6" gives true and "1.3" or "1.2" gives false.
        vm_version_1_4 = version.compareTo("1.3") > 0;
        if (Debug.isMensajeEnabled()) {
            Debug.mensaje("local.informes.obj.ClienteInformes : "
                    + "VM del Plug-in: " + System.getProperty("javaplugin.version")
                    + " - " + vm_version_1_4);
        }
    }

    /**
     * Define los datos de conexión del servlet con el que se debe establecer la
     * comunicación. El objeto no está relacionado con ningún idioma concreto.
     *
     * @param codeBase URL a partir de la cual se definen los atributos del
     * servlet con el que se debe comunicar.
     */
    public ClienteInformes(URL codeBase) {
        // The thread name is the creation time in milliseconds; all six constructors use the same
        // scheme.
        super(Long.toString(System.currentTimeMillis()));
        this.codeBase = codeBase;
        ipDatos = new InfoProceso(null);
        // Se rellenan las propiedades con las presentes en memoria
        if (Debug.isMensajeEnabled()) {
            Debug.mensaje(this, "Obteniendo propiedades de SiThinlet...");
        }
        // Copies every in-memory message entry into the shared static propiedades, overwriting
        // equal keys set by earlier instances. Each key is cast to String.
        for (Iterator i = SiThinlet.propMsjInformes.keySet().iterator();
                i.hasNext();) {
            String clave = (String) i.next();
            propiedades.setProperty(clave,
                    SiThinlet.propMsjInformes.getProperty(clave));
        }
        if (Debug.isMensajeEnabled()) {
            Debug.mensaje(this, "...hecho.");
        }
    }

    /**
     * Same as the code-base constructor, but also records the language suffix that generaInforme
     * sends at argument index 7.
     */
    public ClienteInformes(URL codeBase, String idioma) {
        super(Long.toString(System.currentTimeMillis()));
        this.codeBase = codeBase;
        ipDatos = new InfoProceso(null);
        // Se rellenan las propiedades con las presentes en memoria
        if (Debug.isMensajeEnabled()) {
            Debug.mensaje(this, "Obteniendo propiedades de SiThinlet...");
        }
        for (Iterator i = SiThinlet.propMsjInformes.keySet().iterator();
                i.hasNext();) {
            String clave = (String) i.next();
            propiedades.setProperty(clave,
                    SiThinlet.propMsjInformes.getProperty(clave));
        }
        if (Debug.isMensajeEnabled()) {
            Debug.mensaje(this, "...hecho.");
        }
        codigoSufijoIdiomaPlantilla = idioma;
        if (Debug.isMensajeEnabled()) {
            Debug.mensaje(this, "Idioma a utilizar en la generación "
                    + "de informes: " + idioma);
        }
    }

    /**
     * Takes the messages from prop instead of SiThinlet. Only entries stored directly in prop are
     * iterated, not its defaults, and every key must be a String or the cast fails.
     */
    public ClienteInformes(URL codeBase, Properties prop) {
        super(Long.toString(System.currentTimeMillis()));
        this.codeBase = codeBase;
        ipDatos = new InfoProceso(null);
        for (Iterator i = prop.keySet().iterator(); i.hasNext();) {
            String clave = (String) i.next();
            propiedades.setProperty(clave, prop.getProperty(clave));
        }
        if (Debug.isMensajeEnabled()) {
            Debug.mensaje(this, "Propiedades obtenidas del constructor.");
        }
    }

    /**
     * Combines caller-supplied messages with a language suffix; listing mode stays off.
     */
    public ClienteInformes(URL codeBase, Properties prop, String idioma) {
        super(Long.toString(System.currentTimeMillis()));
        this.codeBase = codeBase;
        ipDatos = new InfoProceso(null);
        for (Iterator i = prop.keySet().iterator(); i.hasNext();) {
            String clave = (String) i.next();
            propiedades.setProperty(clave, prop.getProperty(clave));
        }
        if (Debug.isMensajeEnabled()) {
            Debug.mensaje(this, "Propiedades obtenidas del constructor.");
        }
        codigoSufijoIdiomaPlantilla = idioma;
        if (Debug.isMensajeEnabled()) {
            Debug.mensaje(this, "Idioma a utilizar en la generación "
                    + "de informes: " + idioma);
        }
    }

    /**
     * Turns on listing mode, in which generaInforme requires an empty data list, and loads
     * messages from SiThinlet together with the language suffix.
     */
    public ClienteInformes(URL codeBase, String idioma, boolean tipoListado) {
        super(Long.toString(System.currentTimeMillis()));
        this.codeBase = codeBase;
        ipDatos = new InfoProceso(null);
        this.tipoListado = tipoListado;
        // Se rellenan las propiedades con las presentes en memoria
        if (Debug.isMensajeEnabled()) {
            Debug.mensaje(this, "Obteniendo propiedades de SiThinlet...");
        }
        for (Iterator i = SiThinlet.propMsjInformes.keySet().iterator();
                i.hasNext();) {
            String clave = (String) i.next();
            propiedades.setProperty(clave,
                    SiThinlet.propMsjInformes.getProperty(clave));
        }
        if (Debug.isMensajeEnabled()) {
            Debug.mensaje(this, "...hecho.");
        }
        codigoSufijoIdiomaPlantilla = idioma;
        if (Debug.isMensajeEnabled()) {
            Debug.mensaje(this, "Idioma a utilizar en la generación "
                    + "de informes: " + idioma);
        }
    }

    /**
     * Listing-mode variant with caller-supplied messages and no language suffix, so argument index
     * 7 is sent as null.
     */
    public ClienteInformes(URL codeBase, Properties prop,
            boolean tipoListado) {
        super(Long.toString(System.currentTimeMillis()));
        this.codeBase = codeBase;
        ipDatos = new InfoProceso(null);
        this.tipoListado = tipoListado;
        for (Iterator i = prop.keySet().iterator(); i.hasNext();) {
            String clave = (String) i.next();
            propiedades.setProperty(clave, prop.getProperty(clave));
        }
        if (Debug.isMensajeEnabled()) {
            Debug.mensaje(this, "Propiedades obtenidas del constructor.");
        }
    }

    /**
     * Listing-mode variant with caller-supplied messages and a language suffix.
     */
    public ClienteInformes(URL codeBase, Properties prop, String idioma,
            boolean tipoListado) {
        super(Long.toString(System.currentTimeMillis()));
        this.codeBase = codeBase;
        ipDatos = new InfoProceso(null);
        this.tipoListado = tipoListado;
        for (Iterator i = prop.keySet().iterator(); i.hasNext();) {
            String clave = (String) i.next();
            propiedades.setProperty(clave, prop.getProperty(clave));
        }
        if (Debug.isMensajeEnabled()) {
            Debug.mensaje(this, "Propiedades obtenidas del constructor.");
        }
        codigoSufijoIdiomaPlantilla = idioma;
        if (Debug.isMensajeEnabled()) {
            Debug.mensaje(this, "Idioma a utilizar en la generación "
                    + "de informes: " + idioma);
        }
    }

    /**
     * Passes an empty template list, which skips the template-count check in the main overload.
     */
    public InfoProceso generaInforme(List listaParametros, List listaDatos,
            String plantilla, String idPlantilla, boolean visualizar,
            boolean dialogo) {
        return generaInforme(listaParametros, listaDatos, plantilla,
                idPlantilla, visualizar, dialogo, new ArrayList());
    }

    /**
     * Selects the template by name with an empty id; the result is viewed and no print dialog is
     * requested.
     */
    public InfoProceso generaInforme(List listaParametros, List listaDatos,
            String plantilla) {
        return generaInforme(listaParametros, listaDatos, plantilla, "",
                true, false, new ArrayList());
    }

    /**
     * Selects the template by id with an empty name, the other of the two documented ways to
     * choose it.
     */
    public InfoProceso generaInformebyId(List listaParametros, List listaDatos,
            String idPlantilla) {
        return generaInforme(listaParametros, listaDatos, "", idPlantilla,
                true, false, new ArrayList());
    }

    /**
     * Genera el informe tomando la lista como parámetros (valor 1) o como
     * datos (cualquier otro valor).
     */
    public InfoProceso generaInforme(List lista, int parametrosDatos,
            String plantilla) {
        // Example: generaInforme(lista, 1, "x") sends lista as parameters with empty data;
        // generaInforme(lista, 2, "x"), or any value other than 1, sends it as data with empty
        // parameters.
        switch (parametrosDatos) {
            case 1:
                return generaInforme(lista,
                        new ArrayList(), plantilla, "",
                        true, false, new ArrayList());
            default:
                return generaInforme(new ArrayList(),
                        lista, plantilla, "",
                        true, false, new ArrayList());
        }
    }

    /**
     * Name and id are both empty, so the templates come only from listaPlantillas. When the two
     * lists differ in size, its size must match the larger one.
     */
    public InfoProceso generaInforme(List listaParametros, List listaDatos,
            List listaPlantillas) {
        return generaInforme(listaParametros, listaDatos, "", "",
                true, false, listaPlantillas);
    }

    public InfoProceso generaInforme(List lista, int parametrosDatos,
            List listaPlantillas) {
        // Same split as the name-based version: 1 means parameters and any other value means data,
        // with templates taken from the list.
        switch (parametrosDatos) {
            case 1:
                return generaInforme(lista,
                        new ArrayList(), "", "",
                        true, false, listaPlantillas);
            default:
                return generaInforme(new ArrayList(),
                        lista, "", "",
                        true, false, listaPlantillas);
        }
    }

    public boolean generaInformeEspera(List listaParametros, List listaDatos,
            String plantilla, String idPlantilla, boolean visualizar,
            boolean dialogo, List listaPlantillas) {
        // Setting espera before the call makes the request run on this thread, so the returned
        // flag already holds the print result when there was one. Without printing it stays true.
        espera = true;
        generaInforme(listaParametros, listaDatos, plantilla, idPlantilla,
                visualizar, dialogo, listaPlantillas);
        return espera;
    }

    public void generaInformeExportacion(SiThinlet thinlet,
            List listaParametros, List listaDatos, String plantilla,
            String idPlantilla, String tipoExportacion, List listaPlantillas) {
        try {
            // Si el cliente no puede exportar se descargan los recursos
            if (!Exportador.puedoExportar()) {
                ExportadorCliente.operativaDescargaRecursos(
                        new URL(SiThinlet.web));
                return;
            }
        } catch (MalformedURLException mfee) {
            Debug.error(this, mfee);
            MostrarEnPantalla.cuadroModal(
                    propiedades.getProperty("TIT_ERR_INTERNO"),
                    propiedades.getProperty("ERR_INTERNO"),
                    0);
            return;
        }
        this.tipoExportacion = tipoExportacion;
        espera = true;
        // Presized from the data list, or from the parameters when data is empty.
        // procesaExportacion then replaces it with an array sized by the reports actually
        // exported, and the loop below walks that array.
        arrayRetorno = new URL[listaDatos.size() > 0
                ? listaDatos.size() : listaParametros.size()];
        // Viewing and dialog are off and tipoExportacion is now non-null, so obtenModoEmision
        // yields "3" unless a report carries its own mode from the server.
        generaInforme(listaParametros, listaDatos, plantilla, idPlantilla,
                false, false, listaPlantillas);
        for (int i = 0; i < arrayRetorno.length; i++) {
            // Failed exports leave null slots, which are skipped.
            if (arrayRetorno[i] != null) {
                thinlet.mostrarPagina(arrayRetorno[i]);
            }
        }
    }

    public void generaInformeAlmacenable(List listaParametros,
            List listaDatos, String plantilla, String idPlantilla,
            List listaPlantillas, String clase, String etg_id) {
        // Runs on this thread and sends the stored flag with class and etg_id;
        // procesaPeticionResult then returns without any local output.
        espera = true;
        almacenable = true;
        this.clase = clase;
        this.etg_id = etg_id;
        generaInforme(listaParametros, listaDatos, plantilla, idPlantilla,
                false, false, listaPlantillas);
    }

    /**
     * Emite directamente los informes ya generados según el tipo de emisión:
     * vacío o "0" visualiza, "1" imprime con diálogo, "2" imprime sin diálogo
     * y "3" exporta (por defecto a pdf).
     */
    public void emiteInforme(List listaJprint, String tipoEmision,
            String tipoExportacion) throws JRException, MalformedURLException {
        if (Debug.isMensajeEnabled()) {
            Debug.mensaje(this, "Emitiendo directamente " + listaJprint.size()
                    + " informes: tipo de emisión: " + tipoEmision
                    + ". Tipo de exportación: " + tipoExportacion);
        }
        // Routes already generated reports without contacting the servlet. A tipoEmision other
        // than null, empty, "0", "1", "2" or "3" does nothing.
        if (tipoEmision == null || tipoEmision.length() == 0
                || tipoEmision.equals("0")) {
            procesaVisualiza(listaJprint);
        } else if (tipoEmision.equals("1")) {
            procesaImpresion(listaJprint, true);
        } else if (tipoEmision.equals("2")) {
            procesaImpresion(listaJprint, false);
        } else if (tipoEmision.equals("3")) {
            // A null or empty format falls back to pdf, one of the two formats procesaExportacion
            // accepts.
            if (tipoExportacion != null && tipoExportacion.length() != 0) {
                this.tipoExportacion = tipoExportacion;
            } else {
                this.tipoExportacion = "pdf";
            }
            procesaExportacion(listaJprint);
        }
    }

    public InfoProceso generaInforme(List listaParametros, List listaDatos,
            String plantilla, String idPlantilla, boolean visualizar,
            boolean dialogo, List listaPlantillas) {
        try {
            // Comprueba que la VM del plug-in soporta los nuevos framework
            if (!vm_version_1_4) {
                MostrarEnPantalla.cuadroModal(
                        propiedades.getProperty("TIT_TITULO"),
                        propiedades.getProperty("MSG_FALTA_JRE"),
                        0);
                return null;
            }
            int numDatos = listaDatos.size();
            int numParametros = listaParametros.size();
            // Kept in the field because procesaPeticionResult reads it later, possibly on the
            // worker thread.
            numPlantillas = listaPlantillas.size();

            // Primer control
            // Este control falla si no se define plantillas para todos los 
            // informes
            if (numPlantillas != 0) {
                // Only the larger list must match the template count; with equal sizes nothing is
                // checked. Example: 2 parameters, 5 data and 3 templates is rejected; 5 data with
                // 5 templates passes; 3 and 3 with 1 template passes.
                if ((numDatos > numParametros && numPlantillas != numDatos)
                        || (numParametros > numDatos
                        && numPlantillas != numParametros)) {
                    if (Debug.isMensajeEnabled()) {
                        Debug.mensaje(this,
                                "Validación de datos errónea. No hay correspondencia "
                                + "entre el número de plantillas y el número de $F / $P");
                    }
                    MostrarEnPantalla.cuadroModal(
                            propiedades.getProperty("TIT_ERR_INTERNO"),
                            propiedades.getProperty("ERR_INTERNO"),
                            0);
                    return null;
                }
            }

            // Segundo control
            // Este control recoge la definición de número máximo de informes
            int numMaxInf = 0;
            int numeroMaximoEfectivo = 0;
            try {
                // Acceso a la propiedad de sistema
                numMaxInf = Integer.parseInt(
                        System.getProperty("sicas.numero.max.informes.solicitud"));
                // Valores negativos equivalen a ninguna limitación
                if (numMaxInf < 0) {
                    numMaxInf = 0;
                }
            } catch (NumberFormatException nfe) {
                Debug.warning(this,
                        "No se ha podido acceder a la propiedad "
                        + "\"sicas.numero.max.informes.solicitud\""
                        + " o su valor no es correcto.");
            }
            if (almacenable) { // Modo almacenable
                // Stored mode always has a limit of at least 10: a property of 4 gives 10, 25
                // gives 25, and a missing property gives 10.
                numeroMaximoEfectivo = (numMaxInf > 10) ? numMaxInf : 10;
            } else { // Modo normal
                if (numMaxInf > 0) { // Si numMaxInf = 0 o nulo o negativo se desactiva
                    numeroMaximoEfectivo = numMaxInf;
                } else {
                    Debug.warning(this,
                            "La validación de número máximo de informes permitidos "
                            + "en la solicitud se desactiva.");
                }
            }

            // Tercer control
            // Dos opciones: listados o el resto de impresiones
            if (tipoListado) { // Estamos en el modo de listado
                if (numeroMaximoEfectivo > 0) { // Si es 0 se desactiva
                    // Se reduce los $P y las plantillas si es preciso
                    if (numPlantillas > numeroMaximoEfectivo
                            || numParametros > numeroMaximoEfectivo) {
                        Debug.warning(this,
                                "Se ha sobrepasado la cantidad máxima de informes "
                                + "de tipo listado. Sólo se generarán los "
                                + numeroMaximoEfectivo + " informes primeros.");
                        MostrarEnPantalla.cuadroModal(
                                propiedades.getProperty(
                                        "TIT_MAX_INFORMES_SOBREPASADO"),
                                propiedades.getProperty(
                                        "MSG_MAX_INFORMES_SOBREPASADO")
                                + numeroMaximoEfectivo,
                                1);
                        // reduceLista removes the tail in place, so the caller's lists shrink too
                        // and must allow removal.
                        reduceLista(listaParametros, numeroMaximoEfectivo);
                        numParametros = listaParametros.size();
                        reduceLista(listaPlantillas, numeroMaximoEfectivo);
                        numPlantillas = listaPlantillas.size();
                    }
                }
                // Cuarto control para informes tipo listado
                if (numDatos > 0) { // En modo listado, datos debe ser 0
                    if (Debug.isMensajeEnabled()) {
                        Debug.mensaje(this, "Validación de datos errónea. $F > 0");
                    }
                    MostrarEnPantalla.cuadroModal(
                            propiedades.getProperty("TIT_ERR_INTERNO"),
                            propiedades.getProperty("ERR_INTERNO"),
                            0);
                    return null;
                }
            } else { // Estamos en el modo normal
                // Si estuviera definido el número máximo se reduce $P y $F si es
                // preciso
                if (numeroMaximoEfectivo > 0) { // Si es 0 se desactiva
                    // Each list is trimmed only when it is itself over the limit, but templates
                    // are trimmed whenever either list is over it. Example: limit 5, 7 data and 1
                    // parameter trims data to 5 and keeps the single parameter.
                    if (numDatos > numeroMaximoEfectivo
                            || numParametros > numeroMaximoEfectivo) {
                        Debug.warning(this,
                                "Se ha sobrepasado la cantidad máxima de informes. "
                                + "Sólo se generarán los "
                                + numeroMaximoEfectivo + " informes primeros.");
                        MostrarEnPantalla.cuadroModal(
                                propiedades.getProperty(
                                        "TIT_MAX_INFORMES_SOBREPASADO"),
                                propiedades.getProperty(
                                        "MSG_MAX_INFORMES_SOBREPASADO")
                                + numeroMaximoEfectivo,
                                1);
                        if (numParametros > numeroMaximoEfectivo) {
                            reduceLista(listaParametros, numeroMaximoEfectivo);
                            numParametros = listaParametros.size();
                        }
                        if (numDatos > numeroMaximoEfectivo) {
                            reduceLista(listaDatos, numeroMaximoEfectivo);
                            numDatos = listaDatos.size();
                        }
                        reduceLista(listaPlantillas, numeroMaximoEfectivo);
                        numPlantillas = listaPlantillas.size();
                    }
                }
                // Cuarto control para informes tipo resto de impresiones
                if (numDatos == 0 && numParametros == 0) { // No vale
                    if (Debug.isMensajeEnabled()) {
                        Debug.mensaje(this,
                                "Validación de datos errónea. $F == 0 y $P == 0");
                    }
                    MostrarEnPantalla.cuadroModal(
                            propiedades.getProperty("TIT_ERR_INTERNO"),
                            propiedades.getProperty("ERR_INTERNO"),
                            0);
                    return null;
                }
                // Rejects several parameter entries combined with a different, nonzero number of
                // data entries. Traced: 3 parameters pass with 3 data and with 0 data but fail
                // with 2 data; 1 parameter passes with any data count.
                if (numParametros != numDatos && numDatos != 0 // Caso de $F = 1
                        && numParametros > 1) { // vale uno sólo
                    if (Debug.isMensajeEnabled()) {
                        Debug.mensaje(this,
                                "Validación de datos errónea. $F == 1 y $P > 1");
                    }
                    MostrarEnPantalla.cuadroModal(
                            propiedades.getProperty("TIT_ERR_INTERNO"),
                            propiedades.getProperty("ERR_INTERNO"),
                            0);
                    return null;
                }
            }
            // Rellena el Objeto Array con los argumentos.
            // Es muy importante qué índices ocupan los argumentos
            ArrayList argumentos = new ArrayList();
            // Fixed layout: 0 parameters, 1 data, 2 template name, 3 template id, 4 and 5 always
            // false, 6 template list, 7 language, 8 stored flag, 9 class, 10 etg_id. visualizar
            // and dialogo are not sent; they are kept in fields for local routing.
            argumentos.add(0, listaParametros);
            argumentos.add(1, listaDatos);
            argumentos.add(2, plantilla);
            argumentos.add(3, idPlantilla);
            argumentos.add(4, new Boolean(false));
            argumentos.add(5, new Boolean(false));
            argumentos.add(6, listaPlantillas);
            argumentos.add(7, codigoSufijoIdiomaPlantilla);
            argumentos.add(8, new Boolean(almacenable));
            argumentos.add(9, clase);
            argumentos.add(10, etg_id);
            // Cleared once copied, so on this path putGetInfoProceso later sets the request key
            // from null.
            clase = null;
            Debug.mensaje(this, "listaParametros: " + listaParametros);
            Debug.mensaje(this, "listaDatos: " + listaDatos);
            Debug.mensaje(this, "plantilla: " + argumentos.get(2));
            Debug.mensaje(this, "idPlantilla: " + idPlantilla);
            Debug.mensaje(this, "visualizar: " + visualizar);
            Debug.mensaje(this, "dialogo: " + dialogo);
            Debug.mensaje(this, "listaPlantillas: " + listaPlantillas);
            Debug.mensaje(this, "tipoExportacion: " + tipoExportacion);
            Debug.mensaje(this, "código de idioma: " + argumentos.get(7));
            Debug.mensaje(this, "tipoListado: " + tipoListado);
            Debug.mensaje(this, "almacenable: " + almacenable);
            Debug.mensaje(this, "clase almacenable: " + argumentos.get(9));
            Debug.mensaje(this, "ETG_ID pedida: " + etg_id);
            // Adds the argument list to the same ipDatos object that the constructor created, and
            // the servlet reads it from there.
            ipDatos.addDatos(argumentos);
            this.visualizar = visualizar;
            this.dialogo = dialogo;
            // The Espera, Exportacion and Almacenable entry points set this true; other calls use
            // whatever value is left from earlier on this object, which starts as false.
            if (espera) {
                if (Debug.isMensajeEnabled()) {
                    Debug.mensaje(this, "El proceso no lanza hebra...");
                }
                // No se lanza la hebra
                try {
                    procesaPeticion();
                } catch (Exception e) {
                    // Messages with the ERINF0019 prefix are shown as informational (type 1) and
                    // other messages as errors (type 0). A JRException with a null message falls
                    // back to the generic internal error.
                    if (e instanceof JRException) {
                        if (e.getMessage() != null
                                && e.getMessage().startsWith("ERINF0019")) {
                            MostrarEnPantalla.cuadroModal(
                                    propiedades.getProperty("TIT_CUADRO_DLG"),
                                    e.getMessage(),
                                    1);
                        } else {
                            if (e.getMessage() != null) {
                                MostrarEnPantalla.cuadroModal(
                                        propiedades.getProperty("TIT_ERR_INTERNO"),
                                        e.getMessage(),
                                        0);
                            } else {
                                MostrarEnPantalla.cuadroModal(
                                        propiedades.getProperty("TIT_ERR_INTERNO"),
                                        propiedades.getProperty("ERR_INTERNO"),
                                        0);
                            }

                        }
                    } else {
                        Debug.error(this, e);
                        MostrarEnPantalla.cuadroModal(
                                propiedades.getProperty("TIT_ERR_INTERNO"),
                                propiedades.getProperty("ERR_INTERNO"),
                                0);
                    }
                }
            } else {
                // A Thread can be started only once, so a second asynchronous request on the same
                // object throws IllegalThreadStateException, and the outer catch shows it as an
                // incorrect-data error.
                if (Debug.isMensajeEnabled()) {
                    Debug.mensaje(this, "Se procede a lanzar la hebra...");
                }
                // Se lanza la hebra
                start();
            }
            // In thread mode this returns before the response arrives, so the value may still be
            // the initial empty object. On the synchronous path it is the server response, or null
            // after a communication failure.
            return ipDatosRetorno;
        } catch (Exception e) {
            Debug.error(this, e, propiedades.getProperty(
                    "ERR_DAT_INCORRECTOS"));
            MostrarEnPantalla.cuadroModal(
                    propiedades.getProperty("TIT_ERR_DATOS_INCORRECTOS"),
                    propiedades.getProperty("ERR_DAT_INCORRECTOS"),
                    0);
            return null;
        }
    }

    /**
     * Exporta a ficheros los informes almacenados en el intervalo de fechas
     * definido y filtrados por clase, etg_id y plantilla, en el formato de
     * exportación indicado.
     *
     * @param fIni
     * @param fFin
     * @param tipoExportacion
     * @param clase
     * @param etg_id
     * @param plantilla
     */
    public void consultaInformeAlmacenable(Fecha fIni, Fecha fFin,
            String tipoExportacion, String clase, String etg_id,
            String plantilla) {
        try {
            // Se comprueba formato
            String formato = tipoExportacion;

            // Comprobación crítica
            if (!Exportador.validaFormato(formato)) {
                if (Debug.isMensajeEnabled()) {
                    Debug.mensaje(this,
                            "Tipo de exportación no soportado: "
                            + formato);
                }
                return;
            }

            // Seleccionamos el directorio
            String ruta = MostrarEnPantalla.asignaRuta(
                    propiedades.getProperty("MSG_DESTINO_DESCARGA"));
            if (Debug.isMensajeEnabled()) {
                Debug.mensaje(this,
                        "Ruta donde exportar los ficheros: " + ruta);
            }
            // A null path ends the method without any message.
            if (ruta == null) {
                return;
            }
            // Proceeds only when comparaFechas gives a non-negative result; otherwise the
            // date-order dialog is shown.
            if (fFin.comparaFechas(fIni) >= 0) { // Error si falla el test
                // Asignamos los parámetros para serialización
                this.clase = clase;
                this.tipoExportacion = formato;
                this.etg_id = etg_id;
                // Calculamos las fechas
                List listaFechas = calculaListaFechas(fIni, fFin);
                if (Debug.isMensajeEnabled()) {
                    Debug.mensaje("Lista de fechas: " + listaFechas);
                }
                boolean seExporta = false;
                for (int f = 0; f < listaFechas.size(); f++) {
                    // Index "0" asks for the first stored report of the day. Its getTotal tells
                    // how many further indices, from 1 to total-1, are then fetched one by one;
                    // for example, a total of 3 fetches indices 1 and 2 after 0.
                    AlmacenInforme almacen = creaInfProc(
                            (String) listaFechas.get(f),
                            "0", plantilla); // primer objeto
                    if (almacen != null) {
                        seExporta = true;
                        // Hacemos los ficheros 0,...,n-1 de primer nivel
                        exportaAFichero(almacen.getInforme(), ruta,
                                almacen.getNombreFicheroSerializado());
                        for (int alm = 1; alm < almacen.getTotal(); alm++) {
                            AlmacenInforme almacen2 = creaInfProc(
                                    (String) listaFechas.get(f),
                                    String.valueOf(alm),
                                    plantilla); // resto de objetos
                            if (almacen2 != null) {
                                exportaAFichero(almacen2.getInforme(),
                                        ruta, almacen2.getNombreFicheroSerializado());
                            }
                        }
                    }
                }
                // Reached only when no day returned a first report.
                if (!seExporta) {
                    if (Debug.isMensajeEnabled()) {
                        Debug.mensaje(this,
                                "No se ha encontrado ningún fichero para este rango de fechas");
                    }
                    return;
                }
            } else {
                MostrarEnPantalla.cuadroModal(
                        propiedades.getProperty("TIT_CUADRO_COMP_FECH"),
                        propiedades.getProperty("ERR_CUADRO_COMP_FECH"),
                        0);
                return;
            }
        } catch (Exception e) {
            Debug.error(this, e);
            MostrarEnPantalla.cuadroModal(
                    propiedades.getProperty("TIT_ERR_INTERNO"),
                    propiedades.getProperty("ERR_INTERNO"),
                    0);
        }
    }

    /**
     * Returns one yyyymmdd string per day from fIni to fFin inclusive, with the loop running
     * difDias+1 times, so ends that diferenciaDias puts three days apart give four strings. On a
     * date error it shows the internal error and returns null.
     */
    private List calculaListaFechas(Fecha fIni, Fecha fFin) {
        List salida = new ArrayList();
        try {
            // Se recorre una copia: la fecha inicial del llamador no cambia.
            fIni = new Fecha(fIni.fecha2Timestamp());
            int difDias = fFin.diferenciaDias(fIni);
            for (int d = 0; d <= difDias; d++) {
                // Fecha en formato AAAAMMDD
                long fech = (fIni.getAgno() * 10000) + (fIni.getMes() * 100)
                        + fIni.getDia();
                salida.add(String.valueOf(fech));
                fIni.sumaDias(1);
            }
            return salida;
        } catch (FechaException fe) {
            Debug.error(this, fe);
            MostrarEnPantalla.cuadroModal(
                    propiedades.getProperty("TIT_ERR_INTERNO"),
                    propiedades.getProperty("ERR_INTERNO"),
                    0);
            return null;
        }
    }

    /**
     * Synchronized with the other report methods because it reads the shared tipoExportacion
     * field.
     */
    private synchronized void exportaAFichero(JasperPrint jp, String ruta,
            String fichero) {
        // Se le quita la extensión propia de serialización y se le añade la
        // extensión que corresponda a la de exportación.
        String fileName = null;
        try {
            // Drops everything from the last dot, so "a.b.c" becomes "a.b" before ".pdf" or
            // ".xlsx" is added. A name without a dot makes substring throw, which ends in the
            // internal error dialog.
            fileName = ruta + File.separator
                    + fichero.substring(0, fichero.lastIndexOf("."));
            // Any other format writes nothing and shows no message.
            if (tipoExportacion.equals("pdf")) {
                Exportador.exportaPDF(jp, fileName + ".pdf");
            } else if (tipoExportacion.equals("xlsx")) {
                Exportador.exportaXLS(jp, fileName + ".xlsx");
            }
        } catch (Exception e) {
            Debug.error(this, e);
            MostrarEnPantalla.cuadroModal(
                    propiedades.getProperty("TIT_ERR_INTERNO"),
                    propiedades.getProperty("ERR_INTERNO"),
                    0);
        }
    }

    /**
     * Builds a fresh request for one stored report with index 0 date, 1 index, 2 class, 3 etg_id
     * and 4 template. Returns the first AlmacenInforme in the response, or null when the response
     * is missing or empty.
     */
    private synchronized AlmacenInforme creaInfProc(String fecha, String indice,
            String plantilla) {
        try {
            AlmacenInforme almacen = null;
            ArrayList argumentos = new ArrayList();
            argumentos.add(0, fecha);
            argumentos.add(1, indice);
            argumentos.add(2, clase);
            argumentos.add(3, etg_id);
            argumentos.add(4, plantilla);
            if (Debug.isMensajeEnabled()) {
                Debug.mensaje(this, "fecha     : " + fecha);
            }
            if (Debug.isMensajeEnabled()) {
                Debug.mensaje(this, "índice    : " + indice);
            }
            if (Debug.isMensajeEnabled()) {
                Debug.mensaje(this, "clase     : " + clase);
            }
            if (Debug.isMensajeEnabled()) {
                Debug.mensaje(this, "etg_id ´  : " + etg_id);
            }
            if (Debug.isMensajeEnabled()) {
                Debug.mensaje(this, "plantilla : " + plantilla);
            }
            // Replaces ipDatos instead of reusing it, so each query carries only its own
            // arguments.
            ipDatos = new InfoProceso(null);
            ipDatos.addDatos(argumentos);
            ipDatosRetorno = putGetInfoProceso(ipDatos, getServlet());
            if (ipDatosRetorno == null) { // El error de comunicación ya se ha mostrado
                return null;
            }
            final List datos = ipDatosRetorno.getDatos();
            // Sólo interesa el primer almacén del retorno
            if (!datos.isEmpty()) {
                final List datosAlma = (List) datos.get(0);
                final List almacenes = (List) datosAlma.get(0);
                // The response nests the reports as data[0][0][n]; only element 0 is used.
                almacen = (AlmacenInforme) almacenes.get(0);
            }
            return almacen;
        } catch (MalformedURLException murle) {
            Debug.error(this, murle);
            MostrarEnPantalla.cuadroModal(
                    propiedades.getProperty("TIT_ERR_INTERNO"),
                    propiedades.getProperty("ERR_INTERNO"),
                    0);
            return null;
        }
    }

    /**
     * Two steps, fetch and validate, then route; both generaInforme and run reach them.
     */
    private synchronized void procesaPeticion()
            throws JRException, MalformedURLException {
        List listaInformes = obtenListaInformes();
        procesaPeticionResult(listaInformes);
    }

    /**
     * Procesa las peticiones hechas al servidor de informes.
     *
     * @param inListaInformes
     * @throws dori.jasper.engine.JRException
     * @throws java.net.MalformedURLException
     */
    public synchronized void procesaPeticionResult(final List inListaInformes)
            throws JRException, MalformedURLException {
        // Takes any list of AlmacenInforme and routes it using this object's current flags,
        // tipoExportacion and numPlantillas.
        List listaInformes = inListaInformes;

        if (almacenable) { // Se genera en modo off-line (informes almacenados en BD)
            if (Debug.isMensajeEnabled()) {
                Debug.mensaje(this, propiedades.getProperty(
                        "MSG_CUADRO_DLG_OFF"));
            }
            return;
        }
        // Generación forzada a off-line
        if (listaInformes.isEmpty()) {
            // An empty list is treated as every report being generated off-line. This includes the
            // list obtenListaInformes builds when the response has no nested report list.
            Debug.warning(this, "Todos los informes se están generando en modo off-line.");
            MostrarEnPantalla.cuadroModal(
                    propiedades.getProperty("TIT_CUADRO_DLG_OFF"),
                    propiedades.getProperty("MSG_CUADRO_DLG_OFF"),
                    1);
            return;
        }
        if (Debug.isMensajeEnabled()) {
            Debug.mensaje(this, "La respuesta contiene " + listaInformes.size() + " informes.");
        }
        // Fewer reports than templates means the difference was left off-line; this is only
        // logged.
        if (numPlantillas != 0 && numPlantillas > listaInformes.size()) {
            if (Debug.isMensajeEnabled()) {
                Debug.mensaje(this, "Se están generado " + (numPlantillas - listaInformes.size())
                        + " informes en off-line");
            }
        }
        //
        // Obtenemos el modo por el que debemos salir
        String modoEmision = obtenModoEmision();
        //
        // Definir tres objetos ArrayList, uno por modo de salida
        List listaExporta = new ArrayList();
        // Each report goes to one of four destinations. Modes "3", "0" and "1" fill lists, and
        // every other mode is printed without a dialog through servicioImpresion.
        List listaVisualiza = new ArrayList();
        List listaDialogo = new ArrayList();
        UtilImpresion servicioImpresion = new UtilImpresion(false);
        // A running index shared across reports, so each copy gets its own entry. Example: report
        // A with 2 copies and report B with 1 copy use indices 0, 1 and 2.
        int indiceImpresora = 0;
        //
        // Preparamos los informes para salida asignándolos a sus destinos
        for (int i = 0; i < listaInformes.size(); i++) {
            AlmacenInforme salida = (AlmacenInforme) listaInformes.get(i);
            // The server's mode for the report wins over the request mode when it is non-empty.
            final String modoEmisionFinal
                    = obtenModoEmisionFinal(modoEmision, salida.getTipoEmision());
            final JasperPrint informe = salida.getInforme();
            final int copias = salida.getCopias();
            if (Debug.isMensajeEnabled()) {
                Debug.mensaje(this, "Informe " + i
                        + ". Número de copias: " + copias
                        + ". Modo de emisión en solicitud: " + modoEmision
                        + ". Modo de emisión en BD: " + salida.getTipoEmision()
                        + ". Modo de emisión final: " + modoEmisionFinal);
            }
            if (modoEmisionFinal.equals("3")) {
                // Colocar informe en listaExporta
                for (int c = 0; c < copias; c++) {
                    // The same JasperPrint is added once per copy; zero or negative copies add
                    // nothing.
                    listaExporta.add(informe);
                }
            } else if (modoEmisionFinal.equals("0")) {
                // Colocar informe en listaVisualiza
                for (int c = 0; c < copias; c++) {
                    listaVisualiza.add(informe);
                }
            } else if (modoEmisionFinal.equals("1")) {
                // Colocar informe en listaDialogo
                for (int c = 0; c < copias; c++) {
                    listaDialogo.add(informe);
                }
            } else { // final = 2
                // Se rellena el mapa de informes pendientes, una entrada por copia
                String impresoras = salida.getImpresoras();
                Debug.mensaje(
                        this, "Impresora para el informe " + impresoras);
                // A null printer string falls back to the default printer.
                if (impresoras == null) {
                    impresoras
                            = servicioImpresion.getImpresoraPredeterminada();
                }
                Debug.mensaje(
                        this, "Impresora para el informe " + impresoras);
                for (int c = 0; c < copias; c++) {
                    servicioImpresion.rellenaMapaInformesPendientes(informe,
                            impresoras, indiceImpresora);
                    indiceImpresora++;
                }
            }
        }
        //
        // Procesa los envíos de cada una de las listas
        if (!listaExporta.isEmpty()) {
            // Destinations are processed in a fixed order: export, viewing, printing with a
            // dialog, then direct printing.
            procesaExportacion(listaExporta);
        }
        if (!listaVisualiza.isEmpty()) {
            procesaVisualiza(listaVisualiza);
        }
        if (!listaDialogo.isEmpty()) {
            procesaImpresion(listaDialogo, true);
        }
        if (!servicioImpresion.getInformesPendientes().isEmpty()) {
            // Obtiene las impresoras disponibles
            HashMap impresorasDisponibles
                    = (HashMap) servicioImpresion.getImpresorasDisponibles();
            // With no installed printers, the direct-print jobs are not printed and only the error
            // dialog appears.
            if (impresorasDisponibles.isEmpty()) {
                // No hay impresoras locales/remotas instaladas
                if (Debug.isMensajeEnabled()) {
                    Debug.mensaje(this, propiedades.getProperty(
                            "ERR_NO_IMPRESORAS_INSTALADAS"));
                }
                MostrarEnPantalla.cuadroModal(propiedades.getProperty(
                        "TIT_ERR_NO_IMPRESORAS_INSTALADAS"),
                        propiedades.getProperty(
                                "ERR_NO_IMPRESORAS_INSTALADAS"),
                        0);
            } else { // Hay impresoras y las trataremos
                // Le pedimos al servicio que realice la asignación de informes a las
                // impresoras disponibles/activas
                servicioImpresion.asignaInformesAImpresoras();
                // Se imprime los informes
                procesaImpresion(impresorasDisponibles);
                // Recojo informes huérfanos al sistema de impresión si los hubiera...
                ArrayList informesHuerfanos
                        = (ArrayList) servicioImpresion.
                        procesaInformesSinImpresoraDisponible();
                // Reports that were assigned no available printer are sent again through the
                // dialog print path.
                if (informesHuerfanos != null) {
                    procesaImpresion(informesHuerfanos, true);
                }
            }
        }
    }

    /**
     * Prints a map of reports per printer; espera takes the result of Impresion14.imprimir.
     */
    private synchronized void procesaImpresion(HashMap mapaInformesPorImpresora)
            throws JRException {
        if (Debug.isMensajeEnabled()) {
            Debug.mensaje(this, "Procesando impresión...");
        }
        espera = Impresion14.imprimir(mapaInformesPorImpresora);
    }

    private synchronized void procesaImpresion(List listaInformes, boolean hayDialogo)
            throws JRException {
        // An empty list returns before espera is touched, so espera keeps its previous value.
        if (listaInformes.size() == 0) {
            if (Debug.isMensajeEnabled()) {
                Debug.mensaje(this,
                        propiedades.getProperty("MSG_NO_IMPRIME"));
            }
            return;
        }
        if (Debug.isMensajeEnabled()) {
            Debug.mensaje(this, "Procesando impresión...");
        }
        espera = Impresion14.imprimir(listaInformes, hayDialogo);
    }

    private synchronized void procesaVisualiza(List listaInformes)
            throws JRException {
        if (listaInformes.size() == 0) {
            if (Debug.isMensajeEnabled()) {
                Debug.mensaje(this,
                        propiedades.getProperty("MSG_NO_VISUALIZA"));
            }
            return;
        }
        // a) En primer lugar separamos aquellos informes que sean de una u otra orientación.
        ArrayList normal = new ArrayList();
        ArrayList apaisado = new ArrayList();
        // orientaListas fills the two lists. Each non-empty group is merged into one JasperPrint
        // and shown in its own viewer, so a mixed list opens two windows.
        Impresion14.orientaListas(listaInformes, normal, apaisado);
        JasperPrint jp = null;
        VerInforme vi = null;
        // b) Mostramos en pantalla los informes según la orientación.
        // Caso orientación normal
        if (!normal.isEmpty()) {
            if (Debug.isMensajeEnabled()) {
                Debug.mensaje(this, "Procesando visualización de informes con orientación normal...");
            }
            jp = FusionaInformes.fusiona(normal);
            vi = new VerInforme(jp);
            vi.show();
        }
        // Caso orientación apaisada
        if (!apaisado.isEmpty()) {
            if (Debug.isMensajeEnabled()) {
                Debug.mensaje(this, "Procesando visualización de informes con orientación apaisada...");
            }
            jp = FusionaInformes.fusiona(apaisado);
            vi = new VerInforme(jp);
            vi.show();
        }
    }

    /**
     * Checks the format first, then the list size, then exports each report through
     * ExportadorCliente against the context URL from getURL.
     */
    private synchronized void procesaExportacion(List listaInformes)
            throws MalformedURLException {
        // Este método necesita dos controles:
        // 1.- Un control crítico sobre el formato de exportación
        // 2.- Un control sobre el tamaño de la lista
        if (!tipoExportacion.equals("pdf") && !tipoExportacion.equals("xlsx")) {
            if (Debug.isMensajeEnabled()) {
                Debug.mensaje(this,
                        propiedades.getProperty("ERR_NO_FORMATO_EXPORTA"));
            }
            return;
        }
        if (listaInformes.size() == 0) {
            if (Debug.isMensajeEnabled()) {
                Debug.mensaje(this,
                        propiedades.getProperty("MSG_NO_EXPORTA"));
            }
            return;
        }
        if (Debug.isMensajeEnabled()) {
            Debug.mensaje(this, "Procesando exportación...");
        }
        // Replaces any array presized by generaInformeExportacion. Slot i matches report i, and
        // failed exports leave their slot null.
        arrayRetorno = new URL[listaInformes.size()];
        for (int i = 0; i < listaInformes.size(); i++) {
            StringBuffer sbURL = new StringBuffer();
            if (ExportadorCliente.exporta((JasperPrint) listaInformes.get(i),
                    tipoExportacion, sbURL, getURL())) {
                arrayRetorno[i] = new URL(sbURL.toString());
            } else {
                if (Debug.isMensajeEnabled()) {
                    Debug.mensaje(this,
                            propiedades.getProperty("ERR_NO_EXPORTA"));
                }
            }
        }
    }

    private synchronized List obtenListaInformes()
            throws JRException, MalformedURLException {
        // La primera posición de los datos de retorno contiene la lista de
        // informes (objetos AlmacenInforme) generados por el servlet
        ipDatosRetorno = putGetInfoProceso(ipDatos, getServlet());
        // validaRetorno throws JRException for a null response, a rejected user, a communication
        // action or server error messages, so only a response that passes every check is unpacked.
        validaRetorno();
        final List datos = ipDatosRetorno.getDatos();
        List listaInformes = null;
        try {
            // A response without the nested list yields an empty list instead of an exception, and
            // procesaPeticionResult treats that as all reports going off-line.
            listaInformes = (List) ((List) datos.get(0)).get(0);
        } catch (IndexOutOfBoundsException aie) {
            listaInformes = new ArrayList();
        }
        return listaInformes;
    }

    /**
     * Posts the object and reads back one InfoProceso. Any failure shows the communication error,
     * clears ipDatos and returns null.
     */
    private InfoProceso putGetInfoProceso(InfoProceso objeto, URL url) {
        // Abre conexión hacia la URL obtenida
        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;
        try {
            objeto.setModulo("INF");
            // The request key is the current clase field, which is null on the generaInforme path
            // because it is cleared after the arguments are built.
            objeto.setClave(clase);
            if (Debug.isMensajeEnabled()) {
                Debug.mensaje(this, "Clave asignada: " + objeto.getClave());
            }
            URLConnection uc = url.openConnection();
            uc.setDoOutput(true);
            uc.setDoInput(true);
            uc.setUseCaches(false);
            uc.setDefaultUseCaches(false);
            uc.setRequestProperty("Content-type", "application/octet-stream");
            // Envía el objeto serializado mediante compresor GZip
            oos = new ObjectOutputStream(
                    new GZIPOutputStream(
                            uc.getOutputStream()));
            oos.writeObject(objeto);
            oos.flush();
            // The request body is completely written and closed before the response is touched,
            // because asking for the content type ends the request phase of the connection.
            oos.close();
            String content = uc.getContentType();
            // Recibe el objeto devuelto por el servlet
            InputStream flujoEntrada = null;
            // Plain serialized responses are read directly; any other content type is read as
            // gzip-compressed, like the request.
            if (content.equalsIgnoreCase("application/x-java-serialized-object")) {
                flujoEntrada = uc.getInputStream();
            } else {
                flujoEntrada = new GZIPInputStream(uc.getInputStream());
            }
            ois = new ObjectInputStream(flujoEntrada);
            InfoProceso objetoRetorno = (InfoProceso) ois.readObject();
            ois.close();
            return objetoRetorno;
        } catch (Exception e) {
            Debug.error(this, e);
            if (Debug.isMensajeEnabled()) {
                Debug.mensaje(this,
                        propiedades.getProperty("ERR_COM_SRV"));
            }
            MostrarEnPantalla.cuadroModal(
                    propiedades.getProperty("TIT_ERR_COM_SRV"),
                    propiedades.getProperty("ERR_COM_SRV"),
                    0);
            ipDatos = null;
            return null;
        } finally {
            // The closes in finally cover paths where an exception skipped the closes above; close
            // failures are only logged at debug level.
            try {
                if (oos != null) {
                    oos.close();
                }
            } catch (IOException e) {
                Logger l = Logger.getLogger(
                        this.getClass().getName());
                if (l.isDebugEnabled()) {
                    l.debug(
                            ClienteInformes.class.getName() + "| " + e.getMessage());
                }
            }
            try {
                if (ois != null) {
                    ois.close();
                }
            } catch (IOException e) {
                Logger l = Logger.getLogger(
                        this.getClass().getName());
                if (l.isDebugEnabled()) {
                    l.debug(
                            ClienteInformes.class.getName() + "| " + e.getMessage());
                }
            }
        }
    }

    // hebra
    @Override
    public void run() {
        // Thread body, started by generaInforme when espera is false. It shows a wait frame, runs
        // the request and reports errors the same way the synchronous path does.
        Frame frame
                = MostrarEnPantalla.cuadroMensaje(
                        propiedades.getProperty("TIT_CUADRO_DLG"),
                        propiedades.getProperty("MSG_CUADRO_DLG"));
        frame.setVisible(true);
        try {
            procesaPeticion(); // hebra
        } catch (Exception e) { // hebra
            Debug.error(this, e);
            if (e.getMessage() != null
                    && e.getMessage().startsWith("ERINF0019")) {
                MostrarEnPantalla.cuadroModal(
                        propiedades.getProperty("TIT_CUADRO_DLG"),
                        e.getMessage(),
                        1);
                // This return still passes through finally, so the wait frame is closed on every
                // path.
                return;
            }
            if (e.getMessage() != null) {
                MostrarEnPantalla.cuadroModal(
                        propiedades.getProperty("TIT_ERR_INTERNO"),
                        e.getMessage(),
                        0);
            } else {
                MostrarEnPantalla.cuadroModal(
                        propiedades.getProperty("TIT_ERR_INTERNO"),
                        propiedades.getProperty("ERR_INTERNO"),
                        0);
            }
        } finally { // hebra
            // Cierra el cuadro de diálogo y se procede a su destrucción
            frame.setVisible(false);
            frame.dispose();
        }
    }

    /**
     * Checks run in this order: null response, rejected user, communication error, error messages,
     * then informational messages.
     */
    private void validaRetorno() throws JRException {
        if (ipDatosRetorno == null) {
            throw new JRException(propiedades.getProperty("ERR_NO_DATA"));
        }
        if (ipDatosRetorno.getAccion().compareTo("USUARIO_NO_VALIDO") == 0) {
            throw new JRException(propiedades.getProperty("ERR_NO_USR"));
        }
        if (ipDatosRetorno.getAccion().compareTo("ERROR_COMUNICACION") == 0) {
            throw new JRException(propiedades.getProperty("ERR_JNDI_SRV"));
        }
        InfoError ie = ipDatosRetorno.getMapaMsgErrores();
        // Only the list under the first key of the error map is used. Its strings are joined with
        // a newline after each, so ["a","b"] gives "a\nb\n", and non-string entries are skipped.
        if (ie.keySet().size() > 0) {
            // Obtiene un ArrayList con las cadenas recibidas para los errores
            Set claves = ie.keySet();
            Iterator i = claves.iterator();
            ArrayList lista = (ArrayList) ie.get(i.next());
            String ristra = "";
            for (int k = 0; k < lista.size(); k++) {
                try {
                    ristra = ristra + (String) lista.get(k) + "\n";
                } catch (ClassCastException ce) {
                    Logger l = Logger.getLogger(
                            this.getClass().getName());
                    if (l.isDebugEnabled()) {
                        l.debug(
                                ClienteInformes.class.getName() + "| " + ce.getMessage());
                    }
                }
            }
            throw new JRException(ristra);
        }
        // Informational messages do not stop the process; they are only logged as a warning,
        // starting with a newline.
        ie = ipDatosRetorno.getMapaMsgInformativos();
        if (ie.keySet().size() > 0) {
            // Obtiene un ArrayList con las cadenas recibidas para los mensajes informativos
            Set claves = ie.keySet();
            Iterator i = claves.iterator();
            ArrayList lista = (ArrayList) ie.get(i.next());
            String ristra = "\n";
            for (int k = 0; k < lista.size(); k++) {
                try {
                    ristra = ristra + (String) lista.get(k) + "\n";
                } catch (ClassCastException ce) {
                    Logger l = Logger.getLogger(
                            this.getClass().getName());
                    if (l.isDebugEnabled()) {
                        l.debug(
                                ClienteInformes.class.getName() + "| " + ce.getMessage());
                    }
                }
            }
            Debug.warning(this,
                    "El objeto de retorno contiene los mensajes: " + ristra);
        }
        if (Debug.isMensajeEnabled()) {
            Debug.mensaje(this, propiedades.getProperty("MSG_SRV_OK"));
        }
    }

    /**
     * Builds the servlet URL from the code base, keeping protocol, host and port: a path of
     * "/app/" becomes "/app/Informes". A port of -1 keeps the protocol's default port.
     */
    private URL getServlet() throws MalformedURLException {
        final String protocolo = codeBase.getProtocol();
        final String servidor = codeBase.getHost();
        final int puerto = codeBase.getPort();
        String servlet = codeBase.getFile();
        servlet = servlet + SERVLET;
        final URL servleturl
                = new URL(protocolo, servidor, puerto, servlet);
        if (Debug.isMensajeEnabled()) {
            Debug.mensaje(this, "URL del servidor: " + servleturl.toString());
        }
        return servleturl;
    }

    /**
     * The code base URL rebuilt from the same parts without the servlet name, passed to
     * ExportadorCliente as the export context.
     */
    private URL getURL() throws MalformedURLException {
        final String protocolo = codeBase.getProtocol();
        final String servidor = codeBase.getHost();
        final int puerto = codeBase.getPort();
        final String contexto = codeBase.getFile();
        final URL url = new URL(protocolo, servidor, puerto, contexto);
        if (Debug.isMensajeEnabled()) {
            Debug.mensaje(this, "URL: " + url.toString());
        }
        return url;
    }

    /**
     * Precedence is export format, then viewing, then dialog, else direct print. Example:
     * visualizar true with tipoExportacion "pdf" gives "3".
     */
    private synchronized String obtenModoEmision() {
        if (tipoExportacion != null) {
            return "3";
        }
        if (visualizar) {
            return "0";
        }
        if (dialogo) {
            return "1";
        }
        return "2";
    }

    /**
     * Example: request "0" and server "2" give "2"; a server value that is null or empty gives
     * "0".
     */
    private synchronized String obtenModoEmisionFinal(String modoSolicitud, String modoBD) {
        if (modoBD == null || modoBD.length() == 0) {
            return modoSolicitud;
        }
        return modoBD;
    }

    /**
     * Removes in place every element from position tamaño onward: a list of 7 with tamaño 5 loses
     * its last 2, and a list already within the size is unchanged.
     */
    private void reduceLista(List lista, int tamaño) {
        lista.subList(Math.min(tamaño, lista.size()), lista.size()).clear();
    }

    /**
     * Returns a fixed revision string that the static initializer logs.
     */
    public static String getRevision() {
        return "$Id: ClienteInformes.java,v 2.10 2011/01/03 08:05:37 usuario_ejemplo Exp $";
    }
}
