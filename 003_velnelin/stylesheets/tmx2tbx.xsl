<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns a TMX glossary into TBX: one termEntry per tu, one langSet per tuv, with the language
     codes in lower case as the term consistency check compares them. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" encoding="UTF-8" indent="yes"/>
	<xsl:template match="/">
		<martif type="TBX">
			<martifHeader>
				<fileDesc><sourceDesc><p>TMX</p></sourceDesc></fileDesc>
			</martifHeader>
			<text>
				<body>
					<xsl:for-each select="tmx/body/tu">
						<termEntry>
							<xsl:for-each select="tuv">
								<langSet xml:lang="{lower-case(if (@xml:lang) then @xml:lang else @lang)}">
									<tig><term><xsl:value-of select="seg"/></term></tig>
								</langSet>
							</xsl:for-each>
						</termEntry>
					</xsl:for-each>
				</body>
			</text>
		</martif>
	</xsl:template>
</xsl:stylesheet>
