/*
 * Keeps a process-wide pool of named report-handler entries and hands callers the remote handler
 * bound under an entry's name in the RMI registry. The pool is built on the first obtenInstancia
 * call, sized from informes.tamano.pool, and keeps its entries in two static lists, free and busy.
 * A caller gets an id from obtenIDdelManejadorExterno, passes it to obtenManejadorInformes and
 * later to liberaManejadorInformes; an entry goes back to the free list only once no ids remain on
 * it. The instance methods are synchronized on the single instance, which guards both lists.
 */
package local.informes.util;

import java.rmi.Naming;
import java.util.ArrayList;
import java.util.Random;

import local.informes.obj.InformesException;

import org.apache.log4j.Logger;

public class PoolManejadoresInformes{

	static Logger logger = Logger.getLogger(PoolManejadoresInformes.class.getName());
	
	private static PoolManejadoresInformes objeto = null;
	private static Random random = null;

	private static ArrayList itemsLibres = null,
		    	  	  	 itemsOcupados = null;
	
	
	private PoolManejadoresInformes(){

		ItemPoolManejadoresInformes item = null;
		int tam;

		
		try{
			// An unset property also makes parseInt fail, so both absent and non-positive values
			// fall back to a pool of one.
			tam = Integer.parseInt( System.getProperty( "informes.tamano.pool" ) );
			if( tam <= 0 ){ throw new NumberFormatException(); }
		}catch( NumberFormatException nfe ){
			logger.warn( "Propiedad informes.tamano.pool no definida o valor incorrecto." );
			tam = 1;
		}
		
		itemsLibres = new ArrayList( tam );
		itemsOcupados = new ArrayList( tam );
		
		for( int i = 0; i < tam; i++ ){
			// Entries are the registry URL plus an index, such as //host:1099/inf_0 and
			// //host:1099/inf_1 for a pool of two; an unset property shows up as the text null.
			item = new ItemPoolManejadoresInformes( obtenRMI() + "_" + i );
			itemsLibres.add( item );
		}
		
		random = new Random();

		logger.debug( "Pool creado con un tamaño " + tam );
	}
	
	
	/**
	 * Any int, negative included.
	 */
	public synchronized int obtenIDdelManejadorExterno(){ return random.nextInt(); }

	
	public synchronized ManejadorInformesExterno obtenManejadorInformes( int id ) throws InformesException{

		ManejadorInformesExterno retorno = null;
		ItemPoolManejadoresInformes item = null;
		
		if( itemsLibres.size() > 0 ){
			// Taking from the end of the free list means the removal shifts no elements.
			item = (ItemPoolManejadoresInformes)itemsLibres.get( itemsLibres.size() - 1 );
			itemsLibres.remove( itemsLibres.size() - 1 );
			itemsOcupados.add( item );		
		}else{
			// Sin manejadores libres: se comparte el ocupado menos tiempo o, a igualdad, el que tiene menos usuarios
			item = (ItemPoolManejadoresInformes)itemsOcupados.get( 0 );
			// Starts from the first busy entry, so on a full tie the one earliest in the list is
			// kept.
			for( int i = 1; i < itemsOcupados.size(); i++ ){
				if( ((ItemPoolManejadoresInformes)itemsOcupados.get( i )).obtenTiempoOcupado() <
				item.obtenTiempoOcupado() ){
					item = (ItemPoolManejadoresInformes)itemsOcupados.get( i );
				}else if(	((ItemPoolManejadoresInformes)itemsOcupados.get( i )).obtenTiempoOcupado() ==
							item.obtenTiempoOcupado() &&
							((ItemPoolManejadoresInformes)itemsOcupados.get( i )).obtenCuantosLoOcupan() <
							item.obtenCuantosLoOcupan() ){
					item = (ItemPoolManejadoresInformes)itemsOcupados.get( i );
				}
			}
		}
		
		// Only the first taker marks the entry busy and stamps its time; later sharers leave that
		// time as it was.
		if( !item.obtenOcupado() ){
			item.ponOcupado();
			item.ponTiempoOcupacion();
		}
		item.ponID( id );

		// The entry is already booked for this id, so a caller whose lookup fails still has to
		// release it.
		retorno = localizaManejador( item.obtenNombre() );
		
		return retorno;
	}
		
	
	
	public synchronized void liberaManejadorInformes( int id ){
		
		ItemPoolManejadoresInformes item;
		
		// Frees the id from the first entry holding it; removing at i is fine because the loop
		// breaks right after.
		for( int i = 0; i < itemsOcupados.size(); i ++ ){
			item = (ItemPoolManejadoresInformes)itemsOcupados.get( i );
			if( !item.loOcupaElID( id ) ){ continue; }
			item.quitaID( id );
			if( !(item.tieneAlgunID()) ){
				itemsOcupados.remove( i );
				itemsLibres.add( item );
				item.ponLibre();
			}
			logger.debug( "Manejador de informes liberado para el ID " + id );
			break;
		}
	}

	
	private static String obtenRMI(){
		return "//" + System.getProperty( "informes.rmiregistry" ) + "/" + System.getProperty( "informes.rmi.nombre" );
	}
	

	private static ManejadorInformesExterno localizaManejador( final String manejador ) throws InformesException{

		ManejadorInformesExterno retorno = null;
		
		try{
			logger.debug( "local.informes.util.PoolManejadoresInformes : lookup para " + manejador );
            retorno = (ManejadorInformesExterno)Naming.lookup( manejador );
		}catch( Throwable t ){
			logger.error( "Error localizando manejador.", t );
			throw new InformesException( "ERINF0003" );
		}
		
		return	retorno;
	}
	
	
	public static synchronized PoolManejadoresInformes obtenInstancia(){
	
		// Created lazily on first call, once: the method is synchronized on the class.
		if( objeto == null ){
			objeto = new PoolManejadoresInformes();
		}
		
		return objeto;
	}


	public synchronized String status(){
		
		StringBuffer sb = new StringBuffer( "Status del pool de manejadores de informes." );
		
		sb.append( "\n" + "Manejadores libres: " + itemsLibres.size() );
		sb.append( "\n" + "Manejadores ocupados: " + itemsOcupados.size() );
		
		for( int i = 0; i < itemsOcupados.size(); i++ ){
			sb.append( "\n" + "Nombre: " + ((ItemPoolManejadoresInformes)itemsOcupados.get( i )).obtenNombre() );
			sb.append( "\n" + "Cuántos lo ocupan: " + ((ItemPoolManejadoresInformes)itemsOcupados.get( i )).obtenCuantosLoOcupan() );
			sb.append( "\n" + "Quiénes lo ocupan: " + ((ItemPoolManejadoresInformes)itemsOcupados.get( i )).quienLoOcupa() );
			sb.append( "\n" + "Tiempo que lleva ocupado (ms): " + ((ItemPoolManejadoresInformes)itemsOcupados.get( i )).obtenTiempoOcupado() );
		}
		sb.append( "\n" + "Fin del status del pool de manejadores de informes." );

		
		return	sb.toString();
	}

	
	public static String getRevision(){ return "$Id: PoolManejadoresInformes.java,v 2.3 2005/02/15 14:38:23 usuario_dos Exp $"; }

}
