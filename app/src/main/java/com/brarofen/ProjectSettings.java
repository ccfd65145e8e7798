/*
 * Shows and edits the settings of the project whose id VariablesGlobales reports as open. onCreate
 * loads that row of mis_proyectos into the text fields and the five percentage check boxes. The
 * update button writes the edited values back with an UPDATE and, when DbHelper says the settings
 * are complete, sends them to the server and moves on to SecondActivity. The percentages share
 * on/off state with VariablesGlobales through setPresupOciones/getPresupOciones indexes 0 to 4:
 * the check boxes set those flags and the save step reads them. onResume sends the user to
 * MainActivity unless the app is marked connected. The drawer opens web pages, account actions
 * that pass through abrirCuentaManager and then buscarIdCuenta, and a price synchronisation.
 */
package com.brarofen;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ProjectSettings extends AppCompatActivity {

    /**
     * Opened in onCreate, where base_apus becomes the helper's writable database; several queries
     * go through dbHelper.base_apus instead, and onDestroy closes base_apus first, then dbHelper.
     */
    DbHelper dbHelper;
    SQLiteDatabase base_apus;

    EditText etNombreProyecto, etUbicacion, etPropietario, etContratista, etFechaIni, etFechaFin, etPrestaciones,
            etAdministracion, etImprevisto, etUtilidad, etItbms;
    /**
     * Values of the open project's row, filled in onCreate and overwritten on each save; the
     * check-box listeners put the float values back into their fields, so after a save they show
     * what was saved.
     */
    String descripcionProyecto, ubicacion, propietario, contratista, fechaIni, fechaFin;
    float prestaciones, administracion, imprevistos, utilidad, itbms;
    /**
     * Id of the open project, read from VariablesGlobales in onCreate and concatenated into the
     * WHERE clause of both the SELECT and the UPDATE.
     */
    int idProyecto;
    /**
     * Intent extra keys for UrlViewer: the page to show, and a flag set to true for account pages
     * and false for the privacy and contact pages.
     */
    static final String URL_BUNDLE = "url_emviado";
    static final String ABRIR_MULTIPLES_URL = "abrir_multiples_url";

    ImageButton btnActualizarSettings, btnCerrarSecion;

    Toolbar toolbar;
    ActionBarDrawerToggle actionBarDrawerToggle;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    TextView tvToolbar;

    /**
     * One box per percentage; their flag indexes in setPresupOciones are 0 prestaciones, 1
     * administracion, 2 imprevisto, 3 utilidad, 4 itbms.
     */
    CheckBox chkPrestaciones, chkAdministracion, chkImprevisto, chkUtilidad, chkItbms;

    //Function interfaces que se pasan cuando llamamos al interface de conecion
    BuscarIdCuenta buscarIdCuenta = (idCuenta, accion) -> {
        // Does nothing for ACCION_NULL or an id of -1; otherwise both actions put the id as the
        // ema query value and open UrlViewer with ABRIR_MULTIPLES_URL true, differing only in the
        // page.
        if (accion != BuscarIdCuenta.ACCION_NULL && idCuenta != -1) {

            if (accion == BuscarIdCuenta.ACCION_RENOVAR) {
                //Si fue el usuario el que presiono el boton renovar cuenta del nav view en proyect settings
                String stringUrl = "https://presupuestos-app.example/pag.php?ema="+idCuenta;

                Intent intent = new Intent(this, UrlViewer.class);
                intent.putExtra(URL_BUNDLE, stringUrl);
                intent.putExtra(ABRIR_MULTIPLES_URL, true);
                startActivity(intent);
            }

            if (accion == BuscarIdCuenta.ACCION_ABRIR_PERFIL) {

                String stringUrl = "https://presupuestos-app.example/perfil.php?ema="+idCuenta;

                Intent intent = new Intent(this, UrlViewer.class);
                intent.putExtra(URL_BUNDLE, stringUrl);
                intent.putExtra(ABRIR_MULTIPLES_URL, true);
                startActivity(intent);

            }
        }
    };

    //Esta interface sera llamada desde el cuadro AbrirCuenta que estara hasta arriba de todas las actividades
    AbrirCuentaManager abrirCuentaManager = (nombreCuenta, accion) -> {
        // ACCION_NULL skips everything; both other actions build the same lookup URL from the
        // account name, URL-encoded so that spaces or & in the name stay inside one parameter,
        // e.g. "mi cuenta" becomes "mi+cuenta".
        if (accion != AbrirCuentaManager.ACCION_NULL) {
            String tempWebUrl = "https://presupuestos-app.example/dev/conectar_usuarios2.php?user=" + codificarParametro(nombreCuenta);
            tempWebUrl = tempWebUrl + "&guser=YOUR_GUSER&gpass=YOUR_GPASS";

            if (accion == AbrirCuentaManager.ACCION_RENOVAR) {

                // The TextView is a fresh one not attached to the layout; buscarIdCuenta is passed
                // together with ACCION_RENOVAR, the value that lambda tests to open the renewal
                // page.
                JsonReader jsonRenovarSubscr = new JsonReader(tempWebUrl, buscarIdCuenta, BuscarIdCuenta.ACCION_RENOVAR, new TextView(this));
                jsonRenovarSubscr.execute();
            }

            if(accion == AbrirCuentaManager.ACCION_ABRIR_PERFIL){

                // MainActivity is brought forward first, with CLEAR_TOP dropping activities above
                // it, and only then is the lookup started, tagged with the value buscarIdCuenta
                // tests to open the profile page.
                Intent intent = new Intent().setClass(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                JsonReader jsonRenovarSubscr = new JsonReader(tempWebUrl, buscarIdCuenta, BuscarIdCuenta.ACCION_ABRIR_PERFIL, new TextView(this));
                jsonRenovarSubscr.execute();
            }

            }
    };


    @Override
    protected void onDestroy() {
        // Closes the database handle opened in onCreate before the helper itself.
        super.onDestroy();
        base_apus.close();
        dbHelper.close();

    }

    //Codifica un valor para usarlo dentro de los parametros de una url
    private static String codificarParametro(Object valor) {
        // String.valueOf turns null into the text "null", which is then encoded like any value;
        // spaces become +, so "mi cuenta" gives "mi+cuenta" and "a&b" gives "a%26b".
        String texto = String.valueOf(valor);
        try {
            return URLEncoder.encode(texto, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so returning the raw text here
            // is not reached in practice.
            e.printStackTrace();
            return texto;
        }
    }

    //Lee un porcentaje; vacio o no numerico vale 0
    private static float leerPorcentaje(EditText campo) {
        try {
            // Float.parseFloat trims surrounding spaces and accepts only a dot as decimal mark: "
            // 12.5 " gives 12.5, "1e2" gives 100, while "12,5" and "" fall to the catch and give
            // 0.
            return Float.parseFloat(campo.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the redirect nothing else runs, so the app stays marked as not connected.
        if (! ((VariablesGlobales) this.getApplication ()).isConectado()){     //Si no se conecto debemos volver a la pagina principal para un usuario a conectarse
            Intent intent = new Intent().setClass(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }
        //Leemos el usuario para guardarlo como usuario conectado
        Cursor leerUsuarioConectado = dbHelper.base_apus.rawQuery("SELECT * FROM usuario_contrasena WHERE 1;", null);
        leerUsuarioConectado.moveToFirst();
        String nombreUser = leerUsuarioConectado.getString(1);
        ((VariablesGlobales) this.getApplication()).setUsuarioConectado(nombreUser);
        ((VariablesGlobales) this.getApplication()).setImeiDisposictivo(VariablesGlobales.getDeviceIMEI(false));
        ((VariablesGlobales) this.getApplication()).setConectado(true);

        // Started without a follow-up action, unlike the save button, which hands
        // BackgroundMulticonexion its save callback.
        BackgroundMulticonexion backgroundMulticonexion = new BackgroundMulticonexion(this);
        backgroundMulticonexion.verificarMulticonexion();
        // Closed only after the check starts; the name was already copied out of it.
        leerUsuarioConectado.close();

    }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The database must be open before anything below reads base_apus or
            // dbHelper.base_apus.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_project_settings);
            dbHelper = new DbHelper(this);
            base_apus = dbHelper.getWritableDatabase();


            btnActualizarSettings = findViewById(R.id.img_actualizar_settings);
            etNombreProyecto = findViewById(R.id.et_nombre_proyecto);
            etUbicacion = findViewById(R.id.et_ubicacion);
            etPropietario = findViewById(R.id.et_propietario);
            etContratista = findViewById(R.id.et_contratista);
            etFechaIni = findViewById(R.id.et_fecha_ini);
            etFechaFin = findViewById(R.id.et_fecha_fin);
            etPrestaciones = findViewById(R.id.et_prestaciones);
            etAdministracion = findViewById(R.id.et_administracion);
            etImprevisto = findViewById(R.id.et_imprevisto);
            etUtilidad = findViewById(R.id.et_utilidad);
            etItbms = findViewById(R.id.et_itbms);

            //region toolbar
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            tvToolbar = findViewById(R.id.tv_nombre_perfil) ;
            // The toolbar title is the static profile name held in VariablesGlobales.
            tvToolbar.setText(VariablesGlobales.nombrePerfil);
            tvToolbar.setVisibility(View.VISIBLE);
            btnCerrarSecion = findViewById(R.id.ibtn_cerrar_secion)  ;
            btnCerrarSecion.setVisibility(View.VISIBLE);
            drawerLayout = findViewById(R.id.drawer_project_settings);
            navigationView = findViewById(R.id.navigatio_view_project_settings);
            // The toggle ties the drawer to the toolbar icon; syncState makes the icon match
            // whether the drawer is currently open.
            actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
            drawerLayout.addDrawerListener(actionBarDrawerToggle);
            actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
            actionBarDrawerToggle.syncState();
            // null keeps the menu icons in their own colours instead of one tint.
            navigationView.setItemIconTintList(null);
            //Ocultamos el boton verificar cuenta del menu
            navigationView.getMenu().getItem(0).getSubMenu().getItem(1).setVisible(false);
            //Ocultamos el boton actualizar precios
            navigationView.getMenu().getItem(1).getSubMenu().getItem(2).setVisible(false);
            // These also hide by position, the sixth entry of the third group and then the whole
            // fourth group; reordering the menu resource changes what disappears, and an index
            // past a submenu's size throws.
            navigationView.getMenu().getItem(2).getSubMenu().getItem(5).setVisible(false);

            navigationView.getMenu().getItem(3).setVisible(false);
            //endregion

            chkPrestaciones = findViewById(R.id.chk_prestaciones);
            chkAdministracion = findViewById(R.id.chk_administracion);
            chkImprevisto = findViewById(R.id.chk_imprevisto);
            chkUtilidad = findViewById(R.id.chk_utilidad);
            chkItbms = findViewById(R.id.chk_itbms);

            //obtenemos el id del proyecto que se abrio
            idProyecto = ((VariablesGlobales)this.getApplication()).getIdArchivoAbierto();


            //region Onclics
            btnCerrarSecion.setOnClickListener((v -> {

                // Returns to MainActivity with SINGLE_TOP and CLEAR_TOP; the connected flag is not
                // touched here.
                Intent intent = new Intent().setClass(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }));

            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    // Each branch compares with a different id, so at most one runs; branches
                    // without their own return fall through to the final return true.
                    int id = item.getItemId();

                    if (id == R.id.home){

                        // ACTION_VIEW with NEW_TASK hands the site to whatever app handles web
                        // links, outside this activity's task.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        Uri uri = Uri.parse("https://presupuestos-app.example");
                        intent.setData(uri);
                        startActivity(intent);
                    }

                    if (id == R.id.subscripcion_renovar){

                        // Same first-row assumption as onResume; this cursor stays open until the
                        // dialog has been shown.
                        Cursor cursorUser = base_apus.rawQuery("SELECT * FROM usuario_contrasena WHERE 1", null);
                        cursorUser.moveToFirst();
                        String descripcion = cursorUser.getString(1);


                        // The dialog gets the stored account name as its default text, plus
                        // abrirCuentaManager and ACCION_RENOVAR, the action on which that lambda
                        // starts the renewal lookup.
                        CuadroAbrirCuenta cuadroRenovar = new CuadroAbrirCuenta("Cuenta a Renovar",descripcion,
                                "Aceptar",
                                "Cancelar",
                                ProjectSettings.this,
                                abrirCuentaManager,
                                AbrirCuentaManager.ACCION_RENOVAR);
                        cuadroRenovar.setTextoDefault(true);
                        cuadroRenovar.show(getSupportFragmentManager(), null);
                        cursorUser.close();
                        return true;
                    }

                    if (id == R.id.subscripcion) {

                        //se genera Url
                        String stringUrl = "https://presupuestos-app.example/registro.php?em="+
                                VariablesGlobales.getDeviceIMEI(true) + "&nrp=YOUR_NRP_TOKEN";
                        //Inicializamos el quadro que nos abrira la pagina correspondiente
                        Intent intent = new Intent(ProjectSettings.this, UrlViewer.class);
                        intent.putExtra(URL_BUNDLE, stringUrl);
                        intent.putExtra(ABRIR_MULTIPLES_URL, true);
                        startActivity(intent);
                        return true;
                    }

                    if(id == R.id.sincronizar_precios) {

                        // Two chained callbacks: MsgBox gets intentoSync, which when run sends the
                        // reset request with intentoLogOut as its follow-up; this branch itself
                        // sends nothing and only shows the dialog.
                        IntentoActividad intentoLogOut = ()->{

                            //Realizada la actulizacion volveremos a la ventana principal
                            Toast toast = Toast.makeText(ProjectSettings.this, "Sincronización completa, cerrando seción para implementar cambios", Toast.LENGTH_LONG);
                            toast.show();

                            Intent intentMain = new Intent().setClass(ProjectSettings.this, MainActivity.class);
                            intentMain.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intentMain);
                        };

                        IntentoActividad intentoSync = ()->{
                            // The user stored in onResume, URL-encoded before going into the
                            // query.
                            String userCreador = ((VariablesGlobales) getApplication()).getUsuarioConectado();

                            String address = "https://presupuestos-app.example/dev/reset_precios_insumos_user.php" +
                                    "?user_creador=" + codificarParametro(userCreador);

                            JsonActividadesUser jsonSincronizarPrecios = new JsonActividadesUser(address, ProjectSettings.this, intentoLogOut ,
                                    "sincronizar_precio_insumo", new TextView(ProjectSettings.this));
                            jsonSincronizarPrecios.execute();
                        };

                        MsgBox msgSync = new MsgBox("Aviso","Todos los precios de sus insumos serán sincronizados con los del servidor. Desea Continuar...","Aceptar");
                        msgSync.setIntentoActividad(intentoSync, "Cancelar");
                        msgSync.show(getSupportFragmentManager(),null);
                    }

                    if (id == R.id.politicas_privacidad) {
                        String stringUrl = "https://presupuestos-app.example/privacidad_app.html";

                        Intent intent = new Intent(ProjectSettings.this, UrlViewer.class);
                        intent.putExtra(URL_BUNDLE, stringUrl);
                        // Privacy and contact pages go to UrlViewer with ABRIR_MULTIPLES_URL
                        // false, unlike the account pages.
                        intent.putExtra(ABRIR_MULTIPLES_URL, false);
                        startActivity(intent);
                        return true;
                    }

                    if (id == R.id.ver_perfil) {

                        // Skips the CuadroAbrirCuenta dialog and calls abrirCuentaManager directly
                        // with the stored name, so MainActivity comes forward and the profile
                        // lookup starts at once.
                        Cursor cursorUser = dbHelper.base_apus.rawQuery("SELECT * FROM usuario_contrasena WHERE 1",null);
                        cursorUser.moveToFirst();
                        String descripcion = cursorUser.getString(1);
                        cursorUser.close();

                        //abrimos la ventana para abrir cuenta
                        abrirCuentaManager.abrirCuenta(descripcion, AbrirCuentaManager.ACCION_ABRIR_PERFIL);
                        return true;
                    }

                    if (id == R.id.forget_pass){
                        String stringUrl = "https://presupuestos-app.example/camb_pass.php";

                        Intent intent = new Intent(ProjectSettings.this, UrlViewer.class);
                        intent.putExtra(URL_BUNDLE, stringUrl);
                        intent.putExtra(ABRIR_MULTIPLES_URL, true);
                        startActivity(intent);
                        return true;
                    }

                    if (id == R.id.cambiar_pass){
                        // Runs the same steps as ver_perfil, including the ACCION_ABRIR_PERFIL
                        // action.
                        Cursor cursorUser = dbHelper.base_apus.rawQuery("SELECT * FROM usuario_contrasena WHERE 1",null);
                        cursorUser.moveToFirst();
                        String descripcion = cursorUser.getString(1);
                        cursorUser.close();

                        //abrimos la ventana para abrir cuenta
                        abrirCuentaManager.abrirCuenta(descripcion, AbrirCuentaManager.ACCION_ABRIR_PERFIL);
                        return true;
                    }

                    if (id == R.id.chat_linea) {
                        String number = "+507 60000000";
                        String message = "Hola Presupuestos, me pueden ayudar?";

                        String  url = "https://api.whatsapp.com/send?phone="+number;

                        try {
                            // Only the message is URL-encoded; if encoding failed, the link would
                            // open with the phone parameter alone.
                            url += "&text=" + URLEncoder.encode(message, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);

                        return true;
                    }

                    // Opened by an outside app through ACTION_VIEW; with no return here it reaches
                    // the final return true.
                    if (id == R.id.manual_usuario) {
                        String stringUrl = "https://presupuestos-app.example/tutorial.pdf" ;

                        Intent intent =  new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(stringUrl));
                        startActivity(intent);
                    }

                    if (id == R.id.glosario_terminos){
                        Toast.makeText(ProjectSettings.this,"agregar ubicacion del glosario",Toast.LENGTH_LONG).show();
                    }

                    if (id == R.id.contactenos){
                        String stringUrl = "https://presupuestos-app.example/contactapp.html";

                        Intent intent = new Intent(ProjectSettings.this, UrlViewer.class);
                        intent.putExtra(URL_BUNDLE, stringUrl);
                        intent.putExtra(ABRIR_MULTIPLES_URL, false);
                        startActivity(intent);
                        return true;
                    }

                    if (id == R.id.videos_tutoriales) {

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        Uri uri = Uri.parse("https://www.youtube.com/watch?v=VIDEO_ID&list=PLAYLIST_ID");
                        intent.setData(uri);
                        startActivity(intent);
                    }
                    // Returning true for any id marks the tapped item as selected, even when no
                    // branch matched it.
                    return true;
                }
            });
            //endregion

            //region Datos tmp obtenidos del la base de datos temp para inicialixar a datos en los campos en la ventana
            String consultaProyecto = "SELECT * FROM mis_proyectos WHERE id_proyectos = " + idProyecto + " ;";

            try {
                Cursor cursorSettings = dbHelper.base_apus.rawQuery(consultaProyecto, null);
                // If no row has this id, moveToFirst returns false and getString throws; the catch
                // then skips the rest, so the text fields stay empty, the date pickers are not
                // attached and all five percentages count as 0.
                cursorSettings.moveToFirst();
                //Obtenemos los datos uno por uno del cursor
                descripcionProyecto = cursorSettings.getString(2);
                ubicacion = cursorSettings.getString(3);
                propietario = cursorSettings.getString(4);
                contratista = cursorSettings.getString(5);
                fechaIni = cursorSettings.getString(6);
                fechaFin = cursorSettings.getString(7);
                // The save step binds these as strings; SQLite converts them back when read with
                // getFloat, e.g. "12.5" gives 12.5.
                prestaciones = cursorSettings.getFloat(8);
                administracion = cursorSettings.getFloat(9);
                imprevistos = cursorSettings.getFloat(10);
                utilidad = cursorSettings.getFloat(11);
                itbms = cursorSettings.getFloat(12);
                cursorSettings.close();

                etNombreProyecto.setText(descripcionProyecto);
                etUbicacion.setText(ubicacion);
                etPropietario.setText(propietario);
                etContratista.setText(contratista);
                etFechaIni.setText(fechaIni);
                etFechaFin.setText(fechaFin);



                // One callback serves both date fields: the picker is told which EditText was
                // tapped and the callback writes the chosen date text into it.
                SetFecha setFecha = (fecha,editText) -> {editText.setText(fecha);};

                etFechaIni.setOnClickListener(v -> {
                    DatePickerFragment datePickerDialog = new DatePickerFragment();
                    datePickerDialog.setSetFecha(setFecha,(EditText)v);
                    datePickerDialog.show(getSupportFragmentManager(),null);
                });

                etFechaFin.setOnClickListener(v -> {
                    DatePickerFragment datePickerDialog = new DatePickerFragment();
                    datePickerDialog.setSetFecha(setFecha,(EditText)v);
                    datePickerDialog.show(getSupportFragmentManager(),null);
                });

            } catch (Exception e) {
                // A failure while loading is only printed; the screen still opens with whatever
                // was set before it.
                System.out.println(e.getMessage());
            }
            //endregion

        //region datos de prestaciones administracion imprevisto utilidad itbms
            if (prestaciones != 0){

                    // A stored 0 means the option is off: 12.5 checks the box, enables the field,
                    // shows "12.5" and sets flag 0 true, while 0 leaves the box unchecked, the
                    // field disabled and flag 0 false. Each branch writes its flag, so flags left
                    // from another project are replaced on open.
                    chkPrestaciones.setChecked(true);
                    etPrestaciones.setEnabled(true);
                    etPrestaciones.setText(String.valueOf(prestaciones));
                    ((VariablesGlobales) this.getApplication()).setPresupOciones(0, true);
            }else {
                chkPrestaciones.setChecked(false);
                etPrestaciones.setEnabled(false);
                ((VariablesGlobales) this.getApplication()).setPresupOciones(0, false);
            }
            if (administracion != 0){
                chkAdministracion.setChecked(true);
                etAdministracion.setEnabled(true);
                etAdministracion.setText(String.valueOf(administracion));
                ((VariablesGlobales) this.getApplication()).setPresupOciones(1, true);
            }else{
                chkAdministracion.setChecked(false);
                etAdministracion.setEnabled(false);
                ((VariablesGlobales) this.getApplication()).setPresupOciones(1, false);
            }

            if (imprevistos != 0){
                chkImprevisto.setChecked(true);
                etImprevisto.setEnabled(true);
                etImprevisto.setText(String.valueOf(imprevistos));
                ((VariablesGlobales) this.getApplication()).setPresupOciones(2, true);
            }else{
                chkImprevisto.setChecked(false);
                etImprevisto.setEnabled(false);
                ((VariablesGlobales) this.getApplication()).setPresupOciones(2, false);
            }

            if (utilidad != 0){
                chkUtilidad.setChecked(true);
                etUtilidad.setEnabled(true);
                etUtilidad.setText(String.valueOf(utilidad));
                ((VariablesGlobales) this.getApplication()).setPresupOciones(3, true);
            }else{
                chkUtilidad.setChecked(false);
                etUtilidad.setEnabled(false);
                ((VariablesGlobales) this.getApplication()).setPresupOciones(3, false);
            }

            if (itbms != 0){
                chkItbms.setChecked(true);
                etItbms.setEnabled(true);
                etItbms.setText(String.valueOf(itbms));
                ((VariablesGlobales) this.getApplication()).setPresupOciones(4, true);
            }else{
                chkItbms.setChecked(false);
                etItbms.setEnabled(false);
                ((VariablesGlobales) this.getApplication()).setPresupOciones(4, false);
            }

            // Added after the initial setChecked calls, so loading does not fire it. Checking
            // restores the last loaded or saved value, e.g. "0.0" when the project had 0;
            // unchecking empties and disables the field. Flags 1 to 4 below follow the same
            // pattern.
            chkPrestaciones.setOnCheckedChangeListener(((buttonView, isChecked) -> {

                ((VariablesGlobales) this.getApplication()).setPresupOciones(0, isChecked);

                if (isChecked){
                    etPrestaciones.setEnabled(true);
                    etPrestaciones.setText(String.valueOf(prestaciones));
                }else {
                    etPrestaciones.setText("");
                    etPrestaciones.setEnabled(false);

                }

            }));

            chkAdministracion.setOnCheckedChangeListener(((buttonView, isChecked) -> {

                ((VariablesGlobales) this.getApplication()).setPresupOciones(1, isChecked);

                if (isChecked){
                    etAdministracion.setEnabled(true);
                    etAdministracion.setText(String.valueOf(administracion));
                }else {
                    etAdministracion.setText("");
                    etAdministracion.setEnabled(false);

                }

            }));

            chkImprevisto.setOnCheckedChangeListener(((buttonView, isChecked) -> {

                ((VariablesGlobales) this.getApplication()).setPresupOciones(2, isChecked);

                if (isChecked){
                    etImprevisto.setEnabled(true);
                    etImprevisto.setText(String.valueOf(imprevistos));
                }else {
                    etImprevisto.setText("");
                    etImprevisto.setEnabled(false);

                }

            }));

            chkUtilidad.setOnCheckedChangeListener(((buttonView, isChecked) -> {

                ((VariablesGlobales) this.getApplication()).setPresupOciones(3, isChecked);

                if (isChecked){
                    etUtilidad.setEnabled(true);
                    etUtilidad.setText(String.valueOf(utilidad));
                }else {
                    etUtilidad.setText("");
                    etUtilidad.setEnabled(false);

                }

            }));

            chkItbms.setOnCheckedChangeListener(((buttonView, isChecked) -> {

                ((VariablesGlobales) this.getApplication()).setPresupOciones(4, isChecked);

                if (isChecked){
                    etItbms.setEnabled(true);
                    etItbms.setText(String.valueOf(itbms));
                }else {
                    etItbms.setText("");
                    etItbms.setEnabled(false);

                }

            }));



            //endregion

            //Al hacer click en el boton actualizar se guardan los datos del proyecto y se envian al servidor
            btnActualizarSettings.setOnClickListener((v)->{

                // The save is packaged as a callback and handed to BackgroundMulticonexion below;
                // this class never invokes it itself, so nothing is written unless that object
                // calls it.
                IntentoActividad intentoActualizarSetting = () -> {

                    //region se genera los cambios al datatabase
                        descripcionProyecto = etNombreProyecto.getText().toString();
                        ubicacion = etUbicacion.getText().toString();
                        propietario = etPropietario.getText().toString();
                        contratista = etContratista.getText().toString();
                        fechaIni = etFechaIni.getText().toString();
                        fechaFin = etFechaFin.getText().toString();

                        // The flags come from the check boxes by way of VariablesGlobales, not
                        // from reading the boxes here.
                        if (((VariablesGlobales) this.getApplication()).getPresupOciones(0)){
                            // An enabled field that is empty or not a number is read as 0, which
                            // isCompleteProyectSettings then reports as missing; an unchecked
                            // option is stored as 0.
                            prestaciones =leerPorcentaje(etPrestaciones) ;
                        }else {
                            prestaciones = 0;
                        }

                        if (((VariablesGlobales) this.getApplication()).getPresupOciones(1)){
                            administracion = leerPorcentaje(etAdministracion) ;
                        }else {
                            administracion = 0;
                        }

                        if (((VariablesGlobales) this.getApplication()).getPresupOciones(2)){
                            imprevistos = leerPorcentaje(etImprevisto) ;
                        }else {
                            imprevistos= 0;
                        }

                        if (((VariablesGlobales) this.getApplication()).getPresupOciones(3)){
                            utilidad = leerPorcentaje(etUtilidad) ;
                        }else {
                            utilidad = 0;
                        }

                        if (((VariablesGlobales) this.getApplication()).getPresupOciones(4)){
                            itbms = leerPorcentaje(etItbms) ;
                        }else {
                            itbms = 0;
                        }
                        // Values are bound as arguments, so quotes in names are stored as typed;
                        // the percentages are bound as strings such as "12.5", and the id is
                        // concatenated into the WHERE clause.
                        dbHelper.base_apus.execSQL("UPDATE mis_proyectos SET nombre_proyecto = ? , ubicacion = ?" +
                                " , propietario = ? , contratista = ? , fecha_inicio = ?" +
                                " , fecha_fin = ? , prestaciones = ? , administracion = ?" +
                                " , imprevistos = ? , utilidad = ? , itbms = ?" +
                                " WHERE id_proyectos= " + idProyecto + ";",
                                new Object[]{descripcionProyecto, ubicacion, propietario, contratista, fechaIni,
                                        fechaFin, String.valueOf(prestaciones), String.valueOf(administracion),
                                        String.valueOf(imprevistos), String.valueOf(utilidad), String.valueOf(itbms)});
                    //endregion

                    //Enviamos las actualizaciones a la nuve solo si el usuario a completado todas las settings del proyecto
                    if(dbHelper.isCompleteProyectSettings()) {

                        IntentoActividad intentoUpdateSetting = () -> {

                        };

                        String nombreArchivo = ((VariablesGlobales) getApplication()).getNombreArchivoAbierto();
                        String userCreador = ((VariablesGlobales) getApplication()).getUsuarioConectado();
                        // Re-reads the open id from VariablesGlobales; this local shadows the
                        // field inside this block.
                        int idProyecto = ((VariablesGlobales) this.getApplication()).getIdArchivoAbierto();

                        // Text values are URL-encoded, while floats and the id go in as Java
                        // prints them, e.g. 12.5f as "12.5" and 0 as "0.0".
                        String address = "https://presupuestos-app.example/dev/mod_mis_proyectos.php" +
                                "?nombre_archivo=" + codificarParametro(nombreArchivo) +
                                "&nombre_proyecto=" + codificarParametro(descripcionProyecto) +
                                "&ubicacion=" + codificarParametro(ubicacion) +
                                "&propietario=" + codificarParametro(propietario) +
                                "&contratista=" + codificarParametro(contratista) +
                                "&fecha_inicio=" + codificarParametro(fechaIni) +
                                "&fecha_fin=" + codificarParametro(fechaFin) +
                                "&prestaciones=" + prestaciones +
                                "&administracion=" + administracion +
                                "&imprevistos=" + imprevistos +
                                "&utilidad=" + utilidad +
                                "&itbms=" + itbms +
                                "&user_creador=" + codificarParametro(userCreador) +
                                "&id_proyectos=" + idProyecto;

                        // Inside these lambdas, this is the activity, because a lambda does not
                        // bind its own this.
                        JsonActividadesUser jsonProjectSetting = new JsonActividadesUser(address, this, intentoUpdateSetting,
                                "modificar_propiedades_proyecto", new TextView(this));
                        jsonProjectSetting.execute();

                        //Luego de enviar las actualizaciones al servidor podemos regresar la menu principal
                        Intent intento = new Intent(this, SecondActivity.class);
                        // SecondActivity is started right after execute() is called, not after any
                        // reply; when the settings are incomplete, the data stays only in the
                        // local database and this screen stays open.
                        startActivity(intento);
                    }
                };
                // Here BackgroundMulticonexion receives the save callback, unlike the instance
                // created in onResume.
                BackgroundMulticonexion backgroundMulticonexion = new BackgroundMulticonexion(this, intentoActualizarSetting);
                backgroundMulticonexion.verificarMulticonexion();

            });
        }

    }
