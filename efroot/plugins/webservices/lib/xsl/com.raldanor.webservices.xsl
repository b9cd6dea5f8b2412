<?xml version="1.0" encoding="UTF-8"?>
<!-- Service discovery of the SOAP web service: copies the ef:discovery document of an SDF without
     the action scripts, and without the hidden services unless keep_hidden_services is 'true'. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:ef="http://www.raldanor.com/2000/RaldaNor">

  <xsl:param name="keep_hidden_services" select="'false'"/>

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="ef:service[@hidden = 'true']">
    <xsl:if test="$keep_hidden_services = 'true'">
      <xsl:copy>
        <xsl:apply-templates select="@*|node()"/>
      </xsl:copy>
    </xsl:if>
  </xsl:template>

  <xsl:template match="ef:action">
    <xsl:copy>
      <xsl:apply-templates select="@*"/>
    </xsl:copy>
  </xsl:template>

</xsl:stylesheet>
