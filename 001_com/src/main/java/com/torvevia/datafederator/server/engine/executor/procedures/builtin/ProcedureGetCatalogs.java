/*
 * Built-in procedure with no arguments that returns one TABLE_CAT column, one row per catalog. The
 * constructor gets the database metadata dictionary for the current query session from the
 * MetaDataManager singleton and opens its catalog iterator. next() advances that iterator and
 * copies the current catalog name into the single holder, and close() closes the iterator.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.CatalogIterator;
import com.torvevia.datafederator.server.metadata.DatabaseMetaDataDictionary;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

/**
 * Get the catalogs.
 */
public class ProcedureGetCatalogs extends AbstractBuiltInProcedure
{
    private static final String NAME = "getCatalogs";

    private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_CATALOGS";

    /**
     * One result column; index 0 here matches COLUMN_TYPES[0] and the StringHolder cast in
     * fillHolders.
     */
    private static final String[] COLUMN_NAMES = 
    {
        "TABLE_CAT"
    };

    private static final int[] COLUMN_TYPES = 
    {
        WrapperTypes.STRING
    };
    
    /**
     * The empty argument array means callers pass no arguments at all.
     */
    private static final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl (
        NAME,               // name 
        new int[0],         // arguments
        COLUMN_TYPES,       // result types
        COLUMN_NAMES        // column names
        );

    /**
     * Each call returns a new entry whose getInstance creates a separate execution with its own
     * catalog iterator.
     */
    public static ProcedureEntry getRoutineEntry ()
    {
        return new ProcedureEntry ()
        {
            // The only signature is the no-argument one.
            private final ProcedureSignature [] SIGNATURES = { SIGNATURE };
            
            public String getName ()
            {
                return NAME;
            }
            
            public String getDescription (Locale locale)
            {
                return ProcedureDescriptionHelper.getDescription (
                    DESCRIPTION_KEY, locale);
            }
            
            public ProcedureSignature [] getSignatures ()
            {
                return SIGNATURES;
            }
            
            public ProcedureExecution getInstance (                    
                ProcedureSignature signature, 
                ProcedureArgument [] arguments, 
                ServerQueryContext queryContext
            ) throws LeSelectException 
            {
                return new ProcedureGetCatalogs (
                    signature, arguments, queryContext);
            }
        };
    }
    
    /**
     * Opened in the constructor and owned by this execution until close().
     */
    private CatalogIterator catalogs;
    
    public ProcedureGetCatalogs (                    
            ProcedureSignature signature, 
            ProcedureArgument [] arguments, 
            ServerQueryContext queryContext
        ) throws LeSelectException 
    {
        super (signature, arguments, queryContext);

        // The metadata manager is a shared singleton, and the dictionary is looked up for this
        // query's session.
        MetaDataManager metadataManager = MetaDataManager.getInstance ();
        DatabaseMetaDataDictionary metadata = metadataManager.getDatabaseMetaDataDictionary (
            queryContext.getQuerySession ());
        // The iterator is opened as soon as the procedure is instantiated, before the first call
        // to next().
        catalogs = metadata.getCatalogs ();
    }

    /**
     * The catalog name is always marked non-null, whatever the iterator returns.
     */
    private void fillHolders ()
    {
        ((StringHolder) valueHolders [0]).isNull = false;
        ((StringHolder) valueHolders [0]).value = catalogs.getCatalogName ();
    }
    
    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution#next()
     */
    public boolean next () throws LeSelectException
    {
        // Holders change only after a successful advance; at the end of the catalogs they keep the
        // last row's value.
        if (catalogs.next ())
            {
                fillHolders ();	
                return true;
            }
            else
            {
                return false;
            }
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution#close()
     */
    public void close ()
    {
        // Releases the iterator opened in the constructor.
        catalogs.close ();
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution#getName()
     */
    public String getName ()
    {
        return NAME;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution#cancel()
     */
    public void cancel ()
    {
    }
}
