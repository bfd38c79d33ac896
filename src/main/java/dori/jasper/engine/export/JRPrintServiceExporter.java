package dori.jasper.engine.export;

import javax.print.PrintService;

import net.sf.jasperreports.engine.export.JRPrintServiceExporterParameter;

/**
 * <p>Exportador a servicio de impresion parcheado.</p>
 *
 * <p>Permite indicar la impresora en la que se imprime (si no se indica, la primera que
 * devuelve la busqueda de servicios, que es la impresora por defecto) y saber, tras exportar,
 * si el trabajo se ha enviado o si se cancelo el dialogo de impresion.</p>
 */
public class JRPrintServiceExporter extends net.sf.jasperreports.engine.export.JRPrintServiceExporter
{
	/**
	 * Imprime en la impresora indicada en lugar de la impresora por defecto.
	 */
	public void setImpresora(PrintService impresora)
	{
		setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE, impresora);
	}

	/**
	 * Devuelve cierto si, tras exportReport, el trabajo se ha enviado a la impresora, y falso si
	 * se ha cancelado el dialogo de impresion.
	 *
	 * La libreria guarda un estado por informe solo cuando muestra el dialogo de impresion:
	 * falso si el dialogo se cancelo (y entonces no imprime nada), cierto si se acepto. Sin
	 * dialogo no hay estado, y si exportReport no lanzo excepcion el trabajo se ha enviado.
	 */
	public boolean imprimeDesdeDialogo()
	{
		Boolean[] estado = getPrintStatus();
		if (estado == null) {
			return false;
		}
		for (int i = 0; i < estado.length; i++) {
			if (!estado[i].booleanValue()) {
				return false;
			}
		}
		return true;
	}
}
