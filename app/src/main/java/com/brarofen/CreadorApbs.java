/*
 * Fragment for building, loading, editing and deleting an activity made of supplies, each supply
 * with a quantity and a unit price. Lookups go to the local SQLite tables apbs, apb_insumo and
 * insumos. Every change is sent to the server as a GET request through JsonActividadesUser.
 * Replies come back to desarrollarActividades or desarrolloApbInsumos under the key string given
 * to each request, and those handlers move the flow to its next step. All views, handlers and the
 * inner classes share nuevoApb, the activity being edited, together with the table rows that
 * display it. While a create or modify is in progress the buttons stay disabled, and
 * activarControles turns them back on.
 */
package com.brarofen;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputEditText;

import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class CreadorApbs extends Fragment {

    /**
     * The helper and the database it opens are created in onCreateView and closed in
     * onDestroyView. All cursor queries in this fragment run on base_apus.
     */
    private DbHelper datos;
    private SQLiteDatabase base_apus;
    private FragmentManager fragmentManager;
    private View rootView;
    private Context thisContext;
    private Activity actividad;
    private ImageButton btnBuscarApb;
    private ImageButton btnBuscarInsumo;
    private ImageButton btnAnadirInsumo;
    private Button btnEliminarApb;
    private Button btnModificarApb;
    private Button btnCrearApb;
    private TextInputEditText etBuscarApb;
    private TextInputEditText etBuscarInsumo;
    private TextInputEditText etNombreApb;
    private TextInputEditText etUnidadApb;
    private TableLayout contenedorApb;
    private TableRow cabeceraApb;
    /**
     * Holds four entries, taken from the header cells in this order: description, unit, quantity,
     * unit price. Supply rows and subtotal rows reuse them so their columns line up with the
     * header.
     */
    private ViewGroup.LayoutParams[] layoutParams;
    /**
     * The activity now on screen. Its apbInsumos list is in the order supplies were added, which
     * is not the order the rows appear in the table.
     */
    private ObjetoApb nuevoApb;
    private boolean anadirInsumo = false;
    /**
     * Formats quantities and prices for display, and also fills the quantity edit box. See its
     * setup in onCreateView.
     */
    private DecimalFormat df;
    /**
     * True when the loaded activity's fourth apbs column is not "master", and also after a
     * successful create. It decides whether modify and delete are enabled.
     */
    boolean notMasterApb = false;
    /**
     * Tells the add-supply button whether the two subtotal rows still need to be built.
     * setSubtotales sets it to true, and a successful delete clears it.
     */
    boolean existeSubtotalTabla = false;
    /**
     * Id of the supply chosen in the search dialog, or -1 when none is chosen. The add button
     * reads it and resets it to -1.
     */
    private int idInsumoAnadir = -1;
    /**
     * Sent as user_creador on every request. It starts as the connected user and is replaced by
     * the create reply.
     */
    private String userCreador = "";
    /**
     * Counts insert replies during a create or modify. It is reset to 0 before each one starts.
     */
    private int contadorAnadirApb = 0 ;


    /**
     * Single handler for the delete, create, modify-properties and modify-supplies replies. It
     * tells them apart by the key passed to each JsonActividadesUser.
     */
    private DesarrollarActividades desarrollarActividades =new DesarrollarActividades() {
        @Override
        public void desarrolloActividad(int id_creado,String clave,List<String> atributos) {
            // If the delete succeeds, the screen returns to a blank activity. The table keeps only
            // its header, and the subtotal rows must be rebuilt later.
            if(clave.equals("eliminar_apb")) {
                if (id_creado != -1) {
                    Toast toast = Toast.makeText(thisContext, "Actividad " + nuevoApb.descripcion + " eliminada exitosamente!", Toast.LENGTH_LONG);
                    toast.show();
                    contadorAnadirApb = 0;
                    contenedorApb.removeAllViews();
                    contenedorApb.addView(cabeceraApb);
                    // removeAllViews also dropped the subtotal rows. Clearing this flag makes the
                    // next added supply build them again.
                    existeSubtotalTabla = false;
                    idInsumoAnadir = -1;
                    notMasterApb = false;
                    nuevoApb = new ObjetoApb();
                    etBuscarApb.setText("");
                    etNombreApb.setText("");
                    etUnidadApb.setText("");
                    etBuscarInsumo.setText("");
                    btnModificarApb.setEnabled(false);
                    btnEliminarApb.setEnabled(false);
                } else {
                    Toast toast = Toast.makeText(thisContext, "No se pudo eliminar la Actividad " + nuevoApb.descripcion, Toast.LENGTH_LONG);
                    toast.show();
                }
            }

            // Second step of a create: the activity row exists on the server, and now each supply
            // is linked to it.
            if(clave.equals("crear_apb")){
                // id_creado of -1 marks a failed create: no supply is sent, idApb is kept, and the
                // buttons locked by the create are turned back on.
                if(id_creado==-1){
                    avisarFallo("No se pudo crear la Actividad ");
                    return;
                }
                // The new id is kept in nuevoIdApb and copied to idApb only after the last supply
                // insert is counted.
                nuevoApb.nuevoIdApb = id_creado;
                notMasterApb = true;
                // The fourth attribute of the create reply becomes the user sent with every later
                // request from this screen.
                userCreador = atributos.get(3);
                // One request per supply, each with its own quantity. For three supplies, three
                // inserts go out, and desarrolloApbInsumos gets one reply per request.
                for(int i=0;i<nuevoApb.apbInsumos.size();i++) {
                    String address = "https://servidor.example/dev/add_apb_insumo.php?id_apb="+nuevoApb.nuevoIdApb+"&id_insumo="+nuevoApb.apbInsumos.get(i).idInsumo+"&cantidad="+nuevoApb.apbInsumos.get(i).cantidad+"&user_creador="+codificarParametro(userCreador);
                    JsonActividadesUser jsonApuInsumo = new JsonActividadesUser(address,thisContext,desarrolloApbInsumos,"insertar_apb_insumo",-1);
                    jsonApuInsumo.execute();
                }
            }

            // Reached after the server deleted all supply links of this activity. Every supply in
            // memory is inserted again under the same idApb, so edits, removals and new rows all
            // take effect. With id_creado == -1 nothing is reinserted, and the buttons are turned
            // back on.
            if(clave.equals("modificar_apb_insumo")&&id_creado!=-1){
                // Uses idApb, not nuevoIdApb, because a modify always targets the activity already
                // loaded or created.
                for(int i=0;i<nuevoApb.apbInsumos.size();i++){
                    String address = "https://servidor.example/dev/add_apb_insumo.php?id_apb="+nuevoApb.idApb+"&id_insumo="+nuevoApb.apbInsumos.get(i).idInsumo+"&cantidad="+nuevoApb.apbInsumos.get(i).cantidad+"&user_creador="+codificarParametro(userCreador);
                    JsonActividadesUser jsonApuInsumo = new JsonActividadesUser(address,thisContext,desarrolloApbInsumos,"insertar_apb_insumo",-1);
                    jsonApuInsumo.execute();
                }
            }
            if(clave.equals("modificar_apb_insumo")&&id_creado==-1){
                avisarFallo("No se pudo modificar la Actividad ");
            }

            // The properties request runs separately from the supply delete-and-reinsert. Its
            // reply only shows a toast and does not enable any buttons.
            if(clave.equals("modificar_apb")){
                Toast toast = Toast.makeText(thisContext,"Propiedasdes de la actividad modificadas", Toast.LENGTH_LONG);
                toast.show();

            }

        }
    };

    /**
     * Receives one reply per supply insert. When the counter reaches the number of supplies, the
     * create or modify is done, and the buttons are enabled again.
     */
    private DesarrollarActividades desarrolloApbInsumos =new DesarrollarActividades() {
        @Override
        public void desarrolloActividad(int id_creado, String clave, List<String> atributos) {

            if(clave.equals("insertar_apb_insumo")){
                contadorAnadirApb++;
                // Every "insertar_apb_insumo" reply is counted, whatever id it carries. With 2
                // supplies, the second reply makes the counter 2, which equals the size, so the
                // success toast is shown.
                if(contadorAnadirApb==nuevoApb.apbInsumos.size()) {
                    Toast toast = Toast.makeText(thisContext, "Actividad creada exitosamente!!", Toast.LENGTH_LONG);
                    toast.show();
                    activarControles();
                    // nuevoIdApb stays 0 for an activity loaded from search, so idApb is only
                    // replaced after a create.
                    if(nuevoApb.nuevoIdApb!=0) {
                        nuevoApb.idApb = nuevoApb.nuevoIdApb;
                    }
                }
            }
        }
    };
    /**
     * Runs when the delete confirmation dialog answers. The reply goes to desarrollarActividades
     * under "eliminar_apb".
     */
    private EliminarObjeto eliminarApb =new EliminarObjeto() {
        @Override
        public void eliminarObjeto(int indiceActividad, boolean eliminar) {
            // A false answer, such as a cancel, sends nothing.
            if (!eliminar) return;
            String address = "https://servidor.example/dev/del_apb.php?id_apb="+nuevoApb.idApb+"&user_creador="+codificarParametro(userCreador);
            JsonActividadesUser jsonEliminarApu = new JsonActividadesUser(address,thisContext,desarrollarActividades,"eliminar_apb",indiceActividad);
            jsonEliminarApu.execute();

        }
    };

    /**
     * Runs when the modify confirmation is accepted. It starts two requests, and only the second
     * one continues the chain of requests.
     */
    private EliminarObjeto modificarApb =new EliminarObjeto() {
        @Override
        public void eliminarObjeto(int indiceActividad, boolean eliminar) {
            if (!eliminar) return;

            Toast toast = Toast.makeText(thisContext,"Espere un Momento...No salga de esta pantalla", Toast.LENGTH_LONG);
            toast.show();
            // The counter has to start at 0 so the reinsert replies can be compared with the
            // supply count.
            contadorAnadirApb = 0;
            nuevoApb.descripcion = Objects.requireNonNull(etNombreApb.getText()).toString();
            nuevoApb.unidad = Objects.requireNonNull(etUnidadApb.getText()).toString();

            btnCrearApb.setEnabled(false);
            btnModificarApb.setEnabled(false);
            btnEliminarApb.setEnabled(false);
            btnBuscarApb.setEnabled(false);
            btnAnadirInsumo.setEnabled(false);
            btnBuscarInsumo.setEnabled(false);

            // Updates the name and unit with the text now in the edit boxes. This reply only
            // triggers a toast.
            String adressModApb = "https://servidor.example/dev/mod_apb.php?id_apb="+nuevoApb.idApb+"&nombre_apb="+codificarParametro(nuevoApb.descripcion)+"&unidad_apb="+codificarParametro(nuevoApb.unidad)+"&user_creador="+codificarParametro(userCreador);
            JsonActividadesUser jsonModificarApb = new JsonActividadesUser(adressModApb,thisContext,desarrollarActividades,"modificar_apb",indiceActividad);
            jsonModificarApb.execute();

            // Deletes every supply link of the activity. The "modificar_apb_insumo" handler then
            // inserts the in-memory list again.
            String address = "https://servidor.example/dev/del_apb_insumo.php?id_apb="+nuevoApb.idApb+"&user_creador="+codificarParametro(userCreador);
            JsonActividadesUser jonEliminarApuInsumo = new JsonActividadesUser(address,thisContext,desarrollarActividades,"modificar_apb_insumo",indiceActividad);
            jonEliminarApuInsumo.execute();

        }
    };

    //Eliminar Apb Insumo
    private ModificarAnalisisPrecio modificarAnalisisPrecio =new ModificarAnalisisPrecio() {
        @Override
        public void modificarInsumo(int indiceInsumo, int accion) {
            // The index is a position in apbInsumos, found by matching the row's view when it was
            // long-clicked. The row is removed from the table and the list, and the total is
            // summed again.
            if(accion==ACCION_DELETE){
                contenedorApb.removeView(nuevoApb.apbInsumos.get(indiceInsumo).tablaApb);
                nuevoApb.apbInsumos.remove(nuevoApb.apbInsumos.get(indiceInsumo));
                nuevoApb.actualizarPrecioTotal();
            }

            // Puts back the normal palegreen color over the sunflower highlight that the long
            // click set.
            if(accion==ACCION_NULL){
                nuevoApb.apbInsumos.get(indiceInsumo).tablaApb.setColorRowTabla(thisContext.getResources().getColor(R.color.palegreen));
            }
        }
    };

    //Busqueda
    private SeleccionBusqueda seleccionBusqueda = new SeleccionBusqueda() {
        @Override
        public void seleccion(int idSelected, int tipoSeleccion) {

            // Rebuilds the whole screen from the local tables for the chosen activity. The
            // previous rows and subtotals are discarded.
            if(tipoSeleccion==SELECT_APB){

                contenedorApb.removeAllViews();
                contenedorApb.addView(cabeceraApb);

                nuevoApb = new ObjetoApb();
                nuevoApb.idApb = idSelected;

                // Columns 1, 2 and 3 of apbs are read as the name, the unit and the value compared
                // with "master".
                Cursor cursorApb = base_apus.rawQuery("SELECT * FROM apbs WHERE id_apb="+nuevoApb.idApb +";",null);

                cursorApb.moveToFirst();
                nuevoApb.descripcion = cursorApb.getString(1);
                nuevoApb.unidad = cursorApb.getString(2);
                notMasterApb =!(cursorApb.getString(3).equals("master"));
                btnEliminarApb.setEnabled(notMasterApb);
                btnModificarApb.setEnabled(notMasterApb);
                cursorApb.close();

                ObjetoApbInsumo objetoApbInsumo ;
                // One row per supply linked to the activity. Each row needs a second query to get
                // the supply's name, unit and price.
                Cursor cursorApbInsumo = base_apus.rawQuery("SELECT id_apb,id_insumo,cantidad,id_apb_insumo FROM apb_insumo WHERE id_apb="+idSelected+";",null);
                cursorApbInsumo.moveToFirst();

                // The supply totals are added up here, because setSubtotales below reads
                // precioUnitario when it builds the subtotal row. For example, 2.5 × 4 plus 1 × 3
                // gives 13.
                float tempPrecioTotal = 0;
                for(int i=0;i < cursorApbInsumo.getCount();i++){
                    objetoApbInsumo = new ObjetoApbInsumo(thisContext);
                    objetoApbInsumo.cantidad = cursorApbInsumo.getFloat(2);
                    objetoApbInsumo.idApbInsumo = cursorApbInsumo.getInt(3);
                    objetoApbInsumo.idInsumo = cursorApbInsumo.getInt(1);
                    Cursor cursorInsumo = base_apus.rawQuery("SELECT nombre_insumo,unidad_insumo,precio_insumo FROM insumos WHERE id_insumo="+objetoApbInsumo.idInsumo+";",null);
                    cursorInsumo.moveToFirst();
                    objetoApbInsumo.descripcion = new SpannableString(cursorInsumo.getString(0));
                    objetoApbInsumo.unidad = cursorInsumo.getString(1);
                    objetoApbInsumo.precioUnitario = cursorInsumo.getFloat(2);
                    objetoApbInsumo.calcPrecioTotal();
                    cursorInsumo.close();

                    nuevoApb.anadirApbInsumo(objetoApbInsumo);

                    tempPrecioTotal += objetoApbInsumo.precioTotal;

                    // The cursor advances only while it is not on the last row, so it never moves
                    // past the end. When there are no rows, the loop does not run and the total
                    // stays 0.
                    if(!cursorApbInsumo.isLast()) {
                        cursorApbInsumo.moveToNext();
                    }
                    objetoApbSetListeners(objetoApbInsumo);
                }

                nuevoApb.precioUnitario = tempPrecioTotal;
                cursorApbInsumo.close();


                // The views are filled and added after the totals are known. Each row goes below
                // the header in list order.
                for(int i=0;i<nuevoApb.apbInsumos.size();i++){
                    nuevoApb.apbInsumos.get(i).asignarValoresView();
                    nuevoApb.apbInsumos.get(i).tablaApb.setLayParams(layoutParams);
                    nuevoApb.apbInsumos.get(i).tablaApb.armartableRow();
                    nuevoApb.apbInsumos.get(i).tablaApb.setColorRowTabla(thisContext.getResources().getColor(R.color.palegreen));
                    contenedorApb.addView(nuevoApb.apbInsumos.get(i).tablaApb);
                }

                etNombreApb.setText(nuevoApb.descripcion);
                etUnidadApb.setText(nuevoApb.unidad);

                // Subtotal rows are added last, so they sit under every supply row. This also sets
                // existeSubtotalTabla.
                nuevoApb.setSubtotales(thisContext);
                nuevoApb.subtotalesTablas[0].setTodosLayouts(layoutParams);
                nuevoApb.subtotalesTablas[1].setTodosLayouts(layoutParams);
                contenedorApb.addView(nuevoApb.subtotalesTablas[0]);
                contenedorApb.addView(nuevoApb.subtotalesTablas[1]);


            }

            // Only remembers the chosen supply and shows its name. Nothing is added to the
            // activity until the add button is pressed.
            if(tipoSeleccion==SELECT_INSUMO){

                Cursor cursorInsumo = base_apus.rawQuery("SELECT nombre_insumo FROM insumos WHERE id_insumo="+idSelected+";",null);
                cursorInsumo.moveToFirst();
                idInsumoAnadir = idSelected;
                etBuscarInsumo.setText(cursorInsumo.getString(0));
                cursorInsumo.close();
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_creador_apbs, container, false);
        // The container's context is cast to Activity, so this fragment expects to be placed in an
        // Activity's layout.
        thisContext = container.getContext();
        actividad = (Activity) thisContext;

        btnBuscarApb = rootView.findViewById(R.id.img_lupa_creador_apbs_buscar_apb);
        btnBuscarInsumo = rootView.findViewById(R.id.img_lupa_creador_apbs_buscar_insumo);
        btnAnadirInsumo = rootView.findViewById(R.id.img_lupa_creador_apbs_anadir_insumo);
        btnEliminarApb = rootView.findViewById(R.id.btn_eliminar_apb);
        btnCrearApb = rootView.findViewById(R.id.btn_crear_apb);
        btnEliminarApb.setEnabled(notMasterApb);
        btnModificarApb = rootView.findViewById(R.id.btn_modificar_apb);
        btnModificarApb.setEnabled(notMasterApb);
        etBuscarApb = rootView.findViewById(R.id.et_creador_apb_buscar_apb);
        etNombreApb = rootView.findViewById(R.id.et_creador_apb_nombre_apb);
        etUnidadApb = rootView.findViewById(R.id.et_creador_apb_unidad_apb);
        etBuscarInsumo = rootView.findViewById(R.id.et_creador_apb_buscar_insumo);
        contenedorApb = rootView.findViewById(R.id.tbl_creador_apb);
        cabeceraApb = rootView.findViewById(R.id.tblrow_cabecera_creador_apb);

        // The header cells' own LayoutParams objects are shared with every later row, so all
        // columns keep the header's widths.
        layoutParams = new ViewGroup.LayoutParams[4];
        layoutParams[0] = rootView.findViewById(R.id.tv_creador_apb_cabecera_descripcion).getLayoutParams();
        layoutParams[1] = rootView.findViewById(R.id.tv_creador_apb_cabecera_unidad).getLayoutParams();
        layoutParams[2] = rootView.findViewById(R.id.tv_creador_apb_cabecera_cantidad).getLayoutParams();
        layoutParams[3] = rootView.findViewById(R.id.tv_creador_apb_cabecera_pu).getLayoutParams();

        datos = new DbHelper(thisContext);
        base_apus = datos.getWritableDatabase();


        fragmentManager = getParentFragmentManager();

        // The starting user comes from the application object. A successful create replaces it.
        userCreador = ((VariablesGlobales)this.requireActivity().getApplication()).getUsuarioConectado();

        // Up to 4 decimals, rounded half up, with no trailing zeros and '.' as the decimal point,
        // so the quantity edit box gets text that Float.parseFloat reads, and a float just above
        // its decimal value (0.1 is 0.100000001) is not shown as 0.1001. For example, 1.23456
        // shows as "1.2346" and 2.0 shows as "2".
        df = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US));
        df.setRoundingMode(RoundingMode.HALF_UP);

        nuevoApb = new ObjetoApb();


        //===============OnFocusChange View =======================

        etBuscarApb.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When one of the four text boxes gains focus, the other three lose it, so only
                // one of them is focused at a time.
                if(hasFocus){
                    etBuscarInsumo.clearFocus();
                    etNombreApb.clearFocus();
                    etUnidadApb.clearFocus();
                    etBuscarApb.requestFocus();
                }
            }
        });
        etBuscarInsumo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    etBuscarApb.clearFocus();
                    etNombreApb.clearFocus();
                    etUnidadApb.clearFocus();
                    etBuscarInsumo.requestFocus();
                }
            }
        });
        etNombreApb.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    etUnidadApb.clearFocus();
                    etBuscarApb.clearFocus();
                    etBuscarInsumo.clearFocus();
                    etNombreApb.requestFocus();
                }
            }
        });
        etUnidadApb.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    etBuscarApb.clearFocus();
                    etBuscarInsumo.clearFocus();
                    etNombreApb.clearFocus();
                    etUnidadApb.requestFocus();
                }
            }
        });


        //===============OnClik View===========================

        btnBuscarApb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Case-insensitive substring match on the name, with the text passed as a bound
                // argument. Empty text matches every activity.
                Cursor cursorActividadesDezplegadas = base_apus.rawQuery("SELECT * FROM apbs " +
                        "WHERE UPPER(nombre_apb) LIKE  UPPER(?) " +
                        "ORDER BY nombre_apb ;",new String[]{"%"+Objects.requireNonNull(etBuscarApb.getText()).toString()+"%"});
                // When nothing matches, no dialog opens and the click has no visible effect.
                if(cursorActividadesDezplegadas.getCount()>0){
                    int [] idSelected = new int[cursorActividadesDezplegadas.getCount()];
                    String [] nombreSelected = new String[cursorActividadesDezplegadas.getCount()];
                    boolean [] eliminable = new boolean[cursorActividadesDezplegadas.getCount()];
                    cursorActividadesDezplegadas.moveToFirst();
                    for(int i=0;i<cursorActividadesDezplegadas.getCount();i++){
                        idSelected[i] = cursorActividadesDezplegadas.getInt(0);
                        nombreSelected[i] = cursorActividadesDezplegadas.getString(1);
                        // Marks the activities that are not master, for the dialog's eliminable
                        // flags. The same column decides notMasterApb after a selection.
                        eliminable[i] = !(cursorActividadesDezplegadas.getString(3).equals("master"));
                        if(!cursorActividadesDezplegadas.isLast()){
                            cursorActividadesDezplegadas.moveToNext();
                        }
                    }
                    // The dialog reports the chosen id back through seleccionBusqueda with
                    // SELECT_APB.
                    CuadroBusquedas cuadroBusquedas = new CuadroBusquedas("Busqueda APB","Aceptar","Cancelar",thisContext,seleccionBusqueda,SeleccionBusqueda.SELECT_APB,idSelected,nombreSelected);
                    cuadroBusquedas.setEliminable(eliminable);
                    cuadroBusquedas.show(fragmentManager,null);
                }

                cursorActividadesDezplegadas.close();
            }
        });

        btnBuscarInsumo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Cursor cursorInsumosDezplegadas = base_apus.rawQuery("SELECT * FROM insumos " +
                        "WHERE UPPER(nombre_insumo) LIKE  UPPER(?) " +
                        "ORDER BY nombre_insumo ;",new String[]{"%"+Objects.requireNonNull(etBuscarInsumo.getText()).toString()+"%"});
                if(cursorInsumosDezplegadas.getCount()>0){

                    int [] idSelected = new int[cursorInsumosDezplegadas.getCount()];
                    String [] nombreSelected = new String[cursorInsumosDezplegadas.getCount()];
                    cursorInsumosDezplegadas.moveToFirst();
                    for(int i=0;i<cursorInsumosDezplegadas.getCount();i++){
                        idSelected[i] = cursorInsumosDezplegadas.getInt(0);
                        String nombreBase = cursorInsumosDezplegadas.getString(1);
                        String unidad = cursorInsumosDezplegadas.getString(2);
                        float precio = cursorInsumosDezplegadas.getFloat(3);
                        // Columns 0 to 3 are read as id, name, unit and price. The label shows all
                        // of them, for example "Cemento (id=7, unidad=kg, precio=12.5)".
                        nombreSelected[i] = nombreBase+" (id="+idSelected[i]+", unidad="+unidad+", precio="+precio+")";
                        if(!cursorInsumosDezplegadas.isLast()) {
                            cursorInsumosDezplegadas.moveToNext();
                        }
                    }

                    CuadroBusquedas cuadroBusquedas = new CuadroBusquedas("Busqueda Insumo","Aceptar","Cancelar",thisContext,seleccionBusqueda,SeleccionBusqueda.SELECT_INSUMO,idSelected,nombreSelected);
                    cuadroBusquedas.mostrarImagenApu(false);
                    cuadroBusquedas.show(fragmentManager,null);

                }
                cursorInsumosDezplegadas.close();
            }
        });

        btnAnadirInsumo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds the supply chosen in the last search with a quantity of 1, so its row total
                // starts equal to its unit price.
                if(idInsumoAnadir != -1){
                    Cursor cursorInsumo = base_apus.rawQuery("SELECT * FROM insumos WHERE id_insumo="+idInsumoAnadir+";",null);
                    cursorInsumo.moveToFirst();
                    ObjetoApbInsumo objetoApbInsumo = new ObjetoApbInsumo(thisContext);
                    objetoApbInsumo.idInsumo = cursorInsumo.getInt(0);
                    objetoApbInsumo.descripcion = new SpannableString(cursorInsumo.getString(1));
                    objetoApbInsumo.cantidad = 1;
                    objetoApbInsumo.unidad = cursorInsumo.getString(2);
                    objetoApbInsumo.precioUnitario = cursorInsumo.getFloat(3);
                    objetoApbInsumo.calcPrecioTotal();
                    objetoApbInsumo.asignarValoresView();
                    objetoApbInsumo.tablaApb.setLayParams(layoutParams);
                    objetoApbInsumo.tablaApb.armartableRow();
                    objetoApbInsumo.tablaApb.setColorRowTabla(thisContext.getResources().getColor(R.color.palegreen));
                    nuevoApb.anadirApbInsumo(objetoApbInsumo);

                    // The subtotal rows are created only once per table. They must exist before
                    // actualizarPrecioTotal runs, because that call writes into the second one.
                    if(!existeSubtotalTabla) {
                        nuevoApb.setSubtotales(thisContext);
                        nuevoApb.subtotalesTablas[0].setTodosLayouts(layoutParams);
                        nuevoApb.subtotalesTablas[1].setTodosLayouts(layoutParams);
                        contenedorApb.addView(nuevoApb.subtotalesTablas[0]);
                        contenedorApb.addView(nuevoApb.subtotalesTablas[1]);
                    }

                    nuevoApb.actualizarPrecioTotal();


                    // Index 1 places the new row right below the header at index 0. The newest
                    // supply appears at the top, and the subtotals stay at the bottom.
                    contenedorApb.addView(objetoApbInsumo.tablaApb,1);

                    objetoApbSetListeners(objetoApbInsumo);

                    cursorInsumo.close();
                    // Clearing the choice means each supply must be searched and picked again
                    // before it can be added.
                    idInsumoAnadir = -1;
                    etBuscarInsumo.setText("");
                }else {
                    Toast toast = Toast.makeText(thisContext, "No tienes ningun insumo seleccionado", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

        btnCrearApb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check needs at least one supply, plus a name and a unit that are not blank.
                // tieneTexto is true when text is present.
                if(nuevoApb!=null&&nuevoApb.apbInsumos!=null&&nuevoApb.apbInsumos.size()!=0&&
                        tieneTexto(etNombreApb)&&tieneTexto(etUnidadApb)){

                    Toast toast = Toast.makeText(thisContext,"Espere un Momento...No salga de esta pantalla", Toast.LENGTH_LONG);
                    toast.show();
                    contadorAnadirApb = 0;
                    nuevoApb.descripcion = Objects.requireNonNull(etNombreApb.getText()).toString();
                    nuevoApb.unidad = Objects.requireNonNull(etUnidadApb.getText()).toString();
                    btnCrearApb.setEnabled(false);
                    btnModificarApb.setEnabled(false);
                    btnEliminarApb.setEnabled(false);
                    btnBuscarApb.setEnabled(false);
                    btnAnadirInsumo.setEnabled(false);
                    btnBuscarInsumo.setEnabled(false);

                    // First step of a create. Name, unit and user are URL-encoded, and the reply
                    // goes to desarrollarActividades under "crear_apb".
                    String address = "https://servidor.example/dev/add_apb.php?nombre_apb="+codificarParametro(nuevoApb.descripcion)+"&unidad_apb="+codificarParametro(nuevoApb.unidad)+"&user_creador="+codificarParametro(userCreador);
                    JsonActividadesUser jsonCrearApu = new JsonActividadesUser(address,thisContext,desarrollarActividades,"crear_apb",-1);
                    jsonCrearApu.execute();

                }else{
                    Toast toast = Toast.makeText(thisContext,"Crea correctamente una Actividad con al menos 1 insumo", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

        btnEliminarApb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(nuevoApb!=null){
                    // idApb is 0 until an activity is loaded from search or a create completes, so
                    // an unsaved activity cannot be deleted.
                    if(nuevoApb.idApb!=0){
                        CuadroDialogo cuadroEliminarApu = new CuadroDialogo("Aviso","Esta a punto de eliminar ("+nuevoApb.descripcion+") de forma permanente.","Eliminar","Cancelar");
                        cuadroEliminarApu.accionEliminar(eliminarApb,nuevoApb.idApb);
                        cuadroEliminarApu.show(fragmentManager,null);
                    }
                }
            }
        });

        btnModificarApb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same checks as create, plus a saved id, because the modify requests are
                // addressed by idApb.
                if(nuevoApb!=null&&nuevoApb.idApb!=0&&nuevoApb.apbInsumos!=null&&nuevoApb.apbInsumos.size()!=0&&tieneTexto(etNombreApb)&&tieneTexto(etUnidadApb)){
                    CuadroDialogo cuadroModificarApu = new CuadroDialogo("Aviso","Modificar ("+nuevoApb.descripcion+")","Modificar","Cancelar");
                    cuadroModificarApu.accionEliminar(modificarApb,nuevoApb.idApb);
                    cuadroModificarApu.show(fragmentManager,null);
                }else{
                    Toast toast = Toast.makeText(thisContext,"Modifique correctamente una Actividad con al menos 1 insumo", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The helper opened in onCreateView is closed with its view. A new view opens another.
        datos.close();
    }

    /**
     * Shows the failure message with the activity's name and turns back on the buttons that a
     * create or modify locked.
     */
    private void avisarFallo(String aviso){
        Toast.makeText(thisContext, aviso + nuevoApb.descripcion, Toast.LENGTH_LONG).show();
        activarControles();
    }

    /**
     * Turns back on the buttons that a create or modify locked.
     */
    private void activarControles(){
        btnCrearApb.setEnabled(true);
        btnModificarApb.setEnabled(notMasterApb);
        btnEliminarApb.setEnabled(notMasterApb);
        btnBuscarApb.setEnabled(true);
        btnAnadirInsumo.setEnabled(true);
        btnBuscarInsumo.setEnabled(true);
    }

    // Devuelve true cuando el campo tiene texto
    private boolean tieneTexto(EditText etText){
        // Text made only of spaces counts as empty: "  " gives false.
        return etText.getText().toString().trim().length() > 0;
    }

    /**
     * URL-encodes a value in UTF-8 for a query parameter, for example "Muro de ladrillo" becomes
     * "Muro+de+ladrillo". A null value is encoded as the text "null" by String.valueOf. UTF-8 is
     * always available, so the catch only wraps an exception that should not occur.
     */
    private String codificarParametro(String valor){
        try {
            return URLEncoder.encode(String.valueOf(valor), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Attaches the delete-on-long-click and edit-quantity handlers to one supply row. The handlers
     * find their supply by matching views when they fire, not by a stored index.
     */
    private void objetoApbSetListeners(ObjetoApbInsumo objetoApbInsumo){

        objetoApbInsumo.tablaApb.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Looks up the list index of the pressed row by view identity. That index is what
                // the dialog passes back to modificarAnalisisPrecio.
                int indice = 0;
                for(;indice<nuevoApb.apbInsumos.size();indice++){
                    if(nuevoApb.apbInsumos.get(indice).tablaApb.equals(v)){
                        break;
                    }
                }

                nuevoApb.apbInsumos.get(indice).tablaApb.setColorRowTabla(thisContext.getResources().getColor(R.color.sunflower));
                CuadroDialogoModificarAP cuadroDialogoModificarAP = new CuadroDialogoModificarAP("Modificar Apb","Eliminar insumo "+nuevoApb.apbInsumos.get(indice).descripcion,"Eliminar","Cancelar",modificarAnalisisPrecio,indice);
                cuadroDialogoModificarAP.show(fragmentManager,null);

                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

        objetoApbInsumo.tablaApb.tvCantidad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Child 2 is the quantity cell. Clicking it swaps the underlined TextView for the
                // row's EditText, filled with the formatted quantity, and gives the EditText
                // focus.
                for(int k=0;k<nuevoApb.apbInsumos.size();k++){
                    if(nuevoApb.apbInsumos.get(k).tablaApb.getChildAt(2).equals(v)){
                        float cantidad = nuevoApb.apbInsumos.get(k).cantidad;
                        EditText tempEdittext = nuevoApb.apbInsumos.get(k).tablaApb.etCantidad;
                        tempEdittext.setText(df.format(cantidad));
                        nuevoApb.apbInsumos.get(k).tablaApb.removeView(v);
                        nuevoApb.apbInsumos.get(k).tablaApb.addView(tempEdittext,2);
                        tempEdittext.requestFocus();
                        break;
                    }
                }

            }
        });

        objetoApbInsumo.tablaApb.etCantidad.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On losing focus, the typed quantity is parsed and saved. The row total and the
                // activity total are updated, and the TextView replaces the EditText again.
                if(!hasFocus){
                    String tempText = "";
                    try{
                        for(int k=0;k<nuevoApb.apbInsumos.size();k++){

                            if(nuevoApb.apbInsumos.get(k).tablaApb.getChildAt(2).equals(v)){
                                tempText = nuevoApb.apbInsumos.get(k).tablaApb.etCantidad.getText().toString();
                                float cantidad = Float.parseFloat(tempText);
                                TextView tempTextView = nuevoApb.apbInsumos.get(k).tablaApb.tvCantidad;
                                tempTextView.setText(df.format(cantidad));
                                nuevoApb.apbInsumos.get(k).cantidad = cantidad;
                                nuevoApb.apbInsumos.get(k).calcPrecioTotal();
                                nuevoApb.actualizarPrecioTotal();
                                nuevoApb.apbInsumos.get(k).tablaApb.removeView(v);
                                nuevoApb.apbInsumos.get(k).tablaApb.addView(tempTextView,2);
                                break;
                            }
                        }
                    }catch(Exception e){
                        // Text that Float.parseFloat rejects, such as "" or "1,5", only shows a
                        // toast. The EditText stays in place and the stored quantity is unchanged.
                        Toast.makeText(thisContext, tempText+" no es un formato correcto", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        objetoApbInsumo.tablaApb.etCantidad.setOnKeyListener((new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Enter applies the quantity like a focus loss does, but keeps the EditText on
                // screen. Totals update at once, for example 3 × 4.5 gives 13.5.
                if((event.getAction() == KeyEvent.ACTION_DOWN)&&
                        (keyCode == KeyEvent.KEYCODE_ENTER)){
                    String tempText = "";
                    try{
                        for(int k=0;k<nuevoApb.apbInsumos.size();k++){
                            if(nuevoApb.apbInsumos.get(k).tablaApb.getChildAt(2).equals(v)){
                                tempText = nuevoApb.apbInsumos.get(k).tablaApb.etCantidad.getText().toString();
                                float cantidad = Float.parseFloat(tempText);
                                TextView tempTextView = nuevoApb.apbInsumos.get(k).tablaApb.tvCantidad;
                                tempTextView.setText(df.format(cantidad));
                                nuevoApb.apbInsumos.get(k).cantidad = cantidad;
                                nuevoApb.apbInsumos.get(k).calcPrecioTotal();
                                nuevoApb.actualizarPrecioTotal();
                                break;
                            }
                        }
                    }catch(Exception e){
                        Toast.makeText(thisContext, tempText+" no es un formato correcto", Toast.LENGTH_SHORT).show();
                    }


                    // The Enter press is consumed even when parsing fails. Other keys are passed
                    // through.
                    return true;
                }
                return false;
            }
        }));
    }


    /**
     * Holds the activity in memory. precioUnitario is the sum of its supply totals, and
     * subtotalesTablas[1] shows it.
     */
    class ObjetoApb{
        private int idApb,nuevoIdApb;
        private String descripcion;
        private String unidad;
        private float precioUnitario;
        private List<ObjetoApbInsumo> apbInsumos = new ArrayList<>();
        private SubtotalesTabla[] subtotalesTablas = new SubtotalesTabla[2];

        /**
         * Adds up precioTotal over every supply and shows the result. setSubtotales must have run
         * first, or subtotalesTablas[1] is still null.
         */
        void actualizarPrecioTotal(){
            this.precioUnitario = 0;
            for(int i=0;i<this.apbInsumos.size();i++){
                this.precioUnitario += this.apbInsumos.get(i).precioTotal;
            }

            this.subtotalesTablas[1].setValores(this.precioUnitario);
        }

        void anadirApbInsumo(ObjetoApbInsumo objetoApbInsumo){
            this.apbInsumos.add(objetoApbInsumo);
        }

        /**
         * Creates new subtotal rows every time it is called. The first row stays blank and acts as
         * a spacer, and the second shows "Sub Total" in bold with the current precioUnitario.
         */
        void setSubtotales(Context contexto){

            existeSubtotalTabla = true;

            this.subtotalesTablas[0] = new SubtotalesTabla(contexto);
            this.subtotalesTablas[1] = new SubtotalesTabla(contexto);
            this.subtotalesTablas[1].setValores("Sub Total",precioUnitario,new StyleSpan(Typeface.BOLD));
        }
    }

    /**
     * One supply line of the activity. Each one owns a single TablaRowApb, created in the
     * constructor.
     */
    class ObjetoApbInsumo{
        private int idApbInsumo,idInsumo;
        private SpannableString descripcion;
        private String unidad;
        private float cantidad,precioUnitario,precioTotal;

        private TablaRowApb tablaApb;


        /**
         * Must be called again after cantidad or precioUnitario changes. actualizarPrecioTotal
         * reads precioTotal.
         */
        void calcPrecioTotal(){this.precioTotal = this.cantidad * this.precioUnitario;}

        ObjetoApbInsumo(Context context){
            this.tablaApb = new TablaRowApb(context);
        }

        /**
         * Fills the row cells with description, unit, quantity and unit price. The row total
         * itself is not shown.
         */
        void asignarValoresView(){
            this.tablaApb.tvDescripcion.setText(this.descripcion);
            this.tablaApb.tvUnidad.setText(this.unidad);
            this.tablaApb.tvCantidad.setText(df.format(this.cantidad));
            this.tablaApb.tvPu.setText(df.format(this.precioUnitario));
        }
    }

    /**
     * Table row with four cells. The quantity cell can be swapped for etCantidad while it is being
     * edited.
     */
    class TablaRowApb extends TableRow{

        TextView tvDescripcion,tvUnidad,tvCantidad,tvPu;
        EditText etCantidad;

        public TablaRowApb(Context context) {
            super(context);

            this.tvDescripcion = new TextView(context);
            this.tvUnidad = new TextView(context);
            this.tvCantidad = new TextView(context);
            this.tvPu = new TextView(context);
            this.etCantidad = new EditText(context);

            // The underline and clickability mark the quantity as editable. The click handler
            // lives in objetoApbSetListeners.
            this.tvCantidad.setClickable(true);
            this.tvCantidad.setPaintFlags(this.tvCantidad.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // Accepts digits and a decimal point, but no sign.
            this.etCantidad.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }

        /**
         * etCantidad gets the same params as tvCantidad, so it keeps the column width when they
         * are swapped.
         */
        public void setLayParams(ViewGroup.LayoutParams[] layoutParams){
            this.tvDescripcion.setLayoutParams(layoutParams[0]);
            this.tvUnidad.setLayoutParams(layoutParams[1]);
            this.tvCantidad.setLayoutParams(layoutParams[2]);
            this.etCantidad.setLayoutParams(layoutParams[2]);
            this.tvPu.setLayoutParams(layoutParams[3]);
        }
        /**
         * Adds the four cells in column order, leaving etCantidad out. Call it only once per row,
         * because Android rejects adding a view that already has a parent.
         */
        public void armartableRow(){
            this.addView(this.tvDescripcion);
            this.addView(this.tvUnidad);
            this.addView(this.tvCantidad);
            this.addView(this.tvPu);
        }

        /**
         * Colors only the four TextViews. While etCantidad is shown, it is not recolored.
         */
        public void setColorRowTabla(int colorRowTabla){
            this.tvDescripcion.setBackgroundColor(colorRowTabla);
            this.tvUnidad.setBackgroundColor(colorRowTabla);
            this.tvCantidad.setBackgroundColor(colorRowTabla);
            this.tvPu.setBackgroundColor(colorRowTabla);

        }


    }
    /**
     * Row of four light gray cells, each holding " ". It is used for the spacer and the subtotal
     * under the supplies.
     */
    class SubtotalesTabla extends TableRow{

        Context contexto;
        TextView[] tvDumpi;

        public SubtotalesTabla(Context context) {
            super(context);
            this.contexto = context;
            this.tvDumpi = new TextView[4];
            for(int i=0;i<this.tvDumpi.length;i++){
                this.tvDumpi[i] = new TextView(context);
                this.tvDumpi[i].setBackgroundColor(contexto.getResources().getColor(R.color.grisclaro));
                this.tvDumpi[i].setText(" ");
                this.addView(this.tvDumpi[i]);
            }
        }


        /**
         * Applies one params entry per cell, so the array may hold at most four entries.
         */
        public void setTodosLayouts(ViewGroup.LayoutParams[] layoutsParams){
            for(int i=0;i<layoutsParams.length;i++){
                this.tvDumpi[i].setLayoutParams(layoutsParams[i]);
            }
        }

        /**
         * Sets the title in the first cell and the formatted amount in the fourth.
         */
        public void setValores(String titulo,float cantidad){
            this.tvDumpi[0].setText(titulo);
            this.tvDumpi[3].setText(df.format(cantidad));
        }

        /**
         * Same as the two-value form, but the given style is applied across the full title and the
         * full amount.
         */
        public void setValores(String titulo,float cantidad, StyleSpan estilo){
            SpannableString tituloSpan = new SpannableString(titulo);
            SpannableString cantidadSpan = new SpannableString(df.format(cantidad));

            tituloSpan.setSpan(estilo, 0, tituloSpan.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            cantidadSpan.setSpan(estilo, 0, cantidadSpan.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            this.tvDumpi[0].setText(tituloSpan);
            this.tvDumpi[3].setText(cantidadSpan);
        }

        /**
         * Replaces only the amount. actualizarPrecioTotal calls this, so the title stays as it is.
         */
        public void setValores(float cantidad){
            this.tvDumpi[3].setText(df.format(cantidad));
        }
    }
}
