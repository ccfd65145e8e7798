// Stand-in for the database behind the app's backend: the tables the server keeps in memory,
// loaded from the seed file semilla.txt (beside this class on the classpath).
package com.brarofen.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The in-memory store: one list of rows per table, each row a map from column name to text.
 *
 * <p>The seed file defines every table and its columns, rows or not. {@link #reiniciar()} refills
 * the same lists from the seed, so a list handed out by {@link #filas} stays live. Ids handed out
 * by {@link #siguienteId} only grow, like SQLite AUTOINCREMENT: a deleted id is never reused.
 * Callers synchronize on the store.
 */
final class Almacen {

    private static final String SEMILLA = "semilla.txt";

    private final Map<String, List<String>> columnas = new LinkedHashMap<>();
    private final Map<String, List<Map<String, String>>> semilla = new LinkedHashMap<>();
    private final Map<String, List<Map<String, String>>> tablas = new LinkedHashMap<>();
    private final Map<String, Long> ultimosIds = new HashMap<>();

    /** Images uploaded through b64.php, by id_apu. */
    final Map<Integer, byte[]> imagenesApus = new HashMap<>();

    /** Whether count.php answers that the free quota still has room. */
    boolean cuotaDisponible;

    Almacen() {
        try (InputStream in = Almacen.class.getResourceAsStream(SEMILLA)) {
            if (in == null) throw new IllegalStateException("No se encontro el recurso " + SEMILLA);
            leerSemilla(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String tabla : semilla.keySet()) tablas.put(tabla, new ArrayList<>());
        reiniciar();
    }

    private void leerSemilla(BufferedReader lector) throws IOException {
        String tabla = null;
        int numero = 0;
        String linea;
        while ((linea = lector.readLine()) != null) {
            numero++;
            if (linea.isBlank() || linea.startsWith("#")) continue;
            if (linea.startsWith("[") && linea.endsWith("]")) {
                tabla = linea.substring(1, linea.length() - 1).trim();
                semilla.put(tabla, new ArrayList<>());
                continue;
            }
            if (tabla == null) throw new IllegalStateException(SEMILLA + ":" + numero + ": fila fuera de una tabla");
            String[] celdas = linea.split("\t", -1);
            if (!columnas.containsKey(tabla)) {
                columnas.put(tabla, List.of(celdas));
                continue;
            }
            List<String> cols = columnas.get(tabla);
            if (celdas.length != cols.size()) {
                throw new IllegalStateException(SEMILLA + ":" + numero + ": " + celdas.length
                        + " celdas, la tabla " + tabla + " tiene " + cols.size() + " columnas");
            }
            Map<String, String> fila = new LinkedHashMap<>();
            for (int i = 0; i < celdas.length; i++) fila.put(cols.get(i), celdas[i]);
            semilla.get(tabla).add(fila);
        }
    }

    /** Puts every table back to the seed's rows and forgets ids, uploads and flags. */
    void reiniciar() {
        for (Map.Entry<String, List<Map<String, String>>> e : semilla.entrySet()) {
            List<Map<String, String>> filas = tablas.get(e.getKey());
            filas.clear();
            for (Map<String, String> fila : e.getValue()) filas.add(new LinkedHashMap<>(fila));
        }
        ultimosIds.clear();
        imagenesApus.clear();
        cuotaDisponible = false;
    }

    /** The live rows of a table. */
    List<Map<String, String>> filas(String tabla) {
        List<Map<String, String>> filas = tablas.get(tabla);
        if (filas == null) throw new IllegalArgumentException("Tabla desconocida: " + tabla + " (hay " + tablas.keySet() + ")");
        return filas;
    }

    /** A new row with every column of the table set to the empty string (not yet added). */
    Map<String, String> nuevaFila(String tabla) {
        Map<String, String> fila = new LinkedHashMap<>();
        for (String c : columnas.get(tabla)) fila.put(c, "");
        return fila;
    }

    /** Adds a new row, with the given values in the given order of column/value pairs. */
    Map<String, String> agregar(String tabla, String... columnaValor) {
        Map<String, String> fila = nuevaFila(tabla);
        for (int i = 0; i + 1 < columnaValor.length; i += 2) {
            if (!fila.containsKey(columnaValor[i])) {
                throw new IllegalArgumentException("La tabla " + tabla + " no tiene la columna " + columnaValor[i]);
            }
            fila.put(columnaValor[i], columnaValor[i + 1]);
        }
        filas(tabla).add(fila);
        return fila;
    }

    /**
     * The next id of a column: above every id in use now and every id handed out before, so ids
     * of new rows start above the seed's.
     */
    long siguienteId(String tabla, String columna) {
        long maximo = ultimosIds.getOrDefault(tabla + "." + columna, 0L);
        for (Map<String, String> fila : filas(tabla)) {
            maximo = Math.max(maximo, entero(fila.get(columna), 0));
        }
        ultimosIds.put(tabla + "." + columna, maximo + 1);
        return maximo + 1;
    }

    /** The first row that matches, or null. */
    Map<String, String> buscar(String tabla, Predicate<Map<String, String>> condicion) {
        for (Map<String, String> fila : filas(tabla)) {
            if (condicion.test(fila)) return fila;
        }
        return null;
    }

    /** Every row that matches, in table order. */
    List<Map<String, String>> filtrar(String tabla, Predicate<Map<String, String>> condicion) {
        List<Map<String, String>> resultado = new ArrayList<>();
        for (Map<String, String> fila : filas(tabla)) {
            if (condicion.test(fila)) resultado.add(fila);
        }
        return resultado;
    }

    /** Removes every row that matches and tells how many went. */
    int borrar(String tabla, Predicate<Map<String, String>> condicion) {
        List<Map<String, String>> filas = filas(tabla);
        int antes = filas.size();
        filas.removeIf(condicion);
        return antes - filas.size();
    }

    /** A copy of the row limited to the given columns, in that order. */
    static Map<String, String> columnas(Map<String, String> fila, String... nombres) {
        Map<String, String> copia = new LinkedHashMap<>();
        for (String n : nombres) copia.put(n, fila.get(n));
        return copia;
    }

    /** Parses an integer id; gives the default for null, empty or non-numeric text. */
    static long entero(String texto, long porDefecto) {
        if (texto == null) return porDefecto;
        try {
            return Long.parseLong(texto.trim());
        } catch (NumberFormatException e) {
            return porDefecto;
        }
    }
}
