/*
 * Unchecked exception for failures while building a shape; each of its four constructors passes
 * the message and cause straight to RuntimeException, so callers need not declare it.
 */
package com.calvovel.im.common.draw.exception;

public class ShapeCreateException extends RuntimeException {

	private static final long serialVersionUID = -5028698906454379175L;

	public ShapeCreateException() {
        super();
    }

    public ShapeCreateException(String detailMessage) {
        super(detailMessage);
    }

    public ShapeCreateException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ShapeCreateException(Throwable throwable) {
        super(throwable);
    }
}
