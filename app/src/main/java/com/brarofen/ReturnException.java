/*
 * Single-method callback through which an Exception is handed to its implementer.
 */
package com.brarofen;

public interface ReturnException {

    void returnException(Exception e);
}
