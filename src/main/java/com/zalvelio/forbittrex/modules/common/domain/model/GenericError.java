/*
 * An error value for display. The code is set only by a constructor and has no getter, and the
 * message stays null until setMessage is called.
 */
package com.zalvelio.forbittrex.modules.common.domain.model;

/**
 * An error handed to the screens: an optional code and the message shown to the user.
 */
public class GenericError {

    private String code;
    private String message;

    public GenericError() {
    }

    public GenericError(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
