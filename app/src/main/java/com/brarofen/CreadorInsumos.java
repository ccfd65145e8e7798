/*
 * Lets the user create supply items, search the local insumos table, and edit or delete their own
 * items through remote requests. onCreateView opens the database, reads the creator from
 * usuario_contrasena, and wires the type selector, the search button and the create button. A
 * search fills curInsDespl, and cursorGenerarInsumos turns it into TablaInsumosDesplegados rows
 * kept in tblInsDespl; a long press on a non-master row goes through eliminarOModificarInsumo, and
 * then through actualizarInsumo when editing. Every remote request is a JsonActividadesUser task
 * that reports back to desarrollarActividades with a key string and a row index, and that callback
 * uses the index to find the row again. The helper opened in onCreateView stays open until
 * onDestroyView.
 */
package com.brarofen;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class CreadorInsumos extends Fragment {
    // Incializar las variables globales
    private DbHelper datos;
    /**
     * Writable database taken from datos; used for the creator lookup and for every search.
     */
    private SQLiteDatabase base_apus;
    /**
     * Type code sent as the tipo parameter. It starts as "mat", so creating an item without
     * opening the selector sends material. Only seleccionTipoInsumo changes it.
     */
    private String tipoInsumoSeleccionado = "mat";
    private EditText etBuscarInsumo;
    private FragmentManager fragmentManager;
    private TableLayout contenedorTablaInsumos;
    /**
     * Rows of the latest search, in cursor order. Their indices are passed to dialogs and requests
     * and later used to find the row again, so each new search replaces the whole array.
     */
    private TablaInsumosDesplegados[]tblInsDespl;
    /**
     * Cursor of the latest search. It stays open while its rows are shown and is closed only when
     * the next search starts.
     */
    private Cursor curInsDespl;
    private ImageButton ibtnBuscarInsumo;
    /**
     * user_creador is read once from the second column of the first usuario_contrasena row and is
     * sent with create and duplicate checks.
     */
    private String user_creador, nombre_insumo, unidad_insumo;
    /**
     * A value of 0 marks an unparsable or missing price and blocks creation.
     */
    private float precio_insumo;
    private JsonActividadesUser jsonCrearInsumo;
    private TextInputEditText etCreadorNombreInsumo, etCreadorPrecioInsumo, etCreadorUnidadInsumo, etCreadorTipoInsumo;
    private Button btnCrearInsumo;
    /**
     * Layout params of the five header cells. Every result row reuses them so its columns line up
     * with the header.
     */
    private ViewGroup.LayoutParams [] layoutParamsPrinc;
    private Activity actividad;
    private Context thisContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflar el Frame para este fragmento
        View rootView = inflater.inflate(R.layout.fragment_creador_insumos, container, false);

        // Incialización de variables procedentes del layout relacionado
        // Obtener el contexto
        thisContext = container.getContext();
        // The container's context is cast to Activity, so the fragment must be hosted in an
        // Activity-backed container.
        actividad = (Activity) thisContext;
        fragmentManager = getParentFragmentManager();
        etCreadorNombreInsumo = rootView.findViewById(R.id.et_creador_modo_insumo_nombre_insumo);
        etCreadorTipoInsumo = rootView.findViewById(R.id.et_seleccion_tipo_insumo);
        etCreadorPrecioInsumo = rootView.findViewById(R.id.et_creador_precio_insumo);
        etCreadorUnidadInsumo = rootView.findViewById(R.id.et_creador_unidad_insumo);
        btnCrearInsumo = rootView.findViewById(R.id.btn_crear_insumo);
        ibtnBuscarInsumo = rootView.findViewById(R.id.img_lupa_creador_insumo);
        etBuscarInsumo = rootView.findViewById(R.id.etext_creadorinsumos_buscar_insumo);
        // Index order is id, name, unit, price, type, which is the order setLayoutParametros
        // reads.
        layoutParamsPrinc = new ViewGroup.LayoutParams[5];
        layoutParamsPrinc[0] = rootView.findViewById(R.id.tv_id_insumo_creador_insumos).getLayoutParams();
        layoutParamsPrinc[1] = rootView.findViewById(R.id.tv_nombre_insumo_creador_insumos).getLayoutParams();
        layoutParamsPrinc[2] = rootView.findViewById(R.id.tv_unidad_insumo_creador_insumos).getLayoutParams();
        layoutParamsPrinc[3] = rootView.findViewById(R.id.tv_precio_insumo_creador_insumos).getLayoutParams();
        layoutParamsPrinc[4] = rootView.findViewById(R.id.tv_tipo_insumo_creador_insumos).getLayoutParams();
        contenedorTablaInsumos = rootView.findViewById(R.id.tabla_creador_insumos_contenido);

        // Definciones necesarias para la ejecución del programa
        datos = new DbHelper(thisContext);
        base_apus = datos.getWritableDatabase();
        // Only the first row is read. The table must hold at least one row, because getString
        // after moveToFirst on an empty cursor throws.
        Cursor cursorUserCreador = base_apus.rawQuery("SELECT * FROM usuario_contrasena WHERE 1", null);
        cursorUserCreador.moveToFirst();
        user_creador = cursorUserCreador.getString(1);
        cursorUserCreador.close();

        // Selector del tipo de insumo
        etCreadorTipoInsumo.setOnClickListener(v->{
            // The dialog reports the choice through seleccionTipoInsumo, which updates both the
            // stored code and the visible field text.
            CuadroTipoInsumo cuadroTipoInsumo = new CuadroTipoInsumo("Tipo de Insumo", "Aceptar","Cancelar",thisContext,
                    seleccionTipoInsumo,0);
            cuadroTipoInsumo.show(fragmentManager, null);
        });

        ibtnBuscarInsumo.setOnClickListener(v->{
            // Realiza consulta a la base de datos; el cursor de la busqueda anterior se cierra
            if (curInsDespl != null) curInsDespl.close();
            // Case-insensitive substring match with the search text bound to the placeholder. For
            // example, "cem" becomes "%cem%" and matches "Cemento gris". An empty search becomes
            // "%%" and lists every item, sorted by name.
            curInsDespl = base_apus.rawQuery("SELECT * FROM insumos WHERE UPPER(nombre_insumo) LIKE  UPPER(?) ORDER BY nombre_insumo ;",
                    new String[]{"%" + etBuscarInsumo.getText().toString() + "%"});
            // The cursor must be assigned before this call, since cursorGenerarInsumos reads
            // curInsDespl directly.
            cursorGenerarInsumos();
        });

        // Botón para crear el insumo
        btnCrearInsumo.setOnClickListener(v->
            {
                // requireNonNull throws a NullPointerException if a field returns null text, so
                // the click handler needs all three fields present.
                nombre_insumo = Objects.requireNonNull(etCreadorNombreInsumo.getText()).toString();
                unidad_insumo = Objects.requireNonNull(etCreadorUnidadInsumo.getText()).toString();

                // Reemplazo del caracter (') para evitar errores sql
                nombre_insumo = nombre_insumo.replaceAll("\\'+","");
                // The pattern removes every run of apostrophes. For example, "D''Angelo" becomes
                // "DAngelo", and a name made only of apostrophes becomes empty and is then
                // rejected by the empty check.
                unidad_insumo = unidad_insumo.replaceAll("\\'+","");

                // Verificar si ya hay un insumo con las mismas características
                String comando = "SELECT COUNT(*) FROM insumos WHERE nombre_insumo=? AND unidad_insumo=? AND user_creador=?;";
                // Counts items with the same name, unit and creator. The comparison is exact, so
                // "Cemento" and "cemento" are treated as different items.
                Cursor cursorCoincidencia = datos.base_apus.rawQuery(comando,
                        new String[]{nombre_insumo, unidad_insumo, String.valueOf(user_creador)});
                cursorCoincidencia.moveToFirst();
                int contador = cursorCoincidencia.getInt(0);
                cursorCoincidencia.close();
                // Any match stops creation here, before the price is even parsed.
                if (contador > 0) {
                    MsgBox msgBox = new MsgBox("Aviso", "Ya tienes un insumo creado con las mismas caracteristicas", "Aceptar");
                    msgBox.show(fragmentManager, null);
                } else {
                    String textoPrecio = Objects.requireNonNull(etCreadorPrecioInsumo.getText()).toString();
                    try{
                        // A parse failure sets the price to 0, which the check below rejects. So
                        // "abc", an empty field and "0" all end in the Toast, while a negative
                        // number passes.
                        precio_insumo = Float.parseFloat(textoPrecio);
                    }
                    catch (Exception e)
                    {
                        precio_insumo = 0.0f;
                    }

                    // Crear el nuevo insumo con las caracteristicas suministradas por el usuario
                    if (nombre_insumo.equals("") || unidad_insumo.equals("") || precio_insumo==0.0f)
                        Toast.makeText(thisContext, "Introduzca correctamente todos los valores", Toast.LENGTH_LONG).show();
                    else
                    {
                        // Los textos van por codificarParametro: espacios, '&' o '=' romperian la consulta
                        jsonCrearInsumo =  new JsonActividadesUser("https://servidor-obras.example/dev/crear_actividad.php?" +
                                "clave=crear_insumo&nombre="+CreadorApus.codificarParametro(nombre_insumo)+"&correo_user="+CreadorApus.codificarParametro(user_creador)+
                                "&unidad="+CreadorApus.codificarParametro(unidad_insumo)+"&precio="+precio_insumo+"&tipo="+tipoInsumoSeleccionado+
                                "&categoria=null&refuerzo=null&generador=null&id_apu=null&id_insumo=null&id_apb=null" +
                                "&cantidad=null&exacto=null&user=USUARIO_API&pass=CLAVE_API",thisContext,
                                desarrollarActividades,"crear_insumo",-1);
                        // The request runs asynchronously. Its result arrives in
                        // desarrollarActividades under the key "crear_insumo", and -1 is sent as
                        // the row index because no table row is involved.
                        jsonCrearInsumo.execute();
                    }
                }
            }
        );
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Each call to onCreateView creates a new helper, and this closes the helper belonging to
        // the view being destroyed.
        super.onDestroyView();
        // El helper abierto en onCreateView se cierra con su vista; una vista nueva abre otro
        datos.close();
    }


    /**
     * Maps the dialog constants to the codes "mat", "mo" and "eq". These are the same codes the
     * modify branch maps back to constants. Any other value leaves both the code and the field
     * text unchanged.
     */
    private SeleccionTipoInsumo seleccionTipoInsumo = new SeleccionTipoInsumo() {
        @Override
        public void seleccionar(int tipoSeleccionado) {
            switch (tipoSeleccionado) {
                case SELECCION_MATERIAL:
                    tipoInsumoSeleccionado = "mat";
                    etCreadorTipoInsumo.setText("Material");
                    break;
                case SELECCION_MANO_OBRA:
                    tipoInsumoSeleccionado = "mo";
                    etCreadorTipoInsumo.setText("Mano de Obra");
                    break;
                case SELECCION_EQUIPO:
                    tipoInsumoSeleccionado = "eq";
                    etCreadorTipoInsumo.setText("Equipo");
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Table row made of five TextViews plus the item data shown in them. cursorGenerarInsumos
     * fills the fields directly. insumoMaster chooses the row colour and whether the row gets a
     * long-press menu.
     */
    class TablaInsumosDesplegados extends TableRow {
        private boolean insumoMaster = true;
        private float precioInumo;
        private String nombreInsumo,unidadInsumo,tipoInsumo, userCreador;
        private int idInsumo;
        private TextView tvIdInsumo,tvNombreInusmo,tvUnidadInsumo,tvPrecioInsumo,tvTipoInsumo;
        /**
         * Set after the first draw, so the height adjustment in onDraw runs only once per row.
         */
        private boolean solounaVez = false;

        public TablaInsumosDesplegados (Context context)
        {
            super(context);
            tvIdInsumo = new TextView(context); tvNombreInusmo = new TextView(context); tvUnidadInsumo= new TextView(context);
            tvPrecioInsumo= new TextView(context); tvTipoInsumo= new TextView(context);
            // TableRow is a ViewGroup and skips onDraw by default; clearing this flag makes onDraw
            // run so the cell heights can be set.
            setWillNotDraw(false);
        }

        public TablaInsumosDesplegados (Context context, AttributeSet attrs)
        {
            super(context, attrs);
            tvIdInsumo = new TextView(context); tvNombreInusmo = new TextView(context); tvUnidadInsumo= new TextView(context);
            tvPrecioInsumo= new TextView(context); tvTipoInsumo= new TextView(context);
            setWillNotDraw(false);
        }

        /**
         * Master rows are painted light red and user rows pale green. Pale green is also the
         * colour restored after a dialog for a user row closes or fails.
         */
        void setInsumoMaster(boolean master)
        {
            insumoMaster = master;
            if (master) {
                tvIdInsumo.setBackgroundColor(getResources().getColor(R.color.redlight));
                tvNombreInusmo.setBackgroundColor(getResources().getColor(R.color.redlight));
                tvUnidadInsumo.setBackgroundColor(getResources().getColor(R.color.redlight));
                tvPrecioInsumo.setBackgroundColor(getResources().getColor(R.color.redlight));
                tvTipoInsumo.setBackgroundColor(getResources().getColor(R.color.redlight));
            }else{
                tvIdInsumo.setBackgroundColor(getResources().getColor(R.color.palegreen));
                tvNombreInusmo.setBackgroundColor(getResources().getColor(R.color.palegreen));
                tvUnidadInsumo.setBackgroundColor(getResources().getColor(R.color.palegreen));
                tvPrecioInsumo.setBackgroundColor(getResources().getColor(R.color.palegreen));
                tvTipoInsumo.setBackgroundColor(getResources().getColor(R.color.palegreen));
            }
        }

        /**
         * Expects at least five params in id, name, unit, price, type order; a shorter array
         * throws ArrayIndexOutOfBoundsException.
         */
        void setLayoutParametros(ViewGroup.LayoutParams[] layoutParams)
        {
            tvIdInsumo.setLayoutParams(layoutParams[0]);
            tvNombreInusmo.setLayoutParams(layoutParams[1]);
            tvUnidadInsumo.setLayoutParams(layoutParams[2]);
            tvPrecioInsumo.setLayoutParams(layoutParams[3]);
            tvTipoInsumo.setLayoutParams(layoutParams[4]);
        }

        /**
         * The add order fixes the column order. The colour loops use getChildAt(0..4) and rely on
         * exactly these five children.
         */
        void addAllViews()
        {
            addView(tvIdInsumo);
            addView(tvNombreInusmo);
            addView(tvUnidadInsumo);
            addView(tvPrecioInsumo);
            addView(tvTipoInsumo);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // On the first draw, the row's measured height becomes the minimum height of every
            // cell, so a short cell stretches to match a wrapped one. After that, drawing is
            // switched off again.
            if (!solounaVez)
            {
                int maxHeight = this.getHeight();
                tvIdInsumo.setMinHeight(maxHeight);
                tvNombreInusmo.setMinHeight(maxHeight);
                tvUnidadInsumo.setMinHeight(maxHeight);
                tvPrecioInsumo.setMinHeight(maxHeight);
                tvTipoInsumo.setMinHeight(maxHeight);
                solounaVez=true;
                setWillNotDraw(true);
            }
        }
    }

    /**
     * Rebuilds the result table from curInsDespl, one row per cursor row, and attaches the
     * long-press menu to rows that are not master rows.
     */
    private void cursorGenerarInsumos() {
        // Borrar la tabla cada vez que realiza la consulta
        contenedorTablaInsumos.removeAllViews();
        // On an empty cursor the count is 0, so the loop does nothing and the table stays empty
        // after the clear above.
        curInsDespl.moveToFirst();
        int cantidadInsumos = curInsDespl.getCount();
        // Replacing the array makes indices held by open dialogs or pending requests from an
        // earlier search point into the new results.
        tblInsDespl = new TablaInsumosDesplegados[cantidadInsumos];

        // Recorre cada insumo encontrado e imprime sus datos en la tabla
        for (int i = 0; i < cantidadInsumos; i++)
        {
            tblInsDespl[i] = new TablaInsumosDesplegados(thisContext);
            tblInsDespl[i].setLayoutParametros(layoutParamsPrinc);
            tblInsDespl[i].idInsumo = curInsDespl.getInt(0);
            tblInsDespl[i].tvIdInsumo.setText(String.valueOf(tblInsDespl[i].idInsumo));
            tblInsDespl[i].nombreInsumo = curInsDespl.getString(1);
            tblInsDespl[i].tvNombreInusmo.setText(tblInsDespl[i].nombreInsumo);
            tblInsDespl[i].unidadInsumo = curInsDespl.getString(2);
            tblInsDespl[i].tvUnidadInsumo.setText(tblInsDespl[i].unidadInsumo);
            tblInsDespl[i].precioInumo = curInsDespl.getFloat(3);
            tblInsDespl[i].tvPrecioInsumo.setText(String.valueOf(tblInsDespl[i].precioInumo));
            tblInsDespl[i].tipoInsumo = curInsDespl.getString(4);
            tblInsDespl[i].tvTipoInsumo.setText(tblInsDespl[i].tipoInsumo);
            // Column 5 holds the creator, and the value "master" marks shared items that cannot be
            // edited here.
            tblInsDespl[i].setInsumoMaster(curInsDespl.getString(5).equals("master"));
            tblInsDespl[i].userCreador = curInsDespl.getString(5);
            tblInsDespl[i].addAllViews();

            // Only the user's own rows get the edit and delete menu.
            if (!tblInsDespl[i].insumoMaster)
            {
                tblInsDespl[i].setOnLongClickListener(v->{
                    // Looks up the row's position by identity in the current array instead of
                    // capturing the loop variable, which a lambda could not capture anyway because
                    // it changes.
                    int ii = Arrays.asList(tblInsDespl).indexOf(v);
                    // Rows being acted on are highlighted in sunflower until the dialog's outcome
                    // restores pale green or removes the row.
                    for (int j=0;j<5;j++) tblInsDespl[ii].getChildAt(j).setBackgroundColor(getResources().getColor(R.color.sunflower));
                    CuadroDialogo cuadroDialogo = new CuadroDialogo("Aviso",
                            "Eliminar o Modificar ("+tblInsDespl[ii].nombreInsumo+")","Eliminar","Modificar");
                    cuadroDialogo.accionEliminar(eliminarOModificarInsumo,ii);
                    cuadroDialogo.show(fragmentManager,null);
                    // Returning false leaves the long click unconsumed.
                    return false;
                });
            }
            tblInsDespl[i].invalidate();
            contenedorTablaInsumos.addView(tblInsDespl[i]);
            // The guard keeps the cursor on its last row instead of moving past the end on the
            // final pass.
            if (!curInsDespl.isLast())
                curInsDespl.moveToNext();
        }
        System.out.println("hola");
    }

    private EliminarObjeto eliminarOModificarInsumo = new EliminarObjeto() {
        @Override
        public void eliminarObjeto(int indiceActividad, boolean eliminar) {
            if (eliminar)
            {
                // The delete request carries the item id and the creator. The row index goes with
                // it so desarrollarActividades can remove the row or restore its colour.
                String address = "https://servidor-obras.example/dev/del_insumo.php?id_insumo="+tblInsDespl[indiceActividad].idInsumo+
                        "&user_creador="+tblInsDespl[indiceActividad].userCreador;
                JsonActividadesUser jsonEliminar = new JsonActividadesUser(address,thisContext,desarrollarActividades,
                        "eliminar_insumo",indiceActividad);
                jsonEliminar.execute();
                System.out.println("hola");
            }
            else
            {
                // Color de todos los elementos
                for (int i=0;i<5;i++) tblInsDespl[indiceActividad].getChildAt(i).setBackgroundColor(getResources().getColor(R.color.palegreen));

                // Reverse mapping from the stored code to a dialog constant. An unrecognised code
                // leaves the value at 0.
                int tipoSelec = 0;
                // Tipo de seleccion
                switch (tblInsDespl[indiceActividad].tipoInsumo)
                {
                    case "mat":
                        tipoSelec = SeleccionTipoInsumo.SELECCION_MATERIAL;
                        break;
                    case "mo":
                        tipoSelec = SeleccionTipoInsumo.SELECCION_MANO_OBRA;
                        break;
                    case "eq":
                        tipoSelec = SeleccionTipoInsumo.SELECCION_EQUIPO;
                        break;
                }
                CuadroModificarInsumo cuadroModificarInsumo = new CuadroModificarInsumo("Modificar Insumo",
                        "Aceptar", "Cancelar", thisContext, actualizarInsumo,tipoSelec);
                // The dialog gets the row's current values and index, and passes them back to
                // actualizarInsumo when the user accepts.
                cuadroModificarInsumo.cargarDatos(tblInsDespl[indiceActividad].idInsumo,tblInsDespl[indiceActividad].nombreInsumo,
                        tblInsDespl[indiceActividad].unidadInsumo,tblInsDespl[indiceActividad].precioInumo,
                        tblInsDespl[indiceActividad].tipoInsumo,tblInsDespl[indiceActividad].userCreador,indiceActividad);
                cuadroModificarInsumo.show(fragmentManager,null);
            }
        }
    };

    /**
     * Sends the edited values. The key "modificar insumo", with a space, must match the check in
     * desarrollarActividades exactly, or the result is ignored.
     */
    private ActualizarInsumo actualizarInsumo = new ActualizarInsumo() {
        @Override
        public void actualizar(int idInsumo, String nombreInsumo, String undIns, float precioIns,
                               String tipo, String userCorreo, int indiceTabla) {
            String address = "https://servidor-obras.example/dev/mod_insumo.php?id_insumo="+idInsumo+
                    "&nombre_insumo="+CreadorApus.codificarParametro(nombreInsumo)+"&unidad_insumo="+CreadorApus.codificarParametro(undIns)+"&precio_insumo="+precioIns+
                    "&tipo_insumo="+tipo+"&user_creador="+CreadorApus.codificarParametro(userCorreo);
            JsonActividadesUser jsonActividadesUser = new JsonActividadesUser(address,thisContext,desarrollarActividades,
                    "modificar insumo",indiceTabla);
            jsonActividadesUser.execute();
        }
    };

    /**
     * Handles every request result by key. For create and modify, atributos holds name, unit,
     * price, type and creator at positions 1 to 5, and modify adds the row index at 6. For delete,
     * the row index is at 2 on success and at 0 on failure.
     */
    private DesarrollarActividades desarrollarActividades = new DesarrollarActividades() {
        @Override
        public void desarrolloActividad(int id_creado, String clave, List<String> atributos) {
            if (clave.equals("crear_insumo")){
                String datosCreador = "Id insumo: " + id_creado + System.getProperty("line.separator") +
                        "Nombre :" + atributos.get(1) + System.getProperty("line.separator") +
                        "Unidad :" + atributos.get(2) + System.getProperty("line.separator") +
                        "Precio :" + atributos.get(3) + System.getProperty("line.separator") +
                        "Tipo :" + atributos.get(4) + System.getProperty("line.separator") +
                        "Creador :" + atributos.get(5);
                MsgBox msgBox = new MsgBox("Insumo Creado",datosCreador,"Aceptar");
                msgBox.show(fragmentManager,null);
                // Vaciar los editText
                etCreadorNombreInsumo.setText("");
                etCreadorPrecioInsumo.setText("");
                etCreadorUnidadInsumo.setText("");
            }
            if (clave.equals("modificar insumo")){
                String datosCreador = "Id insumo: " + id_creado + System.getProperty("line.separator") +
                        "Nombre :" + atributos.get(1) + System.getProperty("line.separator") +
                        "Unidad :" + atributos.get(2) + System.getProperty("line.separator") +
                        "Precio :" + atributos.get(3) + System.getProperty("line.separator") +
                        "Tipo :" + atributos.get(4) + System.getProperty("line.separator") +
                        "Creador :" + atributos.get(5);
                MsgBox msgBox = new MsgBox("Insumo Modificado",datosCreador,"Aceptar");
                msgBox.show(fragmentManager,null);
                // Modificar el insumo en la tabla
                int itemCambiar = Integer.parseInt(atributos.get(6));
                if (tblInsDespl != null && tblInsDespl.length>itemCambiar && itemCambiar!=-1) {
                    tblInsDespl[itemCambiar].nombreInsumo = atributos.get(1);
                    tblInsDespl[itemCambiar].unidadInsumo = atributos.get(2);
                    // The price is parsed from the response text, so a non-numeric value throws
                    // NumberFormatException here.
                    tblInsDespl[itemCambiar].precioInumo = Float.parseFloat(atributos.get(3));
                    tblInsDespl[itemCambiar].tipoInsumo = atributos.get(4);
                    tblInsDespl[itemCambiar].tvNombreInusmo.setText(atributos.get(1));
                    tblInsDespl[itemCambiar].tvUnidadInsumo.setText(atributos.get(2));
                    tblInsDespl[itemCambiar].tvPrecioInsumo.setText(atributos.get(3));
                    tblInsDespl[itemCambiar].tvTipoInsumo.setText(atributos.get(4));
                }
            }
            if (clave.equals("eliminar_insumo")){
                // An id_creado of -1 signals that the delete failed.
                if (id_creado!=-1)
                {
                    int indiceItemEliminar = Integer.parseInt(atributos.get(2));
                    if (tblInsDespl != null && tblInsDespl.length>indiceItemEliminar && indiceItemEliminar!=-1) {
                        // The array slot is kept after the row is removed, so the indices of the
                        // other rows stay valid for later requests.
                        contenedorTablaInsumos.removeView(tblInsDespl[indiceItemEliminar]);
                        tblInsDespl[indiceItemEliminar].removeAllViews();
                        String datosCreador = "Id insumo: " + id_creado + System.getProperty("line.separator") +
                                "Nombre :" + atributos.get(1);
                        MsgBox msgBox = new MsgBox("Insumo Eliminado",datosCreador,"Aceptar");
                        msgBox.show(fragmentManager,null);
                    }
                }else{
                    int indiceItemEliminar = Integer.parseInt(atributos.get(0));
                    Toast toast = Toast.makeText(thisContext, "No se pudo eliminar este Insumo", Toast.LENGTH_LONG);
                    toast.show();
                    // Restores the pale green cleared by the sunflower highlight.
                    for (int i=0;i<5;i++) tblInsDespl[indiceItemEliminar].getChildAt(i).setBackgroundColor(getResources().getColor(R.color.palegreen));
                }
            }
        }
    };
}
