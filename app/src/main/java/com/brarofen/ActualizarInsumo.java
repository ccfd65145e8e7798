/*
 * Callback that receives an integer id plus six values to apply to that record.
 */
package com.brarofen;

public interface ActualizarInsumo {
    void actualizar(int id, String nomIns, String descIns,
                    float costIns, String idUnidadIns, String idComIns,
                    int cantidadProduce);
}
