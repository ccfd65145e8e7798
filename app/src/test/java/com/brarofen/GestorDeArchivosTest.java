/*
 * Robolectric tests of the project list in GestorDeArchivos, checked against two stores: the rows
 * of ServidorSustituto and the activity's local SQLite database base_apus. Before each test
 * Pruebas.servidor() prepares the fake server. Seeded projects go into the server list before the
 * activity is built, because the list is loaded when the screen opens. Much of the work finishes
 * off the main thread, so helpers poll with Pruebas.esperar until dialogs, rows or started Intents
 * appear. The helpers count rows with plain SQL, check whether a project's three tables exist,
 * read the text and colour of list rows, and drive the new-file dialog. Together they cover
 * listing, creating, deleting, opening and the later screens.
 */
package com.brarofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarofen.stubs.ServidorSustituto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** La lista de proyectos: mostrar, crear, eliminar y abrir un proyecto, y el paso hasta las categorias. */
@RunWith(Corredor.class)
public class GestorDeArchivosTest {

    /**
     * abrirGestor or the test body assigns this field; contar, tablas and lista all read through
     * it, so they fail until it is set.
     */
    private GestorDeArchivos gestor;

    @Before
    public void servidor() {
        Pruebas.servidor();
    }

    /** Un proyecto en el sustituto, con sus campos vacios y porcentajes en 0. */
    static Map<String, String> proyecto(String id, String archivo, String dueno) {
        Map<String, String> p = new HashMap<>();
        // Text columns are filled with empty strings and percentage columns with "0", so the app
        // finds every column it reads.
        for (String c : new String[]{"nombre_proyecto", "ubicacion", "propietario", "contratista", "fecha_inicio", "fecha_fin"}) p.put(c, "");
        for (String c : new String[]{"prestaciones", "administracion", "imprevistos", "utilidad", "itbms"}) p.put(c, "0");
        p.put("id_proyectos", id);
        p.put("nombre_archivo", archivo);
        p.put("nombre_usuario_mis_proyectos", dueno);
        // The map itself goes into the server list, so callers can put extra columns on the
        // returned map and the fake server sees them, as listaMuestraSoloLosProyectosDelUsuario
        // does with nombre_proyecto.
        ServidorSustituto.filas("mis_proyectos").add(p);
        return p;
    }

    private static Map<String, String> fila(String... claveValor) {
        Map<String, String> f = new HashMap<>();
        // Arguments alternate key, value, key, value. An odd count throws
        // ArrayIndexOutOfBoundsException on the final i + 1.
        for (int i = 0; i < claveValor.length; i += 2) f.put(claveValor[i], claveValor[i + 1]);
        return f;
    }

    private GestorDeArchivos abrirGestor() {
        // The session is opened before the activity is built, because the list belongs to the
        // logged-in user.
        Pruebas.iniciarSesion(0);
        return gestor = Robolectric.buildActivity(GestorDeArchivos.class).setup().get();
    }

    private int contar(String sql) {
        // The query must return one integer column; try-with-resources closes the cursor even when
        // an assertion fails.
        try (Cursor c = gestor.base_apus.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private int tablas(String archivo) {
        // The result is how many of the project's three tables exist: 3 means all were created and
        // 0 means all were dropped.
        return contar("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name IN ('apus_" + archivo
                + "','apu_insumo_" + archivo + "','apu_insumo_cantidad_" + archivo + "')");
    }

    private LinearLayout lista() {
        return gestor.findViewById(R.id.layout_principal_gestor);
    }

    private String texto(int fila) {
        // The description text sits in child 1 of each list row.
        return ((TextView) ((TableRow) lista().getChildAt(fila)).getChildAt(1)).getText().toString();
    }

    /** Boton de nuevo archivo, nombre en CuadroGuardarDoc y Aceptar. */
    private void crear(String nombre) {
        gestor.findViewById(R.id.img_nuevo_archivo).performClick();
        // The dialog is shown asynchronously, so the test waits for it before it types the name.
        Pruebas.esperar(() -> Pruebas.dialogo(gestor) != null);
        ((EditText) Pruebas.dialogo(gestor).findViewById(R.id.et_nombre_archivo_pdf)).setText(nombre);
        Pruebas.pulsarDialogo(gestor, AlertDialog.BUTTON_POSITIVE);
    }

    private int colorFila(int fila) {
        // The cast expects the row background to be a plain ColorDrawable; a confirmation
        // highlight replaces it.
        return ((ColorDrawable) ((TableRow) lista().getChildAt(fila)).getChildAt(1).getBackground()).getColor();
    }

    private Intent siguiente() {
        // Locals used inside a lambda must be effectively final, so the Intent is returned through
        // a one-element array. Each call to getNextStartedActivity removes the Intent from the
        // queue, so it is read only once.
        Intent[] intento = new Intent[1];
        Pruebas.esperar(() -> (intento[0] = shadowOf(gestor).getNextStartedActivity()) != null);
        return intento[0];
    }

    @Test
    public void listaMuestraSoloLosProyectosDelUsuario() {
        proyecto("70", "casa", Pruebas.CORREO).put("nombre_proyecto", "Casa_Lopez");
        proyecto("71", "bodega", Pruebas.CORREO);
        proyecto("72", "ajeno", "otro@obra.example");
        // A local row for another user is written straight into the login helper's database, so
        // the filter is checked locally as well as on the server.
        Pruebas.iniciarSesion(0).get().dbHelper.base_apus.execSQL(
                "INSERT INTO mis_proyectos (nombre_archivo, nombre_usuario_mis_proyectos) VALUES (?,?)",
                new Object[]{"local_ajeno", "otro@obra.example"});
        gestor = Robolectric.buildActivity(GestorDeArchivos.class).setup().get();

        // Only the two server projects of the logged-in user appear; the other user's server and
        // local rows are both left out.
        assertEquals(2, lista().getChildCount());
        assertEquals("Archivo: casa\nDescripcion: Casa_Lopez", texto(0));
        assertTrue(texto(1).startsWith("Archivo: bodega"));
    }

    @Test
    public void crearProyectoValidaElNombreYLoRegistra() {
        // otro usuario ya tiene el id 40 en el servidor: el nuevo recibe 41, no el 1 local
        proyecto("40", "ajeno", "otro@obra.example");
        abrirGestor();

        // Spaces alone are accepted, as " casa nueva " shows below, so the second name fails
        // because of its "!".
        for (String malo : new String[]{"", "mi obra!"}) {
            // The toast shadow is reset so the assertion reads this attempt's toast rather than an
            // earlier one.
            ShadowToast.reset();
            crear(malo);
            assertEquals("Nombre de Archivo inválido", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, contar("SELECT COUNT(*) FROM mis_proyectos"));

        // The name is trimmed and its inner space becomes an underscore, which gives "casa_nueva".
        crear(" casa nueva ");
        Pruebas.esperar(() -> lista().getChildCount() == 1);
        assertEquals("Archivo: casa_nueva\nDescripcion: ", texto(0));
        // Creation builds all three tables for the new project.
        assertEquals(3, tablas("casa_nueva"));
        assertEquals(1, contar("SELECT COUNT(*) FROM mis_proyectos WHERE id_proyectos=41 AND nombre_archivo='casa_nueva'"
                + " AND nombre_usuario_mis_proyectos='" + Pruebas.CORREO + "'"));
        // Index 1 is read because index 0 holds the project seeded with id 40.
        Map<String, String> enServidor = ServidorSustituto.filas("mis_proyectos").get(1);
        assertEquals("41", enServidor.get("id_proyectos"));
        assertEquals("casa_nueva", enServidor.get("nombre_archivo"));
        assertEquals(Pruebas.CORREO, enServidor.get("nombre_usuario_mis_proyectos"));

        // "casa nueva" normalises to the existing "casa_nueva", so it is rejected; the local count
        // stays 1 and the server list stays 2.
        crear("casa nueva");
        assertEquals("Ya existe un archivo con ese nombre en su dispositivo", ShadowToast.getTextOfLatestToast());
        assertEquals(1, contar("SELECT COUNT(*) FROM mis_proyectos"));
        assertEquals(2, ServidorSustituto.filas("mis_proyectos").size());
    }

    @Test
    public void eliminarProyectoPideConfirmacionYBorraSoloEse() {
        proyecto("70", "casa", Pruebas.CORREO);
        proyecto("71", "bodega", Pruebas.CORREO);
        abrirGestor();
        // Both projects get their three local tables, so deletion can be checked to drop only
        // those of the chosen one.
        gestor.dbHelper.crearPresupuestoLocal("casa", gestor.base_apus);
        gestor.dbHelper.crearPresupuestoLocal("bodega", gestor.base_apus);
        int blanco = gestor.getResources().getColor(R.color.white);

        // A long press highlights the row in sunflower and asks for confirmation; cancelling
        // restores white and changes nothing.
        lista().getChildAt(0).performLongClick();
        Pruebas.esperar(() -> Pruebas.dialogo(gestor) != null);
        assertEquals("Esta Seguro que desea Eliminar el Archivo casa", Pruebas.mensajeDialogo(gestor));
        assertEquals(gestor.getResources().getColor(R.color.sunflower), colorFila(0));
        Pruebas.pulsarDialogo(gestor, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(blanco, colorFila(0));
        assertEquals(2, lista().getChildCount());
        assertEquals(3, tablas("casa"));

        lista().getChildAt(0).performLongClick();
        Pruebas.esperar(() -> Pruebas.dialogo(gestor) != null);
        // Confirming removes the row, the three tables and the local record at once.
        Pruebas.pulsarDialogo(gestor, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, lista().getChildCount());
        assertTrue(texto(0).startsWith("Archivo: bodega"));
        assertEquals(0, tablas("casa"));
        assertEquals(3, tablas("bodega"));
        assertEquals(0, contar("SELECT COUNT(*) FROM mis_proyectos WHERE nombre_archivo='casa'"));
        // Removal from the server is asynchronous, so the test waits for the server list to
        // shrink.
        Pruebas.esperar(() -> ServidorSustituto.filas("mis_proyectos").size() == 1);
        assertEquals("bodega", ServidorSustituto.filas("mis_proyectos").get(0).get("nombre_archivo"));
    }

    /** Lista, crear, abrir (recarga sus tablas del servidor), ajustes y categorias, por los Intent de la app. */
    @Test
    public void abrirProyectoRecargaSusTablasYSigueHastaLasCategorias() {
        abrirGestor();
        crear("obra1");
        Pruebas.esperar(() -> lista().getChildCount() == 1);
        // The id is read from the created row, so the server rows seeded next belong to this exact
        // project.
        int id = ((GestorDeArchivos.TablaArchivos) lista().getChildAt(0)).getIdArchivo();
        String idProyecto = String.valueOf(id);
        // One row goes into each of the three server tables for this project, to be loaded when it
        // is opened.
        ServidorSustituto.filas("proyecto_apus").add(fila("id_proyectos", idProyecto, "id_apu", "5",
                "nombre_apu", "Muro", "unidad_apu", "m2", "categoria", "9", "refuerzo", "0", "imagen", "-"));
        ServidorSustituto.filas("proyecto_apu_insumo").add(fila("id_proyectos", idProyecto, "id_apu", "5",
                "id_insumo", "1", "id_apb", "0", "cantidad", "2.5", "id_apu_insumo", "1", "exacto", "0"));
        ServidorSustituto.filas("proyecto_apu_insumo_cantidad").add(fila("id_proyectos", idProyecto, "id_apu", "5",
                "cantidad", "10", "id_apu_cantidad", "1"));
        // A stale local row with id 99 is planted; the count of 1 below shows that opening
        // replaces local rows instead of merging them.
        gestor.base_apus.execSQL("INSERT INTO apus_obra1 (id_apu, nombre_apu) VALUES (99, 'viejo')");

        // A click loads the project's tables from the server, records the open project in the
        // application and starts ProjectSettings.
        lista().getChildAt(0).performClick();
        Intent ajustes = siguiente();
        assertEquals(ProjectSettings.class.getName(), ajustes.getComponent().getClassName());
        VariablesGlobales globales = (VariablesGlobales) RuntimeEnvironment.getApplication();
        assertEquals(id, globales.getIdArchivoAbierto());
        assertEquals("obra1", globales.getNombreArchivoAbierto());
        assertEquals(1, contar("SELECT COUNT(*) FROM apus_obra1"));
        assertEquals(1, contar("SELECT COUNT(*) FROM apus_obra1 WHERE id_apu=5 AND nombre_apu='Muro'"));
        assertEquals(1, contar("SELECT COUNT(*) FROM apu_insumo_obra1 WHERE id_apu=5 AND cantidad=2.5"));
        assertEquals(1, contar("SELECT COUNT(*) FROM apu_insumo_cantidad_obra1 WHERE id_apu=5 AND cantidad=10"));
        // The list is not finished when ProjectSettings starts.
        assertFalse(gestor.isFinishing());

        // The settings screen is built from the captured Intent, as the app would launch it.
        ProjectSettings settings = Robolectric.buildActivity(ProjectSettings.class, ajustes).setup().get();
        ((EditText) settings.findViewById(R.id.et_nombre_proyecto)).setText("Obra");
        ((EditText) settings.findViewById(R.id.et_ubicacion)).setText("David");
        ((EditText) settings.findViewById(R.id.et_propietario)).setText("Ana");
        ((EditText) settings.findViewById(R.id.et_fecha_ini)).setText("2025-01-06");
        ((EditText) settings.findViewById(R.id.et_fecha_fin)).setText("2025-05-30");
        // Saving the settings starts SecondActivity, the categories screen.
        settings.findViewById(R.id.img_actualizar_settings).performClick();
        Intent[] categorias = new Intent[1];
        Pruebas.esperar(() -> (categorias[0] = shadowOf(settings).getNextStartedActivity()) != null);
        assertEquals(SecondActivity.class.getName(), categorias[0].getComponent().getClassName());

        SecondActivity second = Robolectric.buildActivity(SecondActivity.class, categorias[0]).setup().get();
        assertEquals(1 + 25, ((LinearLayout) second.findViewById(R.id.layout_principal)).getChildCount());
        // The categories screen opens no further screen by itself.
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void cuadrosDeNuevoProyectoYRenovacionSeCierranAlRecrearLaPantalla() {
        Pruebas.iniciarSesion(0);
        // The controller is kept so the activity can be recreated while a dialog is showing.
        ActivityController<GestorDeArchivos> controlador = Robolectric.buildActivity(GestorDeArchivos.class).setup();
        gestor = controlador.get();
        gestor.findViewById(R.id.img_nuevo_archivo).performClick();
        Pruebas.esperar(() -> Pruebas.dialogo(gestor) != null);
        // Recreating with the new-file dialog open must leave no dialog on the new instance.
        controlador.recreate();
        gestor = controlador.get();
        assertNull(Pruebas.dialogo(gestor));

        // The renewal row opens a dialog built on the same layout as the new-file dialog, since it
        // has the et_nombre_archivo_pdf field; recreation must close it too.
        Pruebas.filasMenu(gestor.navigationView).get("Renovar suscripción").performClick();
        assertNotNull(Pruebas.dialogo(gestor).findViewById(R.id.et_nombre_archivo_pdf));
        controlador.recreate();
        gestor = controlador.get();
        assertNull(Pruebas.dialogo(gestor));
    }
}
