/*
 * Callback for applying one of the action codes below to an item by index.
 */
package com.brarofen;

public interface ModificarAnalisisPrecio {
    int ACCION_CONVERT = 0;
    int ACCION_DELETE = 1;
    int ACCION_CANCEL = 2;
    int ACCION_NULL = -1;
    void modificarInsumo(int indiceInsumo, int accion);
}
