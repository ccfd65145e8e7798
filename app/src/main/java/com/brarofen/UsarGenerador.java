/*
 * Callback that receives an array of ids and an array of float quantities; it is Serializable.
 */
package com.brarofen;

import java.io.Serializable;

public interface UsarGenerador extends Serializable{
    void actualizar(String[] id, float[] Cantid);
}
