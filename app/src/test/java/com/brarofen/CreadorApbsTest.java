/*
 * Drives the APB part of CreadorActividades the way a user would, then checks the result in two
 * places: the substitute server's rows through ServidorSustituto.filas and the activity's local
 * database through local. Before asserting, each test waits on a visible sign that a request
 * finished, such as the create button being enabled again or a toast. In the seed, Cemento has
 * insumo id 1 and Arena id 2, as the quantity strings show.
 */
package com.brarofen;

import static com.brarofen.CreadorApusTest.buscarYElegir;
import static com.brarofen.CreadorApusTest.cantidad;
import static com.brarofen.CreadorApusTest.confirmar;
import static com.brarofen.CreadorApusTest.texto;
import static com.brarofen.CreadorInsumosTest.abrir;
import static com.brarofen.CreadorInsumosTest.fila;
import static com.brarofen.CreadorInsumosTest.local;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarofen.stubs.ServidorSustituto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** Analisis basicos (APB) propios: crear con sus insumos, modificar, cancelar y eliminar. */
@RunWith(Corredor.class)
public class CreadorApbsTest {

    @Before
    public void servidor() {
        Pruebas.servidor();
    }

    /**
     * Lists the server's apb_insumo rows of one APB as "id_insumo/cantidad" joined by spaces, e.g.
     * "1/3.0 2/1.0". An APB without rows gives the empty string.
     */
    private static String filasApb(String id) {
        StringBuilder filas = new StringBuilder();
        for (var f : ServidorSustituto.filas("apb_insumo")) {
            if (id.equals(f.get("id_apb"))) filas.append(f.get("id_insumo")).append('/').append(f.get("cantidad")).append(' ');
        }
        return filas.toString().trim();
    }

    private static void anadir(CreadorActividades creador, String insumo) {
        buscarYElegir(creador, R.id.et_creador_apb_buscar_insumo, R.id.img_lupa_creador_apbs_buscar_insumo, insumo);
        creador.findViewById(R.id.img_lupa_creador_apbs_anadir_insumo).performClick();
    }

    /** Un APB nuevo con una fila de cemento en la cantidad dada, ya creado; devuelve su id. */
    private static String crearLechada(CreadorActividades creador, String cantidad) {
        // The button is looked up before the click so the wait can use its return to enabled as
        // the sign that the create request ended.
        View crear = creador.findViewById(R.id.btn_crear_apb);
        texto(creador, R.id.et_creador_apb_nombre_apb, "Lechada");
        texto(creador, R.id.et_creador_apb_unidad_apb, "m3");
        anadir(creador, "Cemento");
        // With one insumo, row 0 is the header and row 1 is its line.
        cantidad((TableRow) ((TableLayout) creador.findViewById(R.id.tbl_creador_apb)).getChildAt(1), cantidad);
        // Moving focus away from the quantity cell commits the typed value before create is
        // pressed.
        creador.findViewById(R.id.et_creador_apb_nombre_apb).requestFocus();
        crear.performClick();
        Pruebas.esperar(() -> crear.isEnabled());
        return fila("apbs", "nombre_apb", "Lechada").get("id_apb");
    }

    @Test
    public void cantidadDecimalSeVuelveAEditarSinCambioConComaDecimal() {
        Intent pedido = CreadorInsumosTest.pedir(1, R.id.mn_crear_apb);
        Locale previo = Locale.getDefault();
        // Under Spanish from Spain, default number formatting would write 0,1. The activity is
        // built after the switch so it sees this locale, and the finally restores the JVM-wide
        // default for later tests.
        Locale.setDefault(new Locale("es", "ES"));
        try {
            CreadorActividades creador = Robolectric.buildActivity(CreadorActividades.class, pedido).setup().get();
            String id = crearLechada(creador, "0.1");
            TableRow renglon = (TableRow) ((TableLayout) creador.findViewById(R.id.tbl_creador_apb)).getChildAt(1);
            // Child 2 of a row is the quantity cell: a TextView at rest and an EditText after a
            // click, and both must show 0.1.
            assertEquals("0.1", ((TextView) renglon.getChildAt(2)).getText().toString());
            renglon.getChildAt(2).performClick();
            assertEquals("0.1", ((EditText) renglon.getChildAt(2)).getText().toString());
            creador.findViewById(R.id.et_creador_apb_nombre_apb).requestFocus();
            confirmar(creador, R.id.btn_modificar_apb, AlertDialog.BUTTON_POSITIVE);
            // Saving the re-edited, unchanged value must still store exactly 0.1 on the server, so
            // the dot survives parsing under this locale.
            Pruebas.esperar(() -> "1/0.1".equals(filasApb(id)) && creador.findViewById(R.id.btn_crear_apb).isEnabled());
        } finally {
            Locale.setDefault(previo);
        }
    }

    @Test
    public void modificarUnApbYaBorradoAvisaYDevuelveLosBotones() {
        Intent pedido = CreadorInsumosTest.pedir(1, R.id.mn_crear_apb);
        CreadorActividades creador = Robolectric.buildActivity(CreadorActividades.class, pedido).setup().get();
        String id = crearLechada(creador, "2");
        // otra pantalla del mismo usuario lo elimina
        CreadorActividades otra = Robolectric.buildActivity(CreadorActividades.class, pedido).setup().get();
        // A second screen on the same intent loads Lechada through the APB search and deletes it,
        // leaving the first screen holding a stale id.
        buscarYElegir(otra, R.id.et_creador_apb_buscar_apb, R.id.img_lupa_creador_apbs_buscar_apb, "Lechada");
        confirmar(otra, R.id.btn_eliminar_apb, AlertDialog.BUTTON_POSITIVE);
        // The wait makes sure the delete reached the server before the first screen tries its
        // modify.
        Pruebas.esperar(() -> fila("apbs", "id_apb", id) == null);

        confirmar(creador, R.id.btn_modificar_apb, AlertDialog.BUTTON_POSITIVE);
        Pruebas.esperar(() -> "No se pudo modificar la Actividad Lechada".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure, the create and add controls are usable again.
        assertTrue(creador.findViewById(R.id.btn_crear_apb).isEnabled() && creador.findViewById(R.id.img_lupa_creador_apbs_anadir_insumo).isEnabled());
    }

    @Test
    public void apbSeCreaModificaYSeElimina() {
        CreadorActividades creador = abrir(R.id.mn_crear_apb);
        View modificar = creador.findViewById(R.id.btn_modificar_apb), crear = creador.findViewById(R.id.btn_crear_apb);
        TableLayout tabla = creador.findViewById(R.id.tbl_creador_apb);
        texto(creador, R.id.et_creador_apb_nombre_apb, "Pasta");
        texto(creador, R.id.et_creador_apb_unidad_apb, "m3");
        anadir(creador, "Cemento");
        // Each new insumo is inserted just below the header, so Arena, added last, is row 1 and
        // Cemento is row 2. That is why the 3 goes to row 2.
        anadir(creador, "Arena");
        // filas: cabecera, arena, cemento y los dos subtotales
        cantidad((TableRow) tabla.getChildAt(2), "3");

        crear.performClick();
        Pruebas.esperar(() -> crear.isEnabled());
        String id = fila("apbs", "nombre_apb", "Pasta").get("id_apb");
        assertEquals(Pruebas.CORREO, fila("apbs", "id_apb", id).get("user_creador"));
        // Cemento keeps the typed 3, which comes back as 3.0, and Arena keeps the default 1.0.
        assertEquals("1/3.0 2/1.0", filasApb(id));
        assertEquals("Pasta", local(creador, "SELECT nombre_apb FROM apbs WHERE id_apb=" + id));
        assertEquals("2", local(creador, "SELECT COUNT(*) FROM apb_insumo WHERE id_apb=" + id));
        assertTrue(modificar.isEnabled());

        // modificar: sin la arena y con otro nombre
        tabla.getChildAt(1).performLongClick();
        // A long click on row 1 (Arena) followed by the positive button removes that line, as the
        // single remaining "1/3.0" confirms.
        Pruebas.pulsarDialogo(creador, AlertDialog.BUTTON_POSITIVE);
        texto(creador, R.id.et_creador_apb_nombre_apb, "PastaDos");
        confirmar(creador, R.id.btn_modificar_apb, AlertDialog.BUTTON_POSITIVE);
        Pruebas.esperar(() -> crear.isEnabled());
        assertEquals("PastaDos", fila("apbs", "id_apb", id).get("nombre_apb"));
        assertEquals("1/3.0", filasApb(id));
        assertEquals("PastaDos", local(creador, "SELECT nombre_apb FROM apbs WHERE id_apb=" + id));
        assertEquals("1", local(creador, "SELECT COUNT(*) FROM apb_insumo WHERE id_apb=" + id));

        // Cancelar no modifica ni elimina
        texto(creador, R.id.et_creador_apb_nombre_apb, "PastaTres");
        // Both dialogs are declined. terminarPeticiones then lets any already-queued request
        // finish, so the unchanged server rows are not read mid-request.
        confirmar(creador, R.id.btn_modificar_apb, AlertDialog.BUTTON_NEGATIVE);
        confirmar(creador, R.id.btn_eliminar_apb, AlertDialog.BUTTON_NEGATIVE);
        CreadorApusTest.terminarPeticiones();
        assertEquals("1/3.0", filasApb(id));
        assertEquals("PastaDos", fila("apbs", "id_apb", id).get("nombre_apb"));

        confirmar(creador, R.id.btn_eliminar_apb, AlertDialog.BUTTON_POSITIVE);
        Pruebas.esperar(() -> fila("apbs", "id_apb", id) == null && !modificar.isEnabled());
        // Deleting the APB also removed its apb_insumo rows, both on the server and locally.
        assertEquals("", filasApb(id));
        assertNull(local(creador, "SELECT id_apb FROM apbs WHERE id_apb=" + id));
        assertEquals("0", local(creador, "SELECT COUNT(*) FROM apb_insumo WHERE id_apb=" + id));
        // Only the header row is left in the table.
        assertEquals(1, tabla.getChildCount());
    }
}
