package com.raldanor.common.strategy.globus;

import com.raldanor.common.strategy.os.UnixStrategy;

/**
 * Strategy that extends UnixStrategy giving Globus capabilities.
 * This strategy is yet not implemented, so RaldaNor will execute service
 * according to normal UnixStrategy.
 */

public class GlobusStrategy
    extends UnixStrategy
{

    /**
     * Creates an instance of Strategy.
     * @param context Context of this strategy
     */
    public GlobusStrategy( String context )
    {
        // Nothing beyond toString is overridden, so scripts are created and run exactly as
        // UnixStrategy does.
        super( context );
    }//GlobusStrategy()

    
    /**
     * Returns "GlobusStrategy".
     */
    public String toString()
    {
        return( "GlobusStrategy" );
    }
    
    
    
} //class GlobusStrategy
