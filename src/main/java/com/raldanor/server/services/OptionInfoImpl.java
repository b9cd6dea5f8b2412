/*
 * Builds the description of one input option from its DOM element and checks submitted values
 * against it. The constructor reads every attribute once, and its order matters: type is fixed
 * before the strip-prefix and filename steps read it, and the SDF file is set before the ACL step
 * uses it. Static helpers walk the ef:option descendants to derive the default value. validate
 * first applies the regex named by the pattern attribute, then a path check chosen by type. Any
 * failure is logged and thrown as OptionValidationException. The compiled pattern is the only
 * field that changes after construction, and it is guarded by the synchronized getCompiledPattern.
 */
package com.raldanor.server.services;

import com.raldanor.acl.ApplyACLInfo;
import com.raldanor.common.service.OptionInfo;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.ValidationPatternsConf;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * This class holds the informations about an input option
 * 
 */
class OptionInfoImpl implements OptionInfo {

    private static final long serialVersionUID = 9220646030216048761L;

    /**
     * Type given to options whose type attribute is empty, via fixType.
     */
    private static final String DEFAULT = "text";
    private static final String TYPE = "type";
    private static final String RADIO = "radio";
    private static final String TEXTFILE = "textfile";
    private static final String LIST = "list";
    private static final String BOOLEAN = "boolean";
    private static final String PREFIX = "prefix";
    private static final String SELECTED = "selected";
    private static final String MULTI = "multi";
    private static final String TRUE = "true";
    private static final String EF_OPTION = "ef:option";
    private static final String FILENAME = "filename";
    private static final String DISABLED = "disabled";
    private static final String STRIP_PREFIX = "strip-prefix";
    private static final String END_POINT_URI = "end_point_uri";
    private static final String END_POINT_SDF = "end_point_sdf";

    /**
     * Taken from the id attribute; equals and hashCode depend on this value alone.
     */
    private final String name;
    private final String type;
    private final String serviceUri;
    private final String label;
    private final String filename;
    // the SDF file where this option is declared
    private final String file;
    private final String mode;
    private final String multi;
    private final String defaultValue;
    private final ApplyACLInfo[] infos;
    private final boolean disabled;
    private final boolean stripPrefix;
    private final String endPointUri;
    private final String endPointSdf;

    /**
     * Read only by the rfb check, where RfbOptionHelper.getVrootPath turns it into the path that
     * decides whether the blacklist applies.
     */
    private final String vroot;

    /**
     * Raw pattern attribute, expanded through ValidationPatternsConf on every compile; the field
     * below caches the compiled result of that expansion.
     */
    private final String patternStr;
    private Pattern pattern;

    OptionInfoImpl(final Element element, final String file, String serviceUri) {
        name = element.getAttribute("id");
        // Must come before checkStripPrefix and getFilename, which read type; fixType keeps it
        // non-empty.
        type = fixType(element.getAttribute(TYPE));
        this.file = file;
        this.serviceUri = serviceUri;
        label = element.getAttribute("label");
        disabled = isDisabled(element);
        mode = element.getAttribute("mode");
        multi = element.getAttribute(MULTI);
        defaultValue = retrieveDefaultValue(element);
        // Runs after name is set, because an invalid filename falls back to a default built from
        // name.
        filename = getFilename(element);
        stripPrefix = checkStripPrefix(element);
        endPointUri = element.getAttribute(END_POINT_URI);
        endPointSdf = element.getAttribute(END_POINT_SDF);
        vroot = element.getAttribute("vroot");
        patternStr = element.getAttribute("pattern");
        // A malformed regex throws InvalidOptionPatternException out of the constructor, so the
        // option is never built.
        checkPattern();
        // Last, because it tags the ACL info with this.file, assigned above.
        infos = getApplyACLInfo(element);
    }

    /**
     * To stop the SDF parsing if a pattern has malformed expression syntax
     */
    private void checkPattern() {
        this.getCompiledPattern();
    }

    /**
     * Expands patternStr on each call and recompiles only when the expanded text differs from the
     * cached pattern, so a change in ValidationPatternsConf takes effect on the next call. An
     * empty attribute clears the cache and returns null, which means no regex check.
     */
    private synchronized Pattern getCompiledPattern() {
        if (!Utils.isVoid(patternStr)) {
            final String expandedPatternStr = ValidationPatternsConf
                        .getInstance().getPattern(patternStr);
            if (pattern == null
                        || !pattern.pattern().equals(expandedPatternStr)) {
                try {
                    pattern = Pattern.compile(expandedPatternStr);
                } catch (final PatternSyntaxException pse) {
                    getLog().error(
                                String.format("Invalid regex pattern (%s) from"
                                            + " pattern attribute (%s) of option (%s)",
                                            expandedPatternStr, patternStr,
                                            this.name()));
                    throw new InvalidOptionPatternException(this.name(),
                                patternStr, pse);
                }
            }
        } else if (pattern != null) {
            pattern = null;
        }
        return pattern;
    }

    @Override
    public String label() {
        return this.label;
    }

    private boolean isDisabled(final Element element) {
        // Accepts disabled="disabled" or disabled="true" in any letter case, such as "Disabled";
        // every other value, including an absent attribute, gives false.
        if (element.getAttribute(DISABLED).equalsIgnoreCase(DISABLED)
                    || element.getAttribute(DISABLED).equalsIgnoreCase(TRUE)) {
            return true;
        }
        return false;
    }

    private boolean checkStripPrefix(final Element element) {
        // Only prefix options honour strip-prefix, and then only when it equals "true" in any
        // letter case.
        if (type.equalsIgnoreCase(PREFIX)) {
            return element.getAttribute(STRIP_PREFIX).equalsIgnoreCase(TRUE);
        }
        return false;
    }

    @Override
    public ApplyACLInfo[] applyACLInfo() {
        return infos;
    }

    @Override
    public String defaultValue() {
        return defaultValue;
    }

    @Override
    public boolean equals(final Object object) {
        // Equality uses the name alone, so two options with the same id are equal whatever their
        // type or label; hashCode matches.
        boolean equals = false;
        if (object instanceof OptionInfo) {
            final OptionInfo other = (OptionInfo) object;
            equals = this.name().equals(other.name());
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return this.name().hashCode();
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String toString() {
        // @formatter:off
        return new StringBuilder("OptionInfo[").append("name=").append(name())
                    .append(", type=").append(type()).append(", multi=")
                    .append(multi).append(", mode=").append(mode).append("]")
                    .toString();
        // @formatter:on
    }

    @Override
    public String type() {
        return type;
    }

    @Override
    public String filename() {
        return filename;
    }

    /**
     * 
     * @param element the DOM {@link Element} representing an option
     * @return the default value for the passed option or null if there is none
     */
    static String retrieveDefaultValue(final Element element) {
        // Reads the raw type attribute, not the fixed type, so an element with no type takes the
        // text branch. A boolean option that is not selected gives null. A list takes its first
        // selected ef:option, or its first ef:option if none is selected and it is not multi; a
        // multi list with none selected gives null. A radio with none selected gives null.
        String defaultValue = null;
        if (!element.getAttribute(TYPE).equalsIgnoreCase(BOOLEAN)
                    || isSelected(element)) {
            Node textChild = element.getFirstChild();
            if (element.getAttribute(TYPE).equalsIgnoreCase(LIST)) {
                textChild = getSelectedChild(element);
                if (textChild == null && !isMulti(element)) {
                    textChild = getFirstOptionChild(element);
                }
                defaultValue = getValue(textChild);
            } else if (element.getAttribute(TYPE).equalsIgnoreCase(RADIO)) {
                textChild = getSelectedChild(element);
                defaultValue = getValue(textChild);
            } else {
                // Returns the first text found by going down first children. For a text option
                // holding hello, this is "hello".
                defaultValue = getText(element);
            }
        }
        return defaultValue;
    }

    private static boolean isMulti(final Element element) {
        return Utils.isTrue(element.getAttribute(MULTI));
    }

    /**
     * An ef:option with a label attribute yields its text content, and one without a label yields
     * its id. For example, an option with id a and label Alpha holding the text x gives "x", and
     * an option with id a and no label gives "a".
     */
    private static String getValue(final Node node) {
        if (node == null) {
            return null;
        }
        String value = null;
        if (node.getAttributes() != null
                    && node.getAttributes().getNamedItem("label") != null) {
            value = getText(node);
        } else {
            final Node id = node.getAttributes().getNamedItem("id");
            if (id != null) {
                value = id.getTextContent();
            }
        }
        return value;
    }

    private static Node getFirstOptionChild(final Element element) {
        Node firstChild = null;
        // getElementsByTagName matches descendants at any depth in document order, not only direct
        // children.
        final NodeList children = element.getElementsByTagName(EF_OPTION);
        if (children.getLength() > 0) {
            firstChild = children.item(0);
        }
        return firstChild;
    }

    private static Node getSelectedChild(final Element element) {
        Node selectedChild = null;
        final NodeList children = element.getElementsByTagName(EF_OPTION);
        final int length = children.getLength();
        // The loop stops at the first selected element, so when several are marked the earliest
        // one wins.
        for (int i = 0; i < length && selectedChild == null; i++) {
            final Element e = (Element) children.item(i);
            if (isSelected(e)) {
                selectedChild = e;
            }
        }
        return selectedChild;
    }

    private static boolean isSelected(final Element e) {
        // Accepts selected="true" or selected="selected", ignoring letter case.
        if (e.getAttribute(SELECTED).equalsIgnoreCase(TRUE)
                    || e.getAttribute(SELECTED).equalsIgnoreCase(SELECTED)) {
            return true;
        }
        return false;
    }

    /**
     * Element nodes have a null node value, so the method recurses down the first-child chain
     * until it reaches a node with a value. An element with no children gives null.
     */
    private static String getText(final Node node) {
        String text = null;
        if (node != null) {
            text = node.getNodeValue();
            if (text == null) {
                text = getText(node.getFirstChild());
            }
        }
        return text;
    }

    /**
     * Non-textfile options get null. A textfile option with a missing or rejected filename gets
     * ".textfile-" followed by the name, for example ".textfile-notes" for an option named notes.
     */
    private String getFilename(final Element element) {
        String fname = null;
        if (isTextfile()) {
            fname = element.getAttribute(FILENAME);
            if (!isValidFilename(fname, name)) {
                fname = new StringBuilder(".textfile-").append(name).toString();
            }
        }
        return fname;
    }

    private boolean isValidFilename(final String filename, final String name) {
        if (Utils.isVoid(filename)) {
            return false;
        }
        // Any slash or backslash is rejected, which keeps the filename to a single path component.
        if (filename.contains("\\") || filename.contains("/")) {
            // @formatter:off
            getLog().warn(
                        new StringBuilder(filename)
                                    .append("is not a valid filename. Switching to the default one:")
                                    .append(" '").append(".textfile-")
                                    .append(name).append("'").toString());
            // @formatter:on
            return false;
        }
        return true;
    }

    /**
     * The ACL info comes from the parent element only when ApplyACLInfo.isACLable accepts its tag.
     * Otherwise the method returns null, not an empty array.
     */
    private ApplyACLInfo[] getApplyACLInfo(final Element element) {
        ApplyACLInfo[] aclInfos = (ApplyACLInfo[]) null;
        final Node parent = element.getParentNode();
        if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
            final Element e = (Element) parent;
            if (ApplyACLInfo.isACLable(e.getTagName())) {
                final ApplyACLInfo info = new ApplyACLInfo(e);
                info.setSource(this.file);
                aclInfos = new ApplyACLInfo[] { info };
            }
        }
        return aclInfos;
    }

    private String fixType(String type) {
        String result = DEFAULT;
        if (!Utils.isVoid(type)) {
            result = type;
        }
        return result;
    }

    /**
     * Exact, case-sensitive match, unlike the case-insensitive type tests in retrieveDefaultValue.
     */
    boolean isMFU() {
        return type().equals("mfu");
    }

    boolean isSFU() {
        return type().equals("sfu");
    }

    @Override
    public boolean isTextfile() {
        return type().equals(TEXTFILE);
    }

    @Override
    public boolean isDisabled() {
        return this.disabled;
    }

    @Override
    public boolean stripPrefix() {
        return this.stripPrefix;
    }

    @Override
    public String getEndPointUri() {
        return endPointUri;
    }

    @Override
    public String getEndPointSdf() {
        return endPointSdf;
    }

    private Log getLog() {
        return LogFactory.getLog(this.getClass());
    }

    /**
     * The regex runs first. When a pattern exists, a null value fails it. A regex failure throws
     * before any type check runs. The type branches compare case-sensitively, and file and sfu
     * share the same slash check. Types with no branch pass once the regex passes.
     */
    @Override
    public void validate(String actualName, String value) {

        boolean isValid = true;

        final Pattern pattern = this.getCompiledPattern();
        if (pattern != null) {
            // matches() requires the whole value to fit, so pattern [0-9]+ rejects "12a".
            isValid = value != null && pattern.matcher(value).matches();
        }

        if (!isValid) {
            getLog().error(
                        String.format("Service (%s), input validation failed"
                                    + " for option (%s), type (%s), pattern (%s), value (%s)",
                                    this.serviceUri, actualName, this.type(),
                                    this.pattern(), value));
            throw new OptionValidationException(this);
        } else if (this.type().equals("rfb")) {
            if (!isValidRfbValue(value)) {
                getLog().error(
                            String.format("Service (%s), input validation failed"
                                        + " for option (%s), type(%s), vroot (%s), value (%s)",
                                        this.serviceUri, actualName, this.type(),
                                        this.vroot(), value));
                throw new OptionValidationException(this);
            }
        } else if (this.type().equals("file")) {
            if (!isValidFileValue(value)) {
                getLog().error(
                            String.format("Service (%s), input validation failed"
                                        + " for option (%s), type (%s), value (%s)",
                                        this.serviceUri, actualName, this.type(),
                                        value));
                throw new OptionValidationException(this);
            }
        } else if (this.type().equals("sfu")) {
            if (!isValidFileValue(value)) {
                getLog().error(
                            String.format("Service (%s), input validation failed"
                                        + " for option (%s), type (%s), value (%s)",
                                        this.serviceUri, actualName, this.type(),
                                        value));
                throw new OptionValidationException(this);
            }
        } else if (this.type().equals("mfu")
                    && !isValidMfuValue(value)) {
            getLog().error(
                        String.format("Service (%s), input validation failed"
                                    + " for option (%s), type (%s), value (%s)",
                                    this.serviceUri, actualName, this.type(),
                                    value));
            throw new OptionValidationException(this);
        }
    }

    /**
     * The value may hold several names separated by LF or CRLF. It is rejected if "../" appears
     * anywhere or if any trimmed line starts with "/". For example, "a.txt\n/etc/x" gives false. A
     * null value passes.
     */
    private boolean isValidMfuValue(String value) {
        if (value != null) {
            // checking parent dir traversal
            if (value.contains("../")) {
                return false;
            }
            for (final String file : value.split("\\r?\\n")) {
                if (!Utils.isVoid(file) && file.trim().startsWith("/")) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean isValidFileValue(String value) {
        // checking parent dir traversal
        if (value != null && value.contains("/")) {
            return false;
        }
        return true;
    }

    /**
     * The blacklist is applied only when the vroot resolves to "/". Each trimmed line gets a
     * leading "/" if it lacks one and is normalized, and Path.startsWith then compares whole
     * components. With a blacklist of /etc, "etc/passwd" fails but "/etcetera" passes. A value
     * that cannot form a path gives false, and a null value passes.
     */
    private boolean isValidRfbValue(String rfbValue) {
        if (rfbValue != null) {
            try {
                final boolean isRootVroot = RfbOptionHelper.getVrootPath(
                            this.vroot()).equals(Paths.get("/"));
                final List<Path> vrootBlackList = RfbOptionHelper
                            .getVrootBlackList();
                // checking parent dir traversal
                if (rfbValue.contains("../")) {
                    return false;
                }
                // checking real fs path if vroot is '/'
                for (String value : rfbValue.split("\\r?\\n")) {
                    final String file = value.trim();
                    if (!Utils.isVoid(file)) {
                        if (isRootVroot) {
                            // the rfb name is a full path: /dir1/dir2/file
                            Path filePath = Paths
                                        .get((file.startsWith("/") ? file : '/'
                                                    + file)).normalize();
                            for (Path vrootBlackPath : vrootBlackList) {
                                if (filePath.startsWith(vrootBlackPath)) {
                                    // this is a blacklisted path
                                    return false;
                                }
                            }
                        }
                    }
                }
            } catch (InvalidPathException e) {
                getLog().error(
                            String.format("Unable to build path for input string"
                                        + " (%s) and vroot (%s)", rfbValue,
                                        this.vroot()));
                return false;
            }
        }
        return true;
    }

    @Override
    public String pattern() {
        // Returns the text of the last compiled pattern without expanding it again, or "" if no
        // pattern is set.
        return pattern != null ? pattern.pattern() : "";
    }

    @Override
    public String vroot() {
        return vroot;
    }

}
