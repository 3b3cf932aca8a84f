package com.cyretra.mlogger;

/**
 * Interface definition for Message Builders.
 * A Message Builder provides the log message only when it is actually needed,
 * i.e. after the level check of the log entry has passed.
 * 
 */
public interface IMessageBuilder {

    /**
     * Method to retrieve the message.
     * @return the message
     */
    public String getMessage();

}
