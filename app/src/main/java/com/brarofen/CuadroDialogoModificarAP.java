/*
 * Asks what to do with an item of a price analysis and sends the choice to
 * ModificarAnalisisPrecio.modificarInsumo together with the stored index. Which constructor is
 * used sets the buttons: with a convert label the dialog offers convert, delete and cancel;
 * without it, convertir stays null and only delete and cancel appear. Each button reports an
 * action constant, with cancel sending ACCION_NULL, so the caller always learns how the dialog
 * closed.
 */
package com.brarofen;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

public class CuadroDialogoModificarAP extends CuadroBase {

    private String mensaje;
    private String eliminar;
    private String cancelar;
    private String titulo;
    /**
     * Null when the shorter constructor is used; onCreateDialog checks this to choose the button
     * layout.
     */
    private String convertir;

    private ModificarAnalisisPrecio modificar;
    private int indiceActividad;


    CuadroDialogoModificarAP(String titulo, String mensaje, String convertir, String eliminar, String cancelar,ModificarAnalisisPrecio modificar,int indice_actividad){

        this.mensaje=mensaje;
        this.convertir=convertir;
        this.eliminar=eliminar;
        this.cancelar=cancelar;
        this.titulo=titulo;
        this.modificar=modificar;
        indiceActividad=indice_actividad;
    }

    /**
     * Leaves convertir null, which gives the two-button form.
     */
    CuadroDialogoModificarAP(String titulo, String mensaje, String eliminar, String cancelar,ModificarAnalisisPrecio modificar,int indice_actividad){

        this.mensaje=mensaje;
        this.eliminar=eliminar;
        this.cancelar=cancelar;
        this.titulo=titulo;
        this.modificar=modificar;
        indiceActividad=indice_actividad;
    }

    /**
     * Used only by the system when it recreates the fragment; onCreate then closes it.
     */
    public CuadroDialogoModificarAP(){
        // Seven arguments pick the constructor that also takes convertir, here set to null.
        this(null, null, null, null, null, null, 0);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        // With a convert option, delete moves to the neutral button; otherwise delete takes the
        // positive button.
        if (convertir != null)
            builder.setMessage(mensaje).setTitle(titulo).setPositiveButton(convertir, (dialog, id) -> modificar.modificarInsumo(indiceActividad,ModificarAnalisisPrecio.ACCION_CONVERT))
                    .setNeutralButton(eliminar, (dialog,id)->modificar.modificarInsumo(indiceActividad,ModificarAnalisisPrecio.ACCION_DELETE)).setNegativeButton(cancelar, (dialog, id) -> modificar.modificarInsumo(indiceActividad,ModificarAnalisisPrecio.ACCION_NULL));

        else
            builder.setMessage(mensaje).setTitle(titulo).setPositiveButton(eliminar, (dialog,id)->modificar.modificarInsumo(indiceActividad,ModificarAnalisisPrecio.ACCION_DELETE))
                    .setNegativeButton(cancelar, (dialog, id) -> modificar.modificarInsumo(indiceActividad,ModificarAnalisisPrecio.ACCION_NULL));


        // Create the AlertDialog object and return it
        return builder.create();
    }

}
