package com.torvevia.datafederator.server.core;

import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Wrapper repository that keeps each persistent connector in a file of its own,
 * <code>&lt;directory&gt;/&lt;connector ID&gt;.properties</code>: its name, definition, create
 * options, custom properties, the definition, properties and refresh versions, and the time of the
 * last change. The files are read again at each use, so connectors survive a restart and servers
 * sharing the directory (a cluster) see each other's; every change is written at once. The ID is
 * given at creation and kept by a rename.
 */
public class FileWrapperRepository implements WrapperRepository {

    /**
     * Only files ending in this suffix are read as connectors, so the ".tmp" files of write are
     * never loaded. The ID is the file name without it.
     */
    private static final String SUFFIX = ".properties";

    private static final String NAME = "name";

    private static final String DEFINITION = "definition";

    private static final String DEFINITION_VERSION = "definitionVersion";

    private static final String PROPERTIES_VERSION = "propertiesVersion";

    private static final String REFRESH_VERSION = "refreshVersion";

    private static final String MODIFICATION_TIME = "modificationTime";

    /**
     * The options and the custom properties share one flat file with the fixed keys. These
     * prefixes keep them apart and are stripped again on reading.
     */
    private static final String OPTION = "option.";

    private static final String PROPERTY = "property.";

    private final File directory;

    /** The stored connectors by name. */
    private final Map<String, Entry> entries = new HashMap<String, Entry>();

    /** One stored connector. */
    private static final class Entry {
        String id;
        String name;
        String definition;
        Map<String, String> options = new TreeMap<String, String>();
        Properties properties = new Properties();
        long definitionVersion;
        long propertiesVersion;
        long refreshVersion;
        long modificationTime;
    }

    /** Frozen view of an entry. */
    private static final class Configuration implements WrapperConfiguration {
        private final String id;
        private final String definition;
        private final Properties properties;
        private final long definitionVersion;
        private final long propertiesVersion;
        private final long refreshVersion;

        /**
         * The properties are copied, so later changes to the entry do not reach this view.
         */
        Configuration(Entry e) {
            id = e.id;
            definition = e.definition;
            properties = new Properties();
            properties.putAll(e.properties);
            definitionVersion = e.definitionVersion;
            propertiesVersion = e.propertiesVersion;
            refreshVersion = e.refreshVersion;
        }

        public String getID() {
            return id;
        }

        public String getDefinition() {
            return definition;
        }

        public long getDefinitionVersion() {
            return definitionVersion;
        }

        public long getRefreshVersion() {
            return refreshVersion;
        }

        public Properties getProperties() {
            // A copy is returned each time, so a caller cannot change the view.
            Properties copy = new Properties();
            copy.putAll(properties);
            return copy;
        }

        public long getPropertiesVersion() {
            return propertiesVersion;
        }
    }

    /**
     * Opens the repository kept in the directory, creating the directory if needed.
     */
    public FileWrapperRepository(File directory) throws LeSelectException {
        this.directory = directory;
        // An existing directory is used as it is. The repository cannot open if the directory
        // cannot be created.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new LeSelectException("Cannot create the connector repository directory " + directory);
        }
        reload();
        TraceLog.S("Connector repository " + directory + ": " + entries.size() + " connector(s)");
    }

    /**
     * Reads the files again before each use: the servers of a cluster share the directory, so a
     * connector another server created or changed is seen here.
     */
    private void reload() throws LeSelectException {
        // Cleared first, so a connector whose file another server deleted disappears here too.
        entries.clear();
        File[] files = directory.listFiles();
        for (File file : files) {
            if (file.getName().endsWith(SUFFIX)) {
                Entry e = read(file);
                entries.put(e.name, e);
            }
        }
    }

    private Entry read(File file) throws LeSelectException {
        Properties p = new Properties();
        try {
            InputStream in = new FileInputStream(file);
            try {
                p.load(in);
            } finally {
                in.close();
            }
        } catch (IOException ex) {
            throw new LeSelectException("Cannot read the connector file " + file, ex);
        }
        Entry e = new Entry();
        String fileName = file.getName();
        // For example, "abc.properties" gives the ID "abc".
        e.id = fileName.substring(0, fileName.length() - SUFFIX.length());
        e.name = p.getProperty(NAME);
        e.definition = p.getProperty(DEFINITION);
        // A missing version or time reads as 0. A value that is not a number throws
        // NumberFormatException.
        e.definitionVersion = Long.parseLong(p.getProperty(DEFINITION_VERSION, "0"));
        e.propertiesVersion = Long.parseLong(p.getProperty(PROPERTIES_VERSION, "0"));
        e.refreshVersion = Long.parseLong(p.getProperty(REFRESH_VERSION, "0"));
        e.modificationTime = Long.parseLong(p.getProperty(MODIFICATION_TIME, "0"));
        // Keys with neither prefix, such as the fixed ones, are not copied into options or
        // properties.
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith(OPTION)) {
                e.options.put(key.substring(OPTION.length()), p.getProperty(key));
            } else if (key.startsWith(PROPERTY)) {
                e.properties.setProperty(key.substring(PROPERTY.length()), p.getProperty(key));
            }
        }
        return e;
    }

    private void write(Entry e) throws LeSelectException {
        // Every write stamps the time, including a rename or a refresh.
        e.modificationTime = System.currentTimeMillis();
        Properties p = new Properties();
        p.setProperty(NAME, e.name);
        p.setProperty(DEFINITION, e.definition);
        p.setProperty(DEFINITION_VERSION, String.valueOf(e.definitionVersion));
        p.setProperty(PROPERTIES_VERSION, String.valueOf(e.propertiesVersion));
        p.setProperty(REFRESH_VERSION, String.valueOf(e.refreshVersion));
        p.setProperty(MODIFICATION_TIME, String.valueOf(e.modificationTime));
        for (Map.Entry<String, String> o : e.options.entrySet()) {
            // Null option values are left out, since Properties does not accept null values.
            if (o.getValue() != null) p.setProperty(OPTION + o.getKey(), o.getValue());
        }
        for (String key : e.properties.stringPropertyNames()) {
            p.setProperty(PROPERTY + key, e.properties.getProperty(key));
        }
        // Written to a temporary file first, so a failure leaves the previous file intact.
        File file = new File(directory, e.id + SUFFIX);
        File tmp = new File(directory, e.id + ".tmp");
        try {
            OutputStream out = new FileOutputStream(tmp);
            try {
                p.store(out, "connector " + e.name);
            } finally {
                out.close();
            }
        } catch (IOException ex) {
            // The partial temporary file is removed, and the previous connector file stays as it
            // was.
            tmp.delete();
            throw new LeSelectException("Cannot write the connector file " + file, ex);
        }
        // The old file is deleted first, since File.renameTo may fail when the target exists on
        // some platforms.
        if ((file.exists() && !file.delete()) || !tmp.renameTo(file)) {
            throw new LeSelectException("Cannot write the connector file " + file);
        }
    }

    /**
     * The list is a snapshot, so later reloads do not affect the iterator. It is unmodifiable, so
     * remove throws.
     */
    public synchronized Iterator<WrapperReference> getWrapperReferences() throws LeSelectException {
        reload();
        List<WrapperReference> refs = new ArrayList<WrapperReference>();
        for (String name : entries.keySet()) {
            refs.add(new WrapperReference(name));
        }
        return Collections.unmodifiableList(refs).iterator();
    }

    /**
     * The ID is looked up by scanning all entries. Returns null when no file has that ID.
     */
    public synchronized WrapperReference getWrapperReference(String id) throws LeSelectException {
        reload();
        for (Entry e : entries.values()) {
            if (e.id.equals(id)) return new WrapperReference(e.name);
        }
        return null;
    }

    /**
     * @return the new configuration, or null if a connector of that name exists
     */
    public synchronized WrapperConfiguration create(WrapperReference reference, String definition,
            Map<String, String> options) throws LeSelectException {
        reload();
        // Names are unique. A duplicate name returns null here, whereas rename throws.
        if (entries.containsKey(reference.getName())) return null;
        Entry e = new Entry();
        // A random ID names the file, so the file keeps its name when the connector is renamed.
        e.id = UUID.randomUUID().toString();
        e.name = reference.getName();
        e.definition = definition;
        if (options != null) e.options.putAll(options);
        // Written before being added to the map, so a failed write leaves the map unchanged.
        write(e);
        entries.put(e.name, e);
        return new Configuration(e);
    }

    /**
     * @return the new configuration, or null if there is no such connector
     */
    public synchronized WrapperConfiguration alter(WrapperReference reference, String definition)
            throws LeSelectException {
        reload();
        Entry e = entries.get(reference.getName());
        if (e == null) return null;
        // The in-memory change is undone if the write fails. The definition version starts at 0
        // and becomes 1 at the first alter.
        String old = e.definition;
        e.definition = definition;
        e.definitionVersion++;
        try {
            write(e);
        } catch (LeSelectException ex) {
            e.definition = old;
            e.definitionVersion--;
            throw ex;
        }
        return new Configuration(e);
    }

    /**
     * @return the configuration with a new refresh version, or null if there is no such connector
     */
    public synchronized WrapperConfiguration refresh(WrapperReference reference) throws LeSelectException {
        reload();
        Entry e = entries.get(reference.getName());
        if (e == null) return null;
        // Only the refresh version changes. The definition and properties stay as they are.
        e.refreshVersion++;
        try {
            write(e);
        } catch (LeSelectException ex) {
            e.refreshVersion--;
            throw ex;
        }
        return new Configuration(e);
    }

    /**
     * @return the configuration under the new name, or null if there is no such connector
     */
    public synchronized WrapperConfiguration rename(WrapperReference reference,
            WrapperReference newReference) throws LeSelectException {
        reload();
        Entry e = entries.get(reference.getName());
        if (e == null) return null;
        // Renaming to the current name also throws, since that name is already in the map.
        if (entries.containsKey(newReference.getName())) {
            throw new LeSelectException("Connector '" + newReference + "' already exists");
        }
        e.name = newReference.getName();
        try {
            write(e);
        } catch (LeSelectException ex) {
            e.name = reference.getName();
            throw ex;
        }
        // The map is only updated after a successful write, so a failure keeps the old name.
        entries.remove(reference.getName());
        entries.put(e.name, e);
        return new Configuration(e);
    }

    /**
     * @return the configuration of the dropped connector, or null if there is no such connector
     */
    public synchronized WrapperConfiguration drop(WrapperReference reference) throws LeSelectException {
        reload();
        Entry e = entries.get(reference.getName());
        if (e == null) return null;
        // If the file is already gone, the connector is still removed from the map.
        File file = new File(directory, e.id + SUFFIX);
        if (file.exists() && !file.delete()) {
            throw new LeSelectException("Cannot delete the connector file " + file);
        }
        entries.remove(reference.getName());
        return new Configuration(e);
    }

    /**
     * @return the configuration, or null if there is no such connector
     */
    public synchronized WrapperConfiguration getWrapperConfiguration(WrapperReference reference)
            throws LeSelectException {
        reload();
        Entry e = entries.get(reference.getName());
        return e == null ? null : new Configuration(e);
    }

    /**
     * The options name the connector with "USE &lt;ID or name&gt;".
     *
     * @return the name of that connector, or null if none is named or it does not exist
     */
    public synchronized String getWrapperNameFromRepositoryOptions(String options) throws LeSelectException {
        reload();
        // For example, "USE = 'abc';" gives the tokens "USE" and "'abc'".
        String[] tokens = options.trim().split("[\\s,;=]+");
        // The loop stops one token early, so a USE is always followed by a token. Only the first
        // USE counts.
        for (int i = 0; i < tokens.length - 1; i++) {
            if (tokens[i].equalsIgnoreCase("USE")) {
                // Strips at most one quote at each end: "'abc'" becomes abc.
                String id = tokens[i + 1].replaceAll("^[\"']|[\"']$", "");
                // The token is tried as an ID first, then as a name.
                WrapperReference wr = getWrapperReference(id);
                if (wr != null) return wr.getName();
                return entries.containsKey(id) ? id : null;
            }
        }
        return null;
    }

    public synchronized Map<WrapperReference, WrapperConfiguration> getWrapperReferenceConfigurationMap(
            List<WrapperReference> refs) throws LeSelectException {
        reload();
        Map<WrapperReference, WrapperConfiguration> map = new HashMap<WrapperReference, WrapperConfiguration>();
        for (WrapperReference wr : refs) {
            Entry e = entries.get(wr.getName());
            // References with no connector are left out of the map.
            if (e != null) map.put(wr, new Configuration(e));
        }
        return map;
    }

    /**
     * @return the time of the last change, or null if there is no such connector
     */
    public synchronized Long getWrapperModificationTime(WrapperReference reference) throws LeSelectException {
        reload();
        Entry e = entries.get(reference.getName());
        return e == null ? null : Long.valueOf(e.modificationTime);
    }

    /**
     * Replaces the custom properties; null removes them.
     *
     * @return the new configuration, or null if there is no such connector
     */
    public synchronized WrapperConfiguration setProperties(WrapperReference reference,
            Properties properties) throws LeSelectException {
        reload();
        Entry e = entries.get(reference.getName());
        if (e == null) return null;
        Properties old = e.properties;
        // A new object rather than clear(), so the old properties can be restored if the write
        // fails. stringPropertyNames also copies the defaults of the argument.
        e.properties = new Properties();
        if (properties != null) {
            for (String key : properties.stringPropertyNames()) {
                e.properties.setProperty(key, properties.getProperty(key));
            }
        }
        e.propertiesVersion++;
        try {
            write(e);
        } catch (LeSelectException ex) {
            e.properties = old;
            e.propertiesVersion--;
            throw ex;
        }
        return new Configuration(e);
    }

    public synchronized boolean containsProperties(WrapperReference reference) throws LeSelectException {
        reload();
        Entry e = entries.get(reference.getName());
        // False both for an unknown connector and for one with no custom properties.
        return e != null && !e.properties.isEmpty();
    }

    /** Every change is already on disk, so nothing is left to release. */
    public void shutdown() {
    }
}
