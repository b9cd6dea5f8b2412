package com.ef.serviceprofile;

import com.ef.EFSuccess;
import com.ef.EfUtils;
import com.ef.XMLUtils;
import com.ef.serviceprofile.utils.UrlEncodedQueryString;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.digest.DigestUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SaveProfile extends AbstractServiceProfileScriptlet {

    private static final List<String> EF_RESERVED_OPTIONS =
            Collections.unmodifiableList(Arrays.asList(
                    "EF_REUSE_SPOOLER",
                    "anti-csrftoken-a2z"));

    private final String profileName;

    private final UrlEncodedQueryString serviceOptions;

    public SaveProfile(ScriptletEnvironment raldanor) {
        super(raldanor);
        this.profileName = getProperty("profileName");
        final String serviceOptionsStr = getProperty("serviceOptions");
        serviceOptions = UrlEncodedQueryString.parse(serviceOptionsStr);
    }

    @Override
    protected void checkOptions() {
        super.checkOptions();
        if (EfUtils.isVoid(profileName)) {
            emitError(new ServiceProfileError("The profile name has not been specified"));
        }
    }

    private String getProfileId() {
        return DigestUtils.md5Hex("//" + agentId + "/" + serviceId + ": " + profileName);
    }

    private File getProfileFile() {
        final String profilesDir = getProfilesDir();
        final Path path = Paths.get(profilesDir, agentId, serviceId, getUser(), getProfileId() + ".xml");
        return path.toFile();
    }

    private void saveProfile(final Node node, final File profileFile) {
        try {
            final TransformerFactory transFactory = TransformerFactory.newInstance();
            final Transformer transformer = transFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            if (!profileFile.getParentFile().mkdirs()) {
                getLog().warn("Cannot create directory (" + profileFile.getParentFile() + ").");
            }
            final Source input = new DOMSource(node);
            final Result output = new StreamResult(profileFile);
            transformer.transform(input, output);
        }
        catch (Exception e) {
            getLog().error("Error saving profile (" + profileName + ") of service (//" + agentId +
                    "/" + serviceId + ") for user (" + getUser() + ").", e);
            emitError(new ServiceProfileError("An error occurred saving the profile."));
        }
    }

    @Override
    protected final Element runReal() {
        final File profileFile = getProfileFile();
        getLog().debug("Saving profile (" + profileName + ") of service (//" + agentId +
                "/" + serviceId + ") for user (" + getUser() + ") to file (" + profileFile + ").");

        if (profileFile.exists()) {
            getLog().debug("Profile file(" + profileFile + ") already exists");
            emitError(new ServiceProfileError("A service profile named '" + profileName +
                    "' already exists. Please, choose another name."));
        }

        String profileId = getProfileId();

        Document doc = XMLUtils.emptyDocument();
        Element serviceProfile =
                doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:service-profile");
        serviceProfile.setAttribute("id", profileId);
        serviceProfile.setAttribute("agent", agentId);
        serviceProfile.setAttribute("service", serviceId);
        doc.appendChild(serviceProfile);

        Element el =
                doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:name");
        el.setTextContent(profileName);
        serviceProfile.appendChild(el);

        Iterator<String> iter = serviceOptions.getNames();
        while(iter.hasNext()) {
            String optionName = iter.next();
            if (EF_RESERVED_OPTIONS.contains(optionName)) {
                continue;
            }

            List<String> optionValues = serviceOptions.getValues(optionName);
            for(String v : optionValues) {
                el = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:option");
                el.setAttribute("id", optionName);
                el.setTextContent(v);
                serviceProfile.appendChild(el);
            }
        }

        if(getLog().isDebugEnabled()) {
            getLog().debug("Profile XML: \n" + serviceProfile);
        }

        saveProfile(serviceProfile, profileFile);

        return new EFSuccess("Profile saved").toElement();
    }

}
