/*
 * Opens and versions a local SQLite database. It holds catalog tables (categories, supplies, apbs,
 * apus and their link tables), a user table, a project registry and, for each project, three
 * tables named by appending "_" plus the project name. onCreate builds the schema, and an upgrade
 * drops the catalog tables and calls onCreate again. Creating a project follows a fixed sequence:
 * check sqlite_master for an existing apus_<name> table, record the project in mis_proyectos,
 * store its name and id in the application's VariablesGlobales, build the per-project tables, then
 * report the project to a remote service. Other methods count rows, test whether tables exist and
 * reconcile the registry against the tables actually present.
 */
package com.brarofen;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

public class DbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "base_apus";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on devices that hold an older version,
     * which drops and recreates the catalog tables.
     */
    private static final int DATABASE_VERSION = 33;
    private static final String TAG = DbHelper.class.getSimpleName();


    private boolean categoriaCargada = false;
    private boolean insumoCargado = false;
    private boolean apbCargado = false;
    private boolean apbInsumoCargado = false;
    private boolean apuCargado = false;
    private boolean apuInsumoCargado = false;
    private boolean caracteristicasCargada = false;
    private boolean existeInsumos = false;
    private RestaurarInsumos[] restaurarInsumos = {};
    /**
     * Cast from the constructor's Context, so the helper must be built with an Activity; its
     * Application is cast to VariablesGlobales to read the connected user and to store the open
     * project.
     */
    private final Activity actividad;
    private Context context;
    /**
     * This initializer runs right after the super(...) call and before the constructor body.
     * onCreate or onUpgrade may therefore run while actividad and context are still null, so those
     * callbacks must not use either field.
     */
    protected SQLiteDatabase base_apus = getWritableDatabase();


    public DbHelper( Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION );

        // Throws ClassCastException when the context is not an Activity.
        actividad = (Activity) context;
        this.context = context;


    }

    /**
     * Uses base_apus rather than a caller-supplied database, so the inserts go into the connection
     * opened at construction.
     */
    void procesaJson (InsertarJson inserto){
        inserto.insertarJsonDB(base_apus);

    }

    /**
     * Quotes a name as an SQL identifier by wrapping it in double quotes and doubling any inner
     * double quote; for example apus_mi"obra becomes "apus_mi""obra". Project table names pass
     * through this, so names containing spaces or quotes still form valid statements.
     */
    static String identificador(String nombre) {
        return "\"" + nombre.replace("\"", "\"\"") + "\"";
    }
    /**
     * Creates the catalog tables with IF NOT EXISTS, each referenced table before the tables whose
     * foreign keys point at it, then the user, characteristics and project registry tables.
     * Because every statement uses IF NOT EXISTS, the call from onUpgrade keeps any user or
     * project table that survived the drops.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        final String crear_Tabla_Categorias = "CREATE TABLE IF NOT EXISTS " + DbContrato.Categorias.TABLE_NAME + " (" + DbContrato.Categorias.COLUMN_ID_CATEGORIA + " INTEGER NOT NULL PRIMARY KEY," + DbContrato.Categorias.COLUMN_NOMBRE_CATEGORIA + " TEXT," + DbContrato.Categorias.COLUMN_IMAGEN + " TEXT" + ");";

        final String crear_Tabla_Insumos = "CREATE TABLE IF NOT EXISTS " + DbContrato.Insumos.TABLE_NAME + " (" + DbContrato.Insumos.COLUMN_ID_INSUMO + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," + DbContrato.Insumos.COLUMN_NOMBRE_INSUMO + " TEXT," + DbContrato.Insumos.COLUMN_UNIDAD_INSUMO + " TEXT," + DbContrato.Insumos.COLUMN_PRECIO_INSUMO + " REAL," + DbContrato.Insumos.COLUMN_TIPO_INSUMO + " TEXT," + DbContrato.Insumos.COLUMN_USER_CREADOR + " TEXT" + ");";

        final String crear_Tabla_Apbs = "CREATE TABLE IF NOT EXISTS " + DbContrato.Apbs.TABLE_NAME + " (" + DbContrato.Apbs.COLUMN_ID_APB + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," + DbContrato.Apbs.COLUMN_NOMBRE_APB + " TEXT," + DbContrato.Apbs.COLUMN_UNIDAD_APB + " TEXT," + DbContrato.Apbs.COLUMN_USER_CREADOR + " TEXT" + ");";

        final String crear_Tabla_Apb_Insumo = "CREATE TABLE IF NOT EXISTS " + DbContrato.ApbInsumo.TABLE_NAME + " (" + DbContrato.ApbInsumo.COLUMN_ID_APB + " INTEGER NOT NULL," + DbContrato.ApbInsumo.COLUMN_ID_INSUMO + " INTEGER," + DbContrato.ApbInsumo.COLUMN_CANTIDAD + " REAL," + DbContrato.ApbInsumo.COLUMN_ID_APB_INSUMO + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," + DbContrato.ApbInsumo.COLUMN_USER_CREADOR + " TEXT, " + "FOREIGN KEY (" + DbContrato.ApbInsumo.COLUMN_ID_APB + ") REFERENCES " + DbContrato.Apbs.TABLE_NAME + "(" + DbContrato.Apbs.COLUMN_ID_APB + ")," + "FOREIGN KEY (" + DbContrato.ApbInsumo.COLUMN_ID_INSUMO + ") REFERENCES " + DbContrato.Insumos.TABLE_NAME + "(" + DbContrato.Insumos.COLUMN_ID_INSUMO + ")" + ");";

        final String crear_Tabla_Apus = "CREATE TABLE IF NOT EXISTS " + DbContrato.Apus.TABLE_NAME + " (" + DbContrato.Apus.COLUMN_ID_APU + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," + DbContrato.Apus.COLUMN_NOMBRE_APU + " TEXT," + DbContrato.Apus.COLUMN_UNIDAD_APU + " TEXT," + DbContrato.Apus.COLUMN_CATEGORIA + " INTEGER," + DbContrato.Apus.COLUMN_REFUERZO + " INTEGER," + DbContrato.Apus.COLUMN_IMAGEN + " TEXT," + DbContrato.Apus.COLUMN_GENERADOR + " INTEGER," + DbContrato.Apus.COLUMN_FORMULA + " TEXT," + DbContrato.Apus.COLUMN_USER_CREADOR + " TEXT," + "FOREIGN KEY (" + DbContrato.Apus.COLUMN_CATEGORIA + ") REFERENCES " + DbContrato.Categorias.TABLE_NAME + "(" + DbContrato.Categorias.COLUMN_ID_CATEGORIA + ")" + ");";

        final String crear_Tabla_Apu_Insumo = "CREATE TABLE IF NOT EXISTS " + DbContrato.ApuInsumo.TABLE_NAME + " (" + DbContrato.ApuInsumo.COLUMN_ID_APU + " INTEGER NOT NULL, " + DbContrato.ApuInsumo.COLUMN_ID_INSUMO + " INTEGER, " + DbContrato.ApuInsumo.COLUMN_ID_APB + " INTEGER, " + DbContrato.ApuInsumo.COLUMN_CANTIDAD + " REAL, " + DbContrato.ApuInsumo.COLUMN_ID_APU_INSUMO + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," + DbContrato.ApuInsumo.COLUMN_EXACTO + " INTEGER, " + DbContrato.ApuInsumo.COLUMN_FORMULA + " TEXT," + DbContrato.ApuInsumo.COLUMN_USER_CREADOR + " TEXT," + "FOREIGN KEY (" + DbContrato.ApuInsumo.COLUMN_ID_APU + ") REFERENCES " + DbContrato.Apus.TABLE_NAME + "(" + DbContrato.Apus.COLUMN_ID_APU + ")," + "FOREIGN KEY (" + DbContrato.ApuInsumo.COLUMN_ID_INSUMO + ") REFERENCES " + DbContrato.Insumos.TABLE_NAME + "(" + DbContrato.Insumos.COLUMN_ID_INSUMO + ")," + "FOREIGN KEY (" + DbContrato.ApuInsumo.COLUMN_ID_APB + ") REFERENCES " + DbContrato.Apbs.TABLE_NAME + "(" + DbContrato.Apbs.COLUMN_ID_APB + ")" + ");";

        db.execSQL(crear_Tabla_Categorias);
        db.execSQL(crear_Tabla_Insumos);
        db.execSQL(crear_Tabla_Apbs);
        db.execSQL(crear_Tabla_Apb_Insumo);
        db.execSQL(crear_Tabla_Apus);
        db.execSQL(crear_Tabla_Apu_Insumo);
        crearRegistroUsuario(db);
        crearDbCaracteristicas(db);
        crearRegistroProyectos(db);
        Log.d(TAG,"DATABASE CREATE SUCCES");


    }

    /**
     * Drops the catalog and characteristics tables, losing their rows, and rebuilds them through
     * onCreate. oldVersion and newVersion are never consulted, so every version change is handled
     * the same way, and per-project tables are not in the drop list.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + DbContrato.Categorias.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + DbContrato.Insumos.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + DbContrato.Apbs.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + DbContrato.ApbInsumo.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + DbContrato.Apus.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + DbContrato.ApuInsumo.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + DbContrato.dbCaracteristicas.TABLE_NAME);
        // Las tablas de usuario y de proyectos se conservan si ya existen
        if (verificarTablaExiste(DbContrato.UsuarioContrasena.TABLE_NAME, db)) {
            System.out.println("Agregar codigoo");
        } else {
            db.execSQL("DROP TABLE IF EXISTS " + DbContrato.UsuarioContrasena.TABLE_NAME);
        }
        // The same rule applies to the project registry, so registered projects outlive an
        // upgrade.
        if (verificarTablaExiste(DbContrato.MisProyectos.TABLE_NAME, db)) {
            System.out.println("Agregar codigoo");
        } else {
            db.execSQL("DROP TABLE IF EXISTS " + DbContrato.MisProyectos.TABLE_NAME);
        }
        onCreate(db);
    }


    /**
     * Creates the three per-project tables apus_<name>, apu_insumo_<name> and
     * apu_insumo_cantidad_<name>; for project obra1 the first is "apus_obra1". The copies leave
     * out generador, formula and user_creador. Their id_apu foreign keys point at this project's
     * apus table, while the other keys still point at the shared insumos and apbs tables. IF NOT
     * EXISTS makes a repeated call keep existing rows.
     */
    void crearPresupuestoLocal(String nombrePresupuesto, SQLiteDatabase db) {

        String crear_Tabla_Apus_Presupuesto = "CREATE TABLE IF NOT EXISTS " + identificador(DbContrato.Apus.TABLE_NAME + "_" + nombrePresupuesto) + " (" + DbContrato.Apus.COLUMN_ID_APU + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," + DbContrato.Apus.COLUMN_NOMBRE_APU + " TEXT," + DbContrato.Apus.COLUMN_UNIDAD_APU + " TEXT," + DbContrato.Apus.COLUMN_CATEGORIA + " INTEGER," + DbContrato.Apus.COLUMN_REFUERZO + " INTEGER," + DbContrato.Apus.COLUMN_IMAGEN + " TEXT," + "FOREIGN KEY (" + DbContrato.Apus.COLUMN_CATEGORIA + ") REFERENCES " + DbContrato.Categorias.TABLE_NAME + "(" + DbContrato.Categorias.COLUMN_ID_CATEGORIA + ")" + ");";
        String crear_Tabla_Apu_Insumo_Presupuesto = "CREATE TABLE IF NOT EXISTS " + identificador(DbContrato.ApuInsumo.TABLE_NAME + "_" + nombrePresupuesto) + " (" + DbContrato.ApuInsumo.COLUMN_ID_APU + " INTEGER NOT NULL, " + DbContrato.ApuInsumo.COLUMN_ID_INSUMO + " INTEGER, " + DbContrato.ApuInsumo.COLUMN_ID_APB + " INTEGER, " + DbContrato.ApuInsumo.COLUMN_CANTIDAD + " REAL, " + DbContrato.ApuInsumo.COLUMN_ID_APU_INSUMO + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," + DbContrato.ApuInsumo.COLUMN_EXACTO + " INTEGER, " + "FOREIGN KEY (" + DbContrato.ApuInsumo.COLUMN_ID_APU + ") REFERENCES " + identificador(DbContrato.Apus.TABLE_NAME + "_" + nombrePresupuesto) + "(" + DbContrato.Apus.COLUMN_ID_APU + ")," + "FOREIGN KEY (" + DbContrato.ApuInsumo.COLUMN_ID_INSUMO + ") REFERENCES " + DbContrato.Insumos.TABLE_NAME + "(" + DbContrato.Insumos.COLUMN_ID_INSUMO + ")," + "FOREIGN KEY (" + DbContrato.ApuInsumo.COLUMN_ID_APB + ") REFERENCES " + DbContrato.Apbs.TABLE_NAME + "(" + DbContrato.Apbs.COLUMN_ID_APB + ")" + ");";
        String crear_Tabla_Apu_Insumo_Cantidad_Presupuesto = "CREATE TABLE IF NOT EXISTS " + identificador(DbContrato.ApuInsumoCantidad.TABLE_NAME + "_" + nombrePresupuesto) + " (" + DbContrato.ApuInsumoCantidad.COLUMN_ID_APU + " INTEGER NOT NULL, " + DbContrato.ApuInsumoCantidad.COLUMN_CANTIDAD + " REAL, " + DbContrato.ApuInsumoCantidad.COLUMN_ID_APU_CANTIDAD + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + "FOREIGN KEY (" + DbContrato.ApuInsumoCantidad.COLUMN_ID_APU + ") REFERENCES " + identificador(DbContrato.Apus.TABLE_NAME + "_" + nombrePresupuesto) + "(" + DbContrato.Apus.COLUMN_ID_APU + ")" + ");";

        db.execSQL(crear_Tabla_Apus_Presupuesto);
        db.execSQL(crear_Tabla_Apu_Insumo_Presupuesto);
        db.execSQL(crear_Tabla_Apu_Insumo_Cantidad_Presupuesto);

    }

    /**
     * Local tables are built only when actualizarRegistroProyectos finds no existing apus_<name>
     * table and has registered the project. After building them, the name and connected user are
     * sent to the remote project service. On a duplicate name nothing is created and the user only
     * sees the toast.
     */
    void crearPresupuesto(String nombrePresupuesto, SQLiteDatabase db, IntentoActividad intentoCrearProyecto, Context contexto) {

        if (actualizarRegistroProyectos(nombrePresupuesto, db)) {
            crearPresupuestoLocal(nombrePresupuesto, db);
            // Uri.encode escapes spaces, & and =, so a name such as "obra 1" cannot break the
            // query string.
            String address = "https://backend.example/dev/add_mis_proyectos.php?nombre_archivo=" + Uri.encode(nombrePresupuesto) + "&user_creador=" + Uri.encode(String.valueOf(((VariablesGlobales) ((Activity) contexto).getApplication()).getUsuarioConectado()));
            JsonActividadesUser jsonCrearProyecto = new JsonActividadesUser(address, contexto, intentoCrearProyecto, "crear_nuevo_proyecto", new TextView(contexto));
            jsonCrearProyecto.execute();
        }

    }

    /**
     * Drops the three per-project tables built by crearPresupuestoLocal, ignoring any that are
     * missing. The mis_proyectos row is left in place; verificarMisProyectos later removes
     * registry rows whose apus_ table is gone.
     */
    void eliminarPresupuesto(String nombrePresupuesto, SQLiteDatabase db) {

        String eliminar_Tabla_Apus_Presupuesto = "DROP TABLE IF EXISTS " + identificador(DbContrato.Apus.TABLE_NAME + "_" + nombrePresupuesto) + ";";
        String eliminar_Tabla_Apu_Insumo_Presupuesto = "DROP TABLE IF EXISTS " + identificador(DbContrato.ApuInsumo.TABLE_NAME + "_" + nombrePresupuesto) + ";";
        String eliminar_Tabla_Apu_Insumo_Cantidad_Presupuesto = "DROP TABLE IF EXISTS " + identificador(DbContrato.ApuInsumoCantidad.TABLE_NAME + "_" + nombrePresupuesto) + ";";

        db.execSQL(eliminar_Tabla_Apus_Presupuesto);
        db.execSQL(eliminar_Tabla_Apu_Insumo_Presupuesto);
        db.execSQL(eliminar_Tabla_Apu_Insumo_Cantidad_Presupuesto);

    }

    /**
     * Creates the user table without dropping it first, so calling this on an existing database
     * keeps the stored users.
     */
    void crearRegistroUsuario(SQLiteDatabase db) {

        final String crear_Tabla_Registro = "CREATE TABLE IF NOT EXISTS " + DbContrato.UsuarioContrasena.TABLE_NAME + " (" +
                DbContrato.UsuarioContrasena.COLUMN_ID_USUARIO + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                DbContrato.UsuarioContrasena.COLUMN_NOMBRE_USUARIO + " TEXT, " +
                DbContrato.UsuarioContrasena.COLUMN_CONTRASENA + " TEXT, " +
                DbContrato.UsuarioContrasena.COLUMN_EXPIRACION + " DATETIME, " +
                DbContrato.UsuarioContrasena.COLUMN_ESTADO + " INTEGER" +
                "); ";


        db.execSQL(crear_Tabla_Registro);
    }


    /**
     * Characteristics table holding ultima_actualizacion, version and cambio_banner; onUpgrade
     * drops it, so it comes back empty after each upgrade.
     */
    private void crearDbCaracteristicas(SQLiteDatabase db) {
        String crear_Tabla_Db_Caracteristicas = "CREATE TABLE IF NOT EXISTS " + DbContrato.dbCaracteristicas.TABLE_NAME + " (" + DbContrato.dbCaracteristicas.COLUMN_ID_DB + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + DbContrato.dbCaracteristicas.COLUMN_ULTIMA_ACTUALIZACION + " DATETIME, " + DbContrato.dbCaracteristicas.COLUMN_VERSION + " TEXT, " + DbContrato.dbCaracteristicas.COLUMN_CAMBIO_BANNER + " INTEGER);";


        db.execSQL(crear_Tabla_Db_Caracteristicas);
    }

    /**
     * id_proyectos is declared first, so a SELECT * on this table returns the id at index 0, which
     * actualizarRegistroProyectos relies on.
     */
    void crearRegistroProyectos(SQLiteDatabase db) {


        final String crear_Tabla_MisProyectos = "CREATE TABLE IF NOT EXISTS " + DbContrato.MisProyectos.TABLE_NAME +
                "(" + DbContrato.MisProyectos.COLUMN_ID_PROYECTO + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                DbContrato.MisProyectos.COLUMN_NOMBRE_ARCHIVO + " TEXT," +
                DbContrato.MisProyectos.COLUMN_DESCRIPCION_PROYECTO + " TEXT," +
                DbContrato.MisProyectos.COLUMN_UBICACION + " TEXT," +
                DbContrato.MisProyectos.COLUMN_PROPIETARIO + " TEXT," +
                DbContrato.MisProyectos.COLUMN_CONTRATISTA + " TEXT," +
                DbContrato.MisProyectos.COLUMN_FECHA_INICIO + " DATETIME," +
                DbContrato.MisProyectos.COLUMN_FECHA_FIN + " DATETIME," +
                DbContrato.MisProyectos.COLUMN_PRESTACIONES + " REAL," +
                DbContrato.MisProyectos.COLUMN_ADMINISTRACION + " REAL," +
                DbContrato.MisProyectos.COLUMN_IMPREVISTOS + " REAL," +
                DbContrato.MisProyectos.COLUMN_UTILIDAD + " REAL," +
                DbContrato.MisProyectos.COLUMN_ITBMS + " REAL," +
                DbContrato.MisProyectos.COLUMN_NOMBRE_USUARIO + " TEXT )" +
                ";";


        db.execSQL(crear_Tabla_MisProyectos);


    }

    /**
     * Decides whether the name is taken by checking for the apus_<name> table, not the registry;
     * sqlite_master stores unquoted names, so the raw name is compared. If the table exists, it
     * shows a toast and returns false. On a free name it inserts a registry row with the name and
     * the connected user and marks the file as open. It then reads the new row back and stores its
     * id as the open project.
     */
    private boolean actualizarRegistroProyectos(String nombreArchivo, SQLiteDatabase db) {

        Cursor coincidencias = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name = ?", new String[]{DbContrato.Apus.TABLE_NAME + "_" + nombreArchivo});
        coincidencias.moveToFirst();
        if (coincidencias.getCount() > 0) {
            coincidencias.close();
            Toast.makeText(context,"Ya existe un archivo con ese nombre en su dispositivo", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            db.execSQL("INSERT INTO " + DbContrato.MisProyectos.TABLE_NAME + " (" + DbContrato.MisProyectos.COLUMN_NOMBRE_ARCHIVO + "," + DbContrato.MisProyectos.COLUMN_NOMBRE_USUARIO + ") VALUES (?,?);", new Object[]{String.valueOf(nombreArchivo), String.valueOf(((VariablesGlobales) actividad.getApplication()).getUsuarioConectado())});
            ((VariablesGlobales) actividad.getApplication()).setNombreArchivoAbierto(nombreArchivo);
            coincidencias.close();
            // nombre_archivo is not UNIQUE, so when several rows share the name, the first row
            // this query returns supplies the id.
            coincidencias = db.rawQuery("SELECT * FROM " + DbContrato.MisProyectos.TABLE_NAME + " WHERE " + DbContrato.MisProyectos.COLUMN_NOMBRE_ARCHIVO + " = ? ; ", new String[]{String.valueOf(nombreArchivo)});
            coincidencias.moveToFirst();
            ((VariablesGlobales) actividad.getApplication()).setIdArchivoAbierto(coincidencias.getInt(0));
            coincidencias.close();


            return true;
        }
    }

    /**
     * Runs the same existence test as actualizarRegistroProyectos without writing anything. true
     * means no apus_<name> table exists, and showMsg decides whether the duplicate toast appears.
     */
    boolean verificarProyectoNOExiste(String nombreArchivo, SQLiteDatabase db, boolean showMsg) {

        Cursor coincidencias = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name = ?", new String[]{DbContrato.Apus.TABLE_NAME + "_" + nombreArchivo});
        coincidencias.moveToFirst();
        if (coincidencias.getCount() > 0) {
           coincidencias.close();
           if(showMsg) {
               Toast.makeText(context,"Ya existe un archivo con ese nombre en su dispositivo", Toast.LENGTH_SHORT).show();
           }
            return false;
        } else {
            coincidencias.close();
            return true;
        }
    }

    /**
     * Returns false when no project is open (id -1) or when a required setting is missing. The
     * first five selected columns, nombre_proyecto through fecha_fin, must be non-NULL and
     * non-empty. The last five, prestaciones through itbms, are checked only when the matching
     * getPresupOciones flag is on, and then must not be 0.
     */
    boolean isCompleteProyectSettings() {
        int idProyectoAbierto = ((VariablesGlobales) actividad.getApplication()).getIdArchivoAbierto();

        if (idProyectoAbierto == -1) {


            return false;
        } else {
            // The column order of this SELECT fixes the indexes used below: 0 to 4 are the text
            // and date fields, 5 to 9 the numeric ones.
            Cursor cursorSettings = base_apus.rawQuery("SELECT " + DbContrato.MisProyectos.COLUMN_DESCRIPCION_PROYECTO + " ," + DbContrato.MisProyectos.COLUMN_UBICACION + " ," + DbContrato.MisProyectos.COLUMN_PROPIETARIO + " ," + DbContrato.MisProyectos.COLUMN_FECHA_INICIO + " ," + DbContrato.MisProyectos.COLUMN_FECHA_FIN + " ," + DbContrato.MisProyectos.COLUMN_PRESTACIONES + " ," + DbContrato.MisProyectos.COLUMN_ADMINISTRACION + " ," + DbContrato.MisProyectos.COLUMN_IMPREVISTOS + " ," + DbContrato.MisProyectos.COLUMN_UTILIDAD + " ," + DbContrato.MisProyectos.COLUMN_ITBMS + " FROM " + DbContrato.MisProyectos.TABLE_NAME + " WHERE " + DbContrato.MisProyectos.COLUMN_ID_PROYECTO + " = " + idProyectoAbierto + " ;", null);
            cursorSettings.moveToFirst();
            for (int j = 0; j < 5; j++) {
                // Un proyecto recién creado tiene estos campos en NULL
                if (cursorSettings.getString(j) == null || cursorSettings.getString(j).equals("")) {
                    cursorSettings.close();
                    Toast.makeText(context, "Complete Los Campos Obligatorios", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            for (int j = 5; j < 10; j++) {
                // getPresupOciones(j - 5) maps options 0..4 onto columns 5..9; for example, with
                // option 1 on and administracion stored as 0, the check fails at j = 6 and the
                // method returns false.
                if (((VariablesGlobales) actividad.getApplication()).getPresupOciones(j - 5) && cursorSettings.getFloat(j) == 0) {
                    cursorSettings.close();
                    Toast.makeText(context, "Complete Los Campos Obligatorios", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            cursorSettings.close();

        }
        return true;
    }

    /**
     * Counts the rows of each named table and returns false at the first empty one; an empty array
     * returns true. Names are concatenated into the SQL unquoted, so each must be a valid table
     * name as written.
     */
    boolean verificarValoresTablas(String[] verificar) {


        for (String s : verificar) {

            Cursor curTablas = base_apus.rawQuery("SELECT COUNT(*) FROM " + s, null);
            curTablas.moveToFirst();
            if (curTablas.getInt(0) == 0) {
                curTablas.close();
                return false;
            }
            curTablas.close();
        }
        return true;
    }

    /**
     * Single-table form of verificarValoresTablas that queries the given database instead of
     * base_apus.
     */
    boolean verificarValoresTabla(String verificar, SQLiteDatabase db) {


        Cursor curTablas = db.rawQuery("SELECT COUNT(*) FROM " + verificar, null);
        curTablas.moveToFirst();
        if (curTablas.getInt(0) == 0) {
            curTablas.close();
            return false;
        }

        curTablas.close();
        return true;
    }

    /**
     * Counts matching entries in sqlite_master, so an existing empty table returns true.
     */
    private boolean verificarTablaExiste(String verificar, SQLiteDatabase db) {


        Cursor curTablas = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name = ?", new String[]{verificar});
        curTablas.moveToFirst();
        if (curTablas.getInt(0) == 0) {

            curTablas.close();
            return false;
        }

        curTablas.close();
        return true;
    }

    /**
     * True when mis_proyectos has at least one row whose nombre_archivo equals the given name.
     */
    private boolean verificarTablaEnRegistro(String verificar) {


        Cursor curTablas = base_apus.rawQuery("SELECT COUNT(*) FROM " + DbContrato.MisProyectos.TABLE_NAME + " WHERE " + DbContrato.MisProyectos.COLUMN_NOMBRE_ARCHIVO + "= ?;", new String[]{verificar});
        curTablas.moveToFirst();
        if (curTablas.getInt(0) == 0) {
            curTablas.close();
            return false;
        }

        curTablas.close();
        return true;
    }

    /**
     * Reconciles the registry with the tables present. It first registers every apus_ table
     * missing from mis_proyectos, then deletes registry rows whose apus_<name> table no longer
     * exists. Reads go through base_apus and writes through db. An exception stops the pass, its
     * message is printed, and the cursor is closed afterwards.
     */
    void verificarMisProyectos(SQLiteDatabase db) {
        String nombreTemp;


        Cursor cursorProyectosLocales = base_apus.rawQuery("SELECT name FROM sqlite_master WHERE type= 'table' AND name LIKE '%apus_%'", null);
        cursorProyectosLocales.moveToFirst();
        try {
            // Registra los proyectos que tienen tablas locales pero no están en el registro
            if (cursorProyectosLocales.getCount() > 0) {
                do {
                    // Strips the prefix to recover the project name, e.g. table apus_obra1 gives
                    // obra1; replace removes every occurrence of apus_, not only the leading one.
                    nombreTemp = cursorProyectosLocales.getString(0).replace("apus_", "");
                    if (!verificarTablaEnRegistro(nombreTemp)) {
                        // The inserted row carries only nombre_archivo, so the user and settings
                        // columns stay NULL.
                        db.execSQL("INSERT INTO " + DbContrato.MisProyectos.TABLE_NAME + "(" + DbContrato.MisProyectos.COLUMN_NOMBRE_ARCHIVO + ") VALUES (?);", new Object[]{nombreTemp});
                    }
                } while (cursorProyectosLocales.moveToNext());
            }

            cursorProyectosLocales.close();

            // Elimina del registro los proyectos cuyas tablas ya no existen
            cursorProyectosLocales = base_apus.rawQuery("SELECT " + DbContrato.MisProyectos.COLUMN_NOMBRE_ARCHIVO + " FROM " + DbContrato.MisProyectos.TABLE_NAME + " WHERE 1;", null);
            cursorProyectosLocales.moveToFirst();


            if (cursorProyectosLocales.getCount() > 0) {
                do {
                    nombreTemp = "apus_";
                    // Rebuilds the table name from the registry entry for the existence check,
                    // e.g. obra1 gives apus_obra1.
                    nombreTemp = nombreTemp + cursorProyectosLocales.getString(0);
                    if (!verificarTablaExiste(nombreTemp, db)) {
                        db.execSQL("DELETE FROM " + DbContrato.MisProyectos.TABLE_NAME + " WHERE +" + DbContrato.MisProyectos.COLUMN_NOMBRE_ARCHIVO + "= ?;", new Object[]{cursorProyectosLocales.getString(0)});
                    }
                } while (cursorProyectosLocales.moveToNext());
            }
        }catch (Exception e){
            System.out.println(e.getMessage());
        }


        // Also reached after the catch, so a cursor left open by an exception is closed here.
        cursorProyectosLocales.close();
    }




    void setCategoriaCargada(boolean categoriaCargada) {
        this.categoriaCargada = categoriaCargada;
    }

    void setInsumoCargado(boolean insumoCargado) {
        this.insumoCargado = insumoCargado;
    }

    void setApbCargado(boolean apbCargado) {
        this.apbCargado = apbCargado;
    }


    boolean isCategoriaCargada() {
        return categoriaCargada;
    }

    boolean isInsumoCargado() {
        return insumoCargado;
    }

    boolean isApbCargado() {
        return apbCargado;
    }

    void setApbInsumoCargado(boolean apbInsumoCargado) {
        this.apbInsumoCargado = apbInsumoCargado;
    }

    void setApuCargado(boolean apuCargado) {
        this.apuCargado = apuCargado;
    }

    void setApuInsumoCargado(boolean apuInsumoCargado) {
        this.apuInsumoCargado = apuInsumoCargado;
    }

    boolean isApbInsumoCargado() {
        return apbInsumoCargado;
    }

    boolean isApuCargado() {
        return apuCargado;
    }

    boolean isApuInsumoCargado() {
        return apuInsumoCargado;
    }


    boolean isCaracteristicasCargada() {
        return caracteristicasCargada;
    }

    void setCaracteristicasCargada(boolean caracteristicasCargada) {
        this.caracteristicasCargada = caracteristicasCargada;
    }


    /**
     * Holds one supply's id and price from the constructor; name, unit, type and creator are
     * filled later through setValores and stay null until then.
     */
    static class RestaurarInsumos{
        private int codigoInsumo;
        private float precioInsumo;
        private String nombreInsumo;
        private String unidadInsumo;
        private String tipoInsumo;
        private String userCreador;

        RestaurarInsumos(int codigoInsumo,float precioInsumo){
            this.codigoInsumo = codigoInsumo;
            this.precioInsumo = precioInsumo;
        }

        void setValores(String nombreInsumo,String unidadInsumo,String tipoInsumo,String userCreador){

            this.nombreInsumo = nombreInsumo;
            this.unidadInsumo = unidadInsumo;
            this.tipoInsumo = tipoInsumo;
            this.userCreador = userCreador;
        }
    }

}
