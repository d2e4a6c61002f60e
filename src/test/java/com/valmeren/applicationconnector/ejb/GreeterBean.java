package com.valmeren.applicationconnector.ejb;

/** The test session bean: counts its greetings. */
public class GreeterBean
{
    private int count;

    /**
     * Runs when the home's create makes the bean, so each created bean starts at 0.
     */
    public void ejbCreate()
    {
        count = 0;
    }

    public String greet(String name)
    {
        // Incremented before use, so the first greeting ends in "#1".
        count++;
        return "hello " + name + " #" + count;
    }
}
