package com.brarofen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.view.menu.MenuView;

import com.brarofen.stubs.ServidorSustituto;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** Ayudas comunes de las pruebas: esperar a las tareas de red y leer o pulsar los dialogos. */
final class Pruebas {
    private Pruebas() {}

    /** Corre el hilo principal hasta que la condicion se cumple (las AsyncTask van en hilos reales). */
    static void esperar(BooleanSupplier condicion) {
        // Waits at most 30 seconds, then fails the test.
        long fin = System.currentTimeMillis() + 30000;
        while (true) {
            // Idles first so that results posted to the main thread run before the condition is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            if (System.currentTimeMillis() > fin) throw new AssertionError("tiempo agotado esperando");
            // The short sleep lets the background threads make progress between checks.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** El AlertDialog del ultimo DialogFragment que se muestra, o null. */
    static AlertDialog dialogo(FragmentActivity actividad) {
        // Idles so that a dialog that was just requested is already showing.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ultimo = null;
        for (Fragment f : actividad.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                Dialog d = ((DialogFragment) f).getDialog();
                // When more than one dialog is showing, the last one in fragment-manager order
                // wins.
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
        // Throws NullPointerException if no dialog is showing.
        dialogo(actividad).getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Las filas de opcion que la lista del menu lateral muestra, por titulo y en orden: la lista se
     * mide y ubica bien alta para que ponga todas sus filas, y una fila se pulsa con performClick.
     */
    static Map<String, View> filasMenu(NavigationView menu) {
        ViewGroup lista = (ViewGroup) menu.getChildAt(0);
        // The height is set far larger than needed so that every row is laid out, not only the
        // visible ones.
        lista.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 480, 20000);
        Map<String, View> filas = new LinkedHashMap<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            View fila = lista.getChildAt(i);
            // Only option rows are kept. If two rows share a title, the later one replaces the
            // earlier one in the map.
            if (fila instanceof MenuView.ItemView) filas.put(((MenuView.ItemView) fila).getItemData().getTitle().toString(), fila);
        }
        return filas;
    }

    static final String CORREO = "ana@obra.example";
    static final String CONTRASENA = "clave123";

    /** Pone el servidor sustituto en marcha y en su semilla. */
    static void servidor() {
        ServidorSustituto.iniciar();
        // Resets to the seed after starting, so every test begins from the same server data.
        ServidorSustituto.reiniciar();
    }

    /** MainActivity con el catalogo ya descargado del sustituto y el formulario a la vista. */
    static ActivityController<MainActivity> inicio() {
        ActivityController<MainActivity> inicio = Robolectric.buildActivity(MainActivity.class).setup();
        esperar(() -> inicio.get().findViewById(R.id.layout_conectar).getVisibility() == View.VISIBLE);
        return inicio;
    }

    /** Escribe correo y contrasena en MainActivity y pulsa el boton de inicio de sesion. */
    static void conectar(MainActivity main, String correo, String contrasena) {
        ((EditText) main.findViewById(R.id.et_correo)).setText(correo);
        ((EditText) main.findViewById(R.id.et_contrasena)).setText(contrasena);
        main.findViewById(R.id.btn_conectar).performClick();
    }

    /**
     * Inicio de sesion completo por MainActivity con una cuenta que la prueba agrega al sustituto
     * (estado 1 premium, 0 gratis); devuelve MainActivity cuando ya pidio GestorDeArchivos.
     */
    static ActivityController<MainActivity> iniciarSesion(int estado) {
        ServidorSustituto.agregarCuenta(CORREO, CONTRASENA, estado, "2099-12-31 00:00:00");
        ActivityController<MainActivity> inicio = inicio();
        MainActivity main = inicio.get();
        conectar(main, CORREO, CONTRASENA);
        Intent[] siguiente = new Intent[1];
        // The one-element array holds the intent, because a lambda cannot assign a local variable.
        esperar(() -> (siguiente[0] = shadowOf(main).getNextStartedActivity()) != null);
        // Any other screen means the login did not succeed as expected.
        if (!GestorDeArchivos.class.getName().equals(siguiente[0].getComponent().getClassName()))
            throw new AssertionError("no se abrio GestorDeArchivos");
        return inicio;
    }

    /** Corre la prueba sin certificados de confianza: toda conexion con el servidor falla de verdad. */
    static void sinConexion(Runnable prueba) throws Exception {
        KeyStore vacio = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty key store. The trust managers built from it reject
        // every certificate, so each HTTPS handshake fails.
        vacio.load(null, null);
        TrustManagerFactory confianza = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        confianza.init(vacio);
        SSLContext sinConfianza = SSLContext.getInstance("TLS");
        sinConfianza.init(null, confianza.getTrustManagers(), null);
        // Keeps the previous factory so it can be restored.
        SSLSocketFactory previa = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(sinConfianza.getSocketFactory());
        try {
            prueba.run();
        } finally {
            // Restores the previous factory even when the test fails, so later tests can connect
            // again.
            HttpsURLConnection.setDefaultSSLSocketFactory(previa);
        }
    }
}
