package com.raldanor.install.antinstaller.validator;

import com.raldanor.install.utils.InstallUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;

import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.ValidationException;

/**
 * This {@link Validator} checks if the port can be used by the corresponding process based on the
 * user
 * installing the product. A port is valid if:
 * <ul>
 * <li>has been set, basically is not empty</li>
 * <li>is not less then 1024 if the JVM user is not <b>root</b></li>
 * <li>can be actually opened</li>
 * </ul>
 * After that, runs the super() for double checks.
 *
 */
public class FreePortValidator extends PortValidator
{

    private static final String PORT_LESS_1024 = "port.less.1024";

    @Override
    protected void validationImpl(InetAddress addr, String s, InstallerContext installerContext) throws Exception
    {
        // Ports below 1024 are privileged on Unix-like systems, so they are refused unless the JVM
        // owner is root.
        if (!InstallUtils.isRoot(JVM_OWNER) && getPort(s) < 1024)
        {
            throw new ValidationException(PORT_LESS_1024);
        }
        super.validationImpl(addr, s, installerContext);
    }

    @Override
    public void validate(final String s, final InstallerContext installerContext) throws Exception
    {
        // 1. it could be possible that inet throws sometimes an UnknownHost exception while reverting the given host so, in this case, wrap it
        InetAddress addr;
        try
        {
            // Resolving the local host name can fail on a misconfigured host. The port and the
            // reason become {0} and {1}.
            addr = InetAddress.getLocalHost();
        }
        catch (UnknownHostException ue)
        {
            throw new ValidationException("port.unknown.host", new FormatArgumentsException(s, ue.getLocalizedMessage()));
        }

        try
        {
            // 2. now perform the base validation becouse we have the port
            validationImpl(addr, s, installerContext);
        }
        catch (IOException ioe)
        {
            // I/O errors while checking become port.io.error, with the port, the local address and
            // the error text as {0}, {1} and {2}.
            throw new ValidationException("port.io.error", new FormatArgumentsException(s, addr.toString(), ioe.getLocalizedMessage()));
        }
    }
    
    /**
     * A main() to test opening a port under different conditions.
     * 
     * @param theArguments
     *            the arguments are:
     *            <ul>
     *            <li>port: the port to use as subject of the test</li>
     *            <li>backlog</li>
     *            <li>host</li>
     *            </ul>
     * @throws Exception
     *             if some Exception occurs during the trial.
     */
    public static void main(String[] theArguments) throws Exception
    {
        // Expects exactly port, backlog and host in this order. Fewer arguments throw
        // ArrayIndexOutOfBoundsException.
        final String port = theArguments[0];
        final String backlog = theArguments[1];
        final String host = theArguments[2];

        // 1st case
        System.out.println("Trying to open port (" + port + ") on host (" + host + ") with backlog (" + backlog + ")");
        try
        {
            final InetAddress addr = InetAddress.getByName(host);
            // Binding and closing at once only shows that the port was free at that moment.
            final ServerSocket serverSocket = new ServerSocket(Integer.parseInt(port), Integer.parseInt(backlog), addr);
            serverSocket.close();
            System.out.println("SUCCESS");
        }
        catch (Throwable t)
        {
            System.out.println("FAILED");
            t.printStackTrace();
        }

        // 2nd case
        System.out.println("Trying to open port (" + port + ") on InetAddress.getLocalHost() with backlog (" + backlog + ")");
        // Binds the same local host address the validator uses, which separates resolution
        // problems from binding problems.
        try
        {
            final InetAddress addr = InetAddress.getLocalHost();
            final ServerSocket serverSocket = new ServerSocket(Integer.parseInt(port), Integer.parseInt(backlog), addr);
            serverSocket.close();
            System.out.println("SUCCESS");
        }
        catch (Throwable t)
        {
            System.out.println("FAILED");
            t.printStackTrace();
        }

        // 3rd case
        System.out.println("Trying validator on port (" + port + ")");
        try
        {
            new FreePortValidator().validate(port, null);
            System.out.println("SUCCESS");
        }
        catch (Throwable t)
        {
            System.out.println("FAILED");
            t.printStackTrace();
        }

    }

}
