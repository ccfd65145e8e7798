package com.brarofen;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date picker for the project dates. The chosen date goes back to the same EditText as yyyy-MM-dd,
 * the form SQLite's DATE() reads. Arguments live only in fields, as in MsgBox.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private SetFecha setFecha;
    private EditText editTextFecha;

    /**
     * Must be called before show. editTextFecha is not written here; it is handed back with the
     * date so the receiver knows which field to fill.
     */
    public void setSetFecha(SetFecha setFecha, EditText editTextFecha) {
        this.setFecha = setFecha;
        this.editTextFecha = editTextFecha;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar hoy = Calendar.getInstance();
        // Always opens on today's date, not on the date already in the field.
        return new DatePickerDialog(requireActivity(), this, hoy.get(Calendar.YEAR), hoy.get(Calendar.MONTH), hoy.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int anio, int mes, int dia) {
        // el mes de DatePicker empieza en 0
        setFecha.setFecha(String.format(Locale.US, "%04d-%02d-%02d", anio, mes + 1, dia), editTextFecha);
    }
}
