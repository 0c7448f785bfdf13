/*
 * Renders a category as one delimited line. The line holds the definition name, then the joined
 * identifier elements, then each message's optional timestamp and optional value, with each field
 * followed by the separator. A CategoryIdFormatter built with the same separator produces the
 * identifier part. A null message adds only an empty field, so later columns keep their positions.
 * When normalize is set, a value whose definition reports special characters is CSV-quoted through
 * Utils.
 */
package com.torvevia.datafederator.server.util.monitoring.format;

import com.torvevia.datafederator.server.util.monitoring.Category;
import com.torvevia.datafederator.server.util.monitoring.CategoryId;
import com.torvevia.datafederator.server.util.monitoring.Message;
import com.torvevia.datafederator.server.util.monitoring.MessageDef;

public class CategoryFormatter implements Formatter<Category> {

    private CategoryIdFormatter categoryIdFormatter;

    private char separator;

    private char escape;

    private boolean normalize;

    public CategoryFormatter(char separator, char escape, boolean normalize) {
        this.separator = separator;
        this.escape = escape;
        this.normalize = normalize;
        this.categoryIdFormatter = new CategoryIdFormatter(this.separator);
    }

    @SuppressWarnings("boxing")
    public String format(Category category) {

        StringBuilder sb = new StringBuilder();

        sb.append(category.getCategoryDef().getName());
        sb.append(this.separator);

        CategoryId id = category.getId();
        sb.append(this.categoryIdFormatter.format(id));
        sb.append(this.separator);

        for (Message message : category) {
            if (message == null) {
                sb.append(this.separator);
                continue;
            }

            MessageDef messageDef = message.getMessageDef();
            if (messageDef.hasTimestamp()) {
                long timestamp = message.getTimestamp();
                // -1 marks an absent timestamp: the field stays empty, but its separator is still
                // written so the columns stay aligned.
                if (timestamp != -1) {
                    sb.append(Utils.getTimestampJDBCString(timestamp));
                }
                sb.append(this.separator);
            }

            if (messageDef.hasValue()) {
                Object value = message.getValue();
                if (value != null) {
                    if (messageDef.containsSpecialCharacter() && normalize) {
                        sb.append(Utils.getCsvQuotedString(value.toString()));
                    } else {
                        sb.append(message.getValue());
                    }
                }
                sb.append(this.separator);
            }
        }

        // removes last separator
        sb.setLength(sb.length() - 1);

        return sb.toString();
    }

}
