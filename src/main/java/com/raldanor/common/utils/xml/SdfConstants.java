package com.raldanor.common.utils.xml;

/**
 * This class is used to encapsulate all SDF + ef:variable constants.
 * 
 * 
 * 
 */
public final class SdfConstants {
    /**
     * An empty constructor to avoid the creation of this class.
     */
    private SdfConstants() {
    }

    /**
     * To define an agent node into a sdf definition.
     */
    public static final String AGENT_TAG = "ef:agent";
    /**
     * To define an embed node into a sdf definition.
     */
    public static final String EMBED_TAG = "ef:embed";
    /**
     * To define a with-option node into a sdf definition.
     */
    public static final String WITH_OPTION_TAG = "ef:with-option";
    /**
     * To define a folder all sdf tree definition.
     */
    public static final String FOLDER_TAG = "ef:folder";
    /**
     * To define the name of an sdf node.
     */
    public static final String NAME_TAG = "ef:name";
    /**
     * The sdf info node.
     */
    public static final String INFO_TAG = "ef:info";
    /**
     * To define an option node into a sdf definition.
     */
    public static final String OPTION_TAG = "ef:option";
    /**
     * To define an service node into a sdf definition.
     */
    public static final String SERVICE_TAG = "ef:service";
    /**
     * To define an output node into a sdf definition.
     */
    public static final String OUTPUT_TAG = "ef:output";
    /**
     * The id attribute.
     */
    public static final String ID_ATTR = "id";
    /**
     * The uri attribute.
     */
    public static final String URI_ATTR = "uri";
    /**
     * This attribute is reserved to identify some special variable, will use to describe the origin of the variable.
     */
    public static final String VARIABLE_ATTR = "variable";
    /**
     * To define an service provider node for ef:service node.
     */
    public static final String SERVICE_PROVIDER_TAG = "ef:service-provider";
    /**
     * The service provider type attribute.
     */
    public static final String SERVICE_PROVIDER_TYPE_ATTR = "type";
    /**
     * The service provider plugin attribute.
     */
    public static final String SERVICE_PROVIDER_PLUGIN_ATTR = "plugin";
    /**
     * To define an efservice linked list node for ef:service node.
     */
    public static final String EFSERVICE_LINK_LIST_TAG = "ef:service-link-list";
    /**
     * To define the given tag within the efactions portlet params section.
     */
    public static final String EFACTIONS_OPEN_TAG = "efactions:open";
    /**
     * To define the given sdf reference within an efactions tag.
     */
    public static final String EFACTIONS_OPEN_SDF_REF_ATTR = "sdf-ref";
}
