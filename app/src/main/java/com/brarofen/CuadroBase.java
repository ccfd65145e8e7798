package com.brarofen;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialogs. Their texts and callbacks live only in fields, so a dialog that the
 * system recreates closes itself instead of showing an empty dialog.
 */
public class CuadroBase extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreado por el sistema: textos y acción no se guardaron, así que se cierra sin mostrarse.
        if (savedInstanceState != null) {
            // Turning off showsDialog before dismiss means the recreated fragment never creates or
            // shows a dialog built from its null fields.
            setShowsDialog(false);
            dismiss();
        }
    }
}
