package com.dorsavia.passenger.model;

/**
 * A banner message queued by AppController.enqueueNotification: a title and a message, shown red
 * when isError, hidden after autoHideMillis when that is above 0, and the id of the request it
 * answers (-1 for none).
 */
public class NotificationMessage {

	public final String title;
	public final String message;
	public final boolean isError;
	public final int autoHideMillis;
	public final int requestId;

	public NotificationMessage(String title, String message, boolean isError, int autoHideMillis, int requestId) {
		this.title = title;
		this.message = message;
		this.isError = isError;
		this.autoHideMillis = autoHideMillis;
		this.requestId = requestId;
	}

	/**
	 * Two null titles or two null messages count as equal; autoHideMillis and requestId are not
	 * compared.
	 */
	public boolean sameAs(NotificationMessage other) {
		// Each group of three clauses is null-safe equality: both null, or both non-null and
		// equal. A null title and an empty title therefore differ.
		return other != null
			&& isError == other.isError
			&& (title != null || other.title == null) && (title == null || other.title != null) && (title == null || title.equals(other.title))
			&& (message != null || other.message == null) && (message == null || other.message != null) && (message == null || message.equals(other.message));
	}

}
