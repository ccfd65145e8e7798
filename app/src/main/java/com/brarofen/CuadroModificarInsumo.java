package com.brarofen;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Dialog for editing an existing insumo. Call cargarDatos before it is shown so the fields are
 * filled in. Data and callback live only in fields, so a fragment that the system recreates closes
 * itself.
 */
public class CuadroModificarInsumo extends CuadroBase {
    private Context context;
    private LayoutInflater layInf;
    private View prompView;
    private String titulo;
    private String aceptar;
    private String cancelar;
    private String nombreInsumo;
    private String unidadInsumo;
    private float precioInsumo;
    private String tipoInsumo;
    private String userCreador;
    private int idInsumo;
    private int indiceTabla;
    private ActualizarInsumo actualizarInsumo;
    private int tipoSeleccionado;
    private DecimalFormat df;


    public CuadroModificarInsumo(String titulo, String aceptar, String cancelar, Context context, ActualizarInsumo actualizarInsumo, int tipoSeleccionado){
        this.context = context;
        this.aceptar = aceptar;
        this.cancelar = cancelar;
        this.titulo = titulo;
        this.actualizarInsumo = actualizarInsumo;
        this.tipoSeleccionado = tipoSeleccionado;

        // Shows at most three decimals, rounding up. For example, 2.0001 is shown as "2.001" and
        // 5.0 is shown as "5". The decimal point is always '.', which parseFloat reads back.
        df = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
        df.setRoundingMode(RoundingMode.CEILING);
    }

    /**
     * Used only by the system when it recreates the fragment; onCreate then closes it.
     */
    public CuadroModificarInsumo(){
        this(null, null, null, null, null, 0);
    }

    void cargarDatos(int idInsumo, String nombreIns, String unidadIns, float precioIns, String tipoIns, String userCreadorIns, int indiceTabla){
        nombreInsumo = nombreIns;
        unidadInsumo = unidadIns;
        precioInsumo = precioIns;
        tipoInsumo = tipoIns;
        userCreador = userCreadorIns;
        this.idInsumo = idInsumo;
        this.indiceTabla = indiceTabla;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        layInf = LayoutInflater.from(context);
        prompView = layInf.inflate(R.layout.dialog_modificar_insumo, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setView(prompView);

        RadioButton radioMaterial =  prompView.findViewById(R.id.rb_material_cr_insumos);
        RadioButton radioManoObra = prompView.findViewById(R.id.rb_mano_obra_cr_insumos);
        RadioButton radioEquipo = prompView.findViewById(R.id.rb_equipo_cr_insumos);

        EditText etNombreIns = prompView.findViewById(R.id.et_nombre_insumo_cuadro_editor);
        EditText etUnidadIns = prompView.findViewById(R.id.et_unidad_insumo_cuadro_editor);
        EditText etPrecioIns = prompView.findViewById(R.id.et_precio_insumo_cuadro_editor);

        etNombreIns.setText(nombreInsumo);
        etUnidadIns.setText(unidadInsumo);
        // Formats the price's own decimal value (its String form), not the float's binary tail, so
        // a price with up to three decimals is shown and saved unchanged.
        etPrecioIns.setText(df.format(new BigDecimal(String.valueOf(precioInsumo))));
        etPrecioIns.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // The codes are 0 = material, 1 = mano de obra, 2 = equipo. Any other value leaves the
        // radio buttons as the layout defines them.
        if (tipoSeleccionado == SeleccionTipoInsumo.SELECCION_MATERIAL){
            radioMaterial.setChecked(true);
            radioEquipo.setChecked(false);
            radioManoObra.setChecked(false);
        }else if (tipoSeleccionado == SeleccionTipoInsumo.SELECCION_MANO_OBRA){
            radioMaterial.setChecked(false);
            radioEquipo.setChecked(false);
            radioManoObra.setChecked(true);
        }else if(tipoSeleccionado == SeleccionTipoInsumo.SELECCION_EQUIPO){
            radioMaterial.setChecked(false);
            radioEquipo.setChecked(true);
            radioManoObra.setChecked(false);
        }

        builder.setTitle(titulo)
                .setPositiveButton(aceptar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id){
                        // If no radio button is checked, tipoInsumo keeps the value given to
                        // cargarDatos.
                        if (radioMaterial.isChecked()){
                            tipoInsumo = "mat";
                        }
                        if (radioManoObra.isChecked()){
                            tipoInsumo = "mo";
                        }
                        if (radioEquipo.isChecked()){
                            tipoInsumo = "eq";
                        }

                        nombreInsumo = etNombreIns.getText().toString();
                        unidadInsumo = etUnidadIns.getText().toString();
                        // An empty field or text that is not a number saves nothing: actualizar
                        // is not called.
                        try {
                            precioInsumo = Float.parseFloat(etPrecioIns.getText().toString());
                        } catch (NumberFormatException e) {
                            return;
                        }

                        actualizarInsumo.actualizar(idInsumo, nombreInsumo, unidadInsumo, precioInsumo, tipoInsumo, userCreador, indiceTabla);

                    }
                }).setNegativeButton(cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id){
                        //salir
                    }
                });

        return builder.create();
    }
}
