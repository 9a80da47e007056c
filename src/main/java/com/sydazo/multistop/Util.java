package com.sydazo.multistop;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public abstract class Util {
    /** UUID Generator */
    public static String UUID() { return UUID.randomUUID().toString(); }

    /** Formatter Date. With custom format */
    public static String formatDate(Date dateToFormat, String format) {
        return new SimpleDateFormat(format).format(dateToFormat);
    }

    /** Returns a Filename using a valid full path (or any) */
    public static String getFileName(String path) {
        if ( path.contains("/") ) {
            int startIndex = path.lastIndexOf("/") + 1;
            int endIndex = path.length();

            return path.substring(startIndex, endIndex);
        }

        return path;
    }

    /**
     * httpPost (#POST) Method. Uses XForm Method
     *
     * @param URL (Expected a valid endpoint)
     * @param params (Expected a valid List of HttpParam objects)
     * @param connectTimeout (Expected a valid int value for 'connectTimeout' parameter)
     * @param readTimeout (Expected a valid int value for 'readTimeout' parameter)
     *
     * @return Returns a HttpResult object containing: a status code, string body,
     * possibly an exception message and a flag (isError) for checking for exception errors.
     * */
    public static HttpResult httpPost(String URL, List<HttpParam> params, int connectTimeout, int readTimeout) {
        HttpURLConnection urlConnection = null;
        HttpResult result = new HttpResult();
        try {
            URL url = new URL(URL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            String postData ="";
            if (params.size() <= 0) {
                params = new ArrayList<>();
                params.add(new HttpParam("dummyParam","dummyValue"));
            }

            /* Build the form-encoded body */
            boolean first=true;
            for (HttpParam p: params) {
                if (first) { first = false; }
                else { postData += "&"; }

                postData += p.toString();
            }

            urlConnection.setRequestProperty("Content-Length", String.valueOf(postData.getBytes().length));

            /* Initialize Request Stream */
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();

            /* Get response headers */
            result.statusCode = urlConnection.getResponseCode();
            result.contentLength = urlConnection.getContentLength();
            result.contentType = urlConnection.getContentType();

            if ( sendRequestBody(result.contentType) ) {
                result.body = Util.streamToString(urlConnection.getInputStream());
            }
            else {
                result.body = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.isError = true;
            result.errorDescription = e.getLocalizedMessage();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result;
    }

    /**
     * httpGET (#GET) Method.
     *
     * @param URL (Expected a valid endpoint)
     * @param connectTimeout (Expected a valid int value for 'connectTimeout' parameter)
     * @param readTimeout (Expected a valid int value for 'readTimeout' parameter)
     *
     * @return Returns a HttpResult object containing: a status code, string body,
     * possibly an exception message and a flag (isError) for checking for exception errors.
     * */
    public static HttpResult httpGet(String URL, int connectTimeout, int readTimeout) {
        HttpURLConnection urlConnection = null;
        HttpResult result = new HttpResult();
        try {
            URL url = new URL(URL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);

            /* Get response headers */
            result.statusCode = urlConnection.getResponseCode();
            result.contentLength = urlConnection.getContentLength();
            result.contentType = urlConnection.getContentType();

            if ( sendRequestBody(result.contentType) ) {
                result.body = Util.streamToString(urlConnection.getInputStream());
            }
            else {
                result.body = "";
            }
        } catch (Exception e) {
            e.printStackTrace();

            result.isError = true;
            result.errorDescription = e.getLocalizedMessage();
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return result;
    }

    /**
     * Make the decision of send or not the body of the response depending on "String ContentType"
     * Movie, images and other multimedia content types will be returned: FALSE
     * */
    private static boolean sendRequestBody(String contentType) {
        contentType = contentType != null ? contentType.toLowerCase() : "";
        return ( contentType.length() <= 0 || contentType.contains("text") || contentType.contains("json") || contentType.contains("xml") );
    }

    /**
     * Converts InputStream to String. Used to get Response Body
     * Returns a String value, possibly from the HTTP response body.
     * */
    public static String streamToString(InputStream is) throws IOException {
        if (is == null) { return null; }

        // Build a BufferedReader element to read the inputStream
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();

            System.out.print("MULTISTOP" + sb.toString());
            // A body cut short is an error, not a shorter answer.
            throw e;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        System.out.print("MULTISTOP: streamToString END");

        return sb.toString();
    }
}
