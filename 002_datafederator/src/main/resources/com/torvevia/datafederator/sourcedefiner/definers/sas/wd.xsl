<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the exported SAS source definition (SOURCE/CONFIGURATION/PROPERTY@name,@value) into the
     connector definition read by the server's JDBC wrapper (sourceType SAS, SAS/SHARE driver URL). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml"/>
  <xsl:key name="prop" match="/SOURCE/CONFIGURATION/PROPERTY" use="@name"/>

  <xsl:template match="/SOURCE">
    <Wrapper WrapperClass="com.torvevia.datafederator.wrappers.Jdbc.JdbcWrapperFactory">
      <Parameters sourceType="SAS">
        <xsl:attribute name="url">
          <xsl:text>jdbc:sharenet://</xsl:text>
          <xsl:value-of select="key('prop','host')/@value"/>
          <xsl:text>:</xsl:text>
          <xsl:value-of select="key('prop','port')/@value"/>
          <!-- Library references go to the driver as its librefs URL property: name 'location';... -->
          <xsl:if test="key('prop','useLibrefs')/@value = 'true' and key('prop','librefs')/LIBREF">
            <xsl:text>?librefs=</xsl:text>
            <xsl:for-each select="key('prop','librefs')/LIBREF">
              <xsl:if test="position() &gt; 1">;</xsl:if>
              <xsl:value-of select="concat(@libName, ' ', &quot;'&quot;, @libLocation, &quot;'&quot;)"/>
            </xsl:for-each>
          </xsl:if>
        </xsl:attribute>
        <xsl:call-template name="att"><xsl:with-param name="n" select="'authenticationMode'"/></xsl:call-template>
        <xsl:call-template name="att"><xsl:with-param name="n" select="'loginDomain'"/></xsl:call-template>
        <xsl:call-template name="att"><xsl:with-param name="n" select="'user'"/></xsl:call-template>
        <xsl:call-template name="att"><xsl:with-param name="n" select="'password'"/></xsl:call-template>
        <xsl:call-template name="att"><xsl:with-param name="n" select="'schema'"/></xsl:call-template>
        <xsl:if test="key('prop','tableTypes')/TABLE_TYPE">
          <xsl:attribute name="tableTypes">
            <xsl:for-each select="key('prop','tableTypes')/TABLE_TYPE">
              <xsl:if test="position() &gt; 1">;</xsl:if>
              <xsl:value-of select="@name"/>
            </xsl:for-each>
          </xsl:attribute>
        </xsl:if>
      </Parameters>
    </Wrapper>
  </xsl:template>

  <!-- Copies a non-empty property value as the Parameters attribute of the same name. -->
  <xsl:template name="att">
    <xsl:param name="n"/>
    <xsl:variable name="v" select="key('prop',$n)/@value"/>
    <xsl:if test="string-length($v) &gt; 0">
      <xsl:attribute name="{$n}"><xsl:value-of select="$v"/></xsl:attribute>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
