/*
 * Saves the reports carried by an InfoProceso into gzip-compressed, Java-serialized batch files in
 * the "usuarios" T3 area, ten reports per file, and reads one batch back as a single merged
 * report. Files sit under codigo/informes/idPlantilla and are named from the code, a yyyyMMdd
 * suffix and a zero-based index, all built by the private path helpers so writer and reader agree.
 * Storing appends to the day's newest file, rewriting it and opening further indexes as each
 * fills. Recovery returns the merged report in the same nested list shape the store call reads.
 */
package local.informes.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.naming.NamingException;

import local.informes.obj.AlmacenInforme;
import local.informes.obj.ArchivoSerializableCartasCertificadas;
import local.informes.obj.FusionaInformes;
import local.informes.obj.InformesException;
import local.seguridad.InterfaceSesionUsuario;
import local.util.T3Util;

import net.intermediacion.clases.fecha.Fecha;
import net.obj.InfoProceso;

import org.apache.log4j.Logger;

public class PersistenciaInformes {
    
    static Logger logger = Logger.getLogger(PersistenciaInformes.class.getName());
    
    private InterfaceSesionUsuario isu = null;
    private String idPlantilla = null;
    /**
     * Set from the incoming InfoProceso on each almacenaCartasCertificadas call;
     * recuperaCartasCertificadas does not use it.
     */
    private List listaAlmacenesInformes = null;
    
    
    public PersistenciaInformes( InterfaceSesionUsuario isu, String id) {
        this.isu = isu;
        idPlantilla = id;
    }
    
    
    /**
     * Any exception is only logged, so the store call carries on and opens its files anyway.
     */
    private void creaRutasEnT3( String etg ){
        try{
            // usuarios/etg/informes/plantillaID
            T3Util.creaDirectorios( etg + File.separator + "informes" + File.separator + idPlantilla );
        }catch( Exception e ){
            logger.error( "Error creando rutas.", e );
        }
    }
    
    
    /**
     * Synchronized on this instance, so two stores through the same object cannot both reload and
     * rewrite the same last file at once. If the newest file holds 7 reports and 5 arrive, it is
     * rewritten with 10 and the next index gets the other 2.
     */
    public synchronized void almacenaCartasCertificadas( InfoProceso ip, String etg ) throws InformesException{
        int	indice = 0,
            cantidadParaCompletarLimite = 0;
        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;
        
        ArchivoSerializableCartasCertificadas conjuntoInformes = null;
        
        
        // Expects data item 0 to be a list whose first element is the list of AlmacenInforme
        // objects; this cast runs before the try, so a wrong shape escapes as a runtime exception,
        // not InformesException.
        listaAlmacenesInformes = (List)((List)ip.getDatos( 0 )).get( 0 );
        
        
        try{
            // Sufijo de fecha con formato AAAAMMDD
            Fecha f = new Fecha( new Date() );
            // Month and day are padded to two digits, so month 3 becomes "03".
            String fecha = 	String.valueOf( f.getAgno() ) 
                    + ( f.getMes() < 10  ? "0" + String.valueOf( f.getMes() ) : String.valueOf( f.getMes() ) )
                    + ( f.getDia() < 10  ? "0" + String.valueOf( f.getDia() ) : String.valueOf( f.getDia() ) );
            logger.debug(  "El sufijo de fecha a emplear es: " + fecha );
                
                
            // Creo las rutas en el T3
            creaRutasEnT3( etg );
            
            
            // Para agregar a esta plantilla siempre empezamos a almacenar
            // los informes en el ultimo fichero existente.
            // Para ello hemos de conocer primero cual es el indice del
            // fichero a utilizar.
            if( T3Util.existeFichero("usuarios",rutaCompletaFichero(etg,fecha,indice)) ) {
                ArrayList listadoArchivos = (ArrayList) listaFicheros(etg, fecha);
                logger.debug("Archivos existentes del mismo conjunto de informes: " + listadoArchivos);
                // Takes the count of matching files minus one as the newest index, so with _0, _1
                // and _2 present it reopens _2; this relies on indexes running contiguously from
                // 0.
                indice = listadoArchivos.size() - 1;
                InputStream t3is = T3Util.getInputStream("usuarios", rutaCompletaFichero(etg,fecha,indice));
                ois = new ObjectInputStream( new GZIPInputStream( t3is ) );
                conjuntoInformes = (ArchivoSerializableCartasCertificadas)ois.readObject();
                ois.close();
                cantidadParaCompletarLimite = 10 - conjuntoInformes.numElementos();
                logger.debug("cantidadParaCompletarLimite: " + cantidadParaCompletarLimite);
                // A full file is left untouched: the in-memory set is emptied and writing moves to
                // the next index with room for ten.
                if(cantidadParaCompletarLimite == 0) {
                    conjuntoInformes.vaciar();
                    ++indice;
                    cantidadParaCompletarLimite = 10;
                }
            } else {
                conjuntoInformes = new ArchivoSerializableCartasCertificadas();
                indice = 0;
                cantidadParaCompletarLimite = 10;
            }
            
            boolean salvado = false;
            // Opening the path just read replaces the newest file with the reloaded reports plus
            // the new ones.
            OutputStream t3os = T3Util.getOutputStream("usuarios", rutaCompletaFichero(etg,fecha,indice));
            oos = new ObjectOutputStream( new GZIPOutputStream( t3os ) );
            
            for(int i=0; i<listaAlmacenesInformes.size(); ++i) {
                salvado = false;
                // Unimos las cartas certificadas generadas en un unico conjunto
                conjuntoInformes.pon( ((AlmacenInforme)listaAlmacenesInformes.get(i)).getInforme() );
                --cantidadParaCompletarLimite;
                // A full batch is written and closed; a new file is opened only while reports
                // remain, so no empty trailing file is made.
                if( cantidadParaCompletarLimite == 0 ) {
                    oos.writeObject( conjuntoInformes );
                    oos.flush();
                    oos.close();
                    salvado = true;
                    
                    // Solo si hay mas elementos podemos crear un nuevo fichero
                    if( (i + 1) < listaAlmacenesInformes.size() ){
                        ++indice;
                        cantidadParaCompletarLimite = 10;
                        t3os = T3Util.getOutputStream("usuarios", rutaCompletaFichero(etg,fecha,indice));
                        oos = new ObjectOutputStream( new GZIPOutputStream( t3os ) );
                        conjuntoInformes.vaciar();
                    }
                }
            }
            
            // Pudiera ser que se hubiese quedado info por salvar
            if( !salvado ){
                oos.writeObject( conjuntoInformes );
                oos.flush();
                oos.close();
            }
        }catch( Exception e ){
            logger.error( "Error almacenado cartas certificadas.", e );
            throw new InformesException( "ERINF0018" );
        }finally{
		
            // Asegurate de que cerraste los ObjectStreams
            if( ois != null ){ try{ ois.close(); }catch( IOException ioe ){ } }
            if( oos != null ){ try{ oos.close(); }catch( IOException ioe ){ } }
		
        }
    }
    
    
    /**
     * A non-numeric index fails in parseInt and, like a missing file, ends as InformesException
     * with the same code.
     */
    public InfoProceso recuperaCartasCertificadas( String etg, String fecha, String i ) throws InformesException{
        ObjectInputStream ois = null;
        ArchivoSerializableCartasCertificadas conjuntoInformes = null;
        
        try{
            
            int indice = Integer.parseInt( i );
            
            // En el T3 guardamos:
            // /usuarios/etg/informes/plantillaID/[nombreFichero]
            String rutaFichero = rutaCompletaFichero( etg, fecha, indice );
            if( !T3Util.existeFichero("usuarios", rutaFichero )){
                if (logger.isDebugEnabled()) logger.debug( "El fichero especificado \"" + rutaFichero + "\" no existe." );
                throw new InformesException( "ERINF0018" );
            }else{
                InputStream t3is = T3Util.getInputStream("usuarios", rutaFichero);
                ois = new ObjectInputStream( new GZIPInputStream( t3is ) );
                conjuntoInformes = (ArchivoSerializableCartasCertificadas)ois.readObject();
                ois.close();
            }
            
            logger.debug( "conjuntoInformes.numElementos(): " + conjuntoInformes.numElementos() );
            
            AlmacenInforme	almacen = new AlmacenInforme();
            almacen.setInforme( FusionaInformes.fusiona( conjuntoInformes.obtenTodos() ) );
            almacen.setNombreFicheroSerializado( nombreFichero( etg, fecha, indice ) );
            // Numbers reports across the day's files, ten per index: index 2 holding 7 reports
            // gives 21 to 27.
            almacen.setIntervaloMin( ( indice * 10 ) + 1 );
            almacen.setIntervaloMax( ( indice * 10 ) + conjuntoInformes.numElementos() );
            // Only the first page carries the count of batch files for that code and date.
            if( indice == 0 ){
                almacen.setTotal( totalFicheros( etg, fecha ) );
            }
            
            ArrayList	informes = new ArrayList();
            informes.add( almacen );
            
            ArrayList datosRetorno = new ArrayList();
            // Same nesting almacenaCartasCertificadas reads through getDatos(0): a list holding
            // one list with one AlmacenInforme.
            datosRetorno.add( 0, informes );
            
            InfoProceso ip = new InfoProceso( isu );
            ip.addDatos( datosRetorno );
			
            return ip;
            
        }catch( Exception e ){
            if( !( e instanceof InformesException ) ){ logger.error( "Error recuperando cartas certificadas.", e ); }
            throw new InformesException( "ERINF0018" );
        }finally{
            // Asegurate de que cerraste el stream
            if( ois != null ){ try{ ois.close(); }catch( IOException ioe ){ } }
            
        }
    }
    
    
    private int totalFicheros( String codigo, String fecha ) throws IOException, NamingException{
        return T3Util.listadoDirectorio("usuarios", codigo + File.separator + "informes" + File.separator + idPlantilla, nombreFicheroConFiltro( codigo, fecha ), false).size();
    }

    private List listaFicheros( String codigo, String fecha ) throws IOException, NamingException{
        return T3Util.listadoDirectorio("usuarios", codigo + File.separator + "informes" + File.separator + idPlantilla, nombreFicheroConFiltro( codigo, fecha ),false);
    }
    
    
    /**
     * With code ABC and index 2 this gives /ABC/informes/<idPlantilla>/ABC<fecha>_2.gzinformes.
     */
    private String rutaCompletaFichero( String codigo, String fecha, int indice ){
        return	File.separator + codigo + File.separator + "informes" + 
            File.separator + idPlantilla + File.separator + nombreFichero( codigo, fecha, indice );
    }
    
    
    private String nombreFichero( String codigo, String fecha, int indice ){
        return	codigo + fecha + "_" + indice + ".gzinformes";
    }
	
    
    //para listar los ficheros
    private String nombreFicheroConFiltro( String codigo, String fecha ){
        // Wildcard form of nombreFichero matching every index of one code and date, used by both
        // listing helpers.
        return codigo + fecha + "_*.gzinformes";
    }
    
    
    public static String getRevision(){ return "$Id: PersistenciaInformes.java,v 2.4 2011/01/03 08:05:38 usuario_uno Exp $"; }
    
}
