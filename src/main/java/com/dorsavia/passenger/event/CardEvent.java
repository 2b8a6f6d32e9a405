package com.dorsavia.passenger.event;

import java.util.Collections;
import java.util.Set;

/**
 * News about the stored payment cards. cardIds holds the ids concerned (may be null), requestId
 * the request id, errorMessage the text to show on ERROR.
 */
public class CardEvent {

	public enum TYPE {
		NEW_OR_UPDATED,
		DELETED,
		ERROR
	}

	public final TYPE type;
	public final Set<String> cardIds;
	public final int requestId;
	public final String errorMessage;

	public CardEvent(TYPE type, Set<String> cardIds, int requestId, String errorMessage) {
		this.type = type;
		this.cardIds = cardIds;
		this.requestId = requestId;
		this.errorMessage = errorMessage;
	}

	public CardEvent(TYPE type, String cardId, int requestId, String errorMessage) {
		// A null cardId gives a null set, not an empty one, so readers must check cardIds for
		// null. A given id becomes a one-element set.
		this(type, cardId != null ? Collections.singleton(cardId) : null, requestId, errorMessage);
	}
}
