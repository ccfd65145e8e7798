// Stand-in for the backend's image files /dev/imagenes/categorias/cat<id>.jpg and
// /dev/imagenes/apus/apu<id>.jpg (downloaded by BajarImagen): plain generated placeholders.
package com.brarofen.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Draws small placeholder JPEGs: one solid shape on a light background, a circle for a category
 * and a square for an activity, in a colour that depends on the id.
 */
final class Imagenes {

    private static final int LADO = 200;
    private static final Map<String, byte[]> CACHE = new HashMap<>();

    private Imagenes() {
    }

    /** The JPEG of category id. */
    static synchronized byte[] categoria(int id) {
        return CACHE.computeIfAbsent("cat" + id, k -> dibujar(id, true));
    }

    /** The JPEG of activity (APU) id. */
    static synchronized byte[] apu(int id) {
        return CACHE.computeIfAbsent("apu" + id, k -> dibujar(id, false));
    }

    private static byte[] dibujar(int id, boolean circulo) {
        // sin pantalla: solo se dibuja en memoria
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        BufferedImage imagen = new BufferedImage(LADO, LADO, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = imagen.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(0xF2, 0xF2, 0xF2));
            g.fillRect(0, 0, LADO, LADO);
            // tono distinto para cada id (paso de la razon aurea)
            float tono = (float) ((id * 0.618033988749895) % 1.0);
            g.setColor(Color.getHSBColor(tono, 0.75f, 0.7f));
            int margen = LADO / 5;
            if (circulo) {
                g.fillOval(margen, margen, LADO - 2 * margen, LADO - 2 * margen);
            } else {
                g.fillRect(margen, margen, LADO - 2 * margen, LADO - 2 * margen);
            }
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(imagen, "jpg", salida)) throw new IllegalStateException("Sin escritor JPEG");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return salida.toByteArray();
    }
}
