/*
 * Callback receiving a boolean for whether the version is current, plus an integer base version.
 */
package com.brarofen;

public interface VerificarVersion {
    void versionActualizada(boolean isActualizada, int versionBase);
}
