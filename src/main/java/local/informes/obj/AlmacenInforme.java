package local.informes.obj;

import java.io.Serializable;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * Informe relleno con sus propiedades de emisión (tipo de emisión, impresoras y copias) y, para
 * las cartas certificadas almacenadas, el fichero del que procede y su numeración.
 */
public class AlmacenInforme implements Serializable {

    private JasperPrint informe;
    private String tipoEmision;
    private String impresoras;
    private int copias = 1;
    private String nombreFicheroSerializado;
    private int total;
    private int intervaloMin;
    private int intervaloMax;

    public void setInforme(JasperPrint informe) {
        this.informe = informe;
    }

    public JasperPrint getInforme() {
        return informe;
    }

    public void setTipoEmision(String tipoEmision) {
        this.tipoEmision = tipoEmision;
    }

    public String getTipoEmision() {
        return tipoEmision;
    }

    /** Impresoras de salida separadas por comas, en orden de preferencia. */
    public void setImpresoras(String impresoras) {
        this.impresoras = impresoras;
    }

    public String getImpresoras() {
        return impresoras;
    }

    public void setCopias(int copias) {
        this.copias = copias;
    }

    public int getCopias() {
        return copias;
    }

    public void setNombreFicheroSerializado(String nombre) {
        nombreFicheroSerializado = nombre;
    }

    public String getNombreFicheroSerializado() {
        return nombreFicheroSerializado;
    }

    /** Número de ficheros del conjunto almacenado. */
    public void setTotal(int total) {
        this.total = total;
    }

    public int getTotal() {
        return total;
    }

    public void setIntervaloMin(int min) {
        intervaloMin = min;
    }

    public int getIntervaloMin() {
        return intervaloMin;
    }

    public void setIntervaloMax(int max) {
        intervaloMax = max;
    }

    public int getIntervaloMax() {
        return intervaloMax;
    }
}
