/*
 * Shows a single-choice list of search results and reports the picked id through
 * SeleccionBusqueda.seleccion. Labels and ids come in as parallel arrays; each index gets a
 * RadioButton whose view id is that index, so the checked id maps straight back into idSeleccion.
 * Optional setup calls (mostrarImagenApu, setEliminable) must come before the dialog is built,
 * because onCreateDialog reads the fields they set. For APU searches a long press opens a
 * CuadroAyuda whose title is read from the local database. Accepting with nothing checked and
 * cancelling both report -1 with SELECT_NULL.
 */
package com.brarofen;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;

public class CuadroBusquedas extends CuadroBase {

    /**
     * Parallel to idSeleccion: the label at index i belongs to the id at index i, and the loop
     * reads one label for each id.
     */
    private final String[] itemsSeleccion;
    private final Context context;
    private final String titulo;
    private final String aceptar;
    private final String cancelar;
    private final SeleccionBusqueda seleccionBusqueda;
    private final int tipoBusqueda;
    private final int[] idSeleccion;
    /**
     * Sized from idSeleccion, so the number of buttons equals the number of ids.
     */
    private final RadioButton[] radioItems;
    private DbHelper dbHelper;
    private BajarImagen[] bajarImagens;

    private boolean mostrarImagenApu = false;
    private RadioGroup  radioCuadro;
    /**
     * Indexed like the items; a true entry draws that item's text in the accent color.
     */
    private boolean[] eliminable;


    CuadroBusquedas(String titulo, String aceptar, String cancelar, Context context,
                           SeleccionBusqueda seleccionBusqueda, int tipoBusqueda, int[] idSeleccion, String[] itemsSeleccion)
    {
        this.titulo=titulo;
        this.aceptar =aceptar;
        this.cancelar=cancelar;
        this.context=context;
        this.seleccionBusqueda=seleccionBusqueda;
        this.tipoBusqueda=tipoBusqueda;
        this.idSeleccion=idSeleccion;
        this.itemsSeleccion=itemsSeleccion;
        radioItems = new RadioButton[idSeleccion.length];
        mostrarImagenApu =false;
        // A database helper is only built when a context is given; the no-argument path leaves it
        // null.
        dbHelper=context!=null ? new DbHelper(context) : null;
    }

    /**
     * Used only by the system when it recreates the fragment; onCreate then closes it.
     */
    public CuadroBusquedas()
    {
        // An empty id array lets the constructor size radioItems without failing on a null array.
        this(null, null, null, null, null, 0, new int[0], null);
    }

    void mostrarImagenApu(boolean mostrar)
    {
        mostrarImagenApu =mostrar;
        // The download array is only allocated here, so this call with true must happen before
        // onCreateDialog; slots are filled only for APU and category searches.
        if (mostrarImagenApu) bajarImagens = new BajarImagen[idSeleccion.length];
    }

    void setEliminable(boolean[] eliminable){
        this.eliminable=eliminable;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        @SuppressLint("InflateParams") final View prompView = LayoutInflater.from(context).inflate(R.layout.dialog_busquedas, null);

        radioCuadro=prompView.findViewById(R.id.radio_busquedas);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        // Clears any children the layout already placed in the group so only the generated buttons
        // remain.
        radioCuadro.removeAllViews();

        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.MATCH_PARENT,
                RadioGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(3));

        for (int ii=0;ii<radioItems.length;ii++){
            radioItems[ii] = new RadioButton(context);
            radioItems[ii].setText(itemsSeleccion[ii]);
            // The view id equals the index, e.g. the third button gets id 2 and, when checked,
            // selects idSeleccion[2].
            radioItems[ii].setId(ii);

            radioItems[ii].setBackground(requireActivity().getDrawable(R.drawable.radio_flat_selector));

            radioItems[ii].setLayoutParams(params);
            radioItems[ii].setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));

            if (mostrarImagenApu){
                if (tipoBusqueda==SeleccionBusqueda.SELECT_APU){
                    // The image file name is built from the item's id, e.g. id 17 gives apu17.jpg.
                    String urlImagen = "https://datos-obra.example/dev/imagenes/apus/apu"+idSeleccion[ii] +".jpg";
                    bajarImagens[ii] = new BajarImagen( urlImagen,  radioItems[ii], getResources());
                    bajarImagens[ii].execute();
                }
                if (tipoBusqueda==SeleccionBusqueda.SELECT_CATEGORIA){
                    String urlImagen = "https://datos-obra.example/dev/imagenes/categorias/cat"+idSeleccion[ii] +".jpg";
                    bajarImagens[ii] = new BajarImagen( urlImagen,  radioItems[ii], getResources());
                    bajarImagens[ii].execute();
                }
            }

            if (eliminable!=null){
                if (eliminable[ii]) radioItems[ii].setTextColor(getResources().getColor(R.color.colorAccent));
            }

            if (tipoBusqueda==SeleccionBusqueda.SELECT_APU)
                radioItems[ii].setOnLongClickListener(v -> {

                    // The loop index cannot be captured by the lambda, so the pressed view is
                    // located again in radioItems to recover its index.
                    int ii_cursor= Arrays.asList(radioItems).indexOf(v);

                    String urlayuda="https://datos-obra.example/ayuda.php?id="+ idSeleccion[ii_cursor];

                    // Reads the APU name for the help dialog's title; the first row is read after
                    // moveToFirst.
                    Cursor cursorNombreApu = dbHelper.base_apus.rawQuery(
                            "SELECT nombre_apu FROM apus WHERE id_apu="+idSeleccion[ii_cursor]+";", null);
                    cursorNombreApu.moveToFirst();

                    CuadroAyuda cuadroAyuda=new CuadroAyuda(cursorNombreApu.getString(0),
                            "Aceptar",urlayuda, context);
                    cuadroAyuda.show(getParentFragmentManager(),null);

                    cursorNombreApu.close();

                    // Returning false leaves the long press unconsumed.
                    return false;
                });

            radioCuadro.addView(radioItems[ii]);
        }

        builder.setView(prompView);

        builder.setTitle(titulo).setPositiveButton(aceptar, (dialog, id) -> {
            // -1 means no button is checked.
            if (radioCuadro.getCheckedRadioButtonId()!=-1){
                int idSeleccionado= idSeleccion[radioCuadro.getCheckedRadioButtonId()];
                seleccionBusqueda.seleccion(idSeleccionado, tipoBusqueda);
            }else seleccionBusqueda.seleccion(-1,SeleccionBusqueda.SELECT_NULL);
        })
                .setNegativeButton(cancelar, (dialog, id) -> {
                    seleccionBusqueda.seleccion(-1,SeleccionBusqueda.SELECT_NULL);
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = requireContext().getResources().getDisplayMetrics();
        // Scales by xdpi over the 160 baseline, e.g. 5 dp at xdpi 320 gives 10 px.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any image downloads still running once the fragment is destroyed.
        if (mostrarImagenApu)
            for (BajarImagen imagen : bajarImagens) imagen.cancel(true);
    }
}
