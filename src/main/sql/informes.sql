-- Esquema de informes de SICAS para PostgreSQL (en producción, Oracle).
-- El paquete PKG_INFO es un esquema de funciones que devuelven un cursor (refcursor).

DROP SCHEMA IF EXISTS pkg_info CASCADE;
DROP TABLE IF EXISTS inf_informes;
DROP TABLE IF EXISTS tv_valores;
DROP TABLE IF EXISTS met_campos;

-- Registro de plantillas de informe.
CREATE TABLE inf_informes (
    inf_id            VARCHAR(10) PRIMARY KEY,
    etg_id            VARCHAR(10) NOT NULL,   -- entidad gestora
    inf_rut           VARCHAR(200) NOT NULL,  -- ruta sin sufijo de idioma: entidad/nombre
    inf_des           VARCHAR(200),
    inf_tie_val       VARCHAR(10),            -- tiempo de validez
    inf_tip_pro       VARCHAR(1) NOT NULL,    -- 0 on-line, 1 off-line
    inf_fir_sit       VARCHAR(100),
    inf_pie_car       VARCHAR(100),
    inf_pie_nom_car   VARCHAR(100),
    inf_pie_ape_1_car VARCHAR(100),
    inf_pie_ape_2_car VARCHAR(100),
    inf_num_cop       VARCHAR(4),
    inf_tip_per       VARCHAR(1) NOT NULL,    -- 0 personalizable (padre), 1 personalizada, 2 no personalizable
    inf_tip_emi       VARCHAR(1),             -- 0 pantalla, 1 impresora con diálogo, 2 impresora, 3 exportación
    inf_imp_sal       VARCHAR(200),           -- impresoras separadas por comas
    inf_tip_inf       VARCHAR(2) NOT NULL     -- 02 listado
);

-- Tablas de valor: descripción de cada código en cada idioma.
CREATE TABLE tv_valores (
    tv_tab VARCHAR(30),
    tv_cod VARCHAR(20),
    tv_idi INTEGER,                           -- código de idioma
    tv_des VARCHAR(200),
    PRIMARY KEY (tv_tab, tv_cod, tv_idi)
);

-- Metainformación de los campos: DEF_COD es la tabla de valor de sus códigos.
CREATE TABLE met_campos (
    cam_id  VARCHAR(30) PRIMARY KEY,
    cam_des VARCHAR(200),
    def_cod VARCHAR(30)
);

CREATE SCHEMA pkg_info;

-- Todas las plantillas registradas.
CREATE FUNCTION pkg_info.leer_loc_infr_conf() RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
    OPEN c FOR SELECT * FROM inf_informes ORDER BY inf_id;
    RETURN c;
END $$ LANGUAGE plpgsql;

-- Configuración de una plantilla por su identificador.
CREATE FUNCTION pkg_info.leer_plan_det(p_id VARCHAR) RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
    OPEN c FOR SELECT * FROM inf_informes WHERE inf_id = p_id;
    RETURN c;
END $$ LANGUAGE plpgsql;

-- Plantilla de una ruta para una entidad gestora.
CREATE FUNCTION pkg_info.select_etg_ruta(p_etg VARCHAR, p_ruta VARCHAR) RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
    OPEN c FOR SELECT * FROM inf_informes WHERE etg_id = p_etg AND inf_rut = p_ruta;
    RETURN c;
END $$ LANGUAGE plpgsql;

-- Plantilla de una ruta según su estado de personalización (0 general, 2 por defecto).
CREATE FUNCTION pkg_info.select_ruta_personalizacion(p_ruta VARCHAR, p_estado VARCHAR) RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
    OPEN c FOR SELECT * FROM inf_informes WHERE inf_rut = p_ruta AND inf_tip_per = p_estado;
    RETURN c;
END $$ LANGUAGE plpgsql;
