/*
 * Stand-in for the HTTP services the plugin calls (telemetry collector, release services): the JDK's
 * HTTP server on 127.0.0.1 answers each path with the statuses and bodies the run gives it, one after
 * another, the last one again and again (404 for other paths), and records every request as
 * "METHOD /path body", printing it too. By hand:
 * java -cp target/test-classes com.jaldevik.hungergames.HttpStandIn PORT [/path=STATUS:BODY ...]
 */
package com.jaldevik.hungergames;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

final class HttpStandIn implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, Deque<String[]>> answers = new ConcurrentHashMap<>();
    private final List<String> received = new ArrayList<>();

    HttpStandIn(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String line = exchange.getRequestMethod() + " " + path + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("[http] " + line);
            synchronized (received) {
                received.add(line);
                received.notifyAll();
            }
            Deque<String[]> queue = answers.getOrDefault(path, new ArrayDeque<>());
            String[] answer = queue.size() > 1 ? queue.poll() : queue.isEmpty() ? new String[]{"404", ""} : queue.peek();
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** Answers the next request to the path (and the later ones, unless more answers follow). */
    HttpStandIn answer(String path, int status, String body) {
        answers.computeIfAbsent(path, p -> new ConcurrentLinkedDeque<>()).add(new String[]{String.valueOf(status), body});
        return this;
    }

    /** The URL of a path on this stand-in. */
    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Every request received so far, one line each. */
    String received() {
        synchronized (received) {
            return String.join("\n", received);
        }
    }

    /** Waits (10 s at most) until this many received requests contain the text; true if they did. */
    boolean await(String text, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        synchronized (received) {
            while (received.stream().filter(r -> r.contains(text)).count() < count && System.currentTimeMillis() < end) {
                received.wait(200);
            }
            return received.stream().filter(r -> r.contains(text)).count() >= count;
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) {
        HttpStandIn http = new HttpStandIn(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] pathAnswer = args[i].split("=", 2);
            String[] statusBody = pathAnswer[1].split(":", 2);
            http.answer(pathAnswer[0], Integer.parseInt(statusBody[0]), statusBody[1]);
        }
        System.out.println("[http] listening on " + http.url("/"));
    }
}
