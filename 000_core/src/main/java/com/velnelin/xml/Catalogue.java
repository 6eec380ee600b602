package com.velnelin.xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.catalog.CatalogFeatures;
import javax.xml.catalog.CatalogManager;
import javax.xml.catalog.CatalogResolver;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves DTDs, entities and schemas through an OASIS XML catalog file. Ids that the catalog
 * does not list are left to the parser.
 */
public class Catalogue implements EntityResolver {

	private CatalogResolver resolver;

	public Catalogue(String catalogFile) throws IOException {
		File file = new File(catalogFile);
		if (!file.exists()) {
			// A missing catalog is reported here, at construction.
			throw new FileNotFoundException(catalogFile);
		}
		CatalogFeatures features = CatalogFeatures.builder()
				.with(CatalogFeatures.Feature.RESOLVE, "continue").build();
		// The catalog must be given by an absolute URI.
		resolver = CatalogManager.catalogResolver(features, file.getAbsoluteFile().toURI());
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		return resolver.resolveEntity(publicId, systemId);
	}
}
