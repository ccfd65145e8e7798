/*
 * Callback reporting, for a list position, whether a deletion happened.
 */
package com.brarofen;

public interface EliminarObjeto {

    void eliminarObjeto(int indiceLista, boolean seElimino);

}
