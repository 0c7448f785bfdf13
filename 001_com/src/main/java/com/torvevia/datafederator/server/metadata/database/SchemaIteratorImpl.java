/*
 * Lists the schemas of the catalogs matching catalogPattern, filtered by schemaPattern.
 * CatalogIteratorImpl supplies the catalogs one at a time. For each catalog, getSchemas reads the
 * wrapper's schema metadata and derives federated schema names through Catalog.createSchemaName.
 * It keeps the matching names sorted in a TreeSet. next() drains that set before it moves to the
 * next catalog, and the getters read currentSchema.
 */
package com.torvevia.datafederator.server.metadata.database;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.SchemaIterator;
import com.torvevia.datafederator.spi.wrapper.SchemasMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperConnection;
import com.torvevia.datafederator.spi.wrapper.WrapperException;

import java.util.Iterator;
import java.util.TreeSet;

public class SchemaIteratorImpl implements SchemaIterator
{
  /**
   * Sorted by federated catalog and schema name only. Two source catalog and schema pairs that map
   * to the same federated name compare as 0, so the TreeSet keeps only the first one added.
   */
  private class Schema implements Comparable<Schema>
  {
    private String catalogName;
    private String schemaName;
    private String sourceCatalogName;
    private String sourceSchemaName;

    public int compareTo(Schema o)
    {
      int compare = catalogName.compareTo(o.catalogName);
      if (compare != 0)
      {
        return compare;
      }
      return schemaName.compareTo(o.schemaName);
    }
  }

  private QuerySession             session;
  private CatalogIteratorImpl      catalogs;
  /**
   * Tested against the federated schema name, not the source schema.
   */
  private Pattern                  schemaPattern;
  /**
   * Used only in the not-found check in getSchemas. CatalogIteratorImpl filters the catalogs
   * themselves.
   */
  private Pattern                  catalogPattern;
  private Iterator<Schema>         schemas;

  private Schema                   currentSchema;

  public SchemaIteratorImpl(QuerySession session, Pattern catalogPattern, Pattern schemaPattern) throws MetaDataException
  {
    this.session = session;
    this.schemaPattern = schemaPattern;
    this.catalogPattern = catalogPattern;
    catalogs = new CatalogIteratorImpl(session, catalogPattern);
  }

  public boolean next() throws MetaDataException
  {
    if (schemas != null)
    {
      if (schemas.hasNext())
      {
        currentSchema = schemas.next();
        return true;
      }
    }
    while (catalogs.next())
    {
      schemas = getSchemas();
      if (schemas.hasNext())
      {
        currentSchema = schemas.next();
        return true;
      }
    }
    return false;
  }

  public void close()
  {
    catalogs.close();
  }

  public String getCatalogName()
  {
    return currentSchema.catalogName;
  }

  /**
   * Always null, because no description is read from the wrapper.
   */
  public String getDescription()
  {
    return null;
  }

  public String getSchemaName()
  {
    return currentSchema.schemaName;
  }

  public String getSourceCatalogName()
  {
    return currentSchema.sourceCatalogName;
  }

  public String getSourceSchemaName()
  {
    return currentSchema.sourceSchemaName;
  }

  private Iterator<Schema> getSchemas() throws MetaDataException
  {
    String catalogName = catalogs.getCatalogName();
    SchemasMetaData sm = null;
    try
    {
      TreeSet<Schema> schemas = new TreeSet<Schema>();
      WrapperConnection wc = session.getWrapperSession(catalogName).getConnection();
      sm = wc.getMetaData().getSchemasMetadata();
      // Without schema metadata, the catalog exposes a single schema named "PUBLIC" with null
      // source names, and only when schemaPattern accepts that name.
      if (sm == null)
      {
        Schema schema = new Schema();
        schema.catalogName = catalogName;
        schema.schemaName = "PUBLIC";
        schema.sourceCatalogName = null;
        schema.sourceSchemaName = null;
        if (schemaPattern.matches("PUBLIC"))
        {
          schemas.add(schema);
        }
      }
      else
      {
        while (sm.next())
        {
          String sourceCatalog = sm.getCatalog();
          String sourceSchema = sm.getSchema();
          String dfSchema = Catalog.createSchemaName(sourceCatalog, sourceSchema);
          if (schemaPattern.matches(dfSchema))
          {
            Schema schema = new Schema();
            schema.sourceCatalogName = sourceCatalog;
            schema.sourceSchemaName = sourceSchema;
            schema.catalogName = catalogName;
            schema.schemaName = dfSchema;
            schemas.add(schema);
          }
        }
      }
      // Thrown only when both the catalog and the schema were given as exact names and this
      // catalog yielded no matching schema. With any JDBC pattern, an empty set just makes next()
      // try the next catalog.
      if ((catalogPattern.getType() == Pattern.Type.EQUALITY)
          && (schemaPattern.getType() == Pattern.Type.EQUALITY) && (schemas.size() == 0))
      {
        throw new MetaDataException(MetaDataException.COMPONENT, "SCHEMA_NOT_FOUND", catalogPattern, schemaPattern);
      }
      return schemas.iterator();
    }
    catch (WrapperException we)
    {
      throw MetaDataException.reportedWrapperException(new WrapperReference(catalogName), we);
    }
    catch (LeSelectException lse)
    {
      throw MetaDataException.reportedLeSelectException(lse);
    }
    finally
    {
      // Closes the schema metadata on every path once it was obtained.
      if (sm != null)
      {
        sm.close();
      }
    }
  }
}
