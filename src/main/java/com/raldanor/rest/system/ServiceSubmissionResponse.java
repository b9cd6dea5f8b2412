/*
 * Builds the answer to a service submission from the result node of its run. The spooler uri is
 * copied as given, and the first ef:output element, when there is one, supplies the type and the
 * output. Fields left null are dropped from the JSON form by the JsonInclude setting.
 */
package com.raldanor.rest.system;

import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.rest.RestUtils;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

import lombok.Data;

import org.json.XML;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The answer to a service submission: the spooler of the run, the type and the output of the
 * service, and the output in JSON when it is XML.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServiceSubmissionResponse {

    private String spoolerUri;
    private String type;
    private String output;
    private Map<String, Object> outputJson;

    /**
     * @param spoolerUri the spooler of the run
     * @param result the result of the run
     * @return the answer
     */
    public static ServiceSubmissionResponse of(final String spoolerUri, final Node result) {
        final ServiceSubmissionResponse response = new ServiceSubmissionResponse();
        response.setSpoolerUri(spoolerUri);
        // When the result has no ef:output, type, output and outputJson stay null, so the JSON
        // answer holds only the spooler uri.
        final Element output = XMLUtils.getFirstElementByTagName(result, "ef:output");
        if (output != null) {
            response.setType(output.getAttribute("type"));
            // Output whose child nodes XMLUtils.isAllText accepts is sent as its text content. Any
            // other output is serialised as markup and also parsed by org.json into a nested map,
            // so the client gets both the raw XML and a JSON view.
            if (XMLUtils.isAllText(output.getChildNodes())) {
                response.setOutput(output.getTextContent());
            } else {
                response.setOutput(RestUtils.safeNodeToString(output));
                // toJSONObject parses the string that was just set as the output, so setOutput
                // must come first on this branch.
                response.setOutputJson(XML.toJSONObject(response.getOutput()).toMap());
            }
        }
        return response;
    }
}
