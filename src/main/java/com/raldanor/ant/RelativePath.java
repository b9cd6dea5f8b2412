/*
 * Rewrites path to start with rootName when it lies under rootValue, and stores the result, or the
 * unchanged path, in the named property. All four attributes must be non-empty.
 */
package com.raldanor.ant;

import com.raldanor.install.utils.InstallUtils;

import org.apache.tools.ant.BuildException;

public class RelativePath extends RaldaNorTask
{
    private String path;
    private String rootName;
    private String rootValue;
    private String property;

    @Override
    public void execute() throws BuildException
    {
        validateAttributes();
        // The trailing "/" makes the match cover whole segments. With rootValue /opt/app and
        // rootName ROOT, /opt/app/conf/a.xml becomes ROOT/conf/a.xml, while /opt/app2/x and
        // /opt/app itself stay unchanged.
        if (path.startsWith(rootValue + "/"))
        {
            String rebasedPath = rootName + path.substring(rootValue.length());
            // Project.setProperty overwrites an existing non-user property of that name.
            getProject().setProperty(property, rebasedPath);
        }
        else
        {
            getProject().setProperty(property, path);
        }
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(final String path)
    {
        this.path = path;
    }

    public String getRootName()
    {
        return rootName;
    }

    public void setRootName(final String rootName)
    {
        this.rootName = rootName;
    }

    public String getRootValue()
    {
        return rootValue;
    }

    public void setRootValue(final String rootValue)
    {
        this.rootValue = rootValue;
    }

    public String getProperty()
    {
        return property;
    }

    public void setProperty(final String property)
    {
        this.property = property;
    }

    /**
     * Throws at the first void attribute, checked in the order path, rootName, rootValue,
     * property.
     */
    private void validateAttributes() throws BuildException
    {
        if (InstallUtils.isVoid(path))
        {
            throw new BuildException("Given path is null or empty");
        }
        if (InstallUtils.isVoid(rootName))
        {
            throw new BuildException("Given rootName is null or empty");
        }
        if (InstallUtils.isVoid(rootValue))
        {
            throw new BuildException("Given rootValue is null or empty");
        }
        if (InstallUtils.isVoid(property))
        {
            throw new BuildException("Given property name is null or empty");
        }
    }
}
