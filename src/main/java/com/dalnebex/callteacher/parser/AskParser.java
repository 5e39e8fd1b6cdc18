/*
 * Turns an XML reply to a question submission into a Question through one SAX pass. parse feeds
 * the whole string to XmlHandler, which tracks the current tag name and acts on text inside
 * resCode, resDesc and qid. After the pass, a recorded error becomes a RemoteException; otherwise
 * the Question created at the ask element is returned. A parser setup, SAX or I/O failure ends in
 * a generic RemoteException.
 */
package com.dalnebex.callteacher.parser;

import android.text.TextUtils;
import android.util.Log;

import com.dalnebex.callteacher.datastructure.Question;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AskParser extends BaseParser<Question> {

	@Override
	public Question parse(String response) throws RemoteException {
		Log.d("", "xml response:["+response+"]");
		
		SAXParserFactory saxf = SAXParserFactory.newInstance();
		SAXParser saxParser = null;
		try {
			saxParser = saxf.newSAXParser();
			XmlHandler handler = new XmlHandler();
			saxParser.parse(new ByteArrayInputStream(response.getBytes()),
					handler);
			// The error is checked before the question, so a failing resCode or any resDesc text
			// wins even when an ask element was seen.
			ResponseError error = handler.getError();
			if (error != null) {
				throw new RemoteException(error);
			}
			// Null when the reply has no ask element.
			return handler.getQuestion();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached after any of the three caught exceptions.
		throw new RemoteException("xml error.");
	}

	class XmlHandler extends DefaultHandler {

		private Question mQuestion;
		private String tagName;
		private String parentTagName;
		/**
		 * Name of the most recently closed element. startElement compares it with tagName to tell
		 * whether the previous element is still open.
		 */
		private String endTagName;
		private ResponseError error;

		public XmlHandler() {
			mQuestion = null;
			tagName = "root";
			parentTagName = "";
			endTagName = "";
			error = null;
		}

		@Override
		public void startDocument() throws SAXException {
		}

		// 不解析外部实体
		@Override
		public InputSource resolveEntity(String publicId, String systemId)
				throws IOException, SAXException {
			return new InputSource(new StringReader(""));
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
			// When tagName equals endTagName, the previous element has already closed, so it is a
			// sibling rather than the parent and parentTagName keeps its value.
			if (!tagName.equals(endTagName)) {
				parentTagName = tagName;
			}
			if ("ask".equals(qName)) {
				// Each ask element starts a new Question, and a later ask element replaces an
				// earlier one.
				mQuestion = new Question();
			}
			tagName = qName;
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			endTagName = qName;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {

			// Once an error carries a message, all further text is ignored, so the first resDesc
			// text that is handled is the one kept.
			if (error != null && !TextUtils.isEmpty(error.getMessage())) {
				return;
			}
			String data = new String(ch, start, length);
			// Whitespace between elements carries no value for the tag that just closed.
			if (TextUtils.isEmpty(data.trim())) {
				return;
			}
			if ("resCode".equals(tagName)) {
				try {
					// Example: resCode text "0" leaves error null, and text "3" creates an error
					// with status 3 and no message yet.
					int status = Integer.parseInt(data);
					if (status != 0) {
						error = new ResponseError();
						error.setStatus(status);
					}
				} catch (NumberFormatException e) {
					// Non-numeric resCode text becomes status -1 with a fixed message, which also
					// stops all later text handling.
					error = new ResponseError();
					error.setStatus(-1);
					error.setMessage("服务器内部错误");
					Log.e("", "接口数据格式错 resCode："+data);
				}
			} else if ("resDesc".equals(tagName)) {
				// Any resDesc text marks the reply as failed: without an earlier resCode error, it
				// gets status -1.
				if(error == null){
					error = new ResponseError();
					error.setStatus(-1);
				}
				error.setMessage(data);
			} else if ("uid".equals(tagName)) {

			} else if ("qid".equals(tagName)) {
				// This needs an ask element to have opened earlier, otherwise mQuestion is null
				// here.
				mQuestion.setQuestionId(data);
			}

		}

	}

}
