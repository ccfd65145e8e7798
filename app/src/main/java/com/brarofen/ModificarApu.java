package com.brarofen;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** PROVISIONAL: lo completa el issue [activities]. */
public class ModificarApu extends Fragment {
    private Bundle bundle;
    private IntentoActividad intentoActividad;

    void putBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    void intentoAgregarActividad(IntentoActividad intentoActividad) {
        this.intentoActividad = intentoActividad;
    }
}
