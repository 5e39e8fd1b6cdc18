/*
 * Seven named answer-session statuses, from queue request to finish, with no behaviour attached.
 */
package com.calvovel.im.common.presence;

public enum AnswerStatusType
{

    qa_status_queue_requested, 
    qa_status_cancelled, 
    qa_status_connected, 
    qa_status_started, 
    qa_status_interrupted, 
    qa_status_resumed, 
    qa_status_finished;

}
