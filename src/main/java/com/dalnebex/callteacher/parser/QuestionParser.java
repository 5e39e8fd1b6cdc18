/*
 * Parses an XML question-detail response with a SAX handler into one Question, its optional answer
 * and its optional list of follow-up talk replies. The handler tracks the last opened tag, its
 * enclosing tag and the last closed tag. It routes each text chunk to a field by those names,
 * creating the answer or reply object when its element opens and attaching it when the element
 * closes. A non-zero or unreadable resCode, or any resDesc text, is recorded as an error that
 * parse throws after the document ends.
 */
package com.dalnebex.callteacher.parser;

import android.util.Log;

import com.dalnebex.callteacher.datastructure.Answer;
import com.dalnebex.callteacher.datastructure.Question;
import com.dalnebex.callteacher.datastructure.Reply;
import com.dalnebex.callteacher.utils.DateUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 问题详情解析器
 */
public class QuestionParser extends BaseParser<Question> {

    @Override
    public Question parse(String response) throws RemoteException {
        // External general and parameter entities are switched off; a factory that rejects either
        // feature is kept with its defaults.
        SAXParserFactory saxf = SAXParserFactory.newInstance();
        try {
            saxf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            // the parser does not support these features
        }
        try {
            SAXParser saxParser = saxf.newSAXParser();
            XmlHandler handler = new XmlHandler();
            // The string is encoded with the platform default charset before parsing.
            saxParser.parse(new ByteArrayInputStream(response.getBytes()),
                    handler);
            // The error is checked only after the whole document is read, so a failed response
            // still goes through the handler.
            ResponseError error = handler.getError();
            if (error != null) {
                throw new RemoteException(error);
            }
            // Null when the response had no mainQuestion element.
            return handler.getQuestion();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached after any configuration, SAX or I/O failure; the RemoteException thrown above is
        // not caught by these handlers.
        throw new RemoteException("xml error.");
    }

    class XmlHandler extends DefaultHandler {
        private Question mQuestion = null;

        private List<Reply> mReplies = null;

        private Reply mReply = null;

        private Answer mAnswer = null;

        /**
         * Name of the most recently opened element; it is not reset on close, so after an end tag
         * it still equals endTagName.
         */
        private String tagName = "root";

        /**
         * Element that encloses tagName, used to tell question infor from answer infor.
         */
        private String parentTagName = "";

        private String endTagName = "";

        /**
         * Set from resCode or resDesc text; null means the response reported success.
         */
        private ResponseError error = null;

        @Override
        public void startDocument() throws SAXException {
        }

        public Question getQuestion() {
            return mQuestion;
        }

        public ResponseError getError() {
            return error;
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {
            // If the previous element has already closed, it was a sibling, so the enclosing tag
            // stays; otherwise the still-open previous element becomes the parent. Example: inside
            // mainQuestion, qid and then infor both get mainQuestion as parent.
            if (!tagName.equals(endTagName)) {
                parentTagName = tagName;
            }
            if ("mainQuestion".equals(qName)) {
                // 题目信息
                mQuestion = new Question();
            } else if ("answer".equals(qName)) {
                // 回复信息
                mAnswer = new Answer();
                // Copies the question id read so far, so mainQuestion and its qid must come before
                // the answer for the link to be set.
                mAnswer.setQuestionId(mQuestion.getQuestionId());
            } else if ("plusQuestion".equals(qName)) {
                // 追加问答信息
                mReplies = new ArrayList<Reply>();
            } else if ("talk".equals(qName)) {
                mReply = new Reply();
                // The same ordering rule as for the answer applies: the reply takes the question
                // id already read.
                mReply.setQuestionId(mQuestion.getQuestionId());
            }

            tagName = qName;
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            if ("answer".equals(qName)) {
                // tagName still being "answer" means no child element was opened, so an empty
                // answer is dropped instead of attached.
                if ("answer".equals(tagName)) {
                    mAnswer = null;
                } else {
                    mQuestion.setAnswer(mAnswer);
                }
            } else if ("plusQuestion".equals(qName)) {
                if ("plusQuestion".equals(tagName)) {
                    mReplies = null;
                } else {
                    // A plusQuestion with child elements replaces the question's reply list;
                    // without children the list is discarded.
                    mQuestion.setReply(mReplies);
                }
            } else if ("talk".equals(qName)) {
                if ("talk".equals(tagName)) {
                    mReply = null;
                } else {
                    // Requires plusQuestion to be open so that mReplies exists; each talk with
                    // children is appended in document order.
                    mReplies.add(mReply);
                }
            }
            // Lets the next startElement and characters call know which element just closed.
            endTagName = qName;
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            // Once an error is recorded, all further text is ignored, including resDesc after a
            // non-zero resCode.
            if (error != null) {
                return;
            }
            // infor and content values are appended across calls, so text the parser delivers in
            // several chunks is joined.
            String data = new String(ch, start, length);
            // Whitespace after a closed tag carries no value for the tag that just closed.
            if (tagName.equals(endTagName) && data.trim().length() == 0) {
                return;
            }
            // Example: resCode 0 records nothing, 3 records status 3, and "x" records status -1
            // with a fixed message.
            if ("resCode".equals(tagName)) {
                try {
                    int status = Integer.parseInt(data);
                    if (status != 0) {
                        error = new ResponseError();
                        error.setStatus(status);
                    }
                } catch (NumberFormatException e) {
                    error = new ResponseError();
                    error.setStatus(-1);
                    error.setMessage("服务器内部错误");
                    Log.e("", "接口数据格式错 resCode：" + data);
                }
            } else if ("resDesc".equals(tagName)) {
                // Only reached while no error exists, so any resDesc text creates an error with
                // status -1 and this text as its message.
                if (error == null) {
                    error = new ResponseError();
                    error.setStatus(-1);
                }
                error.setMessage(data);
            } else if ("uid".equals(tagName)) {
                // [UserID] not used
            } else if ("qid".equals(tagName)) {
                // [QuestionID]
                this.mQuestion.setQuestionId(data);
            } else if ("gradeId".equals(tagName)) {
                // [gradeid]
                this.mQuestion.setGradeId(data);
            } else if ("gradeName".equals(tagName)) {
                // [gradename]
                this.mQuestion.setGradeName(data);
            } else if ("subjectId".equals(tagName)) {
                // [subjectid]
                this.mQuestion.setSubjectId(data);
            } else if ("subjectName".equals(tagName)) {
                // [subjectname]
                this.mQuestion.setSubjectName(data);
            } else if ("title".equals(tagName)) {
                // [QuestionTitle]
                this.mQuestion.setTitle(data);
            } else if ("infor".equals(tagName)
                    && "mainQuestion".equals(parentTagName)) {
                // [QuestionContent]
                this.mQuestion.setContent((this.mQuestion.getContent() != null ? this.mQuestion
                        .getContent() : "") + data);
            } else if ("askTime".equals(tagName)) {
                // [QuestionTime]
                try {
                    // An askTime that does not match the pattern is printed and leaves the
                    // question time unset.
                    this.mQuestion.setTime(DateUtils.parseSToL(data,
                            "yyyy-MM-dd HH:mm:ss"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else if ("askFilePath".equals(tagName)) {
                this.mQuestion.setPciture(data);
            }

            else if ("status".equals(tagName)) {
                this.mQuestion.setStatus(Integer.parseInt(data));
            } else if ("stamsg".equals(tagName)) {
                this.mQuestion.setStatusMsg(data);
            } else if ("aid".equals(tagName)) {
                // [AnswerID]
                this.mAnswer.setId(data);
            } else if ("answerUser".equals(tagName)) {
                // [AnswerUser]
                this.mAnswer.setAnswerName(data);
            } else if ("answerTime".equals(tagName)) {
                // [AnswerTime]
                try {
                    // Uses the same date pattern as askTime; a parse failure leaves the answer
                    // time unset.
                    this.mAnswer.setTime(DateUtils.parseSToL(data,
                            "yyyy-MM-dd HH:mm:ss"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else if ("thinking".equals(tagName)) {
                this.mAnswer.setThinkMethod(data);
            } else if ("keyword".equals(tagName)) {
                this.mAnswer.setKeyWord(data);
            } else if ("point".equals(tagName)) {
                // [QuTag] not used
            } else if ("infor".equals(tagName)
                    && "answer".equals(parentTagName)) {
                // [AnswerContent]
                this.mAnswer.setContent((this.mAnswer.getContent() != null ? this.mAnswer
                        .getContent() : "") + data);
            } else if ("ansFileName".equals(tagName)) {
                // [AnswerFileName] not used
            } else if ("ansFilePath".equals(tagName)) {
                // [AnswerFilePath]
                this.mAnswer.setResources(data);
            } else if ("QorA".equals(tagName)) {
                // [QorA]
                this.mReply.setSide(Integer.parseInt(data));
            } else if ("talkid".equals(tagName)) {
                // [Talkid]
                this.mReply.setId(data);
            } else if ("content".equals(tagName)) {
                // [Talkbody]
                this.mReply.setContent((this.mReply.getContent() != null ? this.mReply
                        .getContent() : "") + data);
            } else if ("talkFilePath".equals(tagName)) {
                this.mReply.setResource(data);
            } else if ("talkTime".equals(tagName)) {
                try {
                    // Reply times use the same pattern; failures are printed and skipped.
                    this.mReply.setTime(DateUtils.parseSToL(data,
                            "yyyy-MM-dd HH:mm:ss"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else if ("nikName".equals(tagName)) {
                // [TalkName]
                this.mReply.setReplyerName(data);
            }
        }

    }
}
