<?xml version="1.0" encoding="UTF-8"?>
<!-- Keeps the users of the cache file whose name contains the root's "search" attribute. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:template match="/users">
    <users search="{@search}">
      <xsl:copy-of select="user[contains(@name, current()/@search)]"/>
    </users>
  </xsl:template>
</xsl:stylesheet>
