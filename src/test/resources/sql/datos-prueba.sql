-- Tablas y funciones de las pruebas (además del esquema de informes).
DROP SCHEMA IF EXISTS pkg_prueba CASCADE;
DROP TABLE IF EXISTS prueba_lineas;
DROP TABLE IF EXISTS prueba_pedidos;
DROP TABLE IF EXISTS prueba_clientes;

CREATE TABLE prueba_clientes (cli_id VARCHAR(10), cli_nom VARCHAR(50), cli_alta DATE, cli_tip VARCHAR(2));
CREATE TABLE prueba_pedidos (ped_id VARCHAR(10), cli_id VARCHAR(10), ped_imp NUMERIC(10,2));
CREATE TABLE prueba_lineas (lin_id VARCHAR(10), ped_id VARCHAR(10), lin_art VARCHAR(50));

INSERT INTO prueba_clientes VALUES ('C1', 'Ana', DATE '2024-01-15', 'P'), ('C2', 'Luis', DATE '2024-03-01', 'E');
INSERT INTO prueba_pedidos VALUES ('P1', 'C1', 10.50), ('P2', 'C1', 20), ('P3', 'C2', 5);
INSERT INTO prueba_lineas VALUES ('L1', 'P1', 'lápiz'), ('L2', 'P1', 'goma'), ('L3', 'P2', 'papel'), ('L4', 'P3', 'tinta');

CREATE SCHEMA pkg_prueba;

-- Clientes de un tipo dados de alta desde una fecha.
CREATE FUNCTION pkg_prueba.clientes(p_tip VARCHAR, p_min VARCHAR, p_desde TIMESTAMP) RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
    OPEN c FOR SELECT cli_id, cli_nom, cli_alta FROM prueba_clientes
        WHERE cli_tip = p_tip AND length(cli_nom) >= p_min::int AND cli_alta >= p_desde ORDER BY cli_id;
    RETURN c;
END $$ LANGUAGE plpgsql;

-- Pedidos de un cliente.
CREATE FUNCTION pkg_prueba.pedidos(p_cli VARCHAR) RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
    OPEN c FOR SELECT ped_id, ped_imp FROM prueba_pedidos WHERE cli_id = p_cli ORDER BY ped_id;
    RETURN c;
END $$ LANGUAGE plpgsql;

-- Tablas de valor y metainformación de campos.
DELETE FROM tv_valores;
DELETE FROM met_campos;
INSERT INTO met_campos VALUES ('CLI_TIP', 'Tipo de cliente', 'TV_TIPO_CLIENTE');
INSERT INTO tv_valores VALUES ('TV_TIPO_CLIENTE', 'P', 1, 'Particular'), ('TV_TIPO_CLIENTE', 'P', 2, 'Particular (ca)'),
    ('TV_TIPO_CLIENTE', 'E', 1, 'Empresa');
