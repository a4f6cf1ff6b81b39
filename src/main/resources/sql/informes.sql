-- Esquema de informes (H2). Se ejecuta en cada conexión: todo es idempotente.

-- Informes pedidos de forma asíncrona. Estados: 0 pedido, 1 en proceso, 2 generado, 4 erróneo.
CREATE TABLE IF NOT EXISTS INF_INFORMES (
  INF_ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  INF_RUTA VARCHAR(1000),
  INF_DESCRIPCION VARCHAR(1000),
  ETG_ID VARCHAR(50),
  USR_ID VARCHAR(50),
  INF_TIEMPO_PROCESO BIGINT,
  INF_ESTADO INT,
  INF_VALIDEZ NUMERIC,
  INF_OBSERVACIONES VARCHAR(1000),
  INF_INF_ADICIONAL VARCHAR(1000),
  INF_FECHA_ALTA TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- Configuración de las plantillas: cada ID corresponde a una entidad y un nombre sin sufijo de idioma.
CREATE TABLE IF NOT EXISTS INF_PLANTILLAS (
  INF_ID VARCHAR(50) PRIMARY KEY,
  INF_ETG VARCHAR(50) NOT NULL,
  INF_NOMBRE VARCHAR(200) NOT NULL
);

-- Cartas certificadas almacenadas. CAR_FECHA es la fecha de alta como texto dd/MM/yyyy.
CREATE TABLE IF NOT EXISTS INF_CARTAS_CERTIFICADAS (
  CAR_ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  CAR_ETG VARCHAR(50),
  CAR_FECHA VARCHAR(10),
  CAR_INDICE VARCHAR(10),
  CAR_CLASE VARCHAR(200),
  INF_ID VARCHAR(50),
  CAR_OBJETO BLOB
);

-- Avisos de la agenda de los usuarios.
CREATE TABLE IF NOT EXISTS AGE_MENSAJES (
  AGE_ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  USR_ID VARCHAR(50),
  ETG_ID VARCHAR(50),
  INF_ID VARCHAR(50),
  AGE_DESCRIPCION VARCHAR(1000),
  AGE_ESTADO INT,
  AGE_CAUSA INT,
  AGE_FECHA TIMESTAMP
);

CREATE SCHEMA IF NOT EXISTS PKG_INFO;

-- Alta de un informe; devuelve su ID.
CREATE ALIAS IF NOT EXISTS PKG_INFO.ALTA_INFR_PROC AS $$
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
@CODE
BigDecimal altaInfrProc(Connection con, String ruta, String descripcion, String etg, String usuario, long tiempoProceso,
                        int estado, BigDecimal validez, String observaciones, String infAdicional) throws SQLException {
  PreparedStatement ps = con.prepareStatement("INSERT INTO INF_INFORMES (INF_RUTA, INF_DESCRIPCION, ETG_ID, USR_ID, "
      + "INF_TIEMPO_PROCESO, INF_ESTADO, INF_VALIDEZ, INF_OBSERVACIONES, INF_INF_ADICIONAL) VALUES (?,?,?,?,?,?,?,?,?)",
      new String[] {"INF_ID"});
  try {
    ps.setString(1, ruta);
    ps.setString(2, descripcion);
    ps.setString(3, etg);
    ps.setString(4, usuario);
    ps.setLong(5, tiempoProceso);
    ps.setInt(6, estado);
    ps.setBigDecimal(7, validez);
    ps.setString(8, observaciones);
    ps.setString(9, infAdicional);
    ps.executeUpdate();
    ResultSet rs = ps.getGeneratedKeys();
    rs.next();
    return rs.getBigDecimal(1);
  } finally {
    ps.close();
  }
}
$$;

-- Cambio de estado de un informe que está en estadoInicial; una ruta nula conserva la guardada.
-- Devuelve el número de filas modificadas.
CREATE ALIAS IF NOT EXISTS PKG_INFO.MODI_INFR_PROC AS $$
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
@CODE
int modiInfrProc(Connection con, BigDecimal id, long tiempoProceso, int estadoFinal, String ruta, int estadoInicial)
    throws SQLException {
  PreparedStatement ps = con.prepareStatement("UPDATE INF_INFORMES SET INF_TIEMPO_PROCESO = ?, INF_ESTADO = ?, "
      + "INF_RUTA = COALESCE(?, INF_RUTA) WHERE INF_ID = ? AND INF_ESTADO = ?");
  try {
    ps.setLong(1, tiempoProceso);
    ps.setInt(2, estadoFinal);
    ps.setString(3, ruta);
    ps.setBigDecimal(4, id);
    ps.setInt(5, estadoInicial);
    return ps.executeUpdate();
  } finally {
    ps.close();
  }
}
$$;
