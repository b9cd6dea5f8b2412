package com.raldanor.common.license;

/**
 * Missing or unreadable license file. It can carry the product whose license was sought.
 */
public final class LicenseFileNotFoundException extends StandardLicenseException
{
    /**
     * Null unless set through the two-argument constructor or the setter.
     */
    private String product = null;
    
    /**
     * Constructs a new <code>LicenseFileNotFoundException</code> with a default message.
     */
    public LicenseFileNotFoundException() 
    { 
        super("Cannot find software license file");
    }

    /**
     * Constructs a new <code>LicenseFileNotFoundException</code> with the
     * specified detail message and nested <code>Throwable</code>.
     *
     * @param   msg   the detail error message.
     * @param   nested the nested <code>Throwable</code>
     */
    public LicenseFileNotFoundException(String msg, Throwable nested) 
    {
        super(msg, nested);
    }
    
    /**
     * Constructs a new <code>LicenseFileNotFoundException</code> with the
     * specified detail message.
     *
     * @param   msg   the detail error message.
     */
    public LicenseFileNotFoundException(String msg) 
    {
        super(msg);
    }
    
    /**
     * Constructs a new <code>LicenseFileNotFoundException</code> with the
     * specified detail message.
     *
     * @param   msg   the detail error message.
     * @param   product the product name
     */
    public LicenseFileNotFoundException(String msg, String product) 
    {
        // Here the second string is a product name, not a cause, so the message stays unchanged
        // apart from the host hint.
        this(msg);
        this.product = product;
    }
    
    public void setProduct(String product) 
    {
        this.product = product;
    }
    
    public String getProduct() 
    {
        return product;
    }
}
