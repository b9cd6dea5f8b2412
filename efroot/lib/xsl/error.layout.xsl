<?xml version="1.0" encoding="UTF-8"?>
<!-- Error file layout (show.error.file): renders the ef:error-xml document of an error file. -->
<xsl:stylesheet version="1.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:ef="http://www.raldanor.com/2000/RaldaNor"
                exclude-result-prefixes="ef">

  <xsl:output method="html" encoding="UTF-8" indent="yes"/>

  <xsl:template match="/">
    <html>
      <head><title>RaldaNor Error</title></head>
      <body>
        <xsl:apply-templates select="//ef:error-xml"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="ef:error-xml">
    <xsl:for-each select="ef:service-information">
      <h1>Error of service <xsl:value-of select="@uri"/></h1>
      <p>Date: <xsl:value-of select="ef:date"/>, TID: <xsl:value-of select="ef:tid"/>,
         user: <xsl:value-of select="ef:user"/> (<xsl:value-of select="ef:login-name"/>)</p>
    </xsl:for-each>
    <h2>Output</h2>
    <pre class="stdout"><xsl:value-of select="ef:stdout"/></pre>
    <xsl:for-each select="ef:stderr | ef:profile-err">
      <h2>Error stream</h2>
      <pre class="stderr"><xsl:value-of select="."/></pre>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
