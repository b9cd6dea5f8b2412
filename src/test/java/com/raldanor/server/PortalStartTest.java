package com.raldanor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.test.Portal;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The portal starts from web.xml and the shipped EF_ROOT, serves its pages, stops at the licence
 * check and starts again in the same JVM.
 */
class PortalStartTest {

    static Portal portal;

    @BeforeAll
    static void start() throws Exception {
        portal = Portal.start();
        Path demo = Files.createDirectories(portal.getEfRoot().resolve("plugins/demo/WEBAPP"));
        Files.createDirectories(demo.resolve("empty"));
        Files.write(demo.resolve("hello.txt"), "hello from demo".getBytes(StandardCharsets.UTF_8));
        Files.write(demo.resolve("page.xml"), ("<ef:agent xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\" id=\"demo\">"
                + "<ef:service id=\"hello\"><ef:name>Hello</ef:name></ef:service></ef:agent>")
                .getBytes(StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stop() throws Exception {
        portal.close();
    }

    @Test
    void servesAStaticFileOfAPlugin() throws Exception {
        HttpResponse<String> response = portal.get("/demo/hello.txt");
        assertEquals(200, response.statusCode());
        assertEquals("hello from demo", response.body());
    }

    @Test
    void rendersAServiceDefinitionPage() throws Exception {
        HttpResponse<String> response = portal.get("/demo/page.xml");
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.body().contains("<ef:name>Hello</ef:name>"), response.body());
    }

    @Test
    void endsAServiceRequestInTheLicenceError() throws Exception {
        HttpResponse<String> response = portal.get("/demo/page.xml?_uri=//demo/hello");
        assertTrue(response.body().matches("(?s).*<ef:error[^>]*type=\"license\".*"), response.body());
        assertTrue(response.body().contains("RaldaNor License Error"), response.body());
    }

    @Test
    void refusesAPostFromAnOriginOfAnotherScheme() throws Exception {
        HttpResponse<String> response = portal.send(HttpRequest.newBuilder(portal.uri("/demo/page.xml"))
                .header("Origin", "app://portal.example").POST(HttpRequest.BodyPublishers.noBody()));
        assertEquals(403, response.statusCode(), response.body());
    }

    @Test
    void showsTheErrorPageForAnUnknownPath() throws Exception {
        HttpResponse<String> response = portal.get("/demo/nothing.txt");
        assertEquals(404, response.statusCode());
        assertTrue(response.body().contains("RaldaNor System Error"), response.body());
        assertTrue(response.body().contains("/demo/nothing.txt"), response.body());
    }

    @Test
    void answersNotFoundForAFolderWithoutAWelcomeFile() throws Exception {
        assertEquals(404, portal.get("/demo/empty/").statusCode());
    }

    @Test
    void transformsAPageWithAStylesheetOfThePermittedFoldersOnly() throws Exception {
        Path demo = portal.getEfRoot().resolve("plugins/demo/WEBAPP");
        String sheet = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
                + " xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\"><xsl:output method=\"text\"/>"
                + "<xsl:template match=\"/\">%s <xsl:value-of select=\"//ef:name\"/></xsl:template></xsl:stylesheet>";
        Files.write(demo.resolve("page.xsl"), String.format(sheet, "inside").getBytes(StandardCharsets.UTF_8));
        Path outside = Files.write(portal.getEfRoot().resolveSibling("outside.xsl"),
                String.format(sheet, "outside").getBytes(StandardCharsets.UTF_8));
        String xslt = "/xslt?XML=" + demo.resolve("page.xml") + "&XSL=";
        HttpResponse<String> inside = portal.get(xslt + demo.resolve("page.xsl"));
        assertEquals("inside Hello", inside.body());
        HttpResponse<String> refused = portal.get(xslt + outside);
        assertFalse(refused.body().contains("outside"), refused.body());
    }

    @Test
    void startsAgainInTheSameJvm() throws Exception {
        portal.restart();
        assertTrue(portal.isAvailable());
        assertEquals(200, portal.get("/demo/hello.txt").statusCode());
    }
}
