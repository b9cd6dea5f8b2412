/*
 * Holds the settings of one action, built either from explicit strings or from the attributes of
 * an XML element. Blank names, commands and contexts are replaced by defaults, and output types
 * fall back the same way. The comma-separated output-mode text is turned into an ordered list
 * whose first entry is the primary mode. Equality and hashing depend only on the action name.
 */
package com.raldanor.common.service;

import com.raldanor.acl.ApplyACLInfo;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BaseActionInfo implements ActionInfo {
    private static final String CONTENT_MODE_ATTRIBUTE = "content-mode";

    private String itsName = DEFAULT_ID;

    private final String itsContext;

    private String itsCommand = DEFAULT_COMMAND;

    private final String itsCommandType;

    private final String itsSource;

    private String itsEncoding;

    private final String itsContentName;

    private final ActionInfo.ContentMode itsContentMode;

    private final String itsLoadConf;

    private String itsOutputType = DEFAULT_OUTPUT_TYPE;

    /**
     * Null until a subclass calls setApplyACLInfo.
     */
    private ApplyACLInfo[] itsApplyACLInfo;

    /**
     * We can have a subset of <code>ActionInfo.OutputMode</code>s supported by
     * an action. We infer them from the comma separated
     * <code>output-mode</code> value. If it is missing or holds no valid mode,
     * only {@link ActionInfo#DEFAULT_OUTPUT_MODE} is supported.
     * <p>
     * The first mode in this list is the primary mode.
     */
    private final List<OutputMode> itsOutputModeList;

    /**
     * The output-mode text is parsed here; content mode, content name and load-conf stay null.
     */
    protected BaseActionInfo(String name, String context, String command,
                             String commandtype, String outputMode,
                             String source) {
        this(name, context, command, commandtype, source,
                parseOutputMode(outputMode), null, null, null);
    }

    /**
     * Parsing "" yields a list holding only DEFAULT_OUTPUT_MODE.
     */
    protected BaseActionInfo(String name, String context, String command,
            String commandtype, String source) {
        this(name, context, command, commandtype, source, parseOutputMode(""),
                null, null, null);
    }

    /**
     * Command type and source are stored as given, even if null or blank; only name, command and
     * context get defaults.
     */
    private BaseActionInfo(String name, String context, String command,
                           String commandtype, String source,
                           List<OutputMode> modes,
                           ContentMode contentMode, String contentName,
                           String loadConf) {
        if (!Utils.isVoid(name)) {
            itsName = name;
        }
        itsContext = findContext(context);
        if (!Utils.isVoid(command)) {
            itsCommand = command;
        }
        itsCommandType = commandtype;
        itsSource = source;
        itsContentMode = contentMode;
        itsContentName = contentName;
        itsLoadConf = loadConf;
        itsOutputModeList = modes;
    }

    /**
     * Tokens are trimmed and matched case-sensitively against "normal" and "rest". For example,
     * "rest, normal, xml" gives [REST, NORMAL] with a warning for "xml". Duplicates are kept, so
     * "rest,rest" gives [REST, REST]. The list is never empty.
     */
    private static List<OutputMode> parseOutputMode(String outputMode) {
        final List<OutputMode> outmodeList = new ArrayList<OutputMode>();
        if (!Utils.isVoid(outputMode)) {
            final StringTokenizer st = new StringTokenizer(outputMode, ",");
            while (st.hasMoreTokens()) {
                final String outmode = st.nextToken().trim();
                if (OutputMode.isValid(outmode)) {
                    outmodeList.add(OutputMode.mode(outmode));
                } else {
                    getLog().warn("Unsupported output-mode.");
                }
            }
        }
        if (outmodeList.isEmpty()) {
            outmodeList.add(DEFAULT_OUTPUT_MODE);
        }
        return outmodeList;
    }

    /**
     * The context comes from the argument, then the ef.default.context property, then
     * DEFAULT_CONTEXT.
     */
    private String findContext(String context) {
        if (!Utils.isVoid(context)) {
            return context;
        }
        
        String ret = Utils.getProperty("ef.default.context");
        if (Utils.isVoid(ret)) {
            ret = DEFAULT_CONTEXT;
        }
        return ret;
    }

    /**
     * A DOM getAttribute call returns an empty string for a missing attribute, so defaults apply
     * to name, command and context. Content-name and load-conf become "" rather than null.
     */
    protected BaseActionInfo(Element element) {
        this(element.getAttribute("id"), element.getAttribute("context"),
                element.getTextContent(), element.getAttribute("type"),
                element.getAttribute("src"),
                parseOutputMode(element.getAttribute("output-mode")),
                extractContentMode(element), element.getAttribute("content-name"),
                element.getAttribute("load-conf"));
        // The output type comes from the element's "result" attribute, or else from the first
        // ef:result's "type"; a blank value gives text/html. Encoding uses "encoding" in both
        // places and stays null when blank.
        setOutputType(getAttributeValue(element, "result", "type"));
        setEncoding(getAttributeValue(element, "encoding"));
    }

    private static ContentMode extractContentMode(final Element element) {
        // A missing attribute returns null without a warning; only a present but unknown value is
        // logged.
        if (!element.hasAttribute(CONTENT_MODE_ATTRIBUTE)) {
            return null;
        }

        final String contentMode = element.getAttribute(CONTENT_MODE_ATTRIBUTE);
        try {
            // valueOf is case-sensitive, so "inline" matches but "Inline" throws and is reported
            // as unrecognised.
            return ContentMode.valueOf(contentMode);
        } catch (final Exception e) {
            getLog().warn("Attribute " + CONTENT_MODE_ATTRIBUTE + " (" +
                    contentMode + ") not recognized.");
            return null;
        }
    }

    private static String getAttributeValue(Element element, String attribute,
                                            String backupAttribute) {
        String value = element.getAttribute(attribute);
        if (Utils.isVoid(value)) {
            // The search covers descendants at any depth and matches the literal qualified name
            // "ef:result"; the first match in document order is used.
            final NodeList list = element.getElementsByTagName("ef:result");
            if (list != null && list.getLength() > 0) {
                final Element result = (Element) list.item(0);
                value = result.getAttribute(backupAttribute);
            }
        }
        return value;
    }

    private static String getAttributeValue(Element element, String attribute) {
        return getAttributeValue(element, attribute, attribute);
    }

    @Override
    public String name() {
        return itsName;
    }

    @Override
    public String context() {
        return itsContext;
    }

    @Override
    public String command() {
        return itsCommand;
    }

    @Override
    public String commandType() {
        return itsCommandType;
    }

    @Override
    public String src() {
        return itsSource;
    }

    @Override
    public void setEncoding(String encoding) {
        // A blank value is ignored and the previous encoding is kept.
        if (!Utils.isVoid(encoding)) {
            itsEncoding = encoding;
        }
    }

    @Override
    public String encoding() {
        return itsEncoding;
    }

    @Override
    public void setOutputType(String outputType) {
        // A blank value resets the type to DEFAULT_OUTPUT_TYPE rather than keeping the previous
        // one.
        if (Utils.isVoid(outputType)) {
            itsOutputType = DEFAULT_OUTPUT_TYPE;
        } else {
            itsOutputType = outputType;
        }
    }

    @Override
    public String outputType() {
        return itsOutputType;
    }

    protected void setApplyACLInfo(ApplyACLInfo[] applyACLInfo) {
        itsApplyACLInfo = applyACLInfo;
    }

    @Override
    public ApplyACLInfo[] applyACLInfo() {
        return itsApplyACLInfo;
    }

    @Override
    public boolean equals(Object object) {
        // Any ActionInfo with the same name counts as equal, whatever its class. The name is never
        // null because it defaults to DEFAULT_ID.
        if (object instanceof ActionInfo) {
            final ActionInfo other = (ActionInfo) object;
            return name().equals(other.name());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name().hashCode();
    }

    @Override
    public final OutputMode getPrimaryOutputMode() {
        // parseOutputMode always adds at least one mode, so index 0 always exists.
        return itsOutputModeList.get(0);
    }

    @Override
    public boolean providesOutputMode(OutputMode outputMode) {
        return itsOutputModeList.contains(outputMode);
    }

    @Override
    public ContentMode contentMode() {
        return itsContentMode;
    }

    @Override
    public String contentName() {
        return itsContentName;
    }

    @Override
    public String loadConf() {
        return itsLoadConf;
    }

    private static Log getLog() {
        return LogFactory.getLog(BaseActionInfo.class);
    }
}
