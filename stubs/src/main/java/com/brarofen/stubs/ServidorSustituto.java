// Stand-in for the app's HTTPS backend (every *.example host the app names, see stubs/hosts.txt):
// the server itself, and the Java API that the app's tests use to start it and to set it up.
package com.brarofen.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A small working replacement for the app's backend, on HTTPS port 443.
 *
 * <p>One copy per JVM: the app's tests call it in-process, and {@link #main} runs it on its own.
 * The bind address is the system property {@code stub.ip} (default 127.0.0.1); the key store is
 * the PKCS12 file named by {@code stub.keystore} (password changeit), which the stubs build makes
 * as {@code stubs/target/servidor.p12}. The Host header is ignored: every host name the app uses
 * is this one server. No account exists until a caller adds one with {@link #agregarCuenta}.
 */
public final class ServidorSustituto {

    private static final int PUERTO = 443;
    private static final String CLAVE_ALMACEN = "changeit";

    private static Almacen almacen;
    private static HttpsServer servidor;

    private ServidorSustituto() {
    }

    /** The store, loaded from the seed on first use. */
    private static synchronized Almacen almacen() {
        if (almacen == null) almacen = new Almacen();
        return almacen;
    }

    /**
     * Loads the seed and starts serving HTTPS on {@code stub.ip}:443. Later calls do nothing.
     *
     * @throws IllegalStateException if {@code stub.keystore} is not set
     * @throws UncheckedIOException if the key store cannot be read or the port cannot be bound
     */
    public static synchronized void iniciar() {
        if (servidor != null) return;
        Almacen datos = almacen();
        String ip = System.getProperty("stub.ip", "127.0.0.1");
        String rutaLlaves = System.getProperty("stub.keystore");
        if (rutaLlaves == null || rutaLlaves.isBlank()) {
            throw new IllegalStateException("Falta -Dstub.keystore=<ruta de stubs/target/servidor.p12>");
        }
        try {
            HttpsServer nuevo = HttpsServer.create(new InetSocketAddress(ip, PUERTO), 0);
            nuevo.setHttpsConfigurator(new HttpsConfigurator(contextoTls(rutaLlaves)));
            nuevo.createContext("/", new Manejador(datos));
            ExecutorService hilos = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "servidor-sustituto");
                t.setDaemon(true);
                return t;
            });
            nuevo.setExecutor(hilos);
            // El hilo despachador hereda el modo daemon del hilo que llama a start(), asi el
            // servidor no retiene la JVM de las pruebas al terminar.
            Thread arranque = new Thread(nuevo::start, "servidor-sustituto-arranque");
            arranque.setDaemon(true);
            arranque.start();
            arranque.join();
            servidor = nuevo;
        } catch (IOException e) {
            throw new UncheckedIOException("No se pudo abrir https://" + ip + ":" + PUERTO, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private static SSLContext contextoTls(String rutaLlaves) throws IOException {
        try (InputStream in = new FileInputStream(rutaLlaves)) {
            KeyStore llaves = KeyStore.getInstance("PKCS12");
            llaves.load(in, CLAVE_ALMACEN.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(llaves, CLAVE_ALMACEN.toCharArray());
            SSLContext contexto = SSLContext.getInstance("TLS");
            contexto.init(kmf.getKeyManagers(), null, null);
            return contexto;
        } catch (GeneralSecurityException e) {
            throw new IOException("Almacen de llaves no valido: " + rutaLlaves, e);
        }
    }

    /** Puts the store back to the seed: added accounts, rows, uploads and flags are gone. */
    public static synchronized void reiniciar() {
        Almacen datos = almacen();
        synchronized (datos) {
            datos.reiniciar();
        }
    }

    /**
     * Adds an account and returns its id_usuario. Its nombre_usuario is the part of the email
     * before '@'; it has signed in on no device yet.
     *
     * @param estado 1 for a premium account, 0 for a free one
     * @param expiracion the subscription end, as {@code yyyy-MM-dd HH:mm:ss}
     */
    public static int agregarCuenta(String email, String contrasena, int estado, String expiracion) {
        Almacen datos = almacen();
        synchronized (datos) {
            int arroba = email.indexOf('@');
            String id = String.valueOf(datos.siguienteId("usuarios", "id_usuario"));
            datos.agregar("usuarios",
                    "id_usuario", id,
                    "email", email,
                    "contrasena", contrasena,
                    "estado", String.valueOf(estado),
                    "nombre_usuario", arroba >= 0 ? email.substring(0, arroba) : email,
                    "expiracion", expiracion,
                    "dispositivo", "");
            return Integer.parseInt(id);
        }
    }

    /**
     * Sets what count.php answers: true gives {@code {"conteo":0}} (the user may add an
     * activity), false (the default) gives {@code {"conteo":1}} (free quota used up).
     */
    public static void setCuotaDisponible(boolean disponible) {
        Almacen datos = almacen();
        synchronized (datos) {
            datos.cuotaDisponible = disponible;
        }
    }

    /**
     * The live rows of a table; changes made to them are what the server sees. The tables are
     * those of the seed file: db_caracteristicas, categorias, insumos, apbs, apb_insumo, apus,
     * apu_insumo, mis_proyectos, usuarios, precios_usuario, proyecto_apus, proyecto_apu_insumo
     * and proyecto_apu_insumo_cantidad. Values are strings.
     *
     * @throws IllegalArgumentException for a table the seed does not define
     */
    public static List<Map<String, String>> filas(String tabla) {
        Almacen datos = almacen();
        synchronized (datos) {
            return datos.filas(tabla);
        }
    }

    /** Starts the server and keeps running until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        iniciar();
        System.out.println("Servidor sustituto en https://" + System.getProperty("stub.ip", "127.0.0.1") + ":" + PUERTO);
        new CountDownLatch(1).await();
    }
}
