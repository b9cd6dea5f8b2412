/*
 * Checks the service-manager and service-profile services and how ServiceProviderExpander turns a
 * plug-in's published service files into services. run finds a service in
 * plugins/<plugin>/WEBAPP/<plugin>.xml, runs it as a user and returns the raw result node. write
 * and service lay service XML under data/plugins/demo/services, in catalog and published folders.
 * provided expands an SDF holding an efservice provider for "demo" and lists the ids that result,
 * which is how the tests see what counts as published. Files written under data stay there for the
 * later tests on the same portal.
 */
package com.ef.servicemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ef.XMLUtils;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.server.ServiceProviderExpander;
import com.raldanor.server.SynthesizedExecutionEnvironment;
import com.raldanor.test.Portal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The service manager and service profile scriptlets run through their SDF behind the licence
 * check; "admin" passes admin-only. The services of plug-in "demo" are laid as files in the test
 * EF_DATA_ROOT.
 */
class ServiceManagerTest {

    static Portal portal;
    /**
     * Sibling "data" folder of the EF root; the plug-ins' services/catalog and services/published
     * folders and the saved profiles live under it.
     */
    static Path data;

    @BeforeAll
    static void start() throws Exception {
        portal = Portal.start();
        data = portal.getEfRoot().resolveSibling("data");
        portal.layAdmins("admin");
    }

    @AfterAll
    static void stop() throws Exception {
        portal.close();
    }

    /** Runs a service of a plug-in SDF as the user and returns its result. */
    static Node run(String plugin, String user, String uri, String... options) throws Exception {
        // The SDF path comes from the plug-in name: "service-manager" resolves
        // plugins/service-manager/WEBAPP/service-manager.xml. The result node is returned whole,
        // so callers look for ef:error or ef:success themselves.
        ServiceInfo info = portal.locate(ServiceDefinitionStore.class)
                .getService(portal.getEfRoot().resolve("plugins/" + plugin + "/WEBAPP/" + plugin + ".xml").toString(), uri);
        try (SynthesizedExecutionEnvironment env = new SynthesizedExecutionEnvironment(new User(user), info)) {
            env.getRequest().setParameter("_uri", uri);
            for (int i = 0; i < options.length; i += 2) {
                env.getRequest().setParameter(options[i], options[i + 1]);
            }
            return portal.locate(RaldaNor.class).execute(uri, env.getRequest());
        }
    }

    /**
     * Makes the parent folders as needed and replaces any file already there, which the matlab
     * test relies on to rewrite a published service.
     */
    static void write(String file, String service) throws Exception {
        Path path = data.resolve("plugins/demo/services/" + file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, service);
    }

    /**
     * The id and name are pasted into the XML as they are, so they must be XML-safe. The ef:name
     * is what the delete error message quotes.
     */
    static String service(String id, String name) {
        return "<ef:service xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\" id=\"" + id + "\"><ef:name>" + name
                + "</ef:name></ef:service>";
    }

    /** @return the ids of the services an SDF with an ef:service-provider of "demo" shows */
    static List<String> provided() throws Exception {
        // SDF "x" is built in memory. Expansion replaces its service-provider element in place
        // with the ef:service elements of demo's published services, and the assertion checks that
        // no provider element is left.
        Document sdf = XMLUtils.parseAsDocument("<ef:agent xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\" id=\"x\">"
                + "<ef:service-provider type=\"efservice\" plugin=\"demo\"/></ef:agent>");
        ServiceProviderExpander.expandServiceProviders(sdf.getDocumentElement());
        assertEquals(0, sdf.getElementsByTagName("ef:service-provider").getLength());
        return ids(sdf.getElementsByTagName("ef:service"));
    }

    /**
     * Reads the id attribute of each element in document order; it is also used on ef:option and
     * ef:session-remote elements.
     */
    static List<String> ids(NodeList elements) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < elements.getLength(); i++) {
            ids.add(((Element) elements.item(i)).getAttribute("id"));
        }
        return ids;
    }

    @Test
    void deletesCatalogServicesAndUnpublishesOnlyWhenForced() throws Exception {
        // a exists only in the catalog, b in catalog and published, and c in the catalog with a
        // published file that does not parse. Only b is provided, so a published file that does
        // not parse yields no service.
        write("catalog/a.xml", service("a", "Service A"));
        write("catalog/b.xml", service("b", "Service B"));
        write("published/b.xml", service("b", "Service B"));
        write("catalog/c.xml", service("c", "Service C"));
        write("published/c.xml", "<broken");
        assertEquals(List.of("b"), provided());

        // a is unpublished, c's published form is in error: both go; b is published: refused
        Node result = run("service-manager", "admin", "//service-manager/delete.service", "plugin", "demo",
                "serviceIds", "a\r\nb\nc\n");
        // One failure out of three, named by b's ef:name. a's catalog file and c's broken
        // published file are still gone: each service is deleted or refused on its own, and the
        // error does not undo the others. The ids came split on both CRLF and LF, and the trailing
        // newline added no fourth entry.
        Element error = XMLUtils.getFirstElementByTagName(result, "ef:error");
        assertNotNull(error);
        assertTrue(error.getTextContent().contains("Unable to delete 1 service (out of 3). Failed service name is: Service B."),
                error.getTextContent());
        assertFalse(Files.exists(data.resolve("plugins/demo/services/catalog/a.xml")));
        assertFalse(Files.exists(data.resolve("plugins/demo/services/published/c.xml")));
        assertEquals(List.of("b"), provided());

        // With forceDelete, published b is deleted too. The result has ef:success and no ef:error,
        // and the expander then finds no services.
        result = run("service-manager", "admin", "//service-manager/delete.service", "plugin", "demo",
                "serviceIds", "b", "forceDelete", "true");
        assertNull(XMLUtils.getFirstElementByTagName(result, "ef:error"));
        assertNotNull(XMLUtils.getFirstElementByTagName(result, "ef:success"));
        assertFalse(Files.exists(data.resolve("plugins/demo/services/catalog/b.xml")));
        assertEquals(List.of(), provided());
    }

    @Test
    void runsAPublishedServiceFromThePageThatListsItUntilItIsUnpublished() throws Exception {
        // apps.xml holds only a service-provider for plug-in "apps", so //apps/matlab can exist
        // only while a published file supplies it; before that the store returns null.
        Path page = Files.createDirectories(portal.getEfRoot().resolve("plugins/apps/WEBAPP")).resolve("apps.xml");
        Files.writeString(page, "<ef:agent xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\" id=\"apps\">"
                + "<ef:service-provider type=\"efservice\" plugin=\"apps\"/></ef:agent>");
        ServiceDefinitionStore store = portal.locate(ServiceDefinitionStore.class);
        assertNull(store.getService(page.toString(), "//apps/matlab"));

        // the first publish of the plug-in makes its published folder; a rewrite is run as it now reads
        Path published = Files.createDirectories(data.resolve("plugins/apps/services/published")).resolve("matlab.xml");
        // The service is written twice, once with each tag. The escaped angle brackets make echo
        // print an element named by the tag, and the second run must show matlab2, so the store
        // serves the file as it now reads.
        for (String tag : List.of("matlab", "matlab2")) {
            Files.writeString(published, "<ef:service xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\" id=\"matlab\">"
                    + "<ef:name>Matlab</ef:name><ef:action id=\"launch\">echo '&lt;" + tag + "/&gt;'</ef:action></ef:service>");
            // Running plug-in "apps" resolves the apps.xml page written above, as the regular user
            // carol.
            Element output = XMLUtils.getFirstElementByTagName(run("apps", "carol", "//apps/matlab"), "ef:output");
            assertEquals(tag, ((Element) output.getElementsByTagName("*").item(0)).getTagName());
        }

        // unpublished, it is gone from the page's services
        Files.delete(published);
        // Once the published file is deleted, the store no longer returns the service for the
        // page.
        assertNull(store.getService(page.toString(), "//apps/matlab"));
    }

    @Test
    void listsTheSessionRemotesOfTheOsAndGrid() throws Exception {
        // Without a properties file, linux gives dcv2 on the default grid and dcv2sm on dcvsm;
        // windows gives dcv2sm on dcvsm and nothing on default.
        assertEquals(List.of("dcv2"), remotes("linux", "default"));
        assertEquals(List.of("dcv2sm"), remotes("linux", "dcvsm"));
        assertEquals(List.of("dcv2sm"), remotes("windows", "dcvsm"));
        assertEquals(List.of(), remotes("windows", "default"));
        Path conf = Files.createDirectories(portal.getEfRoot().resolve("plugins/service-manager/conf"));
        // Restricting dcv2sm to linux in the plug-in's properties.conf removes it for windows. It
        // is read on the next call without a restart.
        Files.writeString(conf.resolve("properties.conf"), "VDI_EDITOR_REMOTES_ARCH_dcv2sm=linux\n");
        assertEquals(List.of(), remotes("windows", "dcvsm"));
        assertEquals(List.of("dcv2sm"), remotes("linux", "dcvsm"));
    }

    /**
     * Takes the ids of the ef:session-remote elements inside ef:session-remotes; a result without
     * that container throws a NullPointerException here.
     */
    static List<String> remotes(String os, String grid) throws Exception {
        Node result = run("service-manager", "admin", "//service-manager/get.session.remotes", "os", os, "grid", grid);
        return ids(XMLUtils.getFirstElementByTagName(result, "ef:session-remotes").getElementsByTagName("ef:session-remote"));
    }

    @Test
    void savesAProfileOnceUnderItsName() throws Exception {
        // serviceOptions is a URL-encoded query string: the repeated LIST keeps both values in
        // order, and "b%20c" is stored as "b c".
        String[] options = { "agentId", "demo", "serviceId", "hello", "profileName", "mine",
            "serviceOptions", "WHO=bob&LIST=a&LIST=b%20c&EF_REUSE_SPOOLER=spooler%3A%2F%2Fx" };
        assertNotNull(XMLUtils.getFirstElementByTagName(run("service-profile", "carol", "//service-profile/save", options),
                "ef:success"));
        // The profile file lies under agent, service and user folders and is named by the MD5 hex
        // of "//demo/hello: mine". One name maps to one file, so the second save of "mine" is
        // refused.
        Path file = data.resolve("plugins/service-profile/profiles/demo/hello/carol/"
                + DigestUtils.md5Hex("//demo/hello: mine") + ".xml");
        Element profile = XMLUtils.parseAsDocument(file.toFile()).getDocumentElement();
        assertEquals("mine", XMLUtils.getFirstElementByTagName(profile, "ef:name").getTextContent());
        NodeList saved = profile.getElementsByTagName("ef:option");
        assertEquals(List.of("WHO", "LIST", "LIST"), ids(saved));
        assertEquals("b c", saved.item(2).getTextContent());

        Element error = XMLUtils.getFirstElementByTagName(run("service-profile", "carol", "//service-profile/save", options),
                "ef:error");
        assertTrue(error.getTextContent().contains("A service profile named 'mine' already exists"));
        // Mutates the shared array after the duplicate check: an agentId of ".." is refused as an
        // unspecified service.
        options[1] = "..";
        error = XMLUtils.getFirstElementByTagName(run("service-profile", "carol", "//service-profile/save", options),
                "ef:error");
        assertTrue(error.getTextContent().contains("The service has not been specified"));
    }
}
