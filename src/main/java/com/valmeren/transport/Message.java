package com.valmeren.transport;

import java.io.UnsupportedEncodingException;

/**
 *   A raw message with its list of recipients
 */
public class Message
{
    private byte[] text;
    private String[] targets;

    public Message(byte[] text)
    {
        this.text = text;
    }

    /**
     * Constructs a message from a given byte array, to a given receiver
     * @param text : byte-array message
     * @param target : The distinguished name of an entity
     */
    public Message(byte[] text, String target)
    {
        // A single target is wrapped in a one-element array, so a null target gives an array that
        // holds one null.
        this(text, new String[] { target });
    }

    /**
     * Constructs a message from a given byte array, with a given list of receivers
     * @param text : byte-array message
     * @param targets : an array of distinguished names of recipients
     */
    public Message(byte[] text, String[] targets)
    {
        this(text);
        setTargets(targets);
    }


    /**
     * Set the recipients of the message
     * @param targets : an array of distinguished names of recipients
     */
    public void setTargets(String[] targets)
    {
        // A null list of targets is stored as an empty array, so getTargets never returns null
        // after setTargets.
        if(targets == null)
        {
            targets = new String[0];
        }
        this.targets = targets;
    }

    /**
     * Gets an array of the recipients of the message
     * @return String[] an array of distinguished names of recipients
     */
    public String[] getTargets()
    {
        return targets;
    }

    /**
     * Sets the text of this message
     * @param text The text of the message
     * @see    Message#getText
     */
    public void setText(byte[] text)
    {
        this.text = text;
    }

    /**
     * returns the text of this message
     * @return  Message text
     * @see Message#setText
     */
    public byte[] getText()
    {
        return text;
    }

    /**
     * Only the text bytes are copied, and the copy uses the same targets array as this message.
     */
    public Message copy()
    {
        byte[] text = getText();
        byte[] textCopy = new byte[text.length];
        System.arraycopy(text, 0, textCopy, 0, text.length);

        Message copy = new Message(textCopy, targets);

        return copy;
    }

    public String toString()
    {
        try
        {
            // The text is decoded as UTF-8, and the platform default charset is used only if UTF-8
            // is not supported.
            return new String(text, "UTF-8");
        }
		catch(UnsupportedEncodingException uee)
		{
            return new String(text);
        }
    }
}
