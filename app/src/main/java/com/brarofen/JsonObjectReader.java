/*
 * Fetches a URL on a background thread, parses the body as a JSON object and reports its integer
 * "conteo" to the ContadorActividades callback, or -1 when fetching, parsing or reading that field
 * fails.
 */
package com.brarofen;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectReader extends AsyncTask<Void, Void, String> {
    private JSONObject jsonObject;
    private String address;
    private ReturnException returnException;
    private ContadorActividades contadorActividades;
    private URL url;

    JsonObjectReader(String address,ContadorActividades contadorActividades)
    {
        this.address=address;
        this.contadorActividades=contadorActividades;
    }
    @Override
    protected void onPreExecute() {
        url=null;
    }

    /**
     * On any failure it reports -1 from the background thread, logs the message, passes the
     * exception to the ReturnException if one was set before execute, and cancels the task, so
     * AsyncTask skips onPostExecute.
     */
    @Override
    protected String doInBackground(Void... voids) {
        try {
            url = new URL(address);
            InputStream is= (InputStream) url.getContent();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            String jsonText = readAll(rd);
            rd.close();
            jsonObject = new JSONObject(jsonText);
            return jsonText;
        } catch (Exception e) {
            if(contadorActividades!=null) {
                contadorActividades.contadorActividades(-1);
            }
            String mensajeDinamico=e.getMessage();
            Log.d("tagerr",String.valueOf(mensajeDinamico));
            if(returnException!=null){
                returnException.returnException(e);
            }
            cancel(true);
        }
        return null;
    }

    /**
     * Runs only after a successful parse; a missing or non-integer "conteo" lands in the catch and
     * reports -1.
     */
    @Override
    protected void onPostExecute(String js) {
        try {
            if(contadorActividades!=null) {
                int contador= jsonObject.getInt("conteo");
                contadorActividades.contadorActividades(contador);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if(contadorActividades!=null) {
                contadorActividades.contadorActividades(-1);
            }
        }
    }

    public void setReturnException(ReturnException returnException) {
        this.returnException = returnException;
    }

    /**
     * Reads one char at a time until the end of the stream.
     */
    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }
}
