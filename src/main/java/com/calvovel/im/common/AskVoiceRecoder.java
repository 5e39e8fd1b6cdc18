/*
 * Adds no members; everything it inherits from VoiceRecoder is static.
 */
package com.calvovel.im.common;

public class AskVoiceRecoder extends VoiceRecoder {
}
