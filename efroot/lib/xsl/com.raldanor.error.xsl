<?xml version="1.0" encoding="UTF-8"?>
<!-- System error layout (ef.error.layout): renders the ef:system-error document of the error page. -->
<xsl:stylesheet version="1.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:ef="http://www.raldanor.com/2000/RaldaNor"
                exclude-result-prefixes="ef">

  <xsl:output method="html" encoding="UTF-8" indent="yes"/>

  <xsl:template match="/">
    <html>
      <head><title>RaldaNor System Error</title></head>
      <body>
        <xsl:apply-templates select="//ef:system-error"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="ef:system-error">
    <h1>RaldaNor System Error</h1>
    <p class="request-uri"><xsl:value-of select="@request-uri"/></p>
    <xsl:apply-templates select="ef:message | ef:error"/>
    <xsl:if test="ef:details">
      <pre class="details"><xsl:value-of select="ef:details"/></pre>
    </xsl:if>
  </xsl:template>

  <xsl:template match="ef:message">
    <p class="message"><xsl:value-of select="."/></p>
  </xsl:template>

  <xsl:template match="ef:error">
    <h2 class="title"><xsl:value-of select="ef:title"/></h2>
    <p class="message"><xsl:value-of select="ef:message"/></p>
  </xsl:template>

</xsl:stylesheet>
