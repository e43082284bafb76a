/*
 * Tests RESTTask's GET and POST helpers against a local HttpServer. /gzip answers with
 * gzip-compressed JSON and a Content-Encoding: gzip header. /echo answers with the request method,
 * Content-Type and body joined by spaces. Fetch calls doInBackground directly on the test thread,
 * so no background thread is involved.
 */
package ch.talvotro.app.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RESTTaskTest {
    private HttpServer server;
    private String base;

    /** A subclass's background work: GET, or POST of {"q":"bons"} where a second argument is given. */
    private static class Fetch extends RESTTask<String> {
        @Override
        protected String doInBackground(String... args) {
            try {
                // One argument means GET. With two arguments, the second becomes the "q" value of
                // a POSTed JSON object.
                return args.length == 1 ? GETStringfromURL(args[0]) : POSTStringfromURL(args[0], new JSONObject().put("q", args[1]));
            } catch (JSONException e) {
                // doInBackground cannot throw checked exceptions, so the JSONException is wrapped
                // in an unchecked one.
                throw new IllegalArgumentException(e);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/gzip", exchange -> {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write("{\"items\":[]}".getBytes("UTF-8"));
            }
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            // The declared length is the compressed size, so the client reads exactly the gzip
            // bytes written.
            exchange.sendResponseHeaders(200, zipped.size());
            exchange.getResponseBody().write(zipped.toByteArray());
            exchange.close();
        });
        server.createContext("/echo", exchange -> {
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void getDecodesGzipAndPostSendsTheJsonBody() {
        assertEquals("{\"items\":[]}", new Fetch().doInBackground(base + "/gzip"));
        // The echo shows that POST sends the JSON body with Content-Type application/json.
        assertEquals("POST application/json {\"q\":\"bons\"}", new Fetch().doInBackground(base + "/echo", "bons"));
    }

    @Test
    public void failuresGiveNull() {
        // With the server stopped the connection fails, and the helper returns null instead of
        // throwing.
        server.stop(0);
        assertNull(new Fetch().doInBackground(base + "/gzip"));
    }
}
