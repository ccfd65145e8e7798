/*
 * Callback that receives a URL together with one of the three action codes declared below.
 */
package com.brarofen;

public interface AbrirGuardarArchivo {
    int ACCION_NULL = -1;
    int ACCION_GUARDAR = 0;
    int ACCION_ABRIR = 1;
    void abrirGuardar(String url, int accion);
}
