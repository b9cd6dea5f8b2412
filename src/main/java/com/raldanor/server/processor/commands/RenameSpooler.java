/*
 * Configures the inherited SpoolerInfo behaviour through two hooks: it handles ef:rename-spooler
 * elements and takes the name attribute from getNameAttribute.
 */
package com.raldanor.server.processor.commands;

/**
 * Renames spooler identified by its ID.
 */
public class RenameSpooler extends SpoolerInfo {

    private static final String EF_RENAME_SPOOLER = "ef:rename-spooler";
    private static final String NAME_ATTRIBUTE = "name";

    @Override
    protected String getNameAttribute() {
        return NAME_ATTRIBUTE;
    }

    @Override
    protected String getHandledTagName() {
        return EF_RENAME_SPOOLER;
    }

}
