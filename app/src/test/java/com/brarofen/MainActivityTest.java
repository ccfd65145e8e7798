/*
 * Robolectric tests of the startup screen MainActivity, checked against the rows of
 * ServidorSustituto that Pruebas.servidor() prepares before each test. They cover the catalogue
 * download, the maintenance, offline and new-version cases, failed and successful logins, a
 * network loss in the middle of a login, logout by a CLEAR_TOP Intent, the menu rows and the boot
 * receiver. Most tests set up server rows or accounts first and then build the activity, either
 * through Pruebas.inicio() or directly. Network work runs off the main thread, so the tests poll
 * the status text or the next started Intent with Pruebas.esperar. The results are read from three
 * places: the local database, the application object VariablesGlobales, and the JobScheduler.
 */
package com.brarofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.brarofen.stubs.ServidorSustituto;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** La pantalla de inicio: catalogo, inicio y cierre de sesion, datos del usuario y su menu. */
@RunWith(Corredor.class)
public class MainActivityTest {

    @Before
    public void servidor() {
        Pruebas.servidor();
    }

    /**
     * tabla is placed straight after FROM, so callers can add a WHERE clause, as in "insumos WHERE
     * id_insumo=900".
     */
    private static int filas(MainActivity main, String tabla) {
        try (Cursor c = main.dbHelper.base_apus.rawQuery("SELECT COUNT(*) FROM " + tabla, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Most outcomes are read from this status text, which the tests poll until the expected
     * message appears.
     */
    private static String estado(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tv_mensaje_main)).getText().toString();
    }

    private static VariablesGlobales globales() {
        // The cast assumes the test application is VariablesGlobales, which holds the session
        // state.
        return (VariablesGlobales) RuntimeEnvironment.getApplication();
    }

    @Test
    public void catalogoSeDescargaConLasFilasDelServidor() {
        MainActivity main = Pruebas.inicio().get();
        String[] tablas = {"categorias", "insumos", "apbs", "apb_insumo", "apus", "apu_insumo"};
        for (String tabla : tablas) {
            // For each catalogue table, the local row count must equal the server row count; the
            // table name is the failure message.
            assertEquals(tabla, ServidorSustituto.filas(tabla).size(), filas(main, tabla));
        }
        assertEquals(25, filas(main, "categorias"));
        // cambio_banner se guarda, asi la cache solo se limpia cuando el banner cambia
        assertEquals(1, filas(main, "db_caracteristicas WHERE cambio_banner=" + ServidorSustituto.filas("db_caracteristicas").get(0).get("cambio_banner")));
    }

    @Test
    public void mantenimientoDetieneLaDescarga() {
        // The maintenance flag is set on the first characteristics row before the activity is
        // built.
        ServidorSustituto.filas("db_caracteristicas").get(0).put("mantenimiento", "1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Pruebas.esperar(() -> estado(main).contains("mantenimiento"));
        // Under maintenance the login area is hidden and no catalogue rows are written.
        assertEquals(View.GONE, main.findViewById(R.id.layout_conectar).getVisibility());
        assertEquals(0, filas(main, "categorias"));
    }

    @Test
    public void sinConexionLoDiceEnPantalla() throws Exception {
        // The activity is built and checked inside sinConexion, so its requests run with the
        // network cut.
        Pruebas.sinConexion(() -> {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Pruebas.esperar(() -> estado(main).equals("Error de conexión"));
            assertEquals(View.GONE, main.findViewById(R.id.layout_conectar).getVisibility());
        });
    }

    @Test
    public void versionNuevaSeAvisaYElCatalogoSigue() {
        // A server version one above VariablesGlobales.version triggers the update notice, and the
        // catalogue download still completes.
        ServidorSustituto.filas("db_caracteristicas").get(0).put("version", String.valueOf(VariablesGlobales.version + 1));
        MainActivity main = Pruebas.inicio().get();
        assertEquals("Existe una nueva versión de la aplicación disponible", Pruebas.mensajeDialogo(main));
        assertEquals(25, filas(main, "categorias"));
    }

    @Test
    public void contrasenaIncorrectaOVaciaNoEntra() {
        ServidorSustituto.agregarCuenta(Pruebas.CORREO, Pruebas.CONTRASENA, 0, "2099-12-31 00:00:00");
        MainActivity main = Pruebas.inicio().get();
        Pruebas.conectar(main, Pruebas.CORREO, "otra");
        Pruebas.esperar(() -> estado(main).equals("Usuario y Contraseña Incorrectos"));
        ((TextView) main.findViewById(R.id.tv_mensaje_main)).setText("");
        Pruebas.conectar(main, Pruebas.CORREO, "");
        Pruebas.esperar(() -> estado(main).equals("Usuario y Contraseña Incorrectos"));
        assertFalse(globales().isConectado());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void suscripcionExpiradaNoEntra() {
        // This account's expiry is already past, so login stops at the expired message.
        ServidorSustituto.agregarCuenta(Pruebas.CORREO, Pruebas.CONTRASENA, 1, "2020-01-01 00:00:00");
        MainActivity main = Pruebas.inicio().get();
        Pruebas.conectar(main, Pruebas.CORREO, Pruebas.CONTRASENA);
        Pruebas.esperar(() -> estado(main).equals("Suscripcion Expirada"));
        assertFalse(globales().isConectado());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void inicioDeSesionCargaLosDatosDelUsuario() {
        ServidorSustituto.agregarCuenta(Pruebas.CORREO, Pruebas.CONTRASENA, 0, "2099-12-31 00:00:00");
        Map<String, String> insumo = ServidorSustituto.filas("insumos").get(0);
        // un insumo propio del usuario, un proyecto suyo y un precio suyo para un insumo master
        Map<String, String> propio = new java.util.HashMap<>(insumo);
        // The copy keeps the master insumo's columns but gets its own id and the user as creator,
        // so it counts as a user insumo.
        propio.put("id_insumo", "900");
        propio.put("user_creador", Pruebas.CORREO);
        ServidorSustituto.filas("insumos").add(propio);
        // The project helper from GestorDeArchivosTest adds a project owned by the user.
        GestorDeArchivosTest.proyecto("70", "casa", Pruebas.CORREO);
        // A per-user price for a master insumo; after login the local insumo must carry 77.5.
        Map<String, String> precio = new java.util.HashMap<>();
        precio.put("id_insumo", insumo.get("id_insumo"));
        precio.put("user_creador", Pruebas.CORREO);
        precio.put("precio_insumo", "77.5");
        ServidorSustituto.filas("precios_usuario").add(precio);

        ActivityController<MainActivity> inicio = Pruebas.inicio();
        MainActivity main = inicio.get();
        Pruebas.conectar(main, Pruebas.CORREO, Pruebas.CONTRASENA);
        Intent[] siguiente = new Intent[1];
        // Login ends by starting GestorDeArchivos, so the test waits for that Intent.
        Pruebas.esperar(() -> (siguiente[0] = shadowOf(main).getNextStartedActivity()) != null);

        assertEquals(GestorDeArchivos.class.getName(), siguiente[0].getComponent().getClassName());
        assertFalse(main.isFinishing());
        assertTrue(globales().isConectado());
        assertEquals(Pruebas.CORREO, globales().getUsuarioConectado());
        assertEquals(VariablesGlobales.getDeviceIMEI(false), globales().getImeiDisposictivo());
        assertEquals(1, filas(main, "insumos WHERE id_insumo=900"));
        assertEquals(1, filas(main, "mis_proyectos WHERE id_proyectos=70 AND nombre_archivo='casa'"));
        assertEquals(1, filas(main, "insumos WHERE id_insumo=" + insumo.get("id_insumo") + " AND precio_insumo=77.5"));
        // el dispositivo queda en el servidor para la verificacion de multiconexion
        assertEquals(VariablesGlobales.getDeviceIMEI(false), ServidorSustituto.filas("usuarios").get(0).get("dispositivo"));
        // y la verificacion en segundo plano queda programada una vez
        JobScheduler js = main.getSystemService(JobScheduler.class);
        // Exactly one pending job must exist after login.
        assertEquals(1, js.getAllPendingJobs().size());
        assertEquals(BackgroundJobService.class.getName(), js.getAllPendingJobs().get(0).getService().getClassName());

        // segundo inicio: el proyecto ya no tiene tablas locales y el insumo propio se borro en el servidor
        ServidorSustituto.filas("insumos").remove(propio);
        // This Intent logs the user out, as volverConClearTopCierraLaSesion shows, so the test
        // logs in again on the same activity.
        inicio.newIntent(new Intent(main, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        Pruebas.conectar(main, Pruebas.CORREO, Pruebas.CONTRASENA);
        Pruebas.esperar(() -> (siguiente[0] = shadowOf(main).getNextStartedActivity()) != null);
        // The user insumo removed from the server is also gone locally after the second login.
        assertEquals(0, filas(main, "insumos WHERE id_insumo=900"));
    }

    @Test
    public void errorDeRedAlBajarLosDatosDelUsuarioLoDiceEnPantalla() throws Exception {
        ServidorSustituto.agregarCuenta(Pruebas.CORREO, Pruebas.CONTRASENA, 0, "2099-12-31 00:00:00");
        MainActivity main = Pruebas.inicio().get();
        Pruebas.conectar(main, Pruebas.CORREO, Pruebas.CONTRASENA);
        // el servidor ya acepto la sesion (sin correr el hilo principal); la red cae antes de los datos del usuario
        long fin = System.currentTimeMillis() + 30000;
        while (ServidorSustituto.filas("usuarios").get(0).get("dispositivo").isEmpty() && System.currentTimeMillis() < fin) Thread.sleep(20);
        Pruebas.sinConexion(() -> Pruebas.esperar(() -> estado(main).equals("Error de conexión")));
        // The session stays marked as connected, but no next screen starts.
        assertTrue(globales().isConectado());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void volverConClearTopCierraLaSesion() {
        // iniciarSesion returns a controller whose activity already has a session.
        ActivityController<MainActivity> inicio = Pruebas.iniciarSesion(0);
        MainActivity main = inicio.get();
        assertTrue(globales().isConectado());
        TextView mensaje = main.findViewById(R.id.tv_mensaje_main);
        assertEquals("Sincronizando proyectos con el servidor", mensaje.getText().toString());
        // A CLEAR_TOP and SINGLE_TOP Intent delivered to the running activity ends the session,
        // shows the login area again and clears the password and the status.
        inicio.newIntent(new Intent(main, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        assertFalse(globales().isConectado());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_conectar).getVisibility());
        assertEquals("", ((EditText) main.findViewById(R.id.et_contrasena)).getText().toString());
        assertEquals("", mensaje.getText().toString());
    }

    @Test
    public void registroYOlvidoDeContrasena() {
        ServidorSustituto.agregarCuenta(Pruebas.CORREO, Pruebas.CONTRASENA, 0, "2099-12-31 00:00:00");
        MainActivity main = Pruebas.inicio().get();
        NavigationView menu = main.findViewById(R.id.navigation_view_main);
        // sin sesion el menu ofrece solo estas dos filas
        assertEquals(List.of("Registrarse", "Olvidé mi contraseña"), new ArrayList<>(Pruebas.filasMenu(menu).keySet()));

        ((EditText) main.findViewById(R.id.et_correo)).setText(Pruebas.CORREO);
        // An email the server already has produces a toast and starts nothing.
        Pruebas.filasMenu(menu).get("Registrarse").performClick();
        Pruebas.esperar(() -> "Este correo ya esta registrado".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());

        ((EditText) main.findViewById(R.id.et_correo)).setText("nuevo@obra.example");
        // A new email opens a page whose URL extra carries the registration path with the email as
        // a parameter; this happens asynchronously, hence the wait.
        Pruebas.filasMenu(menu).get("Registrarse").performClick();
        Intent[] pagina = new Intent[1];
        Pruebas.esperar(() -> (pagina[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertTrue(pagina[0].getStringExtra(MainActivity.URL_BUNDLE).contains("/registro.php?em="));

        Pruebas.filasMenu(menu).get("Olvidé mi contraseña").performClick();
        // The forgotten-password row starts UrlViewer right away, so no wait is needed.
        Intent olvido = shadowOf(main).getNextStartedActivity();
        assertEquals(UrlViewer.class.getName(), olvido.getComponent().getClassName());
        assertTrue(olvido.getStringExtra(MainActivity.URL_BUNDLE).endsWith("/camb_pass.php"));
    }

    @Test
    public void arranqueDelTelefonoProgramaLaVerificacion() {
        // The receiver is called directly with the boot action; it must schedule one job with a
        // positive minimum latency.
        new BootReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        JobScheduler js = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        assertEquals(1, js.getAllPendingJobs().size());
        assertTrue(js.getAllPendingJobs().get(0).getMinLatencyMillis() > 0);
    }
}
