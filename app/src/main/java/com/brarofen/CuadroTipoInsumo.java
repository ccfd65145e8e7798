/*
 * Asks the user to choose an insumo type with three radio buttons from the select_tipo layout and
 * reports the choice to a SeleccionTipoInsumo callback. The accept button calls seleccionar with
 * the constant of each checked button, and cancel calls it with SELECCION_NULL, so the caller
 * learns of both outcomes. Title, button texts, context and callback come from the constructor and
 * are kept in fields.
 */
package com.brarofen;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

public class CuadroTipoInsumo extends CuadroBase {
    private Context context;
    private LayoutInflater layInf;
    private View prompView;
    private String titulo;
    private String aceptar;
    private String cancelar;
    private SeleccionTipoInsumo  seleccionTipoInsumo;
    private int tipoSeleccionado;


    public CuadroTipoInsumo(String titulo, String aceptar, String cancelar, Context context, SeleccionTipoInsumo seleccionTipoInsumo, int tipoSeleccionado){
        this.context = context;
        this.aceptar = aceptar;
        this.cancelar = cancelar;
        this.titulo = titulo;
        this.seleccionTipoInsumo = seleccionTipoInsumo;
        this.tipoSeleccionado = tipoSeleccionado;
    }

    /**
     * Used only by the system when it recreates the fragment; onCreate then closes it.
     */
    public CuadroTipoInsumo(){
        this(null, null, null, null, null, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflates with the context given to the constructor, passing no parent because the
        // AlertDialog hosts the view.
        layInf = LayoutInflater.from(context);
        prompView = layInf.inflate(R.layout.select_tipo, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(prompView);

        final RadioButton radioMaterial =  prompView.findViewById(R.id.rb_material);
        final RadioButton radioManoObra = prompView.findViewById(R.id.rb_mano_obra);
        final RadioButton radioEquipo = prompView.findViewById(R.id.rb_equipo);

        // With no button checked, accept calls seleccionar not at all, so the caller hears nothing
        // in that case.
        builder.setTitle(titulo)
                .setPositiveButton(aceptar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id){
                        // The three checks are separate ifs, so seleccionar is called once for
                        // each checked button.
                        if (radioMaterial.isChecked()){
                            seleccionTipoInsumo.seleccionar(SeleccionTipoInsumo.SELECCION_MATERIAL);
                        }
                        if (radioManoObra.isChecked()){
                        seleccionTipoInsumo.seleccionar(SeleccionTipoInsumo.SELECCION_MANO_OBRA);
                        }
                        if (radioEquipo.isChecked()){
                        seleccionTipoInsumo.seleccionar(SeleccionTipoInsumo.SELECCION_EQUIPO);
                        }
                    }
                }).setNegativeButton(cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id){
                        // Cancel reports SELECCION_NULL instead of staying silent, so the caller
                        // can tell a cancelled choice apart from a made one.
                        seleccionTipoInsumo.seleccionar(SeleccionTipoInsumo.SELECCION_NULL);
                    }
                });

        return builder.create();
    }
}
