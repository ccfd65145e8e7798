/*
 * Lists the construction activities stored in the local SQLite table apus, one category at a time,
 * and turns the activity the user picks into a ModificarApu fragment. onCreate opens the database,
 * puts the categorias cursor at the position passed in the launching intent, and builds one
 * TablaApus row per matching apus entry through cursorGenerarActividades. The up and down arrows,
 * the drawer's category entries and the search button each replace cursorActividadesDezplegadas
 * and rebuild the rows. The add button checks the premium flag, or a server-side activity count
 * for free users, before metodoAgregrActividad fills a Bundle with the chosen activity and its
 * inputs scaled by the typed quantity. The drawer also handles account renewal, profile, price
 * sync, creator modes and help pages.
 */
package com.brarofen;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

public class ElegirActividad extends AppCompatActivity {
    /**
     * Holds column 6 of the apus row being built in cursorGenerarActividades; any value other than
     * 1 makes the row non-generable.
     */
    int intGenerable=0;
    TextView textoCategorias, tvToolbar;
    ImageButton arribaCategoria;
    ImageButton abajoCategoria;
    ImageButton buscador;
    Toolbar toolbar;
    EditText etBuscador;
    DbHelper dbHelper;
    int colorTexto;
    /**
     * cursorCategorias stays open for the activity's whole life, and its current position is the
     * category on screen. cursorActividadesDezplegadas is closed and replaced on every category
     * change or search. cursorApuInsumo is a field so the catch block in metodoAgregrActividad can
     * close it.
     */
    Cursor cursorCategorias, cursorActividadesDezplegadas, cursorApuInsumo;
    /**
     * layoutModificarApu hosts the ModificarApu fragment, and it is shown only while the other two
     * layouts are hidden, and the reverse.
     */
    LinearLayout actividadesSeleccionadas, layoutModificarApu, layoutOpciones, layoutPrincipalElegir;
    Button agregarActividad, verPresupuesto;
    SQLiteDatabase BaseApus;
    /**
     * Extra for CreadorActividades; the drawer sends 0, 1 or 2 for the insumo, apu and apb creator
     * entries, and the empty-result dialog sends 1.
     */
    public static final String MODOCREADOR = "modo creador";
    /**
     * Keys of the Bundle handed to ModificarApu through putBundle.
     */
    static final String ID_APU = "id APU";
    static final String DESCRIPCION_APU = "descripcion APU";
    static final String UNIDAD_APU = "unidad APU";
    static final String CANTIDAD_APU = "cantidad APU";
    static final String IMAGEN_APU = "imagen APU";
    static final String USO_GENERADOR = "uso Generador";
    /**
     * The ARRAY_ keys below hold parallel arrays, where index j of each array describes the same
     * apu_insumo row.
     */
    static final String ARRAY_ID_APB_APU = "id apb APU";
    static final String ARRAY_INSUMO_APB_APU = "insumo_apb APU";
    static final String ARRAY_UND_INSUMO_APB_APU = "unidad insumo_apb APU";
    static final String ARRAY_ID_INSUMO_APU = "id insumo APU";
    static final String ARRAY_CANTIDAD_APU = "array cantidad APU";
    static final String ARRAY_EXACTO_APU = "exacto APU";
    static final String ARRAY_PRECIO_INSUMO_APU = "precio insumo_apb APU";
    static final String CATEGORIA_APU="categoria APU";
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle actionBarDrawerToggle;
    NavigationView navigationView;
    ModificarApu modificarApu;
    /**
     * Counts refusals from the server count. Every fourth refusal shows the renewal dialog and
     * resets the count to 0.
     */
    int contadorAvisoRenovar=0;
    /**
     * Stays true until ModificarApu fires intentoActividad. After that, each add first removes the
     * fragment already attached and creates a new one.
     */
    boolean primerFragmento=true;
    ImageButton btnCerrarSecion;
    /**
     * The rows on screen, in cursor order. It is null until the first non-empty result is built
     * and is replaced only when a new query returns rows.
     */
    TablaApus[] apusFiltrados;

    /**
     * Shows the fragment area and hides the list, then takes the first row whose quantity is above
     * zero, only one per call. For each of that activity's inputs it reads a direct insumo, or an
     * apb whose unit price is the sum of its insumos' price times quantity. Each input quantity is
     * the apu_insumo quantity times the typed amount. The Bundle goes to ModificarApu. If no row
     * has a positive amount, the list comes back without a notice; a parse or query failure brings
     * it back with a toast.
     */
    public void metodoAgregrActividad() {

        layoutModificarApu.setVisibility(View.VISIBLE);
        layoutOpciones.setVisibility(View.GONE);
        layoutPrincipalElegir.setVisibility(View.GONE);
        boolean listaVacia=true;
        // The fragment attached by an earlier add is removed, and a new instance is created so the
        // add below attaches a fresh fragment.
        if (!primerFragmento) {
            getSupportFragmentManager().beginTransaction().remove(modificarApu).commit();
            modificarApu=new ModificarApu();
        }
        //enviar parametros de actividad a crear

        Bundle apuEnviado=new Bundle();
        try {
            // Rows are visited in display order, and the break after the first match means later
            // positive rows wait for the next call.
            for (TablaApus apusFiltrado : apusFiltrados) {
                EditText temporal = (EditText) apusFiltrado.getChildAt(0);
                // The quantity text must parse as a float; an empty or non-numeric field throws,
                // and the outer catch returns to the list with a notice.
                if (Float.parseFloat(temporal.getText().toString()) > 0) {
                    listaVacia = false;
                    // The category id is read from the chosen row's apus entry, because after a
                    // text search across all categories it may differ from the one browsed.
                    Cursor cursorCategoriaApu = BaseApus.rawQuery("SELECT categoria FROM apus WHERE id_apu=?", new String[]{String.valueOf(apusFiltrado.getIdApu())});
                    cursorCategoriaApu.moveToFirst();
                    int id_categoria = cursorCategoriaApu.getInt(0);
                    cursorCategoriaApu.close();
                    apuEnviado.putInt(CATEGORIA_APU, id_categoria);
                    apuEnviado.putFloat(CANTIDAD_APU, Float.parseFloat(temporal.getText().toString()));
                    apuEnviado.putInt(ID_APU, apusFiltrado.getIdApu());
                    apuEnviado.putString(IMAGEN_APU, apusFiltrado.getImagen());
                    apuEnviado.putString(DESCRIPCION_APU, apusFiltrado.getNombreApu());
                    apuEnviado.putString(UNIDAD_APU, apusFiltrado.getUndApu());
                    apuEnviado.putBoolean(USO_GENERADOR, apusFiltrado.isGenerable());

                    // Each apu_insumo row is one input of the activity. Column 1 is an insumo id,
                    // column 2 an apb id, column 3 the quantity per unit of activity and column 5
                    // the exacto flag.
                    cursorApuInsumo = BaseApus.rawQuery("SELECT * FROM apu_insumo WHERE id_apu=" + apusFiltrado.getIdApu(), null);
                    cursorApuInsumo.moveToFirst();
                    // All seven arrays share the input count as their length. In each slot only
                    // one of id_insumo or id_apb is filled, and the other keeps the int default 0.
                    String[] nombres_insumos = new String[cursorApuInsumo.getCount()];
                    float[] cantidad_insumos = new float[cursorApuInsumo.getCount()];
                    float[] precio_unitario = new float[cursorApuInsumo.getCount()];
                    int[] exacto = new int[cursorApuInsumo.getCount()];
                    int[] id_insumo = new int[cursorApuInsumo.getCount()];
                    int[] id_apb = new int[cursorApuInsumo.getCount()];
                    String[] unidad_insumos = new String[cursorApuInsumo.getCount()];

                    // The cursor moves forward only while it is not on the last row, so the loop
                    // reads each row once. With no inputs the loop does not run and the arrays are
                    // empty.
                    for (int j = 0; j < cursorApuInsumo.getCount(); j++) {

                        // A non-zero column 1 marks a plain insumo, which takes its id, name, unit
                        // and price from insumos columns 0 to 3.
                        if (cursorApuInsumo.getInt(1) != 0) {
                            Cursor queryInsumo = BaseApus.rawQuery("SELECT * FROM insumos WHERE id_insumo=" + cursorApuInsumo.getInt(1), null);
                            queryInsumo.moveToFirst();

                            id_insumo[j] = queryInsumo.getInt(0);
                            nombres_insumos[j] = queryInsumo.getString(1);
                            unidad_insumos[j] = queryInsumo.getString(2);

                            precio_unitario[j] = queryInsumo.getFloat(3);
                            queryInsumo.close();
                        } else {

                            // With a zero insumo id, column 2 names an apb. Its name and unit come
                            // from apbs, and its price is built up from its own insumos.
                            float acumulador = 0;
                            Cursor queryApb = BaseApus.rawQuery("SELECT * FROM apbs WHERE id_apb=" + cursorApuInsumo.getInt(2), null);
                            queryApb.moveToFirst();

                            id_apb[j] = queryApb.getInt(0);
                            nombres_insumos[j] = queryApb.getString(1);
                            unidad_insumos[j] = queryApb.getString(2);
                            queryApb.close();

                            // Column 3 of this join is price times quantity for each insumo of the
                            // apb. For two insumos costing 10 × 2 and 3 × 1, the accumulated unit
                            // price is 20 + 3 = 23.
                            Cursor queryInsumosApb = BaseApus.rawQuery("SELECT insumos.nombre_insumo,apb_insumo.cantidad,insumos.precio_insumo,insumos.precio_insumo*apb_insumo.cantidad FROM insumos INNER JOIN apb_insumo ON insumos.id_insumo=apb_insumo.id_insumo WHERE apb_insumo.id_apb=" + cursorApuInsumo.getInt(2), null);
                            queryInsumosApb.moveToFirst();
                            for (int k = 0; k < queryInsumosApb.getCount(); k++) {
                                acumulador = acumulador + queryInsumosApb.getFloat(3);

                                if (!queryInsumosApb.isLast())
                                    queryInsumosApb.moveToNext();

                            }
                            precio_unitario[j] = acumulador;
                            queryInsumosApb.close();
                        }
                        // The typed amount is parsed again and is the same value checked above. A
                        // row quantity of 0.5 with an amount of 4 gives 0.5 × 4 = 2.0.
                        cantidad_insumos[j] = cursorApuInsumo.getFloat(3) * Float.parseFloat(((EditText) apusFiltrado.getChildAt(0)).getText().toString());
                        exacto[j] = cursorApuInsumo.getInt(5);
                        if (!cursorApuInsumo.isLast())
                            cursorApuInsumo.moveToNext();

                    }

                    apuEnviado.putIntArray(ARRAY_ID_APB_APU, id_apb);
                    apuEnviado.putIntArray(ARRAY_ID_INSUMO_APU, id_insumo);
                    apuEnviado.putStringArray(ARRAY_INSUMO_APB_APU, nombres_insumos);
                    apuEnviado.putStringArray(ARRAY_UND_INSUMO_APB_APU, unidad_insumos);
                    apuEnviado.putFloatArray(ARRAY_CANTIDAD_APU, cantidad_insumos);
                    apuEnviado.putIntArray(ARRAY_EXACTO_APU, exacto);
                    apuEnviado.putFloatArray(ARRAY_PRECIO_INSUMO_APU, precio_unitario);
                    // The consumed row is reset to "0", so when intentoActividad re-runs the add,
                    // the scan moves on to the next row with a positive amount.
                    temporal.setText("0");
                    break;
                }
            }


            // Both non-empty branches close the input cursor, pass the Bundle and the
            // intentoActividad callback to ModificarApu, and add it into layout_modificar_apu.
            // This first one only returns early.
            if(primerFragmento&&!listaVacia) {
                cursorApuInsumo.close();
                modificarApu.putBundle(apuEnviado);
                modificarApu.intentoAgregarActividad(intentoActividad);
                getSupportFragmentManager().beginTransaction().add(R.id.layout_modificar_apu, modificarApu).commit();
                return;
            }
            if (!listaVacia) {
                cursorApuInsumo.close();
                modificarApu.putBundle(apuEnviado);
                modificarApu.intentoAgregarActividad(intentoActividad);
                getSupportFragmentManager().beginTransaction().add(R.id.layout_modificar_apu, modificarApu).commit();
            }
            else {
                // No row had a positive amount, so the list is restored without a message.
                layoutModificarApu.setVisibility(View.GONE);
                layoutOpciones.setVisibility(View.VISIBLE);
                layoutPrincipalElegir.setVisibility(View.VISIBLE);
            }
        }
        catch(Exception ex){
            System.out.println(ex.getMessage());
            // Se vuelve a la lista con un aviso y se cierra el cursor que pudo quedar abierto
            if (cursorApuInsumo != null) cursorApuInsumo.close();
            layoutModificarApu.setVisibility(View.GONE);
            layoutOpciones.setVisibility(View.VISIBLE);
            layoutPrincipalElegir.setVisibility(View.VISIBLE);
            Toast.makeText(ElegirActividad.this, "Ingrese una cantidad valida", Toast.LENGTH_SHORT).show();
        }
    }

    static final String URL_BUNDLE = "url_emviado";
    static final String ABRIR_MULTIPLES_URL = "abrir_multiples_url";

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The array is null if no rows were ever built, and each row's background work is
        // cancelled before the database closes.
        if(apusFiltrados!=null&&apusFiltrados.length>0){
            for (TablaApus apusFiltrado : apusFiltrados) {
                apusFiltrado.cancelarHilo();
            }
        }
        // The cursors and the database handle are closed before its helper.
        cursorCategorias.close();
        cursorActividadesDezplegadas.close();
        BaseApus.close();
        dbHelper.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the app-wide flag says the user is not connected, MainActivity is brought forward
        // by clearing the stack above it, and nothing else runs.
        if(((VariablesGlobales)getApplication()).isConectado()==false){
            Intent intent=new Intent().setClass(this,MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return;
        }

        // usuario_contrasena is read as a one-row table, and column 1 of that row is the stored
        // user name. The name, the device identifier and the connected flag go into the
        // application object before verificarMulticonexion runs.
        Cursor leerUsuarioConectado=dbHelper.base_apus.rawQuery("SELECT * FROM usuario_contrasena WHERE 1;",null);
        leerUsuarioConectado.moveToFirst();
        String nombreUser=leerUsuarioConectado.getString(1);
        ((VariablesGlobales) getApplication()).setUsuarioConectado(nombreUser);
        ((VariablesGlobales) getApplication()).setImeiDisposictivo(VariablesGlobales.getDeviceIMEI(false));
        ((VariablesGlobales) getApplication()).setConectado(true);
        (new BackgroundMulticonexion(this)).verificarMulticonexion();

        leerUsuarioConectado.close();
    }

    /**
     * Receives the server's answer for a free user. 0 lets the add go ahead, -1 does nothing, and
     * any other value shows the limit toast. With contadorAvisoRenovar going 1, 2, 3, 4, the
     * renewal box appears on the fourth refusal and the count restarts.
     */
    ContadorActividades contadorActividades = new ContadorActividades() {
        @Override
        public void contadorActividades(int intContadorContra) {
            if (intContadorContra == -1) {

            } else if (intContadorContra == 0) {
                metodoAgregrActividad();

            } else {
                Toast toast = Toast.makeText(ElegirActividad.this, "Se agoto su cantidad de actividades en su cuenta gratis", Toast.LENGTH_LONG);
                toast.show();
                ++contadorAvisoRenovar;
                if (contadorAvisoRenovar > 3) {
                    contadorAvisoRenovar = 0;
                    MsgBox msgBox = new MsgBox("Aviso", "Renueve Subscripcion", "Aceptar");
                    msgBox.setIntentoActividad(intentoRenovar, "cancelar");
                    msgBox.show(getSupportFragmentManager(), null);
                }

            }
        }
    };
    /**
     * Runs when the renewal notice is accepted. It opens the account dialog prefilled with the
     * stored user name, with abrirCuentaManager handling the answer as a renewal.
     */
    IntentoActividad intentoRenovar = new IntentoActividad() {

        @Override
        public void intento() {
            Cursor cursorUser = BaseApus.rawQuery("SELECT * FROM usuario_contrasena WHERE 1", null);
            cursorUser.moveToFirst();
            String descripcion = cursorUser.getString(1);
            CuadroAbrirCuenta cuadroRenovar = new CuadroAbrirCuenta("Cuenta a Renovar", descripcion, "Aceptar", "Cancelar", ElegirActividad.this, abrirCuentaManager, AbrirCuentaManager.ACCION_RENOVAR);
            cuadroRenovar.setTextoDefault(true);
            cuadroRenovar.show(getSupportFragmentManager(), null);
            cursorUser.close();
        }
    };
    /**
     * Premium users add at once. For the others, the local user id in column 0 is sent to the
     * count service, and metodoAgregrActividad runs later only if contadorActividades receives 0.
     */
    UsuarioPremium usuarioPremium = new UsuarioPremium() {
        @Override
        public void usuarioPremium(boolean usuarioPremium) {

            if (usuarioPremium) {
                metodoAgregrActividad();

            } else {
                Cursor cursorUsuario = dbHelper.base_apus.rawQuery("SELECT * FROM usuario_contrasena WHERE 1 ;", null);
                cursorUsuario.moveToFirst();
                int idUsuario = cursorUsuario.getInt(0);

                String url = "https://app-host.example/count.php?id=" + idUsuario;

                JsonObjectReader jsonContador = new JsonObjectReader(url, contadorActividades);
                jsonContador.execute();
                cursorUsuario.close();
            }
        }
    };
    /**
     * Handed to ModificarApu. When it fires, later adds must replace the attached fragment, and
     * clicking the add button again repeats the premium or count check before the next positive
     * row is taken.
     */
    IntentoActividad intentoActividad = new IntentoActividad() {
        @Override
        public void intento() {
            primerFragmento=false;
            agregarActividad.performClick();
        }
    };
    /**
     * ACCION_NULL does nothing. Any other action looks up the account with the URL-encoded user
     * name and hands the result to buscarIdCuenta with the same action. For the profile action,
     * MainActivity is brought forward first.
     */
    AbrirCuentaManager abrirCuentaManager = new AbrirCuentaManager() {
        @Override
        public void abrirCuenta(String textoUsuario, int accion) {
            if (accion != AbrirCuentaManager.ACCION_NULL) {
                String tempWebUrl = "https://app-host.example/dev/conectar_usuarios2.php?user=" + CreadorApus.codificarParametro(textoUsuario);
                tempWebUrl = tempWebUrl + "&guser=USER_PLACEHOLDER&gpass=PASSWORD_PLACEHOLDER";

                if (accion == AbrirCuentaManager.ACCION_RENOVAR) {
                    JsonReader jsonRenovarSubscr = new JsonReader(tempWebUrl, buscarIdCuenta, BuscarIdCuenta.ACCION_RENOVAR, new TextView(ElegirActividad.this));
                    jsonRenovarSubscr.execute();
                }
                if (accion == AbrirCuentaManager.ACCION_ABRIR_PERFIL) {
                    Intent intent = new Intent().setClass(ElegirActividad.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    JsonReader jsonRenovarSubscr = new JsonReader(tempWebUrl, buscarIdCuenta, BuscarIdCuenta.ACCION_ABRIR_PERFIL, new TextView(ElegirActividad.this));
                    jsonRenovarSubscr.execute();
                }

            }
        }
    };
    /**
     * An id of -1 opens nothing. Otherwise the renewal or profile page for that account id opens
     * in UrlViewer, depending on the action.
     */
    BuscarIdCuenta buscarIdCuenta = (idCuenta, accion) -> {

        if (accion != BuscarIdCuenta.ACCION_NULL) {
            if (idCuenta != -1) {
                String stringUrl;
                if (accion == BuscarIdCuenta.ACCION_RENOVAR) {
                    stringUrl = "https://app-host.example/pag.php?ema=" + idCuenta;

                    Intent intent = new Intent(ElegirActividad.this, UrlViewer.class);
                    intent.putExtra(URL_BUNDLE, stringUrl);
                    startActivity(intent);
                }
                if (accion == BuscarIdCuenta.ACCION_ABRIR_PERFIL) {

                    stringUrl = "https://app-host.example/perfil.php?ema=" + idCuenta;
                    Intent intent = new Intent(ElegirActividad.this, UrlViewer.class);
                    intent.putExtra(URL_BUNDLE, stringUrl);
                    startActivity(intent);
                }
            }
        }
    };
    /**
     * Offered when a search finds nothing. An estado of 1 opens the activity creator in mode 1,
     * and any other value only shows the premium-only toast.
     */
    IntentoActividad intentoCrearActividad=()->{
        Cursor cursorUser = dbHelper.base_apus.rawQuery("SELECT estado FROM usuario_contrasena WHERE 1 ;", null);
        cursorUser.moveToFirst();
        int estadoUser=cursorUser.getInt(0);
        if(estadoUser==1){
            cursorUser.close();
            Intent intent = new Intent(this, CreadorActividades.class);
            intent.putExtra(MODOCREADOR, 1);
            startActivity(intent);
        }
        else{
            cursorUser.close();
            Toast toast = Toast.makeText(this,"Esta opción esta habilitada solo para usuarios premium",Toast.LENGTH_LONG);
            toast.show();
            }
    };
    /**
     * Same renewal dialog as intentoRenovar, offered to non-premium users when a search finds
     * nothing.
     */
    IntentoActividad intentoPremium=()->{
        Cursor cursorUser = dbHelper.base_apus.rawQuery("SELECT * FROM usuario_contrasena WHERE 1", null);
        cursorUser.moveToFirst();
        String descripcion = cursorUser.getString(1);
        CuadroAbrirCuenta cuadroRenovar = new CuadroAbrirCuenta("Cuenta a Renovar", descripcion, "Aceptar", "Cancelar", ElegirActividad.this, abrirCuentaManager, AbrirCuentaManager.ACCION_RENOVAR);
        cuadroRenovar.setTextoDefault(true);
        cuadroRenovar.show(getSupportFragmentManager(), null);
        cursorUser.close();

    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elegir_actividad);
        toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        tvToolbar=findViewById(R.id.tv_nombre_perfil);

        tvToolbar.setText(VariablesGlobales.nombrePerfil);
        tvToolbar.setVisibility(View.VISIBLE);
        btnCerrarSecion=findViewById(R.id.ibtn_cerrar_secion);
        btnCerrarSecion.setVisibility(View.VISIBLE);

        drawerLayout=findViewById(R.id.drawer_elegir);
        navigationView=findViewById(R.id.navigation_view_elegir);
        actionBarDrawerToggle=new ActionBarDrawerToggle(ElegirActividad.this,drawerLayout,toolbar,R.string.open,R.string.close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
        actionBarDrawerToggle.syncState();
        navigationView.setItemIconTintList(null);

        // The launching intent must carry extras, or requireNonNull throws. posicion_cursor is a
        // row index into the unordered categorias query, and column 1 of that row is the label
        // shown.
        dbHelper=new DbHelper(this);
        BaseApus=dbHelper.getWritableDatabase();
        cursorCategorias=BaseApus.rawQuery("SELECT * FROM categorias",null);
        Bundle bundle=getIntent().getExtras();
        int posCursor=Objects.requireNonNull(bundle).getInt("posicion_cursor");
        cursorCategorias.moveToPosition(posCursor);

        textoCategorias=findViewById(R.id.categoria_selecionada);
        textoCategorias.setText(cursorCategorias.getString(1));

        arribaCategoria=findViewById(R.id.cursor_arriba);
        abajoCategoria=findViewById(R.id.cursor_abajo);
        actividadesSeleccionadas=findViewById(R.id.layout_actividades_encontradas);
        agregarActividad=findViewById(R.id.button_agregar_actividad);
        verPresupuesto=findViewById(R.id.button_ver_presupuesto);
        layoutModificarApu=findViewById(R.id.layout_modificar_apu);
        layoutOpciones=findViewById(R.id.layout_opciones);
        layoutPrincipalElegir=findViewById(R.id.layout_principal_elegir);
        buscador=findViewById(R.id.img_lupa);
        etBuscador=findViewById(R.id.etext_actividad_buscar);
        modificarApu=new ModificarApu();
        // The original label color is kept so the arrows can restore it after a search greys the
        // label.
        colorTexto=textoCategorias.getCurrentTextColor();

        // Column 0 of the current categorias row is the category id matched against
        // apus.categoria, and results are sorted by name.
        cursorActividadesDezplegadas =BaseApus.rawQuery("SELECT * FROM apus WHERE categoria="+ cursorCategorias.getInt(0)+" ORDER BY nombre_apu",null);
        cursorGenerarActividades();
        // The swipe hint is shown only while the application object's flag is unset, and the flag
        // is set at once so the hint does not repeat.
        boolean primeraVez =!((VariablesGlobales)getApplication()).isAbrirElegirActividad();
        if(primeraVez){
            ((VariablesGlobales)getApplication()).setAbrirElegirActividad(true);
            Thread hiloAviso = new Thread(() -> {
                Toast toast=Toast.makeText(ElegirActividad.this, "Deslice horizontalmente para ver contenido",Toast.LENGTH_LONG);
                toast.show();
            });
            Handler handler=new Handler();
            // The hint is shown 3000 ms later. The Thread object is never started; it is only run
            // as a Runnable on the main thread, which is what allows the Toast to be shown.
            handler.postDelayed(hiloAviso,3000);
        }

        // Logging out only brings MainActivity forward with CLEAR_TOP, which finishes the
        // activities stacked above it.
        btnCerrarSecion.setOnClickListener(v -> {
            Intent intent = new Intent().setClass(ElegirActividad.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        });
        // Both entries are hidden by their position inside their groups, not by id.
        navigationView.getMenu().getItem(0).getSubMenu().getItem(1).setVisible(false);
        navigationView.getMenu().getItem(1).getSubMenu().getItem(2).setVisible(false);
        // Every selection first runs verificarMulticonexion. Most entries return after handling.
        // The home, category toggle, sync, register, manual and video entries fall through to the
        // category scan at the end, which also returns true.
        navigationView.setNavigationItemSelectedListener(item -> {
            BackgroundMulticonexion backgroundMulticonexion= new BackgroundMulticonexion(ElegirActividad.this);
            backgroundMulticonexion.verificarMulticonexion();

            Menu menu=navigationView.getMenu();
            int id=item.getItemId();
            if(id==R.id.home){
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri= Uri.parse("https://app-host.example");
                intent.setData(uri);
                startActivity(intent);
            }
            if(id==R.id.nav_categorias){
                // The first category entry's visibility decides the new state, and every category
                // entry is then set to match, so the group opens or closes as a whole.
                boolean mostrarCategorias=!menu.findItem(R.id.cat_agrimensura).isVisible();
                    menu.findItem(R.id.cat_agrimensura).setVisible(mostrarCategorias);
                    menu.findItem(R.id.cat_prelim).setVisible(mostrarCategorias);
                    menu.findItem(R.id.cat_demol).setVisible(mostrarCategorias);
                    menu.findItem(R.id.cat_mov_tierra).setVisible(mostrarCategorias);
                    menu.findItem(R.id.cat_refuerzo).setVisible(mostrarCategorias);
                    menu.findItem(R.id.cat_cimientos).setVisible(mostrarCategorias);
                    menu.findItem(R.id.cat_est).setVisible(mostrarCategorias);
                    menu.findItem(R.id.cat_est_met).setVisible(mostrarCategorias);
                    menu.findItem(R.id.cat_alb).setVisible(mostrarCategorias);
                    menu.findItem(R.id.cat_alb_lig).setVisible(mostrarCategorias);
                    menu.findItem(R.id.cat_cr).setVisible(mostrarCategorias);
                    menu.findItem(R.id.cat_past_pint).setVisible(mostrarCategorias);
                    menu.findItem(R.id.cat_estuc).setVisible(mostrarCategorias);
                    menu.findItem(R.id.cat_eb).setVisible(mostrarCategorias);
                    menu.findItem(R.id.cat_pisos).setVisible(mostrarCategorias);
                    menu.findItem(R.id.cat_cubiertas).setVisible(mostrarCategorias);
                    menu.findItem(R.id.cat_herreria).setVisible(mostrarCategorias);
                    menu.findItem(R.id.cat_vidrio).setVisible(mostrarCategorias);
                    menu.findItem(R.id.cat_elec).setVisible(mostrarCategorias);
                    menu.findItem(R.id.cat_plomeria).setVisible(mostrarCategorias);
                    menu.findItem(R.id.cat_limpieza).setVisible(mostrarCategorias);
                    menu.findItem(R.id.cat_vialidades).setVisible(mostrarCategorias);
                    menu.findItem(R.id.cat_ornato).setVisible(mostrarCategorias);
                    menu.findItem(R.id.cat_mov_ind).setVisible(mostrarCategorias);
                    menu.findItem(R.id.cat_infra).setVisible(mostrarCategorias);

            }
            if(id==R.id.subscripcion_renovar){

                Cursor cursorUser = dbHelper.base_apus.rawQuery("SELECT * FROM usuario_contrasena WHERE 1",null);
                cursorUser.moveToFirst();
                String descripcion=cursorUser.getString(1);
                CuadroAbrirCuenta cuadroRenovar=new CuadroAbrirCuenta("Cuenta a Renovar",descripcion,"Aceptar","Cancelar",ElegirActividad.this,abrirCuentaManager,AbrirCuentaManager.ACCION_RENOVAR);
                cuadroRenovar.setTextoDefault(true);
                cuadroRenovar.show(getSupportFragmentManager(),null);
                cursorUser.close();
				return true;
            }
            if(id==R.id.subscripcion){
                String stringUrl = "https://app-host.example/registro.php?em="+ VariablesGlobales.getDeviceIMEI(true)+"&nrp=NRP_PLACEHOLDER";
                Intent intent =new Intent(ElegirActividad.this,UrlViewer.class);
                intent.putExtra(URL_BUNDLE,stringUrl);
                intent.putExtra(ABRIR_MULTIPLES_URL,true);
                startActivity(intent);
				return true;
            }
            if(id==R.id.sincronizar_precios){
                // Two chained callbacks. Accepting the notice runs intentoSync, which starts the
                // price reset request for the connected user and passes intentoLogOut to it, and
                // intentoLogOut shows a toast and returns to MainActivity.
                IntentoActividad intentoLogOut=()->{
                    Toast toast = Toast.makeText(this, "Sincronización completa, cerrando seción para implementar cambios",Toast.LENGTH_LONG);
                    toast.show();
                    Intent intent = new Intent().setClass(ElegirActividad.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                };
                IntentoActividad intentoSync=()->{
                    String userCreador=((VariablesGlobales)getApplication()).getUsuarioConectado();
                    String address = "https://app-host.example/dev/reset_precios_insumos_user.php?user_creador=" + userCreador;
                    JsonActividadesUser jsonSincronizarPrecios = new JsonActividadesUser(address, ElegirActividad.this, intentoLogOut, "sincronizar_precio_insumo", new TextView(ElegirActividad.this));
                    jsonSincronizarPrecios.execute();
                };
                MsgBox msgSync=new MsgBox("Aviso","Todos los precios de sus insumos serán sincronizados con los del servidor. Desea Continuar...","Aceptar");
                msgSync.setIntentoActividad(intentoSync,"Cancelar");
                msgSync.show(getSupportFragmentManager(),null);
            }
            if(id==R.id.politicas_privacidad){
                String stringUrl = "https://app-host.example/privacidad_app.html";
                Intent intent =new Intent(ElegirActividad.this,UrlViewer.class);
                intent.putExtra(URL_BUNDLE,stringUrl);
                intent.putExtra(ABRIR_MULTIPLES_URL,false);
                startActivity(intent);
                return true;
            }
            // Opens the profile flow directly with the stored user name and skips the account
            // dialog. The change-password entry below does the same.
            if(id==R.id.ver_perfil) {
                Cursor cursorUser = dbHelper.base_apus.rawQuery("SELECT * FROM usuario_contrasena WHERE 1", null);
                cursorUser.moveToFirst();
                String descripcion = cursorUser.getString(1);
                cursorUser.close();
                abrirCuentaManager.abrirCuenta(descripcion, AbrirCuentaManager.ACCION_ABRIR_PERFIL);
				return true;
            }
            if(id==R.id.forget_pass) {
                Toast toast= Toast.makeText(this, "Esta opcion solo esta disponible en la pantalla principal",Toast.LENGTH_LONG);
                toast.show();
				return true;
            }
            if(id==R.id.cambiar_pass) {

                Cursor cursorUser = dbHelper.base_apus.rawQuery("SELECT * FROM usuario_contrasena WHERE 1", null);
                cursorUser.moveToFirst();
                String descripcion = cursorUser.getString(1);
                cursorUser.close();

                abrirCuentaManager.abrirCuenta(descripcion, AbrirCuentaManager.ACCION_ABRIR_PERFIL);
				return true;
            }
            if(id==R.id.chat_linea) {

                String number = "+507 60000000";
                String message = "Hola Soporte, me pueden ayudar?";

                // The message is URL-encoded before being appended. UTF-8 is a standard charset,
                // so the catch is not expected to run, and if it did the link would go out without
                // text.
                String url = "https://api.whatsapp.com/send?phone=" + number;
                try {
                    url += "&text=" + URLEncoder.encode(message, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);

				return true;
            }
            if(id==R.id.registro){
                Toast toast= Toast.makeText(this, "Esta opcion solo esta disponible en la pantalla principal",Toast.LENGTH_LONG);
                toast.show();
            }
            if(id==R.id.manual_usuario){
                String stringUrl = "https://app-host.example/tutorial.pdf";

                Intent intent= new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(stringUrl));
                startActivity (intent);
            }
            if(id==R.id.contactenos) {
                String stringUrl = "https://app-host.example/contactapp.html";
                Intent intent = new Intent(ElegirActividad.this, UrlViewer.class);
                intent.putExtra(URL_BUNDLE, stringUrl);
                intent.putExtra(ABRIR_MULTIPLES_URL,false);
                startActivity(intent);
				return true;
            }
            if(id==R.id.mn_crear_insumo){
                // Column estado gates the creator, and only 1 opens it. Mode 0 here, and modes 1
                // and 2 in the next two entries.
                Cursor cursorUser = dbHelper.base_apus.rawQuery("SELECT estado FROM usuario_contrasena WHERE 1 ;", null);
                cursorUser.moveToFirst();
                int estadoUser=cursorUser.getInt(0);
                if(estadoUser==1) {
                    cursorUser.close();
                    Intent intent = new Intent(ElegirActividad.this, CreadorActividades.class);
                    intent.putExtra(MODOCREADOR, 0);
                    startActivity(intent);
                    return true;
                }
                else{
                    cursorUser.close();
                    Toast toast = Toast.makeText(this,"Esta opción esta habilitada solo para usuarios premium",Toast.LENGTH_LONG);
                    toast.show();
                    return true;
                }

            }
            if(id==R.id.mn_crear_apu){
                Cursor cursorUser = dbHelper.base_apus.rawQuery("SELECT estado FROM usuario_contrasena WHERE 1 ;", null);
                cursorUser.moveToFirst();
                int estadoUser=cursorUser.getInt(0);
                if(estadoUser==1) {
                    cursorUser.close();
                    Intent intent = new Intent(ElegirActividad.this, CreadorActividades.class);
                    intent.putExtra(MODOCREADOR, 1);
                    startActivity(intent);
                    return true;
                }
                else{
                    cursorUser.close();
                    Toast toast = Toast.makeText(this,"Esta opción esta habilitada solo para usuarios premium",Toast.LENGTH_LONG);
                    toast.show();
					return true;
                }
            }
            if(id==R.id.mn_crear_apb){
                Cursor cursorUser = dbHelper.base_apus.rawQuery("SELECT estado FROM usuario_contrasena WHERE 1 ;", null);
                cursorUser.moveToFirst();
                int estadoUser=cursorUser.getInt(0);
                if(estadoUser==1) {
                    cursorUser.close();
                    Intent intent = new Intent(ElegirActividad.this, CreadorActividades.class);
                    intent.putExtra(MODOCREADOR, 2);
                    startActivity(intent);
                    return true;
                }
                else{
                    cursorUser.close();
                    Toast toast = Toast.makeText(this,"Esta opción esta habilitada solo para usuarios premium",Toast.LENGTH_LONG);
                    toast.show();
					return true;
                }
            }
            if(id==R.id.glosario_terminos){
                return true;
            }
            if(id==R.id.videos_tutoriales){
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri= Uri.parse("https://www.youtube.com/watch?v=VIDEO_ID_PLACEHOLDER&list=PLAYLIST_ID_PLACEHOLDER");
                intent.setData(uri);
                startActivity(intent);
            }

            // category entries start at position 6 of the third menu group
            SubMenu subMenu=navigationView.getMenu().getItem(2).getSubMenu();
            // Position i selects categorias row i - 6, so entries 6 to 31 cover rows 0 to 25. For
            // example, the entry at position 8 loads row 2. The search text is cleared, and the
            // old list cursor is closed before the new one replaces it.
            int totalEntradas=subMenu.size();
            for(int i=0;i<totalEntradas;++i){
                if(subMenu.getItem(i).equals(item)&&(i>=6&&i<=31)){

                    etBuscador.setText("");
                    etBuscador.clearFocus();
                    cursorCategorias.moveToPosition(i-6);
                    textoCategorias.setText(cursorCategorias.getString(1));
                    cursorActividadesDezplegadas.close();
                    cursorActividadesDezplegadas=BaseApus.rawQuery("SELECT * FROM apus WHERE categoria="+ cursorCategorias.getInt(0)+" ORDER BY nombre_apu",null);
                    cursorGenerarActividades();
                    return true;
                }
            }

            return true;
        });

// Moves to the previous category unless the cursor is already on the first. The label color is
// restored in either case, and the list is rebuilt from the new category id.
arribaCategoria.setOnClickListener(v -> {
    (new BackgroundMulticonexion(ElegirActividad.this)).verificarMulticonexion();
    textoCategorias.setTextColor(colorTexto);

    if (!cursorCategorias.isFirst()) {
        etBuscador.setText("");
        etBuscador.clearFocus();
        cursorCategorias.moveToPrevious();
        textoCategorias.setText(cursorCategorias.getString(1));

        cursorActividadesDezplegadas.close();
        cursorActividadesDezplegadas = BaseApus.rawQuery("SELECT * FROM apus WHERE categoria=" + cursorCategorias.getInt(0) + " ORDER BY nombre_apu", null);

        cursorGenerarActividades();
    }
});

// Mirror of the up arrow: moves to the next category unless on the last one.
abajoCategoria.setOnClickListener(v -> {
    (new BackgroundMulticonexion(ElegirActividad.this)).verificarMulticonexion();
    textoCategorias.setTextColor(colorTexto);

    if (!cursorCategorias.isLast()) {
        etBuscador.setText("");
        etBuscador.clearFocus();
        cursorCategorias.moveToNext();
        textoCategorias.setText(cursorCategorias.getString(1));

        cursorActividadesDezplegadas.close();
        cursorActividadesDezplegadas = BaseApus.rawQuery("SELECT * FROM apus WHERE categoria=" + cursorCategorias.getInt(0) + " ORDER BY nombre_apu", null);

        cursorGenerarActividades();
    }
});

// Column 4 of the stored user row is the premium flag, and only the value 1 counts as premium.
agregarActividad.setOnClickListener(v -> {
    (new BackgroundMulticonexion(ElegirActividad.this)).verificarMulticonexion();
    Cursor cursorUser = dbHelper.base_apus.rawQuery("SELECT * FROM usuario_contrasena WHERE 1 ;", null);
    cursorUser.moveToFirst();
    usuarioPremium.usuarioPremium((cursorUser.getInt(4) == 1));
    cursorUser.close();
});

verPresupuesto.setOnClickListener(v -> {
    (new BackgroundMulticonexion(ElegirActividad.this)).verificarMulticonexion();

    // The budget table's name is apus_ followed by the open file's name. The budget screen opens
    // only when that table holds at least one row.
    Cursor cursorConteo = BaseApus.rawQuery("SELECT COUNT(*) FROM apus_" + ((VariablesGlobales) getApplication()).getNombreArchivoAbierto() + " WHERE 1;", null);
    cursorConteo.moveToFirst();
    boolean elemnetosTabla = (cursorConteo.getInt(0) > 0);

    if (elemnetosTabla) {

        Intent intentoPresupuesto = new Intent(ElegirActividad.this, Presupuesto.class);
        startActivity(intentoPresupuesto);
    } else {
        Toast toast = Toast.makeText(ElegirActividad.this, "Debes Crear al Menos Una Actividad", Toast.LENGTH_SHORT);
        toast.show();
    }
    cursorConteo.close();
});

// Searches all categories by a case-insensitive substring, with the text bound as a parameter
// wrapped in %. Empty text therefore matches every activity. The label is greyed because the shown
// category no longer filters the list.
buscador.setOnClickListener(v -> {
    (new BackgroundMulticonexion(ElegirActividad.this)).verificarMulticonexion();
    textoCategorias.setTextColor(getResources().getColor(R.color.grisclaro));
    cursorActividadesDezplegadas.close();
    cursorActividadesDezplegadas = BaseApus.rawQuery("SELECT * FROM apus WHERE UPPER(nombre_apu) LIKE  UPPER(?) ORDER BY nombre_apu ;", new String[]{"%" + etBuscador.getText().toString() + "%"});
    cursorGenerarActividades();

});
    }

    /**
     * Clears the list and cancels the background work of the previous rows, then builds one
     * TablaApus per cursor row from columns 0 id, 1 name, 2 unit, 5 image and 6 generable. It
     * needs cursorActividadesDezplegadas already queried. An empty result shows a dialog instead,
     * chosen by the premium flag.
     */
    public void cursorGenerarActividades(){
        actividadesSeleccionadas.removeAllViews();
        if(apusFiltrados!=null&&apusFiltrados.length>0)
        {
            for (TablaApus apusFiltrado : apusFiltrados) {
                apusFiltrado.cancelarHilo();
            }
        }
        if(cursorActividadesDezplegadas.getCount()>0){
            cursorActividadesDezplegadas.moveToFirst();
            apusFiltrados =new TablaApus[cursorActividadesDezplegadas.getCount()];
            // The cursor advances once per row at the end of the body, so the loop reads each row
            // exactly once.
            for(int i=0;i<=cursorActividadesDezplegadas.getCount()-1;++i){
                apusFiltrados[i]=new TablaApus(ElegirActividad.this);
                apusFiltrados[i].armarTablaElegirActividad(cursorActividadesDezplegadas.getString(5),cursorActividadesDezplegadas.getString(1),cursorActividadesDezplegadas.getString(2));
                apusFiltrados[i].setIdApu(cursorActividadesDezplegadas.getInt(0));
                apusFiltrados[i].setNombreApu(cursorActividadesDezplegadas.getString(1));
                apusFiltrados[i].setImagen(cursorActividadesDezplegadas.getString(5));
                apusFiltrados[i].setUndApu(cursorActividadesDezplegadas.getString(2));
                intGenerable=cursorActividadesDezplegadas.getInt(6);
                apusFiltrados[i].setGenerable(intGenerable==1);
                // Returning false leaves the touch unconsumed, so the long press on the same view
                // still fires. The first press ever also schedules the hold-for-help hint 3000 ms
                // later.
                apusFiltrados[i].getChildAt(2).setOnTouchListener((v, event) -> {
                    if(event.getAction()==MotionEvent.ACTION_DOWN) {
                        boolean primeraVez = !((VariablesGlobales) getApplication()).isDeslizarCuadroElegirActividad();
                        if (primeraVez) {
                            ((VariablesGlobales) getApplication()).setDeslizarCuadroElegirActividad(true);
                            Thread hiloAviso = new Thread(() -> {
                                Toast toast = Toast.makeText(ElegirActividad.this, "Mantenga presionado para desplegar ayuda", Toast.LENGTH_LONG);
                                toast.show();

                            });
                            Handler handler = new Handler();
                            handler.postDelayed(hiloAviso, 3000);
                        }
                    }
                    return false;
                });
                // The pressed view is matched against each row's child 2 to find its activity id,
                // which selects the help page shown in CuadroAyuda.
                apusFiltrados[i].getChildAt(2).setOnLongClickListener(v -> {
                    for (TablaApus apusFiltrado : apusFiltrados) {
                        if (apusFiltrado.getChildAt(2).equals(v)) {
                            String urlayuda = "https://app-host.example/ayuda.php?id=" + apusFiltrado.idApu;
                            CuadroAyuda cuadroAyuda = new CuadroAyuda(apusFiltrado.getNombreApu(),"Aceptar", urlayuda, ElegirActividad.this);
                            cuadroAyuda.show(getSupportFragmentManager(), null);
                        }
                    }
                    return false;
                });
                actividadesSeleccionadas.addView(apusFiltrados[i]);
                cursorActividadesDezplegadas.moveToNext();
            }
        }
        else{
            // Column 4 is the same premium flag that the add button reads. Premium users are
            // offered to create the activity, and others are offered to upgrade.
            Cursor cursorEstado=BaseApus.rawQuery("SELECT * FROM usuario_contrasena WHERE 1",null);
            cursorEstado.moveToFirst();
            int estado=cursorEstado.getInt(4);
            cursorEstado.close();
            if(estado==1){
                CuadroOpcionCrear cuadroOpcionCrear=new CuadroOpcionCrear("No Encontramos Esta Actividad","Desea crear su propia actividad","Aceptar","Cancelar",intentoCrearActividad);
                cuadroOpcionCrear.show(getSupportFragmentManager(),null);
            }
            else {
                CuadroOpcionCrear cuadroOpcionPremium=new CuadroOpcionCrear("No Encontramos Esta Actividad","Conviertase en Premium y Desarrolle Actividades Personalizadas","Aceptar","Cancelar",intentoPremium);
                cuadroOpcionPremium.show(getSupportFragmentManager(),null);
            }

        }
    }

    /**
     * A TablaEtiqueta row that also carries the apus fields of the activity it shows. Child 0 is
     * the quantity field read by metodoAgregrActividad, and child 2 takes the touch and long-press
     * listeners.
     */
    static class TablaApus extends TablaEtiqueta{
        private int idApu;
        private String nombreApu;
        private String undApu;
        private String imagen;
        /**
         * False unless cursorGenerarActividades sets it from column 6; the value goes into the
         * Bundle under USO_GENERADOR.
         */
        private boolean generable = false;

        public TablaApus(Context context){
            super(context);
        }

        public int getIdApu() {
            return idApu;
        }

        public void setIdApu(int idApu) {
            this.idApu = idApu;
        }

        public String getNombreApu() {
            return nombreApu;
        }

        public void setNombreApu(String nombreApu) {
            this.nombreApu = nombreApu;
        }

        public String getUndApu() {
            return undApu;
        }

        public void setUndApu(String undApu) {
            this.undApu = undApu;
        }

        public String getImagen() {
            return imagen;
        }

        public void setImagen(String imagen) {
            this.imagen = imagen;
        }

        public boolean isGenerable() {
            return generable;
        }

        public void setGenerable(boolean generable) {
            this.generable = generable;
        }
    }

}
