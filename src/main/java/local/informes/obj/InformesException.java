package local.informes.obj;

/**
 * Excepción asociada a fallos en la generación de informes.
 */
public class InformesException extends Exception {

	/**
	 * Checked exception, since it extends Exception: callers must catch or declare it.
	 */
	public InformesException() {
		super();
	}
	
	public InformesException(String msg) {
		super(msg);
	}
}
