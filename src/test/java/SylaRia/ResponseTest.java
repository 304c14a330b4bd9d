/*
 * Tests what the response side writes to the page. SOAOfficeCtrl.webOpen and webCreateNew
 * serialize the set fields into the __VIEWSTATEFCTRL hidden field. A WordResponse or ExcelResponse
 * assigned to the control is written as its own hidden field before the control's field. Other
 * tests cover the fast table's call-order checks, two-letter columns in ExcelRect, and a
 * hidden-field encoding round trip. field and assertFails are shared with the other test classes
 * in this package.
 */
package SylaRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

public class ResponseTest {

	/** the decoded value of the hidden field that a page wrote */
	public static String field(String page, String name) throws Exception {
		// The value is captured up to the next double quote, so an encoded value must not contain
		// one.
		Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
		assertTrue(name + " in " + page, m.find());
		return FunctionLib.hiddenFieldDecode(m.group(1));
	}

	/**
	 * A functional interface whose run may throw checked exceptions, so lambdas and method
	 * references such as fast::render can be passed to assertFails.
	 */
	public interface Call {
		void run() throws Exception;
	}

	/** the call throws, with a message that holds the text */
	public static void assertFails(String text, Call call) {
		try {
			// fail sits outside the try, so its AssertionError is not caught by the Exception
			// handler and a call that does not throw fails the test.
			call.run();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains(text));
			return;
		}
		fail(text);
	}

	/** the data's field, decoded, from a page that assigns it to the control before webOpen */
	private static String assignedField(Object data, String name) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		SOAOfficeCtrl ctrl = new SOAOfficeCtrl(response);
		ctrl.assign(data);
		ctrl.webOpen("doc/test.doc", 1, "u", "Word.Document");
		String page = response.getContentAsString();
		// Requires the data's field to come before the control's field in the page text.
		assertTrue(page, page.indexOf(name) < page.indexOf("__VIEWSTATEFCTRL"));
		return field(page, name);
	}

	private static String b64(String s) throws Exception {
		return FunctionLib.BS64Encode_UTF8(s);
	}

	@Test
	public void webOpenWritesTheSetFieldsOnce() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		SOAOfficeCtrl ctrl = new SOAOfficeCtrl(response);
		ctrl.SaveDocURL = "SaveDoc.jsp";
		ctrl.Caption = "合同";
		ctrl.Titlebar = false;
		ctrl.TitlebarColor = new Color(1, 2, 3);
		ctrl.webOpen("doc/test.doc", 1, "张三", "Word.Document");
		String page = response.getContentAsString();
		String xml = field(page, "__VIEWSTATEFCTRL");
		assertTrue(xml, xml.contains("<SaveDocURL>SaveDoc.jsp</SaveDocURL>"));
		assertTrue(xml, xml.contains("<Caption>" + b64("合同") + "</Caption>"));
		assertTrue(xml, xml.contains("<Titlebar>0</Titlebar>"));
		// The colour is packed as red + 256·green + 65536·blue; Color(1, 2, 3) gives 1 + 512 +
		// 196608 = 197121.
		assertTrue(xml, xml.contains("<TitlebarColor>" + (1 + 256 * 2 + 65536 * 3) + "</TitlebarColor>"));
		// Attributes come out in alphabetical order, and only UserName is Base64-encoded, not
		// FileName or ProgID.
		assertTrue(xml, xml.contains("<WebOpen FileName=\"doc/test.doc\" ProgID=\"Word.Document\" UserName=\""
				+ b64("张三") + "\" WorkMode=\"1\"/>"));
		// A field that was never set, such as Menubar, produces no element.
		assertTrue(xml, !xml.contains("<Menubar>"));

		ctrl.webOpen("doc/other.doc", 1, "", "");
		// A second webOpen on the same control adds nothing to the page.
		assertEquals(page, response.getContentAsString());
	}

	@Test
	public void webCreateNewThroughPageContextWritesNullForEmptyArguments() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		SOAOfficeCtrl ctrl = new SOAOfficeCtrl(new MockPageContext(null, new MockHttpServletRequest(), response));
		// Empty and null arguments are both written as "(null)", and UserName is encoded even
		// then.
		ctrl.webCreateNew("", null, "");
		String xml = field(response.getContentAsString(), "__VIEWSTATEFCTRL");
		assertTrue(xml, xml.contains("<WebCreateNew FileName=\"(null)\" ProgID=\"(null)\" UserName=\"" + b64("(null)") + "\"/>"));
	}

	@Test
	public void wordResponseIsWrittenBeforeTheControl() throws Exception {
		WordResponse word = new WordResponse();
		// defineDataRegion writes the name with the SOA_ prefix, as the expected DefineDataRegion
		// element shows.
		word.defineDataRegion("Total", "合计");
		WordResDataRegion region = word.openDataRegion("Name");
		region.setValue("李四");
		region.setNeedSubmit(true);
		assertSame(region, word.openDataRegion("Name"));
		assertEquals("李四", region.getValue());
		word.openTable(1).openCell(2, 3).setValue("x");
		assertEquals("x", word.openTable(1).openCell(2, 3).getValue());
		word.openTable(1).autoIncFromRow(2);
		WordResFastTable fast = word.openFastTable(2, "A2:C3");
		fast.pushCellText("a");
		fast.pushCellText("b");
		fast.pushCellText("c");
		fast.nextRow();
		fast.pushCellText("d");
		fast.pushCellText("e");
		fast.pushCellText("f");
		fast.render();
		word.FormMode = true;
		word.DisableWindowSelection = true;

		String xml = assignedField(word, "__VIEWSTATEFDOC");
		assertTrue(xml, xml.contains("DisableWindowSelection=\"true\""));
		assertTrue(xml, xml.contains("FormMode=\"true\""));
		assertTrue(xml, xml.contains("<DefineDataRegion Caption=\"" + b64("合计") + "\" Name=\"" + b64("SOA_Total") + "\"/>"));
		assertTrue(xml, xml.contains("<DataRegion Name=\"" + b64("SOA_Name") + "\" NeedSubmit=\"true\">" + b64("李四") + "</DataRegion>"));
		assertTrue(xml, xml.contains("<Table Index=\"1\"><Cell Col=\"3\" Row=\"2\">" + b64("x")
				+ "</Cell><AutoIncFromRow>2</AutoIncFromRow></Table>"));
		// Each cell ends with a tab and each row with CRLF, so the two rows of three cells give
		// RowsCount 2 and the text "a\tb\tc\t\r\nd\te\tf\t\r\n".
		assertTrue(xml, xml.contains("<FastTable FormatRange=\"A2:C3\" Index=\"2\" RowsCount=\"2\">"
				+ b64("a\tb\tc\t\r\nd\te\tf\t\r\n") + "</FastTable>"));
	}

	@Test
	public void excelResponseIsWrittenBeforeTheControl() throws Exception {
		ExcelResponse excel = new ExcelResponse();
		ExcelResSheet sheet = excel.openSheet("表1");
		assertSame(sheet, excel.openSheet("表1"));
		sheet.openCell("B2").setValue("甲");
		assertSame(sheet.openCell("B2"), sheet.openCell("B2"));
		ExcelResCell cell = sheet.openCellXY(3, 2);
		// An empty value is not written as empty text; the expected XML below holds the encoded
		// "~E$" in its place.
		cell.setValue("");
		cell.setNeedSubmit(true);
		assertSame(cell, sheet.openCellXY(3, 2));

		String xml = assignedField(excel, "__VIEWSTATEFXLS");
		assertTrue(xml, xml.contains("<ExcelResponse><Sheet Name=\"" + b64("表1") + "\"><Cell Name=\"B2\">" + b64("甲")
				+ "</Cell><Cell Col=\"2\" NeedSubmit=\"true\" Row=\"3\">" + b64("~E$") + "</Cell></Sheet></ExcelResponse>"));
	}

	@Test
	public void fastTableRefusesABadRangeAndIncompleteRows() throws Exception {
		WordResponse word = new WordResponse();
		// A single cell is refused; openFastTable needs a range such as "A1:B1".
		assertFails("openFastTable() 方法失败", () -> word.openFastTable(1, "A2"));
		WordResFastTable fast = word.openFastTable(1, "A1:B1");
		assertFails("未调用pushCellText()", fast::render);
		fast.pushCellText("a");
		// With the two columns of A1:B1, nextRow after a single pushCellText fails, and render
		// then also fails because the row is still short.
		assertFails("nextRow() 方法失败", fast::nextRow);
		assertFails("需要调用nextRow()", fast::render);
	}

	@Test
	public void excelRectReadsTwoLetterColumns() throws Exception {
		// Columns count from A = 1, so Z = 26, AA = 27, AB = 28 and AC = 29.
		ExcelRect rc = new ExcelRect("AB12:AC13");
		assertTrue(rc.IsValid());
		assertEquals(28, rc.left);
		assertEquals(12, rc.top);
		assertEquals(29, rc.right);
		assertEquals(13, rc.bottom);
	}

	@Test
	public void hiddenFieldEncodingRoundTripsALongText() throws Exception {
		String xml = "<?xml version=\"1.0\"?><WordRequest><DataRegion Name=\"U09BX05hbWU=\">5p2O5Zub</DataRegion></WordRequest>";
		String enc = FunctionLib.hiddenFieldEncode(xml);
		// The encoded text holds no line break, so it fits in a single attribute value.
		assertTrue(enc.indexOf('\n') < 0);
		assertEquals(xml, FunctionLib.hiddenFieldDecode(enc));
	}
}
