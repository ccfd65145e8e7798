package com.brarofen;

/**
 * Selection callback from the search; the constants identify what kind of id idSeleccionado carries,
 * with SELECT_NULL for no selection.
 */
public interface SeleccionBusqueda {
    int SELECT_APU = 1;
    int SELECT_APB = 3;
    int SELECT_CATEGORIA = 2;
    int SELECT_INSUMO = 0;
    int SELECT_NULL = -1;
    void seleccion (int idSeleccionado, int tipoSeleccion);
}
