/*
 * Walks the catalogs (qualifiers) and schemas (owners) that a connection-server dictionary
 * reports, exposing one catalog/schema pair per next() call. Each level is supported only if both
 * the configuration flag and the dictionary's availability property are true. When both are
 * supported, owners are iterated inside each qualifier; otherwise only the supported level is
 * iterated, and with neither the walk is empty. Configured catalog and schema names narrow the
 * walk. A failing dictionary call closes the dictionary before the error is rethrown.
 */
package com.torvevia.datafederator.wrappers.ConnectionServer;

import com.torvevia.connectionserver.Dictionary;
import com.torvevia.connectionserver.DictionaryPropertySet;
import com.torvevia.connectionserver.OwnerType;
import com.torvevia.connectionserver.QualifierSet;
import com.torvevia.connectionserver.QualifierType;
import com.torvevia.datafederator.spi.wrapper.SchemasMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.sap.connectivity.foundation.api.CSException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CSSchemasMetaData implements SchemasMetaData {
  private Dictionary dictionary;

  private Iterator<QualifierType> qualifiersIterator;
  private Iterator<OwnerType> ownersIterator;
  private QualifierType qualifierType;

  private String catalog = null;
  private String schema = null;

  /**
   * Cleared once the walk is exhausted; after that, next() returns false without calling the
   * dictionary.
   */
  private boolean hasMore = true;

  boolean supportsQualifier;
  boolean supportsOwner;

  /**
   * Configured filters; null means that level is not filtered.
   */
  private String selectedCatalog, selectedSchema;

  public CSSchemasMetaData(Dictionary dictionary, CSWrapperParameters configuration)
      throws WrapperException {
    boolean supportsCatalog = configuration.getSupportsCatalog();
    boolean supportsSchema = configuration.getSupportsSchema();
    selectedCatalog = configuration.getCatalog();
    selectedSchema = configuration.getSchema();
    try {
      this.dictionary = dictionary;

      final DictionaryPropertySet props = dictionary.Properties();
      supportsQualifier = (supportsCatalog && props.getBooleanProperty("QUALIFIERS_AVAILABLE"));
      supportsOwner = (supportsSchema && props.getBooleanProperty("OWNERS_AVAILABLE"));

      // In nested mode the first qualifier is positioned here, so the first next() starts by
      // listing that qualifier's owners.
      if (supportsQualifier && supportsOwner) {
        hasMore = goNextQualifier();
      }
    } catch (CSException e) {
      if (dictionary != null) {
        dictionary.close();
      }

      throw CSWrapperException.reportedCSException(e);
    }
  }

  // SchemasMetaData implementation
  public void close() {
    if (dictionary != null) {
      dictionary.close();
      dictionary = null;
    }
  }

  public String getCatalog() throws WrapperException {
    return catalog;
  }

  public String getSchema() throws WrapperException {
    return schema;
  }

  public boolean next() throws WrapperException {
    if (!hasMore) {
      return false;
    }

    try {
      if (supportsQualifier && supportsOwner) {
        // Example: qualifiers A and B, where A has no owners and B has s1. The first call finds
        // nothing under A, moves to B and returns B/s1. The next call exhausts B's owners, finds
        // no more qualifiers and returns false.
        do {
          hasMore = goNextOwner();

          if (hasMore) {
            return true;
          }

          // goNextOwner resets its iterator to null on exhaustion, so the next pass fetches the
          // owners of the newly selected qualifier.
          hasMore = goNextQualifier();
        } while (hasMore);

        return false;
      } else if (supportsQualifier) {
        hasMore = goNextQualifier();

        return hasMore;
      } else if (supportsOwner) {
        hasMore = goNextOwner();

        return hasMore;
      } else {
        hasMore = false;

        return hasMore;
      }
    } catch (CSException e) {
      // The dictionary is closed before rethrowing so that a failed walk does not leave it open.
      if (dictionary != null) {
        dictionary.close();
      }

      throw CSWrapperException.reportedCSException(e);
    }
  }

  private boolean goNextOwner() throws CSException {
    if (ownersIterator == null) {
      if (supportsQualifier) {
        try {
          // A failure to list one qualifier's owners is logged and treated as an empty list, so
          // the walk moves on to the next qualifier.
          ownersIterator = dictionary.Owners(qualifierType).iterator();
        } catch (CSException e) {
          TraceLog.XS(e, "CSException");
          ownersIterator = Collections.<OwnerType>emptyList().iterator();
        }
      } else {
        ownersIterator = dictionary.Owners().iterator();
      }
    }

    while (ownersIterator.hasNext()) {
      schema = ownersIterator.next().toString();

      // With a schema filter, owners that do not match are skipped until a match is found or the
      // list runs out.
      if (selectedSchema == null) {
        return true;
      } else {
        if (selectedSchema.equals(schema)) {
          return true;
        }
      }
    }

    ownersIterator = null;

    return false;
  }

  private boolean goNextQualifier() throws CSException {
    if (qualifiersIterator == null) {
      // Without a catalog filter, the whole qualifier set is copied into a list and iterated from
      // there.
      if (selectedCatalog == null) {
        final QualifierSet qualifierSet = dictionary.Qualifiers();
        final List<QualifierType> qualifiers = new ArrayList<QualifierType>(qualifierSet.size());

        for (final QualifierType q : qualifierSet) {
          qualifiers.add(q);
        }

        qualifiersIterator = qualifiers.iterator();
      } else {
        // With a filter, the configured name becomes the sole qualifier without any check that the
        // dictionary lists it.
        final List<QualifierType> qualifierList =
            Collections.singletonList(QualifierType.getInstance(selectedCatalog));
        qualifiersIterator = qualifierList.iterator();
      }
    }

    // Unlike goNextOwner, an exhausted iterator is kept, so later calls keep returning false
    // instead of restarting.
    if (qualifiersIterator.hasNext()) {
      qualifierType = qualifiersIterator.next();
      catalog = qualifierType.toString();

      return true;
    }

    return false;
  }
}
