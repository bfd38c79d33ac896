package local.informes.util;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.Context;
import javax.naming.NamingException;

import local.informes.cache.CacheImagen;
import local.informes.cache.CacheJasperReport;
import local.informes.cache.CachePlantillaXML;
import local.informes.cache.ObjetoEnCacheJasperReport;
import local.informes.cache.ObjetoEnCachePlantillaXML;
import local.informes.cache.ParseadorPlantillaXML;
import local.informes.cache.TablaRutas;
import local.informes.obj.AlmacenInforme;
import local.informes.obj.InformesException;
import local.informes.obj.ListMapDataSource;
import local.informes.obj.Listados;
import local.informes.obj.Plantilla;
import local.seguridad.InterfaceSesionUsuario;
import local.util.FactoriaConexiones;

import net.intermediacion.dao.MetainfoModulosVO;
import net.intermediacion.dao.TablasValorVO;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Implementación externa del <code>ManejadorInformes</code> para <i>WebLogic</i>.
 * <p>Todos los métodos que lanzan excepciones de aplicación, o sea, {@link InformesException}, retornan en el atributo <b>claveError</b> el código que mismo que muestran en la excepción.
 * <p>Toda clave que se llame <i>claveError</i> en los demás métodos de intercambio hay que entender que equivale a la que se recibe en el atributo <b>claveError</b> en estos métodos.
 * <br>El fichero donde se detallan las claves de las excepciones/errores: <code>ManejadorInformesExcepciones.properties</code>.
 */
public class ManejadorInformesExternoImpl extends UnicastRemoteObject implements ManejadorInformesExterno
{
    static Logger logger = Logger.getLogger(ManejadorInformesExternoImpl.class.getName());

    /** Ruta al directorio padre del directorio "informes". */
    private static String rutaPlantillas = null;
    /** Ruta al directorio de ficheros de caché de tablas. */
    private static String rutaCache = null;

    /** Número de segundos de espera. */
    private static final int NUMERO_SEGUNDOS_ESPERA = 15;

    /**
     * Almacenes de información de los registros de plantillas.
     * <p><b>tablaIDsDatos</b>: acceso a la información de los registros de plantillas por su INF_ID.
     * Cada elemento almacenado es la fila completa (un HashMap) del registro, accesible por el nombre del campo en cuestión.
     * Por ejemplo, para obtener la ruta de la plantilla que tiene el id = 2,
     * (String) (((HashMap) tablaIDsDatos.get("2")).get("INF_RUT"))
     * <p><b>tablaRutasIDs</b>: tabla de rutas con la información (INF_ID y ETG_ID) para acceder a los datos del registro.
     * <p><b>tablaRutasConPersonalizacionPadre</b>: rutas que admiten personalización (INF_TIP_PER = 0).
     * Clave: ruta de la plantilla SIN el código idioma. Valor: id del registro.
     * <p><b>tablaRutasNoPersonalizables</b>: rutas que no admiten personalización (INF_TIP_PER = 2).
     * Clave: ruta de la plantilla SIN el código idioma. Valor: id del registro.
     * <p><b>listaIDsTipoListado</b>: IDs de las plantillas de tipo listado.
     */
    private static Hashtable tablaIDsDatos = null;
    private static TablaRutas tablaRutasIDs = null;
    private static Hashtable tablaRutasConPersonalizacionPadre = null;
    private static Hashtable tablaRutasNoPersonalizables = null;
    private static ArrayList listaIDsTipoListado = null;

    /** Identificadores de cachés. */
    private final static byte CACHE_JASPER_REPORT = 1;
    private final static byte CACHE_XML = 2;

    private CachePlantillaXML cachePlantillaXML = null;
    private CacheJasperReport cacheJasperReport = null;
    private CacheImagen cacheImagen = null;

    /** Conexión con JMS. */
    private QueueConnection conexionCola = null;
    /** Cola JMS de peticiones de informes. */
    private Queue cola = null;

    /** Referencia al árbol de nombres JNDI. */
    ManejadorInformesExternoJndi arbolJndi = null;

    public ManejadorInformesExternoImpl(String weblogic) throws RemoteException
    {
        logger.info("Ruta al directorio padre de informes: " + rutaPlantillas);
        logger.info("Ruta al directorio de cachés: " + rutaCache);
        logger.info("Conectando con " + weblogic + "...");

        // Espera a poder establecer una conexión TCP/IP con el servidor WLS
        boolean wlsEscuchando = false;
        StringTokenizer tokenizer = new StringTokenizer(weblogic, ":");
        String wlsIP = tokenizer.nextToken();
        String wlsPuerto = tokenizer.nextToken();

        while (!wlsEscuchando)
        {
            try {
                Socket socket = new Socket(InetAddress.getByName(wlsIP), Integer.parseInt(wlsPuerto));
                socket.close();
                wlsEscuchando = true;
            } catch (IOException ce) {
                try {
                    logger.info("Esperando disponibilidad del servidor de aplicaciones en " + weblogic + "...");
                    Thread.sleep(NUMERO_SEGUNDOS_ESPERA * 1000);
                } catch (InterruptedException ie) {
                }

            }

        }

        // ---------------------
        // Versionado
        // ---------------------
        logger.info( getRevision() );

        // --------------------------------------------------------------
        // Establecer conexiones con JMS
        // --------------------------------------------------------------
        Context ctx = null;

        try {
            logger.info("Comunicando con el sistema JMS...");

            ctx = FactoriaConexiones.getInitialContext();

            QueueConnectionFactory factoriaConexionesCola =
                (QueueConnectionFactory) ctx.lookup("SICAS/JMS/FACTORIA_INFORMES");
            cola = (Queue) ctx.lookup("SICAS/JMS/COLA_INFORMES_E");

            conexionCola = factoriaConexionesCola.createQueueConnection();
        }
        catch (Exception e)
        {
            logger.fatal("Salida por error fatal: imposible conectar con sistema JMS.", e);
            System.exit(1);
        }

        // -----------------------------------------------------
        // Árbol JNDI
        // -----------------------------------------------------
        logger.info("Obteniendo referencia al árbol JNDI...");

        arbolJndi = new ManejadorInformesExternoJndi(ctx);

        // -----------------------------------------------------
        // Cachés
        // -----------------------------------------------------
        logger.info("Cargando registros de plantillas de informes...");

        cachePlantillaXML = CachePlantillaXML.getInstancia(rutaPlantillas + File.separator + "informes/plantillas/");
        cacheJasperReport = CacheJasperReport.getInstancia(rutaPlantillas + File.separator + "informes/plantillas/");
        cacheImagen = CacheImagen.getInstancia(rutaPlantillas + File.separator + "informes/imagenes/");

        try
        {
            inicializaTablasRegistrosPlantillas();  // Crea las tablas hash de registros de plantillas si aún no existen.

            // ¿Recuperar las caches serializadas?
            if (!recuperaPlantillasSerializadas())
            {
                // No, crear las caches.
                // ¿Crear las cachés en el arranque del servidor?
                boolean cachearPlantillas = Boolean.valueOf( System.getProperty( "informes.crear.caches.arranque" ) ).booleanValue();

                actualizaTablasRegistrosPlantillas(UtilInformes.getPlantillas(), cachearPlantillas);

                // ¿Se han cachado objetos? Si los hay se serializan.
                try {
                    if (cachearPlantillas)
                        serializaCaches();
                } catch (IOException ioe) {
                    logger.fatal("Problemas al serializar las plantillas de informe.");
                    throw ioe;
                }
            }
            else
            {
                logger.info("Las plantillas de informe han sido recuperadas de los ficheros serializados.");
                actualizaTablasRegistrosPlantillas(UtilInformes.getPlantillas(), false);     // Para completar la información de las tablas de registros de plantillas.
            }
        }
        catch (Exception e)
        {
            logger.fatal("Salida por error fatal en la inicialización de cachés.", e);
            System.exit(1);
        }

        // Se activa la serialización automática.
        cachePlantillaXML.setSerializacionAutomatica(true);
        cachePlantillaXML.setRutaSerializacionAutomatica(rutaCache + File.separator + "CachePlantillasParseadas.ser");

        cacheJasperReport.setSerializacionAutomatica(true);
        cacheJasperReport.setRutaSerializacionAutomatica(rutaCache + File.separator + "CachePlantillasCompiladas.ser");

        cacheImagen.setSerializacionAutomatica(true);
        cacheImagen.setRutaSerializacionAutomatica(rutaCache + File.separator + "CachePlantillasImagenes.ser");

        logger.info("Activada la serialización automática para las cachés.");

        // --------------------------------------------------------------
        // Recuperación de la metainformación de módulos y de tablas de valor correspondientes a los informes
        // --------------------------------------------------------------
        logger.info("Cargando metainformación...");

        try
        {
            TablasValorVO.FICH_CACHE_TV = "CacheInformesTV.ser";
            TablasValorVO.FICH_TABLAS = "tablasinformes.conf";
            TablasValorVO.rutasLocales = true;
            TablasValorVO.rutaFicherosCache = rutaCache;

            TablasValorVO.getInstancia();

            MetainfoModulosVO.rutasLocales = true;
            MetainfoModulosVO.rutaFicherosCache = rutaCache;

            MetainfoModulosVO.getInstancia();
        }
        catch (Exception e)
        {
            logger.fatal("Salida por error fatal en la carga de metainformación.", e);
            System.exit(1);
        }

        logger.info("...fin de la carga de metainformación.");

    }

    /**
     * Valida los parámetros pasados por la línea de comandos.
     * <p>Parámetros a validar: <i>weblogic</i>, número de puerto y dirección IP del servidor rmiregistry, directorio de plantillas de informes y directorio de cachés.
     * @param weblogic La dirección IP de la máquina y puerto donde se ejecuta el servidor <i>WebLogic</i>.
     * @return Si los parámetros son válidos.
     */
    private static boolean parametrosValidos(String weblogic)
    {
        if (weblogic == null || weblogic.trim().length() == 0)
            return false;

        String rmiregistry = System.getProperty("informes.rmiregistry");

        if (rmiregistry == null || rmiregistry.trim().length() == 0)
            return false;

        File f = new File(rutaPlantillas);

        if (!f.isDirectory())
            return false;

        f = new File(rutaCache);

        if (!f.isDirectory())
            return false;

        f = null;

        try
        {
            StringTokenizer tokenizer = new StringTokenizer(weblogic, ":");
            tokenizer.nextToken();

            String wlsPuerto = tokenizer.nextToken();

            // Es un número válido.
            Integer.parseInt(wlsPuerto);

            tokenizer = new StringTokenizer(rmiregistry, ":");

            String rmiIP = tokenizer.nextToken();
            String rmiPuerto = tokenizer.nextToken();

            // Es un número válido.
            Integer.parseInt(rmiPuerto);

            Socket socket = new Socket(InetAddress.getByName(rmiIP), Integer.parseInt(rmiPuerto));
            socket.close();

        }
        catch (Exception ce)
        {
            logger.error("Error validando parámetros.", ce);
            return false;
        }

        return true;
    }

    /**
     * Registra el objeto en el registrador RMI.
     * @param obj Instancia de la clase.
     * @param i Identificador de instancia.
     */
    private void registro(ManejadorInformesExternoImpl obj, int i)
    {
        try
        {
            String registro = this.obtenRMI();

            logger.info("ManejadorInformesExternoImpl.registro = " + registro + "_" + i);
            logger.info("ManejadorInformesExternoImpl.registro obj.obtenRMI = " + obj.obtenRMI());

            Naming.rebind(registro + "_" + i, obj);

            logger.info("El servidor RMI ha sido registrado con éxito y se está ejecutando.");
            logger.info("Identificación de registro RMI: " + registro + "_" + i);

            String variable = "NFRMS_" + System.getProperty("informes.rmi.nombre");
            String valor = null;

            if (i > 0)
            {
                // Recuperar otras instancias si existen
                valor = (String) arbolJndi.valorVariable(variable, true);
            }

            if (valor == null)
                valor = registro + "_" + i;
            else
                valor = valor + "," + registro + "_" + i;

            arbolJndi.establecerVariable(variable, valor, true);

            logger.info("Variable <" + variable + "> establecida en el árbol JNDI con el valor <" + valor + ">");

        }
        catch (Throwable t)
        {
            logger.fatal("Salida por error fatal con el registrador RMI.", t);
            System.exit(1);
        }

    }

    /**
     * Retorna la cadena para el registrador RMI.
     * @return <i>rmiregistry</i>: <i>nombre servidor RMI</i>
     */
    private String obtenRMI()
    {
        return "//"+System.getProperty("informes.rmiregistry")+"/"+System.getProperty("informes.rmi.nombre");
    }

    /*******************************************************************************************/
    /** Exige el relleno de plantillas de informe.
     * <p>Las plantillas que se procesan en ON-LINE se rellenan directamente; las de OFF-LINE se envían al sistema JMS.
     * @param plantillas El array de plantillas a utilizar para la generación del informe.
     * @param isu Datos del perfil del usuario para personalizar datos (depende de la plantilla).
     * @return La relación de objetos con la información necesaria donde se almacenan los objetos JasperPrint que componen el informe, sus propiedades de emisón, etc.
     * @exception RemoteException.
     * @exception InformesException, con el atributo <b>claveError</b> con valor: <i>ERINF0007</i>, <i>ERINF0011</i>, <i>ERINF0016</i>.
     */
    public ArrayList rellena(Plantilla plantillas[], InterfaceSesionUsuario isu)
            throws RemoteException, InformesException
    {
        ArrayList retorno = new ArrayList();
        boolean centinelaOffLine = false;

        try
        {
            for (int i = 0; i < plantillas.length; i++)
            {
                String ruta = null;
                String rutaSinIdioma = null;
                // Valores de los campos INF_PIE_APE_1_CAR, INF_PIE_APE_2_CAR, INF_PIE_CAR, INF_FIR_SIT y INF_PIE_NOM_CAR
                HashMap hm = null;

                Plantilla plantilla = plantillas[i];
                String id = plantilla.getID();

                if (id != null && id.length() > 0)
                {
                    // Se tiene el INF_ID de la plantilla. Se obtiene la información por ese medio.
                    synchronized (ManejadorInformesExternoImpl.tablaIDsDatos)
                    { hm = (HashMap) tablaIDsDatos.get(id); }

                    ruta = (String) hm.get("INF_RUT");
                    rutaSinIdioma = ruta;

                    // Se completa la información que falta en la plantilla: entidad y nombre del fichero.
                    String entidad = null;
                    String nombre = null;

                    StringTokenizer tokenizer = new StringTokenizer(ruta, "/");

                    if (tokenizer.countTokens() == 1)
                        tokenizer = new StringTokenizer(ruta, "\\");

                    try {
                        entidad = tokenizer.nextToken();
                        nombre = tokenizer.nextToken() + plantilla.getSufijoIdioma();
                    } catch (NoSuchElementException nse) {
                        logger.error( "Error en la ruta de la plantilla.", nse );
                        throw new InformesException("ERINF0011");
                    }

                    plantilla.setEntidad(entidad);
                    plantilla.setNombre(nombre);
                }
                else
                {
                    // No se tiene el INF_ID de la plantilla. Se tiene la ruta (con el código idioma).
                    // 1.- Se quita el código de idioma a la ruta.
                    ruta = plantilla.getClave();
                    rutaSinIdioma = ruta.substring(0, ruta.lastIndexOf("_"));

                    // 2.- Se consultan las tablas hash de rutas correspondientes para obtener el ID (INF_ID).
                    String etg = isu.getIdEntidadGestora();
                    Object obj = null;

                    synchronized(ManejadorInformesExternoImpl.tablaIDsDatos)
                    {
                        obj = ManejadorInformesExternoImpl.tablaRutasIDs.get(rutaSinIdioma, etg);

                        if (obj != null)
                            // Se dispone ya de todo lo necesario.
                            hm = (HashMap) tablaIDsDatos.get(((Hashtable) obj).get("INF_ID"));
                        else
                        {
                            obj = tablaRutasConPersonalizacionPadre.get(rutaSinIdioma);

                            if (obj == null)
                                obj = tablaRutasNoPersonalizables.get(rutaSinIdioma);

                            if (obj == null)
                            {
                                logger.warn("La plantilla de informe " + rutaSinIdioma + " no está soportada en el sistema.");
                                // Siguiente plantilla...
                                continue;
                            }
                            else
                                hm = (HashMap) tablaIDsDatos.get(obj);
                        }
                    }

                    plantilla.setID((String) hm.get("INF_ID"));
                }

                plantilla.setApe1Firma((String) hm.get("INF_PIE_APE_1_CAR"));
                plantilla.setApe2Firma((String) hm.get("INF_PIE_APE_2_CAR"));
                plantilla.setCargoFirma((String) hm.get("INF_PIE_CAR"));
                plantilla.setLugarFirma((String) hm.get("INF_FIR_SIT"));
                plantilla.setNombreFirma((String) hm.get("INF_PIE_NOM_CAR"));

                // Se comprueba el tipo de procesamiento: en ON-LINE u OFF-LINE
                if ( ((String) hm.get("INF_TIP_PRO")).equals("1") ) {
                    // Generación de informe en OFF-LINE.

                    // 3.- Se completan las propiedades ValidezInforme y DescripcionInforme de la plantilla.
                    plantilla.setValidez((String) hm.get("INF_TIE_VAL"));
                    plantilla.setDescripcion((String) hm.get("INF_DES"));

                    // 4.- Encolado de la petición.
                    encolaInforme( plantilla, isu );

                    logger.info("El informe " + rutaSinIdioma + " se genera en off-line. Se envía al sistema JMS.");

                    centinelaOffLine = true;
                } else
                    // Generación de informe en ON-LINE.
                    retorno.add(this.rellenaPreparacion(plantilla, isu));

            }

        }
        catch (NullPointerException npe)
        {
            logger.error("Error en el proceso de relleno de plantilla.", npe);
            throw new InformesException("ERINF0011");
        }

        if (!centinelaOffLine &&
                retorno.size() == 0)
        {
            if (logger.isDebugEnabled())
                logger.debug("Ninguna de las plantillas de informe indicadas está soportada en el sistema.");

            throw new InformesException("ERINF0016");

        }

        return retorno;
    }

    /** Exige el relleno de plantillas de informe en OFF-LINE.
     * @param plantilla La plantilla a utilizar para la generación del informe.
     * @param isu Datos del perfil del usuario para personalizar datos (depende de la plantilla).
     * @return La relación de objetos con la información necesaria donde se almacenan los objetos JasperPrint que componen el informe, sus propiedades de emisón, etc.
     * @exception RemoteException.
     * @exception InformesException, con el atributo <b>claveError</b> con valor: <i>ERINF0007</i>.
     */
    public ArrayList rellenaOffLine(Plantilla plantilla, InterfaceSesionUsuario isu)
            throws RemoteException, InformesException
    {
        ArrayList retorno = new ArrayList();

        retorno.add(this.rellenaPreparacion(plantilla, isu));

        return retorno;
    }

    /**
     * Recupera la ruta base de la cache indicada.
     * @param idCache Un byte que identifica la cache solicitada: 0 para la de plantillas XML y 1 para la de JasperReport.
     * @return String con la ruta base de la cache, o <code>null</code> si la caché no se reconoce.
     * @exception RemoteException.
     * @exception InformesException.
     */
    public String getRutaBase(byte idCache)
            throws RemoteException, InformesException
    {
        String retorno = null;

        switch (idCache)
        {
            case 0:
                retorno = cachePlantillaXML.getRutaBase();
                break;

            case ManejadorInformesExternoImpl.CACHE_JASPER_REPORT:
                retorno = cacheJasperReport.getRutaBase();
                break;

            default:
                if (logger.isDebugEnabled())
                    logger.debug("Caché no reconocida: "+idCache);
        }

        return retorno;
    }

    /**
     * Método de administración de las cachés del sistema.
     * <p>Si la operación está reconocida se serializan las caches y se sincronizan las del resto de servidores de informes.
     * @param operacion Un byte que indica la operación a realizar.
     * @param registros Un ArrayList con la relación de datos que componen cada una de las plantillas a tratar correspondientes a los registros de las tablas.
     * @exception RemoteException.
     * @exception InformesException.
     * @see Plantilla
     */
    public void administraCaches(byte operacion, ArrayList registros)
            throws RemoteException, InformesException
    {
        // Se reenvía a este método con un tercer parámetro != false para que proceda a la sincronización de caches.
        this.administraCaches(operacion, registros, true);
    }

    /**
     * Método de administración de las cachés del sistema.
     * <p>Si la operación está reconocida se serializan las caches y, si el parámetro sincronizacion está a true, se sincronizan las del resto de servidores.
     * @param operacion Un byte que indica la operación a realizar.
     * @param registros Un ArrayList con la relación de datos que componen cada una de las plantillas a tratar correspondientes a los registros de las tablas.
     * @param sincronizacion Si las caches del resto de los servidores de informes se han de sincronizar o no.
     * @exception RemoteException.
     * @exception InformesException.
     * @see Plantilla
     */
    public void administraCaches(byte operacion, ArrayList registros, boolean sincronizacion)
            throws RemoteException, InformesException
    {
        boolean reconocida = true;

        switch (operacion)
        {
            case 1:
                // Alta. Posición 0: datos del registro; posición 1: rutas de las plantillas nuevas.
                this.añadePlantillaCaches(registros);
                break;

            case 2:
                // Modificación. Posición 0: datos del registro; posiciones 1, 2 y 3: rutas de plantillas nuevas, modificadas y borradas.
                this.modificaPlantillaCaches(registros);
                break;

            case 3:
                // Borrado. Posición 0: IDs de los registros a eliminar de las tablas hash.
                // Las rutas que aparecen en las siguientes posiciones del array son las que hay que eliminar de las caches correspondientes.
                this.borraPlantillaCaches(registros, true);
                break;

            case 4:
                // Sólo se eliminan de las caches las rutas que aparecen a partir de la posición 1.
                this.borraPlantillaCaches(registros, false);
                break;

            default:
                if (logger.isDebugEnabled())
                    logger.debug("Operación no reconocida: "+operacion);
                reconocida = false;
        }

        if (reconocida) {
            try {
                serializaCaches();
            } catch (Exception e) {
                logger.error("Error serializando cachés de objetos.", e);
            }

            if (sincronizacion) {
                try {
                    sincronizaCaches(operacion, registros);
                } catch (Exception e) {
                    logger.error("Error sincronizando cachés de servidores.", e);
                }
            }
        }
    }

    /********************************************************************************************************/
    private void añadePlantillaCaches(ArrayList registros)
    {
        logger.debug("Cachés de objetos previos al alta.");
        logger.debug(this.cacheJasperReport.toString());
        logger.debug(this.cachePlantillaXML.toString());

        // El HashMap con la información del registro en alta.
        HashMap hm = (HashMap) registros.get(0);
        ArrayList datos = new ArrayList();

        datos.add(hm);

        // Se procede a actualizar los registros.
        actualizaTablasRegistrosPlantillas(datos, /*cachear*/false);

        // El otro ArrayList contiene las rutas de las plantillas nuevas que se han de cachear.
        boolean esTipoListado = ((String) hm.get("INF_TIP_INF")).equals("02");

        // Nuevas plantillas.
        ArrayList listaAñadir = (ArrayList) registros.get(1);

        if (listaAñadir != null && listaAñadir.size() > 0)
        {
            logger.debug("listaAñadir: "+listaAñadir);

            Iterator it = listaAñadir.iterator();

            while (it.hasNext())
            {
                String ruta = (String) it.next();
                String rutaCaches = ruta.substring("informes/plantillas/".length());

                if (esTipoListado)
                    this.rellenaCacheAdministracion(rutaCaches, ManejadorInformesExternoImpl.CACHE_XML);
                else
                    this.rellenaCacheAdministracion(rutaCaches, ManejadorInformesExternoImpl.CACHE_JASPER_REPORT);
            }

        }

        logger.debug("Cachés de objetos después del alta.");
        logger.debug(this.cacheJasperReport.toString());
        logger.debug(this.cachePlantillaXML.toString());
    }

    /********************************************************************************************************/
    private void modificaPlantillaCaches(ArrayList registros)
    {
        logger.debug("Cachés de objetos previos a la modificación.");
        logger.debug(this.cacheJasperReport.toString());
        logger.debug(this.cachePlantillaXML.toString());

        // El HashMap con la información actualizada del registro.
        HashMap hm = (HashMap) registros.get(0);

        // Antes de guardar la información actualizada hay que eliminar la información anterior del registro en cuestión. Se coge el INF_ID.
        String id = (String) hm.get("INF_ID");
        boolean eraTipoListado = false;

        synchronized (tablaIDsDatos)
        {
            String rutaAnterior = (String) ((HashMap) tablaIDsDatos.get(id)).get("INF_RUT");

            tablaIDsDatos.remove(id);
            tablaRutasConPersonalizacionPadre.remove(rutaAnterior);

            tablaRutasNoPersonalizables.remove(rutaAnterior);
            eraTipoListado = ManejadorInformesExternoImpl.listaIDsTipoListado.remove(id);

            tablaRutasIDs.remove(rutaAnterior, id);
        }

        ArrayList datos = new ArrayList();

        datos.add(hm);

        // Se procede a actualizar los registros.
        actualizaTablasRegistrosPlantillas(datos, /*cachear*/false);

        // Los otros ArrayList contienen las rutas de las plantillas: nuevas, modificadas y borradas.
        boolean esTipoListado = ((String) hm.get("INF_TIP_INF")).equals("02");

        // Nuevas plantillas.
        ArrayList listaAñadir = (ArrayList) registros.get(1);

        if (listaAñadir != null && listaAñadir.size() > 0)
        {
            logger.debug("listaAñadir: "+listaAñadir);

            Iterator it = listaAñadir.iterator();

            while (it.hasNext())
            {
                // Según el tipo de informe se usa la caché de plantillas XML o la de JasperReport.
                String ruta = (String) it.next();
                String rutaCaches = ruta.substring("informes/plantillas/".length());

                if (esTipoListado)
                    this.rellenaCacheAdministracion(rutaCaches, ManejadorInformesExternoImpl.CACHE_XML);
                else
                    this.rellenaCacheAdministracion(rutaCaches, ManejadorInformesExternoImpl.CACHE_JASPER_REPORT);
            }

        }

        // Modificaciones.
        ArrayList listaModificar = (ArrayList) registros.get(2);

        if (listaModificar != null && listaModificar.size() > 0)
        {
            logger.debug("listaModificar: "+listaModificar);

            Iterator it = listaModificar.iterator();

            while (it.hasNext())
            {
                String ruta = (String) it.next();
                String rutaCaches = ruta.substring("informes/plantillas/".length());

                // Para eliminar la versión correspondiente anterior habrá que tener en cuenta que antes ha podido ser de un tipo determinado (información guardada).
                if (eraTipoListado)
                    cachePlantillaXML.eliminaObjeto(rutaCaches);
                else
                    cacheJasperReport.eliminaObjeto(rutaCaches);

                if (esTipoListado)
                    this.rellenaCacheAdministracion(rutaCaches, ManejadorInformesExternoImpl.CACHE_XML);
                else
                    this.rellenaCacheAdministracion(rutaCaches, ManejadorInformesExternoImpl.CACHE_JASPER_REPORT);
            }

        }

        // Los borrados de plantillas sólo implican la eliminación de los registros de las cachés correspondientes.
        ArrayList listaBorrar = (ArrayList) registros.get(3);

        if (listaBorrar != null && listaBorrar.size() > 0)
        {
            logger.debug("listaBorrar: "+listaBorrar);

            Iterator it = listaBorrar.iterator();

            while (it.hasNext())
            {
                // Se elimina de la caché que correspondía al tipo de informe anterior.
                String ruta = (String) it.next();
                String rutaCaches = ruta.substring("informes/plantillas/".length());

                if (eraTipoListado)
                    cachePlantillaXML.eliminaObjeto(rutaCaches);
                else
                    cacheJasperReport.eliminaObjeto(rutaCaches);
            }

        }

        logger.debug("Cachés de objetos después de la modificación.");
        logger.debug(this.cacheJasperReport.toString());
        logger.debug(this.cachePlantillaXML.toString());
    }

    /********************************************************************************************************/
    private void borraPlantillaCaches(ArrayList registros, boolean borradoTotal)
    {
        logger.debug("Cachés de objetos antes del borrado.");
        logger.debug(this.cacheJasperReport.toString());
        logger.debug(this.cachePlantillaXML.toString());

        if (borradoTotal)
        {
            // Eliminar las plantillas <-> IDs de BD.
            // Cada posición contendrá un ID de la BD y en este método hay que proceder al borrado absoluto de los registros de las tablas hash.
            ArrayList listaIDs = (ArrayList) registros.get(0);
            int i = 0;

            while (i < listaIDs.size())
            {
                String id = (String) listaIDs.get(i);

                synchronized (tablaIDsDatos)
                {
                    String ruta = (String) ((HashMap) tablaIDsDatos.get(id)).get("INF_RUT");
                    tablaIDsDatos.remove(id);
                    ManejadorInformesExternoImpl.tablaRutasIDs.remove(ruta, id);
                    tablaRutasConPersonalizacionPadre.remove(ruta);

                    tablaRutasNoPersonalizables.remove(ruta);
                    ManejadorInformesExternoImpl.listaIDsTipoListado.remove(id);
                }

                i++;
            }

        }

        // Se eliminan las plantillas de las caches correspondientes.
        for (int i = 1; i < registros.size(); i++)
        {
            String rutaCaches = ((String) registros.get(i)).substring("informes/plantillas/".length());

            cachePlantillaXML.eliminaObjeto(rutaCaches);
            cacheJasperReport.eliminaObjeto(rutaCaches);
        }

        logger.debug("Cachés de objetos después del borrado.");
        logger.debug(this.cacheJasperReport.toString());
        logger.debug(this.cachePlantillaXML.toString());

    }

    /** Propaga la operación de administración de cachés al resto de servidores de informes registrados en el árbol JNDI. */
    private void sincronizaCaches( byte operacion, ArrayList registros ) throws NamingException
    {
        // Sincronización de caches
        List listaVariables = arbolJndi.obtenerVariablesPrefijadas( "NFRMS_", true );

        for( int i = 0; i < listaVariables.size(); i++ )
        {
            String variable = (String)listaVariables.get( i );
            String servidor = variable.substring( "NFRMS_".length() );
            logger.debug( "Servidor de informes: " + servidor );

            if( !servidor.equals( System.getProperty( "informes.rmi.nombre" ) ) )
            {
                String servidoresInformes = (String)arbolJndi.valorVariable( variable, true );

                // Leer cada uno de los servidores que figuran el el array separados por comas hasta que alguno funcione.
                StringTokenizer token = new StringTokenizer( servidoresInformes, "," );

                while( token.hasMoreTokens() )
                {
                    String servidorInformes = token.nextToken();

                    logger.debug( "LLamada RMI: " + servidorInformes );

                    try
                    {
                        ManejadorInformesExterno remoto =
                            (ManejadorInformesExterno)Naming.lookup(servidorInformes);

                        remoto.administraCaches( operacion, registros, false );
                        break;
                    } catch (Exception e)
                    {
                        logger.error("Error con el servidor de informes (RMI) " + servidorInformes , e);
                    }
                }
            }
        }
    }

    /*******************************************************************************************/
    /**
     * Carga los valores que necesita el motor <i>JasperReports</i> para completar el informe.
     * <p>Si la plantilla es de tipo listado, el campo <b>camposDolarF</b> de la plantilla se rellena con el mapa generado por el listado.
     * @param plantilla La plantilla a utilizar para la generación del informe.
     * @param isu Datos del perfil del usuario para personalizar datos (depende de la plantilla).
     * @return El objeto que contiene el informe relleno, su tipo de salida y la configuración de impresoras.
     * @exception InformesException, con el atributo <b>claveError</b> con valor: <i>ERINF0007</i>.
     * @see UtilInformes
     */
    private AlmacenInforme rellenaPreparacion(Plantilla plantilla, InterfaceSesionUsuario isu)
            throws InformesException
    {
        String sufIdio = plantilla.getSufijoIdioma();
        String rutaParcial = plantilla.getClave();

        String sufijoOmision = System.getProperty("informes.idioma.sufijoOmision");

        //Comprobar si el usuario tiene configurado algún prefijo para sus informes
        String prefInformes = isu.getPreferencia("PREF_PLAN_INF");

        if(prefInformes!=null){
            logger.info("Entidad/Usuario con prefijo de informes : "+ prefInformes);

            String ruta_plantilla = cacheJasperReport.getRutaBase()+plantilla.getEntidad()+"/"+
                                     prefInformes+"_"+plantilla.getNombre()+".xml";

            boolean existe = existePlantilla(ruta_plantilla);

            if(existe){
                logger.info("Existe plantilla con prefijo, se actualiza la información");
                plantilla.setNombre(prefInformes+"_"+plantilla.getNombre());
            }
            else{
                logger.info("No existe plantilla con prefijo : "+ruta_plantilla);
            }
        }

        if (logger.isInfoEnabled())
            logger.info("Preparando plantilla: " + plantilla);

        // Plantilla en un idioma que no sea el de por omisión
        if (!sufIdio.equals("_" + sufijoOmision)) {
            String ruta_plantilla = cacheJasperReport.getRutaBase() + rutaParcial + ".xml";
            boolean existe = existePlantilla(ruta_plantilla);

            if (existe)
                logger.info("La plantilla existe");
            else {
                logger.info("La plantilla no existe: utilizando plantilla con código de idioma por omisión.");

                // Se utiliza la plantilla con el sufijo de idioma por omisión.
                plantilla.setCodigoSufijoIdioma(System.getProperty("informes.idioma.codigoOmision"));
                plantilla.setSufijoIdioma("_" + sufijoOmision);

                String nombreOld = plantilla.getNombre();
                String nombreNuevo = nombreOld.substring(0, nombreOld.length() - 2) + sufijoOmision;

                plantilla.setNombre(nombreNuevo);

                logger.info("Preparando plantilla por omisión: " + plantilla);
            }

        }   // Fin Plantilla en un idioma que no sea por omisión.

        String rutaPlantilla = plantilla.getClave() + ".xml";

        if (!rutaDentroDeBase(cacheJasperReport.getRutaBase(), rutaPlantilla)
                || !rutaDentroDeBase(cachePlantillaXML.getRutaBase(), rutaPlantilla))
        {
            logger.error("Ruta de plantilla fuera del directorio de plantillas: " + rutaPlantilla);
            throw new InformesException("ERINF0007");
        }

        //   Si una plantilla es de tipo listado los datos se obtienen de forma diferente.
        boolean esListado;
        synchronized (tablaIDsDatos)
        { esListado = listaIDsTipoListado.contains(plantilla.getID()); }
        if (esListado)
        {
            // La plantilla XML ha podido no estar en la cache antes de la solicitud del listado hay que comprobarlo.
            String rutaSufijada = plantilla.getClave() + ".xml";
            String rutaCompleta = cachePlantillaXML.getRutaBase() + rutaSufijada;
            logger.debug("El informe " + rutaCompleta + " es de tipo listado.");

            Object o = cachePlantillaXML.getObjeto(rutaSufijada);

            if (o == null)
            {
                logger.debug("Parseando...");

                ParseadorPlantillaXML parseador = new ParseadorPlantillaXML(rutaCompleta);

                try {
                    cachePlantillaXML.setObjeto(rutaSufijada, new ObjetoEnCachePlantillaXML(parseador.parsea()));
                } catch (Exception e){
                    logger.error("Error al intentar realizar el parseo de la plantilla "+rutaCompleta, e);
                    throw new InformesException("ERINF0007");
                }

                o = cachePlantillaXML.getObjeto(rutaSufijada);
            }

            // Se crea una nueva instancia de Listados con el documento de la plantilla y sus parametros.
            Listados listado = new Listados(((ObjetoEnCachePlantillaXML) o).getDocumento(), plantilla.getParametrosDolarP());
            // Se genera el listado a partir de los parametros indicados.
            Map mapaInforme = listado.generaListado();

            this.filtraInformes(mapaInforme, isu);
            plantilla.setCamposDolarF((HashMap) mapaInforme);
        }

        try
        {
            return this.rellenaInforme( plantilla, isu );
        } catch (JRException e)
        {
            logger.error("Error rellenando el informe.", e);
            throw new InformesException("ERINF0007");
        }
    }

    /**
     * Rellena el informe con el motor <i>JasperReports</i>.
     * <p>El tipo de salida del resultado vendrá indicado por la información contenida en la plantilla.
     * @param plantilla La plantilla a utilizar para la generación del informe.
     * @param isu Datos del perfil del usuario para personalizar datos (depende de la plantilla).
     * @return El objeto que contiene el informe relleno, su tipo de salida y la configuración de impresoras.
     * @see UtilInformes
     */
    private AlmacenInforme rellenaInforme(Plantilla plantilla, InterfaceSesionUsuario isu)
            throws JRException
    {
        ListMapDataSource lmds = null;
        if (plantilla.getCamposDolarF() == null)
        {
            lmds = new ListMapDataSource(plantilla.getCodigoSufijoIdioma(), isu);
        }
        else
        {
            lmds = new ListMapDataSource(plantilla.getCodigoSufijoIdioma(), plantilla.getCamposDolarF(), /*masFilas*/false, isu);
        }

        String rutaSufijada = plantilla.getClave() + ".xml";

        // La plantilla JasperReport ha podido no estar en la cache antes de la solicitud del informe hay que comprobarlo.
        Object o = cacheJasperReport.getObjeto(rutaSufijada);

        if (o == null) {
            logger.debug("Compilando plantilla: " + cacheJasperReport.getRutaBase() + rutaSufijada);

            try {
                cacheJasperReport.setObjeto(rutaSufijada,
                                            new ObjetoEnCacheJasperReport(JasperCompileManager.compileReport(cacheJasperReport.getRutaBase() + rutaSufijada)));
            } catch (JRException jre) {
                logger.error("Error al compilar --> Ruta Base: "
                             + cacheJasperReport.getRutaBase()
                             + ".  Ruta Completa: "
                             +rutaSufijada);
                throw jre;
            }

        }

        // El objeto recuperado de la caché es el JasperReport.
        JasperPrint jasperPrint = JasperFillManager.fillReport(((ObjetoEnCacheJasperReport) cacheJasperReport.getObjeto(rutaSufijada)).getJasperReport(), plantilla.getParametrosDolarP(), lmds);

        AlmacenInforme almacen = new AlmacenInforme();

        almacen.setInforme(jasperPrint);

        // Se obtienen los datos comunes de las plantillas.
        HashMap datos = null;

        synchronized (ManejadorInformesExternoImpl.tablaIDsDatos)
        { datos = (HashMap) ManejadorInformesExternoImpl.tablaIDsDatos.get(plantilla.getID()); }

        String tipoEmision = (String) datos.get("INF_TIP_EMI");
        String impresora = (String) datos.get("INF_IMP_SAL");

        if (tipoEmision == null)
            almacen.setTipoEmision("");      // Sin tipo de emisión indicado.
        else
        {
            if (tipoEmision.equals("2") && impresora == null) {
                almacen.setTipoEmision("2");   // El tipo de emisión por impresora, sin impresora asociada (por configurar).
                logger.warn("La plantilla indica un tipo de emisión por impresora pero no tiene indicada ninguna impresora.");
            } else
                almacen.setTipoEmision(tipoEmision);
        }

        if (impresora != null)
            almacen.setImpresoras(impresora);

        int copias = 1;

        try
        {
            copias = Integer.parseInt((String) datos.get("INF_NUM_COP"));

            if (copias <= 0)
            {
                logger.warn("El valor especificado para las copias es < 1 (valor = " + copias + "). Se le reasigna el valor 1.");
                copias = 1;
            }

        }
        catch (NumberFormatException nfe) { /* Por defecto ya se ha establecido el valor 1 */ }

        almacen.setCopias(copias);

        return almacen;

    }

    /**
     * Filtra los informes de los campos prohibidos para ese usuario/entidad gestora.
     * <p>Cada entidad gestora puede tener permisos para poder/no poder acceder a los diferentes campos de la BD.
     * <br>Si un informe lleva implícitos campos que no están autorizados el valor de dichos campos se pone a <code>null</code>.
     * @param datos Mapa con todos los campos del informe.
     * @param isu Datos del perfil del usuario, con los campos a los que no tiene autorización para acceder.
     */
    private void filtraInformes(Map datos, InterfaceSesionUsuario isu)
    {
        Collection camposNoAcceso;

        try
        {
            camposNoAcceso = isu.getCamposNoAcceso().values();

        }
        catch (NullPointerException npe)
        { camposNoAcceso = new ArrayList(); }

        // Un ArrayList con todos los campos no accesibles sin los índices.
        ArrayList camposNoAccesoNoIndexados = new ArrayList();
        Iterator it2 = camposNoAcceso.iterator();

        while (it2.hasNext())
            camposNoAccesoNoIndexados.addAll((ArrayList) it2.next());

        HashMap mapaTemporal = (HashMap) datos;
        Set claves = mapaTemporal.keySet();

        Iterator it = claves.iterator();

        while (it.hasNext())
        {
            String clave = (String) it.next();

            if (camposNoAccesoNoIndexados.contains(clave))
                mapaTemporal.put(clave, null);

        }

    }

    /**
     * El típico método <i>main</i> para registrar e inicializar la instancia.
     * @param args Parámetros para la llamada:
     *
     * <br><i>dirección IP WLS</i>: dirección IP y puerto de la máquina donde se ejecuta el servidor WebLogic.
     * <br><i>fichero de dominio</i>: Ruta completa al fichero <i>mydomain.conf</i>.
     * <br><i>fichero Sicas de propiedades para informes</i>: Ruta completa al fichero <i>informes.conf</i>.
     * <br><i>fichero de propiedades para servidores de informes</i>: Ruta completa al fichero <i>myserver.informes.conf</i>.
     * <br><i>ruta padre del directorio informes</i>: Ruta completa al directorio padre del directorio <i>informes</i>.
     * <br><i>ruta ficheros de caché de tablas</i>: Ruta completa al directorio de ficheros de caché de tablas.
     */
    public static void main(String[] args)
    {
        try {
            // Comprobación del número de parámetros esperado.
            if (args.length != 6) {
                ManejadorInformesExternoImpl.uso();
                System.exit(1);
            }

            long tiempo = System.currentTimeMillis();

            PropertyConfigurator.configure(ClassLoader.getSystemResource("local/informes/util/logging.properties"));

            // Se establecen la ruta padre del directorio informes/ y el directorio de ficheros de caché.
            rutaPlantillas = args[4];
            rutaCache = args[5];

            cargaConfiguracion( args[0], args[1], args[2], args[3] );

            int tam;
            try {
                tam =Integer.parseInt(System.getProperty("informes.tamano.pool"));
                if(tam<=0) throw new NumberFormatException();
            }
            catch(NumberFormatException nfe) {
                logger.warn("Propiedad \"informes.tamano.pool\" no definida o valor incorrecto. Valor por omisión a 1.");
                tam=1;
            }

            for(int i=0;i<tam;i++)
            {
                ManejadorInformesExternoImpl instancia = new ManejadorInformesExternoImpl(args[0]);

                instancia.registro(instancia,i);
            }

            logger.info("Tiempo de puesta en marcha del marco de trabajo: "+(System.currentTimeMillis() - tiempo) / 1000 + " segundos.");
        }
        catch (Exception e)
        {
            System.err.println("Error grave en proceso de inicio del servidor.");
            e.printStackTrace();
            System.exit(1);
        }

    }

    /** Carga de los ficheros de configuración y establecimiento de las propiedades de sistema.
     * @param weblogic Dirección IP y puerto de WebLogic.
     * @param ficheroDominio Ruta completa al fichero <i>mydomain.conf</i>.
     * @param ficheroSicasInformes Ruta completa al fichero de propiedades para informes.
     * @param ficheroServidorInformes Ruta completa al fichero de propiedades para este servidor de informes.
     */
    private static void cargaConfiguracion(String weblogic, String ficheroDominio, String ficheroSicasInformes, String ficheroServidorInformes)
    {
        Properties propiedades = null;

        // ------------------------------------------------------------------------
        // Configuración de seguridad.
        // ------------------------------------------------------------------------
        propiedades = recuperaConfiguracionLocal(ficheroDominio);

        if ( propiedades == null )
        {
            System.err.println( "Imposible cargar propiedades del fichero " + ficheroDominio );
            System.exit( 1 );
        }

        System.setProperty( "java.naming.security.principal", propiedades.getProperty( "sicas.dominio.usuario" ).trim() );
        System.setProperty( "java.naming.security.credentials", propiedades.getProperty( "sicas.dominio.password" ).trim() );

        // ------------------------------------------------------------------------
        // Se carga el fichero de configuración.
        // ------------------------------------------------------------------------
        propiedades = recuperaConfiguracionLocal(ficheroSicasInformes);

        if ( propiedades == null )
        {
            System.err.println( "Imposible cargar propiedades del fichero " + ficheroSicasInformes );
            System.exit( 1 );
        }

        System.getProperties().putAll(propiedades);

        // Se recuperan las características del datasource.
        if ( propiedades.containsKey( "informes.factoria.dao.URL" ) )
        {
          System.setProperty( "sicas.factoria.dao.URL", System.getProperty( "informes.factoria.dao.URL" ) );
          System.setProperty( "sicas.factoria.dao.usuario", System.getProperty( "informes.factoria.dao.usuario" ) );
          System.setProperty( "sicas.factoria.dao.clave", System.getProperty( "informes.factoria.dao.clave" ) );
        }
        else
        {
          System.setProperty( "sicas.factoria.dao.datasource", propiedades.getProperty( "informes.factoria.dao.datasource" ) );
        }

        // ------------------------------------------------------------------------
        // Se carga el fichero vinculado al servidor en ejecución.
        // ------------------------------------------------------------------------
        propiedades = recuperaConfiguracionLocal(ficheroServidorInformes);

        if ( propiedades == null )
        {
            System.err.println( "Imposible cargar propiedades del fichero " + ficheroServidorInformes );
            System.exit( 1 );
        }
        else
        {
            System.getProperties().putAll( propiedades );
        }

        String nivelDeLog = propiedades.getProperty( "informes.log.nivel" );

        if ( nivelDeLog != null && nivelDeLog.trim().length() > 0 )
        {
            Logger.getRootLogger().setLevel(Level.toLevel(nivelDeLog.trim()));
        }

        // ------------------------------------------------------------------------
        // Configuración de log.
        // ------------------------------------------------------------------------
        String ficheroDeLog = propiedades.getProperty( "informes.log.fichero" );

        if ( ficheroDeLog != null && ficheroDeLog.trim().length() > 0 )
        {
            ( (DailyRollingFileAppender)Logger.getRootLogger().getAppender( "logDeInformes" ) ).setFile(ficheroDeLog.trim());
            ( (DailyRollingFileAppender)Logger.getRootLogger().getAppender( "logDeInformes" ) ).activateOptions();
        }

        // ------------------------------------------------------------------------
        // Validación de parámetros.
        // ------------------------------------------------------------------------
        if( !parametrosValidos( weblogic ))
        {
            System.err.println( "Salida por error fatal: parámetros o propiedades incorrectos." );
            uso();

            System.exit( 1 );
        }

        System.setProperty( "java.naming.provider.url", "t3://"+ weblogic );
        System.setProperty( "weblogic.common.T3Services", "t3://"+ weblogic );
        System.setProperty( "java.naming.factory.initial", "weblogic.jndi.WLInitialContextFactory" );

        logger.info("Propiedades de sistema inicializadas.");

        Map listaP = System.getProperties();
        Iterator it = listaP.keySet().iterator();
        String clave;

        while( it.hasNext() ) {
            clave = (String) it.next();

            // No se registran en el log los valores de las credenciales.
            String valor = System.getProperty( clave );
            if ( clave.equals( "java.naming.security.credentials" )
                    || clave.equals( "sicas.factoria.dao.clave" )
                    || clave.equals( "informes.factoria.dao.clave" ) )
                valor = "********";

            logger.info( clave + " : " + valor );
        }

    }

    /**
     * En caso de que el número de parámetros no coincida con el esperado
     * muestra la ayuda del método <i>main</i>.
     */
    public static void uso()
    {
        System.err.println("\nUso: local.informes.util.ManejadorInformesExternoImpl <dirección IP WLS:puerto WLS> <fichero mydomain.conf> <fichero informes.conf> <fichero myserver.informes.conf> <ruta padre informes> <ruta ficheros cache>");
        System.err.println("Parámetros:");
        System.err.println("<dirección IP WLS:puerto WLS>    Dirección IP de la máquina y puerto donde se ejecuta el servidor WebLogic");
        System.err.println("<fichero mydomain.conf>          Ruta completa al fichero \"mydomain.conf\"");
        System.err.println("<fichero informes.conf>          Ruta completa al fichero \"informes.conf\"");
        System.err.println("<fichero myserver.informes.conf> Ruta completa al fichero \"myserver.informes.conf\"");
        System.err.println("<ruta padre informes>            Ruta completa al directorio padre del directorio \"informes\"");
        System.err.println("<ruta ficheros cache>            Ruta completa al directorio de ficheros de caché de tablas");
        System.err.println("");
        System.err.println("Ejemplo: local.informes.util.ManejadorInformesExternoImpl 172.16.147.10:6970 path/mydomain.conf path/informes.conf path/myserver.informes.conf path/modulos path/modulos/intermediacion/recursos\n");
    }

    /**
     * Recupera las propiedades definidas en la configuración local.
     * @param rutaFichero Nombre completo del fichero.
     * @return Properties Las propiedades del fichero o <code>null</code> si ha ocurrido algún error al leerlo.
     */
    private static Properties recuperaConfiguracionLocal( String  rutaFichero )
    {
        Properties prop = null;

        try
        {
            prop =new Properties();
            FileInputStream fichero = new FileInputStream(rutaFichero);
            prop.load(fichero);
            fichero.close();
            return prop;

        }
        catch (Exception e1)
        {
            logger.error( "Error leyendo fichero de configuración: " + rutaFichero);

        }

        return null;
    }
    /*************************************************************************************************************************************************************/
    /** Inicializa las tablas de registros de plantillas.
     * <p>Crea las tablas hash de registros de plantillas y la lista de plantillas de tipo listado si aún no existen.
     * @see local.informes.util.UtilInformes
     */
    private synchronized void inicializaTablasRegistrosPlantillas()
    {
        // Se crean las tablas hash y la lista de plantillas de tipo listado.
        if (tablaIDsDatos == null)
        {
            logger.info("Inicializando cachés de información de BD...");

            tablaIDsDatos = new Hashtable();
            tablaRutasIDs = new TablaRutas();
            tablaRutasConPersonalizacionPadre = new Hashtable();
            tablaRutasNoPersonalizables = new Hashtable();
            listaIDsTipoListado = new ArrayList();

        }
        else
            logger.info("Las cachés de información de BD ya están inicializadas.");

    }

    /** Actualiza las tablas de registros de plantillas.
     * @param registros Los registros de plantillas a almacenar.
     * @param cachear Si las plantillas de los registros se han de cachear.
     */
    private void actualizaTablasRegistrosPlantillas(ArrayList registros, boolean cachear)
    {
        // Hay que almacenar cada una de las plantillas recibidas como información caché: por ID (INF_ID) y por su ruta (entidad gestora entre barras y el nombre del fichero).
        for (int i = 0; i < registros.size(); i++)
        {
            HashMap hm = (HashMap) registros.get(i);
            String id = (String) hm.get("INF_ID");
            String ruta = (String) hm.get("INF_RUT");
            String etg = (String) hm.get("ETG_ID");
            String personalizacion = (String) hm.get("INF_TIP_PER");
            String tipoInforme = (String) hm.get("INF_TIP_INF");

            synchronized (tablaIDsDatos)
            {
                // La tabla hash de registros.
                tablaIDsDatos.put(id, hm);

                Hashtable ht = new Hashtable();

                ht.put("INF_ID", id);
                ht.put("ETG_ID", etg);

                // La tabla hash de rutas, con información para acceder a tablaIDsDatos.
                tablaRutasIDs.put(ruta, ht.clone());

                // Actualización según el tipo de personalización.
                if (personalizacion.equals("0"))
                    // Tiene padre.
                    tablaRutasConPersonalizacionPadre.put(ruta, id);
                else
                    if (personalizacion.equals("2"))
                        // No es personalizable.
                        tablaRutasNoPersonalizables.put(ruta, id);

                // Actualización de tipo de informe de listado.
                if (tipoInforme.equals("02"))
                {
                    listaIDsTipoListado.add(id);
                    if (cachear)
                        this.rellenaCache(ruta, ManejadorInformesExternoImpl.CACHE_XML);
                }
                else
                {
                    if (cachear)
                        this.rellenaCache(ruta, ManejadorInformesExternoImpl.CACHE_JASPER_REPORT);
                }
            }
            logger.debug("Actualizada información desde la BD para la plantilla " + ruta);
        }
    }

    /** Rellena las cachés.
     * <p>Se crean los objetos de las plantillas con la información de los ficheros para las diferentes plantillas de cada entidad gestora a partir de la ruta parcial de la plantilla en el directorio de informes.
     * <br>Para la caché de jasperReport sólo se crea el objeto compilado.
     * @param ruta La ruta de la plantilla en el directorio de informes.
     * @param cache Cache a actualizar.
     */
    private void rellenaCache(String ruta, byte cache)
    {

        String sufijosIdiomas[] = {"_es", "_ca", "_ga"};

        for (int i = 0; i < sufijosIdiomas.length; i++)
        {
            String rutaCompleta = rutaPlantillas + File.separator + "informes/plantillas/" + ruta + sufijosIdiomas[i] + ".xml";

            if (existePlantilla(rutaCompleta))
            {
                // La ruta debe contener el sufijo de idioma sin incluir la ruta base del directorio de informes.
                String rutaSufijada = ruta + sufijosIdiomas[i] + ".xml";

                switch (cache)
                {
                    case ManejadorInformesExternoImpl.CACHE_JASPER_REPORT:

                        try
                        {
                            if (!cacheJasperReport.objetoYaEnCache(rutaSufijada))
                            {
                                logger.debug("Compilando...");

                                cacheJasperReport.setObjeto(rutaSufijada,
                                        new ObjetoEnCacheJasperReport(JasperCompileManager.compileReport(rutaCompleta)));

                            }

                            logger.info("Añadida a la caché de JasperReport la plantilla: " + rutaSufijada);

                        }
                        catch (JRException jre) { logger.error("Problema con la plantilla: " + rutaCompleta, jre); }

                        break;

                    case ManejadorInformesExternoImpl.CACHE_XML:

                        try
                        {
                            if (!cachePlantillaXML.objetoYaEnCache(rutaSufijada))
                            {
                                logger.debug("Parseando...");
                                ParseadorPlantillaXML parseador = new ParseadorPlantillaXML(rutaCompleta);

                                cachePlantillaXML.setObjeto(rutaSufijada, new ObjetoEnCachePlantillaXML(parseador.parsea()));

                            }

                            logger.info("Añadida a la caché de plantillas XML la plantilla: " + rutaSufijada);

                        }
                        catch (Exception e) { logger.error("Problema con la plantilla: " + rutaSufijada, e); }
                }

            }

        }

    }

    /** Rellena las cachés de objetos durante la administración de los mismos.
     * <p>Se crea el objeto de la plantilla a partir de la ruta parcial del fichero de la plantilla en el directorio de informes.
     * <br>Para la caché de jasperReport sólo se crea el objeto compilado (sólo para la ruta indicada, no para todos los idiomas).
     * @param ruta La ruta de la plantilla en el directorio de informes.
     * @param cache Cache a actualizar.
     */
    private void rellenaCacheAdministracion(String ruta, byte cache)
    {
        // La ruta se mantiene tal cual.
        String rutaCompleta = rutaPlantillas + File.separator + "informes/plantillas/" + ruta;

        if (!rutaDentroDeBase(rutaPlantillas + File.separator + "informes/plantillas/", ruta))
        {
            logger.error("Ruta de plantilla fuera del directorio de plantillas: " + ruta);
            return;
        }

        switch (cache)
        {
            case ManejadorInformesExternoImpl.CACHE_JASPER_REPORT:

                try
                {
                    if (!cacheJasperReport.objetoYaEnCache(ruta))
                    {
                        logger.debug("Compilando...");
                        cacheJasperReport.setObjeto(ruta,
                                new ObjetoEnCacheJasperReport(JasperCompileManager.compileReport(rutaCompleta)));

                    }

                    logger.info("Añadida a la caché de JasperReport la plantilla: " + ruta);

                }
                catch (JRException jre) { logger.error("Problema con la plantilla: " + ruta, jre); }

                break;

            case ManejadorInformesExternoImpl.CACHE_XML:

                try
                {
                    if (!cachePlantillaXML.objetoYaEnCache(ruta))
                    {
                        logger.debug("Parseando...");
                        ParseadorPlantillaXML parseador = new ParseadorPlantillaXML(rutaCompleta);

                        cachePlantillaXML.setObjeto(ruta, new ObjetoEnCachePlantillaXML(parseador.parsea()));

                    }

                    logger.info("Añadida a la caché de plantillas XML la plantilla: " + ruta);

                }
                catch (Exception e) { logger.error("Problema con la plantilla: " + ruta, e); }

        }

    }

    /**
     * Realiza una comprobación de existencia de una determinada plantilla.
     * @param ruta La ruta completa de la plantilla a validar.
     * @return El booleano con la validación.
     */
    private boolean existePlantilla(String ruta)
    {
        File f = new File(ruta);

        return f.canRead();
    }

    /**
     * Comprueba que una ruta relativa a un directorio base queda dentro de dicho directorio.
     * @param base El directorio base.
     * @param rutaRelativa La ruta relativa al directorio base.
     * @return Si el fichero resultante está dentro del directorio base.
     */
    private static boolean rutaDentroDeBase(String base, String rutaRelativa)
    {
        try
        {
            File dirBase = new File(base).getCanonicalFile();
            File fichero = new File(base + rutaRelativa).getCanonicalFile();

            for (File f = fichero.getParentFile(); f != null; f = f.getParentFile())
            {
                if (f.equals(dirBase))
                    return true;
            }

            return false;
        }
        catch (IOException ioe)
        {
            return false;
        }
    }

    /*************************************************************************************************************************************************************/
    /** Recupera las plantillas serializadas.
     * @return <code>false</code> si no existen ficheros de serializaciones previas.
     */
    private boolean recuperaPlantillasSerializadas() throws IOException, ClassNotFoundException
    {
        try
        {
            cacheJasperReport.deserializaCache(rutaCache + File.separator + "CachePlantillasCompiladas.ser");
            cachePlantillaXML.deserializaCache(rutaCache + File.separator + "CachePlantillasParseadas.ser");
            cacheImagen.deserializaCache(rutaCache + File.separator + "CachePlantillasImagenes.ser");
        }
        catch (java.io.FileNotFoundException fnfe) { return false; }

        return true;

    }

    /*************************************************************************************************************************************************************/
    /** Serializa los objetos de las caches utilizadas.
     */
    private void serializaCaches() throws FileNotFoundException, IOException
    {
        cacheJasperReport.serializaCache(rutaCache + File.separator + "CachePlantillasCompiladas.ser");
        cachePlantillaXML.serializaCache(rutaCache + File.separator + "CachePlantillasParseadas.ser");
        cacheImagen.serializaCache(rutaCache + File.separator + "CachePlantillasImagenes.ser");

        logger.info("Caché de " + cacheJasperReport.getNumeroObjetosEnCache()
                    + " objetos JasperReport serializada en " + rutaCache + File.separator + "CachePlantillasCompiladas.ser");

        logger.info("Caché de " + cachePlantillaXML.getNumeroObjetosEnCache()
                    + " objetos plantilla XML serializada en " + rutaCache + File.separator + "CachePlantillasParseadas.ser");

        logger.info("Caché de " + cacheImagen.getNumeroObjetosEnCache()
                    + " objetos imagen serializada en " + rutaCache + File.separator + "CachePlantillasImagenes.ser");

    }

    /**
     * Encola un mensaje en la cola de informes.
     * @param plantilla Plantilla necesaria para preparar el informe para la posterior generación del informe.
     * @param isu El <code>InterfaceSesionUsuario</code> del usuario que realizó la invocación.
     * @see InterfaceSesionUsuario
     */
    private void encolaInforme(Plantilla plantilla, InterfaceSesionUsuario isu) throws InformesException
    {
        QueueSession sesionCola = null;
        QueueSender emisorCola = null;
        ObjectMessage mensaje = null;

        try
        {
            try
            {
                sesionCola = conexionCola.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);

            }
            catch (weblogic.jms.common.IllegalStateException ise)
            {
                logger.fatal("La cola de JMs se encuentra cerrada... probamos a reabrirla.", ise);

                // Establecer conexiones con JMS.
                Context ctx = FactoriaConexiones.getInitialContext();

                QueueConnectionFactory factoriaConexionesCola =
                        (QueueConnectionFactory) ctx.lookup("SICAS/JMS/FACTORIA_INFORMES");

                conexionCola = factoriaConexionesCola.createQueueConnection();

                try {
                    sesionCola = conexionCola.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);

                } catch (Exception e) {
                    logger.fatal("Salida por error fatal: imposible conectar con sistema JMS.", e);
                }

            }

            mensaje = sesionCola.createObjectMessage();
            mensaje.setStringProperty("ETG_ID", isu.getIdEntidadGestora());
            mensaje.setStringProperty("USR_ID", isu.getIdUsuario());

            ArrayList lDatos = new ArrayList(2);
            lDatos.add(0, plantilla);
            lDatos.add(1, isu);

            mensaje.setObject(lDatos);
            emisorCola = sesionCola.createSender(cola);
            emisorCola.send(mensaje);

        }
        catch (Throwable t)
        {
            logger.error("Error al encolar mensaje.", t);
            throw new InformesException("ERINF0011");
        }
        finally
        {
            if (emisorCola != null)
            {
                try
                { emisorCola.close(); }
                catch (JMSException jmse) { }

            }

            if (sesionCola != null)
            {
                try
                { sesionCola.close(); }
                catch (JMSException jmse) { }

            }

        }

    }

    /**
     * Inicia la secuencia de desactivación del servidor de informes remoto invocado mediante la llamada RMI asociada.
     * <p>La desactivación se realiza en un hilo aparte.
     * @exception RemoteException Error genérico del sistema remoto.
     * @exception InformesException Error interno del sistema.
     */
    public void aturar()
            throws RemoteException, InformesException
    {
        AturarServidorInformes aturarServidorInformes = new AturarServidorInformes(arbolJndi);

        aturarServidorInformes.start();
    }

    /**
     * Método de mantenimiento de conexión.
     * @return siempre verdadero.
     * @exception RemoteException.
     * @exception InformesException.
     * @see Plantilla
     */
    public boolean ping() throws RemoteException, InformesException
    {
        return true;
    }

    /** Cierra la conexión con el sistema JMS. */
    public void finalize()
    {
        if (conexionCola != null)
        {
            try {
                conexionCola.close();
                logger.info("Cerrada conexión al sistema JMS.");
            } catch (JMSException jmse) { }
        }
    }
    
    // --------------------------------------------------------
    /**
     * Versionado.
     */
    public static String getRevision()
    {
        return "getRevision";
    }

}
