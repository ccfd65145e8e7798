package com.brarofen;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Budget of the project held open in VariablesGlobales, on screen and exported as a PDF through
 * TemplatePDF: one line per activity of apus_&lt;file&gt; (description, unit, quantity, unit price,
 * total), then the subtotal, the percentages the project's settings enable, and the total.
 * <p>
 * The project's tables hold no prices: each row of apu_insumo_&lt;file&gt; is priced from the
 * current local insumos, an APB row (id_insumo 0) as the sum of apb_insumo.cantidad times the
 * price of its supplies. A row's cantidad is per unit of the activity, so the unit price is the sum
 * of cantidad times price over the activity's rows, and the line total is the unit price times the
 * activity's quantity in apu_insumo_cantidad_&lt;file&gt;.
 * <p>
 * The percentages come from the mis_proyectos row of the open project, in percent (0 means off):
 * <ul>
 * <li>prestaciones (labour benefits) apply to the labour part only: the cost of the supplies whose
 * tipo_insumo is "mo", those inside APBs included;</li>
 * <li>the direct cost is the subtotal plus prestaciones; administracion, imprevistos and utilidad
 * each apply to that direct cost, not to one another;</li>
 * <li>itbms (sales tax) applies last, to the direct cost plus those three.</li>
 * </ul>
 * Subtotal 1000 with 400 of labour and every option at 10%: prestaciones 40, direct cost 1040,
 * administracion, imprevistos and utilidad 104 each, itbms 10% of 1352 = 135.20, total 1487.20.
 */
public class Presupuesto extends AppCompatActivity {
    static final String[] ENCABEZADO = {"Descripción", "Unidad", "Cantidad", "Precio Unitario", "Total"};
    static final String[] PORCENTAJES = {"Prestaciones", "Administración", "Imprevistos", "Utilidad", "ITBMS"};

    DbHelper dbHelper;
    SQLiteDatabase base_apus;
    Toolbar toolbar;
    TextView tvToolbar;
    ImageButton btnCerrarSecion;
    TableLayout tablaPresupuesto;
    Button btnExportarPdf;
    TemplatePDF templatePDF;
    /**
     * Five columns per line, as ENCABEZADO: the activities, then the subtotal, percentage and total
     * lines with only the name and the amount filled. The screen and the PDF show the same lines.
     */
    List<String[]> filasPresupuesto = new ArrayList<>();

    // TemplatePDF llama con accion 1 (su modo guardar) cuando el archivo ya existe y esta vacio
    AbrirGuardarArchivo guardarPdf = (nombreArchivo, accion) -> {
        // Assumes the mis_proyectos row of the open project exists. The header lines read it by
        // position, 0 to 5 in the order of this SELECT.
        Cursor proyecto = base_apus.rawQuery("SELECT nombre_proyecto, ubicacion, propietario, contratista, fecha_inicio, fecha_fin FROM mis_proyectos WHERE id_proyectos = ?;",
                new String[]{String.valueOf(((VariablesGlobales) getApplication()).getIdArchivoAbierto())});
        proyecto.moveToFirst();
        Font fuente = new Font(Font.FontFamily.HELVETICA, 10);
        List<Paragraph> titulos = new ArrayList<>();
        titulos.add(new Paragraph("Presupuesto: " + proyecto.getString(0), new Font(Font.FontFamily.HELVETICA, 16, Font.BOLD)));
        titulos.add(new Paragraph("Ubicación: " + proyecto.getString(1), fuente));
        titulos.add(new Paragraph("Propietario: " + proyecto.getString(2), fuente));
        titulos.add(new Paragraph("Contratista: " + proyecto.getString(3), fuente));
        titulos.add(new Paragraph("Inicio: " + proyecto.getString(4) + "    Fin: " + proyecto.getString(5), fuente));
        titulos.add(new Paragraph(" ", fuente));

        // openDocument must come first and closeDocument last, because everything added between
        // them goes into the file.
        templatePDF.openDocument();
        templatePDF.agregarMarcaDeAgua();
        templatePDF.addMetaData(proyecto.getString(0), "Presupuesto",
                ((VariablesGlobales) getApplication()).getUsuarioConectado());
        templatePDF.addTitles(titulos);
        // The table reuses filasPresupuesto as built in onCreate, so the PDF shows the same
        // figures as the screen and is not a fresh calculation.
        templatePDF.createTable(ENCABEZADO, filasPresupuesto, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD), fuente);
        templatePDF.closeDocument();
        // Closed only here because addMetaData still reads column 0.
        proyecto.close();
        Toast.makeText(this, "Presupuesto guardado en " + nombreArchivo, Toast.LENGTH_LONG).show();
    };

    // Se pide el nombre del PDF solo despues de verificar la sesion
    IntentoActividad intentoExportar = () -> {
        // A new TemplatePDF is made for every export. guardarPdf uses this field, so it has to be
        // set before createFile can call back.
        templatePDF = new TemplatePDF(this);
        templatePDF.setFragmentManager(getSupportFragmentManager());
        templatePDF.setExternalInterface(guardarPdf);
        templatePDF.createFile();
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        base_apus.close();
        dbHelper.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sin conexion se vuelve a MainActivity y no se sigue, como en las demas pantallas
        if (!((VariablesGlobales) getApplication()).isConectado()) {
            Intent intent = new Intent().setClass(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return;
        }
        Cursor leerUsuarioConectado = dbHelper.base_apus.rawQuery("SELECT * FROM usuario_contrasena WHERE 1;", null);
        leerUsuarioConectado.moveToFirst();
        ((VariablesGlobales) getApplication()).setUsuarioConectado(leerUsuarioConectado.getString(1));
        ((VariablesGlobales) getApplication()).setImeiDisposictivo(VariablesGlobales.getDeviceIMEI(false));
        ((VariablesGlobales) getApplication()).setConectado(true);
        (new BackgroundMulticonexion(this)).verificarMulticonexion();
        leerUsuarioConectado.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presupuesto);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        tvToolbar = findViewById(R.id.tv_nombre_perfil);
        tvToolbar.setText(VariablesGlobales.nombrePerfil);
        tvToolbar.setVisibility(View.VISIBLE);
        btnCerrarSecion = findViewById(R.id.ibtn_cerrar_secion);
        btnCerrarSecion.setVisibility(View.VISIBLE);
        tablaPresupuesto = findViewById(R.id.tabla_presupuesto);
        btnExportarPdf = findViewById(R.id.btn_exportar_pdf);

        dbHelper = new DbHelper(this);
        base_apus = dbHelper.getWritableDatabase();
        // calcularPresupuesto appends to filasPresupuesto, so it must run once, before
        // mostrarPresupuesto and before any export. A second call would duplicate every line.
        calcularPresupuesto();
        mostrarPresupuesto();

        // La ayuda de deslizar el cuadro sale una vez por ejecucion de la app
        if (!((VariablesGlobales) getApplication()).isDeslizarCuadroPresupuesto()) {
            ((VariablesGlobales) getApplication()).setDeslizarCuadroPresupuesto(true);
            Toast.makeText(this, "Deslice horizontalmente para ver el cuadro completo", Toast.LENGTH_LONG).show();
        }

        btnCerrarSecion.setOnClickListener(v -> {
            Intent intent = new Intent().setClass(Presupuesto.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        });
        btnExportarPdf.setOnClickListener(v -> (new BackgroundMulticonexion(this, intentoExportar)).verificarMulticonexion());
    }

    /**
     * Fills filasPresupuesto from the open project's tables and settings, by the rules in the class
     * comment; activities come in the order they were added.
     */
    void calcularPresupuesto() {
        String archivo = ((VariablesGlobales) getApplication()).getNombreArchivoAbierto();
        double subtotal = 0, manoObra = 0;
        Cursor actividades = base_apus.rawQuery("SELECT apus.id_apu, apus.nombre_apu, apus.unidad_apu, cantidades.cantidad FROM " + DbHelper.identificador("apus_" + archivo)
                + " AS apus INNER JOIN " + DbHelper.identificador("apu_insumo_cantidad_" + archivo) + " AS cantidades ON apus.id_apu = cantidades.id_apu ORDER BY cantidades.id_apu_cantidad;", null);
        for (actividades.moveToFirst(); !actividades.isAfterLast(); actividades.moveToNext()) {
            // Reset for each activity. Both are amounts per unit of the activity.
            double precioUnitario = 0, manoObraUnitaria = 0;
            Cursor filas = base_apus.rawQuery("SELECT id_insumo, id_apb, cantidad FROM " + DbHelper.identificador("apu_insumo_" + archivo) + " WHERE id_apu = ?;",
                    new String[]{actividades.getString(0)});
            for (filas.moveToFirst(); !filas.isAfterLast(); filas.moveToNext()) {
                Cursor precio;
                // Columna 0: precio; columna 1: la parte de mano de obra (tipo mo) de ese precio
                if (filas.getInt(0) != 0) {
                    precio = base_apus.rawQuery("SELECT precio_insumo, CASE WHEN tipo_insumo = 'mo' THEN precio_insumo ELSE 0 END FROM insumos WHERE id_insumo = ?;",
                            new String[]{filas.getString(0)});
                } else {
                    // id_insumo 0 es una fila de APB: suma de sus insumos por su cantidad
                    precio = base_apus.rawQuery("SELECT SUM(apb_insumo.cantidad * insumos.precio_insumo), SUM(CASE WHEN insumos.tipo_insumo = 'mo' THEN apb_insumo.cantidad * insumos.precio_insumo ELSE 0 END)"
                            + " FROM apb_insumo INNER JOIN insumos ON insumos.id_insumo = apb_insumo.id_insumo WHERE apb_insumo.id_apb = ?;",
                            new String[]{filas.getString(1)});
                }
                // A supply missing from insumos returns no row and adds nothing to the price.
                if (precio.moveToFirst()) {
                    // Cantidad 2.5 of a supply at 8.00 adds 20.00 to the unit price. With an
                    // activity quantity of 10, that row gives 200.00 of the line total.
                    precioUnitario += filas.getDouble(2) * precio.getDouble(0);
                    manoObraUnitaria += filas.getDouble(2) * precio.getDouble(1);
                }
                precio.close();
            }
            filas.close();
            double cantidad = actividades.getDouble(3);
            subtotal += precioUnitario * cantidad;
            manoObra += manoObraUnitaria * cantidad;
            // The lines hold rounded text while subtotal and manoObra keep full doubles, so the
            // shown line totals can differ from the subtotal by a cent.
            filasPresupuesto.add(new String[]{actividades.getString(1), actividades.getString(2), monto(cantidad), monto(precioUnitario), monto(precioUnitario * cantidad)});
        }
        actividades.close();

        Cursor ajustes = base_apus.rawQuery("SELECT prestaciones, administracion, imprevistos, utilidad, itbms FROM mis_proyectos WHERE id_proyectos = ?;",
                new String[]{String.valueOf(((VariablesGlobales) getApplication()).getIdArchivoAbierto())});
        // The SELECT lists the percentages in the order of PORCENTAJES, so index i of ajustes and
        // of montos refers to PORCENTAJES[i].
        ajustes.moveToFirst();
        double[] montos = new double[5];
        // Only the labour part takes prestaciones: 400 of labour at 10% gives 40, whatever the
        // subtotal.
        montos[0] = manoObra * ajustes.getDouble(0) / 100;
        double costoDirecto = subtotal + montos[0];
        double total = costoDirecto;
        // Indices 1 to 3 each apply to costoDirecto alone, so their order does not change the
        // result.
        for (int i = 1; i < 4; i++) {
            montos[i] = costoDirecto * ajustes.getDouble(i) / 100;
            total += montos[i];
        }
        // Runs after the loop because itbms applies to the direct cost plus the three amounts
        // above.
        montos[4] = total * ajustes.getDouble(4) / 100;
        total += montos[4];

        filasPresupuesto.add(new String[]{"Subtotal", "", "", "", monto(subtotal)});
        for (int i = 0; i < 5; i++) {
            // An option at 0% gets no line. Its amount is 0, so the total is the same either way.
            // The label shows the stored value as a double, for example "Utilidad (10.0%)".
            if (ajustes.getDouble(i) != 0) {
                filasPresupuesto.add(new String[]{PORCENTAJES[i] + " (" + ajustes.getDouble(i) + "%)", "", "", "", monto(montos[i])});
            }
        }
        filasPresupuesto.add(new String[]{"Total", "", "", "", monto(total)});
        ajustes.close();
    }

    /**
     * One TableRow per line under a bold header; the numeric columns are right-aligned.
     */
    void mostrarPresupuesto() {
        List<String[]> lineas = new ArrayList<>();
        lineas.add(ENCABEZADO);
        lineas.addAll(filasPresupuesto);
        for (int i = 0; i < lineas.size(); i++) {
            TableRow fila = new TableRow(this);
            // Each line is read for ENCABEZADO.length cells, so every array in filasPresupuesto
            // needs five entries.
            for (int j = 0; j < ENCABEZADO.length; j++) {
                TextView celda = new TextView(this);
                celda.setText(lineas.get(i)[j]);
                celda.setPadding(10, 10, 10, 10);
                if (i == 0) celda.setTypeface(null, Typeface.BOLD);
                // Columns 2 to 4 are quantity, unit price and total.
                if (j > 1) celda.setGravity(Gravity.END);
                fila.addView(celda);
            }
            tablaPresupuesto.addView(fila);
        }
    }

    private static String monto(double valor) {
        // Locale.US keeps a dot as the decimal separator on any device locale and adds no
        // grouping: 1487.2 becomes "1487.20".
        return String.format(Locale.US, "%.2f", valor);
    }
}
