/*
 * Serializable session states: each gives a successor on timeout, cancel, plain advance or a user
 * action, and reports its side.
 */
package com.calvovel.im.common.presence;

import java.io.Serializable;

public interface QAStatusType extends Serializable
{
    public abstract QAStatusType timeout();

    public abstract QAStatusType cancel();

    public abstract QAStatusType next();
    
    public abstract QAStatusType next(UserAction command);
    
    public abstract QAStatusTypeIdentityType getQAStatusTypeIdentityType();
}
