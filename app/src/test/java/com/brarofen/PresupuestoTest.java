package com.brarofen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.itextpdf.text.pdf.parser.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/** El presupuesto del proyecto abierto: cuadro en pantalla con sus porcentajes, PDF y sesion. */
@RunWith(Corredor.class)
public class PresupuestoTest {

    @Before
    public void servidor() {
        Pruebas.servidor();
    }

    private static VariablesGlobales globales() {
        return (VariablesGlobales) RuntimeEnvironment.getApplication();
    }

    /**
     * Inicia sesion y deja abierto el proyecto "obra" con dos actividades, escritas como las
     * escribe ModificarApu (cantidad de apu_insumo por unidad de la actividad).
     * Pared (10 m2): bloque 20 x 0.65 + albanil (mo) 2 x 4.5 + encofrado (APB 3: 9.225, mo 2.25) x 4
     * = 58.90, mo 18.00. Pintura (20 m2, nombre de dos lineas en el PDF): pintura 0.2 x 22.5 + pintor (mo) 0.4 x 4.25 + herramienta
     * 1 x 1.5 = 7.70, mo 1.70. Subtotal 743.00, mano de obra 214.00.
     */
    private static void proyecto() {
        MainActivity main = Pruebas.iniciarSesion(0).get();
        SQLiteDatabase db = main.dbHelper.base_apus;
        boolean[] creado = {false};
        main.dbHelper.crearPresupuesto("obra", db, () -> creado[0] = true, main);
        Pruebas.esperar(() -> creado[0]);
        db.execSQL("UPDATE mis_proyectos SET nombre_proyecto=?, ubicacion=?, propietario=?, contratista=?, fecha_inicio=?, fecha_fin=?,"
                        + " prestaciones=?, administracion=?, imprevistos=?, utilidad=?, itbms=? WHERE nombre_archivo=?",
                new Object[]{"Casa Norte", "David", "Ana Rios", "Obras SA", "2024-01-10", "2024-06-30", "50.0", "10.0", "0.0", "20.0", "7.0", "obra"});
        Object[][] apus = {{8, "Pared de bloque de 4\"", "m2", 9, 10}, {11, "Pintura de paredes interiores con dos manos de acrilico", "m2", 12, 20}};
        for (Object[] a : apus) {
            db.execSQL("INSERT INTO apus_obra (id_apu, nombre_apu, unidad_apu, categoria, refuerzo, imagen) VALUES (?,?,?,?,0,'')", new Object[]{a[0], a[1], a[2], a[3]});
            db.execSQL("INSERT INTO apu_insumo_cantidad_obra (id_apu, cantidad) VALUES (?,?)", new Object[]{a[0], a[4]});
        }
        Object[][] filas = {{8, 4, 0, 20}, {8, 10, 0, 2}, {8, 0, 3, 4}, {11, 9, 0, 0.2}, {11, 13, 0, 0.4}, {11, 16, 0, 1}};
        for (Object[] f : filas) {
            db.execSQL("INSERT INTO apu_insumo_obra (id_apu, id_insumo, id_apb, cantidad, exacto) VALUES (?,?,?,?,0)", f);
        }
        try (Cursor c = db.rawQuery("SELECT id_proyectos FROM mis_proyectos WHERE nombre_archivo=?", new String[]{"obra"})) {
            c.moveToFirst();
            globales().setIdArchivoAbierto(c.getInt(0));
        }
        globales().setNombreArchivoAbierto("obra");
    }

    private static String[] lineas(Presupuesto p) {
        TableLayout tabla = p.findViewById(R.id.tabla_presupuesto);
        String[] lineas = new String[tabla.getChildCount()];
        for (int i = 0; i < lineas.length; i++) {
            TableRow fila = (TableRow) tabla.getChildAt(i);
            StringBuilder s = new StringBuilder();
            for (int j = 0; j < fila.getChildCount(); j++) s.append(j > 0 ? "|" : "").append(((TextView) fila.getChildAt(j)).getText());
            lineas[i] = s.toString();
        }
        return lineas;
    }

    /** Pulsa exportar, escribe el nombre en CuadroGuardarDoc y acepta; devuelve donde queda el PDF. */
    private static File exportar(Presupuesto p, String nombre) {
        p.findViewById(R.id.btn_exportar_pdf).performClick();
        Pruebas.esperar(() -> Pruebas.dialogo(p) != null);
        ((EditText) Pruebas.dialogo(p).findViewById(R.id.et_nombre_archivo_pdf)).setText(nombre);
        Pruebas.pulsarDialogo(p, AlertDialog.BUTTON_POSITIVE);
        return new File(p.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "PresupuestosCPD/" + nombre + ".pdf");
    }

    @Test
    public void cuadroConActividadesYPorcentajes() {
        proyecto();
        Presupuesto p = Robolectric.buildActivity(Presupuesto.class).setup().get();
        // prestaciones 50% de 214 = 107; costo directo 850; administracion 10% y utilidad 20% de
        // 850; imprevistos 0 no sale; itbms 7% de 1105 = 77.35
        assertArrayEquals(new String[]{
                "Descripción|Unidad|Cantidad|Precio Unitario|Total",
                "Pared de bloque de 4\"|m2|10.00|58.90|589.00",
                "Pintura de paredes interiores con dos manos de acrilico|m2|20.00|7.70|154.00",
                "Subtotal||||743.00",
                "Prestaciones (50.0%)||||107.00",
                "Administración (10.0%)||||85.00",
                "Utilidad (20.0%)||||170.00",
                "ITBMS (7.0%)||||77.35",
                "Total||||1182.35"}, lineas(p));
        assertEquals("Deslice horizontalmente para ver el cuadro completo", ShadowToast.getTextOfLatestToast());
        int avisos = ShadowToast.shownToastCount();
        Robolectric.buildActivity(Presupuesto.class).setup();
        assertEquals(avisos, ShadowToast.shownToastCount());
    }

    @Test
    public void exportaElPdfConEncabezadoYTotales() throws Exception {
        proyecto();
        Presupuesto p = Robolectric.buildActivity(Presupuesto.class).setup().get();
        File pdf = exportar(p, "obra_norte");
        assertEquals("Presupuesto guardado en obra_norte.pdf", ShadowToast.getTextOfLatestToast());
        PdfReader lector = new PdfReader(pdf.getPath());
        assertEquals("Casa Norte", lector.getInfo().get("Title"));
        String texto = PdfTextExtractor.getTextFromPage(lector, 1);
        for (String linea : new String[]{"Presupuesto: Casa Norte", "Ubicación: David", "Propietario: Ana Rios",
                "Contratista: Obras SA", "Inicio: 2024-01-10    Fin: 2024-06-30",
                "Descripción Unidad Cantidad Precio Unitario Total", "Pared de bloque de 4\" m2 10.00 58.90 589.00",
                "m2 20.00 7.70 154.00", "Subtotal 743.00", "Prestaciones (50.0%) 107.00",
                "Administración (10.0%) 85.00", "Utilidad (20.0%) 170.00", "ITBMS (7.0%) 77.35", "Total 1182.35"}) {
            assertTrue(linea, texto.contains(linea));
        }
        // slips C1: en una fila de dos lineas las demas celdas quedan centradas en vertical (la
        // pagina horizontal va girada, asi que lo vertical es la coordenada x)
        Map<String, Float> alto = new HashMap<>();
        new PdfReaderContentParser(lector).processContent(1, new RenderListener() {
            public void renderText(TextRenderInfo t) { alto.put(t.getText(), t.getBaseline().getStartPoint().get(Vector.I1)); }
            public void beginTextBlock() {}
            public void endTextBlock() {}
            public void renderImage(ImageRenderInfo i) {}
        });
        assertEquals((alto.get("Pintura de paredes interiores") + alto.get("con dos manos de acrilico")) / 2, alto.get("154.00"), 1f);
    }

    @Test
    public void nombreExistentePideReemplazoYNombreMaloSeRechaza() throws Exception {
        proyecto();
        Presupuesto p = Robolectric.buildActivity(Presupuesto.class).setup().get();
        File pdf = exportar(p, "obra_norte");
        new FileOutputStream(pdf).close();
        exportar(p, "obra_norte");
        assertEquals("El Archivo obra_norte.pdf ya existe. Desea Reemplazarlo", Pruebas.mensajeDialogo(p));
        Pruebas.pulsarDialogo(p, AlertDialog.BUTTON_POSITIVE);
        assertTrue(PdfTextExtractor.getTextFromPage(new PdfReader(pdf.getPath()), 1).contains("1182.35"));

        exportar(p, "mal nombre!");
        assertEquals("Nombre Invalido de Archivo", Pruebas.mensajeDialogo(p));
    }

    @Test
    public void cerrarSesionYSinConexionVuelvenAlInicio() {
        proyecto();
        ActivityController<Presupuesto> control = Robolectric.buildActivity(Presupuesto.class).setup();
        Presupuesto p = control.get();
        p.findViewById(R.id.ibtn_cerrar_secion).performClick();
        globales().setConectado(false);
        control.pause().resume();
        for (int i = 0; i < 2; i++) {
            Intent intent = shadowOf(p).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
        }
    }
}
