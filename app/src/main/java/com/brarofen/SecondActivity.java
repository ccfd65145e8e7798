/*
 * Runs the screen shown while a user is connected: a column of category rows read from the local
 * categorias table, plus a navigation drawer whose entries open web pages, account dialogs,
 * creator screens or the category chooser. onCreate builds the toolbar, the drawer and the
 * category rows. onResume checks the connected flag in VariablesGlobales and either returns to
 * MainActivity or reloads the user name and device id from usuario_contrasena. Account lookups
 * pass through two callbacks: abrirCuentaManager starts a JsonReader request, and buscarIdCuenta
 * receives the resulting id and opens the page in UrlViewer. Every drawer selection and every
 * category click first calls BackgroundMulticonexion.verificarMulticonexion.
 */
package com.brarofen;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SecondActivity extends AppCompatActivity {
    /**
     * Starts as an empty clickable row and is later pointed at the last row added to contenedor.
     */
    TableRow itemSelec;
    Toolbar toolbar;
    NavigationView navigationView;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle actionBarDrawerToggle;

    LinearLayout contenedor;
    /**
     * Extra key read by CreadorActividades; the three creator menu entries send 0, 1 or 2.
     */
    public static final String MODOCREADOR = "modo creador";
    /**
     * Extra keys shared with UrlViewer (page address, and whether it may open further addresses)
     * and ElegirActividad (category position).
     */
    static final String URL_BUNDLE = "url_emviado", POSICION_CURSOR = "posicion_cursor",
    ABRIR_MULTIPLES_URL = "abrir_multiples_url";

    ImageButton btnCerrarSecion;
    TextView tvToolbar;

    @Override
    protected void onResume() {
        // The superclass call must come first, as Android requires for lifecycle overrides.
        super.onResume();
        // When not connected, MainActivity is brought back on top of the stack and nothing else
        // runs, so the connected flag stays false.
        if (!((VariablesGlobales) getApplication()).isConectado()) {
            // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity and finishes the
            // activities stacked above it, this one included.
            Intent intent = new Intent().setClass(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }
        // Relies on onCreate having already assigned dbHelper, which Android guarantees because
        // onCreate runs before onResume.
        Cursor leerUsuarioConectado = dbHelper.base_apus.rawQuery(
                "SELECT * FROM usuario_contrasena WHERE 1;", null);
        // The result of moveToFirst is not checked, so the table must hold at least one row or the
        // next read throws.
        leerUsuarioConectado.moveToFirst();

        // The second column of the first row is taken as the connected user's name.
        String nombreUser = leerUsuarioConectado.getString(1);
        ((VariablesGlobales) getApplication()).setUsuarioConectado(nombreUser);
        ((VariablesGlobales) getApplication()).setImeiDisposictivo(VariablesGlobales.getDeviceIMEI(false));
        ((VariablesGlobales) getApplication()).setConectado(true);
        // The check runs while the cursor is still open; the cursor is closed only after it.
        BackgroundMulticonexion backgroundMulticonexion = new BackgroundMulticonexion(this);
        backgroundMulticonexion.verificarMulticonexion();
        leerUsuarioConectado.close();
    }
    /**
     * Category row that also stores its database id and label text, both filled from the
     * categorias cursor in onCreate.
     */
    class TablaCategorias extends TablaEtiqueta{
        private int idCategoria;
        private String textoEtiqueta;

        public TablaCategorias(Context context) {
            super(context);
        }

        public void setIdCategoria(int idCategoria) {
            this.idCategoria = idCategoria;
        }

        public void setTextoEtiqueta(String textoEtiqueta) {
            this.textoEtiqueta = textoEtiqueta;
        }
    }
    /**
     * Holds one row per record of the categorias table, sized from the cursor count in onCreate.
     */
    TablaCategorias[] categorias;
    DbHelper dbHelper;
    SQLiteDatabase base_apus;

    /**
     * Turns an account name plus action into a lookup request; ACCION_NULL does nothing, and the
     * two other actions differ only in what JsonReader reports back.
     */
    AbrirCuentaManager abrirCuentaManager = new AbrirCuentaManager() {
        @Override
        public void abrirCuenta(String nombreCuenta, int accion) {
            if (accion == ACCION_NULL) {
                return;
            }
            // The account name is passed through CreadorApus.codificarParametro before it goes
            // into the query string.
            String tempWebUrl = "https://sitio.example/dev/conectar_usuarios2.php?user=" + CreadorApus.codificarParametro(nombreCuenta);
            tempWebUrl += "&guser=GUSER_PLACEHOLDER&gpass=GPASS_PLACEHOLDER";
            if (accion == ACCION_RENOVAR) {
                // A new TextView that is never added to a layout is passed only to meet
                // JsonReader's constructor. The id it finds comes back to buscarIdCuenta with
                // ACCION_RENOVAR.
                JsonReader jsonRenovarSubscr = new JsonReader(tempWebUrl, buscarIdCuenta, BuscarIdCuenta.ACCION_RENOVAR, new TextView(SecondActivity.this));
                jsonRenovarSubscr.execute();
            }
            if (accion == ACCION_ABRIR_PERFIL) {
                // MainActivity is brought forward before the lookup starts. Once the id arrives,
                // buscarIdCuenta opens the profile page in UrlViewer.
                Intent intent = new Intent().setClass(SecondActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                JsonReader jsonRenovarSubscr = new JsonReader(tempWebUrl, buscarIdCuenta, BuscarIdCuenta.ACCION_ABRIR_PERFIL, new TextView(SecondActivity.this));
                jsonRenovarSubscr.execute();
            }
        }
    };

    /**
     * Receives the id found by JsonReader. An id of -1 means no account was found, and then
     * nothing opens.
     */
    BuscarIdCuenta buscarIdCuenta = (idCuenta, accion) -> {
        if (accion == BuscarIdCuenta.ACCION_NULL) return;
        if (idCuenta == -1) return;
        if (accion == BuscarIdCuenta.ACCION_RENOVAR) {
            // The id is appended as is. For example, id 42 gives a query value ema=42.
            String stringUrl = "https://sitio.example/pag.php?ema=" + idCuenta;
            Intent intent = new Intent(this, UrlViewer.class);
            intent.putExtra(URL_BUNDLE, stringUrl);
            // Both pages are opened with ABRIR_MULTIPLES_URL true, so UrlViewer gets the same flag
            // for renewal and for profile.
            intent.putExtra(ABRIR_MULTIPLES_URL, true);
            startActivity(intent);
        }
        if (accion == BuscarIdCuenta.ACCION_ABRIR_PERFIL) {
            String stringUrl = "https://sitio.example/perfil.php?ema=" + idCuenta;
            Intent intent = new Intent(this, UrlViewer.class);
            intent.putExtra(URL_BUNDLE, stringUrl);
            intent.putExtra(ABRIR_MULTIPLES_URL, true);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);
        contenedor = findViewById(R.id.layout_principal);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        tvToolbar = findViewById(R.id.tv_nombre_perfil);
        // The toolbar title comes from the static VariablesGlobales.nombrePerfil, not from the
        // database.
        tvToolbar.setText(VariablesGlobales.nombrePerfil);
        tvToolbar.setVisibility(View.VISIBLE);
        btnCerrarSecion = findViewById(R.id.ibtn_cerrar_secion);
        btnCerrarSecion.setVisibility(View.VISIBLE);
        // Logging out only brings MainActivity back with CLEAR_TOP, which finishes this activity.
        // Nothing in this handler changes the connected flag.
        btnCerrarSecion.setOnClickListener(v -> {
            Intent intent = new Intent().setClass(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        });

        //agregando configuracion del drawer menu
        drawerLayout = findViewById(R.id.drawer_second);
        navigationView = findViewById(R.id.navigation_view_second);
        navigationView.setItemIconTintList(null);
        // Links the toolbar's navigation icon to the drawer. syncState, called after the listener
        // is added, makes the icon match the drawer's current open or closed state.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
        actionBarDrawerToggle.syncState();
        // Entries are hidden by position, so reordering the menu resource changes which entries
        // disappear.
        navigationView.getMenu().getItem(0).getSubMenu().getItem(1).setVisible(false);
        navigationView.getMenu().getItem(1).getSubMenu().getItem(2).setVisible(false);
        // Branches that do not return fall through to the category loop at the end. That loop acts
        // only on entries at positions 6 to 31 of the third group.
        navigationView.setNavigationItemSelectedListener(item -> {
            BackgroundMulticonexion backgroundMulticonexion = new BackgroundMulticonexion(SecondActivity.this);
            backgroundMulticonexion.verificarMulticonexion();
            Menu menu = navigationView.getMenu();
            final int id = item.getItemId();
            boolean mostrar;
            if (id == R.id.home) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = Uri.parse("https://sitio.example");
                intent.setData(uri);
                startActivity(intent);
            }
            if (id == R.id.nav_categorias) {
                // The first category entry's visibility decides the new state for all 25 entries,
                // so a second tap hides what the first one showed.
                mostrar = !menu.findItem(R.id.cat_agrimensura).isVisible();
                menu.findItem(R.id.cat_agrimensura).setVisible(mostrar);
                menu.findItem(R.id.cat_prelim).setVisible(mostrar);
                menu.findItem(R.id.cat_demol).setVisible(mostrar);
                menu.findItem(R.id.cat_mov_tierra).setVisible(mostrar);
                menu.findItem(R.id.cat_refuerzo).setVisible(mostrar);
                menu.findItem(R.id.cat_cimientos).setVisible(mostrar);
                menu.findItem(R.id.cat_est).setVisible(mostrar);
                menu.findItem(R.id.cat_est_met).setVisible(mostrar);
                menu.findItem(R.id.cat_alb).setVisible(mostrar);
                menu.findItem(R.id.cat_alb_lig).setVisible(mostrar);
                menu.findItem(R.id.cat_cr).setVisible(mostrar);
                menu.findItem(R.id.cat_past_pint).setVisible(mostrar);
                menu.findItem(R.id.cat_estuc).setVisible(mostrar);
                menu.findItem(R.id.cat_eb).setVisible(mostrar);
                menu.findItem(R.id.cat_pisos).setVisible(mostrar);
                menu.findItem(R.id.cat_cubiertas).setVisible(mostrar);
                menu.findItem(R.id.cat_herreria).setVisible(mostrar);
                menu.findItem(R.id.cat_vidrio).setVisible(mostrar);
                menu.findItem(R.id.cat_elec).setVisible(mostrar);
                menu.findItem(R.id.cat_plomeria).setVisible(mostrar);
                menu.findItem(R.id.cat_limpieza).setVisible(mostrar);
                menu.findItem(R.id.cat_vialidades).setVisible(mostrar);
                menu.findItem(R.id.cat_ornato).setVisible(mostrar);
                menu.findItem(R.id.cat_mov_ind).setVisible(mostrar);
                menu.findItem(R.id.cat_infra).setVisible(mostrar);
            }
            if (id==R.id.subscripcion_renovar) {
                // Reads the stored user name (second column of the first row) to prefill the
                // renewal dialog.
                Cursor cursorUser = dbHelper.base_apus.rawQuery("SELECT * FROM usuario_contrasena WHERE 1", null);
                cursorUser.moveToFirst();
                String descripcion = cursorUser.getString(1);
                // The dialog receives abrirCuentaManager with ACCION_RENOVAR, so its confirmation
                // can feed the renewal lookup above.
                CuadroAbrirCuenta cuadroRenovar = new CuadroAbrirCuenta("Cuenta a Renovar", descripcion, "Aceptar", "Cancelar", this, abrirCuentaManager, AbrirCuentaManager.ACCION_RENOVAR);
                cuadroRenovar.setTextoDefault(true);
                cuadroRenovar.show(getSupportFragmentManager(), null);
                cursorUser.close();
                return true;
            }
            if (id==R.id.subscripcion) {
                // This is the only place that calls getDeviceIMEI with true. onResume passes
                // false.
                String stringUrl = "https://sitio.example/registro.php?em=" + VariablesGlobales.getDeviceIMEI(true)
                        + "&nrp=NRP_PLACEHOLDER";
                Intent intent = new Intent(this, UrlViewer.class);
                intent.putExtra(URL_BUNDLE, stringUrl);
                intent.putExtra(ABRIR_MULTIPLES_URL, true);
                startActivity(intent);
                return true;
            }
            if (id==R.id.sincronizar_precios) {
                // Runs after the sync request. It shows a notice and returns to MainActivity so
                // that the new prices are loaded on the next sign-in.
                IntentoActividad intentoLogOut = () -> {
                    Toast toast = Toast.makeText(this,
                            "Sincronización completa, cerrando seción para implementar cambios", Toast.LENGTH_LONG);
                    toast.show();
                    Intent intent = new Intent().setClass(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                };
                // The request is started only from here, and this action is handed to the message
                // box. The branch itself sends nothing.
                IntentoActividad intentoSync = () -> {
                    String userCreador = ((VariablesGlobales) getApplication()).getUsuarioConectado();
                    // The user name comes from VariablesGlobales, which onResume set from the
                    // local table.
                    String address = "https://sitio.example/dev/reset_precios_insumos_user.php?user_creador=" + userCreador;
                    JsonActividadesUser jsonSincronizarPrecios = new JsonActividadesUser(address, this, intentoLogOut,
                            "sincronizar_precio_insumo", new TextView(this));
                    jsonSincronizarPrecios.execute();
                };
                MsgBox msgSync = new MsgBox("Aviso", "Todos los precios de sus insumos serán sincronizados con los del " +
                        "servidor. Desea Continuar...", "Aceptar");
                msgSync.setIntentoActividad(intentoSync, "Cancelar");
                msgSync.show(getSupportFragmentManager(), null);
            }
            if (id == R.id.politicas_privacidad){
                String stringUrl = "https://sitio.example/privacidad_app.html";
                Intent intent = new Intent(this, UrlViewer.class);
                intent.putExtra(URL_BUNDLE, stringUrl);
                intent.putExtra(ABRIR_MULTIPLES_URL, false);
                startActivity(intent);
                return true;
            }
            // Looks up the stored user's account and opens the profile. This also brings
            // MainActivity forward, as abrirCuenta does.
            if (id == R.id.ver_perfil) {
                Cursor cursorUser = dbHelper.base_apus.rawQuery("SELECT * FROM usuario_contrasena WHERE 1", null);
                cursorUser.moveToFirst();
                String descripcion = cursorUser.getString(1);
                cursorUser.close();
                abrirCuentaManager.abrirCuenta(descripcion, AbrirCuentaManager.ACCION_ABRIR_PERFIL);
                return true;
            }
            if (id == R.id.forget_pass){
                Toast.makeText(this, "Esta opcion solo esta disponible en la pantalla principal", Toast.LENGTH_LONG).show();
                return true;
            }
            // Takes exactly the same path as ver_perfil: the profile lookup for the stored user.
            if (id == R.id.cambiar_pass) {
                Cursor cursorUser = dbHelper.base_apus.rawQuery("SELECT * FROM usuario_contrasena WHERE 1", null);
                cursorUser.moveToFirst();
                String descripcion = cursorUser.getString(1);
                cursorUser.close();
                abrirCuentaManager.abrirCuenta(descripcion, AbrirCuentaManager.ACCION_ABRIR_PERFIL);
                return true;
            }
            if (id == R.id.chat_linea) {
                String number = "+507 60000000";
                String message = "Hola EjemploApp, me pueden ayudar?";
                String url = "https://api.whatsapp.com/send?phone=" + number;
                try {
                    // The message is URL-encoded so that spaces and the question mark survive in
                    // the query. UTF-8 is always available on Java, so the catch does not run in
                    // practice.
                    url = url + "&text=" + URLEncoder.encode(message, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }

            if (id == R.id.registro) {
                Toast.makeText(this, "Esta opcion solo esta disponible en la pantalla principal",
                        Toast.LENGTH_LONG).show();
            }
            if (id == R.id.manual_usuario) {
                String stringUrl = "https://sitio.example/tutorial.pdf";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(stringUrl));
                startActivity(intent);
            }
            if (id == R.id.videos_tutoriales) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = Uri.parse("https://www.youtube.com/watch?v=cHa40b-w4TE&list=PLs_OmHqh9vx-H2DKBehLCMIRtbvPYOIZ2");
                intent.setData(uri);
                startActivity(intent);
            }
            if (id == R.id.contactenos) {
                String stringUrl = "https://sitio.example/contactapp.html";
                Intent intent = new Intent(this, UrlViewer.class);
                intent.putExtra(URL_BUNDLE, stringUrl);
                intent.putExtra(ABRIR_MULTIPLES_URL, false);
                startActivity(intent);
                return true;
            }
            // Creator entries are gated on the estado column of the first user row. Any value
            // other than 1 shows the premium notice and returns.
            if (id == R.id.mn_crear_insumo) {
                Cursor cursorUser = dbHelper.base_apus.rawQuery(
                        "SELECT estado FROM usuario_contrasena WHERE 1 ;", null);
                cursorUser.moveToFirst();
                if (cursorUser.getInt(0) != 1) {
                    cursorUser.close();
                    Toast.makeText(this, "Esta opción esta habilitada solo para usuarios premium",
                            Toast.LENGTH_LONG).show();
                    return true;
                }
                cursorUser.close();
                Intent intent = new Intent(this, CreadorActividades.class);
                // Mode 0 for this entry; the next two entries send 1 and 2 to the same activity.
                intent.putExtra(MODOCREADOR, 0);
                startActivity(intent);
                return true;
            }
            if (id == R.id.mn_crear_apu) {
                Cursor cursorUser = dbHelper.base_apus.rawQuery(
                        "SELECT estado FROM usuario_contrasena WHERE 1 ;", null);
                cursorUser.moveToFirst();
                if (cursorUser.getInt(0) != 1) {
                    cursorUser.close();
                    Toast.makeText(this, "Esta opción esta habilitada solo para usuarios premium",
                            Toast.LENGTH_LONG).show();
                    return true;
                }
                cursorUser.close();
                Intent intent = new Intent(this, CreadorActividades.class);
                intent.putExtra(MODOCREADOR, 1);
                startActivity(intent);
                return true;
            }
            if (id == R.id.mn_crear_apb) {
                Cursor cursorUser = dbHelper.base_apus.rawQuery(
                        "SELECT estado FROM usuario_contrasena WHERE 1 ;", null);
                cursorUser.moveToFirst();
                if (cursorUser.getInt(0) != 1) {
                    cursorUser.close();
                    Toast.makeText(this, "Esta opción esta habilitada solo para usuarios premium",
                            Toast.LENGTH_LONG).show();
                    return true;
                }
                cursorUser.close();
                Intent intent = new Intent(this, CreadorActividades.class);
                intent.putExtra(MODOCREADOR, 2);
                startActivity(intent);
                return true;
            }

            // las categorías del submenú empiezan en la posición 6
            SubMenu subMenu = navigationView.getMenu().getItem(2).getSubMenu();
            int size = subMenu.size();
            for (int i = 0; i < size; i++){
                MenuItem itemSubMenu = subMenu.getItem(i);
                if (itemSubMenu.equals(item)) {
                    if (i >= 6 && i <= 31) {
                        Intent intento = new Intent(this, ElegirActividad.class);
                        intento.putExtra(POSICION_CURSOR, i - 6);
                        startActivity(intento);
                    }
                    // Stops at the first match whether or not it was a category entry, so a
                    // non-category entry in this submenu opens nothing.
                    break;
                }
            }
            // Every path that reaches here reports the selection as handled.
            return true;
        });

        // agregando el resto
        itemSelec = new TableRow(this);
        itemSelec.setClickable(true);
        dbHelper = new DbHelper(this);
        // This activity's own base_apus field receives the writable database. onResume and the
        // drawer branches instead query dbHelper.base_apus.
        base_apus = dbHelper.getWritableDatabase();
        Cursor c = base_apus.rawQuery("SELECT * FROM categorias", null);
        // An empty categorias table gives a zero-length array, and the loop below adds no rows.
        categorias = new TablaCategorias[c.getCount()];
        c.moveToFirst();
        for (int i = 0; i <= c.getCount() - 1; i++) {
            categorias[i] = new TablaCategorias(this);
            // Column 2 is used both as the image address and as the stored label text; column 1 is
            // the shown description and column 0 the id.
            categorias[i].armarTablaVert(c.getString(2), c.getString(1));
            categorias[i].setTextoEtiqueta(c.getString(2));
            categorias[i].setIdCategoria(c.getInt(0));
            // Category rows use 25 sp text, larger than the 20 sp that armarTablaElegirActividad
            // applies.
            categorias[i].ajustarTexto(25);
            contenedor.addView(categorias[i]);
            c.moveToNext();
            categorias[i].setOnClickListener(v -> {
                BackgroundMulticonexion backgroundMulticonexion1 = new BackgroundMulticonexion(this);
                backgroundMulticonexion1.verificarMulticonexion();
                Intent intento = new Intent(this, ElegirActividad.class);
                // Assumes contenedor holds exactly one view before the category rows. The first
                // row then sits at index 1 and sends position 0, matching the numbering the drawer
                // entries use.
                intento.putExtra(POSICION_CURSOR, contenedor.indexOfChild(v) - 1);
                startActivity(intento);
            });
        }
        // Each pass overwrites itemSelec, so it ends on the last child. If contenedor has only its
        // first view, the loop does not run and the empty row stays.
        for (int i = 1; i <= contenedor.getChildCount() - 1; i++) {
            itemSelec = (TableRow) contenedor.getChildAt(i);
        }
        // The cursor is closed only after every row has read its columns.
        c.close();
    }
}
