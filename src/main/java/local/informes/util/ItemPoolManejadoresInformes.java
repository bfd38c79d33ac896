package local.informes.util;

import java.util.ArrayList;

/**
 * Elemento del pool de manejadores de informes: el nombre RMI de un manejador remoto, si está
 * ocupado, desde cuándo y los IDs de quienes lo ocupan.
 */
public class ItemPoolManejadoresInformes{

	private String nombre = null;
	private boolean ocupado = false;
	/** Instante (ms) en que se ocupó. */
	private long tiempoOcupacion = 0;
	/** IDs (Integer) de quienes lo ocupan. */
	private ArrayList ids = null;
	
	
	public ItemPoolManejadoresInformes( String nombre ){
		this.nombre = nombre;
		ids = new ArrayList();
	}
	
	
	public String obtenNombre(){ return nombre; }

	
	public void ponOcupado(){ ocupado = true; }
	
	public void ponLibre(){ ocupado = false; }
	
	public boolean obtenOcupado(){ return ocupado; }

	
	/** Toma el instante actual como inicio de la ocupación. */
	public void ponTiempoOcupacion(){ tiempoOcupacion = System.currentTimeMillis(); }
	
	/** Milisegundos que lleva ocupado (0 si está libre). */
	public long obtenTiempoOcupado(){
		if( !ocupado ){ return 0; }
		return System.currentTimeMillis() - tiempoOcupacion;
	}

	
	public void ponID( int id ){ ids.add( Integer.valueOf( id ) ); }
	
	public void quitaID( int id ){ ids.remove( Integer.valueOf( id ) ); }
	
	public boolean loOcupaElID( int id ){ return ids.contains( Integer.valueOf( id ) ); }
	
	public boolean tieneAlgunID(){ return ids.size() > 0; }
	
	public int obtenCuantosLoOcupan(){ return ids.size(); }
	
	/** Los IDs de quienes lo ocupan. */
	public String quienLoOcupa(){ return ids.toString(); }

}
