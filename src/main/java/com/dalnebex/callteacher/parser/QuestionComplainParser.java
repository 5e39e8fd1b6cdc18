/*
 * Parses an XML server reply to a complaint into a Complain object, using a SAX handler that
 * records the most recently opened and closed tags and routes each text chunk by the open tag's
 * name. parse() runs the handler, then throws RemoteException with the handler's ResponseError if
 * one was recorded; otherwise it returns the built Complain. Any parser setup, SAX or I/O failure
 * prints its trace and ends in a generic RemoteException.
 */
package com.dalnebex.callteacher.parser;

import com.dalnebex.callteacher.datastructure.Complain;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class QuestionComplainParser extends BaseParser<Complain>{

	@Override
	public Complain parse(String response) throws RemoteException {
		SAXParserFactory saxf = SAXParserFactory.newInstance();
		// do not resolve external entities from the server response
		try {
			saxf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser; keep its defaults
		} catch (SAXException e) {
			// feature not supported by this parser; keep its defaults
		}
		SAXParser saxParser;
		ResponseError error = null;
		try {
			saxParser = saxf.newSAXParser();
			XmlHandler handler = new XmlHandler();
			// The response string is turned into bytes with the platform's default charset before
			// the XML parser reads it.
			saxParser.parse(new ByteArrayInputStream(response.getBytes()),
					handler);
			error = handler.getError();
			if (error != null) {
				throw new RemoteException(error);
			}
			return handler.getComplain();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when one of the catches above ran, since a successful parse either returns
		// or throws.
		throw new RemoteException("xml error.");
	}

	/**
	 * One instance serves one parse; its fields carry state between callbacks, so it is not
	 * reused.
	 */
	class XmlHandler extends DefaultHandler {
		private Complain mComplain = null;
		private String tagName = "root";
		private String parentTagName = ""; 
		private String endTagName = "";
		private ResponseError error = null;
		
		@Override
		public void startDocument() throws SAXException {
		}
		
		public Complain getComplain(){
			return mComplain;
		}
		
		public ResponseError getError(){
			return error;
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// When the previous tag has already closed, it stays out of the parent slot, so only a
			// still-open tag becomes the parent.
			if (!tagName.equals(endTagName)) {
				parentTagName = tagName;
			}
			if("complainReply".equals(qName)){
				// The Complain exists only after a complainReply element opens; the message,
				// status and content branches below depend on it.
				mComplain = new Complain();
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
			// Once any error is recorded, all later text is ignored, so the first error recorded
			// wins.
			if (error == null) {
				String data = new String(ch, start, length);
				// Whitespace after a closed tag carries no value for the tag that just closed.
				if (tagName.equals(endTagName) && data.trim().length() == 0) {
					return;
				}
				if ("resCode".equals(tagName)) {
					try {
						int status = Integer.parseInt(data);
						// A resCode of 0 means success and leaves error null; for example, 3
						// records status 3.
						if (status != 0) {
							if (error == null) {
								error = new ResponseError();
							}
							error.setStatus(status);
						}
					} catch (NumberFormatException e) {
						if (error == null) {
							error = new ResponseError();
						}
						error.setStatus(-1);
						error.setMessage("服务器内部错误");
					}
				} else if ("resDesc".equals(tagName)) {
					// resDesc text always marks the reply as failed, with status -1 unless a
					// status was already set.
					if (error == null) {
						error = new ResponseError();
						error.setStatus(-1);
					}
					error.setMessage(data);
				} else if("message".equals(tagName)){
					mComplain.setMsg(data);
				}else if ("status".equals(tagName)) {
					// Status text must be a plain integer.
					mComplain.setStatus(Integer.parseInt(data));
				}else if ("content".equals(tagName)) {
					mComplain.setContent(data);
				}
			}
		}
	}
}
