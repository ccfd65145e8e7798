/*
 * Starts the substitute server before opening the activity, then works on the shown screen in
 * order. A depth-first walk prints each visible text, one COUNT(*) per catalog table reads the
 * local database, and the laid-out decor view is drawn into a bitmap saved as PNG.
 */
package com.brarofen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * El arranque de la app en su anfitrion (Robolectric): pone en marcha el servidor sustituto, abre
 * MainActivity, espera el catalogo, imprime los textos de la pantalla y la guarda en
 * target/inicio.png. Lo corre el comando de arranque del README.
 */
@RunWith(Corredor.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        Pruebas.servidor();
        MainActivity main = Pruebas.inicio().get();
        View raiz = main.getWindow().getDecorView();
        imprimirTextos(raiz);
        for (String tabla : MainActivity.TABLAS_CATALOGO) {
            // COUNT(*) always yields exactly one row, so moveToFirst and getInt(0) need no
            // emptiness check; the table names come from the app's own list.
            try (android.database.Cursor c = main.dbHelper.base_apus.rawQuery("SELECT COUNT(*) FROM " + tabla, null)) {
                c.moveToFirst();
                System.out.println("  catalogo local, " + tabla + ": " + c.getInt(0) + " filas");
            }
        }
        // The bitmap takes the decor view's laid-out size; createBitmap rejects a zero width or
        // height, so the view must already be measured.
        Bitmap imagen = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagen));
        File png = new File("target/inicio.png");
        try (FileOutputStream salida = new FileOutputStream(png)) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("Pantalla guardada en " + png.getAbsolutePath());
    }

    private static void imprimirTextos(View v) {
        // A view that is not visible is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // An empty text falls back to the hint in brackets; a missing hint concatenates as
            // "[null]", which the next line drops.
            String texto = tv.getText().length() > 0 ? tv.getText().toString() : "[" + tv.getHint() + "]";
            if (!texto.equals("[null]")) System.out.println("  " + texto);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) imprimirTextos(((ViewGroup) v).getChildAt(i));
        }
    }
}
