/*
 * Sends blocking HTTP requests with HttpURLConnection and either returns the response body as a
 * string or copies it into a caller's stream. Both request methods use the timeout stored on the
 * instance. setTimeout changes it and returns the same object for chaining. A non-null JSON object
 * turns a request into a POST with that JSON as a UTF-8 body; otherwise the default GET is sent.
 * Only 200 and 201 count as success, and every exception is printed and swallowed, so callers get
 * an empty string or false instead.
 */
package com.aldeto.androidtv.network;

import android.os.Bundle;

import java.util.concurrent.ConcurrentHashMap;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Requests {
    /**
     * Milliseconds, used for both the connect and read timeouts; 2000 lets each phase wait up to
     * two seconds.
     */
    private int mTimeout = 2000;


    public Requests setTimeout(int timeout) {
        this.mTimeout = timeout;
        return this;
    }

    /**
     * Returns the body of a 200 or 201 response, or an empty string for other statuses, a bad URI,
     * a timeout or any other failure, so an empty result cannot be told apart from an empty body.
     * Bundle entries are set first, so the JSON headers below replace any entries with the same
     * name.
     */
    public String getHttpResponse(String uri, JSONObject jsonObject, String contentType, String accept, Bundle bundle) {
        String response = "";
        HttpURLConnection connection = null;
        try {
            URL url = new URL(uri);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(mTimeout);
            connection.setReadTimeout(mTimeout);
            if(bundle != null) {
                for(String key : bundle.keySet()) {
                    connection.setRequestProperty(key, bundle.getString(key));
                }
            }
            if (jsonObject != null) {
                // Only whether contentType and accept are non-null matters; the header values sent
                // are fixed.
                if (contentType != null)
                    connection.setRequestProperty("Content-Type", "application/json; utf-8");
                if (accept != null)
                    connection.setRequestProperty("Accept", "application/json");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                os.write(jsonObject.toString().getBytes("UTF-8"));
                os.flush();
                os.close();
            }
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                response = readStream(connection.getInputStream());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) connection.disconnect();
        }
        return response;
    }

    /**
     * Follows the same flow as getHttpResponse, but takes headers from the map and adds no
     * Content-Type or Accept. It copies a 200 or 201 body into outputStream and leaves that stream
     * open for the caller.
     */
    public boolean getHttpResponseStreamToOutputStream(String uri, JSONObject jsonObject, ConcurrentHashMap<String, String> headers, OutputStream outputStream) {
        boolean success = false;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(uri);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(mTimeout);
            connection.setReadTimeout(mTimeout);
            if (headers != null) {
                for(String key : headers.keySet()) {
                    connection.setRequestProperty(key, headers.get(key));
                }
            }
            if (jsonObject != null) {

                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                os.write(jsonObject.toString().getBytes("UTF-8"));
                os.flush();
                os.close();
            }
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                InputStream in = connection.getInputStream();
                int b;
                byte[] buffer = new byte[4096];
                // Only the b bytes filled by each read are written, in chunks of up to 4096 bytes.
                // With a null outputStream the loop stops after the first read, and success is
                // still set.
                while ((b = in.read(buffer)) != -1 && outputStream != null) {
                    outputStream.write(buffer, 0, b);
                }
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) connection.disconnect();
        }
        return success;
    }

    /**
     * Decodes one character at a time with the platform default charset. Closing the reader also
     * closes the connection's input stream.
     */
    private String readStream(InputStream inputStream){
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            for (int c = reader.read(); c != -1; c = reader.read()) {
                buffer.append((char)c);
            }

        } catch (Exception e){
            e.printStackTrace();
            // A body cut off by an error is not returned as if it were whole.
            buffer.setLength(0);
        } finally {
            try{
                if(reader != null) reader.close();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return buffer.toString();
    }
}
