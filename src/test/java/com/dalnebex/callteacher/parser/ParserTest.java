/*
 * Feeds literal JSON and XML bodies to the parsers and checks their results and the
 * RemoteException they raise. assertStatus is the shared failure check: a parse that returns
 * counts as a failure, the thrown error's status must match, and its message is checked only when
 * one is given. The cases cover the status rule through BalanceCheckParser, the question and ask
 * XML parsers, and how GradeParser flattens grade groups into one list.
 */
package com.dalnebex.callteacher.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalnebex.callteacher.datastructure.Grade;
import com.dalnebex.callteacher.datastructure.Question;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

	@Test
	public void baseParserStatusRule() throws Exception {
		BalanceCheckParser p = new BalanceCheckParser();
		// Status 100, status 0 and a body with no status all parse to true, while 101 parses to
		// false without throwing.
		assertTrue(p.parse("{\"status\":100}"));
		assertTrue(p.parse("{\"status\":0}"));
		assertTrue(p.parse("{\"points\":1}"));
		assertFalse(p.parse("{\"status\":101,\"message\":\"low\"}"));
		// Another status, such as 204, throws with the body's own status and message.
		assertStatus(p, "{\"status\":204,\"message\":\"bad password\"}", 204, "bad password");
		// A body with only an error key, like an empty body, gets status -1 and a fixed message.
		assertStatus(p, "{\"error\":\"boom\"}", -1, "服务器内部错误");
		assertStatus(p, "", -1, "接口空数据");
		// For text that is not JSON, only the status -1 is checked.
		assertStatus(p, "status: not json", -1, null);
	}

	private static void assertStatus(BaseParser<?> p, String body, int status, String message) {
		try {
			p.parse(body);
			// fail() throws an AssertionError, which the catch below does not take, so a body that
			// parses fails the test.
			fail("no error for " + body);
		} catch (RemoteException e) {
			assertEquals(status, e.getError().getStatus());
			if (message != null) {
				assertEquals(message, e.getMessage());
			}
		}
	}

	@Test
	public void questionParserReadsQuestionAnswerAndTalk() throws Exception {
		Question q = new QuestionParser().parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>"
				+ "<resCode>0</resCode><mainQuestion><qid>77</qid><gradeId>3</gradeId>"
				+ "<subjectName>Maths</subjectName><infor>What is 2+2?</infor>"
				+ "<askTime>2024-05-01 10:00:00</askTime><askFilePath>http://img.example/a.jpg</askFilePath>"
				+ "<status>10001</status><stamsg>open</stamsg></mainQuestion>"
				+ "<answer><aid>5</aid><answerUser>Ms Li</answerUser><infor>Four</infor></answer>"
				+ "<plusQuestion><talk><QorA>0</QorA><talkid>1</talkid><content>Why?</content>"
				+ "<nikName>me</nikName></talk><talk><QorA>1</QorA><content>Count</content></talk>"
				+ "</plusQuestion></root>");
		assertEquals("77", q.getQuestionId());
		assertEquals("What is 2+2?", q.getContent());
		assertEquals(10001, q.getStatus());
		assertEquals("http://img.example/a.jpg", q.getPciture());
		assertTrue(q.getTime() > 0);
		assertEquals("Ms Li", q.getAnswer().getAnswerName());
		assertEquals("Four", q.getAnswer().getContent());
		assertEquals(2, q.getReply().size());
		assertEquals("Why?", q.getReply().get(0).getContent());
		assertEquals(1, q.getReply().get(1).getSide());
	}

	@Test
	public void questionParserRaisesErrorReplies() {
		QuestionParser p = new QuestionParser();
		// A nonzero resCode becomes the status even though a question is present.
		assertStatus(p, "<x><resCode>3</resCode><mainQuestion><qid>1</qid></mainQuestion></x>", 3, null);
		// With resCode 0 and no mainQuestion, resDesc becomes the message. XML that is cut off
		// gives "xml error.".
		assertStatus(p, "<x><resCode>0</resCode><resDesc>no such question</resDesc></x>", -1,
				"no such question");
		assertStatus(p, "<x><resCode>0</resCode>", -1, "xml error.");
	}

	@Test
	public void gradeParserFlattensGroupsInRange() throws Exception {
		String body = "{\"data\":[{\"id\":1,\"name\":\"P\",\"children\":[{\"id\":2,\"name\":\"G1\"},"
				+ "{\"id\":3,\"name\":\"G2\"}]},{\"id\":9,\"name\":\"J\",\"children\":[{\"id\":10,\"name\":\"G7\"}]}]}";
		List<Grade> grades = new GradeParser().parse(body);
		// By default only group P's two children, ids 2 and 3, are kept. The range 0 to 14 also
		// keeps J's child. J has id 9 here and 8 in the next test, where the default keeps its
		// child, so the range is checked against the group id.
		assertEquals(2, grades.size());
		assertEquals(3, grades.get(1).getGradeId());
		assertEquals("G2", grades.get(1).getName());
		assertEquals("P", grades.get(1).getParentName());
		List<Grade> wide = new GradeParser(0, 14).parse(body);
		assertEquals(3, wide.size());
		assertEquals("J", wide.get(2).getParentName());
		// Status 500 gives -1 with the body's message, unlike BalanceCheckParser, which keeps the
		// body's status.
		assertStatus(new GradeParser(), "{\"status\":500,\"message\":\"down\"}", -1, "down");
	}

	@Test
	public void gradeParserSkipsAGroupWithoutChildren() throws Exception {
		List<Grade> grades = new GradeParser().parse("{\"data\":[{\"id\":1,\"name\":\"P\"},"
				+ "{\"id\":8,\"name\":\"J\",\"children\":[{\"id\":10,\"name\":\"G7\"}]}]}");
		// Group P has no children key and adds nothing, so only child 10 of group 8 remains.
		assertEquals(1, grades.size());
		assertEquals(10, grades.get(0).getGradeId());
	}

	@Test
	public void askParserReadsAnIndentedReply() throws Exception {
		// Newlines and indentation between tags do not stop the qid from being read.
		Question q = new AskParser().parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>\n  <resCode>0</resCode>\n"
				+ "  <ask>\n    <qid>42</qid>\n  </ask>\n</root>");
		assertEquals("42", q.getQuestionId());
	}
}
