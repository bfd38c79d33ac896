/*
 * Wraps a JasperReport object so it can be stored as a cache entry; the getter returns the very
 * reference given to the constructor, with no copy.
 */
package local.informes.cache;

import net.sf.jasperreports.engine.JasperReport;

public final class ObjetoEnCacheJasperReport
    implements ObjetoEnCache
{
    private JasperReport jasperReport;

    public ObjetoEnCacheJasperReport(JasperReport jr) {
        jasperReport = jr;
    }

    public JasperReport getJasperReport() {
        return jasperReport;
    }

    public static String getRevision() {
        return "$Id: ObjetoEnCacheJasperReport.java,v 2.1 2004/11/17 20:32:08 usuario_a Exp $";
    }
}
