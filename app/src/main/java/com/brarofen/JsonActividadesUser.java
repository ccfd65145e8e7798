/*
 * Fetches a JSON array from a URL on a background thread and then, on the UI thread, applies it to
 * the local SQLite database in the way selected by clave. The bulk download keys stage the server
 * rows in temptable, remove the local rows whose user_creador is not 'master', and copy the staged
 * rows in. The project keys rebuild the project list or fill per-project tables named after a
 * file, and the remaining keys insert, update or delete one record. jsonMatriz is the only state
 * carried from doInBackground to onPostExecute, and datos is opened anew at the start of each
 * onPostExecute. The first constructor wires a status TextView and an IntentoActividad whose
 * intento() most cases call to go on; the second wires a DesarrollarActividades that receives the
 * affected id, the key and a list of attribute strings.
 */
package com.brarofen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes no inputs and reports no progress. The String result is the raw response text, but
 * onPostExecute works from jsonMatriz rather than from that argument.
 */
public class JsonActividadesUser extends AsyncTask<Void, Void, String> {

    /**
     * Full URL fetched in doInBackground; nothing is appended to it, so any parameters the server
     * needs must already be part of it.
     */
    private String address;
    /**
     * Set only by the second constructor and otherwise 0. The delete and modify cases use it as
     * the id of the apu or apb row to act on, and several cases send it back to
     * desarrolloActividad as the id or as the last attribute.
     */
    private int indiceTabla;
    /**
     * Reset in onPreExecute and built from address in doInBackground.
     */
    private URL url;
    /**
     * Parsed response, written on the background thread and read in onPostExecute; AsyncTask runs
     * onPostExecute only after doInBackground has returned. It stays null if parsing failed, but
     * in that case the task is cancelled and onPostExecute is not reached.
     */
    private JSONArray jsonMatriz;
    private Context contexto;
    /**
     * Helper created at the start of onPostExecute; base_apus is the database that every case
     * reads and writes through.
     */
    private DbHelper datos;
    /**
     * Key chosen by the caller that selects the switch case in onPostExecute; the create and
     * insert cases also forward it as the action name.
     */
    private String clave;
    /**
     * Continuation set only by the first constructor; most cases call intento() once their local
     * work has finished.
     */
    private IntentoActividad intentoActividad;
    /**
     * Receiver set only by the second constructor. The record-level cases report their outcome to
     * it, using -1 as the id when the server answer was empty or an error occurred.
     */
    private DesarrollarActividades desarrollarActividades;
    /**
     * Status label set only by the first constructor. The download cases and
     * actualizar_mis_proyectos_locales write progress text to it, and doInBackground posts the
     * connection error to it.
     */
    private TextView tvMensajeDinamico;

    /**
     * Used for chained downloads and project work. It leaves desarrollarActividades null and
     * indiceTabla at 0, so the record-level cases, which report to desarrollarActividades, expect
     * the other constructor.
     */
    JsonActividadesUser(String address, Context contexto, IntentoActividad intentoActividad, String clave, TextView tvMensajeDinamico){
        this.address=address;
        this.contexto=contexto;
        this.intentoActividad=intentoActividad;
        this.clave=clave;
        this.tvMensajeDinamico=tvMensajeDinamico;
    }
    /**
     * Used for single-record edits. It leaves intentoActividad and tvMensajeDinamico null, so the
     * download and project cases, which write progress text or call intento(), expect the first
     * constructor.
     */
    JsonActividadesUser(String address, Context contexto, DesarrollarActividades desarrollarActividades, String clave, int indiceTabla){
        this.address=address;
        this.desarrollarActividades=desarrollarActividades;
        this.clave=clave;
        this.contexto=contexto;
        this.indiceTabla=indiceTabla;
    }
    @Override
    protected void onPreExecute() {
        // Starts with no URL; doInBackground builds it from address.
        url=null;
    }
    /**
     * Runs off the UI thread, so it touches views only through post. It reads the whole response
     * as text and requires the top-level value to be a JSON array; an object, an empty body or an
     * HTML page throws and goes to the catch.
     */
    @Override
    protected String doInBackground(Void... params) {
        String jsonText="";
        try {
            url=new URL(address);
            // The cast assumes getContent returns a stream for this URL. Any other content object
            // throws ClassCastException, which the catch handles like every other failure.
            InputStream is= (InputStream) url.getContent();
            // Decoding is fixed to UTF-8 whatever charset the server declares, so accented names
            // arrive intact only when the server sends UTF-8.
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            // The whole body is read before parsing starts.
            jsonText = readAll(rd);
            // Closing the BufferedReader also closes the wrapped reader and stream.
            rd.close();
            // Example: a body of [{"id_insumo":"7"}] gives a one-element array, while a body of {}
            // or an empty string throws JSONException.
            jsonMatriz=new JSONArray(jsonText);


        } catch (Exception e) {
            // El error se muestra en pantalla; si no, la cadena de descargas se detiene sin aviso
            if (tvMensajeDinamico != null)
                tvMensajeDinamico.post(() -> tvMensajeDinamico.setText("Error de conexi\u00f3n"));
            // Cancelling from inside doInBackground makes AsyncTask skip onPostExecute, so no
            // switch case runs and no database helper is opened for the failed request.
            this.cancel(true);
            // The null result is discarded because the task is already cancelled.
            return null;
        }

        // The raw text becomes the onPostExecute argument s.
        return jsonText;
    }
    /**
     * Runs on the UI thread only after the download parsed. Every case reads jsonMatriz, and the
     * helper opened here is closed after the switch as well as earlier in the cases that close it
     * before continuing.
     */
    @Override
    protected void onPostExecute(String s) {
        // A new helper is opened on every callback and closed once its case has run.
        datos = new DbHelper(contexto);
        // Each case declares temptable with its own columns through CREATE TABLE IF NOT EXISTS,
        // which would keep a leftover table of another shape, so any earlier one is dropped first.
        datos.base_apus.execSQL("DROP TABLE IF EXISTS temptable");
        // Scratch holders for JSON values. Each case assigns the ones it reads, and they stay
        // strings until SQLite converts them by column type.
        String id_proyectos,nombre_apu,unidad_apu,categoria,formula,nombre_archivo,imagen,id_apu,id_insumo,id_apb,cantidad,id_apu_insumo,exacto,nombre_insumo,unidad_insumo,tipo_insumo,precio_insumo,user_creador;

        // clave must match one of these strings exactly, including spaces versus underscores. An
        // unknown key does nothing.
        switch (clave) {
            case "descarga insumos":
                // The percentages are fixed per key: 20 here, 40 for apu_insumo, 60 for apus, 80
                // for apb_insumo and 100 for apbs.
                tvMensajeDinamico.setText("Descargando datos del usuario 20%");
                // The downloaded rows are staged in temptable before replacing the user's local rows
                String TABLE = "CREATE TABLE IF NOT EXISTS temptable (" + "id_insumo INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," + "nombre_insumo TEXT," + "unidad_insumo TEXT," + "precio_insumo REAL," + "tipo_insumo TEXT," + "user_creador TEXT);";
                // The staging table has the columns named by the INSERT into insumos below. It
                // keeps the server ids as given, because an explicit id value overrides
                // AUTOINCREMENT.
                datos.base_apus.execSQL(TABLE);

                try {
                    // Every object must carry all six keys, because getString throws JSONException
                    // on a missing one and jumps to the catch before any local row is deleted. An
                    // empty array leaves temptable empty; the steps below then remove every
                    // non-master supply and insert nothing.
                    for (int i = 0; i < jsonMatriz.length(); i++) {
                        JSONObject insumos = jsonMatriz.getJSONObject(i);
                        id_insumo = insumos.getString("id_insumo");
                        nombre_insumo = insumos.getString("nombre_insumo");
                        unidad_insumo = insumos.getString("unidad_insumo");
                        precio_insumo = insumos.getString("precio_insumo");
                        tipo_insumo = insumos.getString("tipo_insumo");
                        user_creador = insumos.getString("user_creador");

                        // Values go in as strings, and SQLite column affinity turns numeric text
                        // into numbers. For example, "12.50" is stored as the REAL 12.5 in
                        // precio_insumo and "7" as the integer key 7.
                        ContentValues insValues = new ContentValues();
                        insValues.put("id_insumo", id_insumo);
                        insValues.put("nombre_insumo", nombre_insumo);
                        insValues.put("unidad_insumo", unidad_insumo);
                        insValues.put("precio_insumo", precio_insumo);
                        insValues.put("tipo_insumo", tipo_insumo);
                        insValues.put("user_creador", user_creador);

                        // SQLiteDatabase.insert reports a rejected row, such as a repeated
                        // id_insumo, by returning -1 instead of throwing. A duplicate in the
                        // response is therefore skipped and the first copy kept.
                        datos.base_apus.insert("temptable", null, insValues);
                    }
                    // The first row of usuario_contrasena is taken as the signed-in user, with
                    // column 1 as that user's name. An empty table makes getString throw, which
                    // ends the case in the catch with nothing deleted.
                    Cursor leerUsuarioConectado = datos.base_apus.rawQuery("SELECT * FROM usuario_contrasena WHERE 1;", null);
                    leerUsuarioConectado.moveToFirst();
                    String nombreUser = leerUsuarioConectado.getString(1);

                    // Column 1 of each mis_proyectos row supplies the suffix of that project's own
                    // tables, as used in the DELETE below.
                    Cursor proyectosUser = datos.base_apus.rawQuery("SELECT * FROM mis_proyectos WHERE nombre_usuario_mis_proyectos=? ;", new String[]{String.valueOf(nombreUser)});
                    proyectosUser.moveToFirst();

                    // Local supplies of this user that no longer exist on the server
                    Cursor eliminarInsumoLocal = datos.base_apus.rawQuery("SELECT * FROM insumos LEFT OUTER JOIN temptable ON temptable.id_insumo=insumos.id_insumo WHERE temptable.id_insumo IS null AND insumos.user_creador=?;", new String[]{String.valueOf(nombreUser)});
                    String comando;
                    // For each project, the stale-supply cursor is rewound and each stale id is
                    // deleted from that project's apu_insumo table. Example: 2 projects and 3
                    // stale supplies issue up to 6 DELETE statements. The isLast guards keep each
                    // cursor on a valid row, since the loop counters, not the cursor moves, bound
                    // the iterations.
                    for (int i = 0; i < proyectosUser.getCount(); i++) {
                        eliminarInsumoLocal.moveToFirst();
                        // A project whose tables are not on this device yet has nothing to clean.
                        for (int j = 0; j < eliminarInsumoLocal.getCount() && !datos.verificarProyectoNOExiste(proyectosUser.getString(1), datos.base_apus, false); j++) {
                            // The table name is built from the project value and quoted by
                            // identificador, because a bound parameter can carry only values, not
                            // table names.
                            comando = "DELETE FROM " + identificador("apu_insumo_" + proyectosUser.getString(1)) + " WHERE id_insumo=?;";
                            datos.base_apus.execSQL(comando, new Object[]{eliminarInsumoLocal.getInt(0)});
                            if (!eliminarInsumoLocal.isLast()) {
                                eliminarInsumoLocal.moveToNext();
                            }
                        }
                        if (!proyectosUser.isLast()) {
                            proyectosUser.moveToNext();
                        }
                    }

                    // temptable now holds exactly the server's rows for this key, and they become
                    // the new non-master supplies.
                    Cursor pasarInsumosALocales = datos.base_apus.rawQuery("SELECT * FROM temptable WHERE 1", null);
                    pasarInsumosALocales.moveToFirst();
                    // The stale-row cleanup above has to come before this delete, because its join
                    // finds stale ids by comparing the existing local supplies with temptable.
                    // Rows whose user_creador is 'master' are kept.
                    datos.base_apus.execSQL("DELETE FROM insumos WHERE user_creador!='master';");

                    String sqlCommando;
                    for (int i = 0; i < pasarInsumosALocales.getCount(); i++) {
                        sqlCommando = "INSERT INTO insumos(id_insumo,nombre_insumo,unidad_insumo,precio_insumo,tipo_insumo,user_creador) VALUES (?,?,?,?,?,?);";
                        // Columns are read by position in temptable's declared order: 0 id, 1
                        // name, 2 unit, 3 price as a double, 4 type and 5 creator.
                        datos.base_apus.execSQL(sqlCommando, new Object[]{pasarInsumosALocales.getInt(0), pasarInsumosALocales.getString(1), pasarInsumosALocales.getString(2), pasarInsumosALocales.getDouble(3), pasarInsumosALocales.getString(4), pasarInsumosALocales.getString(5)});
                        if (!pasarInsumosALocales.isLast()) {
                            pasarInsumosALocales.moveToNext();
                        }
                    }
                    // All four cursors are closed before temptable is dropped and before control
                    // moves on.
                    pasarInsumosALocales.close();
                    eliminarInsumoLocal.close();
                    proyectosUser.close();
                    leerUsuarioConectado.close();
                    // Dropped on success so that the next key starts from nothing; the drop at the
                    // top of onPostExecute covers runs that stopped in the catch.
                    datos.base_apus.execSQL("DROP TABLE IF EXISTS temptable");
                    // The next step runs only when the first constructor supplied
                    // intentoActividad. With the second constructor nothing continues.
                    if (intentoActividad != null) {
                        // Closed before intento() hands control on; the close after the switch
                        // runs again once the case breaks.
                        datos.close();
                        intentoActividad.intento();
                    }
                } catch (Exception e) {
                    // A failure closes the helper and only prints the message. intento() is not
                    // called, so the chain stops here and the label keeps the last progress text.
                    datos.close();
                    System.out.println(e.getMessage());

                }
                break;
            case "descarga apu_insumo":
                // Same staging pattern as the supplies case, but with no stale-row pass: the
                // server list simply replaces every non-master link.
                tvMensajeDinamico.setText("Descargando datos del usuario 40%");
                // id_apu_insumo is the staging key, so an object that repeats another's
                // id_apu_insumo is dropped when insert returns -1.
                TABLE = "CREATE TABLE IF NOT EXISTS temptable (" + "id_apu INTEGER NOT NULL," + "id_insumo INTEGER," + "id_apb INTEGER," + "cantidad REAL," + "id_apu_insumo INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," + "exacto INTEGER," + "formula TEXT," + "user_creador TEXT," + "FOREIGN KEY (id_apu) REFERENCES apus(id_apu)," + "FOREIGN KEY (id_insumo) REFERENCES insumos(id_insumo)," + "FOREIGN KEY (id_apb) REFERENCES apbs(id_apb));";

                datos.base_apus.execSQL(TABLE);


                try {
                    // Each object needs all eight keys, formula included. A missing key ends in
                    // the catch before the local delete.
                    for (int i = 0; i < jsonMatriz.length(); i++) {
                        JSONObject apuInsumo = jsonMatriz.getJSONObject(i);
                        id_apu = apuInsumo.getString("id_apu");
                        id_insumo = apuInsumo.getString("id_insumo");
                        id_apb = apuInsumo.getString("id_apb");
                        cantidad = apuInsumo.getString("cantidad");
                        id_apu_insumo = apuInsumo.getString("id_apu_insumo");
                        exacto = apuInsumo.getString("exacto");
                        formula = apuInsumo.getString("formula");
                        user_creador = apuInsumo.getString("user_creador");

                        ContentValues apuInsumoValues = new ContentValues();
                        apuInsumoValues.put("id_apu", id_apu);
                        apuInsumoValues.put("id_insumo", id_insumo);
                        apuInsumoValues.put("id_apb", id_apb);
                        apuInsumoValues.put("cantidad", cantidad);
                        apuInsumoValues.put("id_apu_insumo", id_apu_insumo);
                        apuInsumoValues.put("exacto", exacto);
                        apuInsumoValues.put("formula", formula);
                        apuInsumoValues.put("user_creador", user_creador);

                        datos.base_apus.insert("temptable", null, apuInsumoValues);
                    }
                    // The delete runs only after every object has been staged, so a malformed
                    // response leaves the local links untouched.
                    datos.base_apus.execSQL("DELETE FROM apu_insumo WHERE user_creador!='master';");

                    Cursor pasarApuInsumosALocales = datos.base_apus.rawQuery("SELECT * FROM temptable WHERE 1;", null);
                    pasarApuInsumosALocales.getCount();
                    pasarApuInsumosALocales.moveToFirst();
                    // Positions follow temptable's declaration: 0 id_apu, 1 id_insumo, 2 id_apb, 3
                    // cantidad as a double, 4 id_apu_insumo, 5 exacto, 6 formula and 7
                    // user_creador.
                    for (int i = 0; i < pasarApuInsumosALocales.getCount(); i++) {
                        datos.base_apus.execSQL("INSERT INTO apu_insumo(id_apu,id_insumo,id_apb,cantidad,id_apu_insumo,exacto,formula,user_creador) VALUES (?,?,?,?,?,?,?,?);",
                                new Object[]{pasarApuInsumosALocales.getInt(0),
                                        pasarApuInsumosALocales.getInt(1),
                                        pasarApuInsumosALocales.getInt(2),
                                        pasarApuInsumosALocales.getDouble(3),
                                        pasarApuInsumosALocales.getInt(4),
                                        pasarApuInsumosALocales.getInt(5),
                                        pasarApuInsumosALocales.getString(6),
                                        pasarApuInsumosALocales.getString(7)});
                        if (!pasarApuInsumosALocales.isLast()) {
                            pasarApuInsumosALocales.moveToNext();
                        }
                    }
                    pasarApuInsumosALocales.close();
                    datos.base_apus.execSQL("DROP TABLE IF EXISTS temptable");
                    if (intentoActividad != null) {
                        datos.close();
                        intentoActividad.intento();
                    }
                } catch (Exception e) {
                    datos.close();
                    System.out.println(e.getMessage());

                }
                break;
            case "descarga apbs":
                // Stages apb rows with id, name, unit and creator, then replaces the non-master
                // local apbs with them.
                tvMensajeDinamico.setText("Descargando datos del usuario 100%");
                TABLE = "CREATE TABLE IF NOT EXISTS temptable (" + "id_apb INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," + "nombre_apb TEXT," + "unidad_apb TEXT," + "user_creador TEXT);";
                datos.base_apus.execSQL(TABLE);
                try {
                    for (int i = 0; i < jsonMatriz.length(); i++) {
                        JSONObject apbs = jsonMatriz.getJSONObject(i);
                        id_apb = apbs.getString("id_apb");
                        String nombre_apb = apbs.getString("nombre_apb");
                        String unidad_apb = apbs.getString("unidad_apb");
                        user_creador = apbs.getString("user_creador");

                        ContentValues apbValues = new ContentValues();
                        apbValues.put("id_apb", id_apb);
                        apbValues.put("nombre_apb", nombre_apb);
                        apbValues.put("unidad_apb", unidad_apb);
                        apbValues.put("user_creador", user_creador);

                        datos.base_apus.insert("temptable", null, apbValues);
                    }
                    // As in the other download cases, the local delete waits until the whole array
                    // has been staged.
                    datos.base_apus.execSQL("DELETE FROM apbs WHERE user_creador!='master';");
                    Cursor pasarApbsALocales = datos.base_apus.rawQuery("SELECT * FROM temptable WHERE 1 ;", null);
                    pasarApbsALocales.moveToFirst();
                    for (int i = 0; i < pasarApbsALocales.getCount(); i++) {
                        // Positions follow temptable: 0 id_apb, 1 nombre_apb, 2 unidad_apb and 3
                        // user_creador.
                        datos.base_apus.execSQL("INSERT INTO apbs(id_apb,nombre_apb,unidad_apb,user_creador) VALUES (?,?,?,?);",
                                new Object[]{pasarApbsALocales.getInt(0),
                                        pasarApbsALocales.getString(1),
                                        pasarApbsALocales.getString(2),
                                        pasarApbsALocales.getString(3)});
                        if (!pasarApbsALocales.isLast()) {
                            pasarApbsALocales.moveToNext();
                        }
                    }
                    pasarApbsALocales.close();
                    datos.base_apus.execSQL("DROP TABLE IF EXISTS temptable");
                    if (intentoActividad != null) {
                        datos.close();
                        intentoActividad.intento();
                    }
                } catch (Exception e) {

                    // Printing before closing has the same effect as in the other cases: intento()
                    // is skipped and the helper is closed.
                    System.out.println(e.getMessage());
                    datos.close();
                }
                break;

            case "descarga apus":
                tvMensajeDinamico.setText("Descargando datos del usuario 60%");
                // refuerzo and generador are INTEGER columns here, so numeric text from the server
                // is stored as integers.
                TABLE = "CREATE TABLE IF NOT EXISTS temptable (" + "id_apu INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," + "nombre_apu TEXT," + "unidad_apu TEXT," + "categoria INTEGER," + "refuerzo INTEGER," + "imagen TEXT," + "generador INTEGER," + "formula TEXT," + "user_creador TEXT," + "FOREIGN KEY (categoria) REFERENCES categorias(id_categoria));";
                datos.base_apus.execSQL(TABLE);
                try {
                    // Each object needs nine keys: id_apu, nombre_apu, unidad_apu, categoria,
                    // refuerzo, imagen, generador, formula and user_creador.
                    for (int i = 0; i < jsonMatriz.length(); i++) {
                        JSONObject apus = jsonMatriz.getJSONObject(i);
                        id_apu = apus.getString("id_apu");
                        nombre_apu = apus.getString("nombre_apu");
                        unidad_apu = apus.getString("unidad_apu");
                        categoria = apus.getString("categoria");
                        String refuerzo = apus.getString("refuerzo");
                        imagen = apus.getString("imagen");
                        String generador = apus.getString("generador");
                        formula = apus.getString("formula");
                        user_creador = apus.getString("user_creador");

                        ContentValues apusValues = new ContentValues();
                        apusValues.put("id_apu", id_apu);
                        apusValues.put("nombre_apu", nombre_apu);
                        apusValues.put("unidad_apu", unidad_apu);
                        apusValues.put("categoria", categoria);
                        apusValues.put("refuerzo", refuerzo);
                        apusValues.put("imagen", imagen);
                        apusValues.put("generador", generador);
                        apusValues.put("formula", formula);
                        apusValues.put("user_creador", user_creador);

                        datos.base_apus.insert("temptable", null, apusValues);
                    }
                    // Non-master apus are removed only after the full response has been staged.
                    datos.base_apus.execSQL("DELETE FROM apus WHERE user_creador!='master';");
                    Cursor pasarApusALocales = datos.base_apus.rawQuery("SELECT * FROM temptable WHERE 1 ;", null);
                    pasarApusALocales.moveToFirst();
                    for (int i = 0; i < pasarApusALocales.getCount(); i++) {
                        // categoria, refuerzo and generador are read back with getInt at positions
                        // 3, 4 and 6; the text columns are read with getString.
                        datos.base_apus.execSQL("INSERT INTO apus(id_apu,nombre_apu,unidad_apu,categoria,refuerzo,imagen,generador,formula,user_creador) VALUES (?,?,?,?,?,?,?,?,?);",
                                new Object[]{pasarApusALocales.getInt(0),
                                        pasarApusALocales.getString(1),
                                        pasarApusALocales.getString(2),
                                        pasarApusALocales.getInt(3),
                                        pasarApusALocales.getInt(4),
                                        pasarApusALocales.getString(5),
                                        pasarApusALocales.getInt(6),
                                        pasarApusALocales.getString(7),
                                        pasarApusALocales.getString(8)});
                        if (!pasarApusALocales.isLast()) {
                            pasarApusALocales.moveToNext();
                        }
                    }
                    pasarApusALocales.close();
                    datos.base_apus.execSQL("DROP TABLE IF EXISTS temptable");
                    if (intentoActividad != null) {
                        datos.close();
                        intentoActividad.intento();
                    }
                } catch (Exception e) {
                    datos.close();
                    System.out.println(e.getMessage());

                }

                break;
            case "descarga apb_insumo":
                tvMensajeDinamico.setText("Descargando datos del usuario 80%");
                // id_apb_insumo is the staging key; each object carries id_apb, id_insumo,
                // cantidad, id_apb_insumo and user_creador.
                TABLE = "CREATE TABLE IF NOT EXISTS temptable (" + "id_apb INTEGER NOT NULL," + " id_insumo INTEGER," + " cantidad REAL," + " id_apb_insumo INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," + "user_creador TEXT," + "FOREIGN KEY (id_apb) REFERENCES apbs(id_apb)," + "FOREIGN KEY (id_insumo) REFERENCES insumos(id_insumo));";
                datos.base_apus.execSQL(TABLE);
                try {
                    for (int i = 0; i < jsonMatriz.length(); i++) {
                        JSONObject apbInsumo = jsonMatriz.getJSONObject(i);
                        id_apb = apbInsumo.getString("id_apb");
                        id_insumo = apbInsumo.getString("id_insumo");
                        cantidad = apbInsumo.getString("cantidad");
                        String id_apb_insumo = apbInsumo.getString("id_apb_insumo");
                        user_creador = apbInsumo.getString("user_creador");

                        ContentValues apbInsumoValues = new ContentValues();
                        apbInsumoValues.put("id_apb", id_apb);
                        apbInsumoValues.put("id_insumo", id_insumo);
                        apbInsumoValues.put("cantidad", cantidad);
                        apbInsumoValues.put("id_apb_insumo", id_apb_insumo);
                        apbInsumoValues.put("user_creador", user_creador);

                        datos.base_apus.insert("temptable", null, apbInsumoValues);
                    }
                    // Non-master apb links are replaced only after all objects have been staged.
                    datos.base_apus.execSQL("DELETE FROM apb_insumo WHERE user_creador!='master';");
                    Cursor pasarApbInsumosALocales = datos.base_apus.rawQuery("SELECT * FROM temptable WHERE 1;", null);
                    pasarApbInsumosALocales.moveToFirst();
                    for (int i = 0; i < pasarApbInsumosALocales.getCount(); i++) {
                        // Positions: 0 id_apb, 1 id_insumo, 2 cantidad as a double, 3
                        // id_apb_insumo and 4 user_creador.
                        datos.base_apus.execSQL("INSERT INTO apb_insumo(id_apb,id_insumo,cantidad,id_apb_insumo,user_creador) VALUES (?,?,?,?,?);",
                                new Object[]{pasarApbInsumosALocales.getInt(0),
                                        pasarApbInsumosALocales.getInt(1),
                                        pasarApbInsumosALocales.getDouble(2),
                                        pasarApbInsumosALocales.getInt(3),
                                        pasarApbInsumosALocales.getString(4)});
                        if (!pasarApbInsumosALocales.isLast()) {
                            pasarApbInsumosALocales.moveToNext();
                        }
                    }
                    pasarApbInsumosALocales.close();
                    datos.base_apus.execSQL("DROP TABLE IF EXISTS temptable");
                    if (intentoActividad != null) {
                        datos.close();
                        intentoActividad.intento();
                    }
                } catch (Exception e) {
                    datos.close();
                    System.out.println(e.getMessage());
                }
                break;
            case "descargar_proyectos_user":
                try {
                    // contexto must be an Activity whose Application object is VariablesGlobales;
                    // otherwise the casts throw and the catch prints the trace. The open file name
                    // kept there becomes the suffix of the three target tables.
                    String nombreArchivo=((VariablesGlobales)((Activity) contexto).getApplication()).getNombreArchivoAbierto();

                    // Only the first element of the response is used. Its three fields hold JSON
                    // arrays encoded as strings, so each is parsed a second time; a field value of
                    // "[]" gives an empty array, and that table then receives nothing.
                    JSONArray jsonApuInsumoCantidad= new JSONArray(jsonMatriz.getJSONObject(0).getString("apu_insumo_cantidad_"));
                    JSONArray jsonApuInsumo= new JSONArray(jsonMatriz.getJSONObject(0).getString("apu_insumo_"));
                    JSONArray jsonApus=new JSONArray(jsonMatriz.getJSONObject(0).getString("apus_"));

                    // Rows are added to whatever the project tables already hold, and nothing is
                    // deleted first. insert returns -1 rather than throwing when a table is absent
                    // or a row is rejected, so such rows are passed over.
                    for(int i=0;i<jsonApus.length();i++){
                        JSONObject jsonObjectApus=jsonApus.getJSONObject(i);
                        id_apu=jsonObjectApus.getString("id_apu");
                        nombre_apu=jsonObjectApus.getString("nombre_apu");
                        unidad_apu=jsonObjectApus.getString("unidad_apu");
                        categoria=jsonObjectApus.getString("categoria");
                        String refuerzo=jsonObjectApus.getString("refuerzo");
                        imagen=jsonObjectApus.getString("imagen");

                        ContentValues valuesApusProyecto=new ContentValues();
                        valuesApusProyecto.put("id_apu",id_apu);
                        valuesApusProyecto.put("nombre_apu",nombre_apu);
                        valuesApusProyecto.put("unidad_apu",unidad_apu);
                        valuesApusProyecto.put("categoria",categoria);
                        valuesApusProyecto.put("refuerzo",refuerzo);
                        valuesApusProyecto.put("imagen",imagen);

                        // Example: with the open file obra1, the target is the quoted name
                        // "apus_obra1".
                        datos.base_apus.insert(identificador("apus_"+nombreArchivo), null, valuesApusProyecto);
                    }

                    for(int i=0;i<jsonApuInsumo.length();i++){
                        JSONObject jsonObjectApuInsumo=jsonApuInsumo.getJSONObject(i);
                        id_apu=jsonObjectApuInsumo.getString("id_apu");
                        id_insumo=jsonObjectApuInsumo.getString("id_insumo");
                        id_apb=jsonObjectApuInsumo.getString("id_apb");
                        cantidad=jsonObjectApuInsumo.getString("cantidad");
                        id_apu_insumo=jsonObjectApuInsumo.getString("id_apu_insumo");
                        exacto=jsonObjectApuInsumo.getString("exacto");

                        ContentValues valuesApuInsumoProyecto=new ContentValues();
                        valuesApuInsumoProyecto.put("id_apu",id_apu);
                        valuesApuInsumoProyecto.put("id_insumo",id_insumo);
                        valuesApuInsumoProyecto.put("id_apb",id_apb);
                        valuesApuInsumoProyecto.put("cantidad",cantidad);
                        valuesApuInsumoProyecto.put("id_apu_insumo",id_apu_insumo);
                        valuesApuInsumoProyecto.put("exacto",exacto);

                        datos.base_apus.insert(identificador("apu_insumo_"+nombreArchivo), null, valuesApuInsumoProyecto);
                    }
                    for(int i=0;i<jsonApuInsumoCantidad.length();i++){
                        JSONObject jsonObjectApuInsumoCantidad=jsonApuInsumoCantidad.getJSONObject(i);
                        id_apu=jsonObjectApuInsumoCantidad.getString("id_apu");
                        cantidad=jsonObjectApuInsumoCantidad.getString("cantidad");
                        String id_apu_cantidad=jsonObjectApuInsumoCantidad.getString("id_apu_cantidad");

                        ContentValues valuesApuInsumoCantidadProyecto=new ContentValues();
                        valuesApuInsumoCantidadProyecto.put("id_apu",id_apu);
                        valuesApuInsumoCantidadProyecto.put("cantidad",cantidad);
                        valuesApuInsumoCantidadProyecto.put("id_apu_cantidad",id_apu_cantidad);

                        // apu_insumo_cantidad rows hold only id_apu, cantidad and id_apu_cantidad.
                        datos.base_apus.insert(identificador("apu_insumo_cantidad_"+nombreArchivo), null, valuesApuInsumoCantidadProyecto);
                    }

                    // intento() is reached only after all three arrays have been walked; this key
                    // is meant for the first constructor, which supplies intentoActividad.
                    intentoActividad.intento();
                }catch (Exception e){
                    // A failure prints the stack trace and skips intento(), leaving the rows
                    // already inserted in this run in place.
                    e.printStackTrace();
                }

                break;
            case "crear_nuevo_proyecto":
                try {
                    // The server answers with the created project as the first element. Its
                    // id_proyectos is copied into the local row matched by file name and user
                    // name.
                    JSONObject misProyectos = jsonMatriz.getJSONObject(0);
                    id_proyectos = misProyectos.getString("id_proyectos");
                    nombre_archivo = misProyectos.getString("nombre_archivo");
                    user_creador = misProyectos.getString("nombre_usuario_mis_proyectos");
                    String comando="UPDATE mis_proyectos SET id_proyectos=?  WHERE nombre_archivo=? AND nombre_usuario_mis_proyectos=? ;";

                    datos.base_apus.execSQL(comando, new Object[]{id_proyectos, nombre_archivo, user_creador});
                    intentoActividad.intento();
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case "actualizar_mis_proyectos_locales":

                try {
                    // Every local project row is removed first, whatever its user, and the list is
                    // rebuilt from the response below.
                    datos.base_apus.execSQL("DELETE FROM mis_proyectos WHERE  1");

                    // AND binds tighter than OR, so type='table' applies only to the apus_
                    // pattern. In LIKE, _ matches any single character and ASCII matching ignores
                    // case. The tables apus and apu_insumo have nothing after their prefix and do
                    // not match, while names such as apus_obra1 or apu_insumo_cantidad_obra1 do.
                    Cursor cursorEliminarProyectos = datos.base_apus.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'apus_%' OR name LIKE 'apu_insumo_%' OR name LIKE 'apu_insumo_cantidad_%' ", null);
                    cursorEliminarProyectos.moveToFirst();


                    if (cursorEliminarProyectos.getCount() > 0) {
                        // The names are copied into an array and the cursor is closed before any
                        // DROP, so sqlite_master is not changed while it is still being read.
                        String[] nombreProyectosEliminar = new String[cursorEliminarProyectos.getCount()];

                        for (int i = 0; i < cursorEliminarProyectos.getCount(); i++) {
                            nombreProyectosEliminar[i] = cursorEliminarProyectos.getString(0);
                            if (!cursorEliminarProyectos.isLast()) {
                                cursorEliminarProyectos.moveToNext();
                            }
                        }
                        cursorEliminarProyectos.close();
                        for(String nombreTabla : nombreProyectosEliminar) {
                            // identificador quotes each name, so names with spaces or quotes still
                            // form a valid statement.
                            datos.base_apus.execSQL("DROP TABLE IF EXISTS " + identificador(nombreTabla));
                        }
                    } else {
                        cursorEliminarProyectos.close();
                    }
                    // Only mis_proyectos rows are recreated here; the per-project tables dropped
                    // above are not rebuilt by this case.
                    tvMensajeDinamico.setText("Sincronizando proyectos con el servidor");
                    // Each object must have the fourteen keys read below. A missing key throws
                    // after the local rows were already deleted, and the catch then cancels the
                    // task without calling intento().
                    for (int i = 0; i < jsonMatriz.length(); i++) {
                        JSONObject misProyectos = jsonMatriz.getJSONObject(i);
                        id_proyectos = misProyectos.getString("id_proyectos");
                        nombre_archivo = misProyectos.getString("nombre_archivo");
                        String nombre_proyecto=misProyectos.getString("nombre_proyecto");
                        String ubicacion=misProyectos.getString("ubicacion");
                        String propietario=misProyectos.getString("propietario");
                        String contratista=misProyectos.getString("contratista");
                        String fecha_inicio=misProyectos.getString("fecha_inicio");
                        String fecha_fin=misProyectos.getString("fecha_fin");
                        String prestaciones=misProyectos.getString("prestaciones");
                        String administracion=misProyectos.getString("administracion");
                        String imprevistos=misProyectos.getString("imprevistos");
                        String utilidad=misProyectos.getString("utilidad");
                        String itbms=misProyectos.getString("itbms");
                        user_creador = misProyectos.getString("nombre_usuario_mis_proyectos");

                        ContentValues valuesMisProyectos = new ContentValues();
                        valuesMisProyectos.put("id_proyectos", id_proyectos);
                        valuesMisProyectos.put("nombre_archivo", nombre_archivo);
                        valuesMisProyectos.put("nombre_proyecto", nombre_proyecto);
                        valuesMisProyectos.put("ubicacion", ubicacion);
                        valuesMisProyectos.put("propietario", propietario);
                        valuesMisProyectos.put("contratista", contratista);
                        valuesMisProyectos.put("fecha_inicio", fecha_inicio);
                        valuesMisProyectos.put("fecha_fin", fecha_fin);
                        valuesMisProyectos.put("prestaciones", prestaciones);
                        valuesMisProyectos.put("administracion", administracion);
                        valuesMisProyectos.put("imprevistos", imprevistos);
                        valuesMisProyectos.put("utilidad", utilidad);
                        valuesMisProyectos.put("itbms", itbms);
                        valuesMisProyectos.put("nombre_usuario_mis_proyectos", user_creador);

                        datos.base_apus.insert("mis_proyectos", null, valuesMisProyectos);
                    }
                    intentoActividad.intento();
                }catch (Exception e){
                    // Cancelling here does not undo the deletes and drops already executed.
                    this.cancel(true);
                    System.out.println(e.getMessage());
                }
                break;
            case "modificar_propiedades_proyecto":
                // No local change is made for this key; the response only has to parse as an array
                // for intento() to run.
                intentoActividad.intento();

                break;
            case "sincronizar_precio_insumo":
                // The response content is ignored. With the second constructor, nothing happens
                // beyond closing the helper.
                if(intentoActividad!=null){
                    datos.close();
                    intentoActividad.intento();
                }
                break;
            case "actualizar_precio_insumo":
                try{
                    // Each object carries id_insumo and precio_insumo, and the price is updated by
                    // id alone, so master supplies are updated too. Example:
                    // [{"id_insumo":"5","precio_insumo":"9.75"}] sets supply 5 to 9.75.
                    for(int i=0;i<jsonMatriz.length();i++){
                        JSONObject restaurarPrecio=jsonMatriz.getJSONObject(i);
                        id_insumo=restaurarPrecio.getString("id_insumo");
                        precio_insumo=restaurarPrecio.getString("precio_insumo");
                        String comando="UPDATE insumos SET precio_insumo=? WHERE id_insumo=?;";
                        datos.base_apus.execSQL(comando, new Object[]{precio_insumo, id_insumo});
                    }
                    if(intentoActividad!=null){
                        datos.close();
                        intentoActividad.intento();
                    }
                }catch (Exception e){
                    // A failure part-way through leaves the earlier prices updated and skips
                    // intento().
                    System.out.println(e.getMessage());
                }
                break;
            case "eliminar_proyecto":

                try {
                    // The server confirms with an array whose first element is the string
                    // eliminado. Any other first element is ignored, and intento() is not called.
                    if (jsonMatriz.getString(0).equals("eliminado")) {
                        intentoActividad.intento();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case "modificar insumo":

                try {
                    // getString coerces the first element to text, so a JSON null arrives as the
                    // string "null". That answer, or no array at all, counts as no answer and the
                    // task is marked cancelled; an empty array throws and reaches the same outcome
                    // through the catch.
                    if (jsonMatriz != null && jsonMatriz.getString(0) != null && !jsonMatriz.getString(0).equals("null")) {
                        JSONObject modificarInsumo=jsonMatriz.getJSONObject(0);
                        id_insumo=modificarInsumo.getString("id_insumo");
                        nombre_insumo=modificarInsumo.getString("nombre_insumo");
                        unidad_insumo=modificarInsumo.getString("unidad_insumo");
                        precio_insumo=modificarInsumo.getString("precio_insumo");
                        tipo_insumo=modificarInsumo.getString("tipo_insumo");
                        user_creador=modificarInsumo.getString("user_creador");
                        // Master supplies are neither updated locally nor reported. For other
                        // creators, the local row changes only when both id and creator match.
                        if(!user_creador.equals("master")){
                            datos.base_apus.execSQL("UPDATE insumos SET nombre_insumo=?,unidad_insumo=?,precio_insumo=?,tipo_insumo=? WHERE id_insumo=? AND user_creador=?;", new Object[]{nombre_insumo, unidad_insumo, precio_insumo, tipo_insumo, id_insumo, user_creador});
                            List<String> atributos = new ArrayList<>();
                            atributos.add(id_insumo);
                            atributos.add(nombre_insumo);
                            atributos.add(unidad_insumo);
                            atributos.add(precio_insumo);
                            atributos.add(tipo_insumo);
                            atributos.add(user_creador);
                            // The seventh attribute is indiceTabla, after the six supply fields in
                            // response order.
                            atributos.add(String.valueOf(indiceTabla));
                            if(desarrollarActividades!=null){
                                // id_insumo must be numeric. A NumberFormatException lands in the
                                // catch, which marks the task cancelled after the local update has
                                // already run.
                                desarrollarActividades.desarrolloActividad(Integer.parseInt(id_insumo), "modificar insumo", atributos);
                            }
                        }
                    } else {
                        this.cancel(true);
                    }
                }catch (Exception e){
                    this.cancel(true);
                }
                break;


            case "crear_insumo":
                try {
                    List<String> atributos = new ArrayList<>();
                    // The server echoes the created supply as the first element, including the id
                    // it assigned, and that id is stored locally unchanged.
                    JSONObject opcionCreacion=jsonMatriz.getJSONObject(0);

                    id_insumo = opcionCreacion.getString("id_insumo");
                    nombre_insumo = opcionCreacion.getString("nombre_insumo");
                    unidad_insumo = opcionCreacion.getString("unidad_insumo");
                    precio_insumo = opcionCreacion.getString("precio_insumo");
                    tipo_insumo = opcionCreacion.getString("tipo_insumo");
                    user_creador = opcionCreacion.getString("user_creador");

                    atributos.add(id_insumo);
                    atributos.add(nombre_insumo);
                    atributos.add(unidad_insumo);
                    atributos.add(precio_insumo);
                    atributos.add(tipo_insumo);
                    atributos.add(user_creador);

                    // Values are bound as strings and converted by column affinity, as in the
                    // download cases. A supply with the same id already present makes execSQL
                    // throw, and the catch only prints the message.
                    datos.base_apus.execSQL("INSERT INTO insumos (id_insumo,nombre_insumo,unidad_insumo,precio_insumo,tipo_insumo,user_creador) VALUES (?,?,?,?,?,?);", new Object[]{id_insumo, nombre_insumo, unidad_insumo, precio_insumo, tipo_insumo, user_creador});
                    // The receiver gets the new id and the six fields in response order.
                    desarrollarActividades.desarrolloActividad(Integer.parseInt(id_insumo), "crear_insumo", atributos);

                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }

                break;
            case "eliminar_insumo":

                try {
                    if (jsonMatriz != null && jsonMatriz.getString(0) != null && !jsonMatriz.getString(0).equals("null")) {
                        // Expected answer: ["eliminado", id]. For ["eliminado", 42], the case
                        // reads supply 42's name, deletes the supply unless its creator is master,
                        // and reports 42 with attributes ["42", name, indiceTabla]. A non-null
                        // first element other than eliminado does nothing.
                        if (jsonMatriz.getString(0).equals("eliminado")) {
                            int idInsumoEliminado = jsonMatriz.getInt(1);
                            // The name is read before the delete so the receiver can still be
                            // given it. If no local row has this id, getString throws and the
                            // failure path reports -1 without deleting.
                            Cursor cursorInsumoEliminado = datos.base_apus.rawQuery("SELECT nombre_insumo FROM insumos WHERE id_insumo=" + idInsumoEliminado + ";", null);
                            cursorInsumoEliminado.moveToFirst();

                            List<String> atributos = new ArrayList<>();
                            atributos.add(String.valueOf(idInsumoEliminado));
                            atributos.add(cursorInsumoEliminado.getString(0));
                            atributos.add(String.valueOf(indiceTabla));
                            cursorInsumoEliminado.close();

                            // The id comes from getInt, so only a number is concatenated into the
                            // statement.
                            datos.base_apus.execSQL("DELETE FROM insumos WHERE id_insumo=" + idInsumoEliminado + " AND user_creador!='master';");

                            desarrollarActividades.desarrolloActividad(idInsumoEliminado, "eliminar_insumo", atributos);
                        }
                    } else {
                        // An empty answer reports -1 with indiceTabla as the only attribute, then
                        // marks the task cancelled.
                        if (desarrollarActividades != null) {
                            List<String> atributos = new ArrayList<>();
                            atributos.add(String.valueOf(indiceTabla));
                            desarrollarActividades.desarrolloActividad(-1, "eliminar_insumo", atributos);
                        }
                        this.cancel(true);
                    }
                } catch (Exception e) {
                    // Any failure, including an absent local row, reports -1 in the same way and
                    // marks the task cancelled.
                    if (desarrollarActividades != null) {
                        List<String> atributos = new ArrayList<>();
                        atributos.add(String.valueOf(indiceTabla));
                        desarrollarActividades.desarrolloActividad(-1, "eliminar_insumo", atributos);
                    }
                    this.cancel(true);
                    System.out.println(e.getMessage());
                }
                break;


            case "crear_apu":
                try {
                    List<String> atributos = new ArrayList<>();
                    // Same shape as crear_insumo, but for an apu: the server's row is inserted
                    // with its own id, and clave (here crear_apu) is forwarded as the action name.
                    JSONObject opcionCreacion= jsonMatriz.getJSONObject(0);

                    id_apu = opcionCreacion.getString("id_apu");
                    nombre_apu = opcionCreacion.getString("nombre_apu");
                    unidad_apu = opcionCreacion.getString("unidad_apu");
                    categoria = opcionCreacion.getString("categoria");
                    String refuerzoApu = opcionCreacion.getString("refuerzo");
                    imagen = opcionCreacion.getString("imagen");
                    String generadorApu = opcionCreacion.getString("generador");
                    formula = opcionCreacion.getString("formula");
                    user_creador = opcionCreacion.getString("user_creador");

                    atributos.add(id_apu);
                    atributos.add(nombre_apu);
                    atributos.add(unidad_apu);
                    atributos.add(categoria);
                    atributos.add(refuerzoApu);
                    atributos.add(imagen);
                    atributos.add(generadorApu);
                    atributos.add(formula);
                    atributos.add(user_creador);

                    datos.base_apus.execSQL("INSERT INTO apus (id_apu,nombre_apu,unidad_apu,categoria,refuerzo,imagen,generador,formula,user_creador) VALUES(?,?,?,?,?,?,?,?,?);", new Object[]{id_apu, nombre_apu, unidad_apu, categoria, refuerzoApu, imagen, generadorApu, formula, user_creador});
                    // The receiver gets the new id_apu and nine attributes in response order.
                    desarrollarActividades.desarrolloActividad(Integer.parseInt(id_apu), clave, atributos);

                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }

                break;
            case "modificar_apu":
                try {
                    if (jsonMatriz != null && jsonMatriz.getString(0) != null && !jsonMatriz.getString(0).equals("null")) {
                        List<String> atributos = new ArrayList<>();
                        JSONObject opcionCreacion=jsonMatriz.getJSONObject(0);
                        id_apu=opcionCreacion.getString("id_apu");
                        nombre_apu=opcionCreacion.getString("nombre_apu");
                        unidad_apu=opcionCreacion.getString("unidad_apu");
                        categoria=opcionCreacion.getString("categoria");
                        String refuerzo=opcionCreacion.getString("refuerzo");
                        imagen=opcionCreacion.getString("imagen");
                        String generador=opcionCreacion.getString("generador");
                        formula=opcionCreacion.getString("formula");
                        user_creador=opcionCreacion.getString("user_creador");

                        atributos.add(id_apu);
                        atributos.add(nombre_apu);
                        atributos.add(unidad_apu);
                        atributos.add(categoria);
                        atributos.add(refuerzo);
                        atributos.add(imagen);
                        atributos.add(generador);
                        atributos.add(formula);
                        atributos.add(user_creador);

                        // imagen is sent to the receiver but is not part of this UPDATE, so the
                        // local image of the apu stays as it was; user_creador takes the server
                        // value.
                        String comando="UPDATE apus SET nombre_apu=?,unidad_apu=?,categoria=?,refuerzo=?,generador=?,formula=?,user_creador=? WHERE id_apu=?;";
                        datos.base_apus.execSQL(comando, new Object[]{nombre_apu, unidad_apu, categoria, refuerzo, generador, formula, user_creador, id_apu});
                        // Reported under indiceTabla, the caller's id, rather than under the
                        // id_apu in the response.
                        desarrollarActividades.desarrolloActividad(indiceTabla, "modificar_apu", atributos);

                    } else {
                        this.cancel(true);
                    }
                }catch (Exception e){
                    System.out.println(e.getMessage());
                }
                break;

            case "eliminar_apu":
                try {
                    if (jsonMatriz != null && jsonMatriz.getString(0) != null && !jsonMatriz.getString(0).equals("null")) {
                        // On eliminado, the links in apu_insumo are removed before the apu itself,
                        // and master rows are skipped in both tables; indiceTabla is the id_apu to
                        // delete. The receiver gets a null attribute list on success, and id -1
                        // with ["-1"] on an empty answer or an error.
                        if (jsonMatriz.getString(0).equals("eliminado")) {
                            datos.base_apus.execSQL("DELETE FROM apu_insumo WHERE id_apu=" + indiceTabla + " AND user_creador!='master';");
                            datos.base_apus.execSQL("DELETE FROM apus WHERE id_apu=" + indiceTabla + " AND user_creador!='master';");
                            desarrollarActividades.desarrolloActividad(indiceTabla, "eliminar_apu", null);
                        }
                    } else {
                        if (desarrollarActividades != null) {
                            List<String> atributos = new ArrayList<>();
                            atributos.add(String.valueOf(-1));
                            desarrollarActividades.desarrolloActividad(-1, "eliminar_apu", atributos);
                        }
                        this.cancel(true);
                    }
                } catch (Exception e) {
                    // Unlike the empty-answer path, an error here does not mark the task
                    // cancelled.
                    System.out.println(e.getMessage());
                    if (desarrollarActividades != null) {
                        List<String> atributos = new ArrayList<>();
                        atributos.add(String.valueOf(-1));
                        desarrollarActividades.desarrolloActividad(-1, "eliminar_apu", atributos);
                    }
                }
                break;
            case "insertar_apu_insumo":
                try {
                    List<String> atributos = new ArrayList<>();
                    JSONObject opcionCreacion = jsonMatriz.getJSONObject(0);

                    id_apu = opcionCreacion.getString("id_apu");
                    id_insumo = opcionCreacion.getString("id_insumo");
                    id_apb = opcionCreacion.getString("id_apb");
                    cantidad = opcionCreacion.getString("cantidad");
                    id_apu_insumo = opcionCreacion.getString("id_apu_insumo");
                    exacto = opcionCreacion.getString("exacto");
                    formula = opcionCreacion.getString("formula");
                    user_creador = opcionCreacion.getString("user_creador");

                    atributos.add(id_apu);
                    atributos.add(id_insumo);
                    atributos.add(id_apb);
                    atributos.add(cantidad);
                    atributos.add(id_apu_insumo);
                    atributos.add(exacto);
                    atributos.add(formula);
                    atributos.add(user_creador);

                    datos.base_apus.execSQL("INSERT INTO apu_insumo(id_apu,id_insumo,id_apb,cantidad,id_apu_insumo,exacto,formula,user_creador) VALUES(?,?,?,?,?,?,?,?);", new Object[]{id_apu, id_insumo, id_apb, cantidad, id_apu_insumo, exacto, formula, user_creador});
                    // Reported under the new id_apu_insumo, with the eight link fields as
                    // attributes.
                    desarrollarActividades.desarrolloActividad(Integer.parseInt(id_apu_insumo), clave, atributos);

                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }

                break;
            case "modificar_apu_insumo":
                try {
                    if (jsonMatriz != null && jsonMatriz.getString(0) != null && !jsonMatriz.getString(0).equals("null")) {
                        String estatusOpcionesInsertPuInsumo = jsonMatriz.getString(0);
                        // Both eliminado and no_existe clear every non-master link of apu
                        // indiceTabla locally and report indiceTabla with null attributes. Any
                        // other non-null answer changes nothing and reports nothing.
                        if (estatusOpcionesInsertPuInsumo.equals("eliminado")) {
                            datos.base_apus.execSQL("DELETE FROM apu_insumo WHERE id_apu=" + indiceTabla + " AND user_creador!='master';");
                            desarrollarActividades.desarrolloActividad(indiceTabla, "modificar_apu_insumo", null);
                        } else if (estatusOpcionesInsertPuInsumo.equals("no_existe")) {
                            datos.base_apus.execSQL("DELETE FROM apu_insumo WHERE id_apu=" + indiceTabla + " AND user_creador!='master';");
                            desarrollarActividades.desarrolloActividad(indiceTabla, "modificar_apu_insumo", null);
                        }
                    } else {
                        // An empty answer reports -1 with null attributes and marks the task
                        // cancelled; an error below reports the same without cancelling.
                        if (desarrollarActividades != null) {
                            desarrollarActividades.desarrolloActividad(-1, "modificar_apu_insumo", null);
                        }
                        this.cancel(true);
                    }
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    if (desarrollarActividades != null) {
                        desarrollarActividades.desarrolloActividad(-1, "modificar_apu_insumo", null);
                    }
                }
                break;
            case "crear_apb":
                try {
                    List<String> atributos = new ArrayList<>();
                    JSONObject opcionCreacion=jsonMatriz.getJSONObject(0);

                    id_apb=opcionCreacion.getString("id_apb");
                    String nombre_apb = opcionCreacion.getString("nombre_apb");
                    String unidad_apb = opcionCreacion.getString("unidad_apb");
                    user_creador = opcionCreacion.getString("user_creador");

                    atributos.add(id_apb);
                    atributos.add(nombre_apb);
                    atributos.add(unidad_apb);
                    atributos.add(user_creador);

                    datos.base_apus.execSQL("INSERT INTO apbs (id_apb,nombre_apb,unidad_apb,user_creador) VALUES(?,?,?,?);", new Object[]{id_apb, nombre_apb, unidad_apb, user_creador});
                    // Inserted with the server's id_apb and reported under that id with four
                    // attributes.
                    desarrollarActividades.desarrolloActividad(Integer.parseInt(id_apb), clave, atributos);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
                break;
            case "modificar_apb":
                try {
                    if (jsonMatriz != null && jsonMatriz.getString(0) != null && !jsonMatriz.getString(0).equals("null")) {
                        List<String> atributos = new ArrayList<>();
                        JSONObject opcionCreacion=jsonMatriz.getJSONObject(0);
                        id_apb = opcionCreacion.getString("id_apb");
                        String nombre_apb = opcionCreacion.getString("nombre_apb");
                        String unidad_apb = opcionCreacion.getString("unidad_apb");
                        user_creador = opcionCreacion.getString("user_creador");

                        atributos.add(id_apb);
                        atributos.add(nombre_apb);
                        atributos.add(unidad_apb);
                        atributos.add(user_creador);

                        // All three columns, creator included, take the server values; the report
                        // uses indiceTabla.
                        String comando = "UPDATE apbs SET nombre_apb=?,unidad_apb=?,user_creador=? WHERE id_apb=?;";
                        datos.base_apus.execSQL(comando, new Object[]{nombre_apb, unidad_apb, user_creador, id_apb});
                        desarrollarActividades.desarrolloActividad(indiceTabla, "modificar_apb", atributos);
                    } else {
                        this.cancel(true);
                    }

                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
                break;
            case "insertar_apb_insumo":

                try {
                    List<String> atributos = new ArrayList<>();
                    JSONObject opcionCreacion=jsonMatriz.getJSONObject(0);

                    id_apb =opcionCreacion.getString("id_apb");
                    id_insumo = opcionCreacion.getString("id_insumo");
                    cantidad = opcionCreacion.getString("cantidad");
                    String id_apb_insumo = opcionCreacion.getString("id_apb_insumo");
                    user_creador = opcionCreacion.getString("user_creador");

                    atributos.add(id_apb);
                    atributos.add(id_insumo);
                    atributos.add(cantidad);
                    atributos.add(id_apb_insumo);
                    atributos.add(user_creador);

                    datos.base_apus.execSQL("INSERT INTO apb_insumo(id_apb,id_insumo ,cantidad,id_apb_insumo,user_creador) VALUES(?,?,?,?,?);", new Object[]{id_apb, id_insumo, cantidad, id_apb_insumo, user_creador});
                    // Inserted with the server's id_apb_insumo, which is also the id the receiver
                    // gets, with five attributes.
                    desarrollarActividades.desarrolloActividad(Integer.parseInt(id_apb_insumo), clave, atributos);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }

                break;
            case "modificar_apb_insumo":
                try {
                    if (jsonMatriz != null && jsonMatriz.getString(0) != null && !jsonMatriz.getString(0).equals("null")) {
                        String estatusOpcionesInsertPbInsumo = jsonMatriz.getString(0);
                        // Mirrors modificar_apu_insumo for apbs: both eliminado and no_existe
                        // clear the non-master links of apb indiceTabla and report indiceTabla.
                        if (estatusOpcionesInsertPbInsumo.equals("eliminado")) {
                            datos.base_apus.execSQL("DELETE FROM apb_insumo WHERE id_apb=" + indiceTabla + " AND user_creador!='master';");
                            desarrollarActividades.desarrolloActividad(indiceTabla, "modificar_apb_insumo", null);
                        } else if (estatusOpcionesInsertPbInsumo.equals("no_existe")) {
                            datos.base_apus.execSQL("DELETE FROM apb_insumo WHERE id_apb=" + indiceTabla + " AND user_creador!='master';");
                            desarrollarActividades.desarrolloActividad(indiceTabla, "modificar_apb_insumo", null);
                        }
                    } else {
                        if (desarrollarActividades != null) {
                            desarrollarActividades.desarrolloActividad(-1, "modificar_apb_insumo", null);
                        }
                        this.cancel(true);
                    }
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    if (desarrollarActividades != null) {
                        desarrollarActividades.desarrolloActividad(-1, "modificar_apb_insumo", null);
                    }
                }

                break;
            case "eliminar_apb":
                try {
                    if (jsonMatriz != null && jsonMatriz.getString(0) != null && !jsonMatriz.getString(0).equals("null")) {
                        if (jsonMatriz.getString(0).equals("eliminado")) {
                            // Links in apb_insumo are removed before the apb row, master rows are
                            // left in both tables, and indiceTabla is the id_apb.
                            datos.base_apus.execSQL("DELETE FROM apb_insumo WHERE id_apb=" + indiceTabla + " AND user_creador!='master';");
                            datos.base_apus.execSQL("DELETE FROM apbs WHERE id_apb=" + indiceTabla + " AND user_creador!='master';");
                            desarrollarActividades.desarrolloActividad(indiceTabla, "eliminar_apb", null);
                        }
                    } else {
                        if (desarrollarActividades != null) {
                            List<String> atributos = new ArrayList<>();
                            atributos.add(String.valueOf(-1));
                            desarrollarActividades.desarrolloActividad(-1, "eliminar_apb", atributos);
                        }
                        this.cancel(true);
                    }
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    if (desarrollarActividades != null) {
                        List<String> atributos = new ArrayList<>();
                        atributos.add(String.valueOf(-1));
                        desarrollarActividades.desarrolloActividad(-1, "eliminar_apb", atributos);
                    }
                }
                break;
            default:
                break;
        }
        // Runs after every case, including the cases that already closed the helper before
        // continuing and unknown keys.
        datos.close();
    }
    /**
     * Quotes a table name as an SQL identifier by wrapping it in double quotes and doubling any
     * double quote inside. Example: apus_obra1 becomes "apus_obra1", and a"b becomes "a""b". A
     * null name throws NullPointerException.
     */
    private static String identificador(String nombre) {
        return "\"" + nombre.replace("\"", "\"\"") + "\"";
    }
    /**
     * Collects the reader's characters until end of stream. Each read returns one UTF-16 unit, so
     * characters outside the basic plane arrive as two units and are rebuilt in the StringBuilder.
     * The BufferedReader keeps these single-character reads from going to the network stream one
     * at a time.
     */
    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }


}
