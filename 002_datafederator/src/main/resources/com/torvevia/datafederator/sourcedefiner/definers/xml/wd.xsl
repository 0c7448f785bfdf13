<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the exported XML source definition into the connector definition read by the server's XML
     wrapper: CONFIG (CONNECTION, DATA, SCHEMA) from the configuration, and METADATA/TABLES from the
     tables, each table's path being its SLCTS@path and each column's path the selected attribute
     (@name), child element (/name) or the element's own text; a generated key column (no ATT) takes
     the element's id() and a foreign key the id() of the table it names. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml"/>
  <xsl:key name="prop" match="/SOURCE/CONFIGURATION/PROPERTY" use="@name"/>

  <xsl:template match="/SOURCE">
    <Wrapper WrapperClass="com.torvevia.datafederator.wrappers.XML.XMLWrapper.XMLWrapperFactory">
      <Parameters DATAENCODING="{key('prop','dataEncoding')/@value}">
        <CONFIG>
          <CONNECTION PROTOCOL="{key('prop','protocol')/@value}" HOST="{key('prop','host')/@value}">
            <xsl:call-template name="att"><xsl:with-param name="n" select="'port'"/><xsl:with-param name="to" select="'PORT'"/></xsl:call-template>
            <xsl:call-template name="att"><xsl:with-param name="n" select="'username'"/><xsl:with-param name="to" select="'USERNAME'"/></xsl:call-template>
            <xsl:call-template name="att"><xsl:with-param name="n" select="'password'"/><xsl:with-param name="to" select="'PASSWORD'"/></xsl:call-template>
          </CONNECTION>
          <xsl:if test="key('prop','xmlSchemaLocation')/@value = 'extern'">
            <SCHEMA><xsl:call-template name="path"><xsl:with-param name="u" select="key('prop','xmlSchemaUrl')/@value"/></xsl:call-template></SCHEMA>
          </xsl:if>
          <DATA><xsl:call-template name="path"><xsl:with-param name="u" select="key('prop','xmlUrl')/@value"/></xsl:call-template></DATA>
        </CONFIG>
        <METADATA>
          <TABLES>
            <xsl:apply-templates select="TABLES/TABLE"/>
          </TABLES>
        </METADATA>
      </Parameters>
    </Wrapper>
  </xsl:template>

  <xsl:template match="TABLE">
    <xsl:variable name="path" select="SLCTS/@path"/>
    <xsl:variable name="slcts" select="SLCTS"/>
    <TABLE NAME="{@name}" PATH="{$path}" DESC="{@desc}">
      <xsl:for-each select="SCHEMA/COLUMN">
        <xsl:variable name="p" select="CONFIGURATION/PROPERTY"/>
        <xsl:variable name="system" select="$p[@name='system']/@value"/>
        <xsl:variable name="att" select="$slcts/SLCT/ATT[@name = current()/@name and @dted = 'false'][1]"/>
        <COLUMN NAME="{@name}" TYPE="{@type}" DESC="{@desc}" ISNULLABLE="true"
                PRIMARYKEY="{$p[@name='primaryKey']/@value = 'true'}"
                FOREIGNKEY="{$att/@isFK = 'true'}"
                SIZE="{$p[@name='size']/@value}">
          <xsl:choose>
            <xsl:when test="string-length($system) &gt; 0 and $system != 'none' and $system != 'NONE'">
              <xsl:attribute name="SYSTEM"><xsl:value-of select="$system"/></xsl:attribute>
            </xsl:when>
            <xsl:when test="$att/@isFK = 'true'">
              <xsl:attribute name="FKTNAME"><xsl:value-of select="$att/@ftName"/></xsl:attribute>
              <xsl:attribute name="FKCNAME"><xsl:value-of select="@name"/></xsl:attribute>
              <xsl:attribute name="PATH"><xsl:value-of select="concat(/SOURCE/TABLES/TABLE[@name = $att/@ftName]/SLCTS/@path, '/id()')"/></xsl:attribute>
            </xsl:when>
            <xsl:when test="$att/@isAtt = 'true' and $att/@isPD = 'false'">
              <xsl:attribute name="PATH"><xsl:value-of select="concat($att/../@path, '/@', $att/@name)"/></xsl:attribute>
            </xsl:when>
            <xsl:when test="$att/@isAtt = 'true'">
              <xsl:attribute name="PATH"><xsl:value-of select="concat($att/../@path, '/', $att/@name)"/></xsl:attribute>
            </xsl:when>
            <xsl:when test="not($att)">
              <xsl:attribute name="PATH"><xsl:value-of select="concat($path, '/id()')"/></xsl:attribute>
            </xsl:when>
            <xsl:otherwise>
              <xsl:attribute name="PATH"><xsl:value-of select="$path"/></xsl:attribute>
            </xsl:otherwise>
          </xsl:choose>
        </COLUMN>
      </xsl:for-each>
    </TABLE>
  </xsl:template>

  <!-- The wrapper reads a file at PATHNAME + '/' + PATTERN: splits the path $u at its last '/'. -->
  <xsl:template name="path">
    <xsl:param name="u"/>
    <xsl:param name="dir" select="''"/>
    <xsl:choose>
      <xsl:when test="contains($u, '/')">
        <xsl:call-template name="path">
          <xsl:with-param name="u" select="substring-after($u, '/')"/>
          <xsl:with-param name="dir" select="concat($dir, substring-before($u, '/'), '/')"/>
        </xsl:call-template>
      </xsl:when>
      <xsl:otherwise>
        <xsl:attribute name="PATHNAME"><xsl:value-of select="substring($dir, 1, string-length($dir) - 1)"/></xsl:attribute>
        <xsl:attribute name="PATTERN"><xsl:value-of select="$u"/></xsl:attribute>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- Copies a non-empty property value as the attribute $to. -->
  <xsl:template name="att">
    <xsl:param name="n"/>
    <xsl:param name="to"/>
    <xsl:variable name="v" select="key('prop',$n)/@value"/>
    <xsl:if test="string-length($v) &gt; 0">
      <xsl:attribute name="{$to}"><xsl:value-of select="$v"/></xsl:attribute>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
