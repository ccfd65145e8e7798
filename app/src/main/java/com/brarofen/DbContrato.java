/*
 * Defines the SQLite schema names used by DbHelper: each nested class holds one table's name and
 * its column names as string constants, so CREATE statements and queries are built from these
 * rather than from literals. The classes only group constants and are never instantiated. Several
 * table names also serve as prefixes for per-project tables, where DbHelper appends "_" and the
 * project name.
 */
package com.brarofen;

import android.provider.BaseColumns;

class DbContrato {

    /**
     * Inherits _ID and _COUNT from BaseColumns, but DbHelper keys every table on its own
     * COLUMN_ID_* column, never on _id. Category ids must come with the inserted data, because
     * this key is declared without AUTOINCREMENT.
     */
    static final class Categorias implements BaseColumns {
        static final String TABLE_NAME = "categorias";
        static final String COLUMN_ID_CATEGORIA = "id_categoria";
        static final String COLUMN_NOMBRE_CATEGORIA = "nombre_categoria";
        static final String COLUMN_IMAGEN = "imagen";
    }

    /**
     * Supply table with an autoincremented id; both link tables refer to it through id_insumo.
     */
    static class Insumos implements BaseColumns {
        static final String TABLE_NAME = "insumos";
        static final String COLUMN_ID_INSUMO = "id_insumo";
        static final String COLUMN_NOMBRE_INSUMO = "nombre_insumo";
        static final String COLUMN_UNIDAD_INSUMO = "unidad_insumo";
        static final String COLUMN_PRECIO_INSUMO = "precio_insumo";
        static final String COLUMN_TIPO_INSUMO = "tipo_insumo";
        static final String COLUMN_USER_CREADOR = "user_creador";
    }
    static class Apbs implements BaseColumns {
        static final String TABLE_NAME = "apbs";
        static final String COLUMN_ID_APB = "id_apb";
        static final String COLUMN_NOMBRE_APB = "nombre_apb";
        static final String COLUMN_UNIDAD_APB = "unidad_apb";
        static final String COLUMN_USER_CREADOR = "user_creador";
    }
    /**
     * Join table between apbs and insumos carrying one cantidad per pair; id_apb is NOT NULL while
     * id_insumo may be NULL.
     */
    static class ApbInsumo implements BaseColumns {
        static final String TABLE_NAME = "apb_insumo";
        static final String COLUMN_ID_APB = "id_apb";
        static final String COLUMN_ID_INSUMO = "id_insumo";
        static final String COLUMN_CANTIDAD = "cantidad";
        static final String COLUMN_ID_APB_INSUMO = "id_apb_insumo";
        static final String COLUMN_USER_CREADOR = "user_creador";
    }
    /**
     * Catalog table whose categoria column references categorias; the per-project copies named
     * apus_<project> omit generador, formula and user_creador.
     */
    static class Apus implements BaseColumns {
        static final String TABLE_NAME = "apus";
        static final String COLUMN_ID_APU = "id_apu";
        static final String COLUMN_NOMBRE_APU = "nombre_apu";
        static final String COLUMN_UNIDAD_APU = "unidad_apu";
        static final String COLUMN_CATEGORIA = "categoria";
        static final String COLUMN_REFUERZO = "refuerzo";
        static final String COLUMN_IMAGEN = "imagen";
        static final String COLUMN_GENERADOR = "generador";
        static final String COLUMN_FORMULA = "formula";
        static final String COLUMN_USER_CREADOR = "user_creador";
    }
    /**
     * id_insumo and id_apb are both nullable foreign keys, so a row can reference an insumo, an
     * apb, or neither.
     */
    static class ApuInsumo implements BaseColumns {
        static final String TABLE_NAME = "apu_insumo";
        static final String COLUMN_ID_APU = "id_apu";
        static final String COLUMN_ID_INSUMO = "id_insumo";
        static final String COLUMN_ID_APB = "id_apb";
        static final String COLUMN_CANTIDAD = "cantidad";
        static final String COLUMN_ID_APU_INSUMO = "id_apu_insumo";
        static final String COLUMN_USER_CREADOR = "user_creador";
        static final String COLUMN_EXACTO = "exacto";
        static final String COLUMN_FORMULA = "formula";
    }

    /**
     * DbHelper never creates a base table with this name; it only appears with a project suffix,
     * holding cantidad values keyed by id_apu.
     */
    static class ApuInsumoCantidad implements BaseColumns {
        static final String TABLE_NAME = "apu_insumo_cantidad";
        static final String COLUMN_ID_APU = "id_apu";
        static final String COLUMN_CANTIDAD = "cantidad";
        static final String COLUMN_ID_APU_CANTIDAD = "id_apu_cantidad";
    }

    /**
     * Created in onCreate and dropped on every version upgrade, so its rows do not survive a
     * DATABASE_VERSION change.
     */
    static class dbCaracteristicas implements BaseColumns {
        static final String TABLE_NAME = "db_caracteristicas";
        static final String COLUMN_ID_DB = "id_db";
        static final String COLUMN_ULTIMA_ACTUALIZACION = "ultima_actualizacion";
        static final String COLUMN_VERSION = "version";
        static final String COLUMN_CAMBIO_BANNER = "cambio_banner";
    }

    /**
     * One row per local project; nombre_archivo ties a row to that project's apus_<nombre_archivo>
     * tables.
     */
    static class MisProyectos implements BaseColumns {
        static final String TABLE_NAME = "mis_proyectos";
        /**
         * The column string is "id_proyectos"; it is declared first, which DbHelper relies on when
         * it reads getInt(0) after SELECT *.
         */
        static final String COLUMN_ID_PROYECTO = "id_proyectos";
        static final String COLUMN_NOMBRE_ARCHIVO = "nombre_archivo";
        /**
         * The constant name and the column string differ: this constant writes to the
         * nombre_proyecto column.
         */
        static final String COLUMN_DESCRIPCION_PROYECTO = "nombre_proyecto";
        static final String COLUMN_UBICACION = "ubicacion";
        static final String COLUMN_PROPIETARIO = "propietario";
        static final String COLUMN_CONTRATISTA = "contratista";
        static final String COLUMN_FECHA_INICIO = "fecha_inicio";
        static final String COLUMN_FECHA_FIN = "fecha_fin";
        static final String COLUMN_PRESTACIONES = "prestaciones";
        static final String COLUMN_ADMINISTRACION = "administracion";
        static final String COLUMN_IMPREVISTOS = "imprevistos";
        static final String COLUMN_UTILIDAD = "utilidad";
        static final String COLUMN_ITBMS = "itbms";
        static final String COLUMN_NOMBRE_USUARIO = "nombre_usuario_mis_proyectos";
    }

    /**
     * User table that onUpgrade leaves in place when it already exists, unlike the catalog tables.
     */
    static class UsuarioContrasena implements BaseColumns {
        static final String TABLE_NAME = "usuario_contrasena";
        static final String COLUMN_ID_USUARIO = "id_usuario";
        static final String COLUMN_NOMBRE_USUARIO = "nombre_usuario";
        static final String COLUMN_CONTRASENA = "contrasena";
        static final String COLUMN_EXPIRACION = "expiracion";
        static final String COLUMN_ESTADO = "estado";
    }

}
