/*
 * Sends one request and waits for it without blocking on the network itself. execute sets the
 * method, connect timeout and headers on the connection. It then runs exchange, which writes the
 * body and copies the response, on a daemon thread. The calling thread polls that thread's result
 * every 100 ms and checks the monitor in between. The status code is kept in a field that
 * getStatusCode reads after execute returns. A request that is abandoned has its connection
 * disconnected.
 */
package org.fenbevo.core.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.fenbevo.core.net.FieldSet;

/**
 * One HTTP request. The exchange runs on a thread of its own, so that the caller can give it up
 * when its monitor is cancelled or its thread is interrupted.
 */
public class HttpRequest {

    private final URL url;

    private final String method;

    private final Map<String, String> headers;

    private final JSONEntity entity;

    private final FieldSet settings;

    private final OutputStream responseTarget;

    /**
     * Remains -1 when execute is cancelled, interrupted or fails, and is set only when the
     * exchange completes.
     */
    private int statusCode = -1;

    /**
     * @param headers
     *            request headers, or null
     * @param entity
     *            the request body, or null
     * @param settings
     *            "connectTimeout" in milliseconds, or null
     * @param responseTarget
     *            receives the response body, or null to discard it
     */
    public HttpRequest(URL url, String method, Map<String, String> headers,
            JSONEntity entity, FieldSet settings, OutputStream responseTarget) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.entity = entity;
        this.settings = settings;
        this.responseTarget = responseTarget;
    }

    public void execute(IProgressMonitor monitor) throws IOException,
            InterruptedException {
        final HttpURLConnection connection = (HttpURLConnection) url
                .openConnection();
        connection.setRequestMethod(method);
        // Only a Number under "connectTimeout" is used, in milliseconds, and only for connecting.
        // A missing or other-typed value leaves the connection's default, and no read timeout is
        // set.
        Object timeout = settings == null ? null : settings
                .get("connectTimeout"); //$NON-NLS-1$
        if (timeout instanceof Number)
            connection.setConnectTimeout(((Number) timeout).intValue());
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // Wrapping exchange in a FutureTask turns its IOException into an ExecutionException on
        // get, handled below.
        FutureTask<Integer> exchange = new FutureTask<Integer>(
                new Callable<Integer>() {
                    public Integer call() throws IOException {
                        return exchange(connection);
                    }
                });
        Thread thread = new Thread(exchange, "HttpRequest " + url); //$NON-NLS-1$
        // A daemon thread does not keep the JVM alive if the server never answers after the caller
        // has given up.
        thread.setDaemon(true);
        thread.start();
        try {
            // A response arriving after 250 ms is picked up by the third get. Cancellation is
            // noticed within about 100 ms. An interrupt of the calling thread makes get throw
            // InterruptedException, which leaves through the finally block.
            while (true) {
                if (monitor.isCanceled())
                    throw new InterruptedException("Request cancelled"); //$NON-NLS-1$
                try {
                    statusCode = exchange.get(100, TimeUnit.MILLISECONDS);
                    return;
                } catch (TimeoutException e) {
                    // still waiting for the answer
                }
            }
        } catch (ExecutionException e) {
            // Callers see a single IOException type carrying the background failure's message and
            // cause.
            throw new IOException(e.getCause().getMessage(), e.getCause());
        } finally {
            // The exchange is still running only when the loop was left by cancellation or
            // interruption. A completed or failed exchange is not disconnected here.
            if (!exchange.isDone())
                connection.disconnect();
        }
    }

    private int exchange(HttpURLConnection connection) throws IOException {
        // Request properties and the streaming mode must be set before getOutputStream connects.
        // After that, HttpURLConnection rejects them.
        if (entity != null) {
            byte[] content = entity.getContent();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", entity.getContentType()); //$NON-NLS-1$
            // Sends a Content-Length of exactly the body size instead of buffering the whole body
            // inside the connection.
            connection.setFixedLengthStreamingMode(content.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(content);
            } finally {
                out.close();
            }
        }
        int code = connection.getResponseCode();
        // For codes of 400 and above, getInputStream throws, so the error stream is read instead.
        // The error stream can be null when there is no body.
        InputStream in = code >= 400 ? connection.getErrorStream()
                : connection.getInputStream();
        if (in != null) {
            try {
                // The body is always read to its end, into the null stream when no target was
                // given. The responseTarget is written to but never closed here.
                in.transferTo(responseTarget != null ? responseTarget
                        : OutputStream.nullOutputStream());
            } finally {
                in.close();
            }
        }
        return code;
    }

    /**
     * 4xx and 5xx codes are returned here rather than thrown. The value is -1 before execute or
     * after it fails.
     */
    public int getStatusCode() {
        return statusCode;
    }

}
