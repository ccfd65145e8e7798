/*
 * Callback through which a single integer count is passed to the implementer.
 */
package com.brarofen;

public interface ContadorActividades {
    void contadorActividades(int cantidad);
}
