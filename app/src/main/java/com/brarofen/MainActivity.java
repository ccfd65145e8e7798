/*
 * Runs the startup flow: one request for the master db_caracteristicas row feeds verificarVersion,
 * which offers an app update and then either releases the sign-in form or downloads the catalogue
 * again. The callbacks are plain fields passed to JsonReader or JsonActividadesUser, so control
 * moves from one server answer to the next rather than down a single method. catalogoListo is the
 * shared state that keeps the sign-in form hidden until the catalogue is in place. A successful
 * sign-in stores the session in VariablesGlobales, schedules the background check and starts a
 * chain of downloads that ends by opening GestorDeArchivos.
 */
package com.brarofen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Launcher and root of the task. It checks the catalogue version and downloads the catalogue when
 * it is out of date or empty, signs the user in, loads the user's own data and opens
 * GestorDeArchivos. The other screens return here with CLEAR_TOP|SINGLE_TOP to sign out.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Extra keys read by UrlViewer; the registration and password pages set ABRIR_MULTIPLES_URL to
     * true.
     */
    static final String URL_BUNDLE = "url_emviado";
    static final String ABRIR_MULTIPLES_URL = "abrir_multiples_url";
    static final String URL_CONSULTA = "https://datos.example/dev/consulta.php?id=";
    /**
     * Appended after URL_CONSULTA plus a table name, and the caller completes it with the owner:
     * "master" for the catalogue, or the encoded e-mail for the user's own rows.
     */
    static final String CREDENCIALES_CONSULTA = "&user=API_USER_PLACEHOLDER&pass=API_PASSWORD_PLACEHOLDER&user_creador=";
    /**
     * verificarValoresTablas checks these tables; together with isActualizada, it decides whether
     * the stored catalogue can be used without downloading it.
     */
    static final String[] TABLAS_CATALOGO = {"categorias", "insumos", "apbs", "apb_insumo", "apus", "apu_insumo", "db_caracteristicas"};
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle actionBarDrawerToggle;
    Toolbar toolbar;
    NavigationView navigationView;
    TextView tvMensaje;
    LinearLayout layoutConectar;
    TextInputEditText etCorreo;
    TextInputEditText etContrasena;
    Button btnConectar;
    DbHelper dbHelper;
    /**
     * Starts false, so mostrarFormulario keeps the form hidden on every resume until
     * intentoCatalogo sets it.
     */
    boolean catalogoListo = false;

    // Catalogo completo: ya se puede iniciar sesion
    IntentoActividad intentoCatalogo = () -> {
        catalogoListo = true;
        mostrarFormulario();
    };

    /**
     * The update notice and the catalogue check are independent: the dialog is shown, and the
     * catalogue branch below still runs whichever button is pressed.
     */
    VerificarVersion verificarVersion = (isActualizada, versionBase) -> {
        if (versionBase > VariablesGlobales.version) {
            MsgBox msgVersion = new MsgBox("Aviso", "Existe una nueva versión de la aplicación disponible", "Descargar");
            msgVersion.setIntentoActividad(() -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(VariablesGlobales.rutaEjecutable));
                startActivity(intent);
            }, "Cancelar");
            msgVersion.show(getSupportFragmentManager(), null);
        }
        // Both conditions must hold to skip the download; an up-to-date version with an empty
        // table still downloads everything.
        if (isActualizada && dbHelper.verificarValoresTablas(TABLAS_CATALOGO)) {
            intentoCatalogo.intento();
        } else {
            descargarCatalogo();
        }
    };

    /**
     * Receives the verification answer: true opens the registration page in UrlViewer, and false
     * only shows a toast.
     */
    RegistroUsuario registroUsuario = registrado -> {
        if (registrado) {
            String stringUrl = "https://datos.example/registro.php?em=" + VariablesGlobales.getDeviceIMEI(true) + "&nrp=NRP_PLACEHOLDER";
            Intent intent = new Intent(this, UrlViewer.class);
            intent.putExtra(URL_BUNDLE, stringUrl);
            intent.putExtra(ABRIR_MULTIPLES_URL, true);
            startActivity(intent);
        } else {
            Toast.makeText(this, "Este correo ya esta registrado", Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_main);
        navigationView = findViewById(R.id.navigation_view_main);
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
        actionBarDrawerToggle.syncState();
        navigationView.setItemIconTintList(null);
        // sin sesion: solo Registrarse y Olvide mi contrasena; el resto pide una sesion
        navigationView.getMenu().getItem(0).getSubMenu().getItem(0).setVisible(false);
        navigationView.getMenu().getItem(0).getSubMenu().getItem(2).setVisible(false);
        // Hides top-level items 1 to 3 of the drawer; only the first group stays visible.
        navigationView.getMenu().getItem(1).setVisible(false);
        navigationView.getMenu().getItem(2).setVisible(false);
        navigationView.getMenu().getItem(3).setVisible(false);
        tvMensaje = findViewById(R.id.tv_mensaje_main);
        layoutConectar = findViewById(R.id.layout_conectar);
        etCorreo = findViewById(R.id.et_correo);
        etContrasena = findViewById(R.id.et_contrasena);
        btnConectar = findViewById(R.id.btn_conectar);
        dbHelper = new DbHelper(this);
        layoutConectar.setVisibility(View.GONE);
        btnConectar.setOnClickListener(v -> conectar());
        navigationView.setNavigationItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.registro) {
                String correo = String.valueOf(etCorreo.getText()).trim();
                // The address is checked only after trimming, so an address made of spaces shows
                // the toast and sends no request.
                if (correo.equals("")) {
                    Toast.makeText(this, "Escriba su correo para registrarse", Toast.LENGTH_LONG).show();
                } else {
                    String address = "https://api-servidor.example/dev/verificar_usuarios.php?ema=" + codificar(correo) + "&us=DB_USER_PLACEHOLDER&co=DB_PASSWORD_PLACEHOLDER";
                    new JsonReader(address, tvMensaje, this, registroUsuario).execute();
                }
            }
            if (id == R.id.forget_pass) {
                Intent intent = new Intent(this, UrlViewer.class);
                intent.putExtra(URL_BUNDLE, "https://datos.example/camb_pass.php");
                intent.putExtra(ABRIR_MULTIPLES_URL, true);
                startActivity(intent);
            }
            // The drawer closes after any item, including the ones this listener does not handle.
            drawerLayout.closeDrawers();
            return true;
        });
        // The whole startup chain starts here; nothing else runs until this answer arrives.
        new JsonReader(URL_CONSULTA + "db_caracteristicas" + CREDENCIALES_CONSULTA + "master", tvMensaje, this, verificarVersion).execute();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A screen coming back with CLEAR_TOP|SINGLE_TOP lands here, and the sign-out happens
        // before the user sees the form.
        cerrarSesion();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on the first launch and after returning from any other activity, so the
        // session flag is false whenever this screen is visible.
        cerrarSesion();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dbHelper.close();
    }

    /**
     * Volver a esta pantalla es cerrar la sesion: las demas pantallas la piden al reanudarse.
     */
    void cerrarSesion() {
        ((VariablesGlobales) getApplication()).setConectado(false);
        // Only the password is cleared; the e-mail stays typed for the next sign-in.
        etContrasena.setText("");
        tvMensaje.setText("");
        mostrarFormulario();
    }

    void mostrarFormulario() {
        layoutConectar.setVisibility(catalogoListo ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears the master rows and asks for the first four tables; JsonReader chains the rest and
     * calls intentoCatalogo when apu_insumo is stored.
     */
    void descargarCatalogo() {
        // categorias is emptied whole, but the other tables lose only their master rows, so rows
        // owned by users survive a catalogue refresh.
        dbHelper.base_apus.execSQL("DELETE FROM categorias");
        for (String tabla : new String[]{"insumos", "apbs", "apb_insumo", "apus", "apu_insumo"}) {
            dbHelper.base_apus.delete(tabla, "user_creador=?", new String[]{"master"});
        }
        // The four requests run at the same time and share intentoCatalogo as their callback.
        for (String tabla : new String[]{"categorias", "insumos", "apbs", "db_caracteristicas"}) {
            new JsonReader(URL_CONSULTA + tabla + CREDENCIALES_CONSULTA + "master", tvMensaje, this, intentoCatalogo).execute();
        }
    }

    void conectar() {
        String correo = String.valueOf(etCorreo.getText()).trim();
        String contrasena = String.valueOf(etContrasena.getText());
        String address = "https://datos.example/dev/conectar_usuarios.php?email=" + codificar(correo) + "&pass=" + codificar(contrasena) + "&imei=" + VariablesGlobales.getDeviceIMEI(false);
        // Runs only when the server accepts the credentials; the job is scheduled before the
        // downloads start, so it exists even if a later step fails.
        IntentoActividad intentoConectado = () -> {
            VariablesGlobales variablesGlobales = (VariablesGlobales) getApplication();
            variablesGlobales.setUsuarioConectado(correo);
            variablesGlobales.setImeiDisposictivo(VariablesGlobales.getDeviceIMEI(false));
            variablesGlobales.setConectado(true);
            BootReceiver.scheduleJob(this);
            descargarDatosUsuario(correo);
        };
        new JsonReader(address, tvMensaje, this, intentoConectado).execute();
    }

    /**
     * The user's own rows in the order of their percentages (insumos 20 .. apbs 100), then the
     * user's prices, then the project list; then GestorDeArchivos opens over this screen.
     */
    void descargarDatosUsuario(String correo) {
        // The owner parameter is the encoded e-mail, so these requests return only this user's
        // rows.
        String usuario = CREDENCIALES_CONSULTA + codificar(correo);
        IntentoActividad abrirGestor = () -> startActivity(new Intent(this, GestorDeArchivos.class));
        IntentoActividad proyectos = () -> new JsonActividadesUser(URL_CONSULTA + "mis_proyectos" + usuario, this, abrirGestor, "actualizar_mis_proyectos_locales", tvMensaje).execute();
        IntentoActividad precios = () -> new JsonActividadesUser(URL_CONSULTA + "precios_insumos" + usuario, this, proyectos, "actualizar_precio_insumo", tvMensaje).execute();
        IntentoActividad apbs = () -> new JsonActividadesUser(URL_CONSULTA + "apbs" + usuario, this, precios, "descarga apbs", tvMensaje).execute();
        IntentoActividad apbInsumo = () -> new JsonActividadesUser(URL_CONSULTA + "apb_insumo" + usuario, this, apbs, "descarga apb_insumo", tvMensaje).execute();
        IntentoActividad apus = () -> new JsonActividadesUser(URL_CONSULTA + "apus" + usuario, this, apbInsumo, "descarga apus", tvMensaje).execute();
        IntentoActividad apuInsumo = () -> new JsonActividadesUser(URL_CONSULTA + "apu_insumo" + usuario, this, apus, "descarga apu_insumo", tvMensaje).execute();
        // The lambdas above are declared from last to first because each one needs its successor
        // as its callback. The run order is insumos, apu_insumo, apus, apb_insumo, apbs, prices,
        // projects, and then GestorDeArchivos.
        new JsonActividadesUser(URL_CONSULTA + "insumos" + usuario, this, apuInsumo, "descarga insumos", tvMensaje).execute();
    }

    static String codificar(String texto) {
        try {
            return URLEncoder.encode(texto, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported on Java, so this fallback to the raw text does not run in
            // practice.
            return texto;
        }
    }
}
