/*
 * Single-method callback that passes a registration outcome as one boolean.
 */
package com.brarofen;

public interface RegistroUsuario {

        void registrar(boolean exictoso);
}
