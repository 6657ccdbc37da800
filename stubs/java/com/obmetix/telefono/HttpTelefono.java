package com.obmetix.telefono;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Stand-in del HTTP del telefono para MicroEmulator. Su HttpConnection lanza en openInputStream()
 * ante un 4xx; un telefono entrega el cuerpo, y Red.leerTexto lo lee antes de mirar el estado.
 * Se registra con --impl com.obmetix.telefono.HttpTelefono.
 */
public class HttpTelefono implements ImplementationInitialization {

    public void registerImplementation(Map parametros) {
        ImplFactory.registerGCF("http", new ConnectorAdapter() {
            public Connection open(String url, int modo, boolean timeouts) throws IOException {
                return new Conexion().openConnection(url, modo, timeouts);
            }
        });
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    /** La conexion de MicroEmulator, salvo que un estado de error entrega su cuerpo. */
    static class Conexion extends org.microemu.cldc.http.Connection {
        public InputStream openInputStream() throws IOException {
            try {
                return super.openInputStream();
            } catch (IOException e) {
                InputStream error = ((HttpURLConnection) cn).getErrorStream();
                if (error == null) throw e;
                return error;
            }
        }
    }
}
