/*
 * Callback that hands over a date string together with the EditText it belongs to.
 */
package com.brarofen;

import android.widget.EditText;

public interface SetFecha {
    void setFecha(String fecha, EditText editTextFecha);
}
