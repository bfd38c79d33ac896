/*
 * STAND-IN (stubs/): sustituye al servicio de acceso (identificación) de SICAS. No es código de
 * SICAS. Sin comprobar credenciales, GET login?usuario=U&etg=E deja en la sesión HTTP una
 * SesionUsuario del usuario U de la entidad gestora E, como hace SICAS al entrar un usuario.
 */
package stubs.acceso;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import local.informes.Informes;
import local.seguridad.SesionUsuario;

public class Acceso extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String usuario = req.getParameter("usuario");
        String etg = req.getParameter("etg");
        if (usuario == null || etg == null) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Faltan usuario y etg.");
            return;
        }
        req.getSession(true).setAttribute(Informes.SESION_USUARIO, new SesionUsuario(usuario, etg));
        res.setContentType("text/plain; charset=UTF-8");
        res.getWriter().println("Usuario " + usuario + " de la entidad " + etg);
    }
}
