/*
 * Downloads a JSON array from a web address on a background thread, then, back on the main thread,
 * acts on it in one of several modes chosen by the constructor used: registration, premium check,
 * session change, account-id lookup, version check, or a table download or login picked by
 * substrings of the address. Download mode copies rows into local SQLite tables through a DbHelper
 * callback and sets static flags in VariablesGlobales. When a stage's flags are all set, it starts
 * further JsonReader instances, so the full download runs as a chain of tasks. Progress and errors
 * are written to a shared TextView, and failures can be sent to an optional ReturnException
 * callback.
 */
package com.brarofen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The task takes no parameters and produces the raw response text. The parsed array is kept in
 * jsonMatriz, and onPostExecute reads that field rather than its String argument.
 */
public class JsonReader extends AsyncTask<Void, Void, String> {
    private URL url;
    private TextView jsonResultado;
    private String address;
    /**
     * Hands the SQLiteDatabase to the InsertarJson lambda through procesaJson and is closed at the
     * end of onPostExecute. Two of the constructors never create it, so it stays null for those.
     */
    private DbHelper bDatosWiz;
    /**
     * Parsed in doInBackground and read only in onPostExecute. The response's top level must be a
     * JSON array, or parsing fails and the error path runs.
     */
    private JSONArray jsonMatriz;
    private UsuarioPremium usuarioPremium;
    private IntentoActividad intento;
    private ModificarSesion modificarSesion;
    private RegistroUsuario registroUsuario;
    private VerificarVersion verificarVersion;
    private BuscarIdCuenta buscarIdCuenta;
    /**
     * Optional callback. When set, every failure path in doInBackground and onPostExecute passes
     * the exception to it before cancelling.
     */
    ReturnException returnException;
    /**
     * Mode switches set by the constructors. In onPostExecute, mSesion is checked first, then
     * buscarIdUser, and the rest are tested inside the database lambda.
     */
    private boolean consultaVersion, regUser, bollUsuarioPremium, buscarIdUser, crearActividad = false;
    /**
     * In session mode this starts empty and is replaced by the first element of the response
     * before being passed to modificarSesion.
     */
    private String claveCrear, imei = "";
    private boolean mSesion, intentoDesconectar;
    /**
     * Returned unchanged to buscarIdCuenta together with the found id. An empty response replaces
     * it with BuscarIdCuenta.ACCION_NULL.
     */
    private int accionBuscarId;
    private Context context;

    /**
     * Status text that each processing step overwrites. It is shown in jsonResultado after the
     * lambda runs, so only the last step's message stays visible.
     */
    SpannableString mensajeDinamico;

    /**
     * Premium-check mode. The result goes to usuarioPremium, and because bollUsuarioPremium is
     * true, onPostExecute does not overwrite the TextView with mensajeDinamico. No context is
     * stored here.
     */
    JsonReader(String address, Context context, UsuarioPremium usuarioPremium, TextView jsonResultado) {
        this.mensajeDinamico = new SpannableString("");
        this.address = address;
        this.jsonResultado = jsonResultado;
        this.bDatosWiz = new DbHelper(context);
        this.consultaVersion = false;
        this.usuarioPremium = usuarioPremium;
        this.regUser = false;
        this.mSesion = false;
        this.bollUsuarioPremium = true;
        this.buscarIdUser = false;
    }

    /**
     * General mode with no special flag. Table downloads and login are routed by the address, and
     * intento is called once login succeeds or the last table of the chain is loaded. The chained
     * follow-up requests are built with this constructor.
     */
    JsonReader(String address, TextView jsonResultado, Context context, IntentoActividad intento) {
        this.mensajeDinamico = new SpannableString("");
        this.address = address;
        this.jsonResultado = jsonResultado;
        this.context = context;
        this.bDatosWiz = new DbHelper(context);
        this.consultaVersion = false;
        this.intento = intento;
        this.regUser = false;
        this.mSesion = false;
        this.bollUsuarioPremium = false;
        this.buscarIdUser = false;
    }

    /**
     * Session mode. onPostExecute hands the first response element and intentoDesconectar to
     * modificarSesion, then returns without touching the database.
     */
    JsonReader(String address, TextView jsonResultado, Context context, ModificarSesion modificarSesion, boolean intentoDesconectar) {
        this.mensajeDinamico = new SpannableString("");
        this.address = address;
        this.jsonResultado = jsonResultado;
        this.bDatosWiz = new DbHelper(context);
        this.consultaVersion = false;
        this.modificarSesion = modificarSesion;
        this.regUser = false;
        this.mSesion = true;
        this.intentoDesconectar = intentoDesconectar;
        this.imei = "";
        this.bollUsuarioPremium = false;
        this.buscarIdUser = false;
    }

    /**
     * Registration mode. The lambda reports to registroUsuario whether the first response element
     * reads as the text null.
     */
    JsonReader(String address, TextView jsonResultado, Context context, RegistroUsuario registroUsuario) {
        this.mensajeDinamico = new SpannableString("");
        this.address = address;
        this.jsonResultado = jsonResultado;
        this.context = context;
        this.bDatosWiz = new DbHelper(context);
        this.consultaVersion = false;
        this.registroUsuario = registroUsuario;
        this.regUser = true;
        this.mSesion = false;
        this.bollUsuarioPremium = false;
        this.buscarIdUser = false;
    }

    /**
     * Version-check mode. A db_caracteristicas response is compared with the stored row instead of
     * being inserted, and the outcome goes to verificarVersion.
     */
    JsonReader(String address, TextView jsonResultado, Context context, VerificarVersion verificarVersion) {
        this.mensajeDinamico = new SpannableString("");
        this.address = address;
        this.jsonResultado = jsonResultado;
        this.context = context;
        this.bDatosWiz = new DbHelper(context);
        this.verificarVersion = verificarVersion;
        this.consultaVersion = true;
        this.regUser = false;
        this.mSesion = false;
        this.bollUsuarioPremium = false;
        this.buscarIdUser = false;
    }

    /**
     * Account-id lookup mode. No DbHelper or context is created, which the lookup branch does not
     * need because it never reaches the database lambda or the cache clearing.
     */
    JsonReader(String address, BuscarIdCuenta buscarIdCuenta, int accionBuscarId, TextView jsonResultado) {
        this.mensajeDinamico = new SpannableString("");
        this.address = address;
        this.jsonResultado = jsonResultado;
        this.consultaVersion = false;
        this.buscarIdCuenta = buscarIdCuenta;
        this.regUser = false;
        this.mSesion = false;
        this.bollUsuarioPremium = false;
        this.buscarIdUser = true;
        this.accionBuscarId = accionBuscarId;
    }

    /**
     * Session mode without a context or DbHelper. The session branch checks bDatosWiz for null
     * before closing it, so this path does not need one.
     */
    JsonReader(String address, ModificarSesion modificarSesion, boolean intentoDesconectar, TextView jsonResultado) {
        this.mensajeDinamico = new SpannableString("");
        this.address = address;
        this.jsonResultado = jsonResultado;
        this.consultaVersion = false;
        this.modificarSesion = modificarSesion;
        this.regUser = false;
        this.mSesion = true;
        this.intentoDesconectar = intentoDesconectar;
        this.imei = "";
        this.bollUsuarioPremium = false;
        this.buscarIdUser = false;
    }

    /**
     * Must be called before execute() for failures in either thread to be reported.
     */
    void setReturnException(ReturnException returnException) {
        this.returnException = returnException;
    }

    /**
     * Clears any URL left from a previous run; doInBackground builds a new one from address.
     */
    @Override
    protected void onPreExecute() {
        url = null;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // Any exception from here to the parse, such as a bad address, a network error or a
            // non-array body, lands in the single catch below.
            url = new URL(address);
            // For an http or https address, getContent() returns the response body as an
            // InputStream, which is why the cast is made.
            InputStream is = (InputStream) url.getContent();
            // Decodes the body as UTF-8 so accented text in names and messages survives regardless
            // of the device's default charset.
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            String jsonText = readAll(rd);
            rd.close();
            // The parsed array is stored for onPostExecute. A top-level JSON object instead of an
            // array throws and goes to the error path.
            jsonMatriz = new JSONArray(jsonText);
            return jsonText;
        } catch (Exception e) {
            mensajeDinamico = new SpannableString(String.valueOf(e.getMessage()));
            Log.d("tagerr", mensajeDinamico.toString());
            // View updates must run on the main thread, so the error text is posted to the
            // TextView instead of being set directly from this background thread.
            jsonResultado.post(() -> jsonResultado.setText("Error de conexi\u00f3n"));
            if (returnException != null)
                returnException.returnException(e);
            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so none of the
            // result handling runs on a failed download.
            cancel(true);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String json) {
        // Runs inside bDatosWiz.procesaJson with an open database. The checks are independent ifs
        // rather than else-ifs, so every block whose condition holds runs. An exception in any
        // block ends the lambda, stores its message for display and reports it.
        InsertarJson inserto = db -> {
            try {
                if (regUser) {
                    String usuarioNuevo = jsonMatriz.getString(0);
                    // A JSON null and the literal string null both read back as the text null from
                    // getString, so either one makes the registration succeed.
                    if (usuarioNuevo.equals("null")) {
                        registroUsuario.registrar(true);
                    } else {
                        registroUsuario.registrar(false);
                    }

                }

                if (bollUsuarioPremium) {
                    JSONObject jsonUsuario = jsonMatriz.getJSONObject(0);
                    String estadoUsuario = jsonUsuario.getString("estado");

                    // Only an estado of exactly "1" counts as premium. Any other value, including
                    // "01" or "true", reports false.
                    if (estadoUsuario.equals("1")) {

                        usuarioPremium.usuarioPremium(true);
                    } else {
                        usuarioPremium.usuarioPremium(false);
                    }
                }

                // Tables are picked by substring match on the address, so the ids must not
                // overlap. For example, an address containing id=apu_insumo does not contain
                // id=apus, so only the apu_insumo block runs for it.
                if (address.contains("id=categorias")) {
                    // The percentages are fixed labels for each table, in chain order from 15 to
                    // 90, not measured progress.
                    mensajeDinamico = new SpannableString("Actualizando Base de Datos 15%");
                    for (int i = 0; i < jsonMatriz.length(); i++) {
                        JSONObject categorias = jsonMatriz.getJSONObject(i);
                        String id_categoria = categorias.getString("id_categoria");
                        String nombre_categoria = categorias.getString("nombre_categoria");
                        String imagen = categorias.getString("imagen");
                        ContentValues categValues = new ContentValues();
                        categValues.put("id_categoria", id_categoria);
                        categValues.put("nombre_categoria", nombre_categoria);
                        categValues.put("imagen", imagen);
                        // Each array element becomes one row. insert returns -1 on a failed row
                        // instead of throwing, so a rejected row is skipped silently and the loop
                        // continues.
                        db.insert("categorias", null, categValues);
                    }
                    // One of the four flags that must all be true before the chain in
                    // onPostExecute requests apb_insumo and apus.
                    VariablesGlobales.isCategoriaCargada = true;
                }

                if (address.contains("id=insumos")) {
                    mensajeDinamico = new SpannableString("Actualizando Base de Datos 30%");
                    for (int i = 0; i < jsonMatriz.length(); i++) {
                        JSONObject insumos = jsonMatriz.getJSONObject(i);
                        String id_insumo = insumos.getString("id_insumo");
                        String nombre_insumo = insumos.getString("nombre_insumo");
                        String unidad_insumo = insumos.getString("unidad_insumo");
                        String precio_insumo = insumos.getString("precio_insumo");
                        String tipo_insumo = insumos.getString("tipo_insumo");
                        String user_creador = insumos.getString("user_creador");
                        ContentValues insValues = new ContentValues();
                        insValues.put("id_insumo", id_insumo);
                        insValues.put("nombre_insumo", nombre_insumo);
                        insValues.put("unidad_insumo", unidad_insumo);
                        insValues.put("precio_insumo", precio_insumo);
                        insValues.put("tipo_insumo", tipo_insumo);
                        insValues.put("user_creador", user_creador);
                        db.insert("insumos", null, insValues);
                    }
                    // Second of the four first-stage flags checked in onPostExecute.
                    VariablesGlobales.isInsumoCargado = true;
                }
                if (address.contains("id=apbs")) {
                    mensajeDinamico = new SpannableString("Actualizando Base de Datos 45%");
                    for (int i = 0; i < jsonMatriz.length(); i++) {
                        JSONObject apbs = jsonMatriz.getJSONObject(i);
                        String id_apb = apbs.getString("id_apb");
                        String nombre_apb = apbs.getString("nombre_apb");
                        String unidad_apb = apbs.getString("unidad_apb");
                        String user_creador = apbs.getString("user_creador");
                        ContentValues apbValues = new ContentValues();
                        apbValues.put("id_apb", id_apb);
                        apbValues.put("nombre_apb", nombre_apb);
                        apbValues.put("unidad_apb", unidad_apb);
                        apbValues.put("user_creador", user_creador);
                        db.insert("apbs", null, apbValues);
                    }
                    // Third of the first-stage flags. Together with the categorias, insumos and
                    // db_caracteristicas flags it unlocks the next stage.
                    VariablesGlobales.isApbsCargado = true;
                }
                if (address.contains("id=apb_insumo")) {
                    mensajeDinamico = new SpannableString("Actualizando Base de Datos 60%");
                    for (int i = 0; i < jsonMatriz.length(); i++) {
                        JSONObject apbInsumo = jsonMatriz.getJSONObject(i);
                        String id_apb = apbInsumo.getString("id_apb");
                        String id_insumo = apbInsumo.getString("id_insumo");
                        String cantidad = apbInsumo.getString("cantidad");
                        String id_apb_insumo = apbInsumo.getString("id_apb_insumo");
                        String user_creador = apbInsumo.getString("user_creador");
                        ContentValues apbInsumoValues = new ContentValues();
                        apbInsumoValues.put("id_apb", id_apb);
                        apbInsumoValues.put("id_insumo", id_insumo);
                        apbInsumoValues.put("cantidad", cantidad);
                        apbInsumoValues.put("id_apb_insumo", id_apb_insumo);
                        apbInsumoValues.put("user_creador", user_creador);
                        db.insert("apb_insumo", null, apbInsumoValues);
                    }
                    // Paired with isApusCargado. Once both are true, onPostExecute requests
                    // apu_insumo.
                    VariablesGlobales.isApbInsumoCargado = true;
                }
                if (address.contains("id=apus")) {
                    mensajeDinamico = new SpannableString("Actualizando Base de Datos 75%");
                    for (int i = 0; i < jsonMatriz.length(); i++) {
                        JSONObject apus = jsonMatriz.getJSONObject(i);
                        String id_apu = apus.getString("id_apu");
                        String nombre_apu = apus.getString("nombre_apu");
                        String unidad_apu = apus.getString("unidad_apu");
                        String categoria = apus.getString("categoria");
                        String refuerzo = apus.getString("refuerzo");
                        String imagen = apus.getString("imagen");
                        String generador = apus.getString("generador");
                        String formula = apus.getString("formula");
                        String user_creador = apus.getString("user_creador");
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
                        db.insert("apus", null, apusValues);
                    }
                    // Second half of the pair that triggers the apu_insumo request.
                    VariablesGlobales.isApusCargado = true;
                }
                if (address.contains("id=apu_insumo")) {
                    mensajeDinamico = new SpannableString("Actualizando Base de Datos 90%");
                    for (int i = 0; i < jsonMatriz.length(); i++) {
                        JSONObject apuInsumo = jsonMatriz.getJSONObject(i);
                        String id_apu = apuInsumo.getString("id_apu");
                        String id_insumo = apuInsumo.getString("id_insumo");
                        String id_apb = apuInsumo.getString("id_apb");
                        String cantidad = apuInsumo.getString("cantidad");
                        String id_apu_insumo = apuInsumo.getString("id_apu_insumo");
                        String exacto = apuInsumo.getString("exacto");
                        String formula = apuInsumo.getString("formula");
                        String user_creador = apuInsumo.getString("user_creador");
                        ContentValues apuInsumoValues = new ContentValues();
                        apuInsumoValues.put("id_apu", id_apu);
                        apuInsumoValues.put("id_insumo", id_insumo);
                        apuInsumoValues.put("id_apb", id_apb);
                        apuInsumoValues.put("cantidad", cantidad);
                        apuInsumoValues.put("id_apu_insumo", id_apu_insumo);
                        apuInsumoValues.put("exacto", exacto);
                        apuInsumoValues.put("formula", formula);
                        apuInsumoValues.put("user_creador", user_creador);
                        db.insert("apu_insumo", null, apuInsumoValues);
                    }
                    // Last stage of the chain. onPostExecute clears the message and calls intento
                    // when it sees this flag.
                    VariablesGlobales.isApuInsumoCargado = true;
                }
                if (address.contains("id=db_caracteristicas")) {
                    // Only the first element is read, since the server describes the database with
                    // a single object.
                    JSONObject dbCaracteristicas = jsonMatriz.getJSONObject(0);
                    String id_db = dbCaracteristicas.getString("id_db");
                    String ultima_actualizacion = dbCaracteristicas.getString("ultima_actualizacion");
                    String version = dbCaracteristicas.getString("version");
                    String ruta_ejecutable = dbCaracteristicas.getString("ruta_ejecutable");
                    String mantenimiento = dbCaracteristicas.getString("mantenimiento");
                    String cambio_banner = dbCaracteristicas.getString("cambio_banner");
                    // Stored globally before the maintenance check, so it is set even when
                    // maintenance stops the rest of this block.
                    VariablesGlobales.rutaEjecutable = ruta_ejecutable;

                    // A newer banner on the server invalidates the cached images
                    Cursor c = db.rawQuery("SELECT cambio_banner FROM db_caracteristicas WHERE 1;", null);
                    // moveToFirst on an empty result leaves getCount at 0, so the else branch
                    // handles a missing local row.
                    c.moveToFirst();
                    if (c.getCount() > 0) {
                        int bannerDispositivo = c.getInt(0);
                        // Example: server value 3 against a stored 2 clears the cache, while 2
                        // against 2 keeps it. A non-numeric server value throws
                        // NumberFormatException and ends the lambda.
                        if (Integer.parseInt(cambio_banner) > bannerDispositivo) {
                            clearApplicationCache();
                        }
                    } else {
                        // With no stored row there is nothing to compare against, so the cache is
                        // cleared to be sure no earlier banner images remain.
                        clearApplicationCache();
                    }

                    c.close();

                    // Maintenance mode shows a bold notice and returns from the lambda, which
                    // skips the version check and the insert. onPostExecute then sets the same
                    // span again on the TextView.
                    if (mantenimiento.equals("1")) {
                        mensajeDinamico = new SpannableString("Estamos realizando mantenimiento. Visite nuestra página web para más información");
                        StyleSpan boldSpam = new StyleSpan(Typeface.BOLD);
                        mensajeDinamico.setSpan(boldSpam, 0, mensajeDinamico.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        jsonResultado.setText(mensajeDinamico);
                        return;
                    }
                    if (consultaVersion) {
                        mensajeDinamico = new SpannableString("Verificando Ultima Actualización");
                        int valVersion = Integer.parseInt(version);
                        if (tablaExiste(db, "db_caracteristicas")) {
                            // Counts stored rows whose date is earlier than the server's date.
                            // Both sides go through SQLite DATE(), so the strings must be in a
                            // format DATE() accepts, or the comparison involves NULL and counts
                            // nothing.
                            c = db.rawQuery("SELECT COUNT(*) FROM db_caracteristicas WHERE DATE(?) > DATE(ultima_actualizacion);", new String[]{ultima_actualizacion});
                            c.moveToFirst();
                            if (c.getInt(0) > 0) {
                                // The outdated row is removed so that a later non-version run can
                                // insert the fresh one without leaving two rows behind.
                                db.delete("db_caracteristicas", null, null);
                                verificarVersion.versionActualizada(false, valVersion);
                            } else {
                                verificarVersion.versionActualizada(true, valVersion);
                            }
                            c.close();
                        } else {
                            // A missing table is treated as outdated, so the caller receives false
                            // together with the server's version number.
                            verificarVersion.versionActualizada(false, valVersion);
                        }

                    } else {
                        // Non-version runs record the server description and set the fourth
                        // first-stage flag. The ruta_ejecutable and mantenimiento values are not
                        // stored in the table.
                        mensajeDinamico = new SpannableString("Descargando Ultima Version");
                        ContentValues caracteristicasValues = new ContentValues();
                        caracteristicasValues.put("id_db", id_db);
                        caracteristicasValues.put("ultima_actualizacion", ultima_actualizacion);
                        caracteristicasValues.put("version", version);
                        caracteristicasValues.put("cambio_banner", cambio_banner);
                        db.insert("db_caracteristicas", null, caracteristicasValues);
                        VariablesGlobales.isdbCaracteristicasCargada = true;
                    }
                }

                if (address.contains("conectar_usuarios.php")) {
                    jsonResultado.setText("Espere un momento");
                    // A successful login response has at least three elements: the user object,
                    // then a passcode string, then the server's current date. Two or fewer
                    // elements is taken as a wrong user or password.
                    if (jsonMatriz.length() <= 2) {
                        mensajeDinamico = new SpannableString("Usuario y Contraseña Incorrectos");
                        jsonResultado.setText(mensajeDinamico);
                        cancel(true);
                    } else {
                        JSONObject conectarUsuarios = jsonMatriz.getJSONObject(0);
                        String id_usuario = conectarUsuarios.getString("id_usuario");
                        String nombre_usuario = conectarUsuarios.getString("email");
                        // The passcode and the server date are array elements, not fields of the
                        // user object, so they are read by position.
                        String passcode = jsonMatriz.getString(1);
                        String ahora = jsonMatriz.getString(2);
                        String estado = conectarUsuarios.getString("estado");
                        String nombre_perfil = conectarUsuarios.getString("nombre_usuario");
                        VariablesGlobales.nombrePerfil = nombre_perfil;
                        String expiracion = conectarUsuarios.getString("expiracion");
                        ContentValues conectarUserValues = new ContentValues();
                        conectarUserValues.put("id_usuario", id_usuario);
                        conectarUserValues.put("nombre_usuario", nombre_usuario);
                        conectarUserValues.put("contrasena", passcode);
                        conectarUserValues.put("expiracion", expiracion);
                        conectarUserValues.put("estado", estado);
                        // Deleting before inserting keeps usuario_contrasena at a single row, the
                        // last user to log in.
                        db.delete("usuario_contrasena", null, null);
                        db.insert("usuario_contrasena", null, conectarUserValues);
                        // The expiry check uses the server-supplied date rather than the device
                        // clock. A row expiring on the same day as that date still counts as
                        // authorised because of the >= comparison.
                        Cursor usuarioAutorizado = db.rawQuery("SELECT COUNT(*) FROM usuario_contrasena WHERE DATE(expiracion)>= DATE(?);", new String[]{ahora});
                        usuarioAutorizado.moveToFirst();
                        usuarioAutorizado.getInt(0);
                        if (usuarioAutorizado.getInt(0) > 0) {
                            // Valid subscription: control passes to the caller's intento callback.
                            // An expired one leaves the message on screen.
                            intento.intento();
                        } else {
                            mensajeDinamico = new SpannableString("Suscripcion Expirada");
                            jsonResultado.setText(mensajeDinamico);
                            cancel(true);
                        }
                        usuarioAutorizado.close();
                    }

                }
            } catch (Exception e) {
                // Errors raised inside the lambda do not propagate out of procesaJson. They are
                // only visible through this message and the optional callback.
                Log.d("TagError", String.valueOf(e.getMessage()));
                // el error queda en mensajeDinamico, que se muestra abajo
                mensajeDinamico = new SpannableString(String.valueOf(e.getMessage()));
                if (returnException != null)
                    returnException.returnException(e);
                cancel(true);

            }
        };

        // Session mode returns on both paths, so the database lambda and the chain logic never
        // run. The helper is therefore closed here.
        if (mSesion)
            try {
                // The first element is read with getString, so a numeric or null value arrives as
                // its text form.
                imei = jsonMatriz.getString(0);
                modificarSesion.modificarSecion(intentoDesconectar, imei);
                if (bDatosWiz != null)
                    bDatosWiz.close();
                return;
            } catch (Exception e) {
                Log.d("TagError", String.valueOf(e.getMessage()));
                mensajeDinamico = new SpannableString(String.valueOf(e.getMessage()));
                jsonResultado.setText(mensajeDinamico);
                if (returnException != null)
                    returnException.returnException(e);
                cancel(true);
                return;
            }

        // Lookup mode reports -1 with ACCION_NULL when the array is empty, or otherwise the first
        // user's id with the requested action.
        if (buscarIdUser) {
            try {
                if (jsonMatriz.length() == 0) {
                    buscarIdCuenta.buscarIdCuenta(-1, BuscarIdCuenta.ACCION_NULL);
                } else {
                    JSONObject conectarUsuarios = jsonMatriz.getJSONObject(0);
                    int idUsuario = conectarUsuarios.getInt("id_usuario");
                    buscarIdCuenta.buscarIdCuenta(idUsuario, accionBuscarId);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mensajeDinamico = new SpannableString(String.valueOf(e.getMessage()));
                jsonResultado.setText(mensajeDinamico);
                if (returnException != null)
                    returnException.returnException(e);
                cancel(true);
            }
        } else {
            // Runs the lambda for every mode except session and lookup, including registration,
            // premium and version checks.
            bDatosWiz.procesaJson(inserto);
            // In premium mode the TextView is left unchanged, and the chain is not evaluated.
            if (!bollUsuarioPremium) {
                jsonResultado.setText(mensajeDinamico);
                // Only the general download/login mode advances the chain. Version and
                // registration runs stop after showing their message.
                if (!consultaVersion && !regUser) {
                    // Chained download: the remaining tables are requested once their prerequisites are loaded
                    if (VariablesGlobales.isCategoriaCargada && VariablesGlobales.isInsumoCargado && VariablesGlobales.isApbsCargado && VariablesGlobales.isdbCaracteristicasCargada) {
                        // The flags are reset before the new tasks start, so a later completion
                        // cannot start the same stage a second time.
                        VariablesGlobales.isCategoriaCargada = false;
                        VariablesGlobales.isInsumoCargado = false;
                        VariablesGlobales.isApbsCargado = false;
                        VariablesGlobales.isdbCaracteristicasCargada = false;
                        // Follow-up tasks reuse this task's TextView, context and intento, so the
                        // final stage reports to the same caller.
                        new JsonReader("https://datos.example/dev/consulta.php?id=apb_insumo&user=API_USER_PLACEHOLDER&pass=API_PASSWORD_PLACEHOLDER&user_creador=master", jsonResultado, context, intento).execute();
                        new JsonReader("https://datos.example/dev/consulta.php?id=apus&user=API_USER_PLACEHOLDER&pass=API_PASSWORD_PLACEHOLDER&user_creador=master", jsonResultado, context, intento).execute();
                    }
                    // Second stage: apu_insumo needs both apb_insumo and apus to be loaded first.
                    if (VariablesGlobales.isApbInsumoCargado && VariablesGlobales.isApusCargado) {
                        VariablesGlobales.isApbInsumoCargado = false;
                        VariablesGlobales.isApusCargado = false;
                        new JsonReader("https://datos.example/dev/consulta.php?id=apu_insumo&user=API_USER_PLACEHOLDER&pass=API_PASSWORD_PLACEHOLDER&user_creador=master", jsonResultado, context, intento).execute();
                    }
                    // Final stage: the message is cleared and intento is called once the last
                    // table is stored.
                    if (VariablesGlobales.isApuInsumoCargado) {
                        VariablesGlobales.isApuInsumoCargado = false;
                        mensajeDinamico = new SpannableString("");
                        jsonResultado.setText(mensajeDinamico);
                        intento.intento();
                    }
                }
            }
        }

        // The lookup-mode constructors never create a helper, so the null check keeps this close
        // from failing.
        if (bDatosWiz != null)
            bDatosWiz.close();
    }

    /**
     * Reads one character at a time until read returns -1, so the whole response is held in memory
     * as a single string.
     */
    private static String readAll(Reader rd) throws IOException {
        int c;
        StringBuilder sb = new StringBuilder();
        while ((c = rd.read()) != -1) {
            sb.append((char) c);
        }
        return sb.toString();
    }

    /**
     * Returns false without querying when the name is null or the database is missing or closed.
     * Otherwise it counts the matching table entries in sqlite_master.
     */
    private boolean tablaExiste(SQLiteDatabase db, String tableName) {
        boolean existe = false;
        Cursor cursor = null;
        try {
            if (tableName == null || db == null || !db.isOpen()) {
                return false;
            }
            // The type and name are bound as arguments rather than joined into the SQL text.
            cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", tableName});
            if (!cursor.moveToFirst()) {
                return false;
            }
            int count = cursor.getInt(0);
            existe = count > 0;
        } finally {
            // The finally block also runs on the early returns, so a cursor opened before them is
            // still closed.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return existe;
    }

    /**
     * Deletes everything under the context's cache directory, but not the directory itself. Any
     * exception is printed and ignored, so a partial clean leaves the remaining files in place.
     */
    private void clearApplicationCache() {
        File dir = context.getCacheDir();
        if (dir != null && dir.isDirectory()) {
            try {
                ArrayList<File> ar = new ArrayList<>();
                File[] fileLs = dir.listFiles();
                Collections.addAll(ar, fileLs);

                // Depth-first deletion: a directory is removed only after its children are gone
                while (ar.size() > 0) {
                    // The list works as a stack. Example: for directory A holding file x, A cannot
                    // be deleted, so x is pushed and deleted, and on the next pass A, now empty,
                    // is deleted.
                    File f = ar.get(ar.size() - 1);
                    if (f.isDirectory()) {
                        // File.delete fails on a directory that still has children, so a false
                        // result is the signal to push its children.
                        boolean wasEmpty = f.delete();
                        if (!wasEmpty) {
                            File[] appendLs = f.listFiles();
                            if (appendLs.length != 0) {
                                ar.addAll(Arrays.asList(appendLs));
                            }
                        } else {
                            ar.remove(ar.size() - 1);
                        }
                    } else {
                        f.delete();
                        ar.remove(ar.size() - 1);
                    }
                }
            } catch (Exception e) {
                // Failures, including a null file list from listFiles, are printed to standard
                // output and otherwise ignored.
                System.out.println(e.getMessage());
            }
        }
    }
}
