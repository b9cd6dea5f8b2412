package com.raldanor.common.service;

/**
 * Represents the XML NULL service response
 */
public class NullService
            extends
                BaseService
{

    //
    // -------------------------------------------------------- Constructor
    //

    /**
     * Creates a new instance of the {@link NullService}.
     *
     * @param repository
     *            the spooler repository for the service
     */
    public NullService(SpoolerRepository repository) {
        // The output is fixed: an ef:output with uri "NULL" and type text/xml, holding an empty
        // ef:null element. It is not an error.
        super(repository);

        action().setOutputType("text/xml");

        setError(false);

        stdoutBuffer = new StringBuilder();
        stdoutBuffer.append("<ef:output ");
        stdoutBuffer.append("xmlns:ef=\"").append("http://www.raldanor.com/2000/RaldaNor").append("\"");
        stdoutBuffer.append(" uri=\"").append("NULL");

        stdoutBuffer.append("\" type=\"").append("text/xml");
        stdoutBuffer.append("\"><ef:null/></ef:output>");
    } // End constructor NullService

    //
    // -------------------------------------------------------- Public methods
    //

    public String toString() {
        return "NullService";
    }
} // End class NullService
