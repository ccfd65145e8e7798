/*
 * Lets the user name a PDF in a dialog, creates that file in a "PresupuestosCPD" folder and then
 * writes a landscape letter-size document into it with iText. createFile shows CuadroGuardarDoc
 * wired to the internal callback abrirGuardarArchivo, which cleans the name, adds ".pdf" when
 * missing and creates the file, asking first if it already exists. The final name then goes to the
 * callback given through setExternalInterface. After that the caller drives openDocument,
 * optionally agregarMarcaDeAgua, the add methods and closeDocument, which all share documento,
 * pdfWriter and pdfFile. setFragmentManager must be called before createFile because every dialog
 * here is shown with it.
 */
package com.brarofen;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfGState;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplatePDF {
    private Context contexto;
    private Document documento;
    /**
     * Target of the PDF; set by the save callback and opened for writing by openDocument.
     */
    protected File pdfFile;
    private PdfWriter pdfWriter;
    private Paragraph paragraph;
    private FragmentManager fragmentManager;
    private AbrirGuardarArchivo abrirGuardarArchivoExterno;
    /**
     * Kept with lecturaEscritura so reemplazarArchivo can repeat the external call after the user
     * confirms.
     */
    private String nombreArchivo;
    private int lecturaEscritura;

    /**
     * Receives the raw name from the save dialog along with its mode; only mode 1 creates a file.
     */
    private AbrirGuardarArchivo abrirGuardarArchivo = new AbrirGuardarArchivo() {
        @Override
        public void abrirGuardar(String nombreArchivo, int lecturaEscritura) {
            String temNombreArchivo = nombreArchivo;
            setLecturaEscritura(lecturaEscritura);
            // Trims both ends, then joins inner whitespace runs with "_": "  mi  obra " becomes
            // "mi_obra".
            temNombreArchivo = temNombreArchivo.replaceAll("^\\s+", "");
            temNombreArchivo = temNombreArchivo.replaceAll("\\s+$", "");
            temNombreArchivo = temNombreArchivo.replaceAll("\\s+", "_");
            setNombreArchivo(temNombreArchivo);
            if (lecturaEscritura == 1) {
                Pattern[] patron = new Pattern[2];
                // matches() tests the whole name, so only letters, digits and "_" may come before
                // ".pdf": "obra_1" matches pattern 1 and becomes "obra_1.pdf", while "obra-1"
                // matches neither and gets -1. An empty name matches pattern 1 and becomes ".pdf".
                patron[0] = Pattern.compile("^\\w*\\.pdf");
                patron[1] = Pattern.compile("^\\w*");
                int numeroPatron;
                numeroPatron = verificarPatron(patron, temNombreArchivo);
                if (numeroPatron != -1) {
                    if (numeroPatron == 1){
                        temNombreArchivo = temNombreArchivo +".pdf";
                        setNombreArchivo(temNombreArchivo);
                    }
                    File folder;
                    // From Android Q on, the app's own external Documents directory is used;
                    // earlier versions use the root of shared external storage.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        folder = new File(
                                contexto.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                                "PresupuestosCPD");
                    } else {
                        folder = new File(Environment.getExternalStorageDirectory().toString(),
                                "PresupuestosCPD");
                    }
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    pdfFile = new File(folder, temNombreArchivo);
                    // An existing file is not touched here; creation and the external call move to
                    // reemplazarArchivo and run only if the user accepts.
                    if (pdfFile.exists()) {
                        CuadroDialogo cuadroDialogo = new CuadroDialogo("Advertencia:",
                                "El Archivo " + temNombreArchivo + " ya existe. Desea Reemplazarlo", "Aceptar", "Cancelar");
                        cuadroDialogo.accionEliminar(reemplazarArchivo, -1);
                        cuadroDialogo.show(fragmentManager, "tag");
                    } else {
                        try {
                            pdfFile.createNewFile();
                            // The external callback runs only once the file exists on disk; if
                            // creation throws, it gets a toast instead.
                            abrirGuardarArchivoExterno.abrirGuardar(temNombreArchivo, lecturaEscritura);
                        } catch (Exception e) {
                            Toast toast = Toast.makeText(contexto,
                                    "Error: " + e.getMessage(),
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }else{
                    MsgBox msgAvisoNombreInvalido = new MsgBox("Error",
                            "Nombre Invalido de Archivo",
                            "Aceptar");
                    msgAvisoNombreInvalido.show(fragmentManager, "Error de dedo");

                }
            }
        }
    };
    /**
     * Runs when the replace dialog closes and acts only on acceptance. It reuses pdfFile,
     * nombreArchivo and lecturaEscritura from the save callback.
     */
    private EliminarObjeto reemplazarArchivo = new EliminarObjeto() {
        @Override
        public void eliminarObjeto(int indiceActividad, boolean eliminar) {
            if (eliminar) {
                try {
                    // The file already exists, so createNewFile leaves it as is; its old contents
                    // are replaced when openDocument opens a FileOutputStream on it, which
                    // truncates.
                    pdfFile.createNewFile();
                    abrirGuardarArchivoExterno.abrirGuardar(nombreArchivo, lecturaEscritura);
                } catch (Exception e) {
                    Toast.makeText(contexto, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    void setExternalInterface(AbrirGuardarArchivo abrirGuardarArchivo){
        abrirGuardarArchivoExterno = abrirGuardarArchivo;
    }
    private void setLecturaEscritura(int lecturaEscritura){
        this.lecturaEscritura = lecturaEscritura;
    }
    public int getLecturaEscritura(){return lecturaEscritura;}

    boolean isValidFile(){
        // Fails only when mode -1 was recorded; before any dialog result the field holds 0, which
        // counts as valid.
        return lecturaEscritura != -1;
    }
    void setFragmentManager(FragmentManager fragmentManager){
        this.fragmentManager = fragmentManager;
    }
    TemplatePDF(Context contexto) {
        this.contexto = contexto;
    }
    private void setNombreArchivo(String nombreArchivo){
        this.nombreArchivo = nombreArchivo;
    }

    void createFile() {
        CuadroGuardarDoc cuadroGuardarDoc = new CuadroGuardarDoc("Guardar Archivo PDF",
                "Nombre del Archivo a Guardar", "Aceptar", "Cancelar",
                contexto, abrirGuardarArchivo, 1);
        cuadroGuardarDoc.show(fragmentManager, "tagCuadroGuardarPDF");
    }
    void openDocument() {
        try {
            // rotate() turns letter size to landscape.
            documento = new Document(PageSize.LETTER.rotate());
            // The writer is created before open(), which iText requires so that output goes to
            // pdfFile.
            pdfWriter = PdfWriter.getInstance(documento, new FileOutputStream(pdfFile));
            documento.open();
        } catch (Exception e) {
            Toast toast = Toast.makeText(contexto, "Error: " + e.getMessage(), Toast.LENGTH_LONG);
            toast.show();
        }
    }
    void closeDocument() {
        documento.close();
    }
    void addMetaData(String tittle, String subject, String author) {
        documento.addTitle(tittle);
        documento.addSubject(subject);
        documento.addAuthor(author);
        documento.addCreationDate();
    }
    void addTitles(List<Paragraph> paragraphs) {
        // All given paragraphs are wrapped in one new paragraph and added to the page as a single
        // element.
        paragraph = new Paragraph();
        paragraph.addAll(paragraphs);
        try {
            documento.add(paragraph);
        } catch (Exception e) {
            Toast.makeText(contexto, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private int dpToPx(int dp){
        DisplayMetrics displayMetrics = contexto.getResources().getDisplayMetrics();
        // Scales by horizontal dpi over the 160 dpi baseline: 10 dp at xdpi 320 gives 20 px.
        return Math.round((float)dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Returns the index of the first non-space character, so "  ab" gives 2; an empty or all-space
     * string gives 0.
     */
    private int getEspaciosInicio(String cadena) {
        int cant_espacios = 0;
        int i;
        for (i = 0; i < cadena.length(); i++) {
            if (cadena.charAt(i) != ' ') {
                cant_espacios = i;
                break;
            }
        }
        return cant_espacios;
    }

    public boolean isNumeric(String strNum) {
        // Accepts an optional minus, digits and an optional fraction: "12" and "-3.5" match, while
        // ".5", "1e3" and "1,000" do not.
        Pattern pattern = Pattern.compile("-?\\d+(\\.\\d+)?");
        if (strNum == null) {
            return false;
        }
        return pattern.matcher(strNum).matches();
    }

    void createTable(String[] encabezado, List<String[]> contenido, Font fontEncabezado, Font fontContenido) {
        paragraph = new Paragraph();
        // The column count comes from the header; iText fills cells left to right and wraps by
        // that count, so each content row should have as many entries as the header.
        PdfPTable pdfTabla = new PdfPTable(encabezado.length);
        pdfTabla.setWidthPercentage(100);
        PdfPCell pdfCell;
        for (String temENcab : encabezado) {
            pdfCell = new PdfPCell(new Phrase(temENcab, fontEncabezado));
            pdfCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            pdfCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            pdfCell.setBackgroundColor(new BaseColor(224, 255, 255));
            pdfCell.setNoWrap(false);
            pdfCell.setPaddingBottom(6);
            pdfTabla.addCell(pdfCell);
        }
        for(int i=0; i<contenido.size(); i++){
            for(int j=0; j<contenido.get(i).length; j++){
                String tempCont;
                tempCont = contenido.get(i)[j];
                if(isNumeric(contenido.get(i)[j])){
                    // A numeric cell is parsed as a float and shown with two decimals, for example
                    // "3" gives "3.00". The decimal sign follows the default locale.
                    DecimalFormat df = new DecimalFormat("0.00");
                    tempCont = df.format(Float.parseFloat(contenido.get(i)[j]));
                }
                pdfCell = new PdfPCell(new Phrase(tempCont, fontContenido));
                pdfCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                // The last column is right-aligned and all other columns are centered.
                if(j == contenido.get(i).length -1){
                    pdfCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                }else{
                    pdfCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                }
                pdfCell.setNoWrap(false);
                pdfCell.setPaddingBottom(6);
                pdfTabla.addCell(pdfCell);
            }
        }

        paragraph.add(pdfTabla);
        try {
            documento.add(paragraph);
        } catch (Exception e) {
            Toast.makeText(contexto, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }
    public boolean verificarPatron(Pattern patron, String nombreArchivo){
        Matcher llavePatron = patron.matcher(nombreArchivo);
        return llavePatron.matches();
    }
    /**
     * Returns the index of the first pattern that matches the whole name, or -1 when none does.
     */
    private int verificarPatron(Pattern[] patron, String nombreArchivo){
        int indicePatron = -1;
        for(int i=0; i<patron.length; i++) {
            Matcher llavePatron = patron[i].matcher(nombreArchivo);
            if(llavePatron.matches()){
                indicePatron = i ;
                break;
            }
        }
        return indicePatron;
    }

    void agregarMarcaDeAgua(){
        MarcaDeAgua marcaDeAgua = new MarcaDeAgua();
        // Must run after openDocument, which creates pdfWriter, and before closeDocument; each
        // page that ends after this call gets the watermark.
        pdfWriter.setPageEvent(marcaDeAgua);
    }
    class MarcaDeAgua extends PdfPageEventHelper {
        PdfTemplate total;
        @Override
        public void onOpenDocument(PdfWriter writer, Document document) {
            // Called when the document opens and sizes the template to the full page.
            total = writer.getDirectContent().createTemplate(
                    document.getPageSize().getWidth(),
                    document.getPageSize().getHeight());
        }
        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            // The layer under the page content is used so that text and tables print over the
            // watermark.
            PdfContentByte waterMar = writer.getDirectContentUnder();
            waterMar.beginText();
            PdfGState gs = new PdfGState();
            // Fill opacity 0.1 lets 90% of the background show through the gray text.
            gs.setFillOpacity(0.1f);
            try {
                waterMar.setFontAndSize(BaseFont.createFont(),50);
                waterMar.setGState(gs);
                waterMar.setColorFill(BaseColor.GRAY);
                // Five copies sit at x 550 and y 900, 700, 500, 300 and 100; each is right-aligned
                // to its point and rotated 20 degrees.
                waterMar.showTextAligned(Element.ALIGN_RIGHT,
                        "BRAROFEN",
                        550, 900, 20);
                waterMar.showTextAligned(Element.ALIGN_RIGHT,
                        "BRAROFEN",
                        550, 700, 20);
                waterMar.showTextAligned(Element.ALIGN_RIGHT,
                        "BRAROFEN",
                        550, 500, 20);
                waterMar.showTextAligned(Element.ALIGN_RIGHT,
                        "BRAROFEN",
                        550, 300, 20);
                waterMar.showTextAligned(Element.ALIGN_RIGHT,
                        "BRAROFEN",
                        550, 100, 20);
                waterMar.endText();
                waterMar.stroke();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
