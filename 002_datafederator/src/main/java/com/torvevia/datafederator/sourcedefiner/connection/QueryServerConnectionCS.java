/*
 * Talks to Query Server through the connection-server API. It holds a Job that runs SQL and pings
 * the server, and a Dictionary that answers table, column and primary-key lookups. The
 * constructors create both from one Environment and connect string, and any failure closes what
 * was already built before rethrowing. Every query or lookup goes through getJob or getDictionary,
 * which refuse a missing or closed handle. CSExceptions are rethrown wrapped in
 * ConnectionException, and the server version is read from the XML a ping returns.
 */
package com.torvevia.datafederator.sourcedefiner.connection;

import com.torvevia.connectionserver.ColumnDescription;
import com.torvevia.connectionserver.ColumnInfo;
import com.torvevia.connectionserver.ColumnSet;
import com.torvevia.connectionserver.DescriptionSet;
import com.torvevia.connectionserver.Dictionary;
import com.torvevia.connectionserver.DictionaryFactory;
import com.torvevia.connectionserver.DictionaryPropertySet;
import com.torvevia.connectionserver.Environment;
import com.torvevia.connectionserver.Field;
import com.torvevia.connectionserver.Job;
import com.torvevia.connectionserver.JobFactory;
import com.torvevia.connectionserver.JobPropertySet;
import com.torvevia.connectionserver.OwnerType;
import com.torvevia.connectionserver.QualifierType;
import com.torvevia.connectionserver.Record;
import com.torvevia.connectionserver.ResultSet;
import com.torvevia.connectionserver.Table;
import com.torvevia.connectionserver.TableSet;
import com.torvevia.datafederator.sourcedefiner.connection.impl.DatabaseVersionParser;
import com.sap.connectivity.foundation.api.CSException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class QueryServerConnectionCS implements QueryServerConnection
{
    
    private static final String NETWORK_LAYER = "JDBC";
    
    private static final String DATABASE = "Data Federator Server";
    
    /**
     * Job and dictionary stay null until initJobAndDictionnary assigns them and are not reset by
     * close; close, isClosed and the two getters all handle null.
     */
    private Job job = null;

    private Dictionary dictionary = null;
    
    public QueryServerConnectionCS(Environment env, String connectString) throws CSException
    {
        try
        {
            initJobAndDictionnary(env, connectString, null, null);
        }
        catch (CSException cause)
        {
            // The job is created before the dictionary, so a failure while creating the dictionary
            // would otherwise leave an open job behind.
            close();
            throw cause;
        }
    }
    
    /**
     * properties must not be null, since its keySet is read first. Each entry is copied onto both
     * the dictionary and the job profile property sets, so both handles get the same settings.
     */
    public QueryServerConnectionCS(Environment env, String connectString, Map<String, Object> properties) throws CSException
    {
        try
        {
	    DictionaryPropertySet dictionnaryProps = env.DictionaryProfile(QueryServerConnectionCS.NETWORK_LAYER,
		    QueryServerConnectionCS.DATABASE).Properties();
	    JobPropertySet jobProps = env.JobProfile(QueryServerConnectionCS.NETWORK_LAYER,
		    QueryServerConnectionCS.DATABASE).Properties();
	    for (String property :  properties.keySet()) 
	    {
		dictionnaryProps.setProperty(property, properties.get(property));
		jobProps.setProperty(property, properties.get(property));
	    }
	    initJobAndDictionnary(env, connectString, dictionnaryProps, jobProps);
        }
        catch (CSException cause)
        {
            close();
            throw cause;
        }
    }

    private void initJobAndDictionnary(Environment env, String connectString, DictionaryPropertySet dictionnaryProps,
            JobPropertySet jobProps) throws CSException
    {
        // env must implement both JobFactory and DictionaryFactory; a failed cast throws
        // ClassCastException before anything is created, and the constructors' CSException
        // handlers do not catch it.
        JobFactory jobFactory = (JobFactory) env;
        DictionaryFactory dictionaryFactory = (DictionaryFactory) env;
        if (jobProps != null)
        {
            job = (Job) jobFactory.CreateJob(connectString, QueryServerConnectionCS.NETWORK_LAYER,
                    QueryServerConnectionCS.DATABASE, jobProps);
        }
        else
        {
            job = (Job) jobFactory.CreateJob(connectString, QueryServerConnectionCS.NETWORK_LAYER,
                    QueryServerConnectionCS.DATABASE);
        }
        if (dictionnaryProps != null)
        {
            dictionary = (Dictionary) dictionaryFactory.CreateDictionary(connectString,
                    QueryServerConnectionCS.NETWORK_LAYER, QueryServerConnectionCS.DATABASE, dictionnaryProps);
        }
        else
        {
            dictionary = (Dictionary) dictionaryFactory.CreateDictionary(connectString,
                    QueryServerConnectionCS.NETWORK_LAYER, QueryServerConnectionCS.DATABASE);
        }
    }

    /**
     * Can run on a partly built instance because each handle is checked for null; the fields keep
     * their references afterwards, so isClosed relies on the handles' own state.
     */
    public void close()
    {
        if (job != null)
        {
            job.close();
        }
        if (dictionary != null)
        {
            dictionary.close();
        }
    }

    /**
     * Makes two dictionary calls for the same table, first for its primary key and then for its
     * columns, and joins them by column name.
     */
    public List<ColumnMetadataBean> getColumnsMetadata(String catalog, String schema, String table) throws ConnectionException
    {
        List<ColumnMetadataBean> returnValue = new ArrayList<ColumnMetadataBean>();
        try
        {
            QualifierType qualifier = new QualifierType(catalog);
            OwnerType owner = new OwnerType(schema);
            // In each primary-key record, field 0 is a key column name and field 1 is the key
            // name.
            ResultSet keyRes = getDictionary().PrimaryKey(Table.getInstance(qualifier, owner, table));
            HashSet<String> partsOfKey = new HashSet<String>();
	    // The placeholder survives only when every key name read is null; if several records carry
	    // names, the last one read wins.
	    String pkName = "<null>"; // cannot be null, PK_NAME column can be NOT NULL
            for (Object recordObject : keyRes.Records())
            {
                Record record = (Record) recordObject;
                Field field = record.get(0);
                partsOfKey.add(field.getString());
		field = record.get(1);
		if ( ! field.NullData() )
		{  
		    // TODO: handle multiple pks for same table
		    pkName = field.getString();
		}
            }
            ColumnSet columns = getDictionary().Columns(Table.getInstance(qualifier, owner, table));
            for (Object colObject : columns)
            {
                ColumnInfo col = (ColumnInfo) colObject;
                // Uses the six-argument constructor, so display size goes to size and decimal
                // digits to scale. Nullable becomes text through String.valueOf, and the display
                // size is narrowed to int.
                ColumnMetadataBean bean = new ColumnMetadataBean(col.Name(), (int) col.DisplaySize(), col.DataType().JDBCType(),
			String.valueOf(col.Nullable()), col.Description(), col.DecimalDigits());
                if (partsOfKey.contains(col.Name()))
                {
                    bean.setIsPrimaryKey();
		    bean.setPkName(pkName);
                    // Only a single-column key makes its column unique: key (ID) marks ID unique,
                    // while key (A, B) marks A and B as primary-key parts but neither as unique.
                    if(1 == partsOfKey.size())
                    {
                        bean.setUnique();
                    }
                }
                returnValue.add(bean);
            }
            return returnValue;
        }
        catch (CSException e)
        {
            throw ConnectionException.createConnectionException(e);
        }
    }

    /**
     * Runs the SQL through the job and builds one metadata bean per described column. It then
     * turns each record into a Tuple of named Columns in field order.
     */
    public QueryResult getQueryResult(String query) throws ConnectionException
    {
        try
        {
            ResultSet res = getJob().Execute(query);
            DescriptionSet descr = res.Descriptions();
            ColumnDescription[] descrArray = descr.toArray(new ColumnDescription[descr.size()]);
            List<ColumnMetadataBean> metaData = new ArrayList<ColumnMetadataBean>();
            for(ColumnDescription colDescr:descrArray)
            {
                metaData.add(new ColumnMetadataBean(colDescr.Name(), colDescr.DataType().JDBCType(),colDescr.DecimalDigits()));
            }
            
            List<Tuple> tuples = new ArrayList<Tuple>();
            for (Object recObject : res.Records())
            {
                Record record = (Record) recObject;
                List<Column> cols = new ArrayList<Column>();
                // index pairs each field with the description at the same position, so a record
                // with more fields than descriptions would throw ArrayIndexOutOfBoundsException.
                int index = 0;
                for (Object fieldObject : record)
                {
                    Field field = (Field) fieldObject;
		    // Keeps both the value and the driver's null flag, since Column.isNull reports null
		    // when either says so.
		    Column col = new Column(field.getObject(), descrArray[index].Name(),field.NullData());
                    cols.add(col);
                    index++;
                }
                Tuple tuple = new Tuple(cols.toArray(new Column[0]));
                tuples.add(tuple);
            }
            
            // All records are read before returning, so a result built here is never marked
            // partial.
            return new QueryResult(tuples,metaData,false);
        }
        catch (CSException e)
        {
            throw ConnectionException.createConnectionException(e);
        }
    }

    /**
     * Lists the tables matching catalog, schema, table name and types in one dictionary call,
     * keeping each table's name, type and description.
     */
    public List<TableMetadataBean> getTablesMetadata(String catalog, String schema, String tabName, String[] types) throws ConnectionException
    {
         List<TableMetadataBean> returnValue = new ArrayList<TableMetadataBean>();
         try
         {
             QualifierType qualifier = new QualifierType(catalog);
             // A null schema is passed on as a null owner rather than wrapped, while catalog is
             // always wrapped even when null; a null types array becomes an empty vector.
             OwnerType owner = null;
             if (schema != null)
             {
                 owner = new OwnerType(schema);
             }
             Vector<String> typeVect = new Vector<String>();
             if(types!=null)
             {
                 for(String type:types)
                 {
                     typeVect.add(type);
                 }
             }
             TableSet tables = getDictionary().Tables(qualifier, owner, tabName, typeVect);
             for(Object tabObject:tables)
             {
                 Table table = (Table) tabObject;
                 TableMetadataBean bean = new TableMetadataBean(table.Name(), table.Type(), table.Description());
                 returnValue.add(bean);
             }
             return returnValue;
             
        }
        catch (CSException e)
        {
            throw ConnectionException.createConnectionException(e);
        }
    }
    
    /**
     * Reports closed when either handle is missing or either reports itself closed, so a half-open
     * connection counts as closed.
     */
    public boolean isClosed()
    {
        if (job==null)
        {
            return true;
        }
        else
        {
            if (dictionary==null)
                {
                    return true;
                }
            else
            {
                return job.isClosed()||dictionary.isClosed();
            }

        }
    }

    /**
     * Guards every job use: a missing or closed job gives the not-initialized ConnectionException
     * instead of a null or closed handle.
     */
    private Job getJob() throws ConnectionException
    {
        if (job == null || job.isClosed())
        {
            throw ConnectionException.createConnectionNotInitialized();
        }
        else
        {
            return job;
        }
    }

    private Dictionary getDictionary() throws ConnectionException
    {
        if (dictionary == null || dictionary.isClosed())
        {
            throw ConnectionException.createConnectionNotInitialized();
        }
        else
        {
            return dictionary;
        }
    }
    
    /**
     * Pings the server, parses the XML answer, takes the text of the Message element labelled DBMS
     * version and hands it to DatabaseVersionParser.
     */
    @Override
    public String getQueryServerVersion() throws ConnectionException
    {
        String pingResult = null;
        try
        {
            Job job = getJob();
            pingResult = job.PingInfo();
        }
        catch (CSException e)
        {
            throw ConnectionException.createConnectionException(e);
        }
        
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        
        DocumentBuilder parser = null;
        try {
            // do not resolve external entities of the ping answer
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            parser = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
        
        Document doc = null;
        try {
            // Malformed XML surfaces as an unchecked RuntimeException rather than a
            // ConnectionException, so callers catching only ConnectionException will not see it.
            doc = parser.parse(new InputSource(new StringReader(pingResult)));
        } catch (SAXException e) {
            // should not happen
            throw new RuntimeException(e);
        } catch (IOException e) {
            // should not happen
            throw new RuntimeException(e);
        }
        
        final String messageTag = "Message";
        final String attributeName = "Label";
        final String attDBMSVersion = "DBMS version";
        
        NodeList res = null;
        
        // Find list of fields
        res = doc.getDocumentElement().getElementsByTagName(messageTag);
        
        String dfVersion = null;
        
        // Iterate and store each field
        for (int i = 0; i < res.getLength(); ++i) {
            Node n = res.item(i);
            if (attDBMSVersion.equals(n.getAttributes().getNamedItem(attributeName).getNodeValue())) {
                dfVersion = n.getFirstChild().getNodeValue();
            }
        }
        
        // If no Message is labelled DBMS version, dfVersion is still null when passed to the
        // parser.
        return DatabaseVersionParser.parseDatabaseVersion(dfVersion);
    }
}
