/*
 * Callback reporting whether a session is set, with its nickname.
 */
package com.brarofen;

public interface ModificarSesion {
    void modificarSecion(boolean sesionSet, String nickname);
}
