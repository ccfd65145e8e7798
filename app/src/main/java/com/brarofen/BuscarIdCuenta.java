/*
 * Callback that receives a numeric id together with one of the three action codes declared.
 */
package com.brarofen;

public interface BuscarIdCuenta {
    int ACCION_NULL = -1;
    int ACCION_RENOVAR = 0;
    int ACCION_ABRIR_PERFIL = 1;
    void buscarIdCuenta(int id, int accion);
}
