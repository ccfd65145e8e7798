package com.brarofen;

import com.brarofen.stubs.ServidorSustituto;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.net.ContentHandler;
import java.net.URLConnection;

/**
 * Robolectric con el servidor sustituto fuera del sandbox: una sola copia por JVM, que las
 * pruebas arrancan y ponen en su semilla antes de cada prueba (ver Pruebas.servidor).
 */
public class Corredor extends RobolectricTestRunner {
    static {
        // Como en Android, URL.getContent() da el flujo de la respuesta, tambien para imagenes
        // (la JVM de escritorio daria un productor de imagenes de AWT).
        URLConnection.setContentHandlerFactory(tipo -> new ContentHandler() {
            // URLConnection.setContentHandlerFactory may be called only once per JVM, and a second
            // call throws an Error. The static initializer runs it once, when the class loads.
            @Override
            public Object getContent(URLConnection conexion) throws java.io.IOException {
                return conexion.getInputStream();
            }
        });
    }

    public Corredor(Class<?> clase) throws InitializationError {
        super(clase);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod metodo) {
        // Classes in the stub's package are left to the ordinary class loader instead of each
        // sandbox. That way the tests and the app share the single copy the class comment
        // describes.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(metodo))
                .doNotAcquirePackage(ServidorSustituto.class.getPackage().getName())
                .build();
    }
}
