package id.co.cj.hr.util.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpSenderTest {

    private HttpServer server;

    /** Answers with what it received: method, query, headers and body; /missing answers 404. */
    @Before
    public void startEcho() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            String echo = ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery()
                    + " type=" + ex.getRequestHeaders().getFirst("Content-Type")
                    + " auth=" + ex.getRequestHeaders().getFirst("Authorization")
                    + " app=" + ex.getRequestHeaders().getFirst("HTTP_X_REQUESTED_WITH")
                    + " body=" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = echo.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, reply.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    @After
    public void stopEcho() {
        server.stop(0);
    }

    private Map<String, Object> conf(String path, String method, String parameters) {
        Map<String, Object> conf = new HashMap<>();
        Map<String, String> headers = new HashMap<>();
        headers.put("HTTP_X_REQUESTED_WITH", "id.co.cj.hr");
        conf.put("connect-timeout", "20");
        conf.put("read-timeout", "20");
        conf.put("url", "http://localhost:" + server.getAddress().getPort() + path);
        conf.put("basic-auth", "");
        conf.put("content-type", "application/json");
        conf.put("request-method", method);
        conf.put("parameters", parameters);
        conf.put("headers", headers);
        return conf;
    }

    @Test
    public void getPutsTheEncodedParametersInTheQueryAndSendsTheHeaders() throws Exception {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("version_name", "3.66");
        params.put("name", "Budi & Sons");
        params.put("empty", null);
        Map<String, Object> conf = conf("/config?lang=id", "GET", URLBuilder.httpBuildQuery(params, "UTF-8"));
        conf.put("basic-auth", "hr:secret");

        assertEquals("GET lang=id&version_name=3.66&name=Budi+%26+Sons&empty= type=application/json"
                + " auth=Basic aHI6c2VjcmV0 app=id.co.cj.hr body=", new HttpSender(conf).send());
    }

    @Test
    public void postAndPutSendTheParametersAsTheBody() throws Exception {
        assertEquals("POST null type=application/json auth=null app=id.co.cj.hr body=employee_id=E001",
                new HttpSender(conf("/notif", "POST", "employee_id=E001")).send());
        assertEquals("PUT null type=application/json auth=null app=id.co.cj.hr body={\"notification_detail_id\":[\"12\"]}",
                new HttpSender(conf("/notif/update", "PUT", "{\"notification_detail_id\":[\"12\"]}")).send());
    }

    @Test
    public void anErrorStatusOrNoServerThrows() {
        assertThrows(IOException.class, () -> new HttpSender(conf("/missing", "GET", "")).send());
        Map<String, Object> down = conf("/", "GET", "");
        down.put("url", "http://localhost:1/");
        assertThrows(IOException.class, () -> new HttpSender(down).send());
    }
}
