/*
 * Builds a serializable description of one service option from its DOM element: id, label, extra,
 * type, a mode code, optional choices, a default value and a multi flag. The element constructor
 * reads the attributes and derives the mode from the tag name or the mode attribute. For list,
 * radio and boolean types it collects ef:option descendants as choices, which also set the
 * default. Without choices, the default comes from the element's first child. The public
 * no-argument constructor and the setters let the object be rebuilt field by field.
 */
package com.raldanor.server.webservices;

import com.raldanor.common.utils.Utils;

import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OptionDescription implements Serializable {

    private static final String SELECTED = "selected";
    private static final String BOOLEAN = "boolean";
    private static final String RADIO = "radio";
    private static final String ENV   = "env";
    private static final String INOUT = "inout";
    private static final String OUT   = "out";
    private static final String IN    = "in";
    private static final String MODE  = "mode";
    private static final String MULTI = "multi";
    private static final String EXTRA = "extra";
    private static final String LIST  = "list";

    /**
     * Numeric codes stored in mode: 0 in, 1 out, 2 inout, 3 env.
     */
    private static final int MODE_IN    = 0;
    private static final int MODE_OUT   = 1;
    private static final int MODE_INOUT = 2;
    private static final int MODE_ENV   = 3;

    private String id;
    private String label;
    private String extra;
    private String type;
    private int    mode;
    /**
     * Starts as "" so an object built through the no-argument constructor reports an empty default
     * rather than null.
     */
    private String defaultValue = "";
    private ChoiceDescription choices[];
    private boolean multi;

    public OptionDescription() {}

    OptionDescription( final Element el ) {
        setId( el.getAttribute ("id")  );
        setLabel( el.getAttribute("label") );
        setExtra( el.getAttribute(EXTRA)  );
        setType( el.getAttribute("type") );

        setMode( getMode( el ) );
        // getChoices may already have set defaultValue as a side effect, so the text fallback
        // below runs only when no choices were found.
        choices = getChoices( el );
        setChoices( choices );

        if ( choices == null ) {
            // If there is no first child, or it is an element whose node value is null, the
            // resulting exception is caught and the default becomes "".
            try {
                setDefaultValue(el.getFirstChild().getNodeValue().trim());
            } catch ( final Exception e ) {
                setDefaultValue( "" );
            }
        }

        setMulti( Utils.isTrue( el.getAttribute( MULTI ) ) );
    }

    /**
     * An ef:output-option tag is always mode out, whatever its mode attribute says; any other tag
     * is decided by the attribute.
     */
    private int getMode( final Element el ) {
        if ( "ef:output-option".equals( el.getTagName() ) )
            return MODE_OUT;
        else {
            return getMode( el.getAttribute( "mode" ) );
        }
    }

    /**
     * Matching ignores case, and a void or unknown value falls back to in. For example "Env" gives
     * 3, while "both" gives 0.
     */
    private int getMode(final String mode) {
        if ( Utils.isVoid( mode ) )
            return MODE_IN;
        else if ( mode.equalsIgnoreCase( IN ) )
            return MODE_IN;
        else if ( mode.equalsIgnoreCase( OUT ) )
            return MODE_OUT;
        else if ( mode.equalsIgnoreCase( INOUT ) )
            return MODE_INOUT;
        else if ( mode.equalsIgnoreCase( ENV ) )
            return MODE_ENV;
        else
            return MODE_IN;
    }

    /**
     * Only the types list, radio and boolean, matched case-sensitively, produce choices; any other
     * type, or no ef:option descendants, gives null. For a list, the first option's value becomes
     * the default, and any option marked selected then overrides it, so the last one wins.
     * Example: options a, b(selected), c give default b, with b flagged.
     */
    private ChoiceDescription[] getChoices( final Element element ) {
        final String type = element.getAttribute("type");
        if ( type.equals(LIST) || type.equals(RADIO) || type.equals(BOOLEAN) ) {
            final NodeList nl = element.getElementsByTagName("ef:option");
            final int length = nl.getLength();
            if ( length > 0 ) {
                ChoiceDescription result[] = new ChoiceDescription[length];
                for (int i=0; i < length; ++i) {
                    Element elem = (Element) nl.item( i );
                    result[i] = createChoiceDescription( elem );
                    if ( type.equals( LIST ) && i == 0 ) {
                        setDefaultValue( result[0].getValue() );
                    }
                    if ( Utils.isTrue( elem.getAttribute( SELECTED ) ) ) {
                        setDefaultValue( result[i].getValue() );
                        result[i].setSelected( true );
                    }
                }
                return result;
            }
        }
        return null;
    }

    /**
     * With a label attribute, the first child's value becomes the value; otherwise an id attribute
     * becomes the value and the first child's value the label. Example: an option with id x and
     * text Ex gives value x, label Ex; with neither attribute, both stay "".
     */
    private ChoiceDescription createChoiceDescription(final Element elem) {
        String value = "";
        String label = "";

        if ( elem.hasAttribute( "label" ) ) {
            label = elem.getAttribute( "label" );
            if ( elem.getFirstChild() != null ) {
                value = elem.getFirstChild().getNodeValue();
            }
        } else if ( elem.hasAttribute( "id" ) ) {
            value = elem.getAttribute( "id" );
            if ( elem.getFirstChild() != null ) {
                label = elem.getFirstChild().getNodeValue();
            }
        }

        return new ChoiceDescription( value, label );
    }

    public ChoiceDescription[] getChoices() {
        return choices;
    }

    public void setChoices(final ChoiceDescription[] choices) {
        this.choices = choices;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(final String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(final String extra) {
        this.extra = extra;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(final int mode) {
        this.mode = mode;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(final boolean multi) {
        this.multi = multi;
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    /**
     * The indexed accessors throw when choices is null, which is the case for any option without
     * choices.
     */
    public ChoiceDescription getChoices(int i) {
        return choices[i];
    }

    public void setChoices(int i, ChoiceDescription value) {
        choices[i] = value;
    }

}
