/*
 * Teacher-side session states, each naming its successor through next(). A normal session runs
 * login, connected, request confirmed, on going, free and back to login; a rejected request
 * returns to login and quit goes to free. Quit system leads to offline, while ignored and offline
 * have no successor and return null, as do timeout, cancel and next(UserAction) for every
 * constant.
 */
package com.calvovel.im.common.presence;

public enum TeacherStatusType implements QAStatusType
{ 
    qa_login_teacher {
        @Override
        public QAStatusType next() {
            return qa_connected_teacher;
        }
    }, 
    
    qa_connected_teacher {
        @Override
        public QAStatusType next() {
        	return qa_request_confirmed_teacher;
        }
    }, 
    
    qa_request_confirmed_teacher {
        @Override
        public QAStatusType next() {
        	return qa_on_going_teacher;
        }
    }, 
    
    /**
     * Rejection skips the free state and goes straight back to login.
     */
    qa_request_rejected_teacher {
        @Override
        public QAStatusType next() {
            return qa_login_teacher;
        }
    }, 
    
    qa_request_ignored_teacher {
        @Override
        public QAStatusType next() {
            return null;
        }
    }, 
    
    qa_on_going_teacher {
        @Override
        public QAStatusType next() {
            return qa_free_teacher;
        }
    }, 
    
    /**
     * Quitting a session only frees the teacher; quit system is the state that leads toward
     * offline.
     */
    qa_quit_teacher {
        @Override
        public QAStatusType next() {
            return qa_free_teacher;
        }
    }, 
    qa_quit_system_teacher {
        @Override
        public QAStatusType next() {
            return qa_offline_teacher;
        }
    },
    qa_free_teacher {
        @Override
        public QAStatusType next() {
            return qa_login_teacher;
        }
    },
    qa_offline_teacher {
        @Override
        public QAStatusType next() {
            return null;
        }
    };
    
    @Override
	public QAStatusTypeIdentityType getQAStatusTypeIdentityType()
    {
    	 return QAStatusTypeIdentityType.teacher;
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
