/*
 * Callback that receives one of the SELECCION_ constants, or SELECCION_NULL (-1) when nothing is
 * chosen.
 */
package com.brarofen;

public interface SeleccionTipoInsumo {
    int SELECCION_MATERIAL = 0;
    int SELECCION_MANO_OBRA = 1;
    int SELECCION_EQUIPO = 2;
    int SELECCION_NULL = -1;
    void seleccionar (int tipo);
}
