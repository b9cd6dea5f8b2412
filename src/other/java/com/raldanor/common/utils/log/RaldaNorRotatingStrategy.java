package com.raldanor.common.utils.log;

import java.io.File;

import org.apache.log.output.io.rotate.FileStrategy;

/**
 * RotatingStrategy class
 * <p>
 * Instances of this class can be used to create the most simplest {@code file-rotation scheme} to
 * support file rotation for all {@link org.apache.log.output.io.rotate.RotatingFileTarget}s.
 * </p>
 *
 */
class RaldaNorRotatingStrategy implements FileStrategy {
    /**
     * Constant to refer to the default maximum number of rotations.
     */
    private static final int DEFAULT_ROTATIONS = 10;

    /**
     * The rotation number.
     */
    private int rotationNumber;
    /**
     * Set until the first call to {@link #nextFile()}, which does not rotate.
     */
    private boolean firstTime;

    /** The {@link java.io.File} instance to manage. */
    private final File file;

    /** Maximum number of rotations. */
    private final int maxRotations;

    /**
     * Create a new {@link RaldaNorRotatingStrategy} instance given the specification of
     * {@link File} to manage and the maximum number of rotations. The input value for the maximum
     * number of rotations is used only if positive (greater than zero), otherwise the default value
     * is set (currently 10).
     *
     * @param file
     *            the file to be managed
     * @param maxRotations
     *            the total number of rotations
     */
    RaldaNorRotatingStrategy(final File file, final int maxRotations) {
        if (file == null) throw new IllegalArgumentException("File cannot be null");
        this.file = file;

        // Zero or negative values fall back to 10 rotations.
        this.maxRotations = maxRotations <= 0 ? DEFAULT_ROTATIONS : maxRotations;
        this.rotationNumber = 0;
        firstTime = true;
    } // RaldaNorRotatingStrategy

    /**
     * Return the name of the file managed by this strategy.
     *
     * @return file the current file the strategy uses
     */
    File file() {
        return file;
    } // file

    /**
     * Return the maximum number of rotations that this strategy uses.
     *
     * @return maxRotations the maximum number of rotations
     */
    int maxRotations() {
        return maxRotations;
    } // maxRotations

    /**
     * Return the rotation number of the current rotation in use.
     *
     * @return rotationNumber the rotation number
     *
     * @see #maxRotations()
     */
    int currentRotationNumber() {
        return rotationNumber;
    } // currentRotationNumber

    /**
     * {@inheritDoc}
     */
    public File nextFile() {
        // The first call returns the file untouched so it is opened as is; each later call renames
        // it to a numbered name first and returns the same path again.
        if (firstTime)
            firstTime = false;
        else renameFile();
        return file.getAbsoluteFile();
    } // nextFile

    private void renameFile() {

        File renamedFile = new File(getRotationName());
        // The rotation number is at least 1, so the renamed path normally carries a suffix and
        // differs from the file.
        if (!renamedFile.equals(file)) {
            // If the rename fails the file stays in place and the same path is reopened.
            if (file.renameTo(renamedFile) && file.exists()) {
                if (!file.delete()) System.err.format("Unable to delete '%s'\n", file);
            }
        }
    } // renameFile

    /**
     * Compute the rotation name adding the appropriate suffix containing the current rotation
     * number.
     *
     * @return the rotation name to be used
     */
    String getRotationName() {
        String rotationName = file.getAbsolutePath();
        int number = getRotationNumber();
        if (number > 0) rotationName = file.getAbsolutePath() + "." + number;
        return rotationName;
    } // getRotationName

    /**
     * Compute the rotation number to apply. The returned number depends on the value of the
     * {@link #rotationNumber} counter and on the value of the {@code #maxRotations()} maximum
     * number of allowed files. The returned value lies in the interval [1,maxRotations].
     *
     * @return rotation number to apply
     * @see #rotationNumber
     * @see #maxRotations
     */
    int getRotationNumber() {
        // Each call advances the counter. With maxRotations 3, successive calls give 1, 2, 3, 1,
        // 2, so suffixes cycle .1 to .3.
        return rotationNumber++ % maxRotations + 1;
    }
}
