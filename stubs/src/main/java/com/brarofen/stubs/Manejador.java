// Stand-in for the app's backend endpoints (/dev/*.php, /count.php, /b64.php and the images
// under /dev/imagenes/): answers each request from the store, in the JSON shape the app's
// parsers (JsonReader, JsonActividadesUser, JsonObjectReader, BajarImagen) read.
package com.brarofen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes every request by the last segment of its path (so /dev/x.php and /x.php are the same)
 * and answers it. Parameters come from the query string and, for a POST, from a form-encoded
 * body. Each request runs while holding the store's lock.
 *
 * <p>Failures are answered as {@code [null]}, which the client's cases read as "not done".
 * Unknown paths get 404.
 */
final class Manejador implements HttpHandler {

    private static final String MASTER = "master";
    private static final String URL_IMAGEN_APU = "https://datos-obra.example/dev/imagenes/apus/apu%d.jpg";
    private static final DateTimeFormatter FORMATO_FECHA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern IMAGEN_CATEGORIA = Pattern.compile("cat([0-9]{1,9})\\.jpg");
    private static final Pattern IMAGEN_APU = Pattern.compile("apu([0-9]{1,9})\\.jpg");
    private static final Pattern ENTERO = Pattern.compile("-?[0-9]{1,18}");

    /** Catalogue tables that consulta.php serves, filtered by user_creador. */
    private static final Set<String> CATALOGO = Set.of("categorias", "insumos", "apbs", "apb_insumo", "apus", "apu_insumo");

    private static final String[] COLUMNAS_APUS_ = {"id_apu", "nombre_apu", "unidad_apu", "categoria", "refuerzo", "imagen"};
    private static final String[] COLUMNAS_APU_INSUMO_ = {"id_apu", "id_insumo", "id_apb", "cantidad", "id_apu_insumo", "exacto"};
    private static final String[] COLUMNAS_APU_INSUMO_CANTIDAD_ = {"id_apu", "cantidad", "id_apu_cantidad"};

    private static final Respuesta FALLO = Respuesta.json(Json.arreglo((Object) null));

    private final Almacen datos;

    Manejador(Almacen datos) {
        this.datos = datos;
    }

    /** One answer: status, content type and body. */
    private record Respuesta(int estado, String tipo, byte[] cuerpo) {
        static Respuesta json(String texto) {
            return new Respuesta(200, "application/json; charset=utf-8", texto.getBytes(StandardCharsets.UTF_8));
        }

        static Respuesta imagen(byte[] bytes) {
            boolean png = bytes.length > 3 && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P';
            return new Respuesta(200, png ? "image/png" : "image/jpeg", bytes);
        }

        static Respuesta noEncontrado() {
            return new Respuesta(404, "text/plain; charset=utf-8", "no encontrado".getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public void handle(HttpExchange intercambio) throws IOException {
        try (intercambio) {
            Respuesta respuesta;
            try {
                Map<String, String> p = parametros(intercambio);
                String[] segmentos = intercambio.getRequestURI().getPath().split("/");
                String recurso = segmentos.length > 0 ? segmentos[segmentos.length - 1] : "";
                String carpeta = segmentos.length > 1 ? segmentos[segmentos.length - 2] : "";
                synchronized (datos) {
                    respuesta = responder(recurso, carpeta, p);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                respuesta = new Respuesta(500, "text/plain; charset=utf-8",
                        String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
            intercambio.getResponseHeaders().set("Content-Type", respuesta.tipo());
            boolean sinCuerpo = "HEAD".equals(intercambio.getRequestMethod());
            intercambio.sendResponseHeaders(respuesta.estado(), sinCuerpo ? -1 : respuesta.cuerpo().length);
            if (!sinCuerpo) {
                try (OutputStream salida = intercambio.getResponseBody()) {
                    salida.write(respuesta.cuerpo());
                }
            }
        }
    }

    private Respuesta responder(String recurso, String carpeta, Map<String, String> p) {
        switch (recurso) {
            case "consulta.php": return consulta(p);
            case "conectar_usuarios.php": return conectarUsuarios(p);
            case "conectar_usuarios2.php": return conectarUsuarios2(p);
            case "verificar_usuarios.php": return verificarUsuarios(p);
            case "count.php": return Respuesta.json(Json.valor(Map.of("conteo", datos.cuotaDisponible ? 0 : 1)));
            case "crear_actividad.php": return crearActividad(p);
            case "mod_insumo.php": return modInsumo(p);
            case "del_insumo.php": return delInsumo(p);
            case "add_apu.php": return addApu(p);
            case "mod_apu.php": return modApu(p);
            case "del_apu.php": return delApu(p);
            case "add_apu_insumo.php": return addApuInsumo(p);
            case "del_apu_insumo.php": return delApuInsumo(p);
            case "add_apb.php": return addApb(p);
            case "mod_apb.php": return modApb(p);
            case "del_apb.php": return delApb(p);
            case "add_apb_insumo.php": return addApbInsumo(p);
            case "del_apb_insumo.php": return delApbInsumo(p);
            case "add_mis_proyectos.php": return addMisProyectos(p);
            case "mod_mis_proyectos.php": return modMisProyectos(p);
            case "del_mis_proyectos.php": return delMisProyectos(p);
            case "proyectos_user.php": return proyectosUser(p);
            case "guardar_proyecto.php": return guardarProyecto(p);
            case "reset_precios_insumos_user.php": return resetPrecios(p);
            case "b64.php": return subirImagen(p);
            default: return imagen(recurso, carpeta);
        }
    }

    // ---------------------------------------------------------------- catalogue

    /** consulta.php?id=&lt;tabla&gt;&amp;user_creador=&lt;master|email&gt;: the rows of that owner. */
    private Respuesta consulta(Map<String, String> p) {
        String tabla = texto(p, "id");
        String dueno = p.getOrDefault("user_creador", MASTER).trim();
        if (tabla.equals("db_caracteristicas")) return Respuesta.json(Json.valor(datos.filas(tabla)));
        if (tabla.equals("precios_insumos")) return Respuesta.json(Json.valor(precios(dueno)));
        if (tabla.equals("mis_proyectos")) {
            return Respuesta.json(Json.valor(datos.filtrar(tabla, f -> dueno.equals(f.get("nombre_usuario_mis_proyectos")))));
        }
        if (!CATALOGO.contains(tabla)) return Respuesta.json("[]");
        // categorias no tiene user_creador: todas son del catalogo master
        return Respuesta.json(Json.valor(datos.filtrar(tabla, f -> dueno.equals(f.getOrDefault("user_creador", MASTER)))));
    }

    /** Every supply the user sees (master and own) with the price that user has now. */
    private List<Map<String, String>> precios(String usuario) {
        List<Map<String, String>> lista = new ArrayList<>();
        for (Map<String, String> insumo : datos.filas("insumos")) {
            String dueno = insumo.get("user_creador");
            if (!dueno.equals(MASTER) && !dueno.equals(usuario)) continue;
            Map<String, String> fila = Almacen.columnas(insumo, "id_insumo", "precio_insumo");
            Map<String, String> propio = precioPropio(insumo.get("id_insumo"), usuario);
            if (propio != null) fila.put("precio_insumo", propio.get("precio_insumo"));
            lista.add(fila);
        }
        return lista;
    }

    private Map<String, String> precioPropio(String idInsumo, String usuario) {
        return datos.buscar("precios_usuario", f -> f.get("id_insumo").equals(idInsumo) && f.get("user_creador").equals(usuario));
    }

    // ---------------------------------------------------------------- accounts

    /** conectar_usuarios.php?email=&amp;pass=&amp;imei=: sign-in; records the device. */
    private Respuesta conectarUsuarios(Map<String, String> p) {
        String email = texto(p, "email");
        String pass = p.getOrDefault("pass", "");
        Map<String, String> cuenta = pass.isEmpty() ? null
                : datos.buscar("usuarios", f -> f.get("email").equals(email) && f.get("contrasena").equals(pass));
        if (cuenta == null) return Respuesta.json("[]");
        if (p.containsKey("imei")) cuenta.put("dispositivo", p.get("imei"));
        Map<String, String> usuario = Almacen.columnas(cuenta, "id_usuario", "email", "estado", "nombre_usuario", "expiracion");
        String ahora = LocalDateTime.now().format(FORMATO_FECHA);
        return Respuesta.json(Json.arreglo(usuario, codigoAcceso(cuenta), ahora));
    }

    /** The "passcode" the client stores: derived from the account, not the password itself. */
    private static String codigoAcceso(Map<String, String> cuenta) {
        try {
            byte[] resumen = MessageDigest.getInstance("SHA-256")
                    .digest((cuenta.get("id_usuario") + ":" + cuenta.get("contrasena")).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(resumen, 0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** conectar_usuarios2.php?user=&lt;email&gt;: [{"id_usuario":N}] or []. */
    private Respuesta conectarUsuarios2(Map<String, String> p) {
        String email = texto(p, "user");
        Map<String, String> cuenta = datos.buscar("usuarios", f -> f.get("email").equals(email));
        if (cuenta == null) return Respuesta.json("[]");
        return Respuesta.json(Json.arreglo(Almacen.columnas(cuenta, "id_usuario")));
    }

    /** verificar_usuarios.php?ema=&lt;email&gt;: [device], [""] before any sign-in, [null] if unknown. */
    private Respuesta verificarUsuarios(Map<String, String> p) {
        String email = texto(p, "ema");
        Map<String, String> cuenta = datos.buscar("usuarios", f -> f.get("email").equals(email));
        return Respuesta.json(Json.arreglo(cuenta == null ? null : Objects.requireNonNullElse(cuenta.get("dispositivo"), "")));
    }

    // ---------------------------------------------------------------- supplies

    /** crear_actividad.php?clave=crear_insumo&amp;nombre=&amp;correo_user=&amp;unidad=&amp;precio=&amp;tipo=. */
    private Respuesta crearActividad(Map<String, String> p) {
        String usuario = texto(p, "correo_user");
        String nombre = texto(p, "nombre");
        String unidad = texto(p, "unidad");
        String precio = numero(p.get("precio"));
        String tipo = texto(p, "tipo");
        if (!"crear_insumo".equals(p.get("clave")) || !esUsuario(usuario) || nombre.isEmpty() || unidad.isEmpty()
                || precio == null || !Set.of("mat", "mo", "eq").contains(tipo)) {
            return FALLO;
        }
        Map<String, String> fila = datos.agregar("insumos",
                "id_insumo", String.valueOf(datos.siguienteId("insumos", "id_insumo")),
                "nombre_insumo", nombre, "unidad_insumo", unidad, "precio_insumo", precio,
                "tipo_insumo", tipo, "user_creador", usuario);
        return Respuesta.json(Json.arreglo(fila));
    }

    /**
     * mod_insumo.php?id_insumo=&amp;nombre_insumo=&amp;unidad_insumo=&amp;precio_insumo=&amp;tipo_insumo=&amp;user_creador=.
     * On the user's own supply it changes the row. On a master supply, with user_creador the
     * user's email, it keeps a price of that user's own instead and answers the master row with
     * that price (user_creador stays "master").
     */
    private Respuesta modInsumo(Map<String, String> p) {
        String id = entero(p.get("id_insumo"));
        String usuario = texto(p, "user_creador");
        Map<String, String> insumo = id == null ? null : datos.buscar("insumos", f -> f.get("id_insumo").equals(id));
        if (insumo == null || !esUsuario(usuario)) return FALLO;
        String precio = p.containsKey("precio_insumo") ? numero(p.get("precio_insumo")) : insumo.get("precio_insumo");
        if (precio == null) return FALLO;
        if (insumo.get("user_creador").equals(MASTER)) {
            Map<String, String> propio = precioPropio(id, usuario);
            if (propio == null) propio = datos.agregar("precios_usuario", "id_insumo", id, "user_creador", usuario);
            propio.put("precio_insumo", precio);
            Map<String, String> vista = new LinkedHashMap<>(insumo);
            vista.put("precio_insumo", precio);
            return Respuesta.json(Json.arreglo(vista));
        }
        if (!insumo.get("user_creador").equals(usuario)) return FALLO;
        String tipo = p.getOrDefault("tipo_insumo", insumo.get("tipo_insumo")).trim();
        if (!Set.of("mat", "mo", "eq").contains(tipo)) return FALLO;
        cambiarSiHay(insumo, p, "nombre_insumo", "unidad_insumo");
        insumo.put("precio_insumo", precio);
        insumo.put("tipo_insumo", tipo);
        return Respuesta.json(Json.arreglo(insumo));
    }

    /** del_insumo.php?id_insumo=&amp;user_creador=: ["eliminado", id] or [null]. */
    private Respuesta delInsumo(Map<String, String> p) {
        String id = entero(p.get("id_insumo"));
        String usuario = texto(p, "user_creador");
        if (id == null || !esUsuario(usuario)
                || datos.borrar("insumos", f -> f.get("id_insumo").equals(id) && f.get("user_creador").equals(usuario)) == 0) {
            return FALLO;
        }
        return Respuesta.json(Json.arreglo("eliminado", Integer.parseInt(id)));
    }

    // ---------------------------------------------------------------- activities (APU)

    /** add_apu.php?nombre_apu=&amp;unidad_apu=&amp;categoria=&amp;refuerzo=&amp;generador=&amp;user_creador=. */
    private Respuesta addApu(Map<String, String> p) {
        String usuario = texto(p, "user_creador");
        String categoria = enteroO(p, "categoria", "0");
        String refuerzo = enteroO(p, "refuerzo", "0");
        String generador = enteroO(p, "generador", "0");
        if (!esUsuario(usuario) || texto(p, "nombre_apu").isEmpty() || categoria == null || refuerzo == null || generador == null) {
            return FALLO;
        }
        long id = datos.siguienteId("apus", "id_apu");
        Map<String, String> fila = datos.agregar("apus",
                "id_apu", String.valueOf(id), "nombre_apu", texto(p, "nombre_apu"), "unidad_apu", texto(p, "unidad_apu"),
                "categoria", categoria, "refuerzo", refuerzo, "imagen", String.format(URL_IMAGEN_APU, id),
                "generador", generador, "formula", texto(p, "formula"), "user_creador", usuario);
        return Respuesta.json(Json.arreglo(fila));
    }

    /** mod_apu.php?id_apu=&amp;nombre_apu=&amp;...&amp;imagen=&amp;generador=&amp;formula=&amp;user_creador=. */
    private Respuesta modApu(Map<String, String> p) {
        Map<String, String> apu = propio("apus", "id_apu", p);
        if (apu == null) return FALLO;
        for (String c : new String[]{"categoria", "refuerzo", "generador"}) {
            if (p.containsKey(c) && entero(p.get(c)) == null) return FALLO;
        }
        cambiarSiHay(apu, p, "nombre_apu", "unidad_apu", "formula");
        for (String c : new String[]{"categoria", "refuerzo", "generador"}) {
            if (p.containsKey(c)) apu.put(c, entero(p.get(c)));
        }
        if (!texto(p, "imagen").isEmpty()) apu.put("imagen", texto(p, "imagen"));
        return Respuesta.json(Json.arreglo(apu));
    }

    /** del_apu.php?id_apu=&amp;user_creador=: deletes the APU, its rows and its image. */
    private Respuesta delApu(Map<String, String> p) {
        Map<String, String> apu = propio("apus", "id_apu", p);
        if (apu == null) return FALLO;
        String id = apu.get("id_apu");
        datos.borrar("apu_insumo", f -> f.get("id_apu").equals(id));
        datos.filas("apus").remove(apu);
        datos.imagenesApus.remove(Integer.parseInt(id));
        return Respuesta.json(Json.arreglo("eliminado"));
    }

    /** add_apu_insumo.php?id_apu=&amp;id_insumo=&amp;id_apb=&amp;cantidad=&amp;exacto=&amp;user_creador=. */
    private Respuesta addApuInsumo(Map<String, String> p) {
        Map<String, String> apu = propio("apus", "id_apu", p);
        String idInsumo = enteroO(p, "id_insumo", "0");
        String idApb = enteroO(p, "id_apb", "0");
        String exacto = enteroO(p, "exacto", "1");
        String cantidad = numero(p.get("cantidad"));
        if (apu == null || idInsumo == null || idApb == null || exacto == null || cantidad == null) return FALLO;
        Map<String, String> fila = datos.agregar("apu_insumo",
                "id_apu", apu.get("id_apu"), "id_insumo", idInsumo, "id_apb", idApb, "cantidad", cantidad,
                "id_apu_insumo", String.valueOf(datos.siguienteId("apu_insumo", "id_apu_insumo")),
                "exacto", exacto, "formula", texto(p, "formula"), "user_creador", apu.get("user_creador"));
        return Respuesta.json(Json.arreglo(fila));
    }

    /** del_apu_insumo.php?id_apu=&amp;user_creador=: ["eliminado"], ["no_existe"] or [null]. */
    private Respuesta delApuInsumo(Map<String, String> p) {
        Map<String, String> apu = propio("apus", "id_apu", p);
        if (apu == null) return FALLO;
        int borradas = datos.borrar("apu_insumo", f -> f.get("id_apu").equals(apu.get("id_apu")));
        return Respuesta.json(Json.arreglo(borradas > 0 ? "eliminado" : "no_existe"));
    }

    // ---------------------------------------------------------------- basic analyses (APB)

    /** add_apb.php?nombre_apb=&amp;unidad_apb=&amp;user_creador=. */
    private Respuesta addApb(Map<String, String> p) {
        String usuario = texto(p, "user_creador");
        if (!esUsuario(usuario) || texto(p, "nombre_apb").isEmpty()) return FALLO;
        Map<String, String> fila = datos.agregar("apbs",
                "id_apb", String.valueOf(datos.siguienteId("apbs", "id_apb")),
                "nombre_apb", texto(p, "nombre_apb"), "unidad_apb", texto(p, "unidad_apb"), "user_creador", usuario);
        return Respuesta.json(Json.arreglo(fila));
    }

    /** mod_apb.php?id_apb=&amp;nombre_apb=&amp;unidad_apb=&amp;user_creador=. */
    private Respuesta modApb(Map<String, String> p) {
        Map<String, String> apb = propio("apbs", "id_apb", p);
        if (apb == null) return FALLO;
        cambiarSiHay(apb, p, "nombre_apb", "unidad_apb");
        return Respuesta.json(Json.arreglo(apb));
    }

    /** del_apb.php?id_apb=&amp;user_creador=: deletes the APB and its rows. */
    private Respuesta delApb(Map<String, String> p) {
        Map<String, String> apb = propio("apbs", "id_apb", p);
        if (apb == null) return FALLO;
        datos.borrar("apb_insumo", f -> f.get("id_apb").equals(apb.get("id_apb")));
        datos.filas("apbs").remove(apb);
        return Respuesta.json(Json.arreglo("eliminado"));
    }

    /** add_apb_insumo.php?id_apb=&amp;id_insumo=&amp;cantidad=&amp;user_creador=. */
    private Respuesta addApbInsumo(Map<String, String> p) {
        Map<String, String> apb = propio("apbs", "id_apb", p);
        String idInsumo = entero(p.get("id_insumo"));
        String cantidad = numero(p.get("cantidad"));
        if (apb == null || idInsumo == null || cantidad == null) return FALLO;
        Map<String, String> fila = datos.agregar("apb_insumo",
                "id_apb", apb.get("id_apb"), "id_insumo", idInsumo, "cantidad", cantidad,
                "id_apb_insumo", String.valueOf(datos.siguienteId("apb_insumo", "id_apb_insumo")),
                "user_creador", apb.get("user_creador"));
        return Respuesta.json(Json.arreglo(fila));
    }

    /** del_apb_insumo.php?id_apb=&amp;user_creador=: ["eliminado"], ["no_existe"] or [null]. */
    private Respuesta delApbInsumo(Map<String, String> p) {
        Map<String, String> apb = propio("apbs", "id_apb", p);
        if (apb == null) return FALLO;
        int borradas = datos.borrar("apb_insumo", f -> f.get("id_apb").equals(apb.get("id_apb")));
        return Respuesta.json(Json.arreglo(borradas > 0 ? "eliminado" : "no_existe"));
    }

    // ---------------------------------------------------------------- projects

    /**
     * add_mis_proyectos.php?nombre_archivo=&amp;user_creador=: the new project row. A file name
     * the user already has gives that project back instead of a second one.
     */
    private Respuesta addMisProyectos(Map<String, String> p) {
        String usuario = texto(p, "user_creador");
        String archivo = texto(p, "nombre_archivo");
        if (!esUsuario(usuario) || archivo.isEmpty()) return FALLO;
        Map<String, String> proyecto = proyectoPorNombre(usuario, archivo);
        if (proyecto == null) {
            proyecto = datos.agregar("mis_proyectos",
                    "id_proyectos", String.valueOf(datos.siguienteId("mis_proyectos", "id_proyectos")),
                    "nombre_archivo", archivo, "nombre_usuario_mis_proyectos", usuario);
            for (String c : new String[]{"prestaciones", "administracion", "imprevistos", "utilidad", "itbms"}) {
                proyecto.put(c, "0");
            }
        }
        return Respuesta.json(Json.arreglo(proyecto));
    }

    /** mod_mis_proyectos.php?nombre_archivo=&amp;nombre_proyecto=&amp;...&amp;user_creador=&amp;id_proyectos=. */
    private Respuesta modMisProyectos(Map<String, String> p) {
        Map<String, String> proyecto = proyecto(p);
        if (proyecto == null) return FALLO;
        String[] porcentajes = {"prestaciones", "administracion", "imprevistos", "utilidad", "itbms"};
        for (String c : porcentajes) {
            if (p.containsKey(c) && numero(p.get(c)) == null) return FALLO;
        }
        cambiarSiHay(proyecto, p, "nombre_proyecto", "ubicacion", "propietario", "contratista", "fecha_inicio", "fecha_fin");
        for (String c : porcentajes) {
            if (p.containsKey(c)) proyecto.put(c, numero(p.get(c)));
        }
        return Respuesta.json(Json.arreglo(proyecto));
    }

    /** del_mis_proyectos.php?id_proyectos=&amp;nombre_archivo=&amp;user_creador=: deletes it and its content. */
    private Respuesta delMisProyectos(Map<String, String> p) {
        Map<String, String> proyecto = proyecto(p);
        if (proyecto == null) return FALLO;
        borrarContenido(proyecto.get("id_proyectos"));
        datos.filas("mis_proyectos").remove(proyecto);
        return Respuesta.json(Json.arreglo("eliminado"));
    }

    /**
     * proyectos_user.php?user_creador=&amp;nombre_proyecto=&lt;file name&gt;: one object whose three
     * fields are the project's rows, each written as a string holding a JSON array.
     */
    private Respuesta proyectosUser(Map<String, String> p) {
        Map<String, String> proyecto = proyectoPorNombre(texto(p, "user_creador"), texto(p, "nombre_proyecto"));
        if (proyecto == null) return Respuesta.json("[]");
        String id = proyecto.get("id_proyectos");
        Map<String, String> contenido = new LinkedHashMap<>();
        contenido.put("apu_insumo_cantidad_", contenido("proyecto_apu_insumo_cantidad", id, COLUMNAS_APU_INSUMO_CANTIDAD_));
        contenido.put("apu_insumo_", contenido("proyecto_apu_insumo", id, COLUMNAS_APU_INSUMO_));
        contenido.put("apus_", contenido("proyecto_apus", id, COLUMNAS_APUS_));
        return Respuesta.json(Json.arreglo(contenido));
    }

    private String contenido(String tabla, String idProyecto, String[] columnas) {
        List<Map<String, String>> filas = new ArrayList<>();
        for (Map<String, String> f : datos.filtrar(tabla, f -> idProyecto.equals(f.get("id_proyectos")))) {
            filas.add(Almacen.columnas(f, columnas));
        }
        return Json.valor(filas);
    }

    /**
     * guardar_proyecto.php (POST, form-encoded) id_proyectos=&amp;user_creador=&amp;apus=&amp;apu_insumo=&amp;apu_insumo_cantidad=:
     * replaces the project's three lists with the given JSON arrays; ["guardado"] or [null].
     */
    private Respuesta guardarProyecto(Map<String, String> p) {
        String id = entero(p.get("id_proyectos"));
        String usuario = texto(p, "user_creador");
        Map<String, String> proyecto = id == null ? null : datos.buscar("mis_proyectos",
                f -> f.get("id_proyectos").equals(id) && f.get("nombre_usuario_mis_proyectos").equals(usuario));
        if (proyecto == null || !p.containsKey("apus") || !p.containsKey("apu_insumo") || !p.containsKey("apu_insumo_cantidad")) {
            return FALLO;
        }
        List<Map<String, String>> apus;
        List<Map<String, String>> apuInsumo;
        List<Map<String, String>> apuInsumoCantidad;
        try {
            apus = filasDe(p.get("apus"), id, COLUMNAS_APUS_);
            apuInsumo = filasDe(p.get("apu_insumo"), id, COLUMNAS_APU_INSUMO_);
            apuInsumoCantidad = filasDe(p.get("apu_insumo_cantidad"), id, COLUMNAS_APU_INSUMO_CANTIDAD_);
        } catch (IllegalArgumentException e) {
            return FALLO;
        }
        borrarContenido(id);
        datos.filas("proyecto_apus").addAll(apus);
        datos.filas("proyecto_apu_insumo").addAll(apuInsumo);
        datos.filas("proyecto_apu_insumo_cantidad").addAll(apuInsumoCantidad);
        return Respuesta.json(Json.arreglo("guardado"));
    }

    /** Rows of a JSON array for a project table; each object must have every listed key. */
    private static List<Map<String, String>> filasDe(String json, String idProyecto, String[] columnas) {
        List<Map<String, String>> filas = new ArrayList<>();
        for (Map<String, String> objeto : Json.leerFilas(json)) {
            Map<String, String> fila = new LinkedHashMap<>();
            fila.put("id_proyectos", idProyecto);
            for (String c : columnas) {
                if (!objeto.containsKey(c)) throw new IllegalArgumentException("falta " + c);
                fila.put(c, objeto.get(c));
            }
            filas.add(fila);
        }
        return filas;
    }

    private void borrarContenido(String idProyecto) {
        for (String tabla : new String[]{"proyecto_apus", "proyecto_apu_insumo", "proyecto_apu_insumo_cantidad"}) {
            datos.borrar(tabla, f -> idProyecto.equals(f.get("id_proyectos")));
        }
    }

    /**
     * The user's project by id_proyectos, or else by its file name (trimmed). A request that lost
     * its user_creador (a raw space before it cuts the query of a client that sends the space
     * unencoded) is matched on id_proyectos and file name together.
     */
    private Map<String, String> proyecto(Map<String, String> p) {
        String usuario = texto(p, "user_creador");
        String id = entero(p.get("id_proyectos"));
        String archivo = texto(p, "nombre_archivo");
        if (!p.containsKey("user_creador")) {
            return id == null || archivo.isEmpty() ? null : datos.buscar("mis_proyectos",
                    f -> f.get("id_proyectos").equals(id) && f.get("nombre_archivo").equals(archivo));
        }
        Map<String, String> proyecto = id == null ? null : datos.buscar("mis_proyectos",
                f -> f.get("id_proyectos").equals(id) && f.get("nombre_usuario_mis_proyectos").equals(usuario));
        return proyecto != null ? proyecto : proyectoPorNombre(usuario, archivo);
    }

    private Map<String, String> proyectoPorNombre(String usuario, String archivo) {
        if (usuario.isEmpty() || archivo.isEmpty()) return null;
        return datos.buscar("mis_proyectos",
                f -> f.get("nombre_archivo").equals(archivo) && f.get("nombre_usuario_mis_proyectos").equals(usuario));
    }

    // ---------------------------------------------------------------- prices and images

    /** reset_precios_insumos_user.php?user_creador=: drops the user's own prices; answers the prices now in force. */
    private Respuesta resetPrecios(Map<String, String> p) {
        String usuario = texto(p, "user_creador");
        if (!esUsuario(usuario)) return FALLO;
        datos.borrar("precios_usuario", f -> f.get("user_creador").equals(usuario));
        return Respuesta.json(Json.valor(precios(usuario)));
    }

    /** b64.php (POST, form-encoded) id_apu=&amp;imagen=&lt;base64 JPEG&gt;: ["subido"] or [null]. */
    private Respuesta subirImagen(Map<String, String> p) {
        String id = entero(p.get("id_apu"));
        Map<String, String> apu = id == null ? null : datos.buscar("apus", f -> f.get("id_apu").equals(id));
        if (apu == null || apu.get("user_creador").equals(MASTER)) return FALLO;
        String base64 = texto(p, "imagen");
        if (base64.startsWith("data:") && base64.contains(",")) base64 = base64.substring(base64.indexOf(',') + 1);
        // un '+' sin codificar llega como espacio; el base64 no tiene espacios
        base64 = base64.replace(' ', '+');
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return FALLO;
        }
        if (bytes.length == 0) return FALLO;
        datos.imagenesApus.put(Integer.parseInt(id), bytes);
        return Respuesta.json(Json.arreglo("subido"));
    }

    /** /dev/imagenes/categorias/cat&lt;id&gt;.jpg and /dev/imagenes/apus/apu&lt;id&gt;.jpg; else 404. */
    private Respuesta imagen(String recurso, String carpeta) {
        Matcher m = IMAGEN_CATEGORIA.matcher(recurso);
        if (carpeta.equals("categorias") && m.matches()) {
            String id = String.valueOf(Integer.parseInt(m.group(1)));
            if (datos.buscar("categorias", f -> f.get("id_categoria").equals(id)) != null) {
                return Respuesta.imagen(Imagenes.categoria(Integer.parseInt(id)));
            }
        }
        m = IMAGEN_APU.matcher(recurso);
        if (carpeta.equals("apus") && m.matches()) {
            int numero = Integer.parseInt(m.group(1));
            byte[] subida = datos.imagenesApus.get(numero);
            if (subida != null) return Respuesta.imagen(subida);
            String id = String.valueOf(numero);
            Map<String, String> apu = datos.buscar("apus", f -> f.get("id_apu").equals(id));
            if (apu != null && apu.get("user_creador").equals(MASTER)) return Respuesta.imagen(Imagenes.apu(numero));
        }
        return Respuesta.noEncontrado();
    }

    // ---------------------------------------------------------------- helpers

    /** The non-master row of that table whose id and owner the request names, or null. */
    private Map<String, String> propio(String tabla, String columnaId, Map<String, String> p) {
        String id = entero(p.get(columnaId));
        String usuario = texto(p, "user_creador");
        if (id == null || !esUsuario(usuario)) return null;
        return datos.buscar(tabla, f -> f.get(columnaId).equals(id) && f.get("user_creador").equals(usuario));
    }

    private static void cambiarSiHay(Map<String, String> fila, Map<String, String> p, String... columnas) {
        for (String c : columnas) {
            if (p.containsKey(c)) fila.put(c, p.get(c).trim());
        }
    }

    private static boolean esUsuario(String usuario) {
        return !usuario.isEmpty() && !usuario.equals(MASTER) && !usuario.equals("null");
    }

    private static String texto(Map<String, String> p, String nombre) {
        String v = p.get(nombre);
        return v == null ? "" : v.trim();
    }

    /** The integer as canonical text, or null if it is not one. */
    private static String entero(String v) {
        if (v == null || !ENTERO.matcher(v.trim()).matches()) return null;
        return String.valueOf(Long.parseLong(v.trim()));
    }

    /** The integer parameter, the default when it is absent or empty, or null when it is not an integer. */
    private static String enteroO(Map<String, String> p, String nombre, String porDefecto) {
        String v = texto(p, nombre);
        return v.isEmpty() ? porDefecto : entero(v);
    }

    /** The number as sent (e.g. Java's "2.5" or "1.0E-4"), or null if it is not a finite number. */
    private static String numero(String v) {
        if (v == null) return null;
        String t = v.trim();
        try {
            double d = Double.parseDouble(t);
            if (Double.isNaN(d) || Double.isInfinite(d) || t.endsWith("d") || t.endsWith("D") || t.endsWith("f") || t.endsWith("F")) {
                return null;
            }
            return t;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- request parsing

    /** Query-string parameters, plus a form-encoded body's; the last value of a name wins. */
    private static Map<String, String> parametros(HttpExchange intercambio) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        leerFormulario(intercambio.getRequestURI().getRawQuery(), p);
        if ("POST".equals(intercambio.getRequestMethod())) {
            byte[] cuerpo = intercambio.getRequestBody().readAllBytes();
            leerFormulario(new String(cuerpo, StandardCharsets.ISO_8859_1), p);
        }
        return p;
    }

    private static void leerFormulario(String texto, Map<String, String> p) {
        if (texto == null || texto.isEmpty()) return;
        for (String par : texto.split("&")) {
            if (par.isEmpty()) continue;
            int igual = par.indexOf('=');
            String nombre = igual < 0 ? par : par.substring(0, igual);
            String valor = igual < 0 ? "" : par.substring(igual + 1);
            p.put(decodificar(nombre), decodificar(valor));
        }
    }

    /**
     * Form decoding ('+' is a space, %XX a byte, the bytes UTF-8) that keeps a malformed % as it
     * is. A character up to U+00FF stands for one byte: the HTTP server reads the request line
     * one byte per character, and a client that sends text unencoded sends its UTF-8 bytes.
     */
    static String decodificar(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); ) {
            char c = s.charAt(i);
            if (c == '+') {
                bytes.write(' ');
                i++;
            } else if (c == '%' && i + 2 < s.length() && esHex(s.charAt(i + 1)) && esHex(s.charAt(i + 2))) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 3;
            } else if (c <= 0xFF) {
                bytes.write(c);
                i++;
            } else {
                int cp = s.codePointAt(i);
                bytes.writeBytes(new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8));
                i += Character.charCount(cp);
            }
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private static boolean esHex(char c) {
        return Character.digit(c, 16) >= 0;
    }
}
