/*
 * Builds a Catalog for one wrapper session. It takes an ID from MetaDataIDFactory and records
 * whether the wrapper connection supports catalogs and schemas, as read from its metadata. Wrapper
 * and LeSelect failures become MetaDataException, and wrapper failures are tagged with the
 * session's reference.
 */
package com.torvevia.datafederator.server.metadata.database;

import com.torvevia.datafederator.server.core.WrapperSession;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.CatalogID;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.MetaDataIDFactory;
import com.torvevia.datafederator.spi.wrapper.WrapperException;

public class SourceCatalogLoader
{
  private WrapperSession session;

  public SourceCatalogLoader(WrapperSession session)
  {
    this.session = session;
  }

  public Catalog loadCatalog() throws MetaDataException
  {
    CatalogID catalogID = MetaDataIDFactory.createCatalogID(session);
    Catalog catalog = new Catalog(catalogID);
    try
    {
      // Both flags come from the wrapper's metadata. If either call fails, no Catalog is returned.
      catalog.setSupportCatalog(session.getConnection().getMetaData().supportsCatalog());
      catalog.setSupportSchema(session.getConnection().getMetaData().supportsSchema());
    }
    catch (WrapperException e)
    {
      throw MetaDataException.reportedWrapperException(session.getWrapperReference(), e);
    }
    catch (LeSelectException e)
    {
      throw MetaDataException.reportedLeSelectException(e);
    }

    return catalog;
  }
}
