package com.calvovel.im.common.presence;

/**
 * A user's action that moves a question to its next state; no action is defined yet, and every
 * next(UserAction) gives null.
 */
public enum UserAction {
}
