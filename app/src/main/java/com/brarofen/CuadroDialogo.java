package com.brarofen;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

/**
 * Yes or no confirmation dialog; the result goes to the EliminarObjeto callback together with the
 * stored index. The callback lives only in a field, so a fragment that the system recreates closes
 * itself.
 */
public class CuadroDialogo extends CuadroBase {

    private String mensaje;
    private String aceptar;
    private String cancelar;
    private String titulo;
    private EliminarObjeto eliminar;
    private int indiceActividad;


    CuadroDialogo(String titulo, String mensaje, String aceptar, String cancelar){

        this.mensaje=mensaje;
        this.aceptar=aceptar;
        this.cancelar=cancelar;
        this.titulo=titulo;
    }

    /**
     * Used only by the system when it recreates the fragment; onCreate then closes it.
     */
    public CuadroDialogo(){
        this(null, null, null, null);
    }


    /**
     * Must be called before the dialog is shown; otherwise either button dereferences a null
     * callback.
     */
    void accionEliminar(EliminarObjeto accionEliminar,int indice_actividad)
    {
        eliminar=accionEliminar;
        indiceActividad=indice_actividad;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        builder.setMessage(mensaje).setTitle(titulo).setPositiveButton(aceptar, (dialog, id) -> {
            // true means confirmed, and cancelling reports false for the same index, so the
            // callback always receives an answer.
            eliminar.eliminarObjeto(indiceActividad,true);
        })
                .setNegativeButton(cancelar, (dialog, id) -> {
                    // User cancelled the dialog
                    eliminar.eliminarObjeto(indiceActividad,false);
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

}
