/*
 * Asks for a file name in a text field from save_dialog and returns it through
 * AbrirGuardarArchivo.abrirGuardar. Accepting passes the typed text with the action code given at
 * construction; cancelling passes an empty string with ACCION_NULL. setTextoDefault, called before
 * the dialog is shown, decides whether descripcion appears as a hint or as editable starting text.
 */
package com.brarofen;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

public class CuadroGuardarDoc extends CuadroBase {

    private final Context context;
    private final String titulo;
    private final String descripcion;
    /**
     * False shows descripcion only as a hint; true puts it into the field as text.
     */
    private boolean textoDefault=false;
    private final String aceptar;
    private final String cancelar;
    private final AbrirGuardarArchivo abrirGuardarArchivo;
    /**
     * Returned unchanged on accept so the callback can tell which request this dialog was for.
     */
    private final int accion;

    CuadroGuardarDoc(String titulo, String descripcion, String aceptar, String cancelar, Context context,
                     AbrirGuardarArchivo resultadoSave,int accion)
    {
        this.descripcion=descripcion;
        this.context=context;
        this.aceptar=aceptar;
        this.cancelar=cancelar;
        this.titulo=titulo;
        abrirGuardarArchivo=resultadoSave;
        this.accion=accion;
    }

    /**
     * Used only by the system when it recreates the fragment; onCreate then closes it.
     */
    public CuadroGuardarDoc()
    {
        this(null, null, null, null, null, null, 0);
    }

    public void setTextoDefault(boolean valor){
        textoDefault=valor;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        @SuppressLint("InflateParams") final View prompView = LayoutInflater.from(context).inflate(R.layout.save_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        builder.setView(prompView);

        final EditText imputArchivo= prompView.findViewById(R.id.et_nombre_archivo_pdf);
        // With a hint, accepting without typing returns an empty string; with prefilled text,
        // accepting unchanged returns descripcion.
        if (!textoDefault)
            imputArchivo.setHint(descripcion);
        else imputArchivo.setText(descripcion);

        // The field is read when the button is pressed, so edits up to that moment are included.
        builder.setTitle(titulo).setPositiveButton(aceptar, (dialog, id) -> abrirGuardarArchivo.abrirGuardar(imputArchivo.getText().toString(),
                accion))
                .setNegativeButton(cancelar, (dialog, id) -> {
                    // User cancelled the dialog
                    abrirGuardarArchivo.abrirGuardar("",AbrirGuardarArchivo.ACCION_NULL);
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
