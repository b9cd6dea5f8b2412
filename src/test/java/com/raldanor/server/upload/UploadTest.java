/*
 * Tests uploads both inside service submissions and through the multi-file upload servlets. Setup
 * writes an "up" SDF with two services and creates the shared tmp directory. run executes a
 * service as one user, wrapping the request in a Post when a body type is given, and stores the
 * spooler URI of the run. post drives a servlet directly with a synthesized request and a proxy
 * response, and returns the status followed by any body. The multi-file test must follow the
 * protocol order: init, a transaction and a file post for each file, finish or delete, close, and
 * then a submission that reuses the spooler.
 */
package com.raldanor.server.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ef.EfUtils;
import com.ef.XMLUtils;
import com.onionnetworks.dime.DimeGenerator;
import com.onionnetworks.dime.DimeRecord;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.server.SynthesizedExecutionEnvironment;
import com.raldanor.server.SynthesizedHttpServletRequest;
import com.raldanor.test.Portal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * Uploads behind the licence check: multipart submissions of a service (form-data, related, DIME)
 * through {@link RaldaNor#execute}, and the multi-file upload protocol through its servlets.
 */
class UploadTest {

    /**
     * take prints IN and IN_FULLPATH joined by "|", then lists its working directory, so the
     * output shows both what the option names and which files were stored; nospool has TTL -1 and
     * a plain WHO option.
     */
    static final String SDF = "<?xml version=\"1.0\"?>\n<ef:agent xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\" id=\"up\">"
            + "<ef:service id=\"take\"><ef:option id=\"IN\" type=\"file\"/><ef:option id=\"FILES\" type=\"mfu\"/>"
            + "<ef:action result=\"text/plain\">echo \"$IN|$IN_FULLPATH\"; ls</ef:action></ef:service>"
            + "<ef:service id=\"nospool\"><ef:spooler ttl=\"-1\"/><ef:option id=\"WHO\"/>"
            + "<ef:action result=\"text/plain\">echo \"$WHO\"</ef:action></ef:service></ef:agent>";
    /**
     * The form-data type used for every form body and servlet post, with boundary xyz.
     */
    static final String FORM = "multipart/form-data; boundary=xyz";

    static Portal portal;
    static String sdf;
    /**
     * Overwritten by every run; spooler() resolves whatever it last held.
     */
    static String spoolerUri;

    @BeforeAll
    static void start() throws Exception {
        portal = Portal.start();
        Path dir = Files.createDirectories(portal.getEfRoot().resolve("plugins/up/WEBAPP"));
        sdf = Files.writeString(dir.resolve("up.xml"), SDF).toString();
        // Created ahead of time so the failure test can put its marker file there.
        Files.createDirectories(portal.getEfRoot().resolve("tmp")); // the shared temp directory
    }

    @AfterAll
    static void stop() throws Exception {
        portal.close();
    }

    /** Runs a service as ann, with a body of the given type if any (cid attributes as the SOAP layer sets them). */
    static Node run(String uri, String type, byte[] body, String... parameters) throws Exception {
        try (SynthesizedExecutionEnvironment env = new SynthesizedExecutionEnvironment(new User("ann"),
                portal.locate(ServiceDefinitionStore.class).getService(sdf, uri))) {
            env.getRequest().setParameter("_uri", uri);
            for (int i = 0; i < parameters.length; i += 2) {
                env.getRequest().setParameter(parameters[i], parameters[i + 1]);
            }
            // Part 0 is mapped to option IN with file name a.txt, which is how the related and
            // DIME parts, which have no form field names, reach IN.
            env.getRequest().setAttribute("cid.name.0", "IN");
            env.getRequest().setAttribute("cid.filename.0", "a.txt");
            Node result = portal.locate(RaldaNor.class).execute(uri,
                    type == null ? env.getRequest() : new Post(env.getRequest(), null, type, body));
            spoolerUri = (String) env.getRequest().getAttribute("EF_SPOOLER_URI");
            return result;
        }
    }

    static String output(Node result) throws Exception {
        // Fails with the whole result XML as the message when the result holds an error.
        assertNull(EfUtils.getFirstEFError(result), XMLUtils.nodeToString(result));
        return XMLUtils.getFirstElementByTagName(result, "ef:output").getTextContent();
    }

    static Path spooler() {
        return Paths.get(spoolerUri.substring("spooler://".length()));
    }

    /** POSTs to an upload servlet as the user; returns the status and the body. */
    static String post(HttpServlet servlet, User user, String path, byte[] body, String... parameters) throws Exception {
        SynthesizedHttpServletRequest request = new SynthesizedHttpServletRequest(user, sdf);
        for (int i = 0; i < parameters.length; i += 2) {
            request.setParameter(parameters[i], parameters[i + 1]);
        }
        StringWriter out = new StringWriter();
        // Held in an array so the proxy lambda can change it; it stays 200 when the servlet never
        // calls setStatus.
        int[] status = { 200 };
        // A post without a body also goes without a content type.
        servlet.service(new Post(request, path, body == null ? null : FORM, body),
                (HttpServletResponse) Proxy.newProxyInstance(UploadTest.class.getClassLoader(),
                        new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                            if (method.getName().equals("setStatus")) {
                                status[0] = (Integer) args[0];
                            }
                            // Every getWriter call wraps the same StringWriter, and all other
                            // methods, setStatus included, return null.
                            return method.getName().equals("getWriter") ? new PrintWriter(out) : null;
                        }));
        // trim turns an empty body into just the status, for example "200".
        return (status[0] + " " + out).trim();
    }

    /**
     * Skips the first 4 characters, the three-digit status and its space, then parses the rest as
     * XML and returns the text of the first element with the given tag.
     */
    static String value(String response, String tag) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(response.substring(4).getBytes(StandardCharsets.UTF_8)))
                .getElementsByTagName(tag).item(0).getTextContent();
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void aFileOfAFormARelatedOrADimeSubmissionIsPutInTheSpoolerAndNamedInItsOption() throws Exception {
        ByteArrayOutputStream dime = new ByteArrayOutputStream();
        // One DIME record of 5 bytes, "alpha", typed text/plain with the id f1, to match the
        // Content-ID of the related body.
        new DimeGenerator(dime).addRecord(new DimeRecord(new ByteArrayInputStream(bytes("alpha")), 5,
                DimeRecord.TypeNameFormat.MEDIA_TYPE, "text/plain", "f1"), true);
        // The form body also has a WHO field and a second IN part named "../evil.txt"; the related
        // body has a single part with Content-ID f1.
        Object[][] submissions = {
            { FORM, bytes("--xyz\r\nContent-Disposition: form-data; name=\"WHO\"\r\n\r\nbob\r\n"
                    + "--xyz\r\nContent-Disposition: form-data; name=\"IN\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nalpha\r\n"
                    + "--xyz\r\nContent-Disposition: form-data; name=\"IN\"; filename=\"../evil.txt\"\r\n\r\nevil\r\n--xyz--\r\n") },
            { "multipart/related; boundary=xyz", bytes("--xyz\r\nContent-ID: <f1>\r\n\r\nalpha\r\n--xyz--\r\n") },
            { "application/dime", dime.toByteArray() } };
        for (Object[] submission : submissions) {
            String text = output(run("//up/take", (String) submission[0], (byte[]) submission[1]));
            // Every submission has to give the same output: IN names a.txt, the full path lies in
            // the spooler, and the listing shows a.txt alone.
            assertEquals("a.txt|" + spooler().resolve("a.txt") + "\na.txt\n", text, (String) submission[0]);
            assertEquals("alpha", Files.readString(spooler().resolve("a.txt")));
            // The part named "../evil.txt" must not land in the directory that holds the spooler.
            assertFalse(Files.exists(spooler().resolveSibling("evil.txt")));
        }
    }

    @Test
    void aFailedUploadToAServiceWithoutSpoolerKeepsTheSharedTempDirectory() throws Exception {
        // A file in the shared tmp directory that must survive the failed upload.
        Path marker = Files.writeString(portal.getEfRoot().resolve("tmp/marker"), "kept");
        // The body stops after "bo" with no closing boundary, so the upload fails.
        Node result = run("//up/nospool", FORM, bytes("--xyz\r\nContent-Disposition: form-data; name=\"WHO\"\r\n\r\nbo"));
        assertNotNull(EfUtils.getFirstEFError(result), XMLUtils.nodeToString(result));
        assertTrue(Files.exists(marker));
        // Upload directories are recognised by the "upload" name prefix; none may remain after the
        // failure.
        try (var files = Files.list(marker.getParent())) { // the request's own directory is gone
            assertFalse(files.anyMatch(file -> file.getFileName().toString().startsWith("upload")));
        }
    }

    @Test
    void filesUploadedInASessionAreSeenByALaterSubmissionInItsSpooler() throws Exception {
        // UploadController handles the protocol steps by path info; UploadTransaction takes the
        // file posts.
        UploadController controller = new UploadController();
        UploadTransaction files = new UploadTransaction();
        User ann = new User("ann");
        // init ties the session to the take service and its FILES option and returns the session
        // id and its spooler.
        String init = post(controller, ann, "/init", null, "EF_SERVICE_URI", "//up/take", "EF_OPTION_ID", "FILES");
        String sid = value(init, "mfu:sid");
        String spooler = value(init, "mfu:spooler");

        String[] tids = new String[2];
        for (int i = 0; i < 2; i++) {
            String name = i == 0 ? "a.txt" : "b.txt";
            // Each file name gets a transaction id, which its file post must quote.
            tids[i] = value(post(controller, ann, "/transaction", null, "sid", sid, "name", name), "mfu:tid");
            // a form field ahead of the file
            assertEquals("200", post(files, ann, null, bytes("--xyz\r\nContent-Disposition: form-data; name=\"x\"\r\n\r\n1\r\n"
                    + "--xyz\r\nContent-Disposition: form-data; name=\"f\"; filename=\"" + name + "\"\r\n\r\n" + name
                    + "\r\n--xyz--\r\n"), "sid", sid, "tid", tids[i]));
        }
        // The first file is finished and the second deleted, so only a.txt is left for the later
        // submission.
        assertTrue(post(controller, ann, "/finish", null, "sid", sid, "tid", tids[0]).contains("finish=\"done\""));
        assertEquals("200", post(controller, ann, "/delete", null, "sid", sid, "tid", tids[1]));

        // a stranger can neither open a transaction nor post files in the session
        User bob = new User("bob");
        // A user who did not open the session is refused a transaction in it.
        assertTrue(post(controller, bob, "/transaction", null, "sid", sid, "name", "c.txt").startsWith("403"));
        assertTrue(post(files, bob, null, bytes("--xyz--\r\n"), "sid", sid, "tid", tids[0]).startsWith("403"));

        // The session is closed before the service runs with its spooler.
        assertEquals("200", post(controller, ann, "/close", null, "sid", sid));
        // IN is empty, hence "|", and the listing shows only a.txt because b.txt was deleted.
        assertEquals("|\na.txt\n", output(run("//up/take", null, null, "EF_REUSE_SPOOLER", spooler)));
        // The run used the spooler that init returned instead of a new one.
        assertEquals(spooler, spoolerUri);

        // over HTTP the servlets answer at their URLs, to logged-in users only
        for (String path : new String[] { "/upload/mfu/init", "/upload/mfu-file" }) {
            // Sent with no session cookie, so no user is logged in.
            HttpResponse<String> response = portal.send(HttpRequest.newBuilder(portal.uri(path))
                    .POST(HttpRequest.BodyPublishers.noBody()));
            assertEquals(403, response.statusCode());
            assertTrue(response.body().contains("You must login"), response.body());
        }
    }

    /** A POST of a request's session: its path info and body. */
    static class Post extends HttpServletRequestWrapper {
        final String path;
        final String type;
        final byte[] body;
        final ByteArrayInputStream in;

        /**
         * A null body becomes an empty array, so the content length is 0 and the stream is empty.
         */
        Post(HttpServletRequest request, String path, String type, byte[] body) {
            super(request);
            this.path = path;
            this.type = type;
            this.body = body == null ? new byte[0] : body;
            this.in = new ByteArrayInputStream(this.body);
        }

        @Override
        public String getMethod() {
            return "POST";
        }

        @Override
        public String getPathInfo() {
            return path;
        }

        @Override
        public String getContentType() {
            return type;
        }

        @Override
        public int getContentLength() {
            return body.length;
        }

        @Override
        public String getHeader(String name) {
            // Only Content-Type, case-insensitively, and Content-Length are answered; every other
            // header reads as absent instead of coming from the wrapped request.
            return name.equalsIgnoreCase("Content-Type") ? type
                    : name.equalsIgnoreCase("Content-Length") ? String.valueOf(body.length) : null;
        }

        @Override
        public ServletInputStream getInputStream() {
            // Each call returns a new stream over the same shared input, so a second call
            // continues where the first stopped and the body can be read only once.
            return new ServletInputStream() {
                public int read() {
                    return in.read();
                }

                public boolean isFinished() {
                    return in.available() == 0;
                }

                public boolean isReady() {
                    return true;
                }

                public void setReadListener(ReadListener listener) {
                }
            };
        }
    }
}
