/*
 * Checks MultipartRequest's parsing against requests built in memory. post turns a body string and
 * query pairs into a dynamic HttpServletRequest proxy backed by a byte stream, a parameter map and
 * an attribute map. Each test parses into the JUnit temp directory with 1024 as the third argument
 * and checks the fields, the files written, the merge with query parameters, or the failure on a
 * truncated body.
 */
package com.raldanor.server.services.multipart;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultipartRequestTest {

    /**
     * Every test body uses the boundary xyz declared here.
     */
    private static final String TYPE = "multipart/form-data; boundary=xyz";

    @TempDir
    Path dir;

    /** A posted request with the given body and query (name, value, ...); only what the parser reads is answered. */
    private static HttpServletRequest post(final String body, final String... query) {
        // Content-Length is the UTF-8 byte count, not the character count of the body.
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        // Reads straight from the array; isFinished turns true once no bytes remain.
        final ServletInputStream stream = new ServletInputStream() {
            public int read() { return in.read(); }
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(final ReadListener listener) { }
        };
        final Map<String, Object> attributes = new HashMap<>();
        final Map<String, String[]> parameters = new HashMap<>();
        for (int i = 0; i < query.length; i += 2) {
            parameters.put(query[i], new String[] { query[i + 1] });
        }
        // The proxy answers by method name only, and anything else returns null; a method with a
        // primitive return type would then throw, so the parser must use only the methods listed.
        return (HttpServletRequest) Proxy.newProxyInstance(MultipartRequestTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    // Only Content-Length is answered, from the encoded body length.
                    case "getHeader": return "Content-Length".equals(args[0]) ? String.valueOf(bytes.length) : null;
                    case "getContentType": return TYPE;
                    case "getInputStream": return stream;
                    case "getParameterMap": return parameters;
                    case "getAttribute": return attributes.get(args[0]);
                    case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                    default: return null;
                    }
                });
    }

    @Test
    void fieldsAreReturnedAndFilesWritten() throws Exception {
        // The file's content holds "--xy", a prefix of the boundary that is not the boundary, so
        // it stays as data; the filename "sub/a.txt" is written in a subdirectory of the temp
        // directory.
        final MultipartRequest request = new MultipartRequest(post("--xyz\r\n"
                + "Content-Disposition: form-data; name=\"WHO\"\r\n\r\nbob\r\n--xyz\r\n"
                + "Content-Disposition: form-data; name=\"F\"; filename=\"sub/a.txt\"\r\n\r\n"
                + "1\r\n--xy\r\n\r\n--xyz--\r\n"), dir.toString(), 1024);

        assertArrayEquals(new String[] { "bob" }, request.getParameterValues("WHO"));
        final File file = dir.resolve("sub/a.txt").toFile();
        assertEquals(file, request.getFiles("F").get(0));
        // From "1\r\n--xy\r\n\r\n--xyz--" the CRLF just before "--xyz" belongs to the delimiter,
        // which leaves "1\r\n--xy\r\n" as the file content.
        assertEquals("1\r\n--xy\r\n", Files.readString(file.toPath()));
    }

    @Test
    void aFieldJoinsTheQueryParameterOfItsName() throws Exception {
        final MultipartRequest request = new MultipartRequest(post("--xyz\r\n"
                + "Content-Disposition: form-data; name=\"WHO\"\r\n\r\nbob\r\n--xyz--\r\n", "WHO", "ann"), dir.toString(), 1024);

        // The query value comes first and the posted field follows it.
        assertArrayEquals(new String[] { "ann", "bob" }, request.getParameterValues("WHO"));
    }

    @Test
    void aPartWithoutClosingBoundaryIsTruncated() {
        // The file part ends after "abc" with no boundary at all, so construction throws instead
        // of returning a partial file.
        assertThrows(TruncatedPartException.class, () -> new MultipartRequest(post("--xyz\r\n"
                + "Content-Disposition: form-data; name=\"F\"; filename=\"a.txt\"\r\n\r\nabc"), dir.toString(), 1024));
    }
}
