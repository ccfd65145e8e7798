/*
 * Tests the budget screen of an open project against the fake server. Each test first runs
 * proyecto(), which builds one project through the real login, file manager, activity picker and
 * APU editor screens, and then opens Presupuesto, which reads that project from the local
 * database. The tests check the on-screen table rows through lineas(), the exported PDF's text,
 * metadata and cell layout through exportar(), the replace and invalid-name dialogs, and the
 * return to MainActivity on logout or lost connection.
 */
package com.brarofen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarofen.stubs.ServidorSustituto;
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

    /**
     * Used as the name of APU 11 in proyecto(). It is long enough to take two lines in the PDF
     * cell, and the centering check in the export test depends on that.
     */
    private static final String PINTURA = "Pintura de paredes interiores con dos manos de acrilico";

    @Before
    public void servidor() {
        // Resets the fake server to its seed so that accounts and rows added by one test do not
        // carry into the next.
        Pruebas.servidor();
    }

    private static VariablesGlobales globales() {
        return (VariablesGlobales) RuntimeEnvironment.getApplication();
    }

    /**
     * Sesion premium y el proyecto "obra" creado y abierto en GestorDeArchivos, con dos actividades
     * agregadas por ElegirActividad y aceptadas en ModificarApu. El sustituto sirve el APU 11 con un
     * nombre de dos lineas en el PDF. Por unidad, de la semilla:
     * Pared de bloque de 4" (20 m2): bloque 12.5 x 0.65 + mortero (APB 1: 10 x 9.75 + 1.05 x 38.5
     * + ayudante (mo) 6 x 3.25 = 157.425, mo 19.5) x 0.02 + albanil (mo) 0.8 x 4.5 + ayudante (mo)
     * 0.8 x 3.25 = 17.4735, mo 6.59. Pintura (40 m2): pintura 0.03 x 22.5 + pintor (mo) 0.15 x 4.25
     * + herramienta 0.05 x 1.5 = 1.3875, mo 0.6375. Subtotal 349.47 + 55.50 = 404.97, mano de obra
     * 131.80 + 25.50 = 157.30 (con 10 m2 la pared daria 174.735, medio centavo).
     */
    private static void proyecto() {
        // Renames APU 11 in the server table before the login, because the login downloads the
        // catalog and the local copy must carry the long name. findFirst().get() throws if the
        // seed has no APU 11.
        ServidorSustituto.filas("apus").stream().filter(a -> a.get("id_apu").equals("11")).findFirst().get()
                .put("nombre_apu", PINTURA);
        Pruebas.iniciarSesion(1);
        GestorDeArchivos gestor = Robolectric.buildActivity(GestorDeArchivos.class).setup().get();
        // Creates the project file "obra". The test waits for its single entry, clicks it to open
        // it, and waits for the next screen to be requested before writing to its row.
        gestor.abrirGuardarArchivo.abrirGuardar("obra", 0);
        Pruebas.esperar(() -> gestor.contenedor.getChildCount() == 1);
        gestor.contenedor.getChildAt(0).performClick();
        Pruebas.esperar(() -> shadowOf(gestor).getNextStartedActivity() != null);
        // Writes the header and percentages straight into the local row that Presupuesto reads.
        // The percentages are stored as strings, and imprevistos is set to 0 so that its row is
        // left out of the budget.
        gestor.base_apus.execSQL("UPDATE mis_proyectos SET nombre_proyecto=?, ubicacion=?, propietario=?, contratista=?, fecha_inicio=?, fecha_fin=?,"
                        + " prestaciones=?, administracion=?, imprevistos=?, utilidad=?, itbms=? WHERE nombre_archivo=?",
                new Object[]{"Casa Norte", "David", "Ana Rios", "Obras SA", "2024-01-10", "2024-06-30", "50.0", "10.0", "0.0", "20.0", "7.0", "obra"});
        // posicion_cursor, fila en la lista de la categoria y cantidad
        for (int[] a : new int[][]{{8, 0, 20}, {11, 1, 40}}) {
            // For each triple, posicion_cursor picks the category, a[1] picks the row in the
            // filtered list, and a[2] is the quantity typed into that row's first child.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ElegirActividad.class).putExtra("posicion_cursor", a[0]);
            ElegirActividad e = Robolectric.buildActivity(ElegirActividad.class, intent).setup().get();
            ((EditText) e.apusFiltrados[a[1]].getChildAt(0)).setText(String.valueOf(a[2]));
            e.agregarActividad.performClick();
            // Waits until the ModificarApu fragment has a view, then accepts it unchanged.
            Pruebas.esperar(() -> e.modificarApu.getView() != null);
            ModificarApu apu = e.modificarApu;
            apu.requireView().findViewById(R.id.btn_aceptar_modificar_apu).performClick();
            // Waits until the accept has replaced e.modificarApu, so the second activity is not
            // added while the first is still pending.
            Pruebas.esperar(() -> e.modificarApu != apu);
        }
    }

    /**
     * Joins each row's cell texts with "|", so empty cells leave runs such as
     * "Subtotal||||404.97".
     */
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
        // Waits for the name dialog before typing, because the click shows it through the fragment
        // manager.
        Pruebas.esperar(() -> Pruebas.dialogo(p) != null);
        ((EditText) Pruebas.dialogo(p).findViewById(R.id.et_nombre_archivo_pdf)).setText(nombre);
        Pruebas.pulsarDialogo(p, AlertDialog.BUTTON_POSITIVE);
        // The path is built here, not read from the app, so it is returned even if nothing was
        // written. Callers check the file contents.
        return new File(p.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "PresupuestosCPD/" + nombre + ".pdf");
    }

    @Test
    public void cuadroConActividadesYPorcentajes() {
        // Totals use unrounded prices, not the shown ones. For example, 20 x 17.4735 = 349.47,
        // while 20 x 17.47 would give 349.40. The Total is 628.706 + 44.0094 = 672.715, shown as
        // 672.72, which is one cent above the sum of the shown rows.
        proyecto();
        Presupuesto p = Robolectric.buildActivity(Presupuesto.class).setup().get();
        // prestaciones 50% de 157.30 = 78.65; costo directo 483.62; administracion 10% y utilidad
        // 20% de 483.62; imprevistos 0 no sale; itbms 7% de 628.706 = 44.01
        assertArrayEquals(new String[]{
                "Descripción|Unidad|Cantidad|Precio Unitario|Total",
                "Pared de bloque de 4\"|m2|20.00|17.47|349.47",
                PINTURA + "|m2|40.00|1.39|55.50",
                "Subtotal||||404.97",
                "Prestaciones (50.0%)||||78.65",
                "Administración (10.0%)||||48.36",
                "Utilidad (20.0%)||||96.72",
                "ITBMS (7.0%)||||44.01",
                "Total||||672.72"}, lineas(p));
        // The first opening shows the scroll hint. A second opening must add no toast, so the hint
        // is not repeated.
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
        // The PDF is read back from the path built by exportar, and its Title metadata must be the
        // project name.
        assertEquals("Presupuesto guardado en obra_norte.pdf", ShadowToast.getTextOfLatestToast());
        PdfReader lector = new PdfReader(pdf.getPath());
        assertEquals("Casa Norte", lector.getInfo().get("Title"));
        String texto = PdfTextExtractor.getTextFromPage(lector, 1);
        for (String linea : new String[]{"Presupuesto: Casa Norte", "Ubicación: David", "Propietario: Ana Rios",
                "Contratista: Obras SA", "Inicio: 2024-01-10    Fin: 2024-06-30",
                "Descripción Unidad Cantidad Precio Unitario Total", "Pared de bloque de 4\" m2 20.00 17.47 349.47",
                "m2 40.00 1.39 55.50", "Subtotal 404.97", "Prestaciones (50.0%) 78.65",
                "Administración (10.0%) 48.36", "Utilidad (20.0%) 96.72", "ITBMS (7.0%) 44.01", "Total 672.72"}) {
            assertTrue(linea, texto.contains(linea));
        }
        // slips C1: en una fila de dos lineas las demas celdas quedan centradas en vertical (la
        // pagina horizontal va girada, asi que lo vertical es la coordenada x)
        Map<String, Float> alto = new HashMap<>();
        // Maps each text chunk to the x of its baseline start. A later chunk with the same text
        // overwrites the earlier one.
        new PdfReaderContentParser(lector).processContent(1, new RenderListener() {
            public void renderText(TextRenderInfo t) { alto.put(t.getText(), t.getBaseline().getStartPoint().get(Vector.I1)); }
            public void beginTextBlock() {}
            public void endTextBlock() {}
            public void renderImage(ImageRenderInfo i) {}
        });
        // The two keys require the wrap to fall right after "interiores". The total cell's x must
        // lie within 1 unit of the midpoint of the two name lines.
        assertEquals((alto.get("Pintura de paredes interiores") + alto.get("con dos manos de acrilico")) / 2, alto.get("55.50"), 1f);
    }

    @Test
    public void nombreExistentePideReemplazoYNombreMaloSeRechaza() throws Exception {
        proyecto();
        Presupuesto p = Robolectric.buildActivity(Presupuesto.class).setup().get();
        File pdf = exportar(p, "obra_norte");
        // Empties the file, so that only a real replacement can make the later read find 672.72.
        new FileOutputStream(pdf).close();
        exportar(p, "obra_norte");
        // A second export to an existing name must ask before replacing.
        assertEquals("El Archivo obra_norte.pdf ya existe. Desea Reemplazarlo", Pruebas.mensajeDialogo(p));
        Pruebas.pulsarDialogo(p, AlertDialog.BUTTON_POSITIVE);
        assertTrue(PdfTextExtractor.getTextFromPage(new PdfReader(pdf.getPath()), 1).contains("672.72"));

        // A name with a space and an exclamation mark is refused with a message dialog.
        exportar(p, "mal nombre!");
        assertEquals("Nombre Invalido de Archivo", Pruebas.mensajeDialogo(p));
    }

    @Test
    public void cerrarSesionYSinConexionVuelvenAlInicio() {
        proyecto();
        ActivityController<Presupuesto> control = Robolectric.buildActivity(Presupuesto.class).setup();
        Presupuesto p = control.get();
        p.findViewById(R.id.ibtn_cerrar_secion).performClick();
        // With the connection flag cleared, the pause and resume make Presupuesto start
        // MainActivity a second time, after the logout.
        globales().setConectado(false);
        control.pause().resume();
        for (int i = 0; i < 2; i++) {
            Intent intent = shadowOf(p).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            // Flags are compared exactly, so both starts must carry only CLEAR_TOP and SINGLE_TOP.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
        }
    }
}
