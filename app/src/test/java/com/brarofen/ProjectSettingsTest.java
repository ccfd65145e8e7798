/*
 * Tests the settings screen of project 70. Setup puts the project row on the fake server, and a
 * free-account login copies it into the local mis_proyectos table. Setup then sets the open file's
 * id and name on the application object and builds the activity. The tests read the fields, toggle
 * checkboxes and the date picker, and press save. They compare the local row through local() with
 * the server row held in enServidor. A complete save opens SecondActivity; an incomplete one shows
 * a toast and stays on the screen.
 */
package com.brarofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.brarofen.stubs.ServidorSustituto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Los ajustes del proyecto abierto: valores guardados, fechas, casillas y guardado completo o incompleto. */
@RunWith(Corredor.class)
public class ProjectSettingsTest {

    private ProjectSettings ajustes;
    /**
     * The server's live row for project 70. Uploads change it asynchronously, so tests poll it
     * with Pruebas.esperar.
     */
    private Map<String, String> enServidor;

    /** Proyecto 70 "casa" del usuario en el sustituto, traido por el inicio de sesion y abierto como al tocarlo. */
    @Before
    public void abrir() {
        Pruebas.servidor();
        enServidor = GestorDeArchivosTest.proyecto("70", "casa", Pruebas.CORREO);
        // Pairs of column and value, read two at a time. Administracion and utilidad are not set,
        // and the first test expects their boxes unchecked.
        String[] valores = {"nombre_proyecto", "Casa", "ubicacion", "David", "propietario", "Ana", "contratista", "Obras",
                "fecha_inicio", "2024-01-10", "fecha_fin", "2024-06-30", "prestaciones", "12.5", "imprevistos", "3", "itbms", "7"};
        for (int i = 0; i < valores.length; i += 2) enServidor.put(valores[i], valores[i + 1]);
        Pruebas.iniciarSesion(0);
        VariablesGlobales globales = (VariablesGlobales) RuntimeEnvironment.getApplication();
        // Must be set before building the activity, which loads the row of the open file.
        globales.setIdArchivoAbierto(70);
        globales.setNombreArchivoAbierto("casa");
        ajustes = Robolectric.buildActivity(ProjectSettings.class).setup().get();
    }

    private EditText campo(int id) {
        return ajustes.findViewById(id);
    }

    private String local(String columna) {
        // Reads the local row for id 70. getString throws if the login did not copy the row.
        try (Cursor c = ajustes.base_apus.rawQuery("SELECT " + columna + " FROM mis_proyectos WHERE id_proyectos=70", null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private void guardarYEsperarAviso() {
        // Clears earlier toasts so that an older identical warning cannot satisfy the wait. The
        // assertNull then confirms that no screen was started.
        ShadowToast.reset();
        ajustes.findViewById(R.id.img_actualizar_settings).performClick();
        Pruebas.esperar(() -> "Complete Los Campos Obligatorios".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(ajustes).getNextStartedActivity());
    }

    @Test
    public void camposMuestranLoGuardadoConFechasYCasillas() {
        assertEquals("Casa", campo(R.id.et_nombre_proyecto).getText().toString());
        assertEquals("David", campo(R.id.et_ubicacion).getText().toString());
        assertEquals("Ana", campo(R.id.et_propietario).getText().toString());
        assertEquals("Obras", campo(R.id.et_contratista).getText().toString());
        assertEquals("2024-01-10", campo(R.id.et_fecha_ini).getText().toString());
        assertEquals("2024-06-30", campo(R.id.et_fecha_fin).getText().toString());
        assertEquals("12.5", campo(R.id.et_prestaciones).getText().toString());
        // The stored "3" is shown as "3.0", so the percentages go through a float.
        assertEquals("3.0", campo(R.id.et_imprevisto).getText().toString());
        assertEquals("7.0", campo(R.id.et_itbms).getText().toString());
        CheckBox administracion = ajustes.findViewById(R.id.chk_administracion);
        assertFalse(administracion.isChecked());
        assertFalse(campo(R.id.et_administracion).isEnabled());
        assertFalse(((CheckBox) ajustes.findViewById(R.id.chk_utilidad)).isChecked());

        // Checking administracion enables its field with "0.0". Unchecking prestaciones disables
        // its field and empties it.
        administracion.performClick();
        assertTrue(campo(R.id.et_administracion).isEnabled());
        assertEquals("0.0", campo(R.id.et_administracion).getText().toString());
        ajustes.findViewById(R.id.chk_prestaciones).performClick();
        assertFalse(campo(R.id.et_prestaciones).isEnabled());
        assertEquals("", campo(R.id.et_prestaciones).getText().toString());

        campo(R.id.et_fecha_fin).performClick();
        Pruebas.esperar(() -> !ajustes.getSupportFragmentManager().getFragments().isEmpty());
        Fragment selector = ajustes.getSupportFragmentManager().getFragments().get(0);
        assertTrue(selector instanceof DatePickerFragment);
        DatePickerDialog dialogo = (DatePickerDialog) ((DatePickerFragment) selector).getDialog();
        // The month is zero-based, so 2 becomes "-03-" in the field. Only the end date changes.
        dialogo.updateDate(2025, 2, 5);
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the pending date callback on the main looper before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2025-03-05", campo(R.id.et_fecha_fin).getText().toString());
        assertEquals("2024-01-10", campo(R.id.et_fecha_ini).getText().toString());
    }

    @Test
    public void guardarCompletoActualizaYAbreLasCategorias() {
        campo(R.id.et_ubicacion).setText("Chiriqui");
        campo(R.id.et_fecha_fin).setText("2024-07-31");
        // Unchecking itbms must save 0 both locally and on the server, while the untouched
        // prestaciones keeps 12.5.
        ajustes.findViewById(R.id.chk_itbms).performClick();
        ajustes.findViewById(R.id.img_actualizar_settings).performClick();
        Intent[] siguiente = new Intent[1];
        Pruebas.esperar(() -> (siguiente[0] = shadowOf(ajustes).getNextStartedActivity()) != null);
        assertEquals(SecondActivity.class.getName(), siguiente[0].getComponent().getClassName());

        assertEquals("Chiriqui", local("ubicacion"));
        assertEquals("2024-07-31", local("fecha_fin"));
        assertEquals(0f, Float.parseFloat(local("itbms")), 0f);
        assertEquals(12.5f, Float.parseFloat(local("prestaciones")), 0f);
        // The upload is asynchronous, so the test waits for the server value before checking the
        // rest.
        Pruebas.esperar(() -> "Chiriqui".equals(enServidor.get("ubicacion")));
        assertEquals("2024-07-31", enServidor.get("fecha_fin"));
        assertEquals(0f, Float.parseFloat(enServidor.get("itbms")), 0f);
        assertEquals(12.5f, Float.parseFloat(enServidor.get("prestaciones")), 0f);
    }

    @Test
    public void faltaUnCampoObligatorioAvisaYNoEnvia() {
        campo(R.id.et_propietario).setText("");
        guardarYEsperarAviso();
        // A refused save still writes the typed value to the local row, but the server keeps its
        // old value.
        assertEquals("", local("propietario"));

        // un porcentaje marcado en 0 tambien falta
        campo(R.id.et_propietario).setText("Luis");
        // Checking administracion fills it with 0.0, and a checked percentage of 0 counts as
        // missing.
        ajustes.findViewById(R.id.chk_administracion).performClick();
        guardarYEsperarAviso();
        assertEquals("Luis", local("propietario"));
        assertEquals("Ana", enServidor.get("propietario"));
    }

    @Test
    public void porcentajeMarcadoVacioAvisaComoFaltante() {
        campo(R.id.et_prestaciones).setText("");
        guardarYEsperarAviso();
        // A checked percentage left empty also blocks the upload.
        assertEquals("12.5", enServidor.get("prestaciones"));
    }
}
