package com.drararix.commons.ex;

/**
 * A rejected request, such as a negative offset; unchecked, so callers need not declare it.
 */
public class BizException extends RuntimeException {

    public BizException(String message) {
        super(message);
    }
}
