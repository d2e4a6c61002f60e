/*
 * Checked exception that carries the client request it concerns and a message. The message is kept
 * in its own field rather than passed to Exception, so getMessage returns null.
 */
package com.valmeren.applicationconnector.catsclouder;

import com.valmeren.applicationconnector.catsclouder.interfaces.IClientRequest;

public class CatsClouderException extends Exception { 
    private String message = null;
    private IClientRequest request = null;

    public CatsClouderException (IClientRequest request, String message) {
        this.request = request;
        this.message = message;
    }

    public String getExceptionMessage() {
        return message;
    }

    public IClientRequest getClientRequest() {
        return request;
    }
}
