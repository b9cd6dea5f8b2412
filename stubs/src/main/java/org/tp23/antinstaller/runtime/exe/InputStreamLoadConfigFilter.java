/*
 * Stand-in for the installer framework (org.tp23.antinstaller), which no registry serves.
 * Written from the calls of com.raldanor.install.
 */
package org.tp23.antinstaller.runtime.exe;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.tp23.antinstaller.InstallException;
import org.tp23.antinstaller.Installer;
import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.input.DirectoryInput;
import org.tp23.antinstaller.input.FileInput;
import org.tp23.antinstaller.input.OutputField;
import org.tp23.antinstaller.input.SecretPropertyField;
import org.tp23.antinstaller.page.Page;
import org.tp23.antinstaller.runtime.ConfigurationException;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads the installer configuration from the class path resource /antinstall-config.xml and puts
 * the installer it describes into the context. The configuration is
 * &lt;installer&gt;&lt;page&gt;&lt;<i>type</i> <i>attribute</i>="value" .../&gt;...&lt;/page&gt;...&lt;/installer&gt;:
 * each field element's name is its type, and each attribute is set through the field's setter of
 * that name (property → setProperty).
 */
public class InputStreamLoadConfigFilter {

    public static final String CONFIG_RESOURCE = "/antinstall-config.xml";

    protected Installer installer;

    public void exec(final InstallerContext ctx) throws InstallException {
        final Element root;
        try (InputStream in = getClass().getResourceAsStream(CONFIG_RESOURCE)) {
            if (in == null) {
                throw new ConfigurationException("No " + CONFIG_RESOURCE + " on the class path");
            }
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (final ConfigurationException e) {
            throw e;
        } catch (final Exception e) {
            throw new ConfigurationException("Unable to read " + CONFIG_RESOURCE, e);
        }

        final List<Page> pages = new ArrayList<Page>();
        for (final Element page : children(root)) {
            final List<OutputField> fields = new ArrayList<OutputField>();
            for (final Element field : children(page)) {
                final OutputField outputField = getOutputFieldType(field.getTagName(), field);
                setAttributes(outputField, field);
                fields.add(outputField);
            }
            pages.add(new Page(fields.toArray(new OutputField[0])));
        }
        installer = new Installer(pages.toArray(new Page[0]));
        ctx.setInstaller(installer);
    }

    /**
     * The field of a type: directory, file or secret.
     */
    protected OutputField getOutputFieldType(final String type, final Element field) throws ConfigurationException {
        if (type.equalsIgnoreCase("directory")) {
            return new DirectoryInput();
        } else if (type.equalsIgnoreCase("file")) {
            return new FileInput();
        } else if (type.equalsIgnoreCase("secret")) {
            return new SecretPropertyField();
        }
        throw new ConfigurationException("Unknown field type: " + type);
    }

    private void setAttributes(final OutputField outputField, final Element field) throws ConfigurationException {
        final NamedNodeMap attributes = field.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            final Attr attribute = (Attr) attributes.item(i);
            final String name = attribute.getName();
            final String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            try {
                final Method method = outputField.getClass().getMethod(setter, String.class);
                method.invoke(outputField, attribute.getValue());
            } catch (final NoSuchMethodException | IllegalAccessException e) {
                throw new ConfigurationException("Unknown attribute " + name + " of " + field.getTagName(), e);
            } catch (final InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) e.getCause();
                }
                throw new ConfigurationException("Cannot set " + name + " of " + field.getTagName(), e.getCause());
            }
        }
    }

    private static List<Element> children(final Element parent) {
        final List<Element> elements = new ArrayList<Element>();
        final NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) nodes.item(i));
            }
        }
        return elements;
    }
}
