/*
 * Exercises the APU part of CreadorActividades, including the picked image, the ElegirActividad
 * search and the help page, with assertions against both the substitute server and the local
 * database. The static helpers here act like a user on the screen and are reused by
 * CreadorApbsTest. Dialog-driven steps go through Pruebas.dialogo and Pruebas.pulsarDialogo, and
 * requests are awaited with Pruebas.esperar on a visible result.
 */
package com.brarofen;

import static com.brarofen.CreadorInsumosTest.abrir;
import static com.brarofen.CreadorInsumosTest.fila;
import static com.brarofen.CreadorInsumosTest.local;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarofen.stubs.ServidorSustituto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/** Analisis de precio unitario propios: crear, modificar, imagen, eliminar, y la busqueda con su ayuda. */
@RunWith(Corredor.class)
public class CreadorApusTest {

    @Before
    public void servidor() {
        Pruebas.servidor();
    }

    /**
     * Sets the text directly, without key events; committing steps such as Enter are left to the
     * caller.
     */
    static void texto(Activity actividad, int id, String valor) {
        ((EditText) actividad.findViewById(id)).setText(valor);
    }

    /** Marca en el cuadro de busqueda el primer elemento que empieza con ese texto y acepta. */
    static void elegir(CreadorActividades creador, String inicio) {
        // The match is by prefix on the first result in list order, so a short text picks
        // whichever matching entry comes first; no match fails the test.
        RadioGroup lista = Pruebas.dialogo(creador).findViewById(R.id.radio_busquedas);
        for (int i = 0; i < lista.getChildCount(); i++) {
            if (((TextView) lista.getChildAt(i)).getText().toString().startsWith(inicio)) {
                lista.getChildAt(i).performClick();
                Pruebas.pulsarDialogo(creador, AlertDialog.BUTTON_POSITIVE);
                return;
            }
        }
        throw new AssertionError("no aparece " + inicio);
    }

    /** Busca por texto con la lupa dada y elige el resultado. */
    static void buscarYElegir(CreadorActividades creador, int campo, int lupa, String nombre) {
        // The order is text, then lupa, then choice: the search dialog opened by the lupa must be
        // showing when elegir looks for it.
        texto(creador, campo, nombre);
        creador.findViewById(lupa).performClick();
        elegir(creador, nombre);
    }

    /** Cambia la cantidad de una fila de la tabla como el usuario: toque, numero y Enter. */
    static void cantidad(TableRow fila, String valor) {
        // The click turns the quantity cell into an editor, so child 2 is read again afterwards
        // rather than before.
        fila.getChildAt(2).performClick();
        EditText campo = (EditText) fila.getChildAt(2);
        campo.setText(valor);
        // Only a key-down Enter is sent; the create test shows a value typed this way reaching the
        // server.
        campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Espera a que terminen las peticiones ya lanzadas (AsyncTask las corre en serie). */
    static void terminarPeticiones() {
        // SERIAL_EXECUTOR runs its tasks one at a time in submission order, so the countdown
        // queued last runs only after every task queued before it. Work on other executors is not
        // awaited.
        CountDownLatch hecho = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(hecho::countDown);
        Pruebas.esperar(() -> hecho.getCount() == 0);
    }

    /** Confirma o cancela el cuadro que abre el boton dado. */
    static void confirmar(CreadorActividades creador, int boton, int respuesta) {
        creador.findViewById(boton).performClick();
        Pruebas.pulsarDialogo(creador, respuesta);
    }

    /**
     * Lists the server's apu_insumo rows of one APU as "id_insumo/id_apb/cantidad/exacto". In
     * "1/0/2.5/1 0/1/1.0/0", the first line is insumo 1 with no APB, quantity 2.5 and exacto 1;
     * the second is APB 1 with exacto 0.
     */
    private static String filasApu(String id) {
        StringBuilder filas = new StringBuilder();
        for (var f : ServidorSustituto.filas("apu_insumo")) {
            if (id.equals(f.get("id_apu"))) filas.append(f.get("id_insumo")).append('/').append(f.get("id_apb")).append('/')
                    .append(f.get("cantidad")).append('/').append(f.get("exacto")).append(' ');
        }
        return filas.toString().trim();
    }

    /** Llena un APU "Losa" en m2 con una fila de cemento, sin crearlo todavia. */
    private static void losaConCemento(CreadorActividades creador) {
        texto(creador, R.id.et_creador_apu_nombre_apu, "Losa");
        texto(creador, R.id.et_creador_apu_unidad_apu, "m2");
        buscarYElegir(creador, R.id.et_creador_apu_buscar_insumo, R.id.img_lupa_creador_apus_buscar_insumo, "Cemento");
        creador.findViewById(R.id.img_lupa_creador_apus_anadir_insumo).performClick();
    }

    @Test
    public void apuSeCreaModificaRecibeImagenYSeElimina() throws Exception {
        CreadorActividades creador = abrir(R.id.mn_crear_apu);
        View modificar = creador.findViewById(R.id.btn_modificar_apu), crear = creador.findViewById(R.id.btn_crear_apu);
        TableLayout tabla = creador.findViewById(R.id.tbl_creador_apu);
        texto(creador, R.id.et_creador_apu_nombre_apu, "Muro");
        texto(creador, R.id.et_creador_apu_unidad_apu, "m2");
        // The category uses the same search dialog; choosing Albanileria is saved as categoria 9
        // on the server.
        creador.findViewById(R.id.tv_creador_apu_select_categoria).performClick();
        elegir(creador, "Albanileria");
        buscarYElegir(creador, R.id.et_creador_apu_buscar_insumo, R.id.img_lupa_creador_apus_buscar_insumo, "Cemento");
        creador.findViewById(R.id.img_lupa_creador_apus_anadir_insumo).performClick();
        buscarYElegir(creador, R.id.et_creador_apu_buscar_apb, R.id.img_lupa_creador_apus_buscar_apb, "Mortero");
        creador.findViewById(R.id.img_creador_apus_anadir_apb).performClick();
        // filas: cabecera, APB, insumo y los dos subtotales; el APB pasa a aproximado
        cantidad((TableRow) tabla.getChildAt(2), "2.5");
        // Row 1 is the APB line. The positive answer in its dialog is what gives that line exacto
        // 0, while the insumo line keeps 1.
        tabla.getChildAt(1).performLongClick();
        Pruebas.pulsarDialogo(creador, AlertDialog.BUTTON_POSITIVE);

        crear.performClick();
        Pruebas.esperar(() -> crear.isEnabled());
        String id = fila("apus", "nombre_apu", "Muro").get("id_apu");
        assertEquals("9", fila("apus", "id_apu", id).get("categoria"));
        assertEquals("1/0/2.5/1 0/1/1.0/0", filasApu(id));
        // Filtering by user_creador checks that the local copy is stored as this user's own.
        assertEquals("Muro", local(creador, "SELECT nombre_apu FROM apus WHERE user_creador='" + Pruebas.CORREO + "' AND id_apu=" + id));
        assertEquals("2", local(creador, "SELECT COUNT(*) FROM apu_insumo WHERE id_apu=" + id));
        assertTrue(modificar.isEnabled() && creador.findViewById(R.id.img_creador_apus_add_imagen).isEnabled());

        // la actividad nueva se encuentra con la lupa de ElegirActividad
        ElegirActividad elegir = Robolectric.buildActivity(ElegirActividad.class,
                new Intent().putExtra(CreadorActividades.POSICION_CURSOR, 0)).setup().get();
        texto(elegir, R.id.etext_actividad_buscar, "muro");
        elegir.findViewById(R.id.img_lupa).performClick();
        assertEquals(1, ((LinearLayout) elegir.findViewById(R.id.layout_actividades_encontradas)).getChildCount());
        assertEquals(Integer.parseInt(id), elegir.apusFiltrados[0].getIdApu());

        // modificar: sin la fila del insumo y con otro nombre
        tabla.getChildAt(2).performLongClick();
        Pruebas.pulsarDialogo(creador, AlertDialog.BUTTON_NEUTRAL);
        texto(creador, R.id.et_creador_apu_nombre_apu, "MuroDos");
        confirmar(creador, R.id.btn_modificar_apu, AlertDialog.BUTTON_POSITIVE);
        Pruebas.esperar(() -> crear.isEnabled());
        assertEquals("MuroDos", fila("apus", "id_apu", id).get("nombre_apu"));
        assertEquals("0/1/1.0/0", filasApu(id));
        assertEquals("1", local(creador, "SELECT COUNT(*) FROM apu_insumo WHERE id_apu=" + id));

        // Cancelar no elimina ni modifica
        texto(creador, R.id.et_creador_apu_nombre_apu, "MuroTres");
        confirmar(creador, R.id.btn_modificar_apu, AlertDialog.BUTTON_NEGATIVE);
        confirmar(creador, R.id.btn_eliminar_apu, AlertDialog.BUTTON_NEGATIVE);
        // Both dialogs were declined; waiting for queued requests keeps the checks from racing
        // one.
        terminarPeticiones();
        assertEquals("0/1/1.0/0", filasApu(id));
        assertEquals("MuroDos", fila("apus", "id_apu", id).get("nombre_apu"));
        assertTrue(crear.isEnabled());

        // imagen de la galeria
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8x8 JPEG is registered as the content behind a gallery URI, so opening that URI
        // through the content resolver yields these bytes.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri foto = Uri.parse("content://galeria/foto1");
        shadowOf(creador.getContentResolver()).registerInputStream(foto, new ByteArrayInputStream(jpeg.toByteArray()));
        creador.findViewById(R.id.img_creador_apus_add_imagen).performClick();
        // The image button must start a pick intent; receiveResult answers it as if the user chose
        // the registered URI.
        Intent galeria = shadowOf(creador).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, galeria.getAction());
        shadowOf(creador).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(foto));
        // This text matches SubirImagen's success toast, so the upload got a reply containing
        // "subido".
        Pruebas.esperar(() -> "Imagen guardada".equals(ShadowToast.getTextOfLatestToast()));
        // The image is read back from the server path where uploads are served. Its first two
        // bytes must be the JPEG start marker FF D8, so the base64 was turned back into the JPEG.
        try (InputStream imagen = new URL("https://datos-obra.example/dev/imagenes/apus/apu" + id + ".jpg").openStream()) {
            byte[] bytes = imagen.readAllBytes();
            assertEquals(0xFF, bytes[0] & 0xFF);
            assertEquals(0xD8, bytes[1] & 0xFF);
        }
        // una foto que ya no se puede leer se avisa, y la imagen anterior sigue en pantalla
        Bitmap anterior = ((BitmapDrawable) ((ImageView) creador.findViewById(R.id.img_creador_apus_add_imagen)).getDrawable()).getBitmap();
        creador.findViewById(R.id.img_creador_apus_add_imagen).performClick();
        shadowOf(creador).receiveResult(shadowOf(creador).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("/no/existe/foto2.jpg"))));
        // The failure toast is asserted without waiting, so an unreadable file is reported as soon
        // as the result arrives.
        assertEquals("No se pudo leer la imagen", ShadowToast.getTextOfLatestToast());
        // Still not recycled: the failed read left the previous bitmap usable.
        assertFalse(anterior.isRecycled());

        // eliminar
        confirmar(creador, R.id.btn_eliminar_apu, AlertDialog.BUTTON_POSITIVE);
        // The delete check waits both for the server row to vanish and for the modify button to be
        // disabled.
        Pruebas.esperar(() -> fila("apus", "id_apu", id) == null && !modificar.isEnabled());
        assertNull(local(creador, "SELECT id_apu FROM apus WHERE id_apu=" + id));
        assertEquals("0", local(creador, "SELECT COUNT(*) FROM apu_insumo WHERE id_apu=" + id));
        // Only the header row remains.
        assertEquals(1, tabla.getChildCount());
    }

    @Test
    public void cantidadDecimalSeMuestraYSeGuardaIgualConComaDecimal() {
        Intent pedido = CreadorInsumosTest.pedir(1, R.id.mn_crear_apu);
        Locale previo = Locale.getDefault();
        // Spanish from Spain writes decimals with a comma; the default is restored in the finally
        // because it is JVM-wide.
        Locale.setDefault(new Locale("es", "ES"));
        try {
            CreadorActividades creador = Robolectric.buildActivity(CreadorActividades.class, pedido).setup().get();
            View crear = creador.findViewById(R.id.btn_crear_apu), nombre = creador.findViewById(R.id.et_creador_apu_nombre_apu);
            losaConCemento(creador);
            TableRow renglon = (TableRow) ((TableLayout) creador.findViewById(R.id.tbl_creador_apu)).getChildAt(1);
            // 0.1 se ve como 0.1 y se vuelve a editar y a guardar sin cambio
            cantidad(renglon, "0.1");
            // Moving focus to the name field ends editing and turns the cell back into a plain
            // text view, as the later instanceof check confirms.
            nombre.requestFocus();
            assertEquals("0.1", ((TextView) renglon.getChildAt(2)).getText().toString());
            // A second click reopens the editor, which must show 0.1 again rather than 0,1.
            renglon.getChildAt(2).performClick();
            assertEquals("0.1", ((EditText) renglon.getChildAt(2)).getText().toString());
            nombre.requestFocus();
            assertFalse(renglon.getChildAt(2) instanceof EditText);

            crear.performClick();
            Pruebas.esperar(() -> crear.isEnabled());
            // The server gets exactly 0.1, with exacto 1 for the insumo line.
            assertEquals("1/0/0.1/1", filasApu(fila("apus", "nombre_apu", "Losa").get("id_apu")));
        } finally {
            Locale.setDefault(previo);
        }
    }

    @Test
    public void modificarUnaActividadYaBorradaAvisaYDevuelveLosControles() {
        Intent pedido = CreadorInsumosTest.pedir(1, R.id.mn_crear_apu);
        CreadorActividades creador = Robolectric.buildActivity(CreadorActividades.class, pedido).setup().get();
        View crear = creador.findViewById(R.id.btn_crear_apu);
        losaConCemento(creador);
        crear.performClick();
        Pruebas.esperar(() -> crear.isEnabled());
        String id = fila("apus", "nombre_apu", "Losa").get("id_apu");

        // otra pantalla del mismo usuario la elimina
        CreadorActividades otra = Robolectric.buildActivity(CreadorActividades.class, pedido).setup().get();
        // A second screen loads Losa through the APU search, while the first keeps its now stale
        // copy.
        buscarYElegir(otra, R.id.et_creador_apu_buscar_apu, R.id.img_lupa_creador_apus_buscar_apu, "Losa");
        // se creo sin categoria: se abre con el campo vacio
        assertEquals("", ((TextView) otra.findViewById(R.id.tv_creador_apu_select_categoria)).getText().toString());
        confirmar(otra, R.id.btn_eliminar_apu, AlertDialog.BUTTON_POSITIVE);
        Pruebas.esperar(() -> fila("apus", "id_apu", id) == null);

        confirmar(creador, R.id.btn_modificar_apu, AlertDialog.BUTTON_POSITIVE);
        // The failure toast names the activity; waiting for it means the modify request has
        // returned.
        Pruebas.esperar(() -> "No se pudo modificar la Actividad Losa".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(crear.isEnabled() && creador.findViewById(R.id.img_lupa_creador_apus_anadir_insumo).isEnabled());
    }

    @Test
    public void busquedaDeApusDevuelveElIdYMuestraLaAyuda() {
        CreadorActividades creador = abrir(R.id.mn_crear_apu);
        // The uppercase query gives two results from the seed.
        texto(creador, R.id.et_creador_apu_buscar_apu, "BLOQUE");
        creador.findViewById(R.id.img_lupa_creador_apus_buscar_apu).performClick();
        RadioGroup lista = Pruebas.dialogo(creador).findViewById(R.id.radio_busquedas);
        assertEquals(2, lista.getChildCount());
        // Long-clicking the second result opens a help dialog whose WebView loads the help page
        // for id 9, the same id whose rows are counted below.
        lista.getChildAt(1).performLongClick();
        WebView pagina = Pruebas.dialogo(creador).findViewById(R.id.web_ayuda);
        assertEquals("https://datos-obra.example/ayuda.php?id=9", shadowOf(pagina).getLastLoadedUrl());
        // Closing the help dialog leaves the search dialog open for elegir.
        Pruebas.pulsarDialogo(creador, AlertDialog.BUTTON_POSITIVE);

        // Choosing fills the name, including its inch mark, and the category from the seed row.
        elegir(creador, "Pared de bloque de 6");
        assertEquals("Pared de bloque de 6\"", ((TextView) creador.findViewById(R.id.et_creador_apu_nombre_apu)).getText().toString());
        assertEquals("Albanileria", ((TextView) creador.findViewById(R.id.tv_creador_apu_select_categoria)).getText().toString());
        TableLayout tabla = creador.findViewById(R.id.tbl_creador_apu);
        // The table holds the header, one row per local apu_insumo line and two subtotals; for
        // example, 5 lines mean 8 children.
        assertEquals(local(creador, "SELECT COUNT(*) + 3 FROM apu_insumo WHERE id_apu=9"), String.valueOf(tabla.getChildCount()));
        // una actividad master no se modifica ni se elimina
        assertFalse(creador.findViewById(R.id.btn_modificar_apu).isEnabled());
        assertFalse(creador.findViewById(R.id.btn_eliminar_apu).isEnabled());
    }

    @Test
    public void busquedaYCuadroDeLaFilaSeCierranAlRecrearLaPantalla() {
        // The controller is kept because recreate replaces the activity, and after it get()
        // returns the new instance.
        ActivityController<CreadorActividades> controlador = Robolectric.buildActivity(CreadorActividades.class,
                CreadorInsumosTest.pedir(1, R.id.mn_crear_apu)).setup();
        texto(controlador.get(), R.id.et_creador_apu_buscar_insumo, "Cemento");
        controlador.get().findViewById(R.id.img_lupa_creador_apus_buscar_insumo).performClick();
        assertNotNull(Pruebas.dialogo(controlador.get()).findViewById(R.id.radio_busquedas));
        controlador.recreate();
        CreadorActividades creador = controlador.get();
        // The new instance shows no dialog, so the search dialog did not come back.
        assertNull(Pruebas.dialogo(creador));

        buscarYElegir(creador, R.id.et_creador_apu_buscar_insumo, R.id.img_lupa_creador_apus_buscar_insumo, "Cemento");
        creador.findViewById(R.id.img_lupa_creador_apus_anadir_insumo).performClick();
        ((TableLayout) creador.findViewById(R.id.tbl_creador_apu)).getChildAt(1).performLongClick();
        // The dialog names the full insumo that the prefix Cemento picked.
        assertEquals("Modificar insumo Cemento gris tipo I", Pruebas.mensajeDialogo(creador));
        controlador.recreate();
        // The row dialog likewise does not come back after recreation.
        assertNull(Pruebas.dialogo(controlador.get()));
    }
}
