/*
 * Opens a project named obra1 through GestorDeArchivos, then drives ElegirActividad: category
 * arrows, search, adding activities with quantities, the ModificarApu panel shown for each one,
 * and its accept, cancel and generator buttons. Results are checked in three places: the visible
 * lists and table, the local obra1 tables read through consulta, and the rows held by
 * ServidorSustituto. Each test must call abrirProyecto first, since it sets the gestor field that
 * abrir reuses to reload the project. Every add and button press is followed by a wait, because
 * the next ModificarApu view or started intent appears later.
 */
package com.brarofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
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

import java.util.ArrayList;
import java.util.List;

/** Elegir actividades de una categoria y agregarlas al proyecto abierto por ModificarApu. */
@RunWith(Corredor.class)
public class ElegirActividadTest {

    /**
     * Name of the first activity listed at category position 8, checked both in the list and in
     * the panel header.
     */
    private static final String PARED = "Pared de bloque de 4\"";
    /**
     * Stored rows for that activity, in FILAS order id_apu|id_insumo|id_apb|cantidad|exacto. The
     * amounts are per unit: with a quantity of 2 the panel shows 25 and 1.6, while 12.5 and 0.8
     * are stored.
     */
    private static final List<String> FILAS_PARED = List.of("8|4|0|12.5|1", "8|0|1|0.02|0", "8|10|0|0.8|0", "8|11|0|0.8|0");
    private static final String CANTIDADES = "SELECT id_apu,cantidad FROM apu_insumo_cantidad_obra1 ORDER BY id_apu";
    private static final String FILAS = "SELECT id_apu,id_insumo,id_apb,cantidad,exacto FROM apu_insumo_obra1 ORDER BY id_apu_insumo";
    /**
     * Set by abrirProyecto and reused by abrir.
     */
    private GestorDeArchivos gestor;

    @Before
    public void servidor() {
        Pruebas.servidor();
    }

    /** Sesion con la cuenta dada y el proyecto "obra1" creado en GestorDeArchivos y abierto. */
    private void abrirProyecto(int estado) {
        Pruebas.iniciarSesion(estado);
        gestor = Robolectric.buildActivity(GestorDeArchivos.class).setup().get();
        // abrirGuardar adds one entry named obra1 to the container; the wait ends when that entry
        // is there.
        gestor.abrirGuardarArchivo.abrirGuardar("obra1", 0);
        Pruebas.esperar(() -> gestor.contenedor.getChildCount() == 1);
        abrir();
    }

    /** Toca el proyecto: borra sus filas locales, las baja del servidor y pasa a ProjectSettings. */
    private void abrir() {
        // The project entry is the only child. The wait ends when its click has started the next
        // activity.
        gestor.contenedor.getChildAt(0).performClick();
        Pruebas.esperar(() -> shadowOf(gestor).getNextStartedActivity() != null);
    }

    private static ElegirActividad elegir(int posicion) {
        // Builds a new ElegirActividad at the given category position; in these tests 0 shows
        // Agrimensura and 8 lists PARED first.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ElegirActividad.class).putExtra("posicion_cursor", posicion);
        return Robolectric.buildActivity(ElegirActividad.class, intent).setup().get();
    }

    private static String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    private static String categoria(ElegirActividad e) {
        return texto(e.getWindow().getDecorView(), R.id.categoria_selecionada);
    }

    private static List<String> nombres(ElegirActividad e) {
        List<String> nombres = new ArrayList<>();
        LinearLayout lista = e.findViewById(R.id.layout_actividades_encontradas);
        for (int i = 0; i < lista.getChildCount(); i++) {
            // Column 3 of each found row holds the activity name.
            nombres.add(((TextView) ((TableRow) lista.getChildAt(i)).getChildAt(3)).getText().toString());
        }
        return nombres;
    }

    private static void buscar(ElegirActividad e, String texto) {
        ((EditText) e.findViewById(R.id.etext_actividad_buscar)).setText(texto);
        e.findViewById(R.id.img_lupa).performClick();
    }

    /** Escribe las cantidades por fila de la lista y pulsa agregar; espera a ModificarApu. */
    private static View agregar(ElegirActividad e, int... filaYCantidad) {
        // Arguments come in pairs, row index then quantity, and child 0 of each filtered row is
        // its quantity field. An odd count would read past the array.
        for (int i = 0; i < filaYCantidad.length; i += 2) {
            ((EditText) e.apusFiltrados[filaYCantidad[i]].getChildAt(0)).setText(String.valueOf(filaYCantidad[i + 1]));
        }
        e.agregarActividad.performClick();
        // The panel view exists only once ModificarApu shows the first chosen row.
        Pruebas.esperar(() -> e.modificarApu.getView() != null);
        return e.modificarApu.getView();
    }

    /** Pulsa un boton de ModificarApu y espera a que ElegirActividad pase a la fila siguiente. */
    private static void pulsar(ElegirActividad e, int boton) {
        // The old fragment is kept so the change can be detected. ElegirActividad sets a new
        // modificarApu after each press, including the last one, after which the panel hides.
        ModificarApu anterior = e.modificarApu;
        anterior.requireView().findViewById(boton).performClick();
        Pruebas.esperar(() -> e.modificarApu != anterior);
    }

    /** Descripcion|unidad|cantidad|precio de cada fila del cuadro, tras la cabecera. */
    private static List<String> cuadro(View apu) {
        List<String> filas = new ArrayList<>();
        TableLayout tabla = apu.findViewById(R.id.tbl_modificar_apu);
        // Row 0 is the header and is skipped.
        for (int i = 1; i < tabla.getChildCount(); i++) {
            TableRow fila = (TableRow) tabla.getChildAt(i);
            filas.add(((TextView) fila.getChildAt(0)).getText() + "|" + ((TextView) fila.getChildAt(1)).getText()
                    + "|" + ((TextView) fila.getChildAt(2)).getText() + "|" + ((TextView) fila.getChildAt(3)).getText());
        }
        return filas;
    }

    private static List<String> consulta(ElegirActividad e, String sql) {
        List<String> filas = new ArrayList<>();
        // Each row's columns are joined with '|' in select order, so whole rows can be compared at
        // once.
        try (Cursor c = e.BaseApus.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder fila = new StringBuilder(c.getString(0));
                for (int i = 1; i < c.getColumnCount(); i++) fila.append('|').append(c.getString(i));
                filas.add(fila.toString());
            }
        }
        return filas;
    }

    @Test
    public void flechasYLupaRecorrenLasCategorias() {
        abrirProyecto(0);
        ElegirActividad e = elegir(0);
        assertEquals("Agrimensura", categoria(e));
        assertEquals(List.of("Levantamiento topografico", "Replanteo topografico"), nombres(e));
        // At position 0 the up arrow keeps Agrimensura, so the list does not wrap at the top.
        e.findViewById(R.id.cursor_arriba).performClick();
        assertEquals("Agrimensura", categoria(e));
        e.findViewById(R.id.cursor_abajo).performClick();
        assertEquals("Preliminares", categoria(e));
        assertEquals(List.of("Caseta de obra", "Cerca provisional de madera", "Limpieza y desraigue"), nombres(e));
        // The search ignores case: BLOQUE finds both block walls.
        buscar(e, "BLOQUE");
        assertEquals(List.of(PARED, "Pared de bloque de 6\""), nombres(e));
        buscar(e, "zzz");
        assertEquals(0, nombres(e).size());
        // With no matches, a free account is shown the premium offer instead of the option to
        // create an activity.
        assertEquals("Conviertase en Premium y Desarrolle Actividades Personalizadas", Pruebas.mensajeDialogo(e));

        ElegirActividad fin = elegir(24);
        fin.findViewById(R.id.cursor_abajo).performClick();
        assertEquals("Infraestructura", categoria(fin));
    }

    @Test
    public void cuentaGratisSinCuotaNoAgrega() {
        abrirProyecto(0);
        // Category 8, first row PARED, quantity 2.
        ElegirActividad e = elegir(8);
        ((EditText) e.apusFiltrados[0].getChildAt(0)).setText("2");
        for (int i = 1; i <= 4; i++) {
            // Clearing the last toast makes each wait see the toast from this press and not the
            // one from the press before.
            ShadowToast.reset();
            e.agregarActividad.performClick();
            Pruebas.esperar(() -> "Se agoto su cantidad de actividades en su cuenta gratis".equals(ShadowToast.getTextOfLatestToast()));
            // el aviso de renovar sale en la cuarta negativa
            assertEquals(i == 4 ? "Renueve Subscripcion" : null, Pruebas.mensajeDialogo(e));
        }
        // After four refusals no panel is shown and no activity was written locally.
        assertEquals(View.GONE, e.findViewById(R.id.layout_modificar_apu).getVisibility());
        assertEquals(0, consulta(e, "SELECT * FROM apus_obra1").size());

        // con cuota, la misma fila pasa a ModificarApu
        Pruebas.pulsarDialogo(e, AlertDialog.BUTTON_NEGATIVE);
        // Once ServidorSustituto reports quota, the same press opens the panel for the same row.
        ServidorSustituto.setCuotaDisponible(true);
        e.agregarActividad.performClick();
        Pruebas.esperar(() -> e.modificarApu.getView() != null);
        assertEquals(PARED, texto(e.modificarApu.getView(), R.id.tv_modificar_apu_nombre));
    }

    @Test
    public void premiumVeLaActividadConSusInsumosYApb() {
        abrirProyecto(1);
        ElegirActividad e = elegir(8);
        // Row 0 with quantity 2.
        View apu = agregar(e, 0, 2);
        // The options bar is hidden while the panel is shown.
        assertEquals(View.GONE, e.findViewById(R.id.layout_opciones).getVisibility());
        assertEquals(PARED, texto(apu, R.id.tv_modificar_apu_nombre));
        assertEquals("m2", texto(apu, R.id.tv_modificar_apu_unidad));
        assertEquals("2", texto(apu, R.id.tv_modificar_apu_cantidad));
        // cantidades por 2; el precio del mortero es la suma de sus insumos
        assertEquals(List.of("Bloque de concreto 4\"|und|25|0.65", "Mortero 1:3|m3|0.04|157.425",
                "Albanil|hr|1.6|4.5", "Ayudante|hr|1.6|3.25"), cuadro(apu));
        // Showing the table also raises a toast about sliding it sideways.
        assertEquals("Deslice el cuadro horizontalmente para ver todas las columnas", ShadowToast.getTextOfLatestToast());
        // PARED has a generator, so its button is visible; Repello liso has none.
        assertEquals(View.VISIBLE, apu.findViewById(R.id.btn_modificar_apu_generador).getVisibility());
    }

    @Test
    public void aceptarEscribeCadaActividadYSigueConLaProxima() {
        abrirProyecto(1);
        ElegirActividad e = elegir(8);
        // Rows 0 and 2 with quantities 2 and 3. Each accept writes one activity and moves on to
        // the next one.
        agregar(e, 0, 2, 2, 3);
        pulsar(e, R.id.btn_aceptar_modificar_apu);
        Pruebas.esperar(() -> e.modificarApu.getView() != null);
        assertEquals("Repello liso", texto(e.modificarApu.getView(), R.id.tv_modificar_apu_nombre));
        pulsar(e, R.id.btn_aceptar_modificar_apu);
        // After the last accept the panel hides and the options bar comes back.
        assertEquals(View.GONE, e.findViewById(R.id.layout_modificar_apu).getVisibility());
        assertEquals(View.VISIBLE, e.findViewById(R.id.layout_opciones).getVisibility());

        List<String> apus = List.of("8|" + PARED + "|m2|9|0|https://datos-obra.example/dev/imagenes/apus/apu8.jpg",
                "10|Repello liso|m2|9|0|https://datos-obra.example/dev/imagenes/apus/apu10.jpg");
        // The Repello liso rows follow those of PARED in insert order, since FILAS sorts by
        // id_apu_insumo.
        List<String> filas = new ArrayList<>(FILAS_PARED);
        filas.addAll(List.of("10|0|1|0.025|0", "10|10|0|0.5|0", "10|11|0|0.5|0"));
        assertEquals(apus, consulta(e, "SELECT * FROM apus_obra1 ORDER BY id_apu"));
        // The quantity table keeps the chosen totals 2 and 3, while the insumo rows keep per-unit
        // amounts.
        assertEquals(List.of("8|2", "10|3"), consulta(e, CANTIDADES));
        assertEquals(filas, consulta(e, FILAS));
        // el servidor lo guardo: al abrir de nuevo el proyecto vuelven las mismas filas
        abrir();
        assertEquals(apus, consulta(e, "SELECT * FROM apus_obra1 ORDER BY id_apu"));
        assertEquals(List.of("8|2", "10|3"), consulta(e, CANTIDADES));
        assertEquals(filas, consulta(e, FILAS));
    }

    @Test
    public void cancelarNoEscribeYRepetirUnApuLoReemplaza() {
        abrirProyecto(1);
        ElegirActividad e = elegir(8);
        agregar(e, 0, 2, 2, 3);
        pulsar(e, R.id.btn_aceptar_modificar_apu);
        Pruebas.esperar(() -> e.modificarApu.getView() != null);
        // Repello liso no tiene generador
        assertEquals(View.GONE, e.modificarApu.getView().findViewById(R.id.btn_modificar_apu_generador).getVisibility());
        // Cancel writes nothing for Repello liso, leaving only PARED with quantity 2.
        pulsar(e, R.id.btn_cancelar_modificar_apu);
        assertEquals(View.GONE, e.findViewById(R.id.layout_modificar_apu).getVisibility());
        assertEquals(List.of("8|2"), consulta(e, CANTIDADES));

        // Adding PARED again with 5 replaces the earlier entry: one apus row, quantity 5, the same
        // four insumo rows and a single server quantity row.
        agregar(e, 0, 5);
        pulsar(e, R.id.btn_aceptar_modificar_apu);
        assertEquals(List.of("8|5"), consulta(e, CANTIDADES));
        assertEquals(1, consulta(e, "SELECT * FROM apus_obra1").size());
        assertEquals(FILAS_PARED, consulta(e, FILAS));
        assertEquals(1, ServidorSustituto.filas("proyecto_apu_insumo_cantidad").size());
        assertEquals("5", ServidorSustituto.filas("proyecto_apu_insumo_cantidad").get(0).get("cantidad"));
    }

    @Test
    public void generadorDaLaCantidadDeLaActividad() {
        abrirProyecto(1);
        ElegirActividad e = elegir(8);
        View apu = agregar(e, 0, 2);
        apu.findViewById(R.id.btn_modificar_apu_generador).performClick();
        // The generator button starts Generador; its result is sent straight back through
        // receiveResult.
        Intent pedido = shadowOf(e).getNextStartedActivity();
        assertEquals(Generador.class.getName(), pedido.getComponent().getClassName());
        // la formula del APU es A; un area dibujada en sentido horario llega negativa
        shadowOf(e).receiveResult(pedido, Activity.RESULT_OK, new Intent()
                .putExtra("claveX", new String[]{"A", "P"}).putExtra("cantidadesX", new float[]{-12.5f, 15f}));
        // The value paired with key A is used and its sign dropped, so -12.5 becomes 12.5.
        assertEquals("12.5", texto(apu, R.id.tv_modificar_apu_cantidad));
        // Each per-unit amount is multiplied by 12.5: 12.5 gives 156.25, 0.02 gives 0.25 and 0.8
        // gives 10.
        assertEquals(List.of("156.25", "0.25", "10", "10"), cuadro(apu).stream().map(f -> f.split("\\|")[2]).toList());
        pulsar(e, R.id.btn_aceptar_modificar_apu);
        // Only the total 12.5 is stored; the per-unit rows stay as in FILAS_PARED.
        assertEquals(List.of("8|12.5"), consulta(e, CANTIDADES));
        assertEquals(FILAS_PARED, consulta(e, FILAS));
    }

    @Test
    public void cantidadVaciaVuelveALaListaConAviso() {
        abrirProyecto(1);
        ElegirActividad e = elegir(8);
        ((EditText) e.apusFiltrados[0].getChildAt(0)).setText("");
        // An empty quantity is rejected before any panel opens.
        e.agregarActividad.performClick();
        assertEquals("Ingrese una cantidad valida", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, e.findViewById(R.id.layout_modificar_apu).getVisibility());
        assertEquals(View.VISIBLE, e.findViewById(R.id.layout_opciones).getVisibility());
        assertEquals(View.VISIBLE, e.findViewById(R.id.layout_principal_elegir).getVisibility());
    }

    @Test
    public void verPresupuestoPideAlMenosUnaActividad() {
        abrirProyecto(1);
        ElegirActividad e = elegir(8);
        // With nothing added, the button shows a toast and starts nothing.
        e.verPresupuesto.performClick();
        assertEquals("Debes Crear al Menos Una Actividad", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(e).getNextStartedActivity());
        // Row 1 with quantity 1, once accepted, is enough for the button to open Presupuesto.
        agregar(e, 1, 1);
        pulsar(e, R.id.btn_aceptar_modificar_apu);
        e.verPresupuesto.performClick();
        assertEquals(Presupuesto.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());

        // sin coincidencias, al usuario premium se le ofrece crear la actividad
        buscar(e, "zzz");
        assertEquals("Desea crear su propia actividad", Pruebas.mensajeDialogo(e));
        Pruebas.pulsarDialogo(e, AlertDialog.BUTTON_POSITIVE);
        Intent creador = shadowOf(e).getNextStartedActivity();
        assertEquals(CreadorActividades.class.getName(), creador.getComponent().getClassName());
        // The offer passes creator mode 1 to CreadorActividades.
        assertEquals(1, creador.getIntExtra(ElegirActividad.MODOCREADOR, -1));
    }

    @Test
    public void ayudaYOpcionDeCrearSeCierranAlRecrearLaPantalla() {
        abrirProyecto(0);
        ActivityController<ElegirActividad> controlador = Robolectric.buildActivity(ElegirActividad.class,
                new Intent(RuntimeEnvironment.getApplication(), ElegirActividad.class).putExtra("posicion_cursor", 8)).setup();
        // A long click on child 2 of the first row opens a help dialog with a web view; recreating
        // the screen must close it.
        controlador.get().apusFiltrados[0].getChildAt(2).performLongClick();
        assertNotNull(Pruebas.dialogo(controlador.get()).findViewById(R.id.web_ayuda));
        controlador.recreate();
        assertNull(Pruebas.dialogo(controlador.get()));

        buscar(controlador.get(), "zzz");
        // The free-account offer dialog must also be gone after the screen is recreated.
        assertEquals("Conviertase en Premium y Desarrolle Actividades Personalizadas", Pruebas.mensajeDialogo(controlador.get()));
        controlador.recreate();
        assertNull(Pruebas.dialogo(controlador.get()));
    }
}
