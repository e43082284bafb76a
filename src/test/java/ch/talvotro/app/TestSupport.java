package ch.talvotro.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import ch.talvotro.app.helper.DataHelper;
import ch.talvotro.app.helper.VolleyUtility;

import com.android.volley.RequestQueue;
import com.garrelia.wgpush.PushManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * Shared test set-up: fresh app singletons for each test's application, the content stand-in
 * served on the port that the URL strings name, and waiting for answers on the main looper.
 */
public final class TestSupport {

    /** The app's singletons keep the context of the test that made them: drop them. */
    public static void resetSingletons() throws Exception {
        Object volley = staticField(VolleyUtility.class, "singletonInstance").get(null);
        if (volley != null) {
            queue().stop();
        }
        for (Class<?> type : new Class<?>[] {VolleyUtility.class, DataHelper.class, PushManager.class}) {
            staticField(type, "singletonInstance").set(null, null);
        }
    }

    /** The app's one Volley queue. */
    public static RequestQueue queue() throws Exception {
        Object volley = VolleyUtility.getInstance(RuntimeEnvironment.getApplication());
        Field field = VolleyUtility.class.getDeclaredField("requestQueue");
        field.setAccessible(true);
        return (RequestQueue) field.get(volley);
    }

    /** Serves stubs/content, or the one given body, on the port of the given content URL string. */
    public static HttpServer serveContent(int urlStringId, String... fixedBody) throws Exception {
        Uri url = Uri.parse(RuntimeEnvironment.getApplication().getString(urlStringId));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
        server.createContext("/", exchange -> {
            File file = new File("stubs/content", exchange.getRequestURI().getPath());
            byte[] body = fixedBody.length > 0 ? fixedBody[0].getBytes("UTF-8")
                    : file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Runs the main looper until condition holds; Volley's answers arrive there. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
