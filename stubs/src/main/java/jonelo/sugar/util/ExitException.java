package jonelo.sugar.util;

/**
 * Stand-in for the exception of the Jacksum checksum tool (jonelo.sugar, not on Maven Central)
 * that carries the tool's exit code. Written from its only caller, com.raldanor.ant.Jacksum.
 */
public class ExitException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int exitCode;

    public ExitException(final String message, final int exitCode) {
        super(message);
        this.exitCode = exitCode;
    }

    public int getExitCode() {
        return exitCode;
    }

}
