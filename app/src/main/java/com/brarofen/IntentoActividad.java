/*
 * Single no-argument callback used to run a deferred step, such as opening a screen.
 */
package com.brarofen;

public interface IntentoActividad {
    public void intento();
}
