<?xml version="1.0" encoding="UTF-8"?>
<!-- GlossML glossary to TMX: one unit per entry, one variant per language with a term; comments
     become notes of the unit, definitions notes of the variant -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" encoding="UTF-8" indent="yes"/>
	<xsl:template match="/*[local-name() = 'glossary']">
		<tmx version="1.4">
			<header creationtool="Swordfish III" creationtoolversion="3.0-13" srclang="{(@srclang, '*all*')[1]}"
				adminlang="en" datatype="plaintext" o-tmf="GlossML" segtype="phrase"/>
			<body>
				<xsl:for-each select="*[local-name() = 'glossentry']">
					<tu>
						<xsl:for-each select="*[local-name() = 'comment']">
							<note><xsl:value-of select="."/></note>
						</xsl:for-each>
						<xsl:for-each select="*[local-name() = 'langentry'][normalize-space(*[local-name() = 'term']) != '']">
							<tuv xml:lang="{@xml:lang}">
								<xsl:for-each select="*[local-name() = 'definition']">
									<note><xsl:value-of select="."/></note>
								</xsl:for-each>
								<seg><xsl:value-of select="normalize-space(*[local-name() = 'term'])"/></seg>
							</tuv>
						</xsl:for-each>
					</tu>
				</xsl:for-each>
			</body>
		</tmx>
	</xsl:template>
</xsl:stylesheet>
