/*
 * Robolectric tests that drive the Generador screen through its own views and then read its state.
 * The helper ejecutar fills the length, width and command fields and presses the execute button.
 * The helper dibujar forces a full measure, layout and draw pass at a fixed 480 by 800 size. The
 * helper cuadro returns the table of points. Assertions read the point list of
 * lienzo.mapaPositivo, the row count of that table, the activity result and the dialogs left
 * showing. JUnit builds a new instance for each test method, so every test starts from a freshly
 * set up activity.
 */
package com.brarofen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** El generador de areas: rectangulo, tabla de puntos, regreso con area y perimetro, y sus errores. */
@RunWith(RobolectricTestRunner.class)
public class GeneradorTest {

    /**
     * setup() takes the activity through create, start and resume before any test body runs, so
     * its views can be looked up at once.
     */
    private final ActivityController<Generador> controlador = Robolectric.buildActivity(Generador.class).setup();
    /**
     * This field is not final because the recreation test reassigns it to the new instance after
     * controlador.recreate(); the old reference would point at a destroyed activity.
     */
    private Generador generador = controlador.get();

    /**
     * Tests pass empty length and width when only the written command should act, as the insertion
     * test does with "(2, 5)".
     */
    private void ejecutar(String largo, String ancho, String comando) {
        ((EditText) generador.findViewById(R.id.et_largo)).setText(largo);
        ((EditText) generador.findViewById(R.id.et_ancho)).setText(ancho);
        ((EditText) generador.findViewById(R.id.et_comando)).setText(comando);
        generador.findViewById(R.id.btn_ejecutar_comando).performClick();
    }

    /**
     * After this pass the view widths that assertions compare come from a real layout, and any
     * state that drawing updates is settled, such as the focus checks in
     * quitarPuntosConElEnfoqueEnElUltimo. The bitmap exists only to give draw a Canvas.
     */
    private void dibujar() {
        View raiz = generador.getWindow().getDecorView();
        raiz.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        raiz.layout(0, 0, 480, 800);
        raiz.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
    }

    /**
     * The cast assumes the first child of layout_cuadros is the CuadroMapa; any other view there
     * makes every caller throw ClassCastException.
     */
    private CuadroMapa cuadro() {
        return (CuadroMapa) ((LinearLayout) generador.findViewById(R.id.layout_cuadros)).getChildAt(0);
    }

    @Test
    public void rectanguloDevuelveAreaYPerimetro() {
        ejecutar("4", "3", "");
        // A 4 by 3 rectangle yields its four corner points.
        assertEquals(4, generador.lienzo.mapaPositivo.puntos.size());
        // encabezado, cuatro puntos y la fila para uno nuevo
        assertEquals(6, cuadro().getChildCount());
        dibujar();
        // This button ends the screen with a result, which the next lines read back from the
        // shadow.
        generador.findViewById(R.id.btn_direccion_vertical).performClick();

        // -1 is the value of Activity.RESULT_OK.
        assertEquals(-1, shadowOf(generador).getResultCode());
        Intent datos = shadowOf(generador).getResultIntent();
        assertArrayEquals(new String[]{"A", "P"}, datos.getStringArrayExtra("claveX"));
        // The values come from the 4 by 3 rectangle: area 4*3 = 12 and perimeter 2*(4+3) = 14.
        // They sit in the same order as their keys "A" and "P".
        assertArrayEquals(new float[]{12f, 14f}, datos.getFloatArrayExtra("cantidadesX"), 0.001f);
    }

    @Test
    public void puntoEscritoSeInsertaTrasElEnfocado() {
        ejecutar("4", "3", "");
        // With the focus on index 1, the written point must land right after it at index 2. The
        // list grows from 4 to 5.
        generador.lienzo.mapaPositivo.setEnfoque(1);
        ejecutar("", "", "(2, 5)");
        assertEquals(5, generador.lienzo.mapaPositivo.puntos.size());
        assertEquals(2f, generador.lienzo.mapaPositivo.puntos.get(2).getPosX(), 0f);
        assertEquals(5f, generador.lienzo.mapaPositivo.puntos.get(2).getPosY(), 0f);
    }

    @Test
    public void largoInvalidoAvisa() {
        // A length that is not a number only raises the warning dialog, so no point is created.
        ejecutar("abc", "3", "");
        assertEquals("Introduzca un formato valido para el Largo", Pruebas.mensajeDialogo(generador));
        assertEquals(0, generador.lienzo.mapaPositivo.puntos.size());
    }

    @Test
    public void borrarSinPuntosNoFalla() {
        // On an empty list the delete button must return without throwing and leave the size at
        // zero.
        generador.findViewById(R.id.btn_eliminar_punto).performClick();
        assertEquals(0, generador.lienzo.mapaPositivo.puntos.size());
    }

    @Test
    public void filaFinalAgregaEInsertaPuntos() {
        ejecutar("4", "3", "");
        generador.lienzo.mapaPositivo.setEnfoque(0);
        // Child 5 is the trailing entry row: the header is child 0 and the four points are
        // children 1 to 4.
        TableRow fila = (TableRow) cuadro().getChildAt(5);
        // el campo X se ve tan ancho como el Y
        dibujar();
        assertEquals(fila.getChildAt(3).getWidth(), fila.getChildAt(2).getWidth());
        ((EditText) fila.getChildAt(2)).setText("9");
        ((EditText) fila.getChildAt(3)).setText("9");
        // Child 1 of the entry row inserts after the focused point, so the (9, 9) point lands at
        // index 1 when the focus is 0.
        fila.getChildAt(1).performClick();
        assertEquals(9f, generador.lienzo.mapaPositivo.puntos.get(1).getPosX(), 0f);

        // After that insertion there are five point rows, so the entry row moves to child 6.
        fila = (TableRow) cuadro().getChildAt(6);
        ((EditText) fila.getChildAt(2)).setText("7");
        ((EditText) fila.getChildAt(3)).setText("1");
        // Child 0 appends at the end instead. It becomes index 5 of six points, and the table is
        // rebuilt to eight children.
        fila.getChildAt(0).performClick();
        assertEquals(6, generador.lienzo.mapaPositivo.puntos.size());
        assertEquals(7f, generador.lienzo.mapaPositivo.puntos.get(5).getPosX(), 0f);
        // la tabla se rehizo: encabezado, seis puntos y la fila final
        assertEquals(8, cuadro().getChildCount());
    }

    @Test
    public void quitarPuntosConElEnfoqueEnElUltimo() {
        ejecutar("4", "3", "");
        ejecutar("", "", "(2, 5)");
        Lienzo.Mapa mapa = generador.lienzo.mapaPositivo;
        // The command point was inserted after the last corner, so the focus sits on the new point
        // at index 4.
        assertEquals(4, mapa.getEnfoque());
        // el enfoque sigue en su punto al quitar otro
        mapa.removerPunto(0);
        dibujar();
        assertEquals(3, mapa.getEnfoque());
        // y pasa al anterior al quitar el enfocado por el punto
        mapa.removePunto(mapa.puntos.get(3));
        dibujar();
        assertEquals(2, mapa.getEnfoque());
    }

    @Test
    public void avisoYConfirmacionSeCierranAlRecrearLaPantalla() {
        ejecutar("4", "3", "");
        // A second rectangle while points already exist asks for confirmation instead of replacing
        // them at once.
        ejecutar("5", "2", "");
        assertEquals("Estas a punto de Borrar tu Superficie Existente", Pruebas.mensajeDialogo(generador));
        // recreate() replaces the activity, so the test must fetch the new instance before it
        // checks that no dialog survived.
        controlador.recreate();
        generador = controlador.get();
        assertNull(Pruebas.dialogo(generador));

        ejecutar("abc", "3", "");
        assertEquals("Introduzca un formato valido para el Largo", Pruebas.mensajeDialogo(generador));
        controlador.recreate();
        generador = controlador.get();
        assertNull(Pruebas.dialogo(generador));
        // la pantalla recreada sigue sirviendo
        ejecutar("4", "3", "");
        assertEquals(4, generador.lienzo.mapaPositivo.puntos.size());
    }
}
