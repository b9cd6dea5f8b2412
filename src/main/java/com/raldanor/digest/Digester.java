/*
 * Command-line tool that parses the users file with DOM and finds or adds the user element for the
 * username. It sets that element's password attribute to the SHA-1 hex digest and writes the whole
 * document back over the same file. Bad arguments, and any exception while doing this, print a
 * message and exit with status 1.
 */
package com.raldanor.digest;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.digest.DigestUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Adds a user to the container's users file (Tomcat's tomcat-users.xml) with the password stored
 * as its SHA-1 hex digest, the digest the DigesterHash task computes. Run by the AddTomcatUsers task
 * as {@code Digester -f <users file> -a <username> <password>}.
 */
public class Digester {

    /**
     * Main method. A user already in the file gets the new password.
     * 
     * @param args
     *            -f users file, -a username, password
     */
    public static void main(final String[] args) {
        // Needs exactly five arguments in fixed positions: -f users.xml -a bob secret passes, but
        // -a bob -f users.xml secret is rejected.
        if (args.length != 5 || !"-f".equals(args[0]) || !"-a".equals(args[2])) {
            System.err.println("Usage: Digester -f <users file> -a <username> <password>");
            // Exiting here keeps addUser from running with missing arguments.
            System.exit(1);
        }
        try {
            addUser(new File(args[1]), args[3], args[4]);
        } catch (Exception e) {
            System.err.println("Unable to add user " + args[3] + " to " + args[1] + ": " + e);
            // Every failure (parse, transform, I/O) comes here, and the exception's own text is
            // printed.
            System.exit(1);
        }
    }

    private static void addUser(final File usersFile, final String username, final String password)
            throws Exception {
        final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(usersFile);
        Element user = null;
        // getElementsByTagName searches all descendants of the root, and the loop stops at the
        // first match. With duplicate usernames, only the first element gets the new password.
        final NodeList users = doc.getDocumentElement().getElementsByTagName("user");
        for (int i = 0; i < users.getLength() && user == null; i++) {
            if (username.equals(((Element) users.item(i)).getAttribute("username"))) {
                user = (Element) users.item(i);
            }
        }
        if (user == null) {
            // A new user is appended as the last child of the root, with only the username and
            // password attributes.
            user = doc.createElement("user");
            user.setAttribute("username", username);
            doc.getDocumentElement().appendChild(user);
        }
        // getBytes uses the platform default charset, so the digest of a non-ASCII password
        // depends on that charset.
        user.setAttribute("password", DigestUtils.sha1Hex(password.getBytes()));
        // The file is rewritten only after the in-memory change succeeds; a parse failure leaves
        // it untouched.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(usersFile));
    }

}
