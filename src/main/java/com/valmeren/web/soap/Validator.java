package com.valmeren.web.soap;

/**
 * Interface that all Validators should implement.
 */

public interface Validator 
{
    /**
     * Returns true only when the password is accepted for the user.
     */
    public boolean validate(String user, String password);
}
