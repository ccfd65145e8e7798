/*
 * Tests the category screen after login. It checks one table row per category with its name and
 * downloaded image, and a default image when the download fails. Clicking a row, or a category
 * entry in the side menu, starts ElegirActividad with the category's position.
 */
package com.brarofen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;


/** Las categorias: una fila con imagen por categoria, y la apertura de ElegirActividad por fila o por menu. */
@RunWith(Corredor.class)
public class SecondActivityTest {

    private static int anchoImagen(TableRow fila) {
        // The cast fails until the row's image has been replaced by a rounded bitmap.
        return ((RoundedBitmapDrawable) ((ImageView) fila.getChildAt(0)).getDrawable()).getBitmap().getWidth();
    }

    @Before
    public void servidor() {
        Pruebas.servidor();
    }

    @Test
    public void categoriasConSuImagenAbrenElegirActividad() {
        // la imagen de la segunda categoria no existe en el servidor
        Pruebas.iniciarSesion(0).get().dbHelper.base_apus.execSQL(
                "UPDATE categorias SET imagen='https://datos-obra.example/dev/imagenes/categorias/cat999.jpg' WHERE id_categoria=2");
        SecondActivity second = Robolectric.buildActivity(SecondActivity.class).setup().get();
        LinearLayout contenedor = second.findViewById(R.id.layout_principal);

        // One header child plus 25 category rows, so the category at child i has position i - 1.
        assertEquals(1 + 25, contenedor.getChildCount());
        TableRow primera = (TableRow) contenedor.getChildAt(1);
        TableRow segunda = (TableRow) contenedor.getChildAt(2);
        assertEquals("Agrimensura", ((TextView) primera.getChildAt(1)).getText().toString());
        assertEquals("Preliminares", ((TextView) segunda.getChildAt(1)).getText().toString());
        // Waits until every row's image is rounded, whether it came from the download or from the
        // fallback.
        Pruebas.esperar(() -> {
            for (int i = 1; i < contenedor.getChildCount(); i++) {
                if (!(((ImageView) ((TableRow) contenedor.getChildAt(i)).getChildAt(0)).getDrawable() instanceof RoundedBitmapDrawable)) return false;
            }
            return true;
        });
        int defecto = ((BitmapDrawable) second.getResources().getDrawable(R.drawable.defaultimg, null)).getBitmap().getWidth();
        // The served image is 200 pixels wide. The second row must use the width of the default
        // drawable instead.
        assertEquals(200, anchoImagen(primera));
        assertEquals(defecto, anchoImagen(segunda));

        // Child 4 is the fourth category, so its position extra is 3.
        contenedor.getChildAt(4).performClick();
        Intent intento = shadowOf(second).getNextStartedActivity();
        assertEquals(ElegirActividad.class.getName(), intento.getComponent().getClassName());
        assertEquals(3, intento.getIntExtra(SecondActivity.POSICION_CURSOR, -1));

        // las filas del menu lateral, pulsadas como con el dedo: Categorias muestra y oculta las 25
        NavigationView menu = second.findViewById(R.id.navigation_view_second);
        int filas = Pruebas.filasMenu(menu).size();
        // Clicking "Categorías" adds the 25 category entries to the menu list. Clicking it again
        // removes them.
        Pruebas.filasMenu(menu).get("Categorías").performClick();
        assertEquals(filas + 25, Pruebas.filasMenu(menu).size());
        Pruebas.filasMenu(menu).get("Preliminares").performClick();
        intento = shadowOf(second).getNextStartedActivity();
        assertEquals(ElegirActividad.class.getName(), intento.getComponent().getClassName());
        // "Preliminares" is the second category, so its position is 1.
        assertEquals(1, intento.getIntExtra(SecondActivity.POSICION_CURSOR, -1));
        Pruebas.filasMenu(menu).get("Categorías").performClick();
        assertEquals(filas, Pruebas.filasMenu(menu).size());
    }
}
