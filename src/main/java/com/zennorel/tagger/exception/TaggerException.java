/*
 * Checked exception for tagger errors, with or without a message.
 */
package com.zennorel.tagger.exception;

public final class TaggerException extends Exception {

	public TaggerException() {
		super();
	}

	public TaggerException(final String message) {
		super(message);
	}

}
