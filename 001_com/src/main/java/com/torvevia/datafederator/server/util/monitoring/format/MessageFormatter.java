package com.torvevia.datafederator.server.util.monitoring.format;

import com.torvevia.datafederator.server.util.monitoring.Message;
import com.torvevia.datafederator.server.util.monitoring.MessageDef;

/**
 * Renders one message as index, timestamp, parent category id and value, each present part except
 * the value followed by the separator.
 */
public class MessageFormatter implements Formatter<Message> {
	private char separator = ' ';
	private char escape = '\\';
	private boolean normalize;
	private CategoryIdFormatter categoryIdFormatter;

	public MessageFormatter(char separator, char escape, boolean normalize) {
		this.separator = separator;
		this.escape = escape;
		this.normalize = normalize;
		this.categoryIdFormatter = new CategoryIdFormatter(this.separator);
	}

	/**
	 * Gives the textual representation of the message; the representation is
	 * built as follows:
	 * [MESSAGE_INDEX]{separator}[TIMESTAMP]{separator}[CATEGORY_ID]{separator}[VALUE]
	 * 
	 * @param message
	 * @return the message representation, null if the message is null
	 */
	public String format(Message message) {

		if (message == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		MessageDef messageDef = message.getMessageDef();

		// Append index
		sb.append(messageDef.getGlobalId());
		sb.append(this.separator);

		// timestamp
		if (messageDef.hasTimestamp()) {
			sb.append(message.getTimestamp());
			sb.append(this.separator);
		}

		// Message id (parent category index present)
		if (messageDef.getCategoryDef().getIdLength() > 0) {
			sb.append(this.categoryIdFormatter.format(message.getParentId()));
			sb.append(this.separator);
		}

		// value
		if (messageDef.hasValue()) {
			if (messageDef.containsSpecialCharacter() && normalize) {
				// The value is cast to String here, so normalizing requires string values.
				sb.append(
						Utils.getNormalizedString((String) message.getValue(), this.separator, this.escape, false));
			} else {
				// A null value adds nothing, leaving the line ending with the separator.
				if (message.getValue() != null) {
					sb.append(message.getValue().toString());
				}
			}
		}

		return sb.toString();
	}

}
