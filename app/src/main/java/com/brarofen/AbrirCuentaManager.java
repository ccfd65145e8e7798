/*
 * Callback that receives an email address together with one of the three action codes declared
 * here.
 */
package com.brarofen;

public interface AbrirCuentaManager {
    int ACCION_NULL = -1;
    int ACCION_RENOVAR = 0;
    int ACCION_ABRIR_PERFIL = 1;

    void abrirCuenta(String correo, int accion);
}
