/*
 * Fills report templates for a user session and keeps the template caches, and the lookup tables
 * built from template records, in step. One instance is created when the class loads, and
 * inicializaInformes must run before any other call: it opens the JMS queue connection, creates
 * the shared tables and either restores the compiled-report, parsed-listing and image caches from
 * disk or rebuilds them. rellena resolves each Plantilla's record ID and copies signature data
 * onto it. It then either sends the template to the JMS queue for off-line generation or fills it
 * at once through rellenaPreparacion and rellenaInforme. administraCaches applies add, modify and
 * delete notifications to the tables and caches and then writes all three caches to disk, while
 * the five static tables are shared state guarded by locking on tablaIDsDatos.
 */
package local.informes.util;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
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

import org.apache.log4j.Logger;

public class ManejadorInformesImpl implements ManejadorInformes
{
  static Logger logger = Logger.getLogger(ManejadorInformesImpl.class.getName());
  
  /**
   * Base directory under which "informes/plantillas/" and "informes/imagenes/" are resolved; it is
   * read from the informes.ruta.plantillas system property.
   */
  private static String rutaPlantillas = null;
  /**
   * Directory where the three cache files are written and read back, each under a fixed file name.
   */
  private static String rutaCache = null;
  
  //Tablas de datos con la información de la BD
  //ID -> datos del registro de la plantilla
  private static Hashtable tablaIDsDatos = null;
  //Ruta -> IDs por entidad gestora
  private static TablaRutas tablaRutasIDs = null;
  //Ruta -> ID de la plantilla no personalizada (entidad padre)
  private static Hashtable tablaRutasConPersonalizacionPadre = null;
  //Ruta -> ID de las plantillas no personalizables
  private static Hashtable tablaRutasNoPersonalizables = null;
  //IDs de las plantillas de tipo listado
  private static ArrayList listaIDsTipoListado = null;
  
  /**
   * Cache selectors for rellenaCache and rellenaCacheAdministracion; getRutaBase instead takes 1
   * for the JasperReport cache and the literal 0 for the XML cache.
   */
  private static final byte CACHE_JASPER_REPORT = 1;
  private static final byte CACHE_XML           = 2;
  
  /**
   * These stay null until inicializaInformes obtains them, so every other method depends on that
   * call having run first.
   */
  private CachePlantillaXML   cachePlantillaXML   = null;
  private CacheJasperReport   cacheJasperReport   = null;
  private CacheImagen         cacheImagen         = null;
  
  //Objetos necesarios para la gestión en modalidad asíncrona
  private QueueConnection conexionCola = null;
  /**
   * Destination for off-line reports; it is looked up once in inicializaInformes and reused by
   * encolaInforme, which may replace only the connection.
   */
  private javax.jms.Queue cola = null;

  /**
   * instance es singleton
   */
   private static ManejadorInformesImpl instance = null;
   static {
  	// Created eagerly when the class loads, so getInstance hands the same object to every caller
  	// without locking.
  	if (instance == null)	instance = new ManejadorInformesImpl();
   }
   public static ManejadorInformesImpl getInstance()	{	
  	return instance; 
   }
   
  /**
   * Reads the path properties at class load; inicializaInformes reads them again, so values set
   * after the class loads still take effect there.
   */
  private ManejadorInformesImpl()
  {
  	 rutaPlantillas = System.getProperty("informes.ruta.plantillas");
     rutaCache = System.getProperty("informes.ruta.cache");
  	
     logger.info("Ruta al directorio padre de informes: " + rutaPlantillas);
     logger.info("Ruta al directorio de cachés: " + rutaCache);
  }
  
  /**
   * Conecta con el sistema JMS y carga las cachés de plantillas de informes.
   */
  public void inicializaInformes()
  {
	rutaPlantillas = System.getProperty("informes.ruta.plantillas");
    rutaCache = System.getProperty("informes.ruta.cache");
  	  
    Context ctx = null;
    try
	  {
	    //Inicialización de los objetos necesarios para la gestión de la modalidad asíncrona
	    logger.info("Comunicando con el sistema JMS...");
	    // A failure anywhere in this lookup is only logged and startup goes on; if no connection
	    // was created, conexionCola stays null and reports routed off-line later fail in
	    // encolaInforme with ERINF0011.
	    ctx = FactoriaConexiones.getInitialContext();
	    //Configuración de los objetos de la cola de salida.
	    QueueConnectionFactory factoriaConexionesCola = (QueueConnectionFactory)ctx.lookup("SICAS/JMS/FACTORIA_INFORMES");  
	    cola = (javax.jms.Queue)ctx.lookup("SICAS/JMS/COLA_INFORMES_E");
	  	conexionCola = factoriaConexionesCola.createQueueConnection();
	  }
	  catch (Exception e)
	  {
	    logger.fatal("Salida por error fatal: imposible conectar con sistema JMS.", e);
	  }
	  logger.info("Cargando registros de plantillas de informes...");
      // Compiled reports and parsed listings share the templates directory as their base, while
      // images get a directory of their own.
      cachePlantillaXML = CachePlantillaXML.getInstancia(rutaPlantillas + File.separator + "informes/plantillas/");
      cacheJasperReport = CacheJasperReport.getInstancia(rutaPlantillas + File.separator + "informes/plantillas/");
      cacheImagen = CacheImagen.getInstancia(rutaPlantillas + File.separator + "informes/imagenes/");
      cachePlantillaXML.cleanCache();
      cacheJasperReport.cleanCache();
      cacheImagen.cleanCache();
      try
      {
        
        // The tables must exist before either branch below, because
        // actualizaTablasRegistrosPlantillas locks on tablaIDsDatos.
        inicializaTablasRegistrosPlantillas();
        // If any of the three cache files is missing, all records from
        // UtilInformes.getPlantillas() are loaded. Templates are compiled or parsed up front, and
        // the caches written to disk, only when informes.crear.caches.arranque is "true";
        // Boolean.valueOf gives false for any other value, including a missing property.
        if (! recuperaPlantillasSerializadas())
        {
          boolean cachearPlantillas = Boolean.valueOf(System.getProperty("informes.crear.caches.arranque")).booleanValue();
          actualizaTablasRegistrosPlantillas(UtilInformes.getPlantillas(), cachearPlantillas);
          try
          {
            if (cachearPlantillas)
              serializaCaches();
          }
          catch (IOException ioe)
          {
            logger.fatal("Problemas al serializar las plantillas de informe.");
            // Rethrown only to reach the outer catch, which logs the error and lets startup
            // continue.
            throw ioe;
          }
        //Si se recuperan las plantillas serializadas tan solo se actualizan las bases de datos.  
        //La caché se rellenará sobre la marcha.
        }
        else
        {
          logger.info("Las plantillas de informe han sido recuperadas de los ficheros serializados.");
          // With the caches restored from disk, only the lookup tables are rebuilt; cache misses
          // are compiled or parsed on demand in rellenaPreparacion and rellenaInforme.
          actualizaTablasRegistrosPlantillas(UtilInformes.getPlantillas(), false);
        }
      }
      catch (Exception e)
      {
        logger.fatal("Salida por error fatal en la inicialización de cachés.", e);
      }
      
      // Automatic serialization is switched on only here, after the initial load; its file names
      // match those used by serializaCaches and recuperaPlantillasSerializadas.
      cachePlantillaXML.setSerializacionAutomatica(true);
      cachePlantillaXML.setRutaSerializacionAutomatica(rutaCache + File.separator + "CachePlantillasParseadas.ser");
      
      cacheJasperReport.setSerializacionAutomatica(true);
      cacheJasperReport.setRutaSerializacionAutomatica(rutaCache + File.separator + "CachePlantillasCompiladas.ser");
      
      cacheImagen.setSerializacionAutomatica(true);
      cacheImagen.setRutaSerializacionAutomatica(rutaCache + File.separator + "CachePlantillasImagenes.ser");
      
      logger.info("Activada la serialización automática para las cachés de informes");
  }
  
  /**
   * Handles the templates in order and returns the filled reports for those generated on-line;
   * queued templates add nothing to the list. A template whose route is unknown is skipped with a
   * warning. ERINF0016 is thrown when no template was either queued or filled, so an empty array
   * also ends in that error.
   */
  public ArrayList rellena(Plantilla[] plantillas, InterfaceSesionUsuario isu)
  throws RemoteException, InformesException
  {
    ArrayList retorno = new ArrayList();
    // Set once at least one report has gone to the queue, so a result list with no entries still
    // counts as success.
    boolean centinelaOffLine = false;
    try
    {
      for (int i = 0; i < plantillas.length; i++)
      {
        String ruta = null;
        // Route without the language suffix, used for the table lookups and the log messages.
        String rutaSinIdioma = null;
        HashMap hm = null;
        Plantilla plantilla = plantillas[i];
        String id = plantilla.getID();
        
        //Si el identificador no existe, buscamos y rellenamos todos los datos.
        if (id == null || id.length() <= 0)
        {
          ruta = plantilla.getClave();
          rutaSinIdioma = ruta.substring(0,ruta.lastIndexOf("_"));
          
          String etg = isu.getIdEntidadGestora();
          Object obj = null;
          //No siempre está cargado en la tabla de IDs el ID obtenido,
          //en ese caso necesitamos la ruta.
          synchronized (tablaIDsDatos)
          {
            //Intentamos obtener el ID concreto para la entidad gestora del usuario.
            obj = tablaRutasIDs.get(rutaSinIdioma,etg);
            if (obj != null)
            {
              hm = (HashMap)tablaIDsDatos.get(((Hashtable)obj).get("INF_ID"));
            }
            else // Si no esta en la tabla ruta-id se busca en la tabla ruta-id del padre
            //Si existe un ID para la versión padre lo obtenemos.
            {
              obj = tablaRutasConPersonalizacionPadre.get(rutaSinIdioma);
              if (obj == null)
                obj = tablaRutasNoPersonalizables.get(rutaSinIdioma);
             
              if (obj == null)
              {
                logger.warn("La plantilla de informe " + rutaSinIdioma + " no está soportada en el sistema.");
                // continue leaves the synchronized block and skips this template entirely, leaving
                // its ID unset.
                continue;
              }
              else
              {
                hm = (HashMap)tablaIDsDatos.get(obj);
              }
            }
          }
          // The resolved ID is stored on the template so that rellenaPreparacion and
          // rellenaInforme can find its record and its listing status.
          plantilla.setID((String)hm.get("INF_ID"));
        }
        else
        //Cargamos los datos desde la caché.
        {
          synchronized (tablaIDsDatos)
          {
            // An ID missing from the table leaves hm null, and the NullPointerException that
            // follows is reported as ERINF0011.
            hm = (HashMap)tablaIDsDatos.get(id);
          }  
          ruta = (String)hm.get("INF_RUT");
          rutaSinIdioma = ruta;
          String entidad = null;
          String nombre = null;
          // The stored route splits into entity and name: "ent/informe" gives entidad "ent" and
          // nombre "informe" plus the language suffix, such as "informe_es". A route with no "/"
          // produces one token and is split on "\\" instead; a route that still yields a single
          // token throws ERINF0011.
          StringTokenizer str = new StringTokenizer(ruta, "/");
          //En el caso de que en la ruta se hayan usado la barra invertida como separador.
          if (str.countTokens() == 1)
            str = new StringTokenizer(ruta, "\\");
          try
          {
            entidad=str.nextToken();
            nombre=str.nextToken() + plantilla.getSufijoIdioma();
          }
          catch (NoSuchElementException nse)
          {
            logger.error("Error en la ruta de la plantilla.",nse);
            throw new InformesException("ERINF0011");    
          }
          plantilla.setEntidad(entidad);
          plantilla.setNombre(nombre);
        }
        //En este punto tenemos en HashMap hm los datos sobre la plantilla
        //generales a todos los usuarios y los tenemos que copiar al objeto
        //Plantilla.
        
        plantilla.setApe1Firma((String)hm.get("INF_PIE_APE_1_CAR"));
        plantilla.setApe2Firma((String)hm.get("INF_PIE_APE_2_CAR"));
        plantilla.setCargoFirma((String)hm.get("INF_PIE_CAR"));
        plantilla.setLugarFirma((String)hm.get("INF_FIR_SIT"));
        plantilla.setNombreFirma((String)hm.get("INF_PIE_NOM_CAR"));
        
        // INF_TIP_PRO equal to "1" sends the report to the JMS queue, with validity and
        // description copied onto the template first; any other value fills it now. The signature
        // fields above are copied in both cases, and missing keys simply set null, but a record
        // without INF_TIP_PRO throws NullPointerException, reported as ERINF0011.
        if (((String)hm.get("INF_TIP_PRO")).equals("1"))
        {
          plantilla.setValidez((String)hm.get("INF_TIE_VAL"));
          plantilla.setDescripcion((String)hm.get("INF_DES"));
          encolaInforme(plantilla, isu);
          logger.info("El informe " + rutaSinIdioma + " se genera en off-line. Se envía al sistema JMS.");
          //Al menos hay algún informe para la transmisión asíncrona, 
          //cambiamos el centinela
          centinelaOffLine = true;
        }
        else
        {
          retorno.add(rellenaPreparacion(plantilla, isu));
        }
      }  
    }
    catch (NullPointerException npe)
    {
      // Any NullPointerException in the loop aborts the whole batch, while reports already sent to
      // the queue stay queued.
      logger.error("Error en el proceso de relleno de plantilla.", npe);
      throw new InformesException("ERINF0011");
    }
    //Si no hay ningún informe para temporales ni definitivos hay que lanzar excepción.  
    if (!centinelaOffLine && retorno.size() == 0)
    {
      if (logger.isDebugEnabled())
        logger.debug("Ninguna de las plantillas de informe indicadas está soportada en el sistema.");
      throw new InformesException("ERINF0016");
    }
    return retorno;
  }
  
  /**
   * Fills one template directly without looking at INF_TIP_PRO, so it is never queued again; the
   * result is a one-element list.
   */
  public ArrayList rellenaOffLine(Plantilla plantilla,InterfaceSesionUsuario isu)
  throws RemoteException, InformesException
  {
    ArrayList retorno = new ArrayList();
    //En los informes de off-line no puede haber más que uno al mismo tiempo.
    retorno.add(rellenaPreparacion(plantilla,isu));
    return retorno;
  }

  /**
   * Maps a cache selector to its base directory: 0 gives the parsed XML cache and
   * CACHE_JASPER_REPORT (1) the compiled-report cache. Any other value, including CACHE_XML (2),
   * returns null.
   */
  public String getRutaBase(byte idCache) throws InformesException
  {
    String retorno = null;
    switch(idCache)
    {
      case 0: retorno = cachePlantillaXML.getRutaBase();
              break;
      case CACHE_JASPER_REPORT: retorno = cacheJasperReport.getRutaBase();
                                break;
      default: if (logger.isDebugEnabled())
                 logger.debug("Caché no reconocida: " + idCache);
    }
    return retorno;
  }

  
  public void administraCaches(byte operacion, ArrayList registros)
  throws RemoteException, InformesException 
  {
    administraCaches(operacion, registros, true);
  }
  

  /**
   * Operation codes are 1 add, 2 modify, 3 delete records and cached templates, and 4 delete
   * cached templates only. After any recognized code all three caches are rewritten to disk. A
   * serialization error is logged and not thrown, whereas an exception inside the operation
   * propagates before anything is serialized.
   */
  public void administraCaches(byte operacion, ArrayList registros, boolean sincronizar) 
  throws InformesException  
  {
    boolean operacionReconocida = true;
    switch(operacion)
    {
      case 1: añadePlantillaCaches(registros);
              break;
      case 2: modificaPlantillaCaches(registros);
              break;
      case 3: borraPlantillaCaches(registros,true);
              break;
      case 4: borraPlantillaCaches(registros,false);
              break;
      default: if (logger.isDebugEnabled())
                 logger.debug("Operación no reconocida: " + operacion);
                 operacionReconocida = false;
    }
    if (operacionReconocida)
      try
      {
        serializaCaches();
      }
      catch (Exception e)
      {
        logger.error("Error serializando cachés de objetos.", e);
      }
  }
  
  //Añade las nuevas plantillas de una notificación desde el Manejador UtilInformes
  //sobre las cachés del AppServer
  private void añadePlantillaCaches(ArrayList registros)
  {
    // registros holds the record HashMap at index 0 and a list of template paths at index 1. Each
    // path must start with "informes/plantillas/", which is stripped to form the cache key, so
    // "informes/plantillas/ent/x_es.xml" becomes "ent/x_es.xml".
    logger.debug("Cachés de objetos previos al alta.");
    logger.debug(cacheJasperReport.toString());
    logger.debug(cachePlantillaXML.toString());
    
    //La información principal está en el HashMap [0].
    HashMap hm = (HashMap)registros.get(0);
    //Solamente se procesa un registro, pero el método exige un ArrayList.
    ArrayList datos = new ArrayList();
    datos.add(hm);
    // The tables are updated without preloading, and the caches are filled below from the exact
    // paths in the notification rather than through rellenaCache's language variants.
    actualizaTablasRegistrosPlantillas(datos, false);
    
    // Chooses the cache that receives the new paths: parsed XML for listings ("02"), compiled
    // JasperReport for everything else.
    boolean esTipoListado = ((String)hm.get("INF_TIP_INF")).equals("02");
    
    ArrayList listaAñadir = (ArrayList)registros.get(1);
    if (listaAñadir != null && listaAñadir.size() > 0)
    {
      logger.debug("listaAñadir: " + listaAñadir);
      Iterator it = listaAñadir.iterator();
      while (it.hasNext())
      {
        String ruta = (String)it.next();
        String rutaCaches = 
          ruta.substring("informes/plantillas/".length());
        if (esTipoListado)
          rellenaCacheAdministracion(rutaCaches,CACHE_XML);
        else
          rellenaCacheAdministracion(rutaCaches,CACHE_JASPER_REPORT);
      }
    }
    logger.debug("Cachés de objetos después del alta.");
    logger.debug(cacheJasperReport.toString());
    logger.debug(cachePlantillaXML.toString());
  }

  //Modifica las plantillas de una notificación desde el Manejador UtilInformes
  //sobre las cachés del AppServer
  private void modificaPlantillaCaches(ArrayList registros)
  {
    // registros carries the new record at index 0 and the path lists to add, modify and delete at
    // 1, 2 and 3. Every index up to 3 must exist, although any of the lists may be null or empty.
    logger.debug("Cachés de objetos previos a la modificación.");
    logger.debug(cacheJasperReport.toString());
    logger.debug(cachePlantillaXML.toString());
    
    //Las informaciones principales está en el HashMap [0].
    HashMap hm = (HashMap)registros.get(0);
    
    String id = (String)hm.get("INF_ID");
    boolean eraTipoListado = false;
    
    //Se eliminan las entradas del registro actual por si hubiera un cambio de la
    //ruta o identificador.
    synchronized (tablaIDsDatos)
    {
      // The old entries are removed under the lock before the record is added again, so a changed
      // route or personalization leaves no stale mapping. The record must already be present, or
      // this throws NullPointerException, and remove reports whether the old record was a listing.
      String rutaAnterior = (String)(((HashMap)tablaIDsDatos.get(id)).get("INF_RUT"));
      tablaIDsDatos.remove(id);
      tablaRutasConPersonalizacionPadre.remove(rutaAnterior);
      tablaRutasNoPersonalizables.remove(rutaAnterior);
      eraTipoListado = listaIDsTipoListado.remove(id);
      tablaRutasIDs.remove(rutaAnterior,id);
    }
    ArrayList datos = new ArrayList();
    datos.add(hm);
    actualizaTablasRegistrosPlantillas(datos, false);
    
    boolean esTipoListado = ((String)hm.get("INF_TIP_INF")).equals("02");
    
    //Rellena la caché correspondiente con las plantillas nuevas.
    ArrayList listaAñadir = (ArrayList)registros.get(1);
    if (listaAñadir != null && listaAñadir.size() > 0)
    {
      logger.debug("listaAñadir: " + listaAñadir);
      Iterator it = listaAñadir.iterator();
      while (it.hasNext())
      {
        String ruta = (String)it.next();
        String rutaCaches = 
          ruta.substring("informes/plantillas/".length());
        
        if (esTipoListado)
          rellenaCacheAdministracion(rutaCaches,CACHE_XML);
        else
          rellenaCacheAdministracion(rutaCaches,CACHE_JASPER_REPORT);
      }
    }
    
    //Elimina de la caché anterior las plantillas modificadas y las vuelve a cargar.
    ArrayList listaModificar = (ArrayList)registros.get(2);
    // Modified paths are dropped from the cache that matches the old type and reloaded into the
    // cache that matches the new type, so a switch between listing and report moves them across
    // caches.
    if (listaModificar != null && listaModificar.size() > 0)
    {
      logger.debug("listaModificar: " + listaModificar);
      Iterator it = listaModificar.iterator();
      while (it.hasNext())
      {
        String ruta = (String)it.next();
        String rutaCaches = 
          ruta.substring("informes/plantillas/".length());
        if (eraTipoListado)
          cachePlantillaXML.eliminaObjeto(rutaCaches);
        else
          cacheJasperReport.eliminaObjeto(rutaCaches);
        
        if (esTipoListado)
          rellenaCacheAdministracion(rutaCaches,CACHE_XML);
        else
          rellenaCacheAdministracion(rutaCaches,CACHE_JASPER_REPORT);
      }
    }
    
    //Elimina de la caché anterior las plantillas borradas.
    ArrayList listaBorrar= (ArrayList)registros.get(3);
    // Deleted paths are removed only from the cache that matches the old type.
    if (listaBorrar != null && listaBorrar.size() > 0)
    {
      logger.debug("listaBorrar: " + listaBorrar);
      Iterator it = listaBorrar.iterator();
      while (it.hasNext())
      {
        String ruta = (String)it.next();
        String rutaCaches = 
          ruta.substring("informes/plantillas/".length());
        if (eraTipoListado)
          cachePlantillaXML.eliminaObjeto(rutaCaches);
        else
          cacheJasperReport.eliminaObjeto(rutaCaches);
      }
    }
    
    logger.debug("Cachés de objetos después de la modificación.");
    logger.debug(cacheJasperReport.toString());
    logger.debug(cachePlantillaXML.toString());
  }
  
  
  //Borra las plantillas de una notificación desde el Manejador UtilInformes
  //de las cachés del AppServer
  private void borraPlantillaCaches(ArrayList registros, boolean borradoTotal)
  {
    logger.debug("Cachés de objetos antes del borrado.");
    logger.debug(cacheJasperReport.toString());
    logger.debug(cachePlantillaXML.toString());
    
    // When borradoTotal is true, index 0 is a list of IDs whose records are removed from every
    // table. Each ID must be present, or reading its route throws NullPointerException.
    if (borradoTotal)
    {
      ArrayList listaIDs = (ArrayList)registros.get(0);
      for (int i = 0; i < listaIDs.size(); )
      {
        String id = (String)listaIDs.get(i);
        synchronized (tablaIDsDatos)
        {
          String ruta = (String)(((HashMap)tablaIDsDatos.get(id)).get("INF_RUT"));
          tablaIDsDatos.remove(id);
          
          tablaRutasIDs.remove(ruta,id);
          tablaRutasConPersonalizacionPadre.remove(ruta);
          tablaRutasNoPersonalizables.remove(ruta);
          listaIDsTipoListado.remove(id);
          //Actualización del contador.
          i++;
        }
      }
    }
    
    //Actualizando cachés
    for (int i = 1; i < registros.size(); i++)
    {
      // Index 0 is skipped in both modes; from index 1 on, each element is a prefixed path removed
      // from both caches, since the template type is not known here.
      String ruta = (String)registros.get(i);
      String rutaCaches = 
        ruta.substring("informes/plantillas/".length());
      cachePlantillaXML.eliminaObjeto(rutaCaches);
      cacheJasperReport.eliminaObjeto(rutaCaches);
    }
    logger.debug("Cachés de objetos después del borrado.");
    logger.debug(cacheJasperReport.toString());
    logger.debug(cachePlantillaXML.toString());
  }

  /**
   * Adjusts and validates the template before filling: the requested path must stay inside the
   * templates directory, the user's prefix preference is applied, and the default language is used
   * when the localized file is unreadable, after which the path is checked again. Listings get
   * their rows generated and filtered into the $F fields before rellenaInforme runs, and a fill
   * error becomes ERINF0007.
   */
  private AlmacenInforme rellenaPreparacion(Plantilla plantilla, InterfaceSesionUsuario isu)
  throws InformesException
  { 
  
    //Versión con sufijo y con identificador en base de datos.
    String sufIdio = plantilla.getSufijoIdioma();
    String rutaParcial = plantilla.getClave();
    
    // Rejects a key that resolves outside the base directory, for example one climbing out with
    // "../", before any file is probed.
    if (!rutaDentroDeBase(cacheJasperReport.getRutaBase(), rutaParcial + ".xml"))
    {
      logger.error("La ruta de la plantilla queda fuera del directorio de plantillas: " + rutaParcial);
      throw new InformesException("ERINF0011");
    }
    
        
    //Para ver si existe la plantilla con sufijo para el idioma del usuario preparamos 
    //la ruta de la forma correcta.
    String sufijoOmision = System.getProperty("informes.idioma.sufijoOmision");
  
  
    //Recogemos datos de prefijo pro entidad y usuario
    String prefInformes = isu.getPreferencia("PREF_PLAN_INF"); 
      
    // The PREF_PLAN_INF preference names a prefix. If the file entity/prefix_nombre.xml is
    // readable the name becomes, say, "pre_informe_es"; otherwise the unprefixed name is kept.
    if(prefInformes!= null)
    {  
       logger.info("Entidad/Usuario con prefijo de informes : " +prefInformes);
       String ruta_plantilla = cacheJasperReport.getRutaBase() + plantilla.getEntidad() +"/" 
                               +prefInformes +"_" + plantilla.getNombre() + ".xml";
                               
       boolean existe = existePlantilla(ruta_plantilla);
                   
       if(existe)
       {
           logger.info("Existe plantilla con prefijo, se actualiza la información");
           plantilla.setNombre(prefInformes +"_" + plantilla.getNombre());
       }
       else
           logger.info("No existe plantilla con prefijo : " + ruta_plantilla );
    }      
    
    if(logger.isInfoEnabled())
            logger.info("Preparando plantilla: " + plantilla);
    
    //Si no se está ya solicitando la versión por defecto en el idioma por
    //omisión.
    if (!sufIdio.equals("_" + sufijoOmision))
    {
      // Probed only when the requested suffix differs from the informes.idioma.sufijoOmision
      // suffix; if the localized file is unreadable, the template switches to the default language
      // code and suffix.
      String ruta_plantilla = cacheJasperReport.getRutaBase() + rutaParcial + ".xml";
      boolean existe = existePlantilla(ruta_plantilla);
      
      if(existe)
      {
        logger.info("La plantilla existe");
        
      }
      else
      {
        logger.info("La plantilla no existe: utilizando plantilla con código de idioma por omisión.");
        //Para que el informe use getCodigoSufijoIdioma de la plantilla con el idioma por omisión
        plantilla.setCodigoSufijoIdioma(System.getProperty("informes.idioma.codigoOmision"));
        plantilla.setSufijoIdioma("_" + sufijoOmision);
        
        String nombreOld = plantilla.getNombre();
        // Replaces the last two characters, so it assumes a two-letter code: "informe_ca" with
        // default "es" becomes "informe_es".
        String nombreNuevo = nombreOld.substring(0,nombreOld.length() - 2) + sufijoOmision;
        plantilla.setNombre(nombreNuevo);
        logger.info("Preparando plantilla por omisión: " + plantilla);
      }
    }
    
    // Checked again because the prefix and the language fallback may have changed the name, and
    // against both bases because either cache may load the file.
    String claveFinal = plantilla.getClave() + ".xml";
    if (!rutaDentroDeBase(cacheJasperReport.getRutaBase(), claveFinal)
        || !rutaDentroDeBase(cachePlantillaXML.getRutaBase(), claveFinal))
    {
      logger.error("La ruta de la plantilla queda fuera del directorio de plantillas: " + plantilla.getClave());
      throw new InformesException("ERINF0011");
    }
    
    boolean esListado;
    synchronized (tablaIDsDatos)
    {
      // Listing status comes from the ID set on the template; an ID not in the list makes it an
      // ordinary report.
      esListado = listaIDsTipoListado.contains(plantilla.getID());
    }
    if (esListado)
    {
      String rutaSufijada = plantilla.getClave() + ".xml";
      String rutaCompleta = cachePlantillaXML.getRutaBase() + rutaSufijada;
      logger.debug("El informe " + rutaCompleta + " es de tipo listado.");
      
      //Versión con sufijo.
      Object o = cachePlantillaXML.getObjeto(rutaSufijada);
      // On a miss the file is parsed and stored, then read back from the cache so that hits and
      // misses continue along the same path.
      if (o == null)
      {
        logger.debug("Parseando...");
        ParseadorPlantillaXML parseador = new ParseadorPlantillaXML(rutaCompleta);
        try
        {
          cachePlantillaXML.setObjeto(rutaSufijada, new ObjetoEnCachePlantillaXML(parseador.parsea()));
        }
        catch (Exception e)
        {
          logger.error("Error al intentar realizar el parseo de la plantilla " + rutaCompleta, e);
          throw new InformesException("ERINF0007");
        }
        o = cachePlantillaXML.getObjeto(rutaSufijada);
      }
                            
      // The listing runs with the $P parameters and the session; its result map, once restricted
      // fields are nulled, becomes the template's $F field data.
      Listados listado = new Listados(((ObjetoEnCachePlantillaXML)o).getDocumento(),
                                      plantilla.getParametrosDolarP(),isu);
      Map mapaInforme = listado.generaListado();
      
      //Filtrado de los datos susceptibles de acceso restringido.
      filtraInformes(mapaInforme, isu);
      plantilla.setCamposDolarF((HashMap)mapaInforme);
    }
    
    try
    {
      return rellenaInforme(plantilla, isu);
    }
    catch (JRException e)
    {
      logger.error("Error rellenando el informe.", e);
      throw new InformesException("ERINF0007");
    }
    
  } 
  
  //Compila la plantilla si no está en caché, rellena el informe y le asigna
  //las propiedades de emisión.
  private AlmacenInforme rellenaInforme(Plantilla plantilla, InterfaceSesionUsuario isu)
  throws JRException
  {
  	        
	ListMapDataSource lmds = null;
    // Listings pass their generated map to the data source, while other reports build it from the
    // language code and the session alone.
    if (plantilla.getCamposDolarF() == null)
    {
      lmds = new ListMapDataSource(plantilla.getCodigoSufijoIdioma(),isu);
    }
	else
    {
      lmds = new ListMapDataSource(plantilla.getCodigoSufijoIdioma(),plantilla.getCamposDolarF(),false,isu);
    }
	
	//Versión con sufijo.
    String rutaSufijada = plantilla.getClave() + ".xml";
     
    Object o = cacheJasperReport.getObjeto(rutaSufijada);

    // A template is compiled on first use from the file under the cache base and kept for later
    // fills. A compile error is logged and rethrown, and rellenaPreparacion turns it into
    // ERINF0007.
    if (o == null)
    {
      logger.debug("Compilando plantilla: " + cacheJasperReport.getRutaBase() + rutaSufijada);
      
      try
      {
    	cacheJasperReport.setObjeto(rutaSufijada, new ObjetoEnCacheJasperReport(JasperCompileManager.compileReport(cacheJasperReport.getRutaBase()+rutaSufijada)));   	
      }
      catch(JRException jre)
      {
        logger.error("Error al compilar --> Ruta Base: " + cacheJasperReport.getRutaBase() + ".  Ruta Completa: " + rutaSufijada);
        throw jre;
      }
    }
    
    // Reads the report back from the cache after a possible store, so both cases fill from the
    // cached compiled report.
    JasperPrint jasperPrint = JasperFillManager.fillReport(((ObjetoEnCacheJasperReport)cacheJasperReport.getObjeto(rutaSufijada)).getJasperReport(),
                                                     plantilla.getParametrosDolarP(),lmds); 
    
    AlmacenInforme almacen = new AlmacenInforme();
    almacen.setInforme(jasperPrint);
    
    //Recuperando los datos relativos a las propiedades del informe.
    HashMap datos = null;
    // Emission settings come from the template's record, looked up by ID; an ID not in the table
    // makes the next lines throw NullPointerException.
    synchronized (tablaIDsDatos)
    {
      datos = (HashMap)tablaIDsDatos.get(plantilla.getID());
    }
    
    String tipoEmision = (String)datos.get("INF_TIP_EMI");
    String impresora = (String)datos.get("INF_IMP_SAL");
    
    // A missing type becomes an empty string. Type "2" without a printer keeps "2" and only logs a
    // warning, and any other value passes unchanged.
    if (tipoEmision == null) //Permitido cargar 
      almacen.setTipoEmision("");
    else if (tipoEmision.equals("2") && impresora == null)
    //Queremos salida por impresora pero no tenemos indentificador
    //de la impresora a la que dirigir el informe.
    {
      almacen.setTipoEmision("2");
      logger.warn("La plantilla indica un tipo de emisión por impresora pero no tiene indicada ninguna impresora.");
    }
    else 
      almacen.setTipoEmision(tipoEmision);
    
    if (impresora != null)
      almacen.setImpresoras(impresora);
    
    // Copies default to 1. A missing or non-numeric INF_NUM_COP makes parseInt throw
    // NumberFormatException, which is ignored, and zero or negative values are reset, so "0" gives
    // 1 while "3" gives 3.
    int copias = 1;
    try
    {
     copias = Integer.parseInt((String)datos.get("INF_NUM_COP"));
     if (copias <= 0)
     {
       logger.warn("El valor especificado para las copias es < 1 (valor = " + copias + "). Se le reasigna el valor 1.");
       copias = 1;
     }
    }
    catch (NumberFormatException nfe) {}
    almacen.setCopias(copias);
    
    return almacen;
  }
  
  
//Filtra el HashMap de datos para eliminar los campos de acceso restringido.
  private void filtraInformes(Map datos, InterfaceSesionUsuario isu)
  {
  	// Each value of getCamposNoAcceso must be an ArrayList of field names, and all of them are
  	// merged into one list; a null map leaves nothing to filter.
  	Collection camposNoAcceso = null;    
    try
    {
      camposNoAcceso = isu.getCamposNoAcceso().values();
    }
    catch (NullPointerException npe)
    {
      camposNoAcceso = new ArrayList();
    }
  	
  	
  	//Ponemos la lista en un ArrayList sin ningún tipo de indexación.
  	ArrayList camposNoAccesoNoIndexados = new ArrayList();
  	Iterator it2 = camposNoAcceso.iterator();
  	while (it2.hasNext())
  	{
  	  camposNoAccesoNoIndexados.addAll((ArrayList)it2.next());
  	}
    
  	// Matching keys keep their entry with a null value. Replacing the value of an existing key is
  	// not a structural change, so calling put while iterating the key set does not fail; datos
  	// must be a HashMap.
  	HashMap mapaTemporal = (HashMap)datos;
    Set claves = mapaTemporal.keySet();
  	Iterator it = claves.iterator();
  	  	
  	while (it.hasNext())
  	{
  	  String clave = (String)it.next();
  	  if (camposNoAccesoNoIndexados.contains(clave))
  	    mapaTemporal.put(clave,null);
  	}
  }
  
  /**
   * Synchronized on the instance, this creates the tables only once; a repeated initialization
   * keeps their contents, which actualizaTablasRegistrosPlantillas then overwrites per ID.
   */
  private synchronized void inicializaTablasRegistrosPlantillas()
  {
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
  
  /**
   * Indexes each record by ID, by route and entidad gestora, and by route for personalization "0"
   * (parent) and "2" (non-personalizable); type "02" marks a listing. With cachear set, every
   * language variant of the route is compiled or parsed while the lock is held, which delays
   * concurrent lookups until loading ends.
   */
  private void actualizaTablasRegistrosPlantillas(ArrayList registros, boolean cachear)
  {
    for (int i = 0; i < registros.size(); i++)
    {
      HashMap hm = (HashMap)registros.get(i);
      String id = (String)hm.get("INF_ID");
      String ruta = (String)hm.get("INF_RUT");
      String etg = (String)hm.get("ETG_ID");
      String personalizacion =(String)hm.get("INF_TIP_PER");
      String tipoInforme = (String)hm.get("INF_TIP_INF");
      
      synchronized (tablaIDsDatos)
      {
        tablaIDsDatos.put(id, hm);
        Hashtable ht = new Hashtable();
        ht.put("INF_ID",id);
        ht.put("ETG_ID",etg);
        // TablaRutas is keyed by route and entidad gestora, and rellena reads this INF_ID/ETG_ID
        // pair back through get(ruta, etg).
        tablaRutasIDs.put(ruta, (Hashtable)ht.clone());
        
        //Indicamos, en la segunda tabla, el número de ID para la entidad gestora de mayor nivel
        //(sin padre como entidad gestora). Esto nos servirá para saber el ID del informe para el
        //caso de solicitar un informe con una entidad que no tenga ninguno en particular.
        if (personalizacion.equals("0"))
          tablaRutasConPersonalizacionPadre.put(ruta, id);
        else if (personalizacion.equals("2"))
          tablaRutasNoPersonalizables.put(ruta, id);
        
        if (tipoInforme.equals("02")) //Listado.
        {
          listaIDsTipoListado.add(id);
          if (cachear)
          {
            rellenaCache(ruta, CACHE_XML);
          }
        }
        else //Otro tipo de informe.
        {
          if (cachear)
          {
            rellenaCache(ruta, CACHE_JASPER_REPORT);
          }
        }
      }
      logger.debug("Actualizada información desde la BD para la plantilla " + ruta);
    }
  }
  
  private void rellenaCache(String ruta, byte cache)
  {
	// Only these three language variants are preloaded: for route "ent/x" the files ent/x_es.xml,
	// ent/x_ca.xml and ent/x_ga.xml are tried, and any variant that is missing or unreadable is
	// skipped.
	String[] sufijosIdiomas = {"_es","_ca","_ga"};
    
    for (int i = 0; i < sufijosIdiomas.length; i++)
	{
      String rutaCompleta = rutaPlantillas + File.separator + "informes/plantillas/" + ruta + sufijosIdiomas[i] + ".xml";
      
      if (existePlantilla(rutaCompleta))
      {	
		String rutaSufijada = ruta + sufijosIdiomas[i] + ".xml";
        switch(cache)
        { 
          // Entries already cached are not compiled again, and a compile error is logged so the
          // loop moves on to the next variant.
          case CACHE_JASPER_REPORT: try
                                    {
        	                          if (!cacheJasperReport.objetoYaEnCache(rutaSufijada))
        	                          {
        	                            logger.debug("Compilando...");
        	                            cacheJasperReport.setObjeto(rutaSufijada, new ObjetoEnCacheJasperReport(JasperCompileManager.compileReport(rutaCompleta)));
        	                          }
        	                          logger.info("Añadida a la caché de JasperReport la plantilla: " + rutaSufijada);
        	                        }
        	                        catch (JRException jre)
        	                        {
                                      logger.error("Problema con la plantilla: " + rutaCompleta, jre);
        	 	                    }
		                            break;
        
          // Parse failures of any kind are logged and skipped, so one bad template does not stop
          // the load of the others.
          case CACHE_XML: try
                          {
        	                if (!cachePlantillaXML.objetoYaEnCache(rutaSufijada))
        	                {
        	                  logger.debug("Parseando...");
        	                  ParseadorPlantillaXML parseador = new ParseadorPlantillaXML(rutaCompleta);
        	                  cachePlantillaXML.setObjeto(rutaSufijada, new ObjetoEnCachePlantillaXML(parseador.parsea()));
        	                }
        	                logger.info("Añadida a la caché de plantillas XML la plantilla: " + rutaSufijada);
                          }
                          catch (Exception e)
        	              {
		                    logger.error("Problema con la plantilla: " + rutaSufijada, e);
        	              }
                          break;
         }
	    } 
	}
  }
  
  
  /**
   * Unlike rellenaCache, ruta is already a relative file name with language suffix and extension,
   * and it is used as the cache key as given. Failures are logged rather than thrown, so the
   * notification still goes on to serialization.
   */
  private void rellenaCacheAdministracion(String ruta, byte cache)
  {
    String rutaCompleta = rutaPlantillas + File.separator + "informes/plantillas/" + ruta;
	switch(cache)
    { 
      case CACHE_JASPER_REPORT: try
                                { 
                                  if (!cacheJasperReport.objetoYaEnCache(ruta))
                                  {
                                    logger.debug("Compilando...");
                                    cacheJasperReport.setObjeto(ruta, new ObjetoEnCacheJasperReport(JasperCompileManager.compileReport(rutaCompleta)));
                                  }
                                  logger.info("Añadida a la caché de JasperReport la plantilla: " + ruta);
                                }
                                catch (JRException jre)
        	                    {
                                  logger.error("Problema con la plantilla: " + ruta, jre);
        	 	                }
                                break;
        
      case CACHE_XML: try
                      {
                        if (!cachePlantillaXML.objetoYaEnCache(ruta))
                        {
                          logger.debug("Parseando...");
                          ParseadorPlantillaXML parseador = new ParseadorPlantillaXML(rutaCompleta);
                          cachePlantillaXML.setObjeto(ruta, new ObjetoEnCachePlantillaXML(parseador.parsea()));
                        }
                        logger.info("Añadida a la caché de plantillas XML la plantilla: " + ruta);
                      }
                      catch (Exception e)
        	          {
                        logger.error("Problema con la plantilla: " + ruta, e);
        	          }
                      break;
    }
  }
  
   
  /**
   * canRead is false both for a missing file and for one the process cannot read, so both cases
   * count as absent.
   */
  private boolean existePlantilla(String ruta)
  {
    File f = new File(ruta);
    return f.canRead();
  }
  
  //Comprueba que la ruta relativa, una vez resuelta, queda dentro del directorio base.
  private boolean rutaDentroDeBase(String base, String rutaRelativa)
  {
    try
    {
      // Canonical forms resolve "." and ".." before comparing, and only a proper ancestor counts.
      // With base "/p/", the key "a/../x.xml" passes while "../x.xml" fails, and an I/O error
      // while resolving rejects the path.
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
  
  /**
   * Loads the three cache files in a fixed order. A missing file returns false, so
   * inicializaInformes rebuilds from UtilInformes.getPlantillas(), while other I/O or class errors
   * propagate to its catch.
   */
  private boolean recuperaPlantillasSerializadas()
  throws IOException, ClassNotFoundException
  {
    try
    {
        
      cacheJasperReport.deserializaCache(rutaCache + File.separator + "CachePlantillasCompiladas.ser");
      cachePlantillaXML.deserializaCache(rutaCache + File.separator + "CachePlantillasParseadas.ser");
      cacheImagen.deserializaCache(rutaCache + File.separator + "CachePlantillasImagenes.ser");
      return true;
    }
    catch (FileNotFoundException fnfe) //Alguna de las cachés no está serializada.
    {
      return false;
    }
  }

  /**
   * Writes all three caches to the same files that recuperaPlantillasSerializadas reads; a failure
   * on one file stops the remaining writes and propagates.
   */
  private void serializaCaches()
  throws FileNotFoundException, IOException
  {
    cacheJasperReport.serializaCache(rutaCache + File.separator + "CachePlantillasCompiladas.ser");
    cachePlantillaXML.serializaCache(rutaCache + File.separator + "CachePlantillasParseadas.ser");
    cacheImagen.serializaCache(rutaCache + File.separator + "CachePlantillasImagenes.ser");
    logger.info("Caché de " + cacheJasperReport.getNumeroObjetosEnCache() +
    		" objetos JasperReport serializada en " +
            rutaCache + File.separator + "CachePlantillasCompiladas.ser");
    logger.info("Caché de " + cachePlantillaXML.getNumeroObjetosEnCache() +
    		" objetos plantilla XML serializada en " +
            rutaCache + File.separator + "CachePlantillasParseadas.ser");
    logger.info("Caché de " + cacheImagen.getNumeroObjetosEnCache() +
        " objetos imagen serializada en " +
        rutaCache + File.separator + "CachePlantillasImagenes.ser");
  }

  /**
   * A session and a sender are created for each message, while the connection is kept open across
   * calls. The message carries ETG_ID and USR_ID as string properties and, as its body, an
   * ArrayList of the template and the session, so both must be serializable for the ObjectMessage.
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
      	  // If the JMS provider reports an illegal state here, the factory is looked up again and
      	  // a new connection replaces conexionCola, while the queue from startup is reused. If
      	  // that second attempt also fails, sesionCola stays null.
      	  sesionCola = conexionCola.createQueueSession(false,QueueSession.AUTO_ACKNOWLEDGE); 
      	}
      	catch (weblogic.jms.common.IllegalStateException ise)
      	{
      	  //Puede ser que la cola de JMS haya quedado cerrada...
      	  logger.fatal("La cola de JMs se encuentra cerrada... probamos a reabrirla.", ise);
      	  //Así que la inicializamos.
      	  Context ctx = FactoriaConexiones.getInitialContext();
      	  QueueConnectionFactory factoriaConexionesCola = (QueueConnectionFactory)ctx.lookup("SICAS/JMS/FACTORIA_INFORMES");  
      	  
      	  conexionCola = factoriaConexionesCola.createQueueConnection();
          try
          {
            sesionCola = conexionCola.createQueueSession(false,QueueSession.AUTO_ACKNOWLEDGE);
          }
          catch (Exception e)
      	  {
      		logger.fatal("Salida por error fatal: imposible conectar con sistema JMS.", e);
      	  }
      	}
      	if (sesionCola == null)
      	  throw new InformesException("");
      	
		mensaje = sesionCola.createObjectMessage();
		//Añadimos la entidad gestora desde la que se ha hecho la petición al mensaje.
		mensaje.setStringProperty("ETG_ID",isu.getIdEntidadGestora());
		//Añadimos el ID de usuario como propiedad.
        mensaje.setStringProperty("USR_ID",isu.getIdUsuario());
        // Fixed positions: the template goes at index 0 and the user session at index 1.
        ArrayList lDatos = new ArrayList(2);
        lDatos.add(0,plantilla);
        lDatos.add(1,isu);
		mensaje.setObject(lDatos);
	    emisorCola = sesionCola.createSender(cola);
	    emisorCola.send(mensaje);
	}
    catch (Exception e)
    {
      // Every failure, including a missing session, ends here and fails the request, so the
      // report is not counted as sent to the queue.
      logger.error("Error al encolar mensaje.", e);
      throw new InformesException("ERINF0011");
    }
    finally
    {
      // Sender and session are closed whether or not sending succeeded, close errors are ignored,
      // and the connection stays open for later calls.
      if (emisorCola != null)
        try
        {
          emisorCola.close();
        }
        catch(JMSException jmse) {}
      if (sesionCola != null)
        try
        {
          sesionCola.close();
        }
        catch(JMSException jmse) {}
    }
  }
}
