/*
 * Hosts a creation screen with three modes: 0 for inputs (CreadorInsumos), 1 for price analyses
 * (CreadorApus) and 2 for basic analyses (CreadorApbs). onCreate reads the mode from the launching
 * Intent, removes any fragment restored into the container and adds the fragment for that mode;
 * the up and down buttons then step the mode and swap fragments in place. A navigation drawer
 * sends each item to a web page in UrlViewer or an outside app, to a premium-gated relaunch of
 * this same activity in another mode, or to ElegirActividad for one category. Account items read
 * the stored account through dbHelper and pass it to abrirCuentaManager, which hands a request and
 * the buscarIdCuenta callback to JsonReader.
 */
package com.brarofen;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

public class CreadorActividades extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    ImageButton btnCerrarSecion;

    // nav
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    Toolbar toolbar;
    ActionBarDrawerToggle actionBarDrawerToggle;

    /**
     * Opened in onCreate and closed in onDestroy; every drawer handler that reads the
     * usuario_contrasena table goes through its base_apus database.
     */
    DbHelper dbHelper;

    /**
     * Intent extra key for the starting mode; the premium branches of the drawer put 0, 1 or 2
     * under it when they relaunch this activity.
     */
    public static final String  MODOCREADOR = "modo creador";
    /**
     * Current mode, kept between 0 and 2 by the up and down handlers; it decides which creator
     * fragment sits in the container and which label tvModoCreador shows.
     */
    int modoCreador = 0;
    ImageButton arribaModo, abajoModo;
    TextView tvModoCreador;

    /**
     * Only the fragment for the current mode is added to the container; the other two references
     * may be null or point to fragments already removed.
     */
    CreadorInsumos creadorInsumos;
    CreadorApus creadorApus;
    CreadorApbs creadorApbs;

    /**
     * Extra key read by ElegirActividad, carrying the zero-based category position worked out in
     * the drawer's submenu loop.
     */
    static final String POSICION_CURSOR = "posicion_cursor";

    static final String ABRIR_MULTIPLES_URL = "abrir_multiples_url";
    /**
     * Extra key under which UrlViewer receives the address it should load.
     */
    static final String URL_BUNDLE ="url_emviado";

    /**
     * Callback given to JsonReader: it receives an account id and an action code. It does nothing
     * when the action is ACCION_NULL or the id is -1. Otherwise it appends the id to either the
     * renewal page or the profile page and opens that page in UrlViewer.
     */
    BuscarIdCuenta buscarIdCuenta = (idCuenta, accion) -> {
        if (accion != BuscarIdCuenta.ACCION_NULL && idCuenta != -1) {

            if (accion == BuscarIdCuenta.ACCION_RENOVAR) {
                String stringUrl = "https://obra-precios.example/pag.php?ema=" + idCuenta;
                Intent intent = new Intent(CreadorActividades.this, UrlViewer.class);
                intent.putExtra(URL_BUNDLE, stringUrl);
                startActivity(intent);
            }

            if (accion == BuscarIdCuenta.ACCION_ABRIR_PERFIL) {
                String stringUrl = "https://obra-precios.example/perfil.php?ema=" + idCuenta;
                Intent intent = new Intent(CreadorActividades.this, UrlViewer.class);
                intent.putExtra(URL_BUNDLE, stringUrl);
                startActivity(intent);

            }

        }

    };

    /**
     * Builds the request address from the account name and two fixed credentials, each
     * URL-encoded, and then acts on the action code; ACCION_NULL skips everything.
     */
    AbrirCuentaManager abrirCuentaManager = (nombreCuenta,  accion) -> {
        if (accion != AbrirCuentaManager.ACCION_NULL) {

            String tempWebUrl = "https://obra-precios.example/dev/conectar_usuarios2.php?user=";
            String usuario = "USUARIO_PLACEHOLDER";
            String password = "PASSWORD_PLACEHOLDER";
            try {
                tempWebUrl += URLEncoder.encode(nombreCuenta, "UTF-8")
                        + "&guser=" + URLEncoder.encode(usuario, "UTF-8")
                        + "&gpass=" + URLEncoder.encode(password, "UTF-8");
            } catch (UnsupportedEncodingException e) { e.printStackTrace(); }

            if (accion == AbrirCuentaManager.ACCION_RENOVAR)  {
                // The new TextView is a throwaway view that is never added to the layout;
                // buscarIdCuenta is passed with ACCION_RENOVAR so the renewal page is the one it
                // opens.
                JsonReader jsonRenovarSubscr = new JsonReader(tempWebUrl, buscarIdCuenta, BuscarIdCuenta.ACCION_RENOVAR, new TextView(this));
                jsonRenovarSubscr.execute();
            }

            if (accion == AbrirCuentaManager.ACCION_ABRIR_PERFIL)  {

                Intent intent = new Intent()
                        .setClass(this, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and closes
                // the activities stacked above it, this one included, before the profile lookup
                // starts.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);


                JsonReader jsonRenovarSubscr = new JsonReader(tempWebUrl, buscarIdCuenta, BuscarIdCuenta.ACCION_ABRIR_PERFIL, new TextView(this));
                jsonRenovarSubscr.execute();
            }

        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate; any cursor still open would lose its connection.
        dbHelper.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creador_analisis);

        //toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // nav
        drawerLayout = findViewById(R.id.drawer_creador);
        navigationView = findViewById(R.id.navigatio_view_creador);

        btnCerrarSecion =findViewById(R.id.ibtn_cerrar_secion);
        btnCerrarSecion.setVisibility(View.VISIBLE);

        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
        actionBarDrawerToggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);

        dbHelper = new DbHelper(this);

        arribaModo = findViewById(R.id.cursor_arriba_creador);
        abajoModo = findViewById(R.id.cursor_abajo_creador);
        tvModoCreador = findViewById(R.id.tv_modo_creador_selecionado);

        // requireNonNull throws if the activity is started with no extras at all; if extras exist
        // but the key is missing, getInt returns 0 and the input mode is used.
        modoCreador = Objects.requireNonNull(getIntent().getExtras()).getInt(MODOCREADOR);

        // tras girar la pantalla el fragment restaurado sigue en el contenedor: se toma para borrarlo abajo
        Fragment restaurado = getSupportFragmentManager().findFragmentById(R.id.contenedor_desplegable_creador);
        // After a screen rotation the FragmentManager puts the last fragment back into the
        // container, so keeping it here lets the mode block below remove it and avoids two
        // fragments overlapping.
        if (restaurado instanceof CreadorInsumos) creadorInsumos = (CreadorInsumos) restaurado;
        if (restaurado instanceof CreadorApus) creadorApus = (CreadorApus) restaurado;
        if (restaurado instanceof CreadorApbs) creadorApbs = (CreadorApbs) restaurado;

        // se cargan los fragment segun el modo recibido
        if (modoCreador == 0) {
            if (creadorApbs != null) getSupportFragmentManager().beginTransaction().remove(creadorApbs).commit(); //borro el Apb
            if (creadorInsumos != null) getSupportFragmentManager().beginTransaction().remove(creadorInsumos).commit(); //borro el Insumo
            if (creadorApus != null) getSupportFragmentManager().beginTransaction().remove(creadorApus).commit(); //borro el Apu
            creadorInsumos = new CreadorInsumos();          //se crea el insumo
            tvModoCreador.setText("Crear Insumo");
            getSupportFragmentManager().beginTransaction().add(R.id.contenedor_desplegable_creador, creadorInsumos).commit();

        } else if (modoCreador == 1) {
            tvModoCreador.setText("Crear Analisis de Precio");
            if (creadorApbs != null) getSupportFragmentManager().beginTransaction().remove(creadorApbs).commit(); //borro el Apb
            if (creadorInsumos != null) getSupportFragmentManager().beginTransaction().remove(creadorInsumos).commit(); //borro el Insumo
            if (creadorApus != null) getSupportFragmentManager().beginTransaction().remove(creadorApus).commit(); //borro el Apu
            creadorApus = new CreadorApus();
            getSupportFragmentManager().beginTransaction().add(R.id.contenedor_desplegable_creador, creadorApus).commit();

        } else if (modoCreador == 2) {
            tvModoCreador.setText("Crear Analisis Basico");
            if (creadorApbs != null) getSupportFragmentManager().beginTransaction().remove(creadorApbs).commit(); //borro el Apb
            if (creadorInsumos != null) getSupportFragmentManager().beginTransaction().remove(creadorInsumos).commit(); //borro el Insumo
            if (creadorApus != null) getSupportFragmentManager().beginTransaction().remove(creadorApus).commit(); //borro el Apu
            creadorApbs = new CreadorApbs();
            getSupportFragmentManager().beginTransaction().add(R.id.contenedor_desplegable_creador, creadorApbs).commit();

        }


        // esconder los menus de abrir cuenta y subscripcion
        final Menu menuz = navigationView.getMenu();

        // Items are picked by position, not by id: the second item of the first group and the
        // third item of the second group. Reordering the menu resource changes which items get
        // hidden.
        menuz.getItem(0).getSubMenu().getItem(1).setVisible(false);      //abrir cuenta

        menuz.getItem(1).getSubMenu().getItem(2).setVisible(false);       //subscripcion


        // declaro el evento del navbar
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            // verificar multiconexion
            BackgroundMulticonexion backgroundMulticonexion = new BackgroundMulticonexion(this);
            // Runs on every drawer tap, before the tapped item is looked at.
            backgroundMulticonexion.verificarMulticonexion();

            int id = menuItem.getItemId();

            final Menu menu = navigationView.getMenu();


            if (id == R.id.home) {
                final Intent intento = new Intent(android.content.Intent.ACTION_VIEW);
                intento.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = Uri.parse("https://obra-precios.example");
                intento.setData(uri);
                startActivity(intento);
            }

            if (id == R.id.nav_categorias) {
                // estado de visibilidad de las categorias
                boolean visibilidad = !menu.findItem(R.id.cat_agrimensura).isVisible();                // agrimensura

                menu.findItem(R.id.cat_agrimensura).setVisible(visibilidad);
                menu.findItem(R.id.cat_prelim).setVisible(visibilidad);
                menu.findItem(R.id.cat_demol).setVisible(visibilidad);
                menu.findItem(R.id.cat_mov_tierra).setVisible(visibilidad);
                menu.findItem(R.id.cat_refuerzo).setVisible(visibilidad);
                menu.findItem(R.id.cat_cimientos).setVisible(visibilidad);
                menu.findItem(R.id.cat_est).setVisible(visibilidad);
                menu.findItem(R.id.cat_est_met).setVisible(visibilidad);
                menu.findItem(R.id.cat_alb).setVisible(visibilidad);
                menu.findItem(R.id.cat_alb_lig).setVisible(visibilidad);
                menu.findItem(R.id.cat_cr).setVisible(visibilidad);
                menu.findItem(R.id.cat_past_pint).setVisible(visibilidad);
                menu.findItem(R.id.cat_estuc).setVisible(visibilidad);
                menu.findItem(R.id.cat_eb).setVisible(visibilidad);
                menu.findItem(R.id.cat_pisos).setVisible(visibilidad);
                menu.findItem(R.id.cat_cubiertas).setVisible(visibilidad);
                menu.findItem(R.id.cat_herreria).setVisible(visibilidad);
                menu.findItem(R.id.cat_vidrio).setVisible(visibilidad);
                menu.findItem(R.id.cat_elec).setVisible(visibilidad);
                menu.findItem(R.id.cat_plomeria).setVisible(visibilidad);
                menu.findItem(R.id.cat_limpieza).setVisible(visibilidad);
                menu.findItem(R.id.cat_vialidades).setVisible(visibilidad);
                menu.findItem(R.id.cat_ornato).setVisible(visibilidad);
                menu.findItem(R.id.cat_mov_ind).setVisible(visibilidad);
                menu.findItem(R.id.cat_infra).setVisible(visibilidad);

            }

            if (id == R.id.subscripcion_renovar) {

                //consigo la cuenta guardada
                final Cursor cursor = dbHelper.base_apus.rawQuery("SELECT * FROM usuario_contrasena WHERE 1", null);
                cursor.moveToFirst();
                String correoCuentaTemp =  cursor.getString(1);

                CuadroAbrirCuenta dialogoAcciones = new CuadroAbrirCuenta("Cuenta a Renovar", correoCuentaTemp, "Aceptar",
                "Cancelar", this, abrirCuentaManager, AbrirCuentaManager.ACCION_RENOVAR);
                // The dialog opens with the stored email already filled in; accepting it calls
                // abrirCuentaManager with ACCION_RENOVAR.
                dialogoAcciones.setTextoDefault(true);
                dialogoAcciones.show(getSupportFragmentManager(), null);
                cursor.close();
                return true;
            }

            if (id == R.id.subscripcion) {

                // The registration address carries the device identifier from VariablesGlobales,
                // and UrlViewer opens it.
                String stringUrl = "https://obra-precios.example/registro.php?em=" + VariablesGlobales.getDeviceIMEI(true) + "&nrp=NRP_PLACEHOLDER";
                Intent intent = new Intent(CreadorActividades.this, UrlViewer.class);
                intent.putExtra(URL_BUNDLE, stringUrl);
                startActivity(intent);
                return true;
            }

            if (id == R.id.politicas_privacidad) {


                String stringUrl = "https://obra-precios.example/privacidad.html";
                Intent intent = new Intent(this, UrlViewer.class);
                intent.putExtra(URL_BUNDLE, stringUrl);
                startActivity(intent);
                return true;
            }


            if (id == R.id.ver_perfil || id == R.id.cambiar_pass) {
                //consigo la cuenta guardada
                final Cursor cursor = dbHelper.base_apus.rawQuery("SELECT * FROM usuario_contrasena WHERE 1", null);
                cursor.moveToFirst();
                String correoCuentaTemp =  cursor.getString(1);

                cursor.close();
                abrirCuentaManager.abrirCuenta(correoCuentaTemp, AbrirCuentaManager.ACCION_ABRIR_PERFIL);
                return true;
            }

            if (id == R.id.videos_tutoriales) {
                final Intent intento = new Intent(android.content.Intent.ACTION_VIEW);
                intento.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = Uri.parse("https://www.youtube.com/watch?v=VIDEO_ID&list=PLAYLIST_ID");
                intento.setData(uri);
                startActivity(intento);
            }

            if (id == R.id.chat_linea) {
                String phoneNumber = "+507 60000000";
                String text = "Hola Soporte, me pueden ayudar?";
                String url = "https://api.whatsapp.com/send?phone=" + phoneNumber;
                try {
                    url += "&text=" + URLEncoder.encode(text, "UTF-8");
                } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
                // Opens a chat link with the support number and the encoded greeting. It uses an
                // implicit ACTION_VIEW, so an installed app that claims the link, or else the
                // browser, handles it.
                Intent whatsapp = new Intent(Intent.ACTION_VIEW);
                whatsapp.setData(Uri.parse(url));
                startActivity(whatsapp);
                return true;
            }

            if (id == R.id.manual_usuario) {
                String stringUrl = "https://obra-precios.example/tutorial.pdf";
                Intent pdf = new Intent(Intent.ACTION_VIEW);
                pdf.setData(Uri.parse(stringUrl));
                startActivity(pdf);
            }

            if (id == R.id.contactenos) {
                String stringUrl = "https://obra-precios.example/contactapp.html";
                Intent intent = new Intent(this, UrlViewer.class);
                intent.putExtra(URL_BUNDLE, stringUrl);
                // Passes false for the multiple-URL option; the other UrlViewer launches here
                // leave the extra unset.
                intent.putExtra(ABRIR_MULTIPLES_URL, false);
                startActivity(intent);
                return true;
            }

            if (id == R.id.mn_crear_insumo) {
                // verifico si es premium para abrir la pantalla
                final Cursor cursor = dbHelper.base_apus.rawQuery("SELECT estado FROM usuario_contrasena WHERE 1 ;", null);
                cursor.moveToFirst();
                int estadoCuenta = cursor.getInt(0);

                if (estadoCuenta == 1) {
                    cursor.close();
                    Intent intentoCreador = new Intent(this, CreadorActividades.class);
                    intentoCreador.putExtra(MODOCREADOR, 0);
                    startActivity(intentoCreador);
                    // finish() after startActivity, so the relaunched copy in the new mode
                    // replaces this one rather than stacking on top of it.
                    finish();
                    return true;

                } else {
                    cursor.close();
                    Toast.makeText(this, "Esta opción esta habilitada solo para usuarios premium", Toast.LENGTH_LONG).show();
                    return true;
                }

            }

            if (id == R.id.mn_crear_apu) {
                // verifico si es premium para abrir la pantalla
                final Cursor cursor = dbHelper.base_apus.rawQuery("SELECT estado FROM usuario_contrasena WHERE 1 ;", null);
                cursor.moveToFirst();
                int estadoCuenta = cursor.getInt(0);

                if (estadoCuenta == 1) {
                    cursor.close();
                    Intent intentoCreador = new Intent(this, CreadorActividades.class);
                    intentoCreador.putExtra(MODOCREADOR, 1);
                    startActivity(intentoCreador);
                    finish();
                    return true;

                } else {
                    cursor.close();
                    Toast.makeText(this, "Esta opción esta habilitada solo para usuarios premium", Toast.LENGTH_LONG).show();
                    return true;
                }

            }


            if (id == R.id.mn_crear_apb) {
                // verifico si es premium para abrir la pantalla
                final Cursor cursor = dbHelper.base_apus.rawQuery("SELECT estado FROM usuario_contrasena WHERE 1 ;", null);
                cursor.moveToFirst();
                int estadoCuenta = cursor.getInt(0);

                if (estadoCuenta == 1) {
                    cursor.close();
                    Intent intentoCreador = new Intent(this, CreadorActividades.class);
                    intentoCreador.putExtra(MODOCREADOR, 2);
                    startActivity(intentoCreador);
                    finish();
                    return true;

                } else {
                    cursor.close();
                    Toast.makeText(this, "Esta opción esta habilitada solo para usuarios premium", Toast.LENGTH_LONG).show();
                    return true;
                }

            }


            // Items that returned nothing above, such as home, videos and the manual, also reach
            // this loop and then the final return true.
            SubMenu subMenu = navigationView.getMenu().getItem(2).getSubMenu();

            int cantidadSubMenus = subMenu.size();

            // los items de actividades estan en las posiciones 6 a 31 del submenu
            for (int i = 0; i < cantidadSubMenus; i++) {

                // Only submenu positions 6 through 31 count as categories, and the position is
                // shifted down by 6. For example, the item at index 6 sends 0 and the one at index
                // 31 sends 25.
                if (subMenu.getItem(i).equals(menuItem) && i >= 6 && i <= 31) {
                    Intent intentoActividad = new Intent(this, ElegirActividad.class);
                    intentoActividad.putExtra(POSICION_CURSOR, i-6);
                    startActivity(intentoActividad);
                    finish();

                }
            }

            return true;
        });

        // Steps the mode down by one and never goes below 0. From 2 it removes creadorApbs and
        // adds a new CreadorApus; from 1 it removes creadorApus and adds a new CreadorInsumos.
        // Each step expects the fragment it removes to be the one now showing.
        arribaModo.setOnClickListener(v -> {
            if (modoCreador != 0) {
                modoCreador -= 1;
                if (modoCreador == 0) {
                    tvModoCreador.setText("Crear Insumo");
                    creadorInsumos = new CreadorInsumos();
                    getSupportFragmentManager().beginTransaction().remove(creadorApus).commit();
                    getSupportFragmentManager().beginTransaction().add(R.id.contenedor_desplegable_creador, creadorInsumos).commit();

                } else if (modoCreador == 1) {
                    tvModoCreador.setText("Crear Analisis de Precio");
                    creadorApus = new CreadorApus();
                    getSupportFragmentManager().beginTransaction().remove(creadorApbs).commit();
                    getSupportFragmentManager().beginTransaction().add(R.id.contenedor_desplegable_creador, creadorApus).commit();
                }
            }
        });

        // Steps the mode up by one and never goes past 2. From 0 it removes creadorInsumos and
        // adds a new CreadorApus; from 1 it removes creadorApus and adds a new CreadorApbs.
        abajoModo.setOnClickListener(v -> {
            if (modoCreador != 2) {
                modoCreador += 1;
                if (modoCreador == 1) {
                    tvModoCreador.setText("Crear Analisis de Precio");
                    getSupportFragmentManager().beginTransaction().remove(creadorInsumos).commit();
                    creadorApus = new CreadorApus();
                    getSupportFragmentManager().beginTransaction().add(R.id.contenedor_desplegable_creador, creadorApus).commit();

                } else if (modoCreador == 2) {
                    tvModoCreador.setText("Crear Analisis Basico");
                    getSupportFragmentManager().beginTransaction().remove(creadorApus).commit();
                    creadorApbs = new CreadorApbs();
                    getSupportFragmentManager().beginTransaction().add(R.id.contenedor_desplegable_creador, creadorApbs).commit();

                }
            }
        });

        btnCerrarSecion.setOnClickListener(v -> {
            Intent intent = new Intent()
                    .setClass(this, MainActivity.class);
            // Brings MainActivity forward; if an instance of it is already in the task, CLEAR_TOP
            // closes this activity along with anything else above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        });
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        String texto = item.getTitle().toString();
        Toast.makeText(this, texto, Toast.LENGTH_SHORT).show();
        return false;
    }
}
