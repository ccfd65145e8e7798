package com.brarofen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;

/**
 * Shows one activity that ElegirActividad hands over (putBundle and intentoAgregarActividad are
 * called before the fragment is added) and, on accept, writes it into the open project. It is the
 * only writer of the project's three tables, and the data contract with Presupuesto is, for the
 * open file f:
 * <ul>
 * <li>apus_f: one row per activity (id_apu, nombre_apu, unidad_apu, categoria, refuerzo, imagen).
 * Adding an APU already in the project replaces that activity: its rows in all three tables are
 * deleted first, so nothing fails on the primary key of apus_f.</li>
 * <li>apu_insumo_cantidad_f: (id_apu, cantidad), cantidad being the activity's quantity.</li>
 * <li>apu_insumo_f: (id_apu, id_insumo, id_apb, cantidad, exacto), cantidad being the quantity
 * PER UNIT of the activity (the bundle's quantities come multiplied by the activity quantity and
 * are divided back here); id_insumo 0 marks an APB row (id_apb set), as in the catalogue.</li>
 * <li>No price is stored: Presupuesto prices the rows from the current local insumos (an APB is
 * the sum of apb_insumo.cantidad times insumos.precio_insumo).</li>
 * </ul>
 * GestorDeArchivos reloads the project from the server each time it is opened, so after writing,
 * the three tables are sent whole to guardar_proyecto.php, and only its answer runs the callback
 * that makes ElegirActividad hand over the next row. Cancel writes nothing and runs the callback
 * at once.
 */
public class ModificarApu extends Fragment {
    private Context thisContext;
    private Bundle bundle;
    private IntentoActividad intentoActividad;
    private DbHelper datos;
    private TextView tvCantidad;
    private Button btnAceptar, btnCancelar;
    private FilaApuInsumo[] filas;
    /**
     * Activity quantity. The generator can replace it, and guardarActividad stores the latest
     * value.
     */
    private float cantidadApu;
    /**
     * Quantity of each row per unit of the activity. A bundle quantity of 12 with an activity
     * quantity of 4 gives 3; a later activity quantity of 5 shows 15.
     */
    private float[] cantidadPorUnidad;
    private int refuerzo;
    private String formula;
    private DecimalFormat df;
    /**
     * Request code that onActivityResult matches to take the generator's result.
     */
    final int GENERADOR_INTENT = 1982;
    private static final String[] COLUMNAS_APUS = {"id_apu", "nombre_apu", "unidad_apu", "categoria", "refuerzo", "imagen"};
    /**
     * Column lists for tablaJson. Their order sets the cursor index of each value, and the names
     * become the keys sent to the server.
     */
    private static final String[] COLUMNAS_APU_INSUMO = {"id_apu", "id_insumo", "id_apb", "cantidad", "id_apu_insumo", "exacto"};
    private static final String[] COLUMNAS_APU_INSUMO_CANTIDAD = {"id_apu", "cantidad", "id_apu_cantidad"};

    public ModificarApu() {
        // Required empty public constructor
    }

    /**
     * Must be called before the view is created: onCreateView reads the bundle without a null
     * check.
     */
    void putBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    void intentoAgregarActividad(IntentoActividad intentoActividad) {
        this.intentoActividad = intentoActividad;
    }

    /**
     * Takes the generated amount whose key is the APU's formula (A the area, P the perimeter) as
     * the activity's quantity; other keys are ignored.
     */
    private UsarGenerador usarGenerador = (id, cantidades) -> {
        // If several keys equal the formula, the last one wins; with none, the quantity is kept.
        for (int i = 0; i < id.length; i++) {
            if (id[i].equals(formula)) {
                // el area del generador es negativa si los puntos van en sentido horario
                actualizarCantidad(Math.abs(cantidades[i]));
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == GENERADOR_INTENT) && (resultCode == Activity.RESULT_OK)) {
            // Keys and amounts come as parallel arrays under these extras.
            usarGenerador.actualizar(data.getStringArrayExtra("claveX"), data.getFloatArrayExtra("cantidadesX"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_modificar_apu, container, false);
        thisContext = requireActivity();
        datos = new DbHelper(thisContext);
        // Sin redondeo hacia arriba: 1.6f se guarda como 1.6000000238 y se veria 1.6001.
        df = new DecimalFormat("#.####");
        TextView tvNombre = rootView.findViewById(R.id.tv_modificar_apu_nombre);
        TextView tvUnidad = rootView.findViewById(R.id.tv_modificar_apu_unidad);
        tvCantidad = rootView.findViewById(R.id.tv_modificar_apu_cantidad);
        Button btnGenerador = rootView.findViewById(R.id.btn_modificar_apu_generador);
        btnAceptar = rootView.findViewById(R.id.btn_aceptar_modificar_apu);
        btnCancelar = rootView.findViewById(R.id.btn_cancelar_modificar_apu);
        TableLayout contenedorApu = rootView.findViewById(R.id.tbl_modificar_apu);
        // Filas en las columnas de la cabecera: descripcion, unidad, cantidad, precio unitario.
        ViewGroup.LayoutParams[] layoutParams = {
                rootView.findViewById(R.id.tv_modificar_apu_cabecera_descripcion).getLayoutParams(),
                rootView.findViewById(R.id.tv_modificar_apu_cabecera_unidad).getLayoutParams(),
                rootView.findViewById(R.id.tv_modificar_apu_cabecera_cantidad).getLayoutParams(),
                rootView.findViewById(R.id.tv_modificar_apu_cabecera_pu).getLayoutParams()};

        tvNombre.setText(bundle.getString(ElegirActividad.DESCRIPCION_APU));
        tvUnidad.setText(bundle.getString(ElegirActividad.UNIDAD_APU));
        // cantidadApu divides every row below. With 0, the float division gives NaN or infinity,
        // not an exception.
        cantidadApu = bundle.getFloat(ElegirActividad.CANTIDAD_APU);
        // refuerzo y formula no vienen en el bundle
        Cursor cursorApu = datos.base_apus.rawQuery("SELECT refuerzo, formula FROM apus WHERE id_apu=?;", new String[]{String.valueOf(bundle.getInt(ElegirActividad.ID_APU))});
        cursorApu.moveToFirst();
        refuerzo = cursorApu.getInt(0);
        formula = cursorApu.getString(1);
        cursorApu.close();

        String[] nombres = bundle.getStringArray(ElegirActividad.ARRAY_INSUMO_APB_APU);
        String[] unidades = bundle.getStringArray(ElegirActividad.ARRAY_UND_INSUMO_APB_APU);
        float[] cantidades = bundle.getFloatArray(ElegirActividad.ARRAY_CANTIDAD_APU);
        float[] precios = bundle.getFloatArray(ElegirActividad.ARRAY_PRECIO_INSUMO_APU);
        int[] idApb = bundle.getIntArray(ElegirActividad.ARRAY_ID_APB_APU);
        int[] exacto = bundle.getIntArray(ElegirActividad.ARRAY_EXACTO_APU);
        // All bundle arrays are parallel by row index. The names array sets the number of rows, so
        // the others must be at least as long.
        cantidadPorUnidad = new float[nombres.length];
        filas = new FilaApuInsumo[nombres.length];
        for (int j = 0; j < nombres.length; j++) {
            // las cantidades llegan multiplicadas por la cantidad de la actividad
            cantidadPorUnidad[j] = cantidades[j] / cantidadApu;
            SpannableString descripcion = new SpannableString(nombres[j]);
            // los APB van en negrita, como en CreadorApus
            if (idApb[j] != 0) {
                descripcion.setSpan(new StyleSpan(Typeface.BOLD), 0, descripcion.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            filas[j] = new FilaApuInsumo(thisContext, layoutParams);
            filas[j].tvDescripcion.setText(descripcion);
            filas[j].tvUnidad.setText(unidades[j]);
            filas[j].tvPu.setText(df.format(precios[j]));
            // Green when exacto is 1, light red for any other value.
            filas[j].setColorRowTabla(thisContext.getResources().getColor(exacto[j] == 1 ? R.color.palegreen : R.color.redlight));
            contenedorApu.addView(filas[j]);
        }
        // Must follow the loop, since it walks filas to fill each row's quantity.
        actualizarCantidad(cantidadApu);

        // El aviso de deslizar el cuadro se muestra una vez por ejecucion.
        if (!((VariablesGlobales) requireActivity().getApplication()).isDeslizarCuadroModificarApu()) {
            ((VariablesGlobales) requireActivity().getApplication()).setDeslizarCuadroModificarApu(true);
            Toast.makeText(thisContext, "Deslice el cuadro horizontalmente para ver todas las columnas", Toast.LENGTH_LONG).show();
        }

        btnGenerador.setVisibility(bundle.getBoolean(ElegirActividad.USO_GENERADOR) ? View.VISIBLE : View.GONE);
        btnGenerador.setOnClickListener(v -> startActivityForResult(new Intent(thisContext, Generador.class), GENERADOR_INTENT));
        // Ambos botones se apagan al pulsarse, para que la siguiente fila se pida una sola vez.
        btnCancelar.setOnClickListener(v -> {
            btnAceptar.setEnabled(false);
            btnCancelar.setEnabled(false);
            intentoActividad.intento();
        });
        btnAceptar.setOnClickListener(v -> {
            btnAceptar.setEnabled(false);
            btnCancelar.setEnabled(false);
            guardarActividad();
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        datos.close();
    }

    /**
     * Sets the activity's quantity and makes each row's quantity follow it (its quantity per unit
     * times the activity's quantity).
     */
    private void actualizarCantidad(float cantidad) {
        // Kept in the field so that saving uses the generated quantity, not the bundle's.
        cantidadApu = cantidad;
        tvCantidad.setText(df.format(cantidad));
        for (int j = 0; j < filas.length; j++) {
            filas[j].tvCantidad.setText(df.format(cantidadPorUnidad[j] * cantidad));
        }
    }

    /**
     * Replaces the activity in the open project's three tables and sends them to the server, whose
     * answer runs the callback.
     */
    private void guardarActividad() {
        // The three table names are built from the open file's name.
        String archivo = ((VariablesGlobales) requireActivity().getApplication()).getNombreArchivoAbierto();
        String[] idApu = {String.valueOf(bundle.getInt(ElegirActividad.ID_APU))};
        for (String tabla : new String[]{"apus_", "apu_insumo_", "apu_insumo_cantidad_"}) {
            datos.base_apus.delete(DbHelper.identificador(tabla + archivo), "id_apu=?", idApu);
        }
        ContentValues valuesApu = new ContentValues();
        valuesApu.put("id_apu", idApu[0]);
        valuesApu.put("nombre_apu", bundle.getString(ElegirActividad.DESCRIPCION_APU));
        valuesApu.put("unidad_apu", bundle.getString(ElegirActividad.UNIDAD_APU));
        valuesApu.put("categoria", bundle.getInt(ElegirActividad.CATEGORIA_APU));
        // refuerzo comes from the catalogue query in onCreateView, not from the bundle.
        valuesApu.put("refuerzo", refuerzo);
        valuesApu.put("imagen", bundle.getString(ElegirActividad.IMAGEN_APU));
        datos.base_apus.insert(DbHelper.identificador("apus_" + archivo), null, valuesApu);

        // Las cantidades van como texto, igual que en la descarga del proyecto: la columna REAL
        // guarda el decimal que se ve (0.8 y no 0.800000011920929).
        ContentValues valuesCantidad = new ContentValues();
        valuesCantidad.put("id_apu", idApu[0]);
        valuesCantidad.put("cantidad", String.valueOf(cantidadApu));
        datos.base_apus.insert(DbHelper.identificador("apu_insumo_cantidad_" + archivo), null, valuesCantidad);

        // Same row order as the arrays read in onCreateView, so index j matches filas[j].
        int[] idInsumo = bundle.getIntArray(ElegirActividad.ARRAY_ID_INSUMO_APU);
        int[] idApb = bundle.getIntArray(ElegirActividad.ARRAY_ID_APB_APU);
        int[] exacto = bundle.getIntArray(ElegirActividad.ARRAY_EXACTO_APU);
        for (int j = 0; j < filas.length; j++) {
            ContentValues valuesApuInsumo = new ContentValues();
            valuesApuInsumo.put("id_apu", idApu[0]);
            valuesApuInsumo.put("id_insumo", idInsumo[j]);
            valuesApuInsumo.put("id_apb", idApb[j]);
            // The per-unit quantity, not the shown one. The activity quantity is stored once in
            // apu_insumo_cantidad.
            valuesApuInsumo.put("cantidad", String.valueOf(cantidadPorUnidad[j]));
            valuesApuInsumo.put("exacto", exacto[j]);
            datos.base_apus.insert(DbHelper.identificador("apu_insumo_" + archivo), null, valuesApuInsumo);
        }

        VariablesGlobales globales = (VariablesGlobales) requireActivity().getApplication();
        // If building the JSON fails, no request is sent and the callback never runs, so both
        // buttons stay disabled.
        try {
            // guardar_proyecto.php reemplaza todo el contenido del proyecto en el servidor
            String address = "https://datos.example/dev/guardar_proyecto.php?id_proyectos=" + globales.getIdArchivoAbierto()
                    + "&user_creador=" + Uri.encode(globales.getUsuarioConectado())
                    + "&apus=" + Uri.encode(tablaJson("apus_" + archivo, COLUMNAS_APUS))
                    + "&apu_insumo=" + Uri.encode(tablaJson("apu_insumo_" + archivo, COLUMNAS_APU_INSUMO))
                    + "&apu_insumo_cantidad=" + Uri.encode(tablaJson("apu_insumo_cantidad_" + archivo, COLUMNAS_APU_INSUMO_CANTIDAD));
            // Its status text goes to a TextView outside any layout, so nothing shows on this
            // screen. The callback runs on the server's answer.
            JsonActividadesUser jsonGuardarProyecto = new JsonActividadesUser(address, thisContext, intentoActividad, "modificar_propiedades_proyecto", new TextView(thisContext));
            jsonGuardarProyecto.execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * All rows of a project table as a JSON array of objects with the given columns, each value as
     * text, the shape proyectos_user.php gives back.
     */
    private String tablaJson(String tabla, String[] columnas) throws JSONException {
        JSONArray filasJson = new JSONArray();
        // Column order in the SELECT gives the index i read below.
        Cursor cursorTabla = datos.base_apus.rawQuery("SELECT " + String.join(",", columnas) + " FROM " + DbHelper.identificador(tabla) + ";", null);
        while (cursorTabla.moveToNext()) {
            JSONObject fila = new JSONObject();
            for (int i = 0; i < columnas.length; i++) {
                // String.valueOf turns a null cell into the text "null".
                fila.put(columnas[i], String.valueOf(cursorTabla.getString(i)));
            }
            filasJson.put(fila);
        }
        cursorTabla.close();
        return filasJson.toString();
    }

    /**
     * One supply or APB row: description, unit, quantity and unit price, in the header's columns.
     */
    static class FilaApuInsumo extends TableRow {
        TextView tvDescripcion, tvUnidad, tvCantidad, tvPu;

        /**
         * layoutParams needs at least four entries, in header order. The same instances are shared
         * by every row.
         */
        FilaApuInsumo(Context context, ViewGroup.LayoutParams[] layoutParams) {
            super(context);
            tvDescripcion = new TextView(context);
            tvUnidad = new TextView(context);
            tvCantidad = new TextView(context);
            tvPu = new TextView(context);
            TextView[] celdas = {tvDescripcion, tvUnidad, tvCantidad, tvPu};
            for (int i = 0; i < celdas.length; i++) {
                celdas[i].setLayoutParams(layoutParams[i]);
                addView(celdas[i]);
            }
        }

        /**
         * Colour is set on each cell, so the whole row shows it.
         */
        void setColorRowTabla(int color) {
            tvDescripcion.setBackgroundColor(color);
            tvUnidad.setBackgroundColor(color);
            tvCantidad.setBackgroundColor(color);
            tvPu.setBackgroundColor(color);
        }
    }
}
