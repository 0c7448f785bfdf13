/*
 * Reads XML files from a temporary directory the way the connector's scan does, then checks the
 * rows, the parse error and the no-match error. rows opens a stream list over the files that match
 * a pattern. It feeds each stream in turn to one result set built for the order elements and two
 * column paths, and collects id:name strings.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.XResultSet;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.XResultSetFactory;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.XTuple;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Local XML files read as rows the way a scan of the XML connector does: the stream list of the
 * files matching the pattern, then a result set over the table and column paths.
 */
class XMLFileRowsTest {

    @TempDir
    Path dir;

    private List<String> rows(String file) throws Exception {
        // The pattern selects files in dir; with no match the failure surfaces inside rows as an
        // XMLException.
        InputStreamList isl = XMLInputStreamListFactory.createInputStreamList(dir.toString(), file, null);
        isl.open();
        XResultSet rs = new XResultSetFactory(XmlPullParserFactory.newInstance().newPullParser()).createRS(
                "/orders/order", new String[] { "/orders/order/@id", "/orders/order/name/text()" },
                new String[] { "ID", "NAME" });
        List<String> rows = new ArrayList<String>();
        while (isl.hasMoreStreams()) {
            // The same result set is reopened on each stream, so rows from every matching file
            // land in one list.
            rs.open(isl.getNextStream(), "UTF-8");
            while (rs.hasNext()) {
                XTuple t = rs.next();
                // Values are indexed from 1 in column-path order: 1 is the id attribute, 2 the
                // name text.
                rows.add(t.getValue(1) + ":" + t.getValue(2));
            }
        }
        return rows;
    }

    @Test
    void readsTheRowsOfTheMatchingFilesInNameOrder() throws Exception {
        Files.write(dir.resolve("b.xml"), "<orders><order id=\"3\"><name>c</name></order></orders>".getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("A.xml"), "<orders><order id=\"1\"><name>a</name></order><order id=\"2\"><name>b</name></order></orders>".getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("c.txt"), "not xml".getBytes(StandardCharsets.UTF_8));
        // The pattern leaves c.txt out, and the two rows of A.xml come before the one row of
        // b.xml.
        assertEquals(List.of("1:a", "2:b", "3:c"), rows("*.xml"));
    }

    @Test
    void malformedFileReportsTheWrapperError() throws Exception {
        // The closing tag nme does not match name, so parsing fails.
        Files.write(dir.resolve("bad.xml"), "<orders><order id=\"1\"><name>a</nme></order></orders>".getBytes(StandardCharsets.UTF_8));
        XMLException e = assertThrows(XMLException.class, () -> rows("bad.xml"));
        assertTrue(e.getMessage().startsWith("Cannot parse the XML document"), e.getMessage());
    }

    @Test
    void patternWithoutMatchIsAnError() {
        XMLException e = assertThrows(XMLException.class, () -> rows("*.xml"));
        assertTrue(e.getMessage().startsWith("No file matches"), e.getMessage());
    }
}
