/*
 * Drives the side-menu actions of GestorDeArchivos, the UrlViewer page screen, MainActivity and
 * SecondActivity through Robolectric menus, and checks what each action starts. Page items must
 * open UrlViewer with the expected address extra and link items an ACTION_VIEW intent. Profile
 * actions must return to MainActivity and then open a page built from the user id in
 * ServidorSustituto. The price sync test seeds a user price, logs in, syncs, then logs in again on
 * the same MainActivity to see the server price come back. siguiente waits for started intents
 * because some arrive only after a delay.
 */
package com.brarofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.SubMenu;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.brarofen.stubs.ServidorSustituto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Las acciones de cuenta del menu lateral: paginas, renovacion, perfil, precios y categorias. */
@RunWith(Corredor.class)
public class CuentaTest {
    /**
     * Base of every in-app page address checked below.
     */
    private static final String WEB = "https://presuobras.example/";

    @Before
    public void servidor() {
        Pruebas.servidor();
    }

    /**
     * Builds a new GestorDeArchivos on each call; the tests use its navigation menu.
     */
    private static GestorDeArchivos gestor() {
        return Robolectric.buildActivity(GestorDeArchivos.class).setup().get();
    }

    /**
     * A lambda cannot assign a local variable, so the one-element array carries the intent out of
     * the wait condition. The wait ends as soon as an intent is popped.
     */
    private static Intent siguiente(Activity a) {
        Intent[] i = new Intent[1];
        Pruebas.esperar(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
        return i[0];
    }

    /**
     * Checks both the target class and the address passed through URL_BUNDLE.
     */
    private static void esPagina(Intent i, String url) {
        assertEquals(UrlViewer.class.getName(), i.getComponent().getClassName());
        assertEquals(url, i.getStringExtra(UrlViewer.URL_BUNDLE));
    }

    private static void esVueltaAlInicio(Intent i) {
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        // Only these two bits are masked, so the intent may carry other flags as well.
        int banderas = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(banderas, i.getFlags() & banderas);
    }

    private static double precioLocal(MainActivity main, String idInsumo) {
        // Parameterized query with the id as its argument; the stored price is read as a double.
        try (Cursor c = main.dbHelper.base_apus.rawQuery("SELECT precio_insumo FROM insumos WHERE id_insumo=?", new String[]{idInsumo})) {
            c.moveToFirst();
            return c.getDouble(0);
        }
    }

    @Test
    public void paginasYEnlacesExternos() {
        // Free account, estado 0. None of these items needs a wait, so each started intent is read
        // at once.
        Pruebas.iniciarSesion(0);
        GestorDeArchivos g = gestor();
        Menu m = g.navigationView.getMenu();
        m.performIdentifierAction(R.id.politicas_privacidad, 0);
        esPagina(shadowOf(g).getNextStartedActivity(), WEB + "privacidad_app.html");
        m.performIdentifierAction(R.id.contactenos, 0);
        esPagina(shadowOf(g).getNextStartedActivity(), WEB + "contactapp.html");
        m.performIdentifierAction(R.id.subscripcion, 0);
        Intent registro = shadowOf(g).getNextStartedActivity();
        // The subscription address carries the device id from VariablesGlobales and a fixed nrp
        // value.
        String urlRegistro = WEB + "registro.php?em=" + VariablesGlobales.getDeviceIMEI(true) + "&nrp=NRP_PLACEHOLDER";
        esPagina(registro, urlRegistro);

        // Each pair holds a menu id and the exact data string its ACTION_VIEW intent must carry,
        // including query encoding.
        Object[][] externos = {{R.id.home, "https://presuobras.example"}, {R.id.manual_usuario, WEB + "tutorial.pdf"},
                {R.id.chat_linea, "https://api.whatsapp.com/send?phone=+507 55500000&text=Hola+PresuObras%2C+me+pueden+ayudar%3F"}};
        for (Object[] e : externos) {
            m.performIdentifierAction((int) e[0], 0);
            Intent i = shadowOf(g).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(e[1], i.getDataString());
        }
        m.performIdentifierAction(R.id.videos_tutoriales, 0);
        Intent video = shadowOf(g).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // Only the host of the video link is checked.
        assertEquals("www.youtube.com", video.getData().getHost());

        // el visor carga la direccion recibida y su boton vuelve al inicio
        UrlViewer visor = Robolectric.buildActivity(UrlViewer.class, registro).setup().get();
        // The web view must have loaded the exact registration address taken from the extra.
        assertEquals(urlRegistro, shadowOf(visor.webDefault).getLastLoadedUrl());
        visor.findViewById(R.id.ibtn_cerrar_secion).performClick();
        esVueltaAlInicio(shadowOf(visor).getNextStartedActivity());
    }

    @Test
    public void renovarSuscripcionYVerPerfil() {
        Pruebas.iniciarSesion(0);
        // The id of the first user row is the value the renewal and profile pages put in their
        // query.
        String id = ServidorSustituto.filas("usuarios").get(0).get("id_usuario");
        GestorDeArchivos g = gestor();
        Menu m = g.navigationView.getMenu();
        m.performIdentifierAction(R.id.subscripcion_renovar, 0);
        // The renewal dialog uses the et_nombre_archivo_pdf field, filled in with the session
        // e-mail.
        EditText correo = Pruebas.dialogo(g).findViewById(R.id.et_nombre_archivo_pdf);
        assertEquals(Pruebas.CORREO, correo.getText().toString());
        // una cuenta desconocida y Cancelar no abren nada; las consultas van en orden
        correo.setText("nadie@obra.example");
        Pruebas.pulsarDialogo(g, AlertDialog.BUTTON_POSITIVE);
        m.performIdentifierAction(R.id.subscripcion_renovar, 0);
        Pruebas.pulsarDialogo(g, AlertDialog.BUTTON_NEGATIVE);
        m.performIdentifierAction(R.id.subscripcion_renovar, 0);
        Pruebas.pulsarDialogo(g, AlertDialog.BUTTON_POSITIVE);
        // After the unknown address, the cancel and the known address, the first page started is
        // the one for the known account, and nothing follows it.
        esPagina(siguiente(g), WEB + "pag.php?ema=" + id);
        assertNull(shadowOf(g).getNextStartedActivity());

        // Both items first start MainActivity at once, then open the profile page once a second
        // intent arrives.
        for (int item : new int[]{R.id.ver_perfil, R.id.cambiar_pass}) {
            m.performIdentifierAction(item, 0);
            esVueltaAlInicio(shadowOf(g).getNextStartedActivity());
            esPagina(siguiente(g), WEB + "perfil.php?ema=" + id);
        }
    }

    @Test
    public void sincronizarPreciosVuelveALosDelServidor() {
        // The first server insumo; its own price is the value expected after the sync.
        Map<String, String> insumo = ServidorSustituto.filas("insumos").get(0);
        String idInsumo = insumo.get("id_insumo");
        Map<String, String> precio = new HashMap<>();
        precio.put("id_insumo", idInsumo);
        precio.put("user_creador", Pruebas.CORREO);
        precio.put("precio_insumo", "77.5");
        // A user price of 77.5 is added before login, so the login copies it over the local price.
        ServidorSustituto.filas("precios_usuario").add(precio);
        ActivityController<MainActivity> inicio = Pruebas.iniciarSesion(0);
        MainActivity main = inicio.get();
        assertEquals(77.5, precioLocal(main, idInsumo), 0.001);

        GestorDeArchivos g = gestor();
        Menu m = g.navigationView.getMenu();
        m.performIdentifierAction(R.id.sincronizar_precios, 0);
        assertEquals("Todos los precios de sus insumos serán sincronizados con los del servidor. Desea Continuar...",
                Pruebas.mensajeDialogo(g));
        // Cancel goes first; any intent it started would be read by siguiente later in place of
        // GestorDeArchivos.
        Pruebas.pulsarDialogo(g, AlertDialog.BUTTON_NEGATIVE);
        m.performIdentifierAction(R.id.sincronizar_precios, 0);
        Pruebas.pulsarDialogo(g, AlertDialog.BUTTON_POSITIVE);
        Intent vuelta = siguiente(g);
        String aviso = "Sincronización completa, cerrando seción para implementar cambios";
        assertEquals(aviso, ShadowToast.getTextOfLatestToast());
        esVueltaAlInicio(vuelta);
        // Confirming clears every user price row on the server.
        assertTrue(ServidorSustituto.filas("precios_usuario").isEmpty());

        // el siguiente inicio de sesion trae el precio del servidor; si Cancelar hubiera enviado
        // algo, su vuelta al inicio llegaria aqui antes que GestorDeArchivos
        inicio.newIntent(vuelta);
        // newIntent has just given the return intent to the same MainActivity; logging in again
        // reloads the local prices from the server.
        Pruebas.conectar(main, Pruebas.CORREO, Pruebas.CONTRASENA);
        assertEquals(GestorDeArchivos.class.getName(), siguiente(main).getComponent().getClassName());
        assertEquals(Double.parseDouble(insumo.get("precio_insumo")), precioLocal(main, idInsumo), 0.001);
    }

    @Test
    public void categoriasSeMuestranYOcultanJuntas() {
        Pruebas.iniciarSesion(0);
        SecondActivity s = Robolectric.buildActivity(SecondActivity.class).setup().get();
        SubMenu general = s.navigationView.getMenu().getItem(2).getSubMenu();
        // The submenu holds 31 items. Those from index 6 on are checked twice: the first
        // nav_categorias action must show all of them and the second must hide all of them.
        assertEquals(6 + 25, general.size());
        for (boolean visible : new boolean[]{true, false}) {
            s.navigationView.getMenu().performIdentifierAction(R.id.nav_categorias, 0);
            for (int i = 6; i < general.size(); i++) assertEquals(visible, general.getItem(i).isVisible());
        }
    }
}
