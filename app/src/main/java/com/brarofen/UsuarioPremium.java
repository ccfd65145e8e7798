/*
 * Callback that passes one boolean to its implementer through usuarioPremium.
 */
package com.brarofen;

public interface UsuarioPremium {
    void usuarioPremium(boolean USUARIO_PREMIUM);
}
