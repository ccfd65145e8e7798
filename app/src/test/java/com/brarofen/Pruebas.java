package com.brarofen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.function.BooleanSupplier;

/** Ayudas comunes de las pruebas: esperar a las tareas de red y leer o pulsar los dialogos. */
final class Pruebas {
    private Pruebas() {}

    /** Corre el hilo principal hasta que la condicion se cumple (las AsyncTask van en hilos reales). */
    static void esperar(BooleanSupplier condicion) {
        long fin = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            if (System.currentTimeMillis() > fin) throw new AssertionError("tiempo agotado esperando");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** El AlertDialog del ultimo DialogFragment que se muestra, o null. */
    static AlertDialog dialogo(FragmentActivity actividad) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ultimo = null;
        for (Fragment f : actividad.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                Dialog d = ((DialogFragment) f).getDialog();
                if (d instanceof AlertDialog && d.isShowing()) ultimo = (AlertDialog) d;
            }
        }
        return ultimo;
    }

    /** El mensaje del dialogo que se muestra, o null. */
    static String mensajeDialogo(FragmentActivity actividad) {
        AlertDialog d = dialogo(actividad);
        if (d == null) return null;
        TextView tv = d.findViewById(android.R.id.message);
        return tv == null ? null : tv.getText().toString();
    }

    /** Pulsa un boton (AlertDialog.BUTTON_POSITIVE o BUTTON_NEGATIVE) del dialogo que se muestra. */
    static void pulsarDialogo(FragmentActivity actividad, int boton) {
        dialogo(actividad).getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
