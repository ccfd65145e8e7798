package com.brarofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;

import com.brarofen.stubs.ServidorSustituto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;



/** La verificacion de sesion unica: al volver a cada pantalla y en el trabajo programado. */
@RunWith(Corredor.class)
public class SesionTest {
    private static final String OTRO = "Seras desconectado por otro dispositivo";
    private ActivityController<MainActivity> inicio;

    @Before
    public void servidor() {
        Pruebas.servidor();
        // Every test starts logged in with a free account.
        inicio = Pruebas.iniciarSesion(0);
    }

    private static GestorDeArchivos gestor() {
        return Robolectric.buildActivity(GestorDeArchivos.class).setup().get();
    }

    private static void otroDispositivo() {
        // Changing the device in the first usuarios row makes the next session check fail.
        ServidorSustituto.filas("usuarios").get(0).put("dispositivo", "otro");
    }

    @Test
    public void mismoDispositivoSigueConLaAccionEnEspera() {
        GestorDeArchivos g = gestor();
        g.findViewById(R.id.img_nuevo_archivo).performClick();
        Pruebas.esperar(() -> Pruebas.dialogo(g) != null);
        EditText nombre = Pruebas.dialogo(g).findViewById(R.id.et_nombre_archivo_pdf);
        assertEquals("Nombre del Archivo a Guardar", nombre.getHint().toString());
        // With the same device, the dialog of the pending action opens and the screen stays open.
        assertFalse(g.isFinishing());
    }

    @Test
    public void otroDispositivoCierraSinLaAccionEnEspera() {
        otroDispositivo();
        int antes = ShadowToast.shownToastCount();
        GestorDeArchivos g = gestor();
        g.findViewById(R.id.img_nuevo_archivo).performClick();
        // un aviso por la verificacion de onResume y otro por la del boton
        Pruebas.esperar(() -> ShadowToast.shownToastCount() - antes == 2);
        assertEquals(OTRO, ShadowToast.getTextOfLatestToast());
        assertTrue(g.isFinishing());
        assertNull(Pruebas.dialogo(g));
    }

    @Test
    public void errorDeRedCierra() throws Exception {
        Pruebas.sinConexion(() -> {
            GestorDeArchivos g = gestor();
            // The connection for the check fails, which shows the system-error toast and closes
            // the screen.
            Pruebas.esperar(() -> "Seras desconectado por un error del sistema".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(g.isFinishing());
        });
    }

    @Test
    public void sinSesionLasPantallasNoLaReabren() {
        Intent elegir = new Intent(RuntimeEnvironment.getApplication(), ElegirActividad.class).putExtra("posicion_cursor", 1);
        ActivityController<GestorDeArchivos> gestor = Robolectric.buildActivity(GestorDeArchivos.class).setup();
        // un proyecto abierto, que Presupuesto lee al crearse
        gestor.get().abrirGuardarArchivo.abrirGuardar("obra", 0);
        // Waits until the project row has been added.
        Pruebas.esperar(() -> gestor.get().contenedor.getChildCount() == 1);
        // Each screen is paused before logout so that resuming it runs its session check again.
        List<ActivityController<?>> pantallas = Arrays.asList(gestor.pause(),
                Robolectric.buildActivity(SecondActivity.class).setup().pause(),
                Robolectric.buildActivity(ProjectSettings.class).setup().pause(),
                Robolectric.buildActivity(ElegirActividad.class, elegir).setup().pause(),
                Robolectric.buildActivity(Presupuesto.class).setup().pause());
        // cerrar sesion: el inicio vuelve al frente
        inicio.newIntent(new Intent(inicio.get(), MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        VariablesGlobales globales = (VariablesGlobales) RuntimeEnvironment.getApplication();
        for (ActivityController<?> pantalla : pantallas) {
            // Clears earlier starts so that only the start caused by resume is checked.
            shadowOf(pantalla.get()).clearNextStartedActivities();
            pantalla.resume();
            // The class name in the message identifies which screen failed.
            assertFalse(pantalla.get().getLocalClassName(), globales.isConectado());
            assertEquals(MainActivity.class.getName(), shadowOf(pantalla.get()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void trabajoProgramadoAbreExiterSiCambiaElDispositivo() {
        BackgroundJobService trabajo = Robolectric.buildService(BackgroundJobService.class).create().get();
        // The job is started with null parameters.
        trabajo.onStartJob(null);
        Pruebas.esperar(() -> trabajo.jsonUsuarioDuplicado != null
                && trabajo.jsonUsuarioDuplicado.getStatus() == AsyncTask.Status.FINISHED);
        // With the same device, the job starts nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        otroDispositivo();
        trabajo.onStartJob(null);
        Intent[] salida = new Intent[1];
        Pruebas.esperar(() -> (salida[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Exiter.class.getName(), salida[0].getComponent().getClassName());
        // The exit screen clears the task.
        assertTrue((salida[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // y la siguiente verificacion queda programada
        JobScheduler js = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        // Only the first pending job is checked.
        assertEquals(BackgroundJobService.class.getName(), js.getAllPendingJobs().get(0).getService().getClassName());
    }
}
