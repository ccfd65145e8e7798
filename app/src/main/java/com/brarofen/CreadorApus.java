/*
 * Builds, edits and deletes a unit-price activity made of input rows and sub-analysis rows. The
 * activity is kept in memory as an ObjetoApu and drawn as rows of a TableLayout, between a header
 * row and two subtotal rows. Search buttons query local SQLite tables and open a picker whose
 * choice comes back through seleccionBusqueda, which either loads a whole activity or stores the
 * id to add next. Create, modify and delete go out as HTTP requests. Their replies reach the two
 * DesarrollarActividades callbacks, which count row inserts, turn the controls back on and reset
 * the form.
 */
package com.brarofen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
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

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * All state lives in fields shared by the listeners. nuevoApu is replaced when an activity is
 * loaded or deleted, so every listener reads the field when it runs instead of holding its own
 * reference.
 */
public class CreadorApus extends Fragment {
    // objetos activity
    private Activity actividad;
    /**
     * Taken from the container in onCreateView and used for toasts, resources, the database helper
     * and every row view built here.
     */
    private Context thisContext;
    private View rootView;
    /**
     * Clicking it opens the category picker. It shows the chosen category's name, while the id
     * goes to nuevoApu.categoria.
     */
    TextInputEditText tvSelectCategoria;
    /**
     * A create or modify locks these buttons, and activarControles turns them back on. The image
     * button follows notMasterApu.
     */
    private ImageButton btnBuscarApu,btnBuscarApb, btnBuscarInsumo ,btnAnadirInsumo, btnAnadirApb, btnAnadirImagen;
    /**
     * The modify and delete buttons are enabled only while notMasterApu is true; the create button
     * is not tied to it.
     */
    private Button btnCrearApu,btnModificarApu, btnEliminarApu;
    private boolean anadirInsumo=false;
    /**
     * True when the loaded or just-created activity is not marked "master" in column 8 of apus.
     * That is the only case where modify, delete and image pick are enabled.
     */
    boolean notMasterApu = false;
    private FragmentManager fragmentManager;
    private TextInputEditText etBuscarApu, etNombreApu , etUnidadApu, etBuscarInsumo, etBuscarApb;
    /**
     * Child 0 is the header row. Item rows follow it, then the two subtotal rows once
     * setSubtotales has run.
     */
    private TableLayout contenedorApu;
    private TableRow cabeceraApu;
    /**
     * Writable handle taken from datos in onCreateView; every search and load query runs on it.
     */
    private SQLiteDatabase base_apus;
    /**
     * Ids picked in the input and sub-analysis searches, or -1 when nothing is picked. Each add
     * button uses its id once and then sets it back to -1.
     */
    private int idInsumoAnadir=-1, idApbAnadir=-1;
    /**
     * The logged-in user, read from the application in onCreateView. A successful create replaces
     * it with the value the reply carries. It is URL-encoded into every request.
     */
    private String userCreador="";
    /**
     * Layout params of the four header cells: description, unit, quantity and unit price. Every
     * row reuses them so its columns line up with the header.
     */
    private ViewGroup.LayoutParams[] layoutParams;
    /**
     * Counts the replies to row inserts during a create or modify. It is reset to 0 before each
     * one and compared with the number of rows.
     */
    private int contadorAnadirApu =0;
    /**
     * Set by ObjetoApu.setSubtotales and cleared on delete, so the add buttons build the subtotal
     * rows only when the first row arrives.
     */
    boolean existeSubtotalTabla= false;
    private DecimalFormat df;
    private DbHelper datos;
    /**
     * Last image picked from the gallery; it is recycled when the next pick replaces it.
     */
    private Bitmap bitmap;
    /**
     * Request code for the gallery pick, matched again in onActivityResult.
     */
    final int GALERY_INTENT = 1981;
    /**
     * The activity being edited. An idApu of 0 means it has no saved id yet, which blocks delete
     * and modify.
     */
    private ObjetoApu nuevoApu;

    public CreadorApus() {
        // Required empty public constructor
    }

    /**
     * Handles only a successful gallery pick: it decodes the picked image, shows it on the image
     * button and uploads it under the current activity id. A failure to open the stream throws
     * before the old bitmap is touched, so the old image stays and only a toast appears.
     */
    @Override
    public void onActivityResult(int requestCode , int resultCode, Intent data) {
        if ((requestCode == GALERY_INTENT) && (resultCode == Activity.RESULT_OK)){
            try {
                // A result with no URI makes requireNonNull throw, and the catch below turns that
                // into the same toast.
                InputStream inputStream = thisContext.getContentResolver().openInputStream(Objects.requireNonNull(data.getData()));
                Bitmap imagen = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                // The old bitmap is recycled only once the new image has been read, so its memory
                // is freed. It is no longer shown after setImageBitmap.
                if(bitmap!=null){
                    bitmap.recycle();
                }
                bitmap = imagen;
                btnAnadirImagen.setImageBitmap(bitmap);
                String address = "https://api-server.example/b64.php";
                // The upload is keyed by nuevoApu.idApu. The image button is enabled only while
                // notMasterApu is true, which holds for a loaded non-master activity or a finished
                // create.
                SubirImagen subirImagen = new SubirImagen(address,thisContext,null, nuevoApu.idApu, imagen);
                subirImagen.execute();
            }catch (Exception e){
                e.printStackTrace();
                Toast.makeText(thisContext, "No se pudo leer la imagen", Toast.LENGTH_LONG).show();
            }
        }
    }
    //desarrollo de actividades Json
    private DesarrollarActividades desarrolloApuInsumos = (id_creado, clave, atributos) -> {
        // Runs once per row-insert reply. Every reply with this key adds one to the counter,
        // whatever id it carries. When the count reaches the number of rows (the third reply for
        // three rows), the success toast shows, the controls come back on and, after a create, the
        // new server id becomes idApu.
        if (clave.equals("insertar_apu_insumo")) {
            contadorAnadirApu++;
            if(contadorAnadirApu==nuevoApu.apuInsumos.size()){
                Toast toast = Toast.makeText(thisContext, "Actividad creada exitosamente!!", Toast.LENGTH_LONG);
                toast.show();
                activarControles();
                // nuevoIdApu is 0 unless the activity was created in this form, so after a modify
                // of a loaded activity idApu stays as it was.
                if(nuevoApu.nuevoIdApu != 0){
                    nuevoApu.idApu=nuevoApu.nuevoIdApu;
                }
            }
        }
    };
    private DesarrollarActividades desarrollarActividades = (id_creado, clave, atributos) -> {
        // Reply to the delete request started by eliminarApu.
        if (clave.equals("eliminar_apu")) {
            // Any id other than -1 counts as success. The form is then reset to an empty new
            // activity with only the header row, and the buttons that need a saved id are off.
            if (id_creado!=-1) {
                Toast toast = Toast.makeText(thisContext, "Actividad " + nuevoApu.descripcion+" eliminada exitosamente!", Toast.LENGTH_LONG);
                toast.show();
                contadorAnadirApu =0;
                // removeAllViews drops the header as well. It is added back first so it sits at
                // index 0, which the add buttons rely on when they insert at index 1.
                contenedorApu.removeAllViews();
                contenedorApu.addView(cabeceraApu);
                existeSubtotalTabla=false;
                idInsumoAnadir=-1;
                idApbAnadir=-1;
                notMasterApu=false;
                // A fresh object has idApu 0 and no subtotal rows, so delete and modify reject it
                // until an activity is loaded or created again.
                nuevoApu = new ObjetoApu();
                etBuscarApu.setText("");
                etNombreApu.setText("");
                etUnidadApu.setText("");
                etBuscarInsumo.setText("");
                etBuscarApb.setText("");
                tvSelectCategoria.setText("");
                btnAnadirImagen.setImageDrawable(getResources().getDrawable(R.drawable.ic_image_selec_apu_24dp,null));
                btnModificarApu.setEnabled(false);
                btnEliminarApu.setEnabled(false);
                btnAnadirImagen.setEnabled(false);
                btnAnadirImagen.setEnabled(false);
            }
            else
            {
                Toast toast = Toast.makeText(thisContext, "No se pudo eliminar la Actividad "+nuevoApu.descripcion, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        if (clave.equals("crear_apu")) {
            // id_creado of -1 marks a failed create: no rows are sent, idApu is kept, and the
            // controls locked by the create are turned back on.
            if (id_creado==-1) {
                avisarFallo("No se pudo crear la Actividad ");
                return;
            }
            // The server id is kept apart from idApu. idApu is replaced only after every row
            // insert has replied, in desarrolloApuInsumos.
            nuevoApu.nuevoIdApu=id_creado;
            // An activity the user just created is not a master row, so modify, delete and image
            // become available once activarControles runs.
            notMasterApu=true;
            userCreador=atributos.get(8);
            // One add request per row, all started in this loop. Their replies are only counted,
            // not matched to rows.
            for(int i=0;i<nuevoApu.apuInsumos.size();i++){
                // Both ids are sent for each row. The one a row does not use keeps its default of
                // 0, which is how a loaded row with id_insumo 0 is recognised as a sub-analysis.
                String address = "https://api-server.example/dev/add_apu_insumo.php?id_apu="+nuevoApu.nuevoIdApu+"&id_insumo="+nuevoApu.apuInsumos.get(i).idInsumo+"&id_apb="+nuevoApu.apuInsumos.get(i).idApb+"&cantidad="+nuevoApu.apuInsumos.get(i).cantidad+"&exacto="+nuevoApu.apuInsumos.get(i).exacto+"&user_creador="+codificarParametro(userCreador);
                JsonActividadesUser jsonApuInsumo = new JsonActividadesUser(address,thisContext,desarrolloApuInsumos, "insertar_apu_insumo",-1);
                jsonApuInsumo.execute();
            }
        }
        // Reply to the request that removes the activity's old rows. On success every row now in
        // the table is sent again under the same idApu, so the stored rows end up as edited.
        if (clave.equals("modificar_apu_insumo")) {
            if (id_creado!=-1) {
                for(int i=0;i<nuevoApu.apuInsumos.size();i++){
                    String address = "https://api-server.example/dev/add_apu_insumo.php?id_apu="+nuevoApu.idApu+"&id_insumo="+nuevoApu.apuInsumos.get(i).idInsumo+"&id_apb="+nuevoApu.apuInsumos.get(i).idApb+"&cantidad="+nuevoApu.apuInsumos.get(i).cantidad+"&exacto="+nuevoApu.apuInsumos.get(i).exacto+ "&user_creador="+codificarParametro(userCreador);
                    JsonActividadesUser jsonApuInsumo = new JsonActividadesUser(address,thisContext,desarrolloApuInsumos, "insertar_apu_insumo",-1);
                    jsonApuInsumo.execute();
                }
            }
            else
            {
                // The old rows were not deleted, so none are sent and the controls locked by the
                // modify are turned back on.
                avisarFallo("No se pudo modificar la Actividad ");
            }
        }
        // Reply to the property update, started alongside the row removal. It only informs the
        // user; the row-insert replies restore the controls.
        if (clave.equals("modificar_apu")) {
            Toast toast = Toast.makeText(thisContext, "Propiedasdes de la actividad modificadas", Toast.LENGTH_LONG);
            toast.show();
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_creador_apus, container, false);
        // The container's context is used for every view, toast and the database helper created
        // below.
        thisContext = container.getContext();
        actividad = (Activity) thisContext;
        btnBuscarApu = rootView.findViewById(R.id.img_lupa_creador_apus_buscar_apu);
        btnBuscarApb = rootView.findViewById(R.id.img_lupa_creador_apus_buscar_apb);
        btnBuscarInsumo = rootView.findViewById(R.id.img_lupa_creador_apus_buscar_insumo);
        btnAnadirInsumo = rootView.findViewById(R.id.img_lupa_creador_apus_anadir_insumo);
        btnAnadirApb = rootView.findViewById(R.id.img_creador_apus_anadir_apb);
        btnEliminarApu = rootView.findViewById(R.id.btn_eliminar_apu);
        btnCrearApu = rootView.findViewById(R.id.btn_crear_apu);
        // These three follow notMasterApu, which is false for a new form, so they start disabled
        // until an activity is loaded or created.
        btnEliminarApu.setEnabled(notMasterApu);
        btnModificarApu = rootView.findViewById(R.id.btn_modificar_apu);
        btnModificarApu.setEnabled(notMasterApu);
        btnAnadirImagen = rootView.findViewById(R.id.img_creador_apus_add_imagen);
        btnAnadirImagen .setEnabled(notMasterApu);
        etBuscarApu = rootView.findViewById(R.id.et_creador_apu_buscar_apu);
        etNombreApu = rootView.findViewById(R.id.et_creador_apu_nombre_apu);
        etUnidadApu = rootView.findViewById(R.id.et_creador_apu_unidad_apu);
        etBuscarInsumo = rootView.findViewById(R.id.et_creador_apu_buscar_insumo);
        etBuscarApb = rootView.findViewById(R.id.et_creador_apu_buscar_apb);
        tvSelectCategoria = rootView.findViewById(R.id.tv_creador_apu_select_categoria);
        contenedorApu = rootView.findViewById(R.id.tbl_creador_apu);
        cabeceraApu = rootView.findViewById(R.id.tblrow_cabecera_creador_apu);
        // The header cells are read once for their layout params. The index order must match
        // TablaRowApu.setLayParams and SubtotalesTabla.setTodosLayouts.
        View dumpy;
        layoutParams = new ViewGroup.LayoutParams[4];
        dumpy = rootView.findViewById(R.id.tv_creador_apu_cabecera_descripcion);
        layoutParams[0]=dumpy.getLayoutParams();
        dumpy = rootView.findViewById(R.id.tv_creador_apu_cabecera_unidad);
        layoutParams[1]=dumpy.getLayoutParams();
        dumpy = rootView.findViewById(R.id.tv_creador_apu_cabecera_cantidad);
        layoutParams[2]=dumpy.getLayoutParams();
        dumpy = rootView.findViewById(R.id.tv_creador_apu_cabecera_pu);
        layoutParams[3]=dumpy.getLayoutParams();
        // The helper is closed again in onDestroyView.
        datos = new DbHelper(thisContext);
        base_apus=datos.getWritableDatabase();
        fragmentManager = getParentFragmentManager();
        userCreador = ((VariablesGlobales)this.requireActivity().getApplication()).getUsuarioConectado();
        // Quantities and prices are shown with up to 4 decimals, rounded half up, so a float just
        // above its decimal value (0.1 is 0.100000001) is not shown as 0.1001. For example,
        // 1.23456 shows as 1.2346, and 2.0 shows as 2. The decimal point is always '.', the form
        // that Float.parseFloat reads back from the quantity edit box.
        df = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US));
        df.setRoundingMode(RoundingMode.HALF_UP);
        // Starts with an empty activity: idApu 0, no rows and category 0.
        nuevoApu = new ObjetoApu();
        // Each of the five text fields, when it gains focus, clears focus from the other four and
        // asks for focus again itself, so only one field holds it.
        etBuscarApu.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus){
                etBuscarInsumo.clearFocus();
                etBuscarApb.clearFocus();
                etNombreApu.clearFocus();
                etUnidadApu.clearFocus();
                etBuscarApu.requestFocus();
            }
        });
        etBuscarInsumo.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus){
                etBuscarApb.clearFocus();
                etNombreApu.clearFocus();
                etUnidadApu.clearFocus();
                etBuscarApu.clearFocus();
                etBuscarInsumo.requestFocus();
            }
        });
        etBuscarApb.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus){
                etNombreApu.clearFocus();
                etUnidadApu.clearFocus();
                etBuscarApu.clearFocus();
                etBuscarInsumo.clearFocus();
                etBuscarApb.requestFocus();
            }
        });
        etNombreApu.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus){
                etUnidadApu.clearFocus();
                etBuscarApu.clearFocus();
                etBuscarInsumo.clearFocus();
                etBuscarApb.clearFocus();
                etNombreApu.requestFocus();
            }
        });
        etUnidadApu.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus){
                etBuscarApu.clearFocus();
                etBuscarInsumo.clearFocus();
                etBuscarApb.clearFocus();
                etNombreApu.clearFocus();
                etUnidadApu.requestFocus();
            }
        });
        // Case-insensitive substring search: the typed text is bound as %text%, so an empty box
        // lists every sub-analysis. When no row matches, no dialog opens and nothing else happens.
        btnBuscarApb.setOnClickListener(v -> {
            String comando = "SELECT * FROM apbs WHERE UPPER(nombre_apb) LIKE  UPPER(?) ORDER BY nombre_apb ;";
            Cursor cursorApbDezplegadas= base_apus.rawQuery(comando,new String[]{"%"+Objects.requireNonNull(etBuscarApb.getText()).toString()+"%"});
            if(cursorApbDezplegadas.getCount()>0){
                int []idSelected = new int[cursorApbDezplegadas.getCount()];
                String []nombreSelected = new String[cursorApbDezplegadas.getCount()];
                cursorApbDezplegadas.moveToFirst();
                // The isLast check keeps the cursor from moving past the end. Rows are read in
                // order, so idSelected[i] and nombreSelected[i] always describe the same row.
                for(int i=0;i<cursorApbDezplegadas.getCount();i++){
                    idSelected[i]=cursorApbDezplegadas.getInt(0);
                    // The label shows the name with its id and unit, for example "Mortero (id=5,
                    // unidad=m3)".
                    nombreSelected[i]=cursorApbDezplegadas.getString(1) + " (id=" + idSelected[i] + ", unidad=" + cursorApbDezplegadas.getString(2) +  ")";
                    if(!cursorApbDezplegadas.isLast()){
                        cursorApbDezplegadas.moveToNext();
                    }
                }
                CuadroBusquedas cuadroBusquedas = new CuadroBusquedas("Busqueda Apb", "Aceptar", "Cancelar", thisContext, seleccionBusqueda, SeleccionBusqueda.SELECT_APB, idSelected, nombreSelected);
                cuadroBusquedas.mostrarImagenApu(false);
                cuadroBusquedas.show(fragmentManager, null);
            }
            cursorApbDezplegadas.close();
        });
        // Same search as above on the activities table. The dialog also shows images and learns
        // which rows may be deleted.
        btnBuscarApu.setOnClickListener(v -> {
            String comando = "SELECT * FROM apus WHERE UPPER(nombre_apu) LIKE  UPPER(?) ORDER BY nombre_apu ;";
            Cursor cursorActividadesDezplegadas= base_apus.rawQuery(comando,new String[]{"%"+Objects.requireNonNull(etBuscarApu.getText()).toString()+"%"});
            if(cursorActividadesDezplegadas.getCount()>0){
                int []idSelected = new int[cursorActividadesDezplegadas.getCount()];
                String []nombreSelected = new String[cursorActividadesDezplegadas.getCount()];
                boolean []eliminable = new boolean[cursorActividadesDezplegadas.getCount()];
                cursorActividadesDezplegadas.moveToFirst();
                for(int i=0;i<cursorActividadesDezplegadas.getCount();i++){
                    idSelected[i]=cursorActividadesDezplegadas.getInt(0);
                    nombreSelected[i]=cursorActividadesDezplegadas.getString(1);
                    // Rows whose column 8 reads "master" are flagged as not deletable for the
                    // dialog.
                    eliminable[i] = !(cursorActividadesDezplegadas.getString(8).equals("master"));
                    if(!cursorActividadesDezplegadas.isLast()){
                        cursorActividadesDezplegadas.moveToNext();
                    }
                }
                CuadroBusquedas cuadroBusquedas = new CuadroBusquedas("Busqueda APU", "Aceptar", "Cancelar", thisContext, seleccionBusqueda, SeleccionBusqueda.SELECT_APU, idSelected, nombreSelected);
                cuadroBusquedas.mostrarImagenApu(true);
                cuadroBusquedas.setEliminable(eliminable);
                cuadroBusquedas.show(fragmentManager, null);
            }
            cursorActividadesDezplegadas.close();
        });
        // Same search on inputs. The label also carries the input's price from column 3.
        btnBuscarInsumo.setOnClickListener(v -> {
            String comando = "SELECT * FROM insumos WHERE UPPER(nombre_insumo) LIKE  UPPER(?) ORDER BY nombre_insumo ;";
            Cursor cursorInsumosDezplegadas= base_apus.rawQuery(comando,new String[]{"%"+Objects.requireNonNull(etBuscarInsumo.getText()).toString()+"%"});
            if(cursorInsumosDezplegadas.getCount()>0){
                int []idSelected = new int[cursorInsumosDezplegadas.getCount()];
                String []nombreSelected = new String[cursorInsumosDezplegadas.getCount()];
                cursorInsumosDezplegadas.moveToFirst();
                for(int i=0;i<cursorInsumosDezplegadas.getCount();i++){
                    idSelected[i]=cursorInsumosDezplegadas.getInt(0);
                    nombreSelected[i]=cursorInsumosDezplegadas.getString(1) + " (id=" + idSelected[i] + ", unidad=" + cursorInsumosDezplegadas.getString(2) + ", precio=" + cursorInsumosDezplegadas.getFloat(3) + ")";
                    if(!cursorInsumosDezplegadas.isLast()){
                        cursorInsumosDezplegadas.moveToNext();
                    }
                }
                CuadroBusquedas cuadroBusquedas = new CuadroBusquedas("Busqueda Insumo", "Aceptar", "Cancelar", thisContext, seleccionBusqueda, SeleccionBusqueda.SELECT_INSUMO, idSelected, nombreSelected);
                cuadroBusquedas.mostrarImagenApu(false);
                cuadroBusquedas.show(fragmentManager, null);
            }
            cursorInsumosDezplegadas.close();
        });
        btnAnadirInsumo.setOnClickListener(v -> {
            // Adds the input last picked in the search dialog. The new row starts with quantity 1
            // and exacto 1, so it is painted green.
            if(idInsumoAnadir!=-1){
                String comando = "SELECT * FROM insumos WHERE id_insumo="+idInsumoAnadir+";";
                Cursor cursorInsumo= base_apus.rawQuery(comando,null);
                cursorInsumo.moveToFirst();
                ObjetoApuInsumo objetoApuInsumo = new ObjetoApuInsumo(thisContext);
                objetoApuInsumo.idInsumo=cursorInsumo.getInt(0);
                objetoApuInsumo.descripcion=new SpannableString(cursorInsumo.getString(1));
                objetoApuInsumo.cantidad=1;
                objetoApuInsumo.unidad=cursorInsumo.getString(2);
                objetoApuInsumo.precioUnitario=cursorInsumo.getFloat(3);
                objetoApuInsumo.exacto=1;
                // The row total is quantity times unit price; a price of 12.5 at quantity 1 gives
                // 12.5.
                objetoApuInsumo.calcPrecioTotal();
                objetoApuInsumo.asignarValoresView();
                objetoApuInsumo.tablaApu.setLayParams(layoutParams);
                objetoApuInsumo.tablaApu.armartableRow();
                objetoApuInsumo.tablaApu.setColorRowTabla(thisContext.getResources().getColor(R.color.palegreen));
                // The row joins the list before the subtotal rows exist. setSubtotales must run
                // before actualizarPrecioTotal, which writes into subtotalesTablas[1].
                nuevoApu.anadirApuInsumo(objetoApuInsumo);
                if(!existeSubtotalTabla){
                    nuevoApu.setSubtotales(thisContext);
                    nuevoApu.subtotalesTablas[0].setTodosLayouts(layoutParams);
                    nuevoApu.subtotalesTablas[1].setTodosLayouts(layoutParams);
                    contenedorApu.addView(nuevoApu.subtotalesTablas[0]);
                    contenedorApu.addView(nuevoApu.subtotalesTablas[1]);
                }
                nuevoApu.actualizarPrecioTotal();
                // Index 1 is just below the header, so the newest row shows first and the subtotal
                // rows stay at the bottom.
                contenedorApu.addView(objetoApuInsumo.tablaApu,1);
                objetoApuSetListeners(objetoApuInsumo);
                cursorInsumo.close();
                // Clearing the id and the box means the same input is added again only after a new
                // pick from the search.
                idInsumoAnadir=-1;
                etBuscarInsumo.setText("");
            }
            else
            {
                Toast toast = Toast.makeText(thisContext, "No tienes ningun insumo seleccionado", Toast.LENGTH_LONG);
                toast.show();
            }
        });
        // Adds the sub-analysis last picked in the search dialog, following the same steps and
        // order as the input button.
        btnAnadirApb.setOnClickListener(v -> {
            if(idApbAnadir!=-1){
                String comando = "SELECT * FROM apbs WHERE id_apb="+idApbAnadir+";";
                Cursor cursorApb= base_apus.rawQuery(comando,null);
                cursorApb.moveToFirst();
                ObjetoApuInsumo objetoApuInsumo = new ObjetoApuInsumo(thisContext);
                objetoApuInsumo.idApb=cursorApb.getInt(0);
                objetoApuInsumo.descripcion=new SpannableString(cursorApb.getString(1));
                // Bold text marks sub-analysis rows apart from plain inputs, here and when an
                // activity is loaded.
                objetoApuInsumo.descripcion.setSpan(new StyleSpan(Typeface.BOLD),0, objetoApuInsumo.descripcion.length() ,Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                objetoApuInsumo.cantidad=1;
                objetoApuInsumo.unidad=cursorApb.getString(2);
                objetoApuInsumo.exacto=1;
                // The unit price of a sub-analysis is the sum of quantity times input price over
                // its inputs, e.g. 2 × 10 + 0.5 × 40 = 40.
                comando= "SELECT sum(apb_insumo.cantidad*insumos.precio_insumo) FROM apb_insumo INNER JOIN insumos ON apb_insumo.id_insumo=insumos.id_insumo "+"WHERE apb_insumo.id_apb="+objetoApuInsumo.idApb;
                Cursor cursorPrecioApb= base_apus.rawQuery(comando,null);
                cursorPrecioApb.moveToFirst();
                objetoApuInsumo.precioUnitario=cursorPrecioApb.getFloat(0);
                objetoApuInsumo.calcPrecioTotal();
                objetoApuInsumo.asignarValoresView();
                objetoApuInsumo.tablaApu.setLayParams(layoutParams);
                objetoApuInsumo.tablaApu.armartableRow();
                objetoApuInsumo.tablaApu.setColorRowTabla(thisContext.getResources().getColor(R.color.palegreen));
                nuevoApu.anadirApuInsumo(objetoApuInsumo);
                if(!existeSubtotalTabla){
                    nuevoApu.setSubtotales(thisContext);
                    nuevoApu.subtotalesTablas[0].setTodosLayouts(layoutParams);
                    nuevoApu.subtotalesTablas[1].setTodosLayouts(layoutParams);
                    contenedorApu.addView(nuevoApu.subtotalesTablas[0]);
                    contenedorApu.addView(nuevoApu.subtotalesTablas[1]);
                }
                nuevoApu.actualizarPrecioTotal();
                contenedorApu.addView(objetoApuInsumo.tablaApu,1);
                objetoApuSetListeners(objetoApuInsumo);
                cursorPrecioApb.close();
                cursorApb.close();
                idApbAnadir=-1;
                etBuscarApb.setText("");
            }
            else
            {
                Toast toast = Toast.makeText(thisContext, "No tienes ningun apb seleccionado", Toast.LENGTH_LONG);
                toast.show();
            }
        });
        // Creates the activity on the server, then sends its rows once the create reply brings the
        // new id.
        btnCrearApu.setOnClickListener(v -> {
            // tieneTexto returns true when the field has text that is not only spaces, so the
            // negation here rejects a blank name or unit. The activity also needs at least one
            // row.
            if(nuevoApu==null || nuevoApu.apuInsumos==null || nuevoApu.apuInsumos.size()==0 || !(tieneTexto(etNombreApu)) || !(tieneTexto(etUnidadApu))){
                Toast.makeText(thisContext, "Crea correctamente una Actividad con al menos 1 insumo", Toast.LENGTH_LONG).show();
            }else{
                nuevoApu.descripcion=Objects.requireNonNull(etNombreApu.getText()).toString();
                nuevoApu.unidad=Objects.requireNonNull(etUnidadApu.getText()).toString();
                // The duplicate check uses only the local table and matches name, unit and creator
                // exactly.
                String comando = "SELECT COUNT(*) FROM apus WHERE nombre_apu=? AND unidad_apu=? AND user_creador=?;";
                Cursor cursorCoincidencia = datos.base_apus.rawQuery(comando,new String[]{nuevoApu.descripcion, nuevoApu.unidad, String.valueOf(userCreador)});
                cursorCoincidencia.moveToFirst();
                int contador=cursorCoincidencia.getInt(0);
                cursorCoincidencia.close();
                if(contador>0){
                    MsgBox msgBox = new MsgBox("Aviso", "Ya tienes una actividad creada con las mismas caracteristicas", "Aceptar");
                    msgBox.show(fragmentManager,null);
                }else{
                    Toast toast = Toast.makeText(thisContext, "Espere un Momento...No salga de esta pantalla", Toast.LENGTH_LONG);
                    toast.show();
                    contadorAnadirApu =0;
                    // The controls stay locked until desarrolloApuInsumos counts the last row
                    // insert, or until avisarFallo runs after a failed create.
                    btnCrearApu.setEnabled(false);
                    btnModificarApu.setEnabled(false);
                    btnEliminarApu.setEnabled(false);
                    btnBuscarApu .setEnabled(false);
                    btnAnadirInsumo .setEnabled(false);
                    btnAnadirApb .setEnabled(false);
                    btnBuscarInsumo .setEnabled(false);
                    btnBuscarApb .setEnabled(false);
                    btnAnadirImagen .setEnabled(false);
                    // categoria stays 0 if no category was picked. Name, unit and user are
                    // URL-encoded; the numeric values are written as they are.
                    String address = "https://api-server.example/dev/add_apu.php?nombre_apu="+codificarParametro(nuevoApu.descripcion)+"&unidad_apu="+codificarParametro(nuevoApu.unidad)+"&categoria="+nuevoApu.categoria+"&refuerzo=0&generador=0&user_creador="+codificarParametro(userCreador);
                    JsonActividadesUser jsonCrearApu = new JsonActividadesUser(address,thisContext,desarrollarActividades, "crear_apu",-1);
                    jsonCrearApu.execute();
                }
            }
        });
        tvSelectCategoria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WHERE 1 keeps every category, so the picker lists all of them.
                String comando = "SELECT * FROM categorias WHERE 1";
                Cursor cursorCategoriasDezplegadas= base_apus.rawQuery(comando,null);
                if(cursorCategoriasDezplegadas.getCount()>0){
                    int []idSelected = new int[cursorCategoriasDezplegadas.getCount()];
                    String []nombreSelected = new String[cursorCategoriasDezplegadas.getCount()];
                    cursorCategoriasDezplegadas.moveToFirst();
                    for(int i=0;i<cursorCategoriasDezplegadas.getCount();i++){
                        idSelected[i]=cursorCategoriasDezplegadas.getInt(0);
                        nombreSelected[i]=cursorCategoriasDezplegadas.getString(1);
                        if(!cursorCategoriasDezplegadas.isLast()){
                            cursorCategoriasDezplegadas.moveToNext();
                        }
                    }
                    CuadroBusquedas cuadroBusquedas = new CuadroBusquedas("Selecion Categorias", "Aceptar", "Cancelar", thisContext, seleccionBusqueda, SeleccionBusqueda.SELECT_CATEGORIA, idSelected, nombreSelected);
                    cuadroBusquedas.mostrarImagenApu(true);
                    cuadroBusquedas.show(fragmentManager, null);
                }
                cursorCategoriasDezplegadas.close();
            }
        });
        btnEliminarApu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a saved activity, with idApu not 0, can be deleted. The confirm dialog
                // passes its answer to eliminarApu.
                if(!(nuevoApu==null || nuevoApu.idApu==0)){
                    CuadroDialogo cuadroEliminarApu = new CuadroDialogo("Aviso","Esta a punto de eliminar ("+nuevoApu.descripcion+") de forma permanente.","Eliminar","Cancelar");
                    cuadroEliminarApu.accionEliminar(eliminarApu,nuevoApu.idApu);
                    cuadroEliminarApu.show(fragmentManager,null);
                }
            }
        });
        btnModificarApu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same checks as create, plus a saved id, since the modify requests address the
                // activity by idApu.
                if((nuevoApu==null || nuevoApu.idApu==0 || nuevoApu.apuInsumos==null || nuevoApu.apuInsumos.size()==0 || !(tieneTexto(etNombreApu)) || !(tieneTexto(etUnidadApu))))
                {
                    Toast toast = Toast.makeText(thisContext, "Modifique correctamente una Actividad con al menos 1 insumo", Toast.LENGTH_LONG);
                    toast.show();
                }
                else
                {
                    CuadroDialogo cuadroModificarApu = new CuadroDialogo("Aviso","Modificar ("+nuevoApu.descripcion+")","Modificar","Cancelar");
                    cuadroModificarApu.accionEliminar(modificarApu,nuevoApu.idApu);
                    cuadroModificarApu.show(fragmentManager,null);
                }
            }
        });
        btnAnadirImagen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the gallery picker; the result arrives in onActivityResult under
                // GALERY_INTENT.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent,GALERY_INTENT);
            }
        });
        return rootView;
    }
    @Override
    public void onDestroyView() {
        // The view's listeners are gone after this, so the helper is closed here.
        super.onDestroyView();
        // The helper opened in onCreateView is closed with its view. A new view opens another.
        datos.close();
    }
    /**
     * Encodes a query value as UTF-8 form data, so "Muro de 15 cm" becomes "Muro+de+15+cm". A null
     * becomes the text "null" through String.valueOf. UTF-8 is always available, so the checked
     * exception is rethrown unchecked.
     */
    static String codificarParametro(String valor){
        try {
            return URLEncoder.encode(String.valueOf(valor), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
    /**
     * Shows the failure message with the activity's name and turns back on the controls that a
     * create or modify locked.
     */
    private void avisarFallo(String aviso){
        Toast.makeText(thisContext, aviso+nuevoApu.descripcion, Toast.LENGTH_LONG).show();
        activarControles();
    }

    /**
     * Turns back on the controls that a create or modify locked.
     */
    private void activarControles(){
        // Enables the category field and the plain buttons in every case. The three save-dependent
        // buttons follow notMasterApu, so after a create they turn on.
        tvSelectCategoria.setEnabled(true);
        btnCrearApu.setEnabled(true);
        btnModificarApu.setEnabled(notMasterApu);
        btnEliminarApu.setEnabled(notMasterApu);
        btnAnadirImagen .setEnabled(notMasterApu);
        btnBuscarApu .setEnabled(true);
        btnAnadirInsumo .setEnabled(true);
        btnAnadirApb .setEnabled(true);
        btnBuscarInsumo .setEnabled(true);
        btnBuscarApb .setEnabled(true);
    }

    /**
     * True only when the text has a character other than surrounding whitespace; "   " trims to
     * length 0 and gives false.
     */
    private boolean tieneTexto(EditText etText){
        if(etText.getText().toString().trim().length()>0)
        {
            return true;
        }
        return  false;
    }
    /**
     * Called by the delete confirm dialog with its answer.
     */
    private EliminarObjeto eliminarApu = new EliminarObjeto() {
        @Override
        public void eliminarObjeto(int indiceActividad, boolean eliminar) {
            // A false answer means the user cancelled, so nothing is sent.
            if (!eliminar) return;
            String address = "https://api-server.example/dev/del_apu.php?id_apu="+nuevoApu.idApu+"&user_creador="+codificarParametro(userCreador);
            JsonActividadesUser jsonEliminarApu = new JsonActividadesUser(address,thisContext,desarrollarActividades, "eliminar_apu",indiceActividad);
            jsonEliminarApu.execute();
        }
    };
    /**
     * Runs on confirmation. It reads name and unit from the fields, locks the controls and starts
     * two requests: one for the activity's properties and one removing its rows. The removal's
     * reply sends the rows again.
     */
    private EliminarObjeto modificarApu = new EliminarObjeto() {
        @Override
        public void eliminarObjeto(int indiceActividad, boolean eliminar) {
            if (!eliminar) return;
            Toast toast = Toast.makeText(thisContext, "Espere un Momento...No salga de esta pantalla", Toast.LENGTH_LONG);
            toast.show();
            // Reset before the row re-inserts so desarrolloApuInsumos counts them from zero.
            contadorAnadirApu =0;
            nuevoApu.descripcion=Objects.requireNonNull(etNombreApu.getText()).toString();
            nuevoApu.unidad=Objects.requireNonNull(etUnidadApu.getText()).toString();
            tvSelectCategoria.setEnabled(false);
            btnCrearApu.setEnabled(false);
            btnModificarApu.setEnabled(false);
            btnEliminarApu.setEnabled(false);
            btnBuscarApu .setEnabled(false);
            btnAnadirInsumo .setEnabled(false);
            btnAnadirApb .setEnabled(false);
            btnBuscarInsumo .setEnabled(false);
            btnBuscarApb .setEnabled(false);
            btnAnadirImagen .setEnabled(false);
            // The image address is built from idApu, so it points at the file the image upload
            // stores for that id; formula and metadata go out empty.
            String adressModApu = "https://api-server.example/dev/mod_apu.php?id_apu="+nuevoApu.idApu+"&nombre_apu="+codificarParametro(nuevoApu.descripcion)+"&unidad_apu="+codificarParametro(nuevoApu.unidad)+"&categoria="+nuevoApu.categoria+"&refuerzo=0&imagen=https://api-server.example/dev/imagenes/apus/apu"+nuevoApu.idApu+".jpg"+"&generador=0&formula=&metadata=&user_creador="+codificarParametro(userCreador);
            JsonActividadesUser jsonModificarApu = new JsonActividadesUser(adressModApu,thisContext,desarrollarActividades, "modificar_apu",indiceActividad);
            jsonModificarApu.execute();
            String address = "https://api-server.example/dev/del_apu_insumo.php?id_apu="+nuevoApu.idApu+"&user_creador="+codificarParametro(userCreador);
            JsonActividadesUser jonEliminarApuInsumo = new JsonActividadesUser(address,thisContext,desarrollarActividades,"modificar_apu_insumo",indiceActividad);
            jonEliminarApuInsumo.execute();
        }
    };
    /**
     * Applies the choice from the row dialog opened by a long click. indiceInsumo is the row's
     * position in apuInsumos when the dialog was opened.
     */
    private ModificarAnalisisPrecio modificarAnalisisPrecio = new ModificarAnalisisPrecio() {
        @Override
        public void modificarInsumo(int indiceInsumo, int accion) {
            if(accion==ACCION_DELETE){
                // The view is removed before the list entry, since the view is found through the
                // entry; the total is then summed again from the remaining rows.
                contenedorApu.removeView(nuevoApu.apuInsumos.get(indiceInsumo).tablaApu);
                nuevoApu.apuInsumos.remove(nuevoApu.apuInsumos.get(indiceInsumo));
                nuevoApu.actualizarPrecioTotal();
            }
            // Toggles between exact (1, green) and approximate (0, light red). Prices are not
            // changed.
            if(accion==ACCION_CONVERT){
                if(nuevoApu.apuInsumos.get(indiceInsumo).exacto==1)
                {
                    nuevoApu.apuInsumos.get(indiceInsumo).exacto=0;
                    nuevoApu.apuInsumos.get(indiceInsumo).tablaApu.setColorRowTabla(thisContext.getResources().getColor(R.color.redlight));
                }
                else
                {
                    nuevoApu.apuInsumos.get(indiceInsumo).exacto=1;
                    nuevoApu.apuInsumos.get(indiceInsumo).tablaApu.setColorRowTabla(thisContext.getResources().getColor(R.color.palegreen));
                }
            }
            // Leaves exacto as it is and only repaints the row, which removes the sunflower
            // highlight set by the long click.
            if(accion==ACCION_NULL){
                if(nuevoApu.apuInsumos.get(indiceInsumo).exacto==1)
                {
                    nuevoApu.apuInsumos.get(indiceInsumo).tablaApu.setColorRowTabla(thisContext.getResources().getColor(R.color.palegreen));
                }
                else
                {
                    nuevoApu.apuInsumos.get(indiceInsumo).tablaApu.setColorRowTabla(thisContext.getResources().getColor(R.color.redlight));
                }
            }

        }
    };
    /**
     * Receives the id chosen in a search dialog together with the dialog's kind.
     */
    private SeleccionBusqueda seleccionBusqueda = new SeleccionBusqueda() {
        @Override
        public void seleccion(int idSelected, int tipoSeleccion) {


            // Shows the category's name and stores its id for the next create or modify.
            if(tipoSeleccion==SELECT_CATEGORIA){
                String comando = "SELECT * FROM categorias WHERE id_categoria=" + idSelected + ";";
                Cursor cursorCategoria = datos.base_apus.rawQuery(comando,null);
                cursorCategoria.moveToFirst();
                tvSelectCategoria.setText(cursorCategoria.getString(1));
                nuevoApu.categoria=cursorCategoria.getInt(0);
                cursorCategoria.close();
            }

            // Loading discards the current activity and rebuilds the table: the header, one row
            // per apu_insumo row in query order, then the two subtotal rows.
            if(tipoSeleccion==SELECT_APU){
                contenedorApu.removeAllViews();
                contenedorApu.addView(cabeceraApu);
                nuevoApu = new ObjetoApu();
                nuevoApu.idApu=idSelected;
                String comando = "SELECT * FROM apus WHERE id_apu="+ nuevoApu.idApu +";";
                Cursor cursorApu =base_apus.rawQuery(comando,null);
                cursorApu.moveToFirst();
                nuevoApu.descripcion=cursorApu.getString(1);
                nuevoApu.unidad=cursorApu.getString(2);
                nuevoApu.categoria =cursorApu.getInt(3);
                nuevoApu.imagen=cursorApu.getString(5);

                // The stored image address is downloaded straight into the image button.
                BajarImagen bajarImagen = new BajarImagen(nuevoApu.imagen,btnAnadirImagen,thisContext.getResources());
                bajarImagen.execute();

                comando = "SELECT * FROM categorias WHERE id_categoria="+ nuevoApu.categoria;
                Cursor cursorCat =datos.base_apus.rawQuery(comando,null);
                // An activity created without a category (0) has no row here: the field is left empty.
                tvSelectCategoria.setText(cursorCat.moveToFirst() ? cursorCat.getString(1) : "");
                cursorCat.close();
                notMasterApu=false;
                // Any creator other than "master" unlocks modify, delete and image for this
                // activity.
                if(!cursorApu.getString(8).equals("master"))// esto es para saber si se puede modificar o eliminar la actividad
                {
                    notMasterApu=true;
                }
                btnEliminarApu.setEnabled(notMasterApu);
                btnModificarApu.setEnabled(notMasterApu);
                btnAnadirImagen.setEnabled(notMasterApu);
                cursorApu.close();
                // Column order here is id_apu, id_insumo, id_apb, cantidad, id_apu_insumo, exacto,
                // which the getters below rely on.
                comando = "SELECT id_apu,id_insumo,id_apb,cantidad,id_apu_insumo,exacto FROM apu_insumo WHERE id_apu="+idSelected+";";
                Cursor cursorApuInsumo =base_apus.rawQuery(comando,null);
                cursorApuInsumo.moveToFirst();
                float tempPrecioTotal=0;
                // A row with id_insumo 0 is a sub-analysis, priced by summing its inputs. Any
                // other row is a single input priced from insumos.
                for (int i=0;i<cursorApuInsumo.getCount();i++){
                    ObjetoApuInsumo objetoApuInsumo = new ObjetoApuInsumo(thisContext);
                    objetoApuInsumo.cantidad=cursorApuInsumo.getFloat(3);
                    objetoApuInsumo.idApuInsumo=cursorApuInsumo.getInt(4);
                    objetoApuInsumo.exacto=cursorApuInsumo.getInt(5);
                    if (cursorApuInsumo.getInt(1)==0){
                        objetoApuInsumo.idApb = cursorApuInsumo.getInt(2);
                        comando = "SELECT  nombre_apb,unidad_apb FROM apbs WHERE id_apb="+ objetoApuInsumo.idApb;
                        Cursor cursorApb =base_apus.rawQuery(comando,null);
                        cursorApb.moveToFirst();
                        objetoApuInsumo.descripcion=new SpannableString(cursorApb.getString(0));
                        objetoApuInsumo.descripcion.setSpan(new StyleSpan(Typeface.BOLD),0, objetoApuInsumo.descripcion.length() ,Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        objetoApuInsumo.unidad=cursorApb.getString(1);
                        comando ="SELECT sum(apb_insumo.cantidad*insumos.precio_insumo) FROM apb_insumo INNER JOIN insumos ON apb_insumo.id_insumo=insumos.id_insumo "+"WHERE apb_insumo.id_apb="+objetoApuInsumo.idApb;
                        Cursor cursorPrecioApb= base_apus.rawQuery(comando,null);
                        cursorPrecioApb.moveToFirst();
                        objetoApuInsumo.precioUnitario=cursorPrecioApb.getFloat(0);
                        objetoApuInsumo.calcPrecioTotal();
                        cursorPrecioApb.close();
                        cursorApb.close();
                    }else {
                        objetoApuInsumo.idInsumo = cursorApuInsumo.getInt(1);
                        comando = "SELECT nombre_insumo,unidad_insumo,precio_insumo FROM insumos WHERE id_insumo="+ objetoApuInsumo.idInsumo +";";
                        Cursor cursorInsumo =base_apus.rawQuery(comando,null);
                        cursorInsumo.moveToFirst();
                        objetoApuInsumo.descripcion=new SpannableString(cursorInsumo.getString(0));
                        objetoApuInsumo.unidad=cursorInsumo.getString(1);
                        objetoApuInsumo.precioUnitario=cursorInsumo.getFloat(2);
                        objetoApuInsumo.calcPrecioTotal();
                        cursorInsumo.close();
                    }
                    nuevoApu.anadirApuInsumo(objetoApuInsumo);
                    // tempPrecioTotal adds each row's total. For rows of 2 × 10 and 1 × 5 it ends
                    // at 25, the value setSubtotales then shows as Sub Total.
                    tempPrecioTotal+=objetoApuInsumo.precioTotal;
                    // The isLast guard leaves the cursor on the last row rather than past it.
                    if(!cursorApuInsumo.isLast()){cursorApuInsumo.moveToNext();}
                    objetoApuSetListeners(objetoApuInsumo);
                }
                nuevoApu.precioUnitario=tempPrecioTotal;
                cursorApuInsumo.close();
                // Views are built in a second pass after all rows are read, and appended in list
                // order below the header.
                for(int i=0; i<nuevoApu.apuInsumos.size();i++){
                    nuevoApu.apuInsumos.get(i).asignarValoresView();
                    nuevoApu.apuInsumos.get(i).tablaApu.setLayParams(layoutParams);
                    nuevoApu.apuInsumos.get(i).tablaApu.armartableRow();
                    // exacto 1 paints green and 0 paints light red; any other value keeps the
                    // cells' default background.
                    if (nuevoApu.apuInsumos.get(i).exacto==1){ nuevoApu.apuInsumos.get(i).tablaApu.setColorRowTabla(thisContext.getResources().getColor(R.color.palegreen)); }
                    else if(nuevoApu.apuInsumos.get(i).exacto==0){nuevoApu.apuInsumos.get(i).tablaApu.setColorRowTabla(thisContext.getResources().getColor(R.color.redlight));}
                    contenedorApu.addView(nuevoApu.apuInsumos.get(i).tablaApu);
                }
                etNombreApu.setText(nuevoApu.descripcion);
                etUnidadApu.setText(nuevoApu.unidad);
                // setSubtotales also sets existeSubtotalTabla, so later adds reuse these subtotal
                // rows instead of building new ones.
                nuevoApu.setSubtotales(thisContext);
                nuevoApu.subtotalesTablas[0].setTodosLayouts(layoutParams);
                nuevoApu.subtotalesTablas[1].setTodosLayouts(layoutParams);
                contenedorApu.addView(nuevoApu.subtotalesTablas[0]);
                contenedorApu.addView(nuevoApu.subtotalesTablas[1]);
            }

            // Only remembers the pick: the id waits in idInsumoAnadir and the name fills the
            // search box until the add button uses it.
            if(tipoSeleccion==SELECT_INSUMO){
                String comando = "SELECT nombre_insumo FROM insumos WHERE id_insumo="+ idSelected +";";
                Cursor cursorInsumo = base_apus.rawQuery(comando,null);
                cursorInsumo.moveToFirst();
                idInsumoAnadir=idSelected;
                etBuscarInsumo.setText(cursorInsumo.getString(0));
                cursorInsumo.close();
            }
            // Same as the input pick, for the sub-analysis add button.
            if(tipoSeleccion==SELECT_APB){
                String comando = "SELECT nombre_apb FROM apbs WHERE id_apb="+ idSelected +";";
                Cursor cursorApb = base_apus.rawQuery(comando,null);
                cursorApb.moveToFirst();
                idApbAnadir=idSelected;
                etBuscarApb.setText(cursorApb.getString(0));
                cursorApb.close();
            }
        }
    };
    /**
     * Wires a row's long click and its quantity editing. Each listener finds its row by searching
     * apuInsumos for the view instead of keeping an index, so positions stay right after rows are
     * removed.
     */
    private void objetoApuSetListeners(ObjetoApuInsumo objetoApuInsumo){
        objetoApuInsumo.tablaApu.setOnLongClickListener(v -> {
            int indice;
            // The loop stops at the row whose TablaRowApu is the view that was long-clicked.
            for(indice=0; indice<nuevoApu.apuInsumos.size();indice++){
                if(nuevoApu.apuInsumos.get(indice).tablaApu.equals(v)){ break;}
            }
            String nuevoEstado;
            if (nuevoApu.apuInsumos.get(indice).exacto==1){nuevoEstado="aproximado";}
            else{nuevoEstado="exacto";}
            // The row is highlighted while the dialog is open; modificarAnalisisPrecio repaints it
            // from exacto afterwards.
            nuevoApu.apuInsumos.get(indice).tablaApu.setColorRowTabla(thisContext.getResources().getColor(R.color.sunflower));
            CuadroDialogoModificarAP cuadroDialogoModificarAP = new CuadroDialogoModificarAP("Modificar Apu","Modificar insumo "+nuevoApu.apuInsumos.get(indice).descripcion,"Convertir "+nuevoEstado,"Eliminar","Cancelar",modificarAnalisisPrecio,indice);
            cuadroDialogoModificarAP.show(fragmentManager,null);
            return false;
        });
        // Tapping the quantity text swaps it for the edit box at child index 2, the quantity
        // column set by armartableRow. The box is pre-filled through df, so 1.5 shows as 1.5 and
        // 2.0 as 2.
        objetoApuInsumo.tablaApu.tvCantidad.setOnClickListener(v -> {
            for(int i=0;i<nuevoApu.apuInsumos.size();i++) {
                if (nuevoApu.apuInsumos.get(i).tablaApu.getChildAt(2).equals(v)) {
                    float cantidad = nuevoApu.apuInsumos.get(i).cantidad;
                    EditText tempEdittext = nuevoApu.apuInsumos.get(i).tablaApu.etCantidad;
                    tempEdittext.setText(df.format(cantidad));
                    nuevoApu.apuInsumos.get(i).tablaApu.removeView(v);
                    nuevoApu.apuInsumos.get(i).tablaApu.addView(tempEdittext, 2);
                    tempEdittext.requestFocus();
                    break;
                }
            }
        });
        // On losing focus the text is parsed and stored as cantidad, the row and activity totals
        // are recomputed and the text view returns to index 2. If parsing fails, the toast shows
        // and the edit box stays with the old cantidad kept.
        objetoApuInsumo.tablaApu.etCantidad.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                TextView tempTextView;
                String tempText="";
                try {
                    for (int i = 0; i < nuevoApu.apuInsumos.size(); i++) {
                        if (nuevoApu.apuInsumos.get(i).tablaApu.getChildAt(2).equals(v)) {
                            tempText = nuevoApu.apuInsumos.get(i).tablaApu.etCantidad.getText().toString();
                            float cantidad = Float.parseFloat(tempText);
                            tempTextView =nuevoApu.apuInsumos.get(i).tablaApu.tvCantidad;
                            tempTextView.setText(df.format(cantidad));
                            nuevoApu.apuInsumos.get(i).cantidad=cantidad;
                            nuevoApu.apuInsumos.get(i).calcPrecioTotal();
                            nuevoApu.actualizarPrecioTotal();
                            nuevoApu.apuInsumos.get(i).tablaApu.removeView(v);
                            nuevoApu.apuInsumos.get(i).tablaApu.addView(tempTextView,2);
                            break;
                        }
                    }
                }catch (Exception e){
                    Toast.makeText(thisContext,tempText+" no es un formato correcto",Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Enter stores the value like a focus loss but keeps the edit box shown. The key is
        // consumed on success and on failure, so no newline reaches the box; other keys pass
        // through.
        objetoApuInsumo.tablaApu.etCantidad.setOnKeyListener((v, keyCode, event) -> {
            if(event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_ENTER){
                TextView tempTextView;
                String tempText="";
                try {
                    for (int i = 0; i < nuevoApu.apuInsumos.size(); i++) {
                        if (nuevoApu.apuInsumos.get(i).tablaApu.getChildAt(2).equals(v)) {
                            tempText = nuevoApu.apuInsumos.get(i).tablaApu.etCantidad.getText().toString();
                            float cantidad = Float.parseFloat(tempText);
                            tempTextView =nuevoApu.apuInsumos.get(i).tablaApu.tvCantidad;
                            tempTextView.setText(df.format(cantidad));
                            nuevoApu.apuInsumos.get(i).cantidad=cantidad;
                            nuevoApu.apuInsumos.get(i).calcPrecioTotal();
                            nuevoApu.actualizarPrecioTotal();
                            return true;
                        }
                    }
                }catch (Exception e){
                    Toast.makeText(thisContext,tempText+" no es un formato correcto",Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            return false;
        });
    }
    /**
     * One table row: an input (idInsumo set) or a sub-analysis (idApb set), with exacto 1 for
     * exact and 0 for approximate.
     */
    class ObjetoApuInsumo {
        private int idApuInsumo, idInsumo, idApb, exacto;
        private float cantidad, precioUnitario, precioTotal;
        private String formula, unidad;
        private SpannableString descripcion;
        private TablaRowApu tablaApu;
        /**
         * Not updated automatically; call it after changing cantidad or precioUnitario. For
         * example, 3 × 2.5 gives 7.5.
         */
        void calcPrecioTotal(){
            precioTotal=cantidad*precioUnitario;
        }
        /**
         * Creates the row view empty. asignarValoresView, setLayParams and armartableRow must then
         * run before the row is added to the table.
         */
        ObjetoApuInsumo(Context context){
            tablaApu = new TablaRowApu(context);
        }
        /**
         * Quantity and unit price pass through df, so 1.23456 shows as 1.2346.
         */
        void asignarValoresView(){
            tablaApu.tvDescripcion.setText(this.descripcion);
            tablaApu.tvUnidad.setText(this.unidad);
            tablaApu.tvCantidad.setText(df.format(this.cantidad));
            tablaApu.tvPu.setText(df.format(this.precioUnitario));
        }
    }
    /**
     * The activity in memory: its ids, category, the running total in precioUnitario, its rows and
     * the two subtotal rows.
     */
    class ObjetoApu{
        /**
         * idApu 0 means unsaved; nuevoIdApu holds the id returned by a create until every row
         * insert has replied; categoria 0 means none picked.
         */
        private int idApu, nuevoIdApu, categoria;
        private float precioUnitario;
        private String descripcion, unidad, imagen="";
        private List<ObjetoApuInsumo> apuInsumos= new ArrayList<>();
        private SubtotalesTabla[] subtotalesTablas=new SubtotalesTabla[2];
        /**
         * Sums the row totals into precioUnitario and shows the sum in subtotal row 1, so
         * setSubtotales must have run first. Rows of 25 and 7.5 give 32.5.
         */
        void actualizarPrecioTotal(){
            precioUnitario=0;
            for(int i=0;i<apuInsumos.size();i++){
                precioUnitario+=apuInsumos.get(i).precioTotal;
            }
            subtotalesTablas[1].setValores(precioUnitario);
        }
        void anadirApuInsumo(ObjetoApuInsumo objetoApuInsumo){
            apuInsumos.add(objetoApuInsumo);
        }
        /**
         * Also sets the fragment's existeSubtotalTabla. Row 0 stays a blank grey spacer; row 1
         * shows "Sub Total" in bold with the current precioUnitario.
         */
        void setSubtotales(Context contexto){
            existeSubtotalTabla = true;
            subtotalesTablas[0] = new SubtotalesTabla(contexto);
            subtotalesTablas[1] = new SubtotalesTabla(contexto);
            subtotalesTablas[1].setValores("Sub Total", precioUnitario, new StyleSpan(Typeface.BOLD));
        }
    }
    /**
     * Four-cell table row. etCantidad is built but not added, and is swapped in at index 2 while
     * the quantity is being edited.
     */
    class TablaRowApu extends TableRow{
        TextView tvDescripcion,tvUnidad,tvCantidad,tvPu;
        EditText etCantidad;
        public TablaRowApu(Context context){
            super(context);
            tvDescripcion= new TextView(context);
            tvUnidad= new TextView(context);
            tvCantidad= new TextView(context);
            tvPu= new TextView(context);
            etCantidad= new EditText(context);
            tvCantidad.setClickable(true);
            tvCantidad.setPaintFlags(tvCantidad.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // Numeric input with a decimal point and no sign flag, so the box takes values like
            // 2.5 but no minus sign.
            etCantidad.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        /**
         * etCantidad gets the quantity params as well, so swapping it in keeps the column width.
         */
        public void setLayParams(ViewGroup.LayoutParams[] layoutParams){
            tvDescripcion.setLayoutParams(layoutParams[0]);
            tvUnidad.setLayoutParams(layoutParams[1]);
            tvCantidad.setLayoutParams(layoutParams[2]);
            etCantidad.setLayoutParams(layoutParams[2]);
            tvPu.setLayoutParams(layoutParams[3]);
        }
        /**
         * The add order fixes the child indices: description 0, unit 1, quantity 2, unit price 3.
         * The quantity listeners look at index 2.
         */
        public void armartableRow(){
            this.addView(tvDescripcion);
            this.addView(tvUnidad);
            this.addView(tvCantidad);
            this.addView(tvPu);
        }
        /**
         * Colours the four text cells; etCantidad keeps its own background while it is swapped in.
         */
        public void setColorRowTabla(int color){
            tvDescripcion.setBackgroundColor(color);
            tvUnidad.setBackgroundColor(color);
            tvCantidad.setBackgroundColor(color);
            tvPu.setBackgroundColor(color);
        }
    }
    /**
     * Grey four-cell row used for the spacer and the subtotal below the item rows.
     */
    class SubtotalesTabla extends TableRow{
        Context contexto;
        TextView[] tvDumpi;
        public SubtotalesTabla(Context context){
            super(context);
            contexto = context;
            tvDumpi = new TextView[4];
            // Each cell starts with a single space on a grey background, one per table column.
            for(int i=0;i<tvDumpi.length;i++){
                tvDumpi[i]= new TextView(context);
                tvDumpi[i].setBackgroundColor(contexto.getResources().getColor(R.color.grisclaro));
                tvDumpi[i].setText(" ");
                this.addView(tvDumpi[i]);
            }
        }
        /**
         * Assigns params by index, so the array passed in must not have more than four entries.
         */
        public void setTodosLayouts(ViewGroup.LayoutParams[] layoutParams){
            for(int i=0;i<layoutParams.length;i++){
                tvDumpi[i].setLayoutParams(layoutParams[i]);
            }
        }
        /**
         * Puts the label in the first cell and the formatted value in the last.
         */
        public void setValores(String detalle, float valor){
            tvDumpi[0].setText(detalle);
            tvDumpi[3].setText(df.format(valor));
        }
        /**
         * Same as above, with the given style applied to both texts.
         */
        public void setValores(String detalle, float valor, StyleSpan estilo){
            SpannableString detalleSpan = new SpannableString(detalle);
            SpannableString valorSpan = new SpannableString(df.format(valor));
            detalleSpan.setSpan(estilo,0,detalleSpan.length(),Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            valorSpan.setSpan(estilo,0,valorSpan.length(),Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            tvDumpi[0].setText(detalleSpan);
            tvDumpi[3].setText(valorSpan);
        }
        /**
         * Updates only the value, leaving the label as it is; actualizarPrecioTotal uses this
         * form.
         */
        public void setValores(float valor){
            tvDumpi[3].setText(df.format(valor));
        }
    }
}
