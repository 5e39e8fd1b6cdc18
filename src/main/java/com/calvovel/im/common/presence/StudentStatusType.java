/*
 * Student-side session states, each overriding next() to name its successor. The main path runs
 * login, queue assigned, queue lined, connected, requested, acknowledged, on going, finished and
 * back to login; acknowledge timeout, away and offline also return to login. No constant overrides
 * timeout, cancel or next(UserAction), so these return null for every student state and callers
 * must handle a missing successor.
 */
package com.calvovel.im.common.presence;

public enum StudentStatusType implements QAStatusType
{
    qa_login_student {
        @Override
        public QAStatusType next() {
            return qa_queue_assigned_student;
        }
        
    }, 
    
    /**
     * Reached from queue assigned, not directly from login, although it is declared before it.
     */
    qa_queue_lined_student {
        @Override
        public QAStatusType next() {
        	return qa_connected_student;
        }
    }, 
    
    qa_queue_assigned_student {
        @Override
        public QAStatusType next() {
        	return qa_queue_lined_student;
        }
    }, 
    
    qa_connected_student {
        @Override
        public QAStatusType next() {
        	return qa_requested_student;
        }
    }, 
    
    qa_requested_student {
            @Override
            public QAStatusType next() {
            	return qa_acknowledged_student;
            }
    }, 
    
    qa_acknowledged_student {
        @Override
        public QAStatusType next() {
            return qa_on_going_student;
        }
    }, 
    
    /**
     * Leaving an acknowledge timeout sends the student back to login, not to the queue.
     */
    qa_acknowledge_timeout_student {
        @Override
        public QAStatusType next() {
            return qa_login_student;
        }
    }, 
    
    qa_on_going_student {
        @Override
        public QAStatusType next() {
            return qa_finished_student;
        }
    }, 
    
    qa_finished_student {
        @Override
        public QAStatusType next() {
            return qa_login_student;
        }
    },
   
    qa_away_student {
        @Override
        public QAStatusType next() {
            return qa_login_student;
        }
    },
    qa_offline_student {
        @Override
        public QAStatusType next() {
            return qa_login_student;
        }
    };
    
    @Override
	public QAStatusTypeIdentityType getQAStatusTypeIdentityType()
    {
    	 return QAStatusTypeIdentityType.student;
    }
    
	
	@Override
	public QAStatusType timeout() {
		return null;
	}

	@Override
	public QAStatusType cancel() {
		return null;
	}
	
    @Override
    public QAStatusType next(UserAction command) {
    	return null;
    }    
}
