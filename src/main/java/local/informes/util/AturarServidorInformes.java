package local.informes.util;

import java.rmi.Naming;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Desactivación del servidor de informes en un hilo aparte.
 * <p>Retira del registrador RMI los nombres de las instancias del servidor (los que guarda la variable JNDI <code>NFRMS_&lt;informes.rmi.nombre&gt;</code>),
 * elimina esa variable del árbol JNDI y termina el proceso.
 */
public class AturarServidorInformes extends Thread
{
    static Logger logger = Logger.getLogger(AturarServidorInformes.class.getName());

    /** Milisegundos de espera para que la llamada RMI que pidió la desactivación termine antes que el proceso. */
    private static final int MILISEGUNDOS_ESPERA = 1000;

    /** Referencia al árbol de nombres JNDI. */
    private ManejadorInformesExternoJndi arbolJndi = null;

    public AturarServidorInformes(ManejadorInformesExternoJndi arbolJndi)
    {
        this.arbolJndi = arbolJndi;
    }

    public void run()
    {
        logger.info("Desactivando el servidor de informes...");

        try {
            Thread.sleep(MILISEGUNDOS_ESPERA);
        } catch (InterruptedException ie) {
        }

        String variable = "NFRMS_" + System.getProperty("informes.rmi.nombre");

        try
        {
            String valor = (String) arbolJndi.valorVariable(variable, true);

            if (valor != null)
            {
                StringTokenizer tokenizer = new StringTokenizer(valor, ",");

                while (tokenizer.hasMoreTokens())
                {
                    String registro = tokenizer.nextToken();

                    Naming.unbind(registro);
                    logger.info("Identificación eliminada del registrador RMI: " + registro);
                }
            }

            arbolJndi.establecerVariable(variable, null, true);
            logger.info("Variable <" + variable + "> eliminada del árbol JNDI.");
        }
        catch (Exception e)
        {
            logger.error("Error retirando el servidor de informes del registrador RMI y del árbol JNDI.", e);
        }

        logger.info("Servidor de informes desactivado.");
        System.exit(0);
    }
}
