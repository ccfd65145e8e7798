package com.brarofen;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public class CuadroAbrirCuenta extends CuadroBase {
    private final String titulo,descripcion,aceptar,cancelar;
    private final Context context;
    private final AbrirCuentaManager abrirCuentaManager;
    private final int accion;
    private boolean textoDefault = false;

    public CuadroAbrirCuenta(String titulo, String descripcion, String aceptar, String cancelar, Context context,
                             AbrirCuentaManager abrirCuentaManager,int accion)
    {
        this.descripcion = descripcion;
        this.context = context;
        this.aceptar = aceptar;
        this.cancelar = cancelar;
        this.titulo = titulo;
        this.abrirCuentaManager = abrirCuentaManager;
        this.accion = accion;
    }

    /**
     * Used only by the system when it recreates the fragment; onCreate then closes it.
     */
    public CuadroAbrirCuenta()
    {
        this(null, null, null, null, null, null, 0);
    }

    /**
     *Permite poner la descripcion dada en el constructor
     * como texto del campo en lugar de como pista
     * @param textoDefault Si se activa para poner la descripcion en la etiqueta de nombre de archivo
     */
    public void setTextoDefault(boolean textoDefault)
    {
        this.textoDefault = textoDefault;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflar la vista del cuadro de dialogo
        LayoutInflater inflater = LayoutInflater.from(context);
        // No parent is given because the AlertDialog supplies the container for the custom view.
        View prompView = inflater.inflate(R.layout.save_dialog, null);

        // Uso del Builder para crear el cuadro de dialogo
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setView(prompView);

        // Asignar la informacion en el cuadro de dialogo
        EditText imputArchivo = prompView.findViewById(R.id.et_nombre_archivo_pdf);
        // By default the description is only a hint and the field starts empty. With textoDefault
        // on, it is prefilled and editable.
        if(!textoDefault)
            imputArchivo.setHint(descripcion);
        else
            imputArchivo.setText(descripcion);

        builder.setTitle(titulo)
                .setPositiveButton(aceptar, (dialog, id) -> {
                    // Ordenar para que el nombre de la cuenta ahora sea el proporcionado por el usuario
                    abrirCuentaManager.abrirCuenta(imputArchivo.getText().toString(),accion);
                })
                .setNegativeButton(cancelar,(dialog, id) -> {abrirCuentaManager.abrirCuenta("",AbrirCuentaManager.ACCION_NULL);});

        return builder.create();
    }
}
