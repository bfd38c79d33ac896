/*
 * STAND-IN (stubs/): sustituye al servicio de acceso (identificación) de SICAS. No es código de
 * SICAS. Sin comprobar credenciales, GET login?usuario=U&etg=E deja en la sesión HTTP una
 * SesionUsuario del usuario U de la entidad gestora E, como hace SICAS al entrar un usuario.
 * Opcionales: PREF_PLAN_INF=P, la preferencia de plantillas del usuario (prefijo P_ del nombre), y
 * noacceso=CAMPO1,CAMPO2, los campos que el usuario no puede ver (la única lista del mapa de
 * getCamposNoAcceso(), bajo la clave "noacceso").
 */
package stubs.acceso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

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
        SesionUsuario sesion = new SesionUsuario(usuario, etg);
        String plan = req.getParameter("PREF_PLAN_INF");
        if (plan != null) {
            sesion.setPreferencia("PREF_PLAN_INF", plan);
        }
        String noAcceso = req.getParameter("noacceso");
        if (noAcceso != null) {
            HashMap campos = new HashMap();
            campos.put("noacceso", new ArrayList(Arrays.asList(noAcceso.split(","))));
            sesion.setCamposNoAcceso(campos);
        }
        req.getSession(true).setAttribute(Informes.SESION_USUARIO, sesion);
        res.setContentType("text/plain; charset=UTF-8");
        res.getWriter().println("Usuario " + usuario + " de la entidad " + etg);
    }
}
