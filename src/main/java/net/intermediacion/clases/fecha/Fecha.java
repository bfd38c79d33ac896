package net.intermediacion.clases.fecha;

import java.io.Serializable;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * Fecha de calendario (día, mes y año), sin hora.
 */
public class Fecha implements Serializable {

    private static final DateTimeFormatter FORMATO =
        DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT);

    private LocalDate fecha;

    /**
     * @param fecha texto con formato dd/MM/yyyy
     */
    public Fecha(String fecha) throws FechaException {
        try {
            this.fecha = LocalDate.parse(fecha, FORMATO);
        } catch (DateTimeParseException e) {
            throw new FechaException("Fecha no válida (dd/MM/yyyy): " + fecha);
        }
    }

    public Fecha(Date fecha) {
        this.fecha = fecha.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public int getAgno() {
        return fecha.getYear();
    }

    /** Mes de 1 a 12. */
    public int getMes() {
        return fecha.getMonthValue();
    }

    public int getDia() {
        return fecha.getDayOfMonth();
    }

    /** Negativo, cero o positivo según esta fecha sea anterior, igual o posterior a la otra. */
    public int comparaFechas(Fecha otra) {
        return fecha.compareTo(otra.fecha);
    }

    /** Días que van de la otra fecha a esta (negativo si la otra es posterior). */
    public int diferenciaDias(Fecha otra) throws FechaException {
        if (otra == null) {
            throw new FechaException("No hay fecha con la que comparar.");
        }
        return (int) ChronoUnit.DAYS.between(otra.fecha, fecha);
    }

    /** Suma (o resta, si es negativo) días a esta fecha. */
    public void sumaDias(int dias) {
        fecha = fecha.plusDays(dias);
    }

    public Timestamp fecha2Timestamp() {
        return Timestamp.valueOf(fecha.atStartOfDay());
    }

    @Override
    public String toString() {
        return fecha.format(FORMATO);
    }
}
