package com.brarofen;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Simple alert dialog; arguments live only in fields, so a fragment that the system recreates
 * closes itself instead of showing an empty dialog.
 */
public class MsgBox extends CuadroBase {
    private final String mensaje;
    private final String aceptar;
    private final String titulo;
    private String cancelar;
    private IntentoActividad intentoActividad;

    public MsgBox(String titulo, String mensaje, String aceptar){
        this.mensaje = mensaje;
        this.aceptar = aceptar;
        this.titulo = titulo;
    }

    /**
     * Used only by the system when it recreates the fragment; onCreate then closes it.
     */
    public MsgBox(){
        this(null, null, null);
    }

    /**
     * Adds a cancel button and runs intentoActividad.intento() on accept.
     */
    public void setIntentoActividad(IntentoActividad intentoActividad, String cancelar){
        this.intentoActividad = intentoActividad;
        this.cancelar = cancelar;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // Without a callback only the accept button is shown and it just closes the dialog.
        if(intentoActividad != null){
            builder.setMessage(mensaje)
                    .setTitle(titulo)
                    .setPositiveButton(aceptar, (dialog, id) -> intentoActividad.intento())
                    .setNegativeButton(cancelar, (dialog, id) -> {
                    });
        } else{
            builder.setMessage(mensaje).setTitle(titulo).setPositiveButton(aceptar, (dialog, id) -> {});
        }
        return builder.create();
    }
}
