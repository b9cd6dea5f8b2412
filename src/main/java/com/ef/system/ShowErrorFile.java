/*
 * Prints a stored error XML file to standard output, preceded by an `xml-stylesheet` instruction
 * so a browser renders it with the error layout. The "errorNumber" property selects
 * `error.<n>.xml` in the errors directory. A non-numeric number or an unreadable file writes a
 * message to standard error and produces no output.
 */
package com.ef.system;

import com.ef.AbstractScriptlet;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.Utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ShowErrorFile extends AbstractScriptlet
{
    public ShowErrorFile(ScriptletEnvironment raldanor)
    {
        super(raldanor);
    }
    
    public final void run() throws Exception
    {
        //
        // ERROR PARAM (mandatory!)
        //
        int errorNum;
        try {
            // A missing parameter also ends here, because parsing null throws
            // NumberFormatException; "42" selects "error.42.xml".
            errorNum = Integer.parseInt(getProperty("errorNumber"));
        } catch (NumberFormatException e) {
            System.err.println("Given parameter (" + getProperty("errorNumber") + ") is not a number");
            return;
        }
        
        //
        // READ ERROR FILE
        //
        Path errorFile = Paths.get(Utils.getErrorsDir().getPath(), "error." + errorNum + ".xml");
        // Both checks must pass before reading, otherwise only the error message is printed.
        if (Files.exists(errorFile) && Files.isReadable(errorFile)) {
            byte[] content = Files.readAllBytes(errorFile);
            
            //
            // WRITE FILE CONTENT
            // XSL DECLARATION STATEMENT WILL TRANFORM ERRORS INTO HTML ON THE BROWSER
            //
            System.out.println("<?xml-stylesheet href='" + getProperty("EF_ROOT") + "/lib/xsl/error.layout.xsl' type='text/xsl'?>");
            // The file bytes are decoded with the platform default charset.
            System.out.println(new String(content));
            
        } else {
            System.err.println("Can't read error file " + errorFile);
        }
    }    
}
