<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the exported SAP NW source definition (SOURCE/CONFIGURATION/PROPERTY@name,@value) into the
     connector definition read by the server's SapNWBI wrapper: connection attributes on Parameters,
     and the cube (CUBEDEFINITION, as returned by GET_CUBE_METADATA and kept in factTableXml). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml"/>
  <xsl:key name="prop" match="/SOURCE/CONFIGURATION/PROPERTY" use="@name"/>

  <xsl:template match="/SOURCE">
    <Wrapper WrapperClass="com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperFactory">
      <Parameters>
        <xsl:call-template name="att"><xsl:with-param name="n" select="'clientName'"/></xsl:call-template>
        <xsl:call-template name="att"><xsl:with-param name="n" select="'user'"/><xsl:with-param name="to" select="'username'"/></xsl:call-template>
        <xsl:call-template name="att"><xsl:with-param name="n" select="'password'"/></xsl:call-template>
        <xsl:call-template name="att"><xsl:with-param name="n" select="'language'"/></xsl:call-template>
        <xsl:call-template name="att"><xsl:with-param name="n" select="'dataLanguage'"/></xsl:call-template>
        <xsl:call-template name="att"><xsl:with-param name="n" select="'systemId'"/><xsl:with-param name="to" select="'systemID'"/></xsl:call-template>
        <xsl:choose>
          <xsl:when test="key('prop','connectionMode')/@value = 'loadBalancing'">
            <xsl:call-template name="att"><xsl:with-param name="n" select="'messagesServerName'"/><xsl:with-param name="to" select="'messageServerHostname'"/></xsl:call-template>
            <xsl:call-template name="att"><xsl:with-param name="n" select="'groupName'"/></xsl:call-template>
          </xsl:when>
          <xsl:otherwise>
            <xsl:call-template name="att"><xsl:with-param name="n" select="'hostName'"/><xsl:with-param name="to" select="'hostname'"/></xsl:call-template>
            <xsl:call-template name="att"><xsl:with-param name="n" select="'systemNumber'"/></xsl:call-template>
          </xsl:otherwise>
        </xsl:choose>
        <xsl:call-template name="att"><xsl:with-param name="n" select="'authenticationMode'"/></xsl:call-template>
        <xsl:call-template name="att"><xsl:with-param name="n" select="'loginDomain'"/></xsl:call-template>
        <xsl:call-template name="att"><xsl:with-param name="n" select="'disableSNC'"/></xsl:call-template>
        <xsl:if test="key('prop','useUserGatewayParameter')/@value = 'true'">
          <xsl:call-template name="att"><xsl:with-param name="n" select="'gatewayHostname'"/></xsl:call-template>
          <xsl:call-template name="att"><xsl:with-param name="n" select="'gatewayServiceName'"/></xsl:call-template>
        </xsl:if>
        <xsl:if test="key('prop','useUserProgramIDMappingParameter')/@value = 'true'">
          <xsl:call-template name="att"><xsl:with-param name="n" select="'programIDMapping'"/></xsl:call-template>
        </xsl:if>
        <xsl:variable name="cube" select="key('prop','factTableXml')/@value"/>
        <xsl:choose>
          <xsl:when test="string-length($cube) &gt; 0">
            <xsl:value-of select="$cube" disable-output-escaping="yes"/>
          </xsl:when>
          <xsl:when test="string-length(key('prop','factTableName')/@value) &gt; 0">
            <CUBEDEFINITION><CENTRAL_TABLE name="{key('prop','factTableName')/@value}"/></CUBEDEFINITION>
          </xsl:when>
        </xsl:choose>
      </Parameters>
    </Wrapper>
  </xsl:template>

  <!-- Copies a non-empty property value as the Parameters attribute $to (default: same name). -->
  <xsl:template name="att">
    <xsl:param name="n"/>
    <xsl:param name="to" select="$n"/>
    <xsl:variable name="v" select="key('prop',$n)/@value"/>
    <xsl:if test="string-length($v) &gt; 0">
      <xsl:attribute name="{$to}"><xsl:value-of select="$v"/></xsl:attribute>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
