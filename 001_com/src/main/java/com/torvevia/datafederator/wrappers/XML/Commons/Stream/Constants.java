/*
 * Package-private defaults shared by the stream classes: patterns and locale for dates, times and
 * numbers, starting row and column indexes of 1, and fallback host, port and string size.
 * DEFAULT_FTP_PORT is the port FtpFileInputStreamList keeps when it is given -1.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.Stream;

import java.util.Locale;

class Constants {
     static final int DEFAULT_HEADER = 0;
     static final String DEFAULT_COLUMN_SEPARATOR = " ";
     static final Locale DEFAULT_LOCALE = Locale.ENGLISH;
     static final String DEFAULT_DATE_FORMAT = "M/d/yy";
     static final String DEFAULT_TIME_FORMAT = "h:m a";
     /**
      * Date and time patterns joined by a space, giving M/d/yy h:m a.
      */
     static final String DEFAULT_TIMESTAMP_FORMAT = DEFAULT_DATE_FORMAT + ' ' +
         DEFAULT_TIME_FORMAT;
     static final String DEFAULT_NUMBER_PATTERN =
         "#,###.####################";
     static final int DEFAULT_COLUMN_TYPE = 4;
     static final String DEFAULT_COLUMN_NAME_PREFIX = "Column";
     static final int INITIAL_COLUMN_NUMBER = 1;
     static final int INITIAL_ROW_NUMBER = 1;
	 static final String DEFAULT_HOST = "localhost";
	 static final int DEFAULT_FTP_PORT = 21;
	 static final int DEFAULT_HTTP_PORT = 80;
	 static final int DEFAULT_STRING_SIZE = 255;

    
}
