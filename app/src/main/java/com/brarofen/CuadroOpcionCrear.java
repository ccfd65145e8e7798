/*
 * Shows a two-button alert with an icon, title and message, all given to the constructor. The
 * positive button calls intento on the given IntentoActividad, and the negative one only closes
 * the dialog.
 */
package com.brarofen;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

public class CuadroOpcionCrear extends CuadroBase {

    private String mensaje;
    private String aceptar;
    private String cancelar;
    private String titulo;

    private IntentoActividad intentoCrear;


    CuadroOpcionCrear(String titulo, String mensaje, String aceptar, String cancelar, IntentoActividad intentoCrear){
        this.mensaje = mensaje;
        this.aceptar = aceptar;
        this.cancelar = cancelar;
        this.titulo = titulo;
        this.intentoCrear = intentoCrear;
    }

    /**
     * Used only by the system when it recreates the fragment; onCreate then closes it.
     */
    public CuadroOpcionCrear(){
        this(null, null, null, null, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireActivity throws when the fragment is not attached to an activity, so the dialog
        // is only built while attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        builder.setIcon(R.drawable.ic_sin_conexion_24dp);
        builder.setMessage(mensaje)
                .setTitle(titulo)
                .setPositiveButton(aceptar, (dialog, id) -> intentoCrear.intento())
                .setNegativeButton(cancelar, (dialog, id) -> {
                    //salir
                });

        return builder.create();
    }
}
