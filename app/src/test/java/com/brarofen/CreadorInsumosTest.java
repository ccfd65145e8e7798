/*
 * Drives CreadorActividades under Robolectric to check that a premium account can create, edit and
 * delete its own insumos, and that a free account is refused at the ElegirActividad menu. Each
 * test starts from Pruebas.servidor(), opens the creator through pedir or abrir, and fills fields
 * or dialogs. It then compares the row held by ServidorSustituto with the one read from the local
 * base_apus database through fila and local. Some checks read the same server row map before and
 * after a change, so they rely on the app updating that map in place. The recreation tests count
 * views and open dialogs after ActivityController.recreate().
 */
package com.brarofen;

import static com.brarofen.CreadorApusTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarofen.stubs.ServidorSustituto;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Insumos propios: acceso premium, crear, modificar y eliminar desde CreadorActividades. */
@RunWith(Corredor.class)
public class CreadorInsumosTest {

    /**
     * Runs before every test, so each one starts from the server setup that Pruebas.servidor()
     * prepares.
     */
    @Before
    public void servidor() {
        Pruebas.servidor();
    }

    /** Inicia sesion y pide la opcion del menu de ElegirActividad; devuelve lo que esta abrio. */
    static Intent pedir(int estado, int opcion) {
        // estado goes to Pruebas.iniciarSesion: abrir passes 1 and cuentaGratisNoAbreElCreador
        // passes 0. The method returns null when the menu action starts nothing, which is how a
        // refused account is detected.
        Pruebas.iniciarSesion(estado);
        // The position extra is set to 0; only this screen's navigation menu is used.
        ElegirActividad elegir = Robolectric.buildActivity(ElegirActividad.class,
                new Intent().putExtra(CreadorActividades.POSICION_CURSOR, 0)).setup().get();
        ((NavigationView) elegir.findViewById(R.id.navigation_view_elegir)).getMenu().performIdentifierAction(opcion, 0);
        // getNextStartedActivity pops the earliest intent this activity started, or gives null if
        // it started none.
        return shadowOf(elegir).getNextStartedActivity();
    }

    /** CreadorActividades abierto por una cuenta premium desde el menu. */
    static CreadorActividades abrir(int opcion) {
        return Robolectric.buildActivity(CreadorActividades.class, pedir(1, opcion)).setup().get();
    }

    /** Lo que devuelve una consulta de una fila y una columna en la base local. */
    static String local(CreadorActividades creador, String consulta) {
        // Only the first column of the first row is read. No rows, or an SQL NULL, gives null, so
        // assertNull works as an absence check. The cursor is closed before the value is returned.
        try (Cursor c = creador.dbHelper.base_apus.rawQuery(consulta, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** La fila del sustituto con ese valor en esa columna, o null. */
    static Map<String, String> fila(String tabla, String columna, String valor) {
        // A linear scan that returns the first match. valor must not be null, while a row without
        // the column simply does not match. The map returned is the row held in the list, so later
        // changes made by the app show up in it.
        for (Map<String, String> f : ServidorSustituto.filas(tabla)) if (valor.equals(f.get(columna))) return f;
        return null;
    }

    private static TableLayout tabla(CreadorActividades creador) {
        return creador.findViewById(R.id.tabla_creador_insumos_contenido);
    }

    /**
     * Writes the search text and presses the magnifier; results are read back from the table
     * returned by tabla.
     */
    private static void buscar(CreadorActividades creador, String nombre) {
        texto(creador, R.id.etext_creadorinsumos_buscar_insumo, nombre);
        creador.findViewById(R.id.img_lupa_creador_insumo).performClick();
    }

    @Test
    public void cuentaGratisNoAbreElCreador() {
        // With estado 0 the menu action starts no intent and only shows a toast.
        assertNull(pedir(0, R.id.mn_crear_apu));
        assertEquals("Esta opción esta habilitada solo para usuarios premium", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void insumoSeCreaModificaYElimina() {
        CreadorActividades creador = abrir(R.id.mn_crear_insumo);
        assertEquals("Crear Insumo", ((TextView) creador.findViewById(R.id.tv_modo_creador_selecionado)).getText().toString());
        // nombre y unidad con espacios van codificados en la consulta
        texto(creador, R.id.et_creador_modo_insumo_nombre_insumo, "Porcelanato 60x60");
        texto(creador, R.id.et_creador_unidad_insumo, "m 2");
        texto(creador, R.id.et_creador_precio_insumo, "6.15");
        // The type field opens a dialog; checking rb_equipo and pressing positive picks the type
        // that the server row later holds as eq.
        creador.findViewById(R.id.et_seleccion_tipo_insumo).performClick();
        ((RadioButton) Pruebas.dialogo(creador).findViewById(R.id.rb_equipo)).setChecked(true);
        Pruebas.pulsarDialogo(creador, AlertDialog.BUTTON_POSITIVE);
        creador.findViewById(R.id.btn_crear_insumo).performClick();
        // The test waits until the row exists both in ServidorSustituto and in the local table
        // before reading either of them.
        Pruebas.esperar(() -> fila("insumos", "nombre_insumo", "Porcelanato 60x60") != null
                && local(creador, "SELECT id_insumo FROM insumos WHERE nombre_insumo='Porcelanato 60x60'") != null);
        // enServidor is read again after the rename below, so the edit has to change this map in
        // place rather than add a new row.
        Map<String, String> enServidor = fila("insumos", "nombre_insumo", "Porcelanato 60x60");
        assertEquals("m 2", enServidor.get("unidad_insumo"));
        assertEquals("eq", enServidor.get("tipo_insumo"));
        assertEquals(Pruebas.CORREO, enServidor.get("user_creador"));
        String id = enServidor.get("id_insumo");
        // The local copy must carry the id the server row received and the chosen type.
        assertEquals(id, local(creador, "SELECT id_insumo FROM insumos WHERE nombre_insumo='Porcelanato 60x60' AND tipo_insumo='eq'"));
        // The confirmation dialog opens with the new id; pressing positive closes it before the
        // search.
        assertTrue(Pruebas.mensajeDialogo(creador).startsWith("Id insumo: " + id));
        Pruebas.pulsarDialogo(creador, AlertDialog.BUTTON_POSITIVE);

        // aparece en la lista; se renombra con el cuadro del insumo, que muestra el precio guardado
        buscar(creador, "Porcelanato");
        // The first table row is the match; column 0 holds the id and column 1 the name.
        TableRow fila = (TableRow) tabla(creador).getChildAt(0);
        assertEquals(id, ((TextView) fila.getChildAt(0)).getText().toString());
        // The long click shows a choice dialog. Its negative button opens the editor, and its
        // positive button deletes, as the last part of this test shows.
        fila.performLongClick();
        Pruebas.pulsarDialogo(creador, AlertDialog.BUTTON_NEGATIVE);
        AlertDialog cuadro = Pruebas.dialogo(creador);
        // The editor is filled from the stored row: the equipment type and the price 6.15 entered
        // at creation.
        assertTrue(((RadioButton) cuadro.findViewById(R.id.rb_equipo_cr_insumos)).isChecked());
        assertEquals("6.15", ((EditText) cuadro.findViewById(R.id.et_precio_insumo_cuadro_editor)).getText().toString());
        ((EditText) cuadro.findViewById(R.id.et_nombre_insumo_cuadro_editor)).setText("Fraguador de juntas");
        ((RadioButton) cuadro.findViewById(R.id.rb_material_cr_insumos)).setChecked(true);
        Pruebas.pulsarDialogo(creador, AlertDialog.BUTTON_POSITIVE);
        // The same row view is kept and its name cell is rewritten, so the test waits on that cell
        // instead of searching again.
        Pruebas.esperar(() -> "Fraguador de juntas".equals(((TextView) fila.getChildAt(1)).getText().toString()));
        assertEquals("mat", enServidor.get("tipo_insumo"));
        assertEquals("Fraguador de juntas", enServidor.get("nombre_insumo"));
        // The price was not touched in the editor, and its stored text parses to exactly 6.15f.
        assertEquals(6.15f, Float.parseFloat(enServidor.get("precio_insumo")), 0f);
        assertEquals("mat", local(creador, "SELECT tipo_insumo FROM insumos WHERE precio_insumo=6.15"
                + " AND nombre_insumo='Fraguador de juntas' AND id_insumo=" + id));
        // Closes the dialog left open after saving, so that no dialog is showing before the next
        // long click.
        Pruebas.pulsarDialogo(creador, AlertDialog.BUTTON_POSITIVE);

        // y se elimina
        fila.performLongClick();
        // Positive on the choice dialog deletes. The wait ends when the table is empty, and then
        // neither store may hold the id.
        Pruebas.pulsarDialogo(creador, AlertDialog.BUTTON_POSITIVE);
        Pruebas.esperar(() -> tabla(creador).getChildCount() == 0);
        assertNull(fila("insumos", "id_insumo", id));
        assertNull(local(creador, "SELECT id_insumo FROM insumos WHERE id_insumo=" + id));
    }

    @Test
    public void alGirarLaPantallaQuedaUnSoloCreador() {
        ActivityController<CreadorActividades> controlador = Robolectric.buildActivity(CreadorActividades.class,
                pedir(1, R.id.mn_crear_insumo)).setup();
        // recreate() rebuilds the activity as a rotation would. controlador.get() returns the new
        // instance, and idling the main looper runs posted work before the children are counted.
        controlador.recreate();
        CreadorActividades creador = controlador.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one creator panel may sit in the container after the rebuild.
        assertEquals(1, ((ViewGroup) creador.findViewById(R.id.contenedor_desplegable_creador)).getChildCount());
        // la flecha cambia el creador que queda por el siguiente
        creador.findViewById(R.id.cursor_abajo_creador).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewGroup) creador.findViewById(R.id.contenedor_desplegable_creador)).getChildCount());
        // In this order, the mode after Crear Insumo is Crear Analisis de Precio.
        assertEquals("Crear Analisis de Precio", ((TextView) creador.findViewById(R.id.tv_modo_creador_selecionado)).getText().toString());
    }

    @Test
    public void nombreVacioOInsumoRepetidoNoSeEnvian() {
        CreadorActividades creador = abrir(R.id.mn_crear_insumo);
        // The row count is taken first, so the last assertion shows that neither rejected attempt
        // reached the server.
        int antes = ServidorSustituto.filas("insumos").size();
        texto(creador, R.id.et_creador_unidad_insumo, "saco");
        texto(creador, R.id.et_creador_precio_insumo, "4.5");
        // The name is still empty, so the button answers with a toast.
        creador.findViewById(R.id.btn_crear_insumo).performClick();
        assertEquals("Introduzca correctamente todos los valores", ShadowToast.getTextOfLatestToast());

        // A local row for the same account, named Cal, with unit saco. Its price 4 differs from
        // the typed 4.5 and no type has been chosen, yet the button still reports a duplicate.
        creador.dbHelper.base_apus.execSQL("INSERT INTO insumos VALUES (900,'Cal','saco',4,'mat',?)", new Object[]{Pruebas.CORREO});
        texto(creador, R.id.et_creador_modo_insumo_nombre_insumo, "Cal");
        creador.findViewById(R.id.btn_crear_insumo).performClick();
        assertEquals("Ya tienes un insumo creado con las mismas caracteristicas", Pruebas.mensajeDialogo(creador));
        assertEquals(antes, ServidorSustituto.filas("insumos").size());
    }

    /** Un insumo propio en el sustituto y en la base local, buscado y con su cuadro de edicion abierto. */
    private static Map<String, String> editarYeso(CreadorActividades creador) {
        // Map.of is immutable, so it is copied into a HashMap that the app can change when the
        // editor saves; callers read the new name back from it.
        Map<String, String> yeso = new HashMap<>(Map.of("id_insumo", "900", "nombre_insumo", "Yeso fino",
                "unidad_insumo", "saco", "precio_insumo", "4.5", "tipo_insumo", "mat", "user_creador", Pruebas.CORREO));
        // The same row, id 900, goes into ServidorSustituto and into the local database, so both
        // stores start out matching.
        ServidorSustituto.filas("insumos").add(yeso);
        creador.dbHelper.base_apus.execSQL("INSERT INTO insumos VALUES (900,'Yeso fino','saco',4.5,'mat',?)", new Object[]{Pruebas.CORREO});
        buscar(creador, "Yeso");
        // A long click followed by negative opens the editor dialog, which is left open for the
        // caller.
        tabla(creador).getChildAt(0).performLongClick();
        Pruebas.pulsarDialogo(creador, AlertDialog.BUTTON_NEGATIVE);
        return yeso;
    }

    @Test
    public void precioConComaDecimalOVacioNoCierraLaApp() {
        // The default locale becomes Spanish (Spain), whose decimal separator is a comma. It is
        // restored in finally so later tests keep their locale.
        Locale previo = Locale.getDefault();
        Locale.setDefault(new Locale("es", "ES"));
        try {
            CreadorActividades creador = abrir(R.id.mn_crear_insumo);
            Map<String, String> yeso = editarYeso(creador);
            EditText precio = Pruebas.dialogo(creador).findViewById(R.id.et_precio_insumo_cuadro_editor);
            // Under that locale the editor still shows the price with a dot.
            assertEquals("4.5", precio.getText().toString());
            // sin precio no se guarda nada
            precio.setText("");
            Pruebas.pulsarDialogo(creador, AlertDialog.BUTTON_POSITIVE);
            // An empty price closes the editor without a crash and leaves no dialog open.
            assertNull(Pruebas.dialogo(creador));

            // con el precio que muestra se guarda
            tabla(creador).getChildAt(0).performLongClick();
            Pruebas.pulsarDialogo(creador, AlertDialog.BUTTON_NEGATIVE);
            ((EditText) Pruebas.dialogo(creador).findViewById(R.id.et_nombre_insumo_cuadro_editor)).setText("Yeso grueso");
            Pruebas.pulsarDialogo(creador, AlertDialog.BUTTON_POSITIVE);
            // Only the name changes. The price text shown by the editor is saved back and still
            // parses to 4.5.
            Pruebas.esperar(() -> "Yeso grueso".equals(yeso.get("nombre_insumo")));
            assertEquals(4.5f, Float.parseFloat(yeso.get("precio_insumo")), 0f);
        } finally {
            Locale.setDefault(previo);
        }
    }

    @Test
    public void cuadrosDelInsumoSeCierranAlRecrearLaPantalla() {
        ActivityController<CreadorActividades> controlador = Robolectric.buildActivity(CreadorActividades.class,
                pedir(1, R.id.mn_crear_insumo)).setup();
        editarYeso(controlador.get());
        assertNotNull(Pruebas.dialogo(controlador.get()).findViewById(R.id.et_precio_insumo_cuadro_editor));
        // editarYeso left the editor open; after recreate no dialog may remain.
        controlador.recreate();
        assertNull(Pruebas.dialogo(controlador.get()));

        // The type dialog, opened on the new instance, must also be gone after a second recreate.
        controlador.get().findViewById(R.id.et_seleccion_tipo_insumo).performClick();
        assertNotNull(Pruebas.dialogo(controlador.get()).findViewById(R.id.rb_equipo));
        controlador.recreate();
        assertNull(Pruebas.dialogo(controlador.get()));
    }
}
