package com.raldanor.ant;

import com.raldanor.install.utils.InstallUtils;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * Base for tasks that compute a single value and store it in the property named by the property
 * attribute. Subclasses supply calculateValue.
 */
public abstract class PropertySetterTask extends RaldaNorExecuteTask
{
    private String property;

    /**
     * Sets the name of the property to set to the given value.
     * 
     * @param property
     *            name of the property
     */
    public void setProperty(final String property)
    {
        this.property = property;
        log(translate("prop.set.info.property", property), Project.MSG_DEBUG);
    }

    @Override
    protected void validateAttributes() throws BuildException
    {
        // Subclasses that override this must call super so this check still runs.
        if (InstallUtils.isVoid(property))
        {
            throw new BuildException(translate("prop.set.null.property"));
        }
    }

    @Override
    protected final void runExecute() throws BuildException
    {
        String value = calculateValue();
        // setNewProperty leaves an already defined property unchanged. The log line below still
        // reports the computed value.
        getProject().setNewProperty(property, value);
        log(translate("prop.set.property", value, property), Project.MSG_INFO);
    }

    /**
     * Calculates the value of the property to set.
     * 
     * @return the value of the property to set
     * 
     * @throws BuildException
     *             on any error
     */
    protected abstract String calculateValue() throws BuildException;
}
