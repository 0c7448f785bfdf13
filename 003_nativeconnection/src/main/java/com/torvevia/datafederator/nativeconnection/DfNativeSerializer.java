/*
 * Stores a native data source as a zip archive with exactly two entries: "source.properties" holds
 * the name, description, type, system and catalog values, then "definition.xml" holds whatever the
 * source definer exports. The properties object and the definer field are the instance state
 * shared by the setters, load and save. The type property is written only by setSourceDefiner,
 * which derives it from the definer's class; on a full load the stored type picks which factory
 * builds a new definer. Header loads read only the first entry, and backup/restore round-trip the
 * archive through a byte array.
 */
package com.torvevia.datafederator.nativeconnection;

import com.torvevia.datafederator.nativeconnection.internal.NestedException;
import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefiner;
import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException;
import com.torvevia.datafederator.sourcedefiner.connection.QueryServerConnectionFactory;
import com.torvevia.datafederator.sourcedefiner.definers.csbased.CSBasedSourceDefiner;
import com.torvevia.datafederator.sourcedefiner.definers.csbased.CSBasedSourceDefinerFactory;
import com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWSourceDefiner;
import com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWSourceDefinerFactory;
import com.torvevia.datafederator.sourcedefiner.definers.sas.SASSourceDefiner;
import com.torvevia.datafederator.sourcedefiner.definers.sas.SASSourceDefinerFactory;
import com.torvevia.datafederator.sourcedefiner.definers.xml.XMLSourceDefiner;
import com.torvevia.datafederator.sourcedefiner.definers.xml.XMLSourceDefinerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class DfNativeSerializer {

    /**
     * Unchecked; load throws it when the archive is empty, is missing an entry, or has entries
     * with unexpected names or order.
     */
    public static class InvalidFileFormatException extends RuntimeException {

        private static final long serialVersionUID = 6915554566088971906L;

        public InvalidFileFormatException(final String message, final Throwable cause) {
            super(message, cause);
        }

        public InvalidFileFormatException() {
            super();
        }

        public InvalidFileFormatException(final String message) {
            super(message);
        }

        public InvalidFileFormatException(final Throwable cause) {
            super(cause);
        }

    }

    /**
     * Drops everything written before the first line separator, i.e. the
     * leading comment line that Properties.store always emits.
     */
    private static class CommentFilterOutputStream extends OutputStream {

        /**
         * Searches for tofind within bytes[off, off+len) and returns its absolute index, or -1.
         * Example: bytes "#x\r\nk=v" with off 0, len 7 and tofind "\r\n" matches at i=2 and
         * returns 2. tofind must be non-empty because tofind[0] is read.
         */
        private static int find(final byte[] bytes, final int off, final int len, final byte[] tofind) {
            final int end = off + len;
            // Rejects a range that runs past the array before scanning, rather than failing
            // partway through the loop.
            if (bytes.length < end) {
                throw new ArrayIndexOutOfBoundsException();
            }
            final byte first = tofind[0];
            final int tofindlen = tofind.length;
            for (int i = off; i < end; i++) {
                if (bytes[i] == first) {
                    if (tofindlen == 1) {
                        return i;
                    }
                    // A first-byte match too close to end to hold the whole pattern ends the
                    // search with -1, so a separator split across two write calls is not detected.
                    if (i + tofindlen > end) {
                        return -1;
                    }
                    int j = 1;
                    while ((j < tofindlen) && (bytes[i + j] == tofind[j])) {
                        ++j;
                    }
                    if (j == tofindlen) {
                        return i;
                    }
                }
            }
            return -1;
        }

        private OutputStream outputStream;

        private byte[] lineSeparator;

        /**
         * Becomes true once the first separator has gone by; after that, every array write is
         * forwarded unchanged.
         */
        private boolean skiped = false;

        public CommentFilterOutputStream(final OutputStream outputStream) {
            this.outputStream = outputStream;
            try {
                // Properties.store ends each line with the platform line separator and writes
                // ISO-8859-1 bytes, so this is the byte sequence to look for.
                final String ls = System.getProperty("line.separator");
                lineSeparator = ls.getBytes("ISO-8859-1");
            } catch (final UnsupportedEncodingException ex) {
                throw NestedException.create(ex);
            }
        }

        @Override
        public void write(final byte[] buffer, int off, int len) throws IOException {
            if (!skiped) {
                final int lsIndex = find(buffer, off, len, lineSeparator);
                // A chunk with no separator is still part of the comment line, so it is discarded
                // whole.
                if (lsIndex < 0) {
                    return;
                }
                skiped = true;
                // Keeps only the bytes after the separator. Example: off 0, len 20 and a one-byte
                // separator at index 9 give len 20+0-10 = 10 and off 10, so bytes 10 to 19 are
                // forwarded.
                len = len + off - (lsIndex + lineSeparator.length);
                off = lsIndex + lineSeparator.length;
            }
            outputStream.write(buffer, off, len);
        }

        @Override
        public void write(final int b) throws IOException {
            outputStream.write(b);
        }

        @Override
        public void flush() throws IOException {
            outputStream.flush();

        }

        @Override
        public void close() throws IOException {
            outputStream.close();
        }

    }

    private static final String NAME_PROPERTY = "name";

    private static final String DESCRIPTION_PROPERTY = "description";

    private static final String TYPE_PROPERTY = "type";

    private static final String SYSTEM_PROPERTY = "system";

    private static final String CATALOG_PROPERTY = "catalog";

    /**
     * The two entry names and their order are fixed: load accepts only the properties entry first
     * and the definition entry second.
     */
    private static final String PROPERTIES_ENTRY = "source.properties";

    private static final String DEFINITION_ENTRY = "definition.xml";

    /**
     * Maps a definer to its type by checking its class with instanceof; a null definer or an
     * unsupported class throws IllegalArgumentException.
     */
    public static DfNativeType getType(final DataFederatorSourceDefiner definer) {
        if (definer == null) {
            throw new IllegalArgumentException();
        }
        final DfNativeType type;
        if (definer instanceof CSBasedSourceDefiner) {
            type = DfNativeType.CS;
        } else if (definer instanceof SapNWSourceDefiner) {
            type = DfNativeType.SAP_NW;
        } else if (definer instanceof SASSourceDefiner) {
            type = DfNativeType.SAS;
        } else if (definer instanceof XMLSourceDefiner) {
            type = DfNativeType.XML;
        } else {
            throw new IllegalArgumentException(definer.getClass().getName());
        }
        return type;
    }

    /**
     * Builds a fresh definer from the matching factory, the inverse of getType(definer); a null
     * type makes the switch throw NullPointerException.
     */
    public static DataFederatorSourceDefiner createSourceDefiner(final DfNativeType type) {
        final DataFederatorSourceDefiner definer;
        switch (type) {
        case CS:
            definer = (DataFederatorSourceDefiner) CSBasedSourceDefinerFactory.getInstance().createSourceDefiner();
            break;
        case SAP_NW:
            definer = (DataFederatorSourceDefiner) SapNWSourceDefinerFactory.getInstance().createSourceDefiner();
            break;
        case SAS:
            definer = (DataFederatorSourceDefiner) SASSourceDefinerFactory.getInstance().createSourceDefiner();
            break;
        case XML:
            definer = (DataFederatorSourceDefiner) XMLSourceDefinerFactory.getInstance().createSourceDefiner();
            break;
        default:
            throw new IllegalArgumentException(type.name());
        }
        return definer;
    }

    public static DfNativeSerializer create() {
        return new DfNativeSerializer();
    }

    /**
     * Holds the header values; a missing key means the value is unset.
     */
    private Properties properties = new Properties();

    private DataFederatorSourceDefiner sourceDefiner;

    private DfNativeSerializer() {
    }

    public String getName() {
        return properties.getProperty(NAME_PROPERTY);
    }

    public void setName(final String name) {
        setProperty(NAME_PROPERTY, name);
    }

    public String getDescription() {
        return properties.getProperty(DESCRIPTION_PROPERTY);
    }

    public void setDescription(final String description) {
        setProperty(DESCRIPTION_PROPERTY, description);
    }

    /**
     * The URI is stored as its string form, so stored text that is not a valid URI makes
     * URI.create throw IllegalArgumentException.
     */
    public URI getSystem() {
        final String system = properties.getProperty(SYSTEM_PROPERTY);
        return (system == null) ? null : URI.create(system);
    }

    public void setSystem(final URI system) {
        setProperty(SYSTEM_PROPERTY, (system == null) ? null : system.toString());
    }

    public String getCatalog() {
        return properties.getProperty(CATALOG_PROPERTY);
    }

    public void setCatalog(final String catalog) {
        setProperty(CATALOG_PROPERTY, catalog);
    }

    /**
     * If no type has been set or loaded, the id is null and DfNativeType.getType throws
     * IllegalArgumentException.
     */
    public DfNativeType getType() {
        final String id = properties.getProperty(TYPE_PROPERTY);
        return DfNativeType.getType(id);
    }

    public DataFederatorSourceDefiner getSourceDefiner() {
        return sourceDefiner;
    }

    /**
     * The type is derived before the field is assigned, so a null or unsupported definer throws
     * and leaves both the type and the definer as they were.
     */
    public void setSourceDefiner(final DataFederatorSourceDefiner definer) {
        setType(getType(definer));
        sourceDefiner = definer;
    }

    /**
     * A full load needs the factory because it opens a newly created definer with it.
     */
    public void load(final QueryServerConnectionFactory cnxFactory, final File file) throws IOException {
        if ((cnxFactory == null) || (file == null)) {
            throw new IllegalArgumentException();
        }
        load(cnxFactory, file, false);
    }

    /**
     * A null factory is fine here because header mode never reaches loadDefiner.
     */
    public void loadHeader(final File file) throws IOException {
        load(null, file, true);
    }

    /**
     * Closes the file stream even when loading fails.
     */
    protected void load(final QueryServerConnectionFactory cnxFactory, final File file, final boolean header)
            throws IOException {
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            load(cnxFactory, is, header);
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    public void load(final QueryServerConnectionFactory cnxFactory, final InputStream stream) throws IOException {
        if ((cnxFactory == null) || (stream == null)) {
            throw new IllegalArgumentException();
        }
        load(cnxFactory, stream, false);
    }

    public void loadHeader(final InputStream stream) throws IOException {
        load(null, stream, true);
    }

    protected void load(final QueryServerConnectionFactory cnxFactory, final InputStream stream, final boolean header)
            throws IOException {
        // State is cleared first, so a load that fails partway leaves whatever was read up to that
        // point instead of the earlier contents.
        properties.clear();
        sourceDefiner = null;
        // The caller's stream is wrapped but not closed here; the caller still owns it.
        final ZipInputStream zis = new ZipInputStream(stream);
        final ZipEntry firstEntry = zis.getNextEntry();
        if (firstEntry == null) {
            throw new InvalidFileFormatException();
        }
        final String propertiesEntryName = firstEntry.getName();
        if (!PROPERTIES_ENTRY.equals(propertiesEntryName)) {
            throw new InvalidFileFormatException("Invalid header stream name " + propertiesEntryName);
        }
        // ZipInputStream returns only the current entry's bytes until the next getNextEntry, so
        // Properties.load stops at the end of the header entry.
        loadProperties(zis);
        if (!header) {
            final ZipEntry secondEntry = zis.getNextEntry();
            if (secondEntry == null) {
                throw new InvalidFileFormatException();
            }
            final String definitionEntryName = secondEntry.getName();
            if (!DEFINITION_ENTRY.equals(definitionEntryName)) {
                throw new InvalidFileFormatException("Invalid definition stream name " + definitionEntryName);
            }
            loadDefiner(cnxFactory, zis);
        }
    }

    public void save(final File file) throws IOException {
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            save(os);
        } finally {
            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * A source definer must be set first, or exportDefinition is called on null. finish writes the
     * zip directory without closing the caller's stream.
     */
    public void save(final OutputStream stream) throws IOException {
        final ZipOutputStream os = new ZipOutputStream(stream);
        final ZipEntry propertiesEntry = new ZipEntry(PROPERTIES_ENTRY);
        os.putNextEntry(propertiesEntry);
        // Properties.store writes a timestamp comment line even when the comment is null; the
        // filter drops that line so the entry holds only key=value lines.
        properties.store(new CommentFilterOutputStream(os), null);
        final ZipEntry definitionEntry = new ZipEntry(DEFINITION_ENTRY);
        os.putNextEntry(definitionEntry);
        sourceDefiner.exportDefinition(os);
        os.finish();
    }

    /**
     * Saves into memory; because the method declares no checked exception, the IOException is
     * rethrown through NestedException.create.
     */
    public byte[] backup() {
        final ByteArrayOutputStream backup = new ByteArrayOutputStream();
        try {
            save(backup);
        } catch (final IOException ex) {
            throw NestedException.create(ex);
        }
        return backup.toByteArray();
    }

    /**
     * Loads in header mode, so only the properties are restored: the definition entry is not read,
     * and load leaves the definer null.
     */
    public void restore(final byte[] buffer) {
        final ByteArrayInputStream stream = new ByteArrayInputStream(buffer);
        try {
            load(null, stream, true);
        } catch (final IOException ex) {
            throw NestedException.create(ex);
        }
    }

    /**
     * Null and empty values both remove the key, so for example setCatalog("") makes getCatalog()
     * return null instead of "".
     */
    private void setProperty(final String name, final String value) {
        if ((value == null) || (value.length() == 0)) {
            properties.remove(name);
        } else {
            properties.setProperty(name, value);
        }
    }

    private void setType(final DfNativeType type) {
        setProperty(TYPE_PROPERTY, type.getId());
    }

    private void loadProperties(final InputStream stream) throws IOException {
        properties.load(stream);
    }

    /**
     * Called only from load, after the definer was cleared, so a new definer is created for the
     * stored type and opened with the factory before the definition is imported. Definer
     * exceptions are rethrown through NestedException.create.
     */
    private void loadDefiner(final QueryServerConnectionFactory cnxFactory, final InputStream stream)
            throws IOException {
        final DfNativeType type = getType();
        try {
            if (sourceDefiner == null) {
                sourceDefiner = DfNativeSerializer.createSourceDefiner(type);
                sourceDefiner.open(cnxFactory);
            }
            sourceDefiner.importDefinition(stream);
        } catch (final DataFederatorSourceDefinerException ex) {
            throw NestedException.create(ex);
        }
    }

}
