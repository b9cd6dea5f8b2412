package com.raldanor.install.antinstaller.validator;

import com.raldanor.install.utils.InstallUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.ValidationException;

/**
 * Validator that does not allow port duplicates
 * 
 * 
 */
public class PortValidator extends AbstractValidator {

    private static final String PORT_NULL = "port.null";

    private static final String PORT_IS_NEGATIVE = "port.is.negative";

    private static final String PORT_IS_ZERO = "port.is.zero";

    private static final String PORT_IS_NOT_NUMBER = "port.isnot.number";

    private static final String PORT_WRONG_RANGE = "port.wrong.range";

    /**
     * Rejects negative and zero before binding, because ServerSocket treats port 0 as "any free
     * port" and would accept it. Values above 65535 make ServerSocket throw
     * IllegalArgumentException, which is reported as PORT_WRONG_RANGE; for example, "70000" gives
     * port.wrong.range.
     */
    protected void validationImpl(final InetAddress address, final String portString, final InstallerContext context)
            throws Exception {
        try {
            final int port = getPort(portString);
            if (port < 0) {
                throw new ValidationException(PORT_IS_NEGATIVE);
            }
            if (port == 0) {
                throw new ValidationException(PORT_IS_ZERO);
            }
            //
            // sonar: we open a socket on the given port and close it, no
            // problems
            // here since it is a temporary socket
            //
            final ServerSocket serverSocket = new ServerSocket(port, 50, address);
            serverSocket.setReuseAddress(true);
            serverSocket.close();
        } catch (final IllegalArgumentException iae) {
            /*
             * Wrap all the possible application exception in one single
             * validation exception
             */
            final String message = portString;
            throw new ValidationException(PORT_WRONG_RANGE, new IllegalArgumentException(message));
        }
    }

    /**
     * @param portString
     *        the textual representation of the port
     * @return the port value
     * @throws ValidationException
     *         if the port is empty or not a number
     */
    protected int getPort(final String portString) throws ValidationException {
        if (InstallUtils.isVoid(portString)) {
            throw new ValidationException(PORT_NULL);
        }
        try {
            // parseInt does not trim, so " 8080" is reported as PORT_IS_NOT_NUMBER even though
            // isVoid ignores the blanks. "+80" parses to 80.
            return Integer.parseInt(portString);
        } catch (final NumberFormatException nfe) {
            /*
             * Wrap all the possible application exception in one single
             * validation exception
             */
            final String message = portString;
            throw new ValidationException(PORT_IS_NOT_NUMBER, new IllegalArgumentException(message));
        }
    }

    @Override
    public void validate(final String port, final InstallerContext context) throws Exception {
        // The bind check runs against the local host address, not the wildcard address.
        final InetAddress address = InetAddress.getLocalHost();
        try {
            validationImpl(address, port, context);
        } catch (final IOException e) {
            // the port could not be bound, so it is not available
            throw new ValidationException("port.io.error", new FormatArgumentsException(port, address.toString(), e.getLocalizedMessage()));
        }
    }

}
